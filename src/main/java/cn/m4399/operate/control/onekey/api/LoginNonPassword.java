/*
 * Static entry for carrier one-key login. canSupport reads the SIM operator code and, only for CU,
 * installs a WoProvider in OneKeyLogin and pre-logs in asynchronously; any other operator clears
 * the provider and reports UNSUPPORTED. login then forwards to the installed provider, or reports
 * UNSUPPORTED when none is present. preLoginStatus holds the result of the last check.
 */
package cn.m4399.operate.control.onekey.api;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import cn.m4399.operate.ContextHolder;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OneKeyLogin;
import cn.m4399.operate.control.onekey.wo.WoProvider;

/**
 * 免密（运营商一键）登录入口：按 SIM 卡运营商选择服务商，预登录，再打开运营商授权页
 */
public class LoginNonPassword {
    /** 当前 SIM 卡的运营商不支持一键登录 */
    public static final long UNSUPPORTED = 80800;

    /**
     * Null until the first canSupport call; for a CU SIM it is set only when the pre-login answer
     * arrives.
     */
    private static PreLoginStatus preLoginStatus;

    public static void canSupport(final OnResultListener listener) {
        Context context = ContextHolder.get();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String operator = toOperator(tm == null ? null : tm.getSimOperator());
        if (!"CU".equals(operator)) {
            // 仅接入了中国联通（小沃）SDK
            OneKeyLogin.getInstance().use(null);
            preLoginStatus = new PreLoginStatus(UNSUPPORTED, operator, "");
            listener.onResult(UNSUPPORTED, "unsupported operator: " + operator);
            return;
        }
        final WoProvider provider = new WoProvider();
        OneKeyLogin.getInstance().use(provider);
        // The status is read from the provider before the caller is told, so getPreLoginStatus is
        // current inside the callback.
        provider.preLogin(new OnResultListener() {
            @Override
            public void onResult(long code, String msg) {
                preLoginStatus = provider.preLoginStatus();
                listener.onResult(code, msg);
            }
        });
    }

    public static PreLoginStatus getPreLoginStatus() {
        return preLoginStatus;
    }

    public static void login(Activity activity, AccountNegotiation negotiation,
                             OnLoginFinishedListener listener, LoginUiModel uiModel) {
        Object provider = OneKeyLogin.getInstance().provider();
        if (provider instanceof WoProvider) {
            ((WoProvider) provider).login(activity, negotiation, listener, uiModel);
        } else {
            Logger.warn("LoginNonPassword.login without a supported provider");
            listener.onLoginFinished(UNSUPPORTED, "no one-key login provider", null);
        }
    }

    /**
     * Maps a five-digit SIM operator code to CM, CU or CT by exact match: 46007 gives CM, 46009
     * gives CU and 46011 gives CT. Unmatched codes are returned unchanged, and null becomes an
     * empty string.
     */
    private static String toOperator(String simOperator) {
        if (simOperator == null) {
            return "";
        }
        if (simOperator.matches("4600[02478]")) {
            return "CM";
        }
        if (simOperator.matches("4600[169]")) {
            return "CU";
        }
        if (simOperator.matches("4600[35]|46011")) {
            return "CT";
        }
        return simOperator;
    }
}
