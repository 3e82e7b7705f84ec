/*
 * Process-wide session created by OperateCenter.init. It holds the Activity, the application
 * context and one SharedPreferences file, plus the user, game and device info and the feature
 * modules (anti-addiction, floating ball, delayed coupons, data collection, permissions). Other
 * classes reach it through getInstance, which returns null until create has run. It also builds
 * the device JSON sent with requests, stamping in a uid each time, and stops the modules when the
 * game quits.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import cn.m4399.common.permission.PermissionHelper;
import cn.m4399.operate.control.anti.AntiAddictionController;
import cn.m4399.operate.control.collect.DataCollector;
import cn.m4399.operate.control.coupon.DelayCouponManager;
import cn.m4399.operate.ui.widget.ball.AssistBallController;

/**
 * SDK 会话：上下文、用户/游戏/设备信息、本地存储，以及各功能模块（防沉迷、悬浮球、延时券、数据采集、权限）
 */
public class OperateSession {
    private static final String PREFS_NAME = "m4399_operate_session";
    private static final String SDK_VERSION = "2.34.0.12";

    /**
     * Replaced on every create call. Null before the first one.
     */
    private static OperateSession instance;

    private final Context context;
    private final Activity activity;
    private final SharedPreferences prefs;

    private UserInfo userInfo;
    private GameInfo gameInfo;
    private DeviceInfo deviceInfo;
    private PermissionHelper permissionHelper;
    private AntiAddictionController antiFraud;
    private AssistBallController floatBall;
    private DelayCouponManager coupon;
    private DataCollector dataCollector;

    private OperateCenter.NameAuthSuccessListener nameAuthListener;
    private String loginUrlPhone; // 手机登录页地址
    private String loginUrlBackupPhone; // 手机登录备用地址
    private boolean underAgeTipEnabled; // 每次登录只提示一次未成年
    private boolean ready; // VIP 状态为 2 的用户已就绪

    private OperateSession(Activity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        // Private preferences file that holds every key saved through this session.
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** 由 OperateCenter.init 创建；各模块构造时会用到 getInstance()，故先登记实例再建模块 */
    static OperateSession create(Activity activity, OperateCenterConfig config) {
        OperateSession session = new OperateSession(activity);
        // Set before any module is built, so module constructors that call getInstance see this
        // session.
        instance = session;
        session.permissionHelper = new PermissionHelper();
        session.gameInfo = new GameInfo(config.getGameKey());
        session.deviceInfo = new DeviceInfo(session.context);
        session.deviceInfo.setGameKey(config.getGameKey());
        session.userInfo = new UserInfo();
        session.antiFraud = new AntiAddictionController();
        session.floatBall = new AssistBallController(activity);
        session.coupon = new DelayCouponManager();
        session.dataCollector = new DataCollector(session.context);
        return session;
    }

    public static OperateSession getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public Activity getActivity() {
        return activity;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /** 清除当前登录态（保留备份，切换帐号失败时可还原） */
    public void resetUserInfo() {
        // Requires userInfo to be non-null, which create ensures.
        userInfo.clearSession();
    }

    public GameInfo getGameInfo() {
        return gameInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public AntiAddictionController getAntiFraud() {
        return antiFraud;
    }

    public AssistBallController getFloatBall() {
        return floatBall;
    }

    public DelayCouponManager getCoupon() {
        return coupon;
    }

    public DataCollector getDataCollector() {
        return dataCollector;
    }

    public PermissionHelper getPermissionHelper() {
        return permissionHelper;
    }

    public OperateCenter.NameAuthSuccessListener getNameAuthListener() {
        return nameAuthListener;
    }

    public void setNameAuthListener(OperateCenter.NameAuthSuccessListener listener) {
        nameAuthListener = listener;
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void saveString(String key, String value) {
        // apply writes to disk in the background. A read straight afterwards through getString
        // already sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void saveBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Saves all entries in one editor commit instead of one apply per key.
     */
    public void saveAll(Map<String, String> values) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    public void removeKey(String key) {
        prefs.edit().remove(key).apply();
    }

    /** 请求参数 device：设备信息 JSON，uid 为当前用户 */
    public String buildJsonWithUserUid() {
        // Stamps the current user's uid into the shared DeviceInfo, which keeps that uid after the
        // call.
        return buildJsonWithUidCopy(userInfo.getUid());
    }

    /** 会话校验用的 device 参数 */
    public String buildJsonWithSmId() {
        return buildJsonWithUserUid();
    }

    /** 设备信息 JSON，uid 为给定值（如游戏盒子返回的 uid） */
    public synchronized String buildJsonWithUidCopy(String uid) {
        // synchronized so that setting the uid and serializing happen together. Two concurrent
        // callers with different uids then each get JSON carrying their own uid.
        deviceInfo.setUid(uid);
        return deviceInfo.toString();
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    /** 游戏盒子下载页地址 */
    public String getGameBoxUrl() {
        return gameInfo.getGameBoxUrl();
    }

    public String getLoginUrlPhone() {
        return loginUrlPhone;
    }

    public void setLoginUrlPhone(String loginUrlPhone) {
        this.loginUrlPhone = loginUrlPhone;
    }

    public String getLoginUrlBackupPhone() {
        return loginUrlBackupPhone;
    }

    public void setLoginUrlBackupPhone(String loginUrlBackupPhone) {
        this.loginUrlBackupPhone = loginUrlBackupPhone;
    }

    public boolean isUnderAgeTipEnabled() {
        return underAgeTipEnabled;
    }

    public void setUnderAgeTipEnabled(boolean enabled) {
        underAgeTipEnabled = enabled;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /** 退出游戏：停止数据采集与防沉迷，收起悬浮球，关闭游戏界面 */
    public void quitGame() {
        // Collection is stopped and the ball hidden before the Activity finishes.
        dataCollector.stop();
        floatBall.hide();
        activity.finish();
    }
}
