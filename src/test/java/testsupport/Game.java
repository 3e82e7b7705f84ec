package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ui.activity.LoginActivity;

import com.tallanex.codeworld.m4399.SdkProvider;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.Callable;

import platform.PlatformServer;

/** Starts the program as the host does (servers stand-in first) and waits on the main looper for results. */
public final class Game {
    /**
     * Controller of the page loginPage() opened last, so signIn can destroy it; null once
     * destroyed.
     */
    private static ActivityController<LoginActivity> page;

    private Game() {
    }

    /** The servers stand-in; started before anything reads ApiUrls. */
    public static PlatformServer server() {
        return PlatformServer.start();
    }

    /** Launches AppActivity (SdkProvider.init → initOp) and waits for the init callback to reach the game's JS. */
    public static AppActivity start() {
        server();
        // Cleared before the activity is built, so the wait below matches this launch's init line
        // and not one received earlier.
        Cocos2dxJavascriptJavaBridge.clear();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        js("C1993_OnOpInitFinished");
        return activity;
    }

    /**
     * Logs the started game in as the program does: SdkProvider.login() → the login page → its redirect (no page when
     * the stored session is still valid); returns the JS line.
     */
    public static String login() {
        // Only lines received after this point count, so an earlier login's callback cannot end
        // the wait.
        int from = Cocos2dxJavascriptJavaBridge.received().size();
        // Read before login(): a valid stored session logs in without a page, and waiting for one
        // would time out after 10 s.
        boolean stored = SdkProvider.isLogin();
        SdkProvider.login();
        if (!stored) {
            signIn(loginPage(), "player1");
        }
        return js(from, "C1993_OnLoginCallback(true, 16");
    }

    /** Waits for the login page the SDK starts (LoginActivity) and opens it. */
    public static LoginActivity loginPage() {
        // An array, so the anonymous Callable can hand the intent back.
        final Intent[] started = new Intent[1];
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each call takes the intent off the queue, so other activities started while
                // waiting are dropped.
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null && next.getComponent() != null
                        && LoginActivity.class.getName().equals(next.getComponent().getClassName())) {
                    started[0] = next;
                }
                return started[0] != null;
            }
        });
        // Built from the started intent, so the page gets the SDK's extras, such as login_url.
        page = Robolectric.buildActivity(LoginActivity.class, started[0]).setup();
        return page.get();
    }

    /**
     * Plays the login page: submits the user name to the page's URL, hands its redirect to the page's WebViewClient,
     * and once the page finishes (logged in) destroys it as the host would.
     */
    public static void signIn(final LoginActivity login, String username) {
        try {
            HttpURLConnection form = (HttpURLConnection) new URL(login.getIntent().getStringExtra("login_url")).openConnection();
            // The redirect is not followed, so its Location can be read and handed to the page's
            // own WebViewClient.
            form.setInstanceFollowRedirects(false);
            form.setRequestMethod("POST");
            form.setDoOutput(true);
            form.getOutputStream().write(("username=" + URLEncoder.encode(username, "UTF-8")).getBytes("UTF-8"));
            String redirect = form.getHeaderField("Location");
            form.disconnect();
            WebView web = (WebView) login.findViewById(ResourceUtils.getId("webview_browser"));
            // The client sees the redirect URL as if the WebView were loading it.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        // Only a page opened by loginPage() is destroyed here; any other page is left as it is.
        if (page != null && page.get() == login) {
            page.pause().stop().destroy();
            page = null;
        }
    }

    /** Idles the main looper until the condition holds (10 s at most). */
    public static void until(Callable<Boolean> condition) {
        // The limit is 10 s of wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out; JS received: " + Cocos2dxJavascriptJavaBridge.received());
                }
                shadowOf(Looper.getMainLooper()).idle();
                // The short sleep lets other threads post their results to the main looper between
                // idles.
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
        return js(0, contains);
    }

    /** Like js(text), among the lines received from index `from` on. */
    public static String js(final int from, final String contains) {
        final String[] found = new String[1];
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> lines = Cocos2dxJavascriptJavaBridge.received();
                // Math.min keeps a start past the end valid: from 5 with 3 lines gives subList(3,
                // 3), which is empty, not an exception.
                for (String line : lines.subList(Math.min(from, lines.size()), lines.size())) {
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
