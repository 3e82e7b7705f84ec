/*
 * Checks the anti-addiction heartbeat: what each beat sends after login, that nothing is counted
 * or sent in the background, and how result codes change the token or stop beats. Players logs a
 * user in and advances play time, Players.heartbeats returns the beat requests the server saw, and
 * param and tokenAt read duration and token from them. AntiRoutes switches server answers and is
 * restored in a finally block.
 */
package cn.m4399.operate.control.anti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import cn.m4399.operate.OperateSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import platform.AntiRoutes;
import testsupport.Game;
import testsupport.Players;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {
    /**
     * Pulls one query value out of a beat URL, e.g. "...?duration=301&token=ab" with "duration"
     * gives "301". If the name is absent the regex does not match and the whole string comes back
     * unchanged.
     */
    static String param(String beat, String name) {
        return beat.replaceAll(".*[?&]" + name + "=([^&]*).*", "$1");
    }

    /** Waits for the player's beat that sent the given duration; returns its token. */
    static String tokenAt(final String uid, final String duration) {
        // A one-element array so the anonymous Callable can store the token it finds.
        final String[] token = new String[1];
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String beat : Players.heartbeats(uid)) {
                    // Takes the token of the last beat with that duration; an empty token is still
                    // non-null, so this can return "".
                    token[0] = duration.equals(param(beat, "duration")) ? param(beat, "token") : token[0];
                }
                return token[0] != null;
            }
        });
        return token[0];
    }

    // After login the time the game is in front is sent every interval, with the token of the first answer
    @Test
    public void heartbeatAfterLogin() throws Exception {
        String uid = Players.login("d1adult", Players.ADULT_ID);
        // The first beat carries an empty token and a duration of 1.
        assertEquals("", param(Players.beats(uid, 1).get(0), "token"));
        assertEquals("1", param(Players.beats(uid, 1).get(0), "duration"));
        Players.play(300);
        // After 300 s more the beat with duration 301 has a token from an earlier answer.
        assertTrue(tokenAt(uid, "301").length() > 0);

        // in the background no time is counted and nothing is sent
        ActivityManager.RunningAppProcessInfo bg = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), android.os.Process.myPid(), null);
        // A cached process counts as background, so the game is no longer in front.
        bg.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(bg));
        int sent = Players.heartbeats(uid).size();
        Players.play(600);
        // No new beats arrive during 600 s of background play.
        assertEquals(sent, Players.heartbeats(uid).size());
    }

    // 402 clears the token, so the next beat asks for a new one; 100 stops the engine
    @Test
    public void resultCodes() throws Exception {
        final String uid = Players.login("codes", Players.ADULT_ID);
        // The server answers 402 from here on for this player's tokens.
        AntiRoutes.expireTokens(uid);
        Players.play(600);
        assertTrue(tokenAt(uid, "301").length() > 0);
        // The beat after a 402 is sent with an empty token.
        assertEquals("", tokenAt(uid, "601"));
        Game.until(new Callable<Boolean>() { // a later beat carries the new token
            @Override
            public Boolean call() {
                List<String> beats = Players.heartbeats(uid);
                String last = beats.get(beats.size() - 1);
                // The last beat must be a later one than 601 and carry a token again.
                return !"601".equals(param(last, "duration")) && param(last, "token").length() > 0;
            }
        });

        // Marking the game anti-free makes the server answer 100, which stops the engine.
        AntiRoutes.antiFreeGames.add(OperateSession.getInstance().getGameInfo().getGameId());
        try {
            Players.play(300);
            int sent = Players.heartbeats(uid).size();
            Players.play(900);
            // Once stopped, 900 s more play adds no beats.
            assertEquals(sent, Players.heartbeats(uid).size());
        } finally {
            // Cleared in finally because the set is static and shared by later tests.
            AntiRoutes.antiFreeGames.clear();
        }
    }
}
