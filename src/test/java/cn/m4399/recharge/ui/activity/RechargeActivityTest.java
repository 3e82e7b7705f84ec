/*
 * Runs whole recharge flows end to end under Robolectric. The game logs in, and recharge opens
 * RechargeActivity for an amount with a listener that appends "success code" to results. The tests
 * then click through the main screen, the channel chooser, dialogs and pay pages while the
 * platform server answers as the pay platform. choose starts the chooser from its recorded intent
 * and picks a channel row. playPage fetches the pay page's redirect target itself and hands it to
 * the WebView client. tick advances the main looper clock while waiting for the waiting page's
 * polls to be answered, and install registers a fake app for a URL scheme.
 */
package cn.m4399.recharge.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.SmsManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.OrderHistoryLoader;
import cn.m4399.operate.PayReporter;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.recharge.model.PayIco;
import cn.m4399.recharge.result.PaySuccessFragment;
import cn.m4399.recharge.ui.fragment.concrete.MultiCardMissFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.WoCfmFragment;
import cn.m4399.recharge.ui.fragment.other.HelpFragment;
import cn.m4399.recharge.ui.fragment.other.HistoryRecordFragment;
import cn.m4399.recharge.ui.fragment.other.MainFragment;
import cn.m4399.recharge.ui.fragment.other.PayResultFragment;
import cn.m4399.recharge.ui.fragment.other.SmsTimerFragment;
import platform.PayRoutes;
import platform.PlatformServer;
import testsupport.Game;
import testsupport.Payer;

/** Recharge flows, each from the recharge start RechargeActivity.start after the game started and logged in. */
@RunWith(RobolectricTestRunner.class)
public class RechargeActivityTest {
    /**
     * One entry per listener report, so a test checks both the code and that exactly one report
     * arrived.
     */
    final List<String> results = new ArrayList<>();
    /**
     * Kept across recharge calls; a test can log in first to seed server data under the uid, and
     * recharge then reuses that login.
     */
    Activity game;
    ActivityController<RechargeActivity> controller;
    RechargeActivity act;

    /** The game asks to recharge `je` yuan; returns once MainFragment shows. */
    void recharge(String je) {
        // Login happens only if the test did not do it already; logging in twice would start a
        // second game session.
        if (game == null) {
            game = Payer.login();
        }
        controller = Payer.open(game, je, new PayReporter.Listener() {
            @Override
            public void onRechargeFinished(boolean success, int resultCode, String message) {
                results.add(success + " " + resultCode);
            }
        });
        act = controller.get();
    }

    String uid() {
        return Payer.uid();
    }

    Fragment page() {
        return Payer.page(act);
    }

    void await(Class<?> pageClass) {
        Payer.await(act, pageClass);
    }

    void awaitResult() {
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
    }

    static int id(String name) {
        return ResourceUtils.getId(name);
    }

    String text(View root, String name) {
        return ((TextView) root.findViewById(id(name))).getText().toString();
    }

    void click(String name) {
        act.findViewById(id(name)).performClick();
    }

    /** Opens the channel chooser from the main screen and picks the row of the channel. */
    CommonActivity choose(int sdkId) {
        // The chooser is a CommonActivity started with fragment_type 6; Robolectric only records
        // the intent, so the activity is built from it here.
        click("choose_channel_view");
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(6, chooser.getIntExtra("fragment_type", 0));
        CommonActivity ca = Robolectric.buildActivity(CommonActivity.class, chooser).setup().get();
        final ListView rows = (ListView) ca.findViewById(id("channel_lv"));
        // The channel list gets its adapter after the channels load, so rows are read only once an
        // adapter exists.
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getAdapter() != null;
            }
        });
        // The loop does not stop at a match: each row whose ids include sdkId is clicked.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((PayIco) rows.getAdapter().getItem(i)).ids.contains(sdkId)) {
                rows.performItemClick(null, i, 0);
            }
        }
        // Picking a row finishes the chooser.
        assertTrue(ca.isFinishing());
        // The chooser's return is delivered as canceled with no data; the main screen still shows
        // the picked channel afterwards, so the pick does not travel in this result.
        shadowOf(act).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        return ca;
    }

    /** Waits for the pay page dialog; returns its WebView. */
    WebView payPage(final String tag) {
        // The pay page is a DialogFragment shown under the given tag after the order is placed, so
        // the test waits for that tag.
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return act.getSupportFragmentManager().findFragmentByTag(tag) != null;
            }
        });
        return (WebView) ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag))
                .getView().findViewById(id("pay_webview"));
    }

    /** Waits for the pay page dialog and plays the page: its end redirects where the pay platform says. */
    JSONObject playPage(final String tag, boolean paid) throws Exception {
        // The order is read and, if asked, marked paid before the page URL is fetched, so the
        // server's redirect reflects the paid state.
        WebView web = payPage(tag);
        JSONObject order = PayRoutes.lastOrder(uid());
        if (paid) {
            PayRoutes.markPaid(order.getString("order"));
        }
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the Location header gives the page's end URL and the
        // connection never loads it.
        page.setInstanceFollowRedirects(false);
        String end = page.getHeaderField("Location");
        page.disconnect();
        // A weixin: end URL is reported as a load error with ERR_UNKNOWN_URL_SCHEME, as the
        // WebView reports a scheme it cannot load; any other end URL is reported as a page start.
        if (end.startsWith("weixin:")) {
            shadowOf(web).getWebViewClient().onReceivedError(web, -10, "ERR_UNKNOWN_URL_SCHEME", end);
        } else {
            shadowOf(web).getWebViewClient().onPageStarted(web, end, null);
        }
        return order;
    }

    /** Lets the waiting page's timer run second by second; each second's poll reaches the pay platform and is answered. */
    void tick(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // The counts are taken before the clock moves, so only polls sent during this second
            // count. Example: with 3 polls and 3 answers before, a fourth poll gives sent 1, and
            // the wait lasts until answers reach 4.
            final int polls = polls();
            final int answers = answers();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The wait is skipped once a result has arrived or the page has changed, since no
            // further poll then follows.
            if (page() instanceof SmsTimerFragment && results.isEmpty()) {
                Game.until(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        int sent = polls() - polls;
                        return sent > 0 && answers() - answers >= sent;
                    }
                });
            }
            // Runs the handlers the answers posted to the main looper before the next second
            // starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Poll answers the waiting page handled (it logs each one). */
    static int answers() {
        // Counts every log line starting with "inquiryPayResult, on" since the logs began, so
        // callers compare two readings.
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            n += item.msg != null && item.msg.startsWith("inquiryPayResult, on") ? 1 : 0;
        }
        return n;
    }

    static int polls() {
        // The request log is split on the poll path, which yields one piece more than the number
        // of polls; callers use only the difference of two readings, so that offset cancels.
        return Game.server().requests().toString().split("sdk_pay_notify").length;
    }

    /** Waits for QQ to be launched with the order's pay URL, then for the waiting page 2 s later. */
    void awaitQq() throws InterruptedException {
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent in place, so later tests can still read it.
                Intent qq = shadowOf(act).peekNextStartedActivity();
                return qq != null && "mqqapi".equals(qq.getScheme());
            }
        });
        // The waiting page appears two seconds after the other app is launched, so the clock is
        // moved on before awaiting it.
        tick(2);
        await(SmsTimerFragment.class);
    }

    void install(String pkg, String scheme) {
        // The package is installed along with an activity that takes VIEW intents with the given
        // scheme, so URLs of that scheme resolve to it.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName app = new ComponentName(pkg, pkg + ".PayActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void mainScreen() {
        recharge("10");
        assertEquals(OperateSession.getInstance().getUserInfo().getUsername(), text(page().getView(), "rec_account"));
        assertEquals("10", text(page().getView(), "sum"));
        assertEquals("100金币", text(page().getView(), "product_name"));
        click("goto_pay");  // no channel yet: the chooser opens
        assertEquals(6, shadowOf(act).getNextStartedActivity().getIntExtra("fragment_type", 0));
    }

    @Test
    public void channelSelection() throws Exception {
        recharge("10");
        // The balance is set after the recharge screen opens, so only the chooser's own query can
        // bring it; the first row's text carries it.
        Game.server().accounts.user(uid()).put("youbi", 12.5);
        ListView rows = (ListView) choose(2).findViewById(id("channel_lv"));
        assertEquals(9, rows.getAdapter().getCount());
        assertTrue(allText(rows.getAdapter().getView(0, null, rows)).contains("12.5"));
        assertEquals("支付宝", text(page().getView(), "main_channel"));
    }

    @Test
    public void couponLockedAndUsedByThePay() throws Exception {
        game = Payer.login();
        // Login comes first so the coupon can be granted under the uid before recharge queries
        // coupons.
        final String coupon = PayRoutes.grantCoupon(uid(), OperateSession.getInstance().getGameInfo().getGameKey(), 2, 5);
        recharge("10");
        click("ll_coupon_container");
        Intent list = shadowOf(act).getNextStartedActivity();
        // The coupon list is a CommonActivity started with fragment_type 5, built from its
        // recorded intent.
        assertEquals(5, list.getIntExtra("fragment_type", 0));
        CommonActivity ca = Robolectric.buildActivity(CommonActivity.class, list).setup().get();
        final ListView rows = (ListView) ca.findViewById(id("coupon_lv"));
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getAdapter() != null && rows.getAdapter().getCount() == 1;
            }
        });
        rows.performItemClick(null, 0, 0);
        // The pick is handed back with result code 1002; the sum then shows 8, the 10 order less
        // the coupon granted with 2.
        shadowOf(act).receiveResult(list, 1002, null);
        choose(2);
        assertEquals("8", text(page().getView(), "sum"));
        click("goto_pay");
        JSONObject order = playPage("PayWebDialog", true);
        awaitResult();
        assertEquals(10, order.getInt("money"));
        assertEquals("8", order.getString("pay_money"));
        // Paying with the coupon sends a lock request to the server.
        assertTrue(Game.server().requests().toString().contains("gbcoupon-lock"));
        // The coupon turns to used only after the pay result reaches the server, so the test waits
        // for that state.
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PayRoutes.coupon(coupon).optString("state").equals("used");  // unlocked as paid
            }
        });
    }

    @Test
    public void webPayUnpaid() throws Exception {
        recharge("10");
        choose(2);
        click("goto_pay");
        // the secure pay page runs no insecure (http) part
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, payPage("PayWebDialog").getSettings().getMixedContentMode());
        JSONObject order = playPage("PayWebDialog", false);
        await(PayResultFragment.class);
        awaitResult();
        assertEquals("[false 0]", results.toString());
        // The unpaid end reports failure with code 0, and the result page names the order.
        assertTrue(text(page().getView(), "pay_eorder").contains(order.getString("order")));
    }

    // the player leaves the recharge screen while the pay waits for its answer: the late answer is dropped
    @Test
    public void screenClosedBeforeTheAnswer() throws Exception {
        recharge("10");
        choose(2);
        click("goto_pay");
        playPage("PayWebDialog", false);
        // The activity is finished and destroyed while the answer for the pay page's end URL is
        // still pending.
        act.finish();
        controller.pause().stop().destroy();
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the log of the late answer, then idles so any report it posted would
                // run and show as a second entry.
                return ShadowLog.getLogs().toString().contains("onCaptureAcDisplayUrl, onSuccess");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[false 6001]", results.toString()); // 只通知一次：离开时的取消
    }

    @Test
    public void cardPayDelayed() throws Exception {
        recharge("10");
        choose(160);
        click("goto_pay");
        await(MultiCardMissFragment.class);
        ((EditText) page().getView().findViewById(id("serial"))).setText("1234567890123456");
        ((EditText) page().getView().findViewById(id("passwd"))).setText("6543210987654321");
        page().getView().findViewById(id("goto_pay")).performClick();
        ShadowDialog.getLatestDialog().findViewById(id("dialog_positive")).performClick();
        JSONObject order = playPage("PayWebDialog", false);
        awaitResult();
        assertEquals("[true 9001]", results.toString());
        // The order sent to the server carries the typed serial in kastr.
        assertEquals("1234567890123456", order.getString("kastr"));
        await(PayResultFragment.class);
    }

    @Test
    public void phoneBillPay() throws Exception {
        recharge("10");
        choose(149);
        click("goto_pay");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(id("edt_tel"))).setText("13800138000");
        ShadowDialog.getLatestDialog().findViewById(id("alert_sure")).performClick();
        playPage("PayWebDialog", true);
        await(PaySuccessFragment.class);
        assertEquals("[true 9000]", results.toString());
        assertTrue(Game.server().requests().toString().contains("pay-url"));
        assertEquals("13800138000", android.preference.PreferenceManager.getDefaultSharedPreferences(act)
                .getString("REGISTERPHONE", null));
    }

    @Test
    public void wechatPay() throws Exception {
        recharge("10");
        // The app for the weixin scheme is installed before the channel is chosen, so its launch
        // can resolve.
        install("com.tencent.mm", "weixin");
        choose(54);
        click("goto_pay");
        playPage("GlassPayWebDialog", false);
        assertEquals("weixin", shadowOf(act).getNextStartedActivity().getData().getScheme());
        // Pausing and resuming stands for returning from the other app; the waiting page shows
        // after that.
        controller.pause().resume();  // back from WeChat
        await(SmsTimerFragment.class);
        tick(4);
        awaitResult();
        assertEquals("[true 9002]", results.toString());
    }

    // WeChat is removed while its pay page loads: the pay ends as failed instead of waiting on "opening WeChat"
    @Test
    public void wechatGoneBeforeTheRedirect() throws Exception {
        recharge("10");
        install("com.tencent.mm", "weixin");
        choose(54);
        click("goto_pay");
        payPage("GlassPayWebDialog");
        // The app is removed after the pay dialog opens but before its redirect; with activity
        // checks on, starting an intent that no activity takes fails as it would on a device.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.removeActivity(new ComponentName("com.tencent.mm", "com.tencent.mm.PayActivity"));
        pm.removePackage("com.tencent.mm");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        playPage("GlassPayWebDialog", false);
        awaitResult();
        assertEquals("[false 7001]", results.toString());
    }

    @Test
    public void qqWalletPay() throws Exception {
        recharge("10");
        install("com.tencent.mobileqq", "mqqapi");
        choose(39);
        click("goto_pay");
        awaitQq();
        tick(4);
        awaitResult();
        assertEquals("[true 9002]", results.toString());
    }

    @Test
    public void smsConfirmAndWo() throws Exception {
        recharge("10");
        choose(79);
        click("goto_pay");  // confirm dialog, then the SMS goes out and the waiting page shows
        ShadowDialog.getLatestDialog().findViewById(id("m4399_ope_id_alert_positive")).performClick();
        await(SmsTimerFragment.class);
        String order79 = PayRoutes.lastOrder(uid()).getString("order");
        assertEquals("4399#" + order79, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        act.getSupportFragmentManager().popBackStackImmediate();
        choose(80);
        click("goto_pay");
        await(WoCfmFragment.class);
        assertEquals("10", text(page().getView(), "sum"));
        page().getView().findViewById(id("goto_pay")).performClick();
        await(SmsTimerFragment.class);
        JSONObject order80 = PayRoutes.lastOrder(uid());
        assertEquals(80, order80.getInt("pay_type"));
        assertEquals("1065804399", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void waitingPollsUntilPaid() throws Exception {
        recharge("10");
        install("com.tencent.mobileqq", "mqqapi");
        choose(39);
        click("goto_pay");
        awaitQq();
        PayRoutes.markPaid(PayRoutes.lastOrder(uid()).getString("order"));
        tick(2);
        awaitResult();
        assertEquals("[true 9000]", results.toString());
        assertTrue(Game.server().requests().toString().contains("sdk_pay_notify.php"));
    }

    // the last polls fail and are answered after the wait is over: the waiting page gives its one result only
    @Test
    public void latePollFailures() throws Exception {
        recharge("10");
        install("com.tencent.mobileqq", "mqqapi");
        choose(39);
        click("goto_pay");
        awaitQq();
        // Polls are answered 503 after 300 ms, so answers arrive after the wait ends; the saved
        // route is restored in finally.
        PlatformServer.Route poll = Game.server().route(ApiUrls.PAY_NOTIFY_URL, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                Thread.sleep(300);
                c.status = 503;
                return "busy";
            }
        });
        try {
            final int polls = polls(), answers = answers();
            // Four seconds of clock run at once, and the wait then lasts until every poll sent has
            // its answer logged.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            Game.until(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return polls() > polls && answers() - answers >= polls() - polls;
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            Game.server().route(ApiUrls.PAY_NOTIFY_URL, poll);
        }
        // Counts "Recharge finished" log lines: the late failures must not produce a second
        // finish.
        int finished = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            finished += item.msg != null && item.msg.startsWith("Recharge finished") ? 1 : 0;
        }
        assertEquals("[true 9002]", results.toString());
        assertEquals(1, finished);
    }

    @Test
    public void successPageRewardCoupon() throws Exception {
        recharge("10");
        choose(2);
        click("goto_pay");
        final JSONObject order = playPage("PayWebDialog", true);
        await(PaySuccessFragment.class);
        // The reward button shows only after the reward data loads, so the test waits before
        // reading the quota.
        final View coupon = page().getView().findViewById(id("m4399_ope_id_btn_get_coupon"));
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return coupon.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("1", text(page().getView(), "m4399_ope_id_tv_quota"));
        coupon.performClick();
        // The click creates the reward coupon on the server under the order's reward serial, owned
        // by this player.
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PayRoutes.coupon(order.optString("reward")) != null;
            }
        });
        assertEquals(uid(), PayRoutes.coupon(order.getString("reward")).getString("uid"));
    }

    @Test
    public void historyAndHelp() throws Exception {
        recharge("10");
        choose(2);
        click("goto_pay");
        JSONObject order = playPage("PayWebDialog", false);
        await(PayResultFragment.class);
        click("go_help");
        await(HelpFragment.class);
        // The help list has six rows, and the phone view starts a dial intent.
        assertEquals(6, ((ListView) page().getView().findViewById(id("lv"))).getAdapter().getCount());
        page().getView().findViewById(id("client_phone")).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(act).getNextStartedActivity().getAction());
        page().getView().findViewById(id("rec_customer_qq")).performClick();
        // Clicking the rec_customer_qq view copies its shown text to the clipboard.
        assertEquals(text(page().getView(), "rec_customer_qq"), ((android.content.ClipboardManager) act
                .getSystemService(Activity.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        page().getView().findViewById(id("sdk_title_right")).performClick();
        await(HistoryRecordFragment.class);
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView rows = (ListView) page().getView().findViewById(id("lv_order_list"));
                return rows != null && rows.getAdapter() != null && rows.getAdapter().getCount() == 1;
            }
        });
        // The one history row is the order this test placed.
        assertEquals(order.getString("order"), OrderHistoryLoader.getInstance().getRecords()[0].getPorder());
    }

    @Test
    public void balanceInUserCenter() throws Exception {
        game = Payer.login();
        // The balance is set before the user center is built, so its first balance query returns
        // it.
        Game.server().accounts.user(uid()).put("youbi", 12.34);
        final Activity center = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View bar = center.findViewById(id("inquiry_bar"));
                return bar != null && allText(bar).contains("12.34");
            }
        });
    }

    /**
     * Gathers text depth-first: a TextView gives its text, a ViewGroup joins its children's text
     * with a '|' after each, and any other view gives an empty string. For example, a group
     * holding TextViews "a" and "b" gives "a|b|".
     */
    static String allText(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            all.append(allText(((android.view.ViewGroup) v).getChildAt(i))).append('|');
        }
        return all.toString();
    }
}
