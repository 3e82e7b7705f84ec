/*
 * Holds the latest pre-login result from the UniAccountHelper SDK and exposes its masked phone,
 * token and status. preLoginForResult always queries the SDK, after setting its timeouts.
 * preLoginOrReuse skips the query when the stored result already reports success. Both methods
 * replace the stored result inside the SDK callback, so the accessors see the new value only once
 * that callback runs.
 */
package cn.m4399.operate.control.onekey.wo;

import cn.m4399.operate.control.onekey.api.OnResultListener;
import cn.m4399.operate.control.onekey.api.PreLoginStatus;
import cn.m4399.operate.ContextHolder;
import cn.m4399.operate.Logger;
import cn.m4399.operate.Result;
import cn.m4399.operate.ResultCallback;

import com.unicom.xiaowo.account.shield.ResultListener;

class WoPreLogin {
    private WoPreLoginResult preLoginResult;

    private boolean hasValidPreLogin() {
        return null != preLoginResult && preLoginResult.isSuccess();
    }

    String desensitisedPhone() {
        // Before any pre-login completes, the phone and token accessors return empty strings
        // rather than null.
        return null == preLoginResult ? "" : preLoginResult.desensitisedPhone;
    }

    String token() {
        return null == preLoginResult ? "" : preLoginResult.token;
    }

    PreLoginStatus preLoginStatus() {
        return new PreLoginStatus(preLoginResult.code, preLoginResult.operator, preLoginResult.desensitisedPhone);
    }

    void preLoginForResult(final OnResultListener listener) {
        WoProvider.helper().setTimeout(10000, 10000, 10000);
        /* 取号预登录 */
        WoProvider.helper().getLoginPhone(ContextHolder.context(), new ResultListener() {
            @Override
            public void onResult(String s) {
                preLoginResult = WoPreLoginResult.parse(s);
                Logger.info("====== 1.2 Pre-Login XiaoWo SDK: %s", hasValidPreLogin());
                Logger.verbose("****** 1.2 Pre-Login XiaoWo SDK: %s", s);

                listener.onResult(preLoginResult.code, preLoginResult.message);
            }
        });
    }

    /**
     * 预登录或使用当前预登录状态
     *
     * @param listener {@link ResultCallback}
     */
    void preLoginOrReuse(final ResultCallback<WoPreLoginResult> listener) {
        if (hasValidPreLogin()) {
            Logger.debug("====== 2.1.0 Wo SDK use current preLogin state");
            // On reuse, the callback carries just Result.SUCCESS, and callers read the masked
            // phone and token through the accessors here.
            listener.onResult(new Result<WoPreLoginResult>(Result.SUCCESS));
            return;
        }

        // 异步预登录
        WoProvider.helper().getLoginPhone(ContextHolder.context(), new ResultListener() {
            @Override
            public void onResult(String s) {
                preLoginResult = WoPreLoginResult.parse(s);
                Logger.info("====== 2.1.1 Wo SDK preLogin: %s", hasValidPreLogin());
                Logger.verbose("****** 2.1.1 Wo SDK preLogin: %s", s);

                listener.onResult(new Result<>(preLoginResult.code, preLoginResult.isSuccess(), preLoginResult.message));
            }
        });
    }
}
