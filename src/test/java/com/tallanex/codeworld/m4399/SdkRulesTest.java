/*
 * Covers the failure paths behind the SdkProvider flows. These are a session the server ended, a
 * session check with no usable answer, a server switch that turns third-party login off, old-token
 * exchange, no network, a rejected redirect and a login page that fails to load. They also cover
 * the box UDID service answering on time, late or not at all, and a banner with no position id.
 * Tests that replace a server route keep the route Game.server().route returns and put it back in
 * finally, so later tests get the normal answers.
 */
package com.tallanex.codeworld.m4399;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.User;
import cn.m4399.operate.control.accountcenter.AccountCenterManager;
import cn.m4399.operate.control.accountcenter.AccountValidator;
import cn.m4399.operate.ui.activity.LoginActivity;

import com.m4399.gamecenter.service.aidl.ISdkTaskCallback;
import com.m4399.gamecenter.service.aidl.ITaskBinder;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import platform.AccountRoutes;
import platform.PlatformServer;

import testsupport.Game;

/** The rules and error paths the SdkProviderTest cases rest on. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    @Test
    public void aSessionTheServerEndedIsDroppedAtStartAndLoginOpensThePageAgain() {
        Game.start();
        Game.login();
        String state = OperateSession.getInstance().getUserInfo().getState();
        // Ends the session on the server while the client still stores it.
        Game.server().accounts.endSession(state);
        AccountCenterManager.setQuitting(false); // 新进程：未校验

        // The restart finds the session invalid: init reports false, the stored state is emptied,
        // and a fresh login gets a different state.
        Game.start();
        assertTrue(Game.js("C1993_OnOpInitFinished").contains("(false,"));
        assertEquals("", OperateSession.getInstance().getUserInfo().getState());
        assertFalse(SdkProvider.isLogin());
        Game.login();
        assertNotEquals(state, OperateSession.getInstance().getUserInfo().getState());
    }

    @Test
    public void aSessionCheckWithoutAUsableAnswerStillReports() {
        final AtomicBoolean down = new AtomicBoolean();
        // The replacement answers code 500 in the body, with HTTP 200 until down is set and 503
        // after.
        PlatformServer.Route check = Game.server().route(ApiUrls.VALIDATE, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                c.status = down.get() ? 503 : 200;
                return PlatformServer.reply(500, "服务器繁忙", null);
            }
        });
        try {
            AppActivity game = Game.start(); // 答 code 500：启动仍结束
            assertTrue(Game.js("C1993_OnOpInitFinished").contains("(false,"));
            // With the session check unusable, login fails with code 25 rather than opening the
            // page.
            SdkProvider.login();
            assertTrue(Game.js("C1993_OnLoginCallback").contains("(false, 25,"));

            down.set(true); // 请求失败，本地没有会话
            final int[] invalidated = {0};
            // With HTTP 503 and no local session, a direct validate still reaches invalidated with
            // 503 as the code.
            new AccountValidator().startValidate(game, true, new AccountValidator.ValidateCallback() {
                @Override
                public void invalidated(int code, String loginUrl, String loginUrlBackup) {
                    invalidated[0] = code;
                }

                @Override
                public void validated(User user) {
                }
            });
            // Polled, since the callback may arrive after startValidate returns.
            Game.until(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return invalidated[0] == 503;
                }
            });
        } finally {
            Game.server().route(ApiUrls.VALIDATE, check);
        }
    }

    @Test
    public void withTheThirdPartyLoginSwitchOffLoginFails() {
        PlatformServer.Route funcSwitch = Game.server().route(ApiUrls.FUNC_SWITCH, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                // Echoes the requested key but with func_switch 0; with that answer, login reports
                // code 25.
                return PlatformServer.reply(200, "", new JSONObject().put("key", c.param("key")).put("func_switch", "0"));
            }
        });
        try {
            Game.start();
            SdkProvider.login();
            assertTrue(Game.js("C1993_OnLoginCallback").contains("(false, 25,"));
        } finally {
            Game.server().route(ApiUrls.FUNC_SWITCH, funcSwitch);
        }
    }

    @Test
    public void anOldSdkTokenIsExchangedAtStartForTheUser() {
        String uid = Game.server().accounts.createUser("veteran").optString("uid");
        String saved = "veteran|" + AccountRoutes.oldTokenFor(uid); // 旧 SDK 保存的用户信息，末尾 32 位为 token
        // Stored as URL-safe Base64 without wrapping under userinfo. After start, veteran is
        // reported and logged in, and the userinfo entry has been removed.
        RuntimeEnvironment.getApplication().getSharedPreferences("yj_sdk_config", 0).edit()
                .putString("userinfo", Base64.encodeToString(saved.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP)).commit();
        Game.start();
        assertTrue(Game.js("C1993_OnOpInitFinished").contains("(true, {\"name\":\"veteran\""));
        assertTrue(SdkProvider.isLogin());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("yj_sdk_config", 0).contains("userinfo"));
    }

    @Test
    public void loginWithoutNetworkFails() {
        Game.start();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, login fails with code -2.
        shadowOf(cm).setActiveNetworkInfo(null);
        SdkProvider.login();
        assertTrue(Game.js("C1993_OnLoginCallback").contains("(false, -2,"));
    }

    @Test
    public void aSpentRedirectDoesNotLogInAndClosingThePageEndsTheLogin() {
        Game.start();
        SdkProvider.login();
        final LoginActivity page = Game.loginPage();
        WebView web = (WebView) page.findViewById(ResourceUtils.getId("webview_browser"));
        // Feeds the page's own client a redirect to the intercept prefix with a code the server
        // rejects, then waits until the server has seen that callback request.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ApiUrls.INTERCEPT_PREFIX + "?code=spent");
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Game.server().requests().toString().contains("oauth-callback.html?code=spent");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // A rejected code sends no login callback and leaves the page open; only Back ends the
        // login, with code 18, and finishes the page.
        assertFalse(Cocos2dxJavascriptJavaBridge.received().toString().contains("C1993_OnLoginCallback"));
        assertFalse(page.isFinishing());

        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(Game.js("C1993_OnLoginCallback").contains("(false, 18,"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void aLoginPageThatFailsLoadsTheBackupOnce() {
        Game.start();
        SdkProvider.login();
        LoginActivity page = Game.loginPage();
        final int[] loads = new int[1];
        // Counts loadUrl calls instead of loading anything, so the page's real client can be
        // driven with it.
        WebView web = new WebView(page) {
            @Override
            public void loadUrl(String url) {
                loads[0]++;
            }
        };
        WebViewClient client = shadowOf((WebView) page.findViewById(ResourceUtils.getId("webview_browser"))).getWebViewClient();
        // A failure on the main URL loads the backup, and a failure on the backup loads nothing
        // more, giving one load in all.
        client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", page.getIntent().getStringExtra("login_url"));
        client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", page.getIntent().getStringExtra("backup_url"));
        assertEquals(1, loads[0]);
    }

    @Test
    public void initTakesTheGameBoxUdidWhenTheBoxAnswersAndGoesOnWithoutIt() {
        // Binding this intent reaches a stub that answers getGameBoxUdId at once through the
        // registered callback, so init stores box-udid-7.
        Intent udidService = new Intent("com.m4399.gamecenter.aidl.channel.service").setPackage("com.m4399.gamecenter");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(udidService,
                new ComponentName("com.m4399.gamecenter", "ChannelService"), new ITaskBinder.Stub() {
                    ISdkTaskCallback callback;

                    @Override
                    public void registerCallback(ISdkTaskCallback cb) {
                        callback = cb;
                    }

                    @Override
                    public void unregisterCallback(ISdkTaskCallback cb) {
                        callback = null;
                    }

                    @Override
                    public void getGameBoxUdId() throws android.os.RemoteException {
                        callback.onGetUdId("box-udid-7");
                    }
                });
        Game.start();
        assertEquals("box-udid-7", OperateSession.getInstance().getDeviceInfo().getGameBoxUdid());

        // When the action cannot be bound, init still finishes, and the UDID is empty.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(udidService.getAction()); // 未装游戏盒子
        Game.start();
        assertEquals("", OperateSession.getInstance().getDeviceInfo().getGameBoxUdid());
    }

    @Test
    public void aUdidThatComesAfterTheWaitIsKeptAndStartUpReportsOnce() throws Exception {
        Game.start();
        Game.login();
        final ISdkTaskCallback[] box = new ISdkTaskCallback[1];
        Intent udidService = new Intent("com.m4399.gamecenter.aidl.channel.service").setPackage("com.m4399.gamecenter");
        // This stub keeps the callback but does not answer until the test calls it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(udidService,
                new ComponentName("com.m4399.gamecenter", "ChannelService"), new ITaskBinder.Stub() {
                    @Override
                    public void registerCallback(ISdkTaskCallback cb) {
                        box[0] = cb;
                    }

                    @Override
                    public void unregisterCallback(ISdkTaskCallback cb) {
                    }

                    @Override
                    public void getGameBoxUdId() {
                        // 盒子忙，稍后才答
                    }
                });
        // Clears earlier lines so the init count below covers only this start.
        Cocos2dxJavascriptJavaBridge.clear();
        Robolectric.buildActivity(AppActivity.class).setup();
        // Advancing 1500 ms lets init report without a UDID. The late answer is still stored, and
        // the count shows that init was reported only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Game.js("C1993_OnOpInitFinished(true");
        box[0].onGetUdId("late-udid-9");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("late-udid-9", OperateSession.getInstance().getDeviceInfo().getGameBoxUdid());
        int inits = 0;
        for (String line : Cocos2dxJavascriptJavaBridge.received()) {
            inits += line.contains("C1993_OnOpInitFinished") ? 1 : 0;
        }
        assertEquals(1, inits);
    }

    @Test
    public void aBannerThatCannotLoadReportsLoadFailed() {
        Game.start();
        SdkProvider.initAdUnion();
        Game.js("C1993_OnAdUnionInitSucceed");
        // An empty position id makes the banner report loadFailed, with a message starting
        // "position id is empty".
        SdkProvider.initAdUnionBanner("");
        SdkProvider.showAdUnionBanner("");
        assertTrue(Game.js("C1993_OnInitAdUnionBannerCallback").startsWith(
                "window.C1993_OnInitAdUnionBannerCallback(\"\", \"loadFailed\", [ \"position id is empty"));
    }
}
