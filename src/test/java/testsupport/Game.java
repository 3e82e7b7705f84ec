package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.Callable;

import platform.PlatformServer;

/** Starts the program as the host does (servers stand-in first) and waits on the main looper for results. */
public final class Game {
    private Game() {
    }

    /** The servers stand-in; started before anything reads ApiUrls. */
    public static PlatformServer server() {
        return PlatformServer.start();
    }

    /** Launches AppActivity (SdkProvider.init → initOp) and waits for the init callback to reach the game's JS. */
    public static AppActivity start() {
        server();
        Cocos2dxJavascriptJavaBridge.clear();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        js("C1993_OnOpInitFinished");
        return activity;
    }

    /** Idles the main looper until the condition holds (10 s at most). */
    public static void until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out; JS received: " + Cocos2dxJavascriptJavaBridge.received());
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the first JS line the engine received that contains the text, and returns it. */
    public static String js(final String contains) {
        final String[] found = new String[1];
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> lines = Cocos2dxJavascriptJavaBridge.received();
                for (String line : lines) {
                    if (line.contains(contains)) {
                        found[0] = line;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }
}
