/*
 * Exercises SdkProvider from the JS game's side: Game starts AppActivity against a platform
 * server, and the tests read the JS lines recorded by Cocos2dxJavascriptJavaBridge.received(). The
 * static helpers fake installed apps that answer intents through Robolectric's package manager.
 * They also drain the main looper before reading the next started activity and fetch the layout of
 * the newest dialog. The tests cover init with a stored user, page and session login, logout,
 * account switching, and forum, circle and comment links that go only to the box package. Banner,
 * interstitial and reward-video ad events are covered too.
 */
package com.tallanex.codeworld.m4399;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ViewGroup;

import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.control.accountcenter.AccountCenterManager;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.operate.ui.widget.DialogGreeting;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import testsupport.Game;

/** Each test goes from the JS game's call on SdkProvider (or AppActivity's start) to the JS lines it receives. */
@RunWith(RobolectricTestRunner.class)
public class SdkProviderTest {

    /**
     * Count of JS lines received so far. Passing it to Game.js limits the lookup to later lines,
     * so an earlier matching callback is not mistaken for the new one.
     */
    static int mark() {
        return Cocos2dxJavascriptJavaBridge.received().size();
    }

    /** The game box (com.m4399.gamecenter) answering an action. */
    static void boxHandles(String action) {
        handles("com.m4399.gamecenter", action);
    }

    /** An installed app answering an action. */
    static void handles(String packageName, String action) {
        // The resolved activity is named packageName.Handler, so any intent resolved through this
        // entry names that package.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Handler";
        // The bare-action entry makes the app visible to unscoped queries, such as the one that
        // finds another app answering the forum action.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()) // 指定包名的查询只得到该包
                .addResolveInfoForIntent(new Intent(action).setPackage(packageName), info);
    }

    static Intent started() {
        // Idles first so posted work that starts an activity has run; returns null once nothing
        // more was started, which ends the drain loops below.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static ViewGroup dialogRoot() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test if the newest dialog is not showing. The returned view is the first child
        // of the content frame, whose children the ad tests click by index.
        assertTrue(dialog.isShowing());
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startFinishesInitWithTheStoredUser() throws Exception {
        // First start with no stored user: init reports false and an empty name.
        Game.start();
        assertTrue(Game.js("C1993_OnOpInitFinished").contains("(false, {\"name\":\"\""));
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return OperateSession.getInstance().getGameInfo().getGameId() != null; // SDK 配置已解析
            }
        });
        // Created only if absent, so a server that already holds the account is reused. These
        // flags are what the second init must echo as idCardState, idCheckedReal and
        // idCardEditable.
        if (Game.server().accounts.userByName("carded") == null) {
            Game.server().accounts.createUser("carded").put("id_checked_real", true).put("idcard_state", 2)
                    .put("idcard_editable", false);
        }
        SdkProvider.login();
        Game.signIn(Game.loginPage(), "carded");
        Game.js("C1993_OnLoginCallback(true, 16");
        AccountCenterManager.setQuitting(false); // 新进程：未校验

        // The second start reads the stored session of carded, so init now reports true along with
        // the ID-card fields.
        Game.start();
        String line = Game.js("C1993_OnOpInitFinished");
        assertTrue(line, line.contains("(true, {\"name\":\"carded\""));
        assertTrue(line, line.contains("\"idCardState\":2, \"idCheckedReal\":true,\"idCardEditable\":false}"));
    }

    @Test
    public void loginThroughThePageThenFromTheStoredSession() {
        Game.start();
        String line = Game.login();
        String state = OperateSession.getInstance().getUserInfo().getState();
        // The callback's state must equal the session's, and the server maps that state back to
        // player1.
        assertTrue(line, line.contains("\"state\":\"" + state + "\""));
        assertEquals("player1", Game.server().accounts.userOfState(state).optString("username"));
        // A greeting dialog must be among those shown after a page login.
        boolean greeted = false;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            greeted |= d instanceof DialogGreeting;
        }
        assertTrue(greeted);

        // A second login with a live session answers with code 16 and player1 from the session.
        int from = mark();
        SdkProvider.login();
        assertTrue(Game.js(from, "C1993_OnLoginCallback").contains("(true, 16, {\"name\":\"player1\""));
        // Drains every activity started meanwhile; none may be the login page.
        for (Intent next = started(); next != null; next = started()) {
            assertFalse(String.valueOf(next.getComponent()).contains(LoginActivity.class.getName())); // 不再打开登录页
        }
    }

    @Test
    public void isLogin() {
        Game.start();
        assertFalse(SdkProvider.isLogin());
        Game.login();
        assertTrue(SdkProvider.isLogin());
    }

    @Test
    public void logout() {
        Game.start();
        Game.login();
        String state = OperateSession.getInstance().getUserInfo().getState();
        // Logout sends OnOpUserAccountLogout(false), and the server no longer knows the old state.
        SdkProvider.logout();
        Game.js("C1993_OnOpUserAccountLogout(false)");
        assertFalse(SdkProvider.isLogin());
        assertNull(Game.server().accounts.userOfState(state));
    }

    @Test
    public void switchAccount() {
        Game.start();
        Game.login();
        // Switching first reports a logout with true; the page login of player2 then arrives as
        // OnSwitchAccountCallback, not OnLoginCallback.
        SdkProvider.switchAccount();
        Game.js("C1993_OnOpUserAccountLogout(true)");
        Game.signIn(Game.loginPage(), "player2");
        String line = Game.js("C1993_OnSwitchAccountCallback");
        assertTrue(line, line.contains("(true, 16, {\"name\":\"player2\""));
    }

    @Test
    public void gameForum() {
        Game.start();
        Game.login();
        handles("com.example.reader", "com.m4399.gamecenter.action.FORUMS_DETAILS"); // 另一个应用也响应论坛 action
        // With only another app answering the forum action, a dialog is shown. Its positive button
        // opens CustomWebActivity on the server's download page instead of handing the intent to
        // that app.
        SdkProvider.showGameForum();
        dialogRoot();
        ShadowDialog.getLatestDialog().findViewById(ResourceUtils.getId("m4399_ope_alert_positive")).performClick();
        Intent web = started();
        assertEquals(CustomWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(Game.server().root() + "/gamebox/download.html", web.getStringExtra("custom.web.url"));

        // Once the box answers the action, the intent goes straight to it, scoped to its package
        // and carrying forums_id, uid and a non-empty access_token.
        boxHandles("com.m4399.gamecenter.action.FORUMS_DETAILS");
        SdkProvider.showGameForum();
        Intent forum = started();
        assertEquals("com.m4399.gamecenter.action.FORUMS_DETAILS", forum.getAction());
        assertEquals("com.m4399.gamecenter", forum.getPackage()); // access_token 只交给游戏盒子
        assertEquals(Integer.parseInt(OperateSession.getInstance().getGameInfo().getForumsId()), forum.getIntExtra("forums_id", 0));
        assertEquals(OperateSession.getInstance().getUserInfo().getUid(), forum.getStringExtra("uid"));
        assertFalse(forum.getStringExtra("access_token").isEmpty());
    }

    @Test
    public void circlePost() {
        Game.start();
        handles("com.example.reader", "com.m4399.gamecenter.action.FORUMS_DETAILS"); // 另一个应用也响应论坛 action
        SdkProvider.showGameCircleDetail(7);
        assertNull(started()); // 没有游戏盒子：下载对话框，意图不交给别的应用
        // The download dialog must be showing.
        dialogRoot();
        // With only the forum action answered, the circle detail falls back to the forum intent;
        // once the router action is answered too, the router intent with post id 7 is used
        // instead.
        boxHandles("com.m4399.gamecenter.action.FORUMS_DETAILS");
        SdkProvider.showGameCircleDetail(7);
        Intent forum = started();
        assertEquals("com.m4399.gamecenter.action.FORUMS_DETAILS", forum.getAction());
        assertEquals("com.m4399.gamecenter", forum.getPackage());
        boxHandles("com.m4399.gamecenter.action.ROUTER");
        SdkProvider.showGameCircleDetail(7);
        Intent post = started();
        assertEquals("gamehub/post_detail", post.getStringExtra("routerUrl"));
        assertEquals(7, post.getIntExtra("intent.extra.gamehub.post.id", 0));
    }

    @Test
    public void commentArea() {
        Game.start();
        boxHandles("com.m4399.gamecenter.action.ROUTER");
        // The router intent opens the game detail on tab 3. The session holds the game id as a
        // string while the extra is an int, hence the string comparison.
        SdkProvider.showGameCommentArea();
        Intent detail = started();
        assertEquals("gamedetail/activity", detail.getStringExtra("routerUrl"));
        assertEquals(3, detail.getIntExtra("com.m4399.gamecenter.tab.current.item", 0));
        assertEquals(OperateSession.getInstance().getGameInfo().getGameId(), "" + detail.getIntExtra("intent.extra.game.id", 0));
    }

    @Test
    public void adUnionStart() {
        // After the ad SDK reports init success, exactly one view is attached to the game's
        // content frame.
        AppActivity game = Game.start();
        SdkProvider.initAdUnion();
        Game.js("C1993_OnAdUnionInitSucceed()");
        assertEquals(1, ((ViewGroup) game.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void banner() {
        AppActivity game = Game.start();
        SdkProvider.initAdUnion();
        SdkProvider.initAdUnionBanner("b1");
        SdkProvider.showAdUnionBanner("b1");
        String loaded = Game.js("C1993_OnInitAdUnionBannerCallback(\"b1\", \"loaded\"");
        assertTrue(loaded, loaded.endsWith("\"loaded\", undefined);")); // 不带尾随逗号（旧 JS 引擎的语法错误）
        // The banner sits in a container added to the content frame. Clicking the banner's child 0
        // reports clicked, and child 1 reports closed, after which the container is empty.
        ViewGroup container = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup banner = (ViewGroup) container.getChildAt(0);
        banner.getChildAt(0).performClick();
        Game.js("\"b1\", \"clicked\"");
        banner.getChildAt(1).performClick();
        Game.js("\"b1\", \"closed\"");
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void interstitial() {
        Game.start();
        SdkProvider.initAdUnion();
        SdkProvider.initAdUnionInterstitial("i1");
        Game.js("C1993_OnInitAdUnionInterstitialCallback(\"i1\", \"loaded\"");
        SdkProvider.showAdUnionInterstitial("i1");
        // Idles so the posted show runs before the dialog is read. In this dialog child 1 reports
        // clicked and child 0 reports closed.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup ad = dialogRoot();
        ad.getChildAt(1).performClick();
        Game.js("\"i1\", \"clicked\"");
        ad.getChildAt(0).performClick();
        Game.js("\"i1\", \"closed\"");
    }

    @Test
    public void rewardVideo() {
        Game.start();
        SdkProvider.initAdUnion();
        SdkProvider.initAdRewardVideo("v1");
        Game.js("C1993_OnInitAdRewardVideoCallback(\"v1\", \"loaded\"");
        // Ready after loaded and not ready once shown, so each load serves one show.
        assertTrue(SdkProvider.adRewardVideoIsReady("v1"));
        SdkProvider.showAdRewardVideo("v1");
        Game.js("\"v1\", \"show\"");
        assertFalse(SdkProvider.adRewardVideoIsReady("v1"));
        ViewGroup video = dialogRoot();
        video.getChildAt(1).performClick();
        Game.js("\"v1\", \"clicked\"");
        // Advancing the main looper's clock by 3 seconds lets the video reach complete before it
        // is closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Game.js("\"v1\", \"complete\"");
        video.getChildAt(0).performClick();
        Game.js("\"v1\", \"closed\"");
    }
}
