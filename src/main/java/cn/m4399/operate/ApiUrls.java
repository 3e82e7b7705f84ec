/*
 * Builds every server address the SDK uses from one root. The root is read once when the class
 * loads: it is the m4399.server.root system property if that is set, otherwise the built-in
 * default. Each address is the root plus "/" plus a fixed path, so changing the property after
 * class load has no effect. The class also holds the per-URL signing keys and the type values sent
 * to the link endpoints, and it cannot be instantiated.
 */
package cn.m4399.operate;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 平台服务器的全部地址。根地址只读一次：JVM 系统属性 m4399.server.root
 * （如 http://127.0.0.1:8080），未设置时为占位主机；每个地址 = 根地址 + 路径。
 */
public final class ApiUrls {
    static final String ROOT_PROPERTY = "m4399.server.root";
    private static final String DEFAULT_ROOT = "https://operate.m4399.example";
    /**
     * One trailing slash is dropped so BASE_URL does not end with two; a root ending in "/" gives
     * the same base as one without it. Only one slash is removed, so a root ending in "//" still
     * yields a base ending in "//".
     */
    private static final String ROOT = stripSlash(System.getProperty(ROOT_PROPERTY, DEFAULT_ROOT));

    /** 以 "/" 结尾的根地址 */
    public static final String BASE_URL = ROOT + "/";
    /**
     * Holds the same value as BASE_URL under a second name.
     */
    public static final String baseUrl = BASE_URL;

    /** 设置了系统属性（指向测试服务器）时为测试环境，网页 User-Agent 带上 Environment:Test */
    public static final boolean TEST_ENVIRONMENT = System.getProperty(ROOT_PROPERTY) != null;

    /** SDK/运营配置（POST：gamekey、device、sdk_version） */
    public static final String SDK_CONFIG = BASE_URL + "openapiv2/sdk-config.html";

    // 账号
    public static final String VALIDATE = BASE_URL + "openapiv2/oauth-validate.html";
    public static final String SSO_LOGIN = BASE_URL + "openapiv2/oauth-ssoLogin.html";
    public static final String LOGOUT = BASE_URL + "openapiv2/oauth-logout.html";
    public static final String EXCHANGE_TOKEN = BASE_URL + "openapiv2/oauth-exchangeToken.html";
    /** 登录页完成后跳转的地址前缀，SDK 拦截后自己请求它 */
    public static final String INTERCEPT_PREFIX = BASE_URL + "openapiv2/oauth-callback.html";
    public static final String ACTIVATE_GAME = BASE_URL + "openapiv2/user-activate.html";
    public static final String BIND_ID_CARD = BASE_URL + "openapiv2/user-bindIdCard.html";
    public static final String PERSONAL_INFO = BASE_URL + "openapiv2/user-personalInfo.html";
    public static final String SUBMIT_PERSONAL_INFO = BASE_URL + "openapiv2/user-savePersonalInfo.html";
    public static final String CLOSE_ALERT = BASE_URL + "openapiv2/user-closeAlert.html";
    public static final String PIC_CAPTCHA = BASE_URL + "openapiv2/phone-captcha.html";
    public static final String SMS_CODE = BASE_URL + "openapiv2/phone-smsCode.html";
    public static final String BIND_PHONE = BASE_URL + "openapiv2/phone-bind.html";
    public static final String CHECK_PHONE_BIND = BASE_URL + "openapiv2/phone-bindState.html";

    // 用户中心与链接
    public static final String INDEX_URL = BASE_URL + "openapiv2/usercenter-index.html";
    public static final String HOME_URL_PREFIX = BASE_URL + "h5/home";
    public static final String CIRCLE_ITEM_CLICK = BASE_URL + "openapiv2/circle-itemClick.html";
    public static final String LINK_URL = BASE_URL + "openapiv2/link-get.html";
    public static final String FEEDBACK_URL = BASE_URL + "openapiv2/link-feedback.html";
    public static final String MESSAGE_CENTER_URL = BASE_URL + "openapiv2/link-messageCenter.html";
    public static final String MSG_LINK = BASE_URL + "openapiv2/link-message.html";
    // requestLink 的 type 参数
    public static final String FEEDBACK_TYPE = "complaint";
    /**
     * These are plain values, not addresses. They do not include BASE_URL and stay the same
     * whatever the root is.
     */
    public static final String FEEDBACK_TAG = "feedback";
    public static final String MESSAGE_CENTER_ACTION = "message_center";
    public static final String MSG_LINK_KEY = "message";

    // 统计、防沉迷、数据收集
    public static final String STATISTICS_URL = BASE_URL + "openapiv2/stat-event.html";
    /**
     * ActionReporter posts its action and state reports to this address.
     */
    public static final String STATE_REPORT_URL = BASE_URL + "openapiv2/collect-state.html";
    /** 防沉迷心跳（GET） */
    public static final String ANTI_HEARTBEAT_URL = BASE_URL + "online/heartbeat";
    /** 具名 JSON 事件上报（POST：event、data、device） */
    public static final String EVENT_REPORT_URL = BASE_URL + "openapiv2/stat-report.html";

    // 券与充值
    public static final String DELAY_COUPON_URL = BASE_URL + "openapiv2/gbcoupon-delay.html";
    /**
     * These three coupon addresses have lower-case names but are built the same way; the lock and
     * unlock addresses also appear in SIGN_KEYS.
     */
    public static final String couponQueryUrl = BASE_URL + "openapiv2/gbcoupon-query.html";
    public static final String couponLockUrl = BASE_URL + "openapiv2/gbcoupon-lock.html";
    public static final String couponUnlockUrl = BASE_URL + "openapiv2/gbcoupon-unlock.html";
    /** 短信/钱包支付结果查询，后接订单号 */
    public static final String PAY_NOTIFY_URL = BASE_URL + "sdk_pay_notify.php?ac=display&porder=";

    // 客户端配置
    /** 按窗口 key 取提示信息（未成年提示等） */
    public static final String CLIENT_DEVICE_GETDEVICELIST = BASE_URL + "openapiv2/client-device-getDeviceList.html";
    /** 功能开关 */
    public static final String FUNC_SWITCH = BASE_URL + "openapiv2/client-funcSwitch.html";

    /** 需签名的接口：完整地址 → 签名密钥（RequestSigner 使用） */
    public static final Map<String, String> SIGN_KEYS;

    static {
        // Keyed by the full address string, root included, so a lookup must use exactly the same
        // constant; an address built any other way will not match.
        Map<String, String> keys = new HashMap<String, String>();
        keys.put(STATISTICS_URL, "m4399stat#2019");
        keys.put(DELAY_COUPON_URL, "m4399coupon#delay");
        keys.put(CIRCLE_ITEM_CLICK, "m4399circle#click");
        keys.put(couponLockUrl, "m4399coupon#lock");
        keys.put(couponUnlockUrl, "m4399coupon#unlock");
        // The map is read-only after class load; a put or remove on SIGN_KEYS throws
        // UnsupportedOperationException.
        SIGN_KEYS = Collections.unmodifiableMap(keys);
    }

    private static String stripSlash(String root) {
        return root.endsWith("/") ? root.substring(0, root.length() - 1) : root;
    }

    /**
     * The class has only static members, and the private constructor prevents instances.
     */
    private ApiUrls() {
    }
}
