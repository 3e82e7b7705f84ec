/*
 * Runs the whole game session in one test and prints each step, so the console reads as the game's
 * calls interleaved with the JS lines the engine got. Most steps pair an SdkProvider call with
 * Game.js, which keeps idling the main looper until some received JS line contains the given text,
 * so the next call only runs once that callback has arrived. After calls that put up a screen,
 * opened() reports and clears what they left behind.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.tallanex.codeworld.m4399.SdkProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import testsupport.Game;

/**
 * The start run: launches AppActivity under Robolectric with the servers stand-in and plays the JS game's part
 * (the calls it makes through jsb.reflection, and the login page's redirect). The engine stand-in prints each JS
 * line it receives ("JS <- ..."); this run prints the game's calls ("GAME -> ...") and what they opened.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRun {

    /**
     * The argument often already holds the call's result (for example isLogin()), which is
     * evaluated before the line is printed.
     */
    private static void game(String call) {
        System.out.println("GAME -> SdkProvider." + call);
    }

    /**
     * Idles the main looper first so that a start or dialog posted by the previous call has
     * happened. Only one thing is reported: a started intent takes precedence, and a dialog shown
     * in the same step is left open. A dialog that is reported is dismissed, so a later call does
     * not report it again.
     */
    private static void opened() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (intent != null) {
            System.out.println("   opened " + intent);
        } else if (dialog != null && dialog.isShowing()) {
            System.out.println("   shows dialog " + dialog.getClass().getName());
            dialog.dismiss();
        }
    }

    @Test
    public void run() {
        System.out.println("servers stand-in at " + Game.server().root());
        Game.start();
        // Printed before login, so the output shows the state the first launch begins in.
        game("isLogin() = " + SdkProvider.isLogin());
        game("login()  (the page: user player1 submits, the page redirects to the intercept URL)");
        Game.login();
        game("isLogin() = " + SdkProvider.isLogin());
        // Game.start runs again, but login is not repeated, so the later calls rely on the session
        // the first login stored.
        System.out.println("GAME relaunched (AppActivity again, the stored session)");
        Game.start();
        game("initAdUnion()");
        SdkProvider.initAdUnion();
        // Ad units are created only after this init line has arrived.
        Game.js("C1993_OnAdUnion");

        game("initAdUnionBanner(\"banner1\"), showAdUnionBanner(\"banner1\")");
        SdkProvider.initAdUnionBanner("banner1");
        SdkProvider.showAdUnionBanner("banner1");
        // Ad callbacks carry the unit name and the event as quoted arguments, which is what these
        // texts match.
        Game.js("\"banner1\", \"loaded\"");
        game("initAdUnionInterstitial(\"inter1\"), showAdUnionInterstitial(\"inter1\")");
        SdkProvider.initAdUnionInterstitial("inter1");
        Game.js("\"inter1\", \"loaded\"");
        // The interstitial is shown only after its loaded line arrived.
        SdkProvider.showAdUnionInterstitial("inter1");
        opened();
        Game.js("\"inter1\", \"closed\"");
        game("initAdRewardVideo(\"video1\")");
        SdkProvider.initAdRewardVideo("video1");
        Game.js("\"video1\", \"loaded\"");
        game("adRewardVideoIsReady(\"video1\") = " + SdkProvider.adRewardVideoIsReady("video1"));
        game("showAdRewardVideo(\"video1\")  (watched to the end, then closed)");
        SdkProvider.showAdRewardVideo("video1");
        Game.js("\"video1\", \"show\"");
        // Advances the looper clock by 3 s, so delayed tasks due in that time run before the
        // complete line is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Game.js("\"video1\", \"complete\"");
        // Dismissing the video's dialog comes before the wait for its closed line.
        ShadowDialog.getLatestDialog().dismiss();
        Game.js("\"video1\", \"closed\"");

        game("showGameForum()");
        SdkProvider.showGameForum();
        opened();
        game("showGameCircleDetail(7)");
        SdkProvider.showGameCircleDetail(7);
        opened();
        game("showGameCommentArea()");
        SdkProvider.showGameCommentArea();
        opened();

        game("switchAccount()  (the page: user player2 submits)");
        SdkProvider.switchAccount();
        // switchAccount brings the login page up again. loginPage waits for its LoginActivity
        // start, and signIn submits player2 there.
        Game.signIn(Game.loginPage(), "player2");
        Game.js("C1993_OnSwitchAccountCallback");
        game("logout()");
        SdkProvider.logout();
        Game.js("C1993_OnOpUserAccountLogout(false)");
        // Printed after the logout callback, to set against the value printed before the first
        // login.
        game("isLogin() = " + SdkProvider.isLogin());
    }
}
