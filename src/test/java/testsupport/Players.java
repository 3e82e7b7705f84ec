package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.tallanex.codeworld.m4399.SdkProvider;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Area D's test help: a started game logged in as a given player, play time on the main looper's clock. */
public final class Players {
    /** ID numbers a test binds to a player: an adult's and a minor's. */
    public static final String ADULT_ID = "110101198001011232";
    public static final String MINOR_ID = "110101201501010011";

    private Players() {
    }

    /** Starts the game and logs the named player in through the login page; idSerial is the ID bound earlier (or null). */
    public static String login(String name, String idSerial) throws JSONException {
        Game.start();
        // An existing account of that name is reused; only an unknown name creates one.
        JSONObject user = Game.server().accounts.userByName(name);
        if (user == null) {
            user = Game.server().accounts.createUser(name);
        }
        if (idSerial != null) {
            // Set before login() so the login sees the bound ID.
            user.put("id_serial", idSerial);
        }
        // Only callbacks after this point count, so a previous player's login cannot end the wait.
        int from = Cocos2dxJavascriptJavaBridge.received().size();
        SdkProvider.login();
        Game.signIn(Game.loginPage(), name);
        Game.js(from, "C1993_OnLoginCallback(true, 16");
        return user.getString("uid");
    }

    /**
     * Lets the given seconds pass on the main looper in 5 s steps; after a step that sent a heartbeat, waits until its
     * answer was handled (after one that sent another request, idles a while for its answer).
     */
    public static void play(int seconds) throws InterruptedException {
        // Steps of 5 s round up: 12 seconds runs steps at 0, 5 and 10, so 15 s pass.
        for (int s = 0; s < seconds; s += 5) {
            int sent = Game.server().requests().size();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Game.until(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return beatsAnswered();
                }
            });
            // Gives a request already under way time to reach the server before the count is
            // compared.
            Thread.sleep(20);
            if (Game.server().requests().size() != sent) {
                settle();
            }
        }
        // A last settle, so answers to the final step arrive before the caller checks.
        settle();
    }

    /** True when every heartbeat the SDK sent has had its answer handled (HeartbeatHandler and HeartbeatClient log both). */
    static boolean beatsAnswered() {
        int sent = 0;
        int answered = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The prefixes must match the log text exactly as written. With no such logs, 0 >= 0
            // holds.
            sent += item.msg != null && item.msg.startsWith("request params gid=") ? 1 : 0;
            answered += item.msg != null && item.msg.startsWith("heartbeart request") ? 1 : 0;
        }
        return answered >= sent;
    }

    /** Idles the main looper a while (200 ms), so that answers on their way arrive. */
    public static void settle() throws InterruptedException {
        // 40 idles with a 5 ms sleep each take at least 200 ms.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Waits until the player's n-th heartbeat reached the server; returns the heartbeats so far. */
    public static List<String> beats(final String uid, final int n) {
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heartbeats(uid).size() >= n;
            }
        });
        return heartbeats(uid);
    }

    /** The newest dialog of the type still showing, or null. */
    public static <T extends Dialog> T showing(Class<T> type) {
        T found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Later shown dialogs replace earlier ones, so the last shown match that is still
            // showing wins.
            found = type.isInstance(d) && d.isShowing() ? type.cast(d) : found;
        }
        return found;
    }

    /** Waits until a dialog of the type shows, and returns it. */
    public static <T extends Dialog> T await(final Class<T> type) {
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return showing(type) != null;
            }
        });
        return showing(type);
    }

    /** The heartbeats of the player the server received, as their query strings, oldest first. */
    public static List<String> heartbeats(String uid) {
        List<String> beats = new ArrayList<>();
        for (String r : Game.server().requests()) {
            // uid must follow ? or & and end at & or the end, so uid 12 does not match uid=123 or
            // xuid=12.
            if (r.startsWith("GET /online/heartbeat?") && r.matches(".*[?&]uid=" + uid + "(&.*|$)")) {
                beats.add(r);
            }
        }
        return beats;
    }
}
