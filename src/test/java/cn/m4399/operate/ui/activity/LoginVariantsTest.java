/*
 * Covers three login paths: sign-in through the box app, one-key carrier login, and the captcha
 * checks that follow a login needing verification. Each test starts the game, calls
 * SdkProvider.login and takes the LoginActivity from Game.loginPage. Outcomes are read from the
 * JavaScript calls sent to Cocos2dxJavascriptJavaBridge: a test records received().size() before
 * acting, and Game.js(from, ...) then looks only at later "C1993_OnLoginCallback(" calls. The
 * results checked are success 16, rejected box token 17, closed or cancelled 18 and refused
 * carrier token 22. Captcha tests fake a code-101 answer through the page's LoginNativeInterface
 * bridge, and LoginRoutes supplies the expected answers.
 */
package cn.m4399.operate.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.control.accountcenter.LoginUrlHandler;
import cn.m4399.operate.control.onekey.wo.WoLoginActivity;
import cn.m4399.operate.control.onekey.wo.WoPrivacyContentActivity;
import cn.m4399.operate.ui.widget.AccountSelectDialog;

import com.tallanex.codeworld.m4399.SdkProvider;
import com.unicom.xiaowo.account.shield.UniAccountHelper;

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

import java.util.concurrent.Callable;

import platform.AccountRoutes;
import platform.Accounts;
import platform.LoginRoutes;
import testsupport.Game;

/** Login variants: game-box sign-in, one-key carrier login, login captcha. */
@RunWith(RobolectricTestRunner.class)
public class LoginVariantsTest {

    @After
    public void tearDown() {
        // The override is static, so box login must not stay enabled for other tests.
        AccountRoutes.configOverrides.remove("oauth_enabled");
    }

    /** The box is installed and allowed: LoginActivity asks it, and hands its result to the platform. */
    private LoginActivity openBoxLogin() throws Exception {
        AccountRoutes.configOverrides.put("oauth_enabled", true);
        ResolveInfo box = new ResolveInfo();
        box.activityInfo = new ActivityInfo();
        box.activityInfo.packageName = "com.m4399.gamecenter";
        box.activityInfo.name = "com.m4399.gamecenter.OAuthActivity";
        // Registering an activity for the OAUTH action makes the package manager report the box as
        // able to answer it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("com.m4399.gamecenter.action.OAUTH"), box);
        Game.start();
        SdkProvider.login();
        return Game.loginPage();
    }

    @Test
    public void gameBoxSignIn() throws Exception {
        LoginActivity page = openBoxLogin();
        // The box is asked through startActivityForResult with its package set on the intent.
        Intent asked = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals("com.m4399.gamecenter", asked.getPackage());

        String uid = Game.server().accounts.createUser("boxer").getString("uid");
        int from = Cocos2dxJavascriptJavaBridge.received().size();
        // The fake accounts server issues the refresh token for this uid, and the uid is passed as
        // a long.
        shadowOf(page).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("refresh_token", Game.server().accounts.newSession(uid))
                .putExtra("uid", Long.parseLong(uid)).putExtra("account_type", "4399").putExtra("udid", "box-udid"));
        // The success callback carries code 16 and the box user's name.
        assertTrue(Game.js(from, "C1993_OnLoginCallback(").contains("(true, 16"));
        assertTrue(Game.js(from, "C1993_OnLoginCallback(").contains("boxer"));
    }

    @Test
    public void gameBoxCancelAndRefusal() throws Exception {
        LoginActivity page = openBoxLogin();
        Intent asked = shadowOf(page).getNextStartedActivityForResult().intent;
        int from = Cocos2dxJavascriptJavaBridge.received().size();
        // A cancelled box answer ends the login as closed (18) and finishes the page.
        shadowOf(page).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertTrue(Game.js(from, "C1993_OnLoginCallback(").contains("(false, 18"));
        assertTrue(page.isFinishing());

        SdkProvider.login();
        page = Game.loginPage();
        asked = shadowOf(page).getNextStartedActivityForResult().intent;
        from = Cocos2dxJavascriptJavaBridge.received().size();
        // This token was never issued by the fake server and the uid is a string, so the answer is
        // refused with 17 and no session is kept.
        shadowOf(page).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("refresh_token", "not-issued").putExtra("uid", "1").putExtra("udid", "box-udid"));
        assertTrue(Game.js(from, "C1993_OnLoginCallback(").contains("(false, 17"));
        assertFalse(SdkProvider.isLogin());
    }

    /** The box answers the action but refuses the start: the login ends as closed (18), the page with it. */
    @Test
    public void gameBoxThatCannotStartEndsTheLogin() throws Exception {
        // With activity checking on, Robolectric fails starts it cannot resolve, so the box
        // request cannot be started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        LoginActivity page = openBoxLogin();
        // No start index is needed, because this is the first login callback of the test.
        assertTrue(Game.js("C1993_OnLoginCallback(").contains("(false, 18"));
        assertTrue(page.isFinishing());
    }

    /** A China Unicom SIM with a number: LoginActivity offers the carrier's one-key page. */
    private WoLoginActivity openOneKeyPage(String phone) {
        // The permissions, operator code and line number are all set before start, so the carrier
        // check sees them when the login page opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS);
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator("46001");
        shadowOf(tm).setLine1Number(phone);
        Game.start();
        SdkProvider.login();
        final LoginActivity page = Game.loginPage();
        final Intent[] wo = new Intent[1];
        // The one-key page is started after an asynchronous step, so started activities are polled
        // until one appears.
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                wo[0] = shadowOf(page).getNextStartedActivity();
                return wo[0] != null;
            }
        });
        assertEquals(WoLoginActivity.class.getName(), wo[0].getComponent().getClassName());
        return Robolectric.buildActivity(WoLoginActivity.class, wo[0]).setup().get();
    }

    @Test
    public void oneKeyLogin() {
        WoLoginActivity wo = openOneKeyPage("13012345678");
        // The number is shown masked: the first three and last four digits kept, so 13012345678
        // becomes 130****5678.
        assertEquals("130****5678", ((TextView) wo.findViewById(ResourceUtils.id("ct_account_insensitive_phone"))).getText().toString());
        // 协议链接（LoginActivity 加的扩展按钮）打开协议页
        wo.findViewById(ResourceUtils.id("m4399_ope_id_tv_agreement")).performClick();
        Intent privacy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        WoPrivacyContentActivity page = Robolectric.buildActivity(WoPrivacyContentActivity.class, privacy).setup().get();
        // The privacy page loads the string resource named here as its URL.
        assertEquals(ResourceUtils.getString("m4399_login_privacy_protocol_4399"),
                shadowOf((WebView) page.findViewById(ResourceUtils.id("ct_account_webview"))).getLastLoadedUrl());

        int from = Cocos2dxJavascriptJavaBridge.received().size();
        wo.findViewById(ResourceUtils.id("ct_account_login_btn")).performClick();
        // 未勾选协议：先弹出授权确认框
        ShadowDialog.getLatestDialog().findViewById(ResourceUtils.id("ct_account_dialog_confirm")).performClick();
        String js = Game.js(from, "C1993_OnLoginCallback(");
        // The success callback carries the account name built from the phone number.
        assertTrue(js, js.contains("(true, 16") && js.contains("m13012345678"));
    }

    @Test
    public void oneKeySeveralAccountsAndBack() throws Exception {
        Accounts accounts = Game.server().accounts;
        // Linking two accounts to one phone makes the login offer a choice between them.
        LoginRoutes.linkPhone(accounts, "13100000001", accounts.createUser("first1").getString("uid"));
        LoginRoutes.linkPhone(accounts, "13100000001", accounts.createUser("second1").getString("uid"));
        WoLoginActivity wo = openOneKeyPage("13100000001");
        ((CheckBox) wo.findViewById(ResourceUtils.id("ct_auth_privacy_checkbox"))).setChecked(true);
        int from = Cocos2dxJavascriptJavaBridge.received().size();
        wo.findViewById(ResourceUtils.id("ct_account_login_btn")).performClick();
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AccountSelectDialog;
            }
        });
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(ResourceUtils.id("m4399_ope_id_lv"));
        // populateItems makes the ListView create its row views, so the second row exists to be
        // clicked.
        shadowOf(list).populateItems();
        list.getChildAt(1).findViewById(ResourceUtils.id("m4399_ope_id_tv_login")).performClick();
        String js = Game.js(from, "C1993_OnLoginCallback(");
        // The second row is the second linked account, so that is who is logged in.
        assertTrue(js, js.contains("(true, 16") && js.contains("second1"));

        // 返回键离开一键登录页：登录取消（18）
        SdkProvider.logout();
        SdkProvider.login();
        LoginActivity page = Game.loginPage();
        Intent next = shadowOf(page).getNextStartedActivity();
        wo = Robolectric.buildActivity(WoLoginActivity.class, next).setup().get();
        from = Cocos2dxJavascriptJavaBridge.received().size();
        wo.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(Game.js(from, "C1993_OnLoginCallback(").contains("(false, 18"));

        // 运营商拒绝给 token：登录失败（22）
        SdkProvider.login();
        page = Game.loginPage();
        wo = Robolectric.buildActivity(WoLoginActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        ((CheckBox) wo.findViewById(ResourceUtils.id("ct_auth_privacy_checkbox"))).setChecked(true);
        // refuse is a static switch; the finally block turns it off even if the assertion fails,
        // so later tests get tokens again.
        UniAccountHelper.refuse(true);
        try {
            from = Cocos2dxJavascriptJavaBridge.received().size();
            wo.findViewById(ResourceUtils.id("ct_account_login_btn")).performClick();
            assertTrue(Game.js(from, "C1993_OnLoginCallback(").contains("(false, 22"));
        } finally {
            UniAccountHelper.refuse(false);
        }
    }

    /** The login page answers code 101 (verification needed) through its JS bridge; returns the CaptchaActivity. */
    private CaptchaActivity loginNeedingCaptcha(String name, String captchaPath) throws Exception {
        Game.start();
        SdkProvider.login();
        LoginActivity page = Game.loginPage();
        Accounts accounts = Game.server().accounts;
        // The user JSON is copied before the session state and the activated flag are added to it.
        JSONObject user = new JSONObject(accounts.createUser(name).toString());
        user.put("state", accounts.newSession(user.getString("uid"))).put("activated", true);
        WebView web = (WebView) page.findViewById(ResourceUtils.getId("webview_browser"));
        LoginUrlHandler bridge = (LoginUrlHandler) shadowOf(web).getJavascriptInterface("LoginNativeInterface");
        // Type 1 marks the SMS check and 0 the picture checks, and the URL points the captcha at
        // the fake server.
        bridge.parseLoginResponse(new JSONObject().put("code", "101").put("result", new JSONObject().put("user", user)
                .put("type", captchaPath.equals(LoginRoutes.SMS_CAPTCHA) ? 1 : 0)
                .put("url", Game.server().root() + captchaPath)).toString());
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(CaptchaActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(CaptchaActivity.class, next).setup().get();
    }

    /** Plays the player sliding the block once the picture is shown: to the gap, moved by offset (percent of the width). */
    private static void slide(CaptchaActivity captcha, int offset) {
        final SeekBar slider = (SeekBar) captcha.findViewById(ResourceUtils.getViewId("m4399_ope_captcha_slider"));
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The slider becomes enabled once the picture is shown.
                return slider.isEnabled();
            }
        });
        // The answer and offset are percents wrapped at 100 and then scaled to the slider's range,
        // multiplying before dividing: with answer 30, offset 40 and max 100 the progress is 70,
        // and with answer 80 it is 20.
        slider.setProgress((LoginRoutes.lastCaptchaAnswer()[0] + offset) % 100 * slider.getMax() / 100);
        // Setting the progress does not submit anything; calling onStopTrackingTouch acts as
        // lifting the finger, which sends the answer.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
    }

    @Test
    public void loginCaptcha() throws Exception {
        final CaptchaActivity captcha = loginNeedingCaptcha("verifier", LoginRoutes.BLOCK_CAPTCHA);
        slide(captcha, 0);
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return captcha.isFinishing();
            }
        });
        // The session state must now be marked verified, and the login callback must name the
        // user.
        assertTrue(LoginRoutes.isVerified(OperateSession.getInstance().getUserInfo().getState()));
        assertTrue(Game.js("C1993_OnLoginCallback(").contains("verifier"));
    }

    @Test
    public void clickCaptcha() throws Exception {
        final CaptchaActivity captcha = loginNeedingCaptcha("clicker", LoginRoutes.CLICK_CAPTCHA);
        final View image = captcha.findViewById(ResourceUtils.getViewId("m4399_ope_captcha_bg"));
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Taps are sent only once the loading indicator has gone, when the image has its
                // size.
                return captcha.findViewById(ResourceUtils.getViewId("m4399_ope_captcha_loading")).getVisibility() != View.VISIBLE;
            }
        });
        // The answer holds x, y pairs in percent of the image: for 25, 50 on a 200 by 100 image
        // the tap lands at 50, 50.
        int[] targets = LoginRoutes.lastCaptchaAnswer();
        for (int i = 0; i < targets.length; i += 2) {
            image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                    targets[i] * image.getWidth() / 100f, targets[i + 1] * image.getHeight() / 100f, 0));
        }
        captcha.findViewById(ResourceUtils.getViewId("m4399_ope_captcha_submit")).performClick();
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return captcha.isFinishing();
            }
        });
        assertTrue(LoginRoutes.isVerified(OperateSession.getInstance().getUserInfo().getState()));
    }

    /** Type 1: the SMS check, after the picture code sent the SMS; a wrong SMS code is refused with the server's message. */
    @Test
    public void smsCaptcha() throws Exception {
        final CaptchaActivity captcha = loginNeedingCaptcha("texter", LoginRoutes.SMS_CAPTCHA);
        ((TextView) captcha.findViewById(ResourceUtils.getViewId("m4399_sms_verify_phone_number"))).setText("13700001111");
        captcha.findViewById(ResourceUtils.getViewId("m4399_sms_verify_code_btn")).performClick();
        // The picture-code dialog is the latest dialog right after the code button is pressed.
        final Dialog picDialog = ShadowDialog.getLatestDialog();
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The picture view is enabled once the picture code has loaded.
                return picDialog.findViewById(ResourceUtils.getViewId("m4399_ope_id_pic_code")).isEnabled();
            }
        });
        ((TextView) picDialog.findViewById(ResourceUtils.getViewId("m4399_ope_id_et_pic_code"))).setText(LoginRoutes.lastPicCode());
        picDialog.findViewById(ResourceUtils.getViewId("m4399_ope_id_btn_send_sms")).performClick();
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !picDialog.isShowing();
            }
        });
        TextView code = (TextView) captcha.findViewById(ResourceUtils.getViewId("m4399_sms_verify_sms_code"));
        View confirm = captcha.findViewById(ResourceUtils.getViewId("m4399_ope_sms_verify_confirm_btn"));
        code.setText("000000"); // 发出的码是六位、不以 0 开头
        confirm.performClick();
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wrong code is refused with the server's message shown as a toast, and the
                // state stays unverified.
                return "短信验证码错误".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(LoginRoutes.isVerified(OperateSession.getInstance().getUserInfo().getState()));
        // The right code is the one the fake server sent to this number.
        code.setText(LoginRoutes.smsCodeOf("13700001111"));
        confirm.performClick();
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return captcha.isFinishing();
            }
        });
        assertTrue(LoginRoutes.isVerified(OperateSession.getInstance().getUserInfo().getState()));
    }

    @Test
    public void captchaFailureOffersRetry() throws Exception {
        final CaptchaActivity captcha = loginNeedingCaptcha("misser", LoginRoutes.BLOCK_CAPTCHA);
        // An offset of 40 moves the block away from the gap, so the check fails and the retry
        // button is shown.
        slide(captcha, 40);
        final View retry = captcha.findViewById(ResourceUtils.getViewId("m4399_ope_captcha_retry"));
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return retry.getVisibility() == View.VISIBLE;
            }
        });
        assertFalse(captcha.isFinishing());
        assertFalse(LoginRoutes.isVerified(OperateSession.getInstance().getUserInfo().getState()));

        // 重试：换一张图，再滑对
        final int[] before = LoginRoutes.lastCaptchaAnswer();
        // Retry fetches a new picture, and LoginRoutes replaces its answer array, so comparing
        // references shows the new answer has arrived.
        retry.performClick();
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LoginRoutes.lastCaptchaAnswer() != before;
            }
        });
        slide(captcha, 0);
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return captcha.isFinishing();
            }
        });
    }
}
