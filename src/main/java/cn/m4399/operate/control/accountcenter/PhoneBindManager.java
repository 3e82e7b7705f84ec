/*
 * Implements phone binding against the API in three steps. loadPicCode fetches an image captcha
 * and keeps its captcha_id. requestSmsCode sends the phone, the typed captcha text and that id to
 * get an SMS code. bindPhone submits the phone with the SMS code and marks the session's UserInfo
 * bound (1) on success. The steps should run in that order on one instance, because captchaId is
 * instance state set by loadPicCode or setCaptchaId. startPhoneBind and checkPhoneBindState count
 * a user as logged in only with a non-empty session state and AccountCenterManager.isQuitting()
 * true. Results for the game go through two static listeners that those two methods replace on
 * each call.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import cn.m4399.operate.ApiHttpClient;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.EventReporter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance carries the captcha state of one binding flow, while the game listeners are static
 * and shared by all instances.
 */
public class PhoneBindManager {

    public interface PicCodeCallback {
        void onPicResult(boolean success, Bitmap bitmap, String msg);
    }

    public interface SmsCodeCallback {
        void onSmsResult(boolean success, String msg);
    }

    public interface BindPhoneCallback {
        void onBindResult(boolean success, String msg);
    }

    /**
     * A no-op until startPhoneBind installs a listener. onPhoneBindCancel and a successful
     * bindPhone also report here, so they reach whichever listener startPhoneBind last set,
     * whatever instance ran.
     */
    private static OperateCenter.OnPhoneBindResultListener phoneBindListener = new OperateCenter.OnPhoneBindResultListener() {
        @Override
        public void onPhoneBindResult(int code, String msg) {
        }
    };

    /**
     * A no-op default replaced on every checkPhoneBindState call; only that method reports through
     * it.
     */
    private static OperateCenter.OnCheckPhoneBindStateListener checkBindListener =
            new OperateCenter.OnCheckPhoneBindStateListener() {
                @Override
                public void onCheckPhoneBindState(int code, String msg) {
                }
            };

    /**
     * Maps the codes sent to checkBindListener to messages: 1 to 4 for server phone_bound values,
     * -1 and -2 for the failure paths of checkPhoneBindState, and 0 for the not-logged-in case. A
     * phone_bound value outside these keys yields a null message.
     */
    private Map<Integer, String> stateMessages = new HashMap<Integer, String>();
    /**
     * Null until setCaptchaId or a successful loadPicCode sets it; requestSmsCode sends it so the
     * server can match the typed text to the image shown.
     */
    private String captchaId;
    private String captchaImage;

    /**
     * Messages are looked up once here, so each instance keeps the strings resolved at
     * construction.
     */
    public PhoneBindManager() {
        stateMessages.put(1, ResourceUtils.getString("m4399_ope_bind_phone_state_set_bound"));
        stateMessages.put(3, ResourceUtils.getString("m4399_ope_bind_phone_state_no_set_bind"));
        stateMessages.put(4, ResourceUtils.getString("m4399_ope_bind_phone_state_no_set_unbind"));
        stateMessages.put(2, ResourceUtils.getString("m4399_ope_bind_phone_state_set_unbind"));
        stateMessages.put(-2, ResourceUtils.getString("m4399_ope_bind_phone_check_state_failure"));
        stateMessages.put(-1, ResourceUtils.getString("m4399_ope_bind_phone_check_state_failure_network"));
        stateMessages.put(0, ResourceUtils.getString("m4399_ope_no_login"));
    }

    /**
     * 取消手机绑定时，通知游戏方
     */
    public static void onPhoneBindCancel() {
        // Sends code -3 with the cancel message to whichever listener startPhoneBind last
        // installed.
        phoneBindListener.onPhoneBindResult(-3, ResourceUtils.getString("m4399_ope_bind_phone_cancel_bind"));
    }

    public void setCaptchaId(String id) {
        captchaId = id;
    }

    /**
     * 请求绑定手机的图片验证码
     *
     * @param callback PicCodeCallback
     */
    public void loadPicCode(final PicCodeCallback callback) {

        // Sends device info, plus the session state when non-empty and the current captchaId when
        // one is held.
        AsyncHttpClient client = new ApiHttpClient();
        RequestParams params = new RequestParams();
        params.put("device", OperateSession.getInstance().buildJsonWithUserUid());

        UserInfo user = OperateSession.getInstance().getUserInfo();
        if (!TextUtils.isEmpty(user.getState())) {
            params.put("state", user.getState());
        }

        if (!TextUtils.isEmpty(captchaId)) {
            params.put("captcha_id", captchaId);
        }
        Logger.debug("getPicCode params: " + params);
        client.post(ApiUrls.PIC_CAPTCHA, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                callback.onPicResult(false, null, ResourceUtils.getString("m4399_ope_get_pic_code_failure"));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // 解析 JSON，刷新成功后，判断返回的 code，200 返回图片，其他根据错误状态码输出
                try {
                    // Only code 200 yields an image. captcha_id is stored for requestSmsCode, the
                    // Base64 "image" field is decoded to a Bitmap, and the callback gets an empty
                    // message. If the bytes are not a decodable image, BitmapFactory returns null
                    // and the callback still gets true. Any other code passes the server's message
                    // with a null bitmap. A missing "result" throws JSONException, which is only
                    // printed, so no callback fires.
                    if (response != null && response.optInt("code") == 200) {
                        JSONObject result = (JSONObject) response.get("result");
                        captchaId = result.optString("captcha_id");
                        captchaImage = result.optString("image");
                        byte[] decode = Base64.decode(captchaImage, Base64.DEFAULT);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);

                        callback.onPicResult(true, bitmap, "");
                    } else {
                        String msg = response.optString("message");
                        callback.onPicResult(false, null, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                callback.onPicResult(false, null, ResourceUtils.getString("m4399_ope_get_pic_code_failure"));
            }
        });
    }

    /**
     * 请求绑定手机的第一步，点击获取短信验证码
     *
     * @param phone       手机号
     * @param captchaStr  图片验证码文字
     * @param smsCallback SmsCodeCallback
     */
    public void requestSmsCode(String phone,
                               final String captchaStr,
                               final SmsCodeCallback smsCallback) {
        // Checks run on the trimmed phone in order: length exactly 11, then a leading "1", then
        // non-empty trimmed captcha text. Each failure sends its own message and no request. A
        // ten-digit input starting with 2 gets the length message, not the format one, because
        // length is checked first. phone and captchaStr must be non-null since trim is called on
        // them.
        if (phone.trim().length() != 11) {
            smsCallback.onSmsResult(false, ResourceUtils.getString("m4399_ope_bind_phone_wrong_length"));
            return;
        } else if (!phone.trim().startsWith("1")) {
            smsCallback.onSmsResult(false, ResourceUtils.getString("m4399_ope_bind_phone_wrong_format"));
            return;
        } else if (TextUtils.isEmpty(captchaStr.trim())) {
            smsCallback.onSmsResult(false, ResourceUtils.getString("m4399_ope_bind_phone_no_null_code"));
            return;
        }

        AsyncHttpClient client = new ApiHttpClient();
        RequestParams params = new RequestParams();

        params.put("device", OperateSession.getInstance().buildJsonWithUserUid());
        params.put("phone", phone.trim());
        params.put("captcha_code", captchaStr.trim());
        // Must be the id of the image the user read, so loadPicCode or setCaptchaId has to run
        // before this step.
        params.put("captcha_id", captchaId);

        UserInfo user = OperateSession.getInstance().getUserInfo();
        if (!TextUtils.isEmpty(user.getState())) {
            params.put("state", user.getState());
        }

        Logger.debug("getPicCode params: " + params);

        client.post(ApiUrls.SMS_CODE, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                smsCallback.onSmsResult(false, ResourceUtils.getString("m4399_ope_get_sms_code_failure"));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Code 200 gives success with a fixed "sent" message; any other code forwards the
                // server's own message.
                if (response != null && response.optInt("code") == 200) {
                    smsCallback.onSmsResult(true, ResourceUtils.getString("m4399_ope_sms_msg_has_sent"));
                } else {
                    String msg = response.optString("message");
                    smsCallback.onSmsResult(false, msg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                smsCallback.onSmsResult(false, ResourceUtils.getString("m4399_ope_get_sms_code_failure"));
            }
        });
    }

    /**
     * 请求绑定手机的第二步，即 bindphone 接口请求，用户输入短信验证码后向此接口发送绑定请求
     *
     * @param phone        手机号
     * @param smsCode      短信验证码
     * @param bindCallback BindPhoneCallback
     */
    public void bindPhone(String phone,
                          String smsCode,
                          final BindPhoneCallback bindCallback) {
        // Same phone checks as requestSmsCode, then a non-empty trimmed SMS code. This step sends
        // no captcha id.
        if (phone.trim().length() != 11) {
            bindCallback.onBindResult(false, ResourceUtils.getString("m4399_ope_bind_phone_wrong_length"));
            return;
        } else if (!phone.trim().startsWith("1")) {
            bindCallback.onBindResult(false, ResourceUtils.getString("m4399_ope_bind_phone_wrong_format"));
            return;
        } else if (TextUtils.isEmpty(smsCode.trim())) {
            bindCallback.onBindResult(false, ResourceUtils.getString("m4399_ope_bind_phone_sms_code_no_null"));
            return;
        }
        AsyncHttpClient client = new ApiHttpClient();
        RequestParams params = new RequestParams();

        params.put("device", OperateSession.getInstance().buildJsonWithUserUid());
        params.put("phone", phone.trim());
        params.put("sms_code", smsCode.trim());

        UserInfo user = OperateSession.getInstance().getUserInfo();
        if (!TextUtils.isEmpty(user.getState())) {
            params.put("state", user.getState());
        }
        Logger.debug("bindPhone params: " + params);
        client.post(ApiUrls.BIND_PHONE, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                bindCallback.onBindResult(false, ResourceUtils.getString("m4399_ope_bind_phone_failure"));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // On 200 the session's UserInfo is set to bound (1) before the caller's callback
                // and the static phoneBindListener both get success, so a later startPhoneBind
                // answers "already bound" without a request. Codes 607 and 608 map to the
                // not-logged-in message, and any other code forwards the server message.
                if (response != null && response.optInt("code") == 200) {
                    OperateSession.getInstance().getUserInfo().setPhoneBound(1);
                    bindCallback.onBindResult(true, ResourceUtils.getString("m4399_ope_bind_phone_success"));
                    phoneBindListener.onPhoneBindResult(1, ResourceUtils.getString("m4399_ope_bind_phone_success"));
                } else if (response.optInt("code") == 607 || response.optInt("code") == 608) {
                    bindCallback.onBindResult(false, ResourceUtils.getString("m4399_ope_error_unlogin"));
                } else {
                    String msg = response.optString("message");
                    bindCallback.onBindResult(false, msg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                bindCallback.onBindResult(false, ResourceUtils.getString("m4399_ope_bind_phone_failure"));
            }
        });
    }

    /**
     * 启动手机绑定
     */
    public void startPhoneBind(Context context, OperateCenter.OnPhoneBindResultListener bindResultListener) {
        // Installed before any check, so even the not-logged-in answer reaches the new listener.
        phoneBindListener = bindResultListener;

        UserInfo user = OperateSession.getInstance().getUserInfo();
        // isQuitting() is set true by LoginController.handleLoginResult and
        // LoginResultHandler.validated, so this passes only after a successful login and with a
        // non-empty state.
        if (TextUtils.isEmpty(user.getState()) || !AccountCenterManager.isQuitting()) {
            phoneBindListener.onPhoneBindResult(0, ResourceUtils.getString("m4399_ope_no_login"));

            return;
        }
        // The value stored by bindPhone or checkPhoneBindState decides without a request. States
        // 1, 3 and 4 are reported with matching codes and messages. Any other value, such as 2 or
        // the -2 left by a failed check, opens the security center.
        if (user.getPhoneBound() == 1) {
            phoneBindListener.onPhoneBindResult(1, ResourceUtils.getString("m4399_ope_bind_phone_has_bound"));
        } else if (user.getPhoneBound() == 3) {
            phoneBindListener.onPhoneBindResult(3, ResourceUtils.getString("m4399_ope_bind_phone_no_set_bound"));
        } else if (user.getPhoneBound() == 4) {
            phoneBindListener.onPhoneBindResult(4, ResourceUtils.getString("m4399_ope_bind_phone_no_set_unbound"));
        } else {
            AccountCenterNavigator.openSecurityCenter(context);
        }
    }

    /**
     * 获取绑定手机的状态
     */
    public void checkPhoneBindState(OperateCenter.OnCheckPhoneBindStateListener stateListener) {
        // Replaces the static listener first, then applies the same logged-in test as
        // startPhoneBind, answering 0 without a request when it fails.
        checkBindListener = stateListener;
        UserInfo user = OperateSession.getInstance().getUserInfo();
        if (TextUtils.isEmpty(user.getState()) || !AccountCenterManager.isQuitting()) {
            checkBindListener.onCheckPhoneBindState(0, stateMessages.get(0));
            return;
        }
        AsyncHttpClient client = new ApiHttpClient();
        final RequestParams requestParams = new RequestParams();

        requestParams.put("device", OperateSession.getInstance().buildJsonWithUserUid());
        requestParams.put("state", user.getState());

        // suid carries the session token only when the game info enables it.
        if (OperateSession.getInstance().getGameInfo().isSuidEnabled()) {
            requestParams.put("suid", OperateSession.getInstance().getUserInfo().getSessionToken());
        }
        requestParams.put("top_bar", 1);

        Logger.debug("checkBindPhoneState: {" + ApiUrls.CHECK_PHONE_BIND + ", " + requestParams + "}");
        client.post(ApiUrls.CHECK_PHONE_BIND, requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.debug("checkBindPhoneState, onFailure: [ statusCode=" + statusCode + ", response=" + errorResponse + "]");
                // Both failure overloads log a login.web.request_url event with the request params
                // and status code, plus the error body and throwable when present, then answer -1.
                JSONObject jsonStatus = new JSONObject();
                try {
                    jsonStatus.put("params", requestParams.toString());
                    RequestParams reqParamsResponse = new RequestParams();
                    reqParamsResponse.put("statusCode", statusCode);
                    if (errorResponse != null) {
                        reqParamsResponse.put("errorResponse", errorResponse.toString());
                    }
                    if (throwable != null) {
                        reqParamsResponse.put("throwable", throwable.toString());
                    }
                    jsonStatus.put("response", reqParamsResponse.toString());
                    // 接口连接不通时
                    EventReporter.report("login.web.request_url", jsonStatus);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                checkBindListener.onCheckPhoneBindState(-1, stateMessages.get(-1));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug("checkBindPhoneState, onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");
                if (response != null) {
                    // code is read with optString, so a numeric 200 and a string "200" both reach
                    // StringUtils.toInt as "200".
                    int code = StringUtils.toInt(response.optString("code"), 0);
                    JSONObject result = response.optJSONObject("result");
                    if (200 == code && null != result) {
                        // 成功
                        int phoneBound = result.optInt("phone_bound", -2);
                        OperateSession.getInstance().getUserInfo().setPhoneBound(phoneBound);
                        checkBindListener.onCheckPhoneBindState(phoneBound, stateMessages.get(phoneBound));


                    } else {
                        // 接口返回错误信息
                        checkBindListener.onCheckPhoneBindState(-2, stateMessages.get(-2));
                    }
                } else {
                    // 接口返回错误信息
                    JSONObject jsonStatus = new JSONObject();
                    // A success call with a null body is logged as a login.web.request_url event
                    // with only the status code, then answered -2 like a server error.
                    try {
                        jsonStatus.put("params", requestParams.toString());
                        RequestParams reqParamsResponse = new RequestParams();
                        reqParamsResponse.put("statusCode", statusCode);
                        jsonStatus.put("response", reqParamsResponse.toString());
                        EventReporter.report("login.web.request_url", jsonStatus);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    checkBindListener.onCheckPhoneBindState(-2, stateMessages.get(-2));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // Same event as the JSON failure overload but without an error body; the response
                // text only goes to the debug log.
                JSONObject jsonStatus = new JSONObject();
                try {
                    jsonStatus.put("params", requestParams.toString());
                    RequestParams reqParamsResponse = new RequestParams();
                    reqParamsResponse.put("statusCode", statusCode);
                    if (throwable != null) {
                        reqParamsResponse.put("throwable", throwable.toString());
                    }
                    jsonStatus.put("response", reqParamsResponse.toString());
                    // 接口连接不通时
                    EventReporter.report("login.web.request_url", jsonStatus);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Logger.debug("checkBindPhoneState, onFailure: [ statusCode=" + statusCode + ", responseString=" + responseString + "]");

                // Transport failures answer -1 while server-side errors answer -2, so the two can
                // be told apart.
                checkBindListener.onCheckPhoneBindState(-1, stateMessages.get(-1));
            }
        });
    }

}
