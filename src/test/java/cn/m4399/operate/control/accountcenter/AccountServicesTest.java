/*
 * Drives the account services against the test platform server: phone bind, bind state checks,
 * real-name authentication, the quit dialog, activation codes, QQ contact and VIP alert, and page
 * links. Each test starts the game through Game, logs in, calls the service and waits on the
 * shared got list, which the listeners and callbacks fill in arrival order. Waiting relies on
 * Game.until polling a condition. Server behaviour is switched through static flags in LoginRoutes
 * and AccountRoutes, which tearDown puts back so one test's switches do not leak into the next.
 */
package cn.m4399.operate.control.accountcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.widget.NameAuthenticationDialog;
import cn.m4399.operate.ui.widget.PicCodeView;
import cn.m4399.operate.ui.widget.SendSmsButton;
import cn.m4399.operate.ui.widget.UnderAgeDialog;

import com.tallanex.codeworld.m4399.SdkProvider;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import platform.AccountRoutes;
import platform.LoginRoutes;
import testsupport.Game;

/** Account services: phone bind, real-name authentication, quit dialog, activation, QQ/VIP, links. */
@RunWith(RobolectricTestRunner.class)
public class AccountServicesTest {
    /** What the game's listeners and the callbacks received, in order. */
    private final List<Object> got = new ArrayList<>();

    @After
    public void tearDown() {
        // These are static and shared by all tests, so each switch a test makes is undone here.
        LoginRoutes.mainPagesDown = false;
        LoginRoutes.picCaptchaDown = false;
        LoginRoutes.phoneBindRequired = true;
        AccountRoutes.configOverrides.remove("circle_web_url");
        AccountRoutes.configOverrides.remove("circle_app_url");
        AccountRoutes.configOverrides.remove("service_qq");
        AccountRoutes.configOverrides.remove("service_qq_url");
    }

    /** Logs the started game in as a user of its own (the tests change the user on the server). */
    private static void loginAs(String name) {
        // Counts bridge messages first so the wait below only matches a login callback sent after
        // this point.
        int from = Cocos2dxJavascriptJavaBridge.received().size();
        SdkProvider.login();
        Game.signIn(Game.loginPage(), name);
        // Blocks until the game's JS login callback reports success for this login.
        Game.js(from, "C1993_OnLoginCallback(true, 16");
    }

    /**
     * Polls until at least count results have arrived; asynchronous results are read by index only
     * after this.
     */
    private void waitFor(final int count) {
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return got.size() >= count;
            }
        });
    }

    /**
     * Both bind listeners record only the int code, so got reads like "[0, 0]" when both answer 0.
     */
    private final OperateCenter.OnPhoneBindResultListener bindListener = new OperateCenter.OnPhoneBindResultListener() {
        @Override
        public void onPhoneBindResult(int code, String message) {
            got.add(code);
        }
    };
    private final OperateCenter.OnCheckPhoneBindStateListener checkListener = new OperateCenter.OnCheckPhoneBindStateListener() {
        @Override
        public void onCheckPhoneBindState(int code, String message) {
            got.add(code);
        }
    };
    /**
     * Records the message, which the tests compare with local validation strings or the server's
     * text.
     */
    private final PhoneBindManager.BindPhoneCallback bindCallback = new PhoneBindManager.BindPhoneCallback() {
        @Override
        public void onBindResult(boolean success, String msg) {
            got.add(msg);
        }
    };
    /**
     * Records the auth state or the word "cancel", so got also shows a user closing the dialog.
     */
    private final OperateCenter.NameAuthSuccessListener authListener = new OperateCenter.NameAuthSuccessListener() {
        @Override
        public void onAuthSuccess(int state) {
            got.add(state);
        }

        @Override
        public void onCancel() {
            got.add("cancel");
        }
    };

    @Test
    public void phoneBind() throws Exception {
        Activity game = Game.start();
        loginAs("binder");
        new AccountCenterManager(game).bindPhone(game, bindListener);
        // bindPhone starts the security page as a CommonActivity with fragment_type 0 instead of
        // calling the listener right away.
        Intent security = shadowOf(game).getNextStartedActivity();
        assertEquals(CommonActivity.class.getName(), security.getComponent().getClassName());
        assertEquals(0, security.getIntExtra("fragment_type", -1));

        // 绑定页：图片验证码（加载失败时点击重试）→ 短信验证码 → 绑定
        LoginRoutes.picCaptchaDown = true;
        CommonActivity page = Robolectric.buildActivity(CommonActivity.class, security).setup().get();
        final PicCodeView pic = (PicCodeView) page.findViewById(ResourceUtils.getViewId("phone_bind_pic_code_view"));
        final SendSmsButton sms = (SendSmsButton) page.findViewById(ResourceUtils.getViewId("phone_bind_send_sms"));
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ResourceUtils.getString("m4399_ope_get_pic_code_failure").equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After the failure the picture stays clickable, which is how the user retries.
        assertTrue(pic.isEnabled());
        LoginRoutes.picCaptchaDown = false;
        pic.performClick();
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pic.isEnabled();
            }
        });
        ((TextView) page.findViewById(ResourceUtils.getViewId("phone_bind_phone"))).setText("13912345678");
        TextView picCode = (TextView) page.findViewById(ResourceUtils.getViewId("phone_bind_pic_code"));
        // Prefixing "x" makes the code wrong on purpose.
        picCode.setText("x" + LoginRoutes.lastPicCode());
        sms.performClick();
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A wrong code gives this toast and a new picture; enabled again marks the reload
                // as done.
                return "图片验证码错误".equals(ShadowToast.getTextOfLatestToast()) && pic.isEnabled(); // 换了一张
            }
        });
        picCode.setText(LoginRoutes.lastPicCode());
        sms.performClick();
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The SMS button's text switching to "重新获取" marks a sent code and the countdown.
                return sms.getText().toString().startsWith("重新获取");
            }
        });
        View bind = page.findViewById(ResourceUtils.getViewId("phone_bind_submit"));
        bind.performClick();
        // An empty SMS code is refused by a toast before any bind request, with got still empty.
        assertEquals(ResourceUtils.getString("m4399_ope_bind_phone_sms_code_no_null"), ShadowToast.getTextOfLatestToast());
        ((TextView) page.findViewById(ResourceUtils.getViewId("phone_bind_sms_code"))).setText(LoginRoutes.smsCodeOf("13912345678"));
        bind.performClick();
        waitFor(1);
        // Success is code 1; the page closes and the session user is marked bound.
        assertEquals(1, got.get(0));
        assertTrue(page.isFinishing());
        assertEquals(1, OperateSession.getInstance().getUserInfo().getPhoneBound());

        new AccountCenterManager(game).checkPhoneBindState(checkListener);
        waitFor(2);
        // A check after binding also answers 1.
        assertEquals(1, got.get(1));
    }

    @Test
    public void phoneBindCodes() throws Exception {
        Activity game = Game.start();
        AccountCenterManager acm = new AccountCenterManager(game);
        acm.bindPhone(game, bindListener);
        acm.checkPhoneBindState(checkListener);
        // Without a login both calls answer 0 right away.
        assertEquals("[0, 0]", got.toString()); // 未登录

        loginAs("binder2");
        PhoneBindManager binder = new PhoneBindManager();
        // These three are refused locally and synchronously: ten digits, a leading 2, and a blank
        // code, read at indices 2 to 4 without waiting.
        binder.bindPhone("1391234567", "1", bindCallback);
        binder.bindPhone("23912345678", "1", bindCallback);
        binder.bindPhone("13912345678", " ", bindCallback);
        assertEquals(ResourceUtils.getString("m4399_ope_bind_phone_wrong_length"), got.get(2));
        assertEquals(ResourceUtils.getString("m4399_ope_bind_phone_wrong_format"), got.get(3));
        assertEquals(ResourceUtils.getString("m4399_ope_bind_phone_sms_code_no_null"), got.get(4));
        // Passes local checks, so the server answers, and it refuses because no SMS was sent to
        // this number.
        binder.bindPhone("13912345678", "000000", bindCallback); // 没有发过短信
        waitFor(6);
        assertEquals("短信验证码错误", got.get(5));

        LoginRoutes.phoneBindRequired = false;
        acm.checkPhoneBindState(checkListener);
        waitFor(7);
        assertEquals(4, got.get(6)); // 游戏未要求绑定、未绑定
        OperateSession.getInstance().getUserInfo().setPhoneBound(3);
        acm.bindPhone(game, bindListener);
        // With the session user already at 3, bindPhone reports 3 at once without opening a page.
        assertEquals(3, got.get(7));

        // Ending the session on the server makes the next check fail with -2.
        Game.server().accounts.endSession(OperateSession.getInstance().getUserInfo().getState());
        acm.checkPhoneBindState(checkListener);
        waitFor(9);
        assertEquals(-2, got.get(8)); // 会话失效，服务端拒绝
    }

    /** Opens the real-name dialog for the logged-in user and submits the name and ID number. */
    private NameAuthenticationDialog submitRealName(Activity game, String name, String id) {
        // Starts authentication and waits for the dialog, since it may show after a request.
        new AccountCenterManager(game).authenticateName(game, authListener);
        final NameAuthenticationDialog[] shown = new NameAuthenticationDialog[1];
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    // Keeps the last NameAuthenticationDialog among all shown dialogs rather than
                    // assuming the latest one.
                    shown[0] = d instanceof NameAuthenticationDialog ? (NameAuthenticationDialog) d : shown[0];
                }
                return shown[0] != null;
            }
        });
        NameAuthenticationDialog dialog = shown[0];
        ((TextView) dialog.findViewById(ResourceUtils.getViewId("id_bind_realname"))).setText(name);
        ((TextView) dialog.findViewById(ResourceUtils.getViewId("id_bind_identify"))).setText(id);
        dialog.findViewById(ResourceUtils.getViewId("id_bind_submit")).performClick();
        return dialog;
    }

    @Test
    public void realNameAuthentication() throws Exception {
        Activity game = Game.start();
        loginAs("realname1");
        submitRealName(game, "张三", "110101199003074258");
        waitFor(1);
        // The listener gets state 2, and both the session user and the server record show the
        // name.
        assertEquals(2, got.get(0)); // 成年
        assertTrue(OperateSession.getInstance().getUserInfo().isIdCheckedReal());
        JSONObject user = Game.server().accounts.userByName("realname1");
        assertEquals("张三", user.getString("real_name"));
    }

    @Test
    public void realNameRules() throws Exception {
        Activity game = Game.start();
        loginAs("realname2");
        // Request count before submitting, so the later check looks only at requests this test
        // made.
        final int before = Game.server().requests().size();
        NameAuthenticationDialog dialog = submitRealName(game, "Tom", "110101199003074258");
        // A Latin name is refused with the Chinese-only message.
        assertEquals(ResourceUtils.getString("m4399_ope_bind_id_real_name_limit_chinese"), ShadowToast.getTextOfLatestToast());
        // 去掉不允许的字符后不超长：汉字全部留下
        TextView name = (TextView) dialog.findViewById(ResourceUtils.getViewId("id_bind_realname"));
        name.setText("张三李四王五赵六孙七周八吴九123");
        // The field's filter drops the digits and keeps all 14 Chinese characters, so the name is
        // cut by character type, not truncated.
        assertEquals("张三李四王五赵六孙七周八吴九", name.getText().toString());
        ((TextView) dialog.findViewById(ResourceUtils.getViewId("id_bind_realname"))).setText("张三");
        ((TextView) dialog.findViewById(ResourceUtils.getViewId("id_bind_identify"))).setText("110101199003074250");
        dialog.findViewById(ResourceUtils.getViewId("id_bind_submit")).performClick();
        // An ID that fails the number check is refused locally, and no bindIdCard request reaches
        // the server.
        assertEquals(ResourceUtils.getString("m4399_ope_bind_id_series_error"), ShadowToast.getTextOfLatestToast());
        assertFalse(Game.server().requests().subList(before, Game.server().requests().size()).toString().contains("bindIdCard"));

        // 未成年：先弹未成年提示
        ((TextView) dialog.findViewById(ResourceUtils.getViewId("id_bind_identify"))).setText("11010120150307000X");
        dialog.findViewById(ResourceUtils.getViewId("id_bind_submit")).performClick();
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // For an ID the test treats as a minor's, the under-age dialog shows first and the
                // listener gets nothing yet.
                return ShadowDialog.getLatestDialog() instanceof UnderAgeDialog;
            }
        });
        assertTrue(got.isEmpty());
    }

    @Test
    public void quitDialog() throws Exception {
        // The app action has no handler here, so the circle entry falls back to the web URL.
        AccountRoutes.configOverrides.put("circle_web_url", Game.server().root() + "/circle.html")
                .put("circle_app_url", "com.m4399.gamecenter.action.CIRCLE"); // 没装游戏盒子：打开网页
        Activity game = Game.start();
        OperateCenter.OnQuitGameListener quit = new OperateCenter.OnQuitGameListener() {
            @Override
            public void onQuitGame(boolean shouldQuit) {
                got.add(shouldQuit);
            }
        };
        AccountCenterManager acm = new AccountCenterManager(game);
        acm.showQuitDialog(game, quit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(ResourceUtils.getViewId("circle_view")).performClick();
        // The web page is started from the application context, so it is read from the
        // application, not the game activity.
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CustomWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(Game.server().root() + "/circle.html", web.getStringExtra("custom.web.url"));
        dialog.findViewById(ResourceUtils.getViewId("m4399_ope_id_alert_negative")).performClick();
        // Negative then positive in two separate dialogs gives false then true.
        acm.showQuitDialog(game, quit);
        ShadowDialog.getLatestDialog().findViewById(ResourceUtils.getViewId("m4399_ope_id_alert_positive")).performClick();
        assertEquals("[false, true]", got.toString());
    }

    @Test
    public void activationCode() throws Exception {
        Game.start();
        Game.login();
        String code = LoginRoutes.issueActivationCode();
        GameActivator.ActivationCallback callback = new GameActivator.ActivationCallback() {
            @Override
            public void onResult(boolean succeed, String message) {
                got.add(succeed);
            }
        };
        new GameActivator().activate(code, callback);
        waitFor(1);
        // The same code is used twice; the server accepts it once, so the results are true then
        // false.
        new GameActivator().activate(code, callback); // 激活码只能用一次
        waitFor(2);
        assertEquals("[true, false]", got.toString());
        assertTrue(OperateSession.getInstance().getUserInfo().isActivated());
    }

    @Test
    public void qqContactAndVipAlertClose() throws Exception {
        AccountRoutes.configOverrides.put("service_qq", "800012345").put("service_qq_url", "mqqwpa://im/chat?uin=800012345");
        // The server user starts at vip_state 2 with an editable ID card.
        Game.server().accounts.createUser("vip1").put("vip_state", 2).put("idcard_editable", true);
        Activity game = Game.start();
        loginAs("vip1");
        // A new UserInfo reads the values saved in the session store at login, so they survive a
        // restart.
        UserInfo restarted = new UserInfo(); // read back from the session store, as after a restart
        assertEquals(2, restarted.getVipState());
        assertTrue(restarted.isIdcardEditable());
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // Installing the QQ package makes the helper open the chat link instead of another path.
        shadowOf(game.getPackageManager()).installPackage(qq);
        new QqContactHelper().contactQq(game);
        // The chat intent is only started after the main looper has run for two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent chat = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("mqqwpa://im/chat?uin=800012345", chat.getDataString());

        new QqContactHelper().closeAlert(new QqContactHelper.CloseCallback() {
            @Override
            public void onResult(boolean succeed, String message) {
                got.add(succeed);
            }
        });
        waitFor(1);
        assertEquals(true, got.get(0));
        // Closing the alert sets vip_state to 1 both in the session and on the server.
        assertEquals("1", OperateSession.getInstance().getString("vip_state", ""));
        assertEquals(1, Game.server().accounts.userByName("vip1").getInt("vip_state"));
    }

    @Test
    public void pageLinkWithBackup() throws Exception {
        Activity game = Game.start();
        Game.login();
        AccountCenterHelper.LinkCallback callback = new AccountCenterHelper.LinkCallback() {
            @Override
            public void onLink(String link, String backup) {
                got.add(link);
            }
        };
        AccountCenterHelper.requestLink(game, cn.m4399.operate.ApiUrls.LINK_URL, "complaint", callback);
        waitFor(1);
        // With the main pages down, the same request returns the backup link instead of the page
        // link.
        LoginRoutes.mainPagesDown = true;
        AccountCenterHelper.requestLink(game, cn.m4399.operate.ApiUrls.LINK_URL, "complaint", callback);
        waitFor(2);
        assertEquals(Game.server().root() + "/h5/page/complaint", got.get(0));
        assertEquals(Game.server().root() + "/h5/backup/complaint", got.get(1));
    }
}
