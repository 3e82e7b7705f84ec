/*
 * Checks many small SDK helpers on Robolectric: DeviceUtil's ids, network type, installed-package
 * checks, clipboard, phone number and navigation bar height. It also covers DeviceInfo's JSON,
 * TimeWindowChecker against dates written into its preferences, StatisticRecordTask's delivery and
 * retry of a refused record, and TaskQueue's ordering. JsAction's URL mapping and the strings
 * CtAuthConfigFactory builds for the login page are checked too. day() makes every date relative
 * to today, so the period checks hold on any run date. Queued tasks are observed through a
 * synchronized list and a latch that only the last task counts down.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;

import com.tallanex.codeworld.m4399.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.m4399.operate.control.onekey.api.LoginUiModel;
import platform.LibRoutes;
import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class DeviceMiscTest {
    /**
     * Cache key under which a refused statistic record is kept until a later run can send it.
     */
    private static final String RECORD_KEY = "alipay_cashier_statistic_record";
    /**
     * The application context that every helper under test receives.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eachPartDoesWhatItsCodeSays() throws Exception {
        Activity game = Game.start();
        // Writing ANDROID_ID into the fake secure settings shows that getDeviceId returns exactly
        // that value.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", DeviceUtil.getDeviceId(context));
        JSONObject device = new JSONObject(OperateSession.getInstance().buildJsonWithUserUid());
        assertEquals(OperateSession.getInstance().getDeviceInfo().getModel(), device.getString("model"));

        // A period from yesterday to tomorrow, with no fallbacks, contains today.
        periods(day(-1) + "&" + day(1), "");
        assertTrue(TimeWindowChecker.isInAllowedPeriod(context));

        int before = LibRoutes.records().size();
        // run() is called directly on the test thread, so the record reaches the fake route before
        // the assertion. The route logs each record as package name, a space, then the record.
        new StatisticRecordTask(context, "level=3").run();
        assertEquals(Collections.singletonList(context.getPackageName() + " level=3"),
                LibRoutes.records().subList(before, LibRoutes.records().size()));

        final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch done = new CountDownLatch(1);
        // Queued tasks run off the calling thread, so the test waits for the latch that the second
        // and final task releases, rather than asserting at once.
        TaskQueue queue = new TaskQueue();
        queue.add(task(ran, "first", null));
        queue.add(task(ran, "second", done));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("first", "second"), ran);

        assertEquals(JsAction.WapPay, JsAction.fromUrl("js://wappay?order=1"));

        // The view config's toString shows the agreement text and the logo's view id paired with
        // its drawable id; the assertions search for these.
        String view = new CtAuthConfigFactory(LayoutInflater.from(game)).buildViewConfig(new LoginUiModel()).toString();
        assertTrue(view, view.contains(":登录即同意《天翼账号服务与隐私协议》并授权获取本机号码 "));
        assertTrue(view, view.contains("logo=" + R.id.ct_account_app_logo + ":" + R.drawable.m4399_ope_onekey_default_logo));
    }

    @Test
    public void deviceUtilReadsNetworkPackagesPhoneAndIds() throws Exception {
        Game.start();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi maps to "WIFI". A mobile connection with subtype 0 comes out as "3G" in
        // DeviceUtil's mapping.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("WIFI", DeviceUtil.getNetworkType(context));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("3G", DeviceUtil.getNetworkType(context));
        // No active network counts as not connected.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(DeviceUtil.isNetworkConnected(context));

        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        // Registering one package record makes both the dedicated check and the generic name check
        // true, while the other app's check stays false.
        shadowOf(context.getPackageManager()).installPackage(wechat);
        assertTrue(DeviceUtil.isWeChatInstalled(context) && DeviceUtil.isAppInstalled(context, "com.tencent.mm"));
        assertFalse(DeviceUtil.isQqInstalled(context));

        DeviceUtil.copyToClipboard(context, "4399");
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("4399", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number("13800000000");
        // Without READ_PHONE_STATE the number comes back as an empty string, not null. After the
        // grant it is read from the telephony shadow.
        assertEquals("", DeviceUtil.getLine1Number(context));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("13800000000", DeviceUtil.getLine1Number(context));

        int plain = DeviceUtil.getNavigationBarHeight(context);
        // This model adds 68 to the computed height, so the test compares against the plain value
        // instead of a fixed number.
        OperateSession.getInstance().getDeviceInfo().setModel("MHA-AL00");
        assertEquals(plain + 68, DeviceUtil.getNavigationBarHeight(context));
    }

    @Test
    public void deviceJsonCarriesNetWifisAndApps() throws Exception {
        DeviceInfo info = new DeviceInfo(context);
        info.setCurrentNet(new NetInfoItem("WIFI", "home"));
        info.setWifiInfos(Arrays.asList(new WifiInfoItem("home", "aa:bb", -40), new WifiInfoItem("cafe", "cc:dd", -70)));
        info.setApplications(Collections.singletonList(new AppInfoItem("QQ", "com.tencent.mobileqq")));
        JSONObject json = new JSONObject(info.toString());
        assertEquals("home", json.getJSONObject("currentNet").getString("name"));
        // The second wifi entry is read, showing that list order is kept in the JSON.
        assertEquals("-70", json.getJSONArray("wifiInfos").getJSONObject(1).getString("level"));
        assertEquals("com.tencent.mobileqq", json.getJSONArray("applications").getJSONObject(0).getString("appPkg"));
    }

    @Test
    public void periodsEndedOrToComeAreOutsideAndFallbacksCount() throws Exception {
        Game.start();
        // A period that ended two days ago and one that starts tomorrow both leave today outside.
        periods(day(-10) + "&" + day(-2), "");
        assertFalse(TimeWindowChecker.isInAllowedPeriod(context));
        periods(day(1) + "&" + day(5), "");
        assertFalse(TimeWindowChecker.isInAllowedPeriod(context));
        // The main period lies in the past. The fallbacks are ;-separated start&end pairs, and the
        // second one, today to today, still admits today.
        periods("2020-01-01", day(-9) + "&" + day(-8) + ";" + day(0) + "&" + day(0));
        assertTrue(TimeWindowChecker.isInAllowedPeriod(context));
    }

    @Test
    public void refusedRecordIsKeptAndSentFirstNextTime() throws Exception {
        Game.server();
        int before = LibRoutes.records().size();
        // This flag makes the fake statistics route refuse the record. finally clears it so a
        // failing run cannot leak the refusal into later tests.
        LibRoutes.statisticsDown = true;
        try {
            new StatisticRecordTask(context, "level=5").run();
        } finally {
            LibRoutes.statisticsDown = false;
        }
        // The refused record is cached whole. The next run sends it first, then its own record,
        // and clears the key.
        assertEquals("level=5", CacheStore.getCache(context, RECORD_KEY, null));
        new StatisticRecordTask(context, "level=6").run();
        assertNull(CacheStore.getCache(context, RECORD_KEY, null));
        String pkg = context.getPackageName();
        assertEquals(Arrays.asList(pkg + " level=5", pkg + " level=6"),
                LibRoutes.records().subList(before, LibRoutes.records().size()));
    }

    @Test
    public void failingTaskDoesNotStopTheQueueAndUrlsMapToActions() throws Exception {
        final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch done = new CountDownLatch(1);
        TaskQueue queue = new TaskQueue();
        queue.add(task(ran, "a", null));
        // A task that throws sits between two recording tasks. "b" still runs, so one failure does
        // not stop the queue.
        queue.add(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("task failed");
            }
        });
        queue.add(task(ran, "b", done));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("a", "b"), ran);

        assertEquals(JsAction.Update, JsAction.fromUrl("js://update"));
        assertEquals(JsAction.None, JsAction.fromUrl("https://m.4399.cn/js://wappay"));
        assertEquals(JsAction.None, JsAction.fromUrl(null));
    }

    @Test
    public void pageConfigCarriesLayoutsViewsExtendViewsAndTransitions() {
        Activity game = Game.start();
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };
        // extendView registers a holder for the other-login text view. The page config lists it as
        // its id followed by two zeros.
        LoginUiModel model = new LoginUiModel().extendView(new LoginUiModel.ExtendViewHolder(R.id.m4399_ope_id_tv_other_login, click));
        CtAuthConfigFactory factory = new CtAuthConfigFactory(LayoutInflater.from(game));
        String page = factory.buildPageConfig(model).toString();
        assertTrue(page, page.contains("layout=" + R.layout.ct_account_auth_activity + ", views=[" + R.id.ct_account_nav_return + ", "));
        assertTrue(page, page.contains("extend=[" + R.id.m4399_ope_id_tv_other_login + ", 0, 0]"));
        assertTrue(page, page.contains("start=[" + R.anim.ct_account_slide_in_right + ", " + R.anim.ct_account_slide_out_left + "]"));
        String view = factory.buildViewConfig(model).toString();
        assertTrue(view, view.contains("阅读并同意《天翼账号服务与隐私协议》和《4399用户协议》"));
        // The ranges are half-open character spans in the agreement text. [5,18) covers the first
        // bracketed title, brackets included; 和 at 18 is skipped; [19,29) covers the second title.
        assertTrue(view, view.contains("dialogCtLink=[5,18)") && view.contains("[19,29) style=0 "));
    }

    private void periods(String period, String fallbacks) {
        SharedPreferences prefs = context.getSharedPreferences("m4399_time_window", Context.MODE_PRIVATE);
        // Writes straight into the preferences TimeWindowChecker reads. commit() is synchronous,
        // so the next check sees the new values.
        prefs.edit().putString("period", period).putString("fallback_periods", fallbacks).commit();
    }

    private static String day(int offset) {
        // Offsets now by whole days of milliseconds in the default time zone; yyyy-MM-dd drops the
        // time, so day(0) is today's date.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + offset * 86400000L));
    }

    /**
     * done is null for every task except the last, so only the final task releases the waiting
     * test.
     */
    private static Runnable task(final List<String> ran, final String name, final CountDownLatch done) {
        return new Runnable() {
            @Override
            public void run() {
                ran.add(name);
                if (done != null) {
                    done.countDown();
                }
            }
        };
    }
}
