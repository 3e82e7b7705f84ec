/*
 * Completes web-based logins for a login activity. interceptUrl fetches a login URL, one request
 * at a time, and passes codes 100 and 101 to parseLoginResponse or code 102 to an account sync
 * dialog. onSSOLoginSuccess exchanges a refresh token for user data. parseLoginResponse is also
 * exposed to page JavaScript and fills the session UserInfo from a login JSON string. Login
 * results go through notifyResult to LoginController.handleLoginResult, and the activity is
 * finished once a response has been handled. setUrl and setListener must be called before a code
 * 101 or error response is parsed, because those paths read url, channel and listener.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.text.Html;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.ApiHttpClient;
import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.ContextHolder;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.control.syncuser.SyncConfigParser;
import cn.m4399.operate.control.syncuser.SyncGameUserDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginUrlHandler {
    private Activity activity;
    /**
     * Keeps interceptUrl from starting overlapping requests. It is reset on a network failure or
     * an unhandled code. It stays true once a login or sync has been handed off, because the
     * activity is then finished.
     */
    private boolean handling;

    private LoginErrorListener listener = null;
    private String url;
    private String channel;

    public LoginUrlHandler(Activity activity) {
        this.activity = activity;
    }

    public void interceptUrl(String url) {
        if (handling) {
            return;
        }

        handling = true;

        // Fetches the URL with GET as given, and the response code picks the path. For example,
        // "100" parses and finishes, "102" with user and config shows the sync dialog, and
        // anything else allows interception again.
        new ApiHttpClient().get(url, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                handling = false;
                ToastUtils.show(ContextHolder.getContext(),
                        ResourceUtils.getString("m4399_ope_verify_network_err_text"));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.d(" response: " + response);
                JSONObject result = response.optJSONObject("result");
                // Codes are compared as strings, and optString turns a numeric 100 in the JSON
                // into "100", so both forms match.
                if (response.optString("code").equals("100") || response.optString("code").equals("101")) {
                    // The response is serialised and parsed again through parseLoginResponse, the
                    // same entry point the web page can call. The WAP login type flag is then
                    // saved.
                    parseLoginResponse(response.toString());
                    OperateSession.getInstance().saveBoolean("LOGIN_TYPE_WAP", true);
                    if (activity != null) {
                        activity.finish();
                    }
                } else if (response.optString("code").equals("102")) {
                    if (result != null && result.optJSONObject("user") != null && result.optJSONObject("config") != null) {
                        // The sync dialog is attached to the session's activity rather than this
                        // handler's activity, which finishes right after.
                        new SyncGameUserDialog(OperateSession.getInstance().getActivity(),
                                result.optJSONObject("user"),
                                new SyncConfigParser().parse(result.optJSONObject("config")),
                                null,
                                null).show();
                        OperateSession.getInstance().saveBoolean("LOGIN_TYPE_WAP", true);
                        if (activity != null) {
                            activity.finish();
                        }
                    } else {
                        // Same log text as the outer branch, although here the code was 102 and
                        // user or config was missing.
                        Logger.w(" response: code is not 100 or 101");
                        handling = false;
                    }
                } else {
                    Logger.w(" response: code is not 100 or 101");
                    handling = false;
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                handling = false;

                ToastUtils.show(ContextHolder.getContext(),
                        ResourceUtils.getString("m4399_ope_verify_network_err_text"));
            }

        });
    }

    /**
     * 快跳登陆
     */
    public void onSSOLoginSuccess(String refresh_token, String serverSerial, final String uid, final boolean isThirdParty) {
        // Without an activity no request is sent, because both the progress dialog and result
        // delivery need one.
        if (activity == null) {
            return;
        }
        final FtnnProgressDialog progressDialog = new FtnnProgressDialog(activity,
                ResourceUtils.getString("m4399_ope_loading_page"));

        AsyncHttpClient client = new ApiHttpClient();

        RequestParams params = new RequestParams();
        params.add("refresh_token", refresh_token);
        // source=third marks a third-party login. The device JSON is built around the given server
        // serial, and suid is added only when the game enables it.
        if (isThirdParty) {
            params.add("source", "third");
        }
        params.add("device", OperateSession.getInstance().buildJsonWithUidCopy(serverSerial));
        if (OperateSession.getInstance().getGameInfo().isSuidEnabled()) {
            params.put("suid", OperateSession.getInstance().getUserInfo().getSessionToken());
        }
        Logger.d("SSO Login: " + params + ApiUrls.SSO_LOGIN);
        client.post(ApiUrls.SSO_LOGIN, params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logger.e("SSO LOGIN FAILURE RESULT: " + responseString);
                // Only the plain-text failure overload is overridden. It reports code 17 and
                // finishes the activity.
                notifyResult(false, 17, null);

                if (activity != null) {
                    activity.finish();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.e("SSO LOGIN SUCCESS RESULT: " + response);

                // Code 200 with a result refreshes the session user from that result using the
                // given uid. Code 10219 with user and config shows the sync dialog instead of
                // reporting. Everything else reports failure. The activity is finished in all of
                // these cases.
                int code = response.optInt("code");
                JSONObject result = response.optJSONObject("result");
                if (code == 200 && result != null) {
                    UserInfo container = OperateSession.getInstance().getUserInfo();
                    UserInfo userInfo = container.refreshFromJson(result, uid);
                    notifyResult(true, 16, userInfo);
                } else if (code == 10219) {

                    if (result != null && result.optJSONObject("user") != null && result.optJSONObject("config") != null) {
                        new SyncGameUserDialog(OperateSession.getInstance().getActivity(),
                                result.optJSONObject("user"),
                                new SyncConfigParser().parse(result.optJSONObject("config")),
                                null,
                                null).show();
                    } else {
                        notifyResult(false, 17, null);
                    }
                } else {
                    notifyResult(false, 17, null);
                }

                if (activity != null) {
                    activity.finish();
                }
            }

            @Override
            public void onFinish() {
                // onStart shows the progress dialog and onFinish dismisses it, so the dialog spans
                // the request whatever its outcome.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                super.onFinish();
            }

            @Override
            public void onStart() {
                progressDialog.show();
                super.onStart();
            }
        });
    }

    /**
     * Called from page JavaScript as well as from interceptUrl. A string that is not valid JSON is
     * caught below and ignored, and no result is reported.
     */
    @JavascriptInterface
    public void parseLoginResponse(String jsonString) {

        Logger.d("parseLoginResponse: " + jsonString);

        if (jsonString == null) {
            return;
        }

        try {
            JSONObject response = new JSONObject(jsonString);
            String code = response.optString("code");

            JSONObject result = response.optJSONObject("result");

            if ((code.equals("100") || code.equals("101")) && result != null) {
                UserInfo container;
                // Reuses the session's user object when there is one and otherwise creates a new
                // one. It stores the object back, so the session always holds the object being
                // filled.
                if (OperateSession.getInstance().getUserInfo() == null) {
                    container = new UserInfo();
                } else {
                    container = OperateSession.getInstance().getUserInfo();
                }
                OperateSession.getInstance().setUserInfo(container);

                // On code 101 the user JSON is applied, and the validation type (default -1), the
                // HTML-decoded URL, and the url and channel from setUrl are stored. getJSONObject
                // throws if user is missing, which lands in the outer catch and reports nothing.
                if (code.equals("101") && result.getJSONObject("user") != null) {
                    container.applyLoginJson(result.getJSONObject("user"));
                    container.setLoginValidateType(result.optInt("type", -1));
                    container.setLoginValidateUrl(Html.fromHtml(result.optString("url", "")).toString());
                    container.setLoginValidateMessage(url);
                    container.setTempToken(channel);
                } else {
                    container.refreshFrom(result);
                }

                notifyResult(true, 16, container);
            } else {

                // The error description goes to the listener from setListener before failure is
                // reported.
                if (response.has("error") && response.has("error_description")) {
                    try {
                        String error_description = response.getString("error_description");
                        listener.onLoginError(error_description);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                notifyResult(false, 17, null);

            }

            return;
        } catch (JSONException e) {
            // 无法解析的响应不做处理
        }
    }

    // statusCode: 16 登录成功, 17 登录失败
    private void notifyResult(boolean succeed, int statusCode, UserInfo userInfo) {
        // Results are dropped when the handler was built without an activity.
        if (activity != null) {
            LoginController.handleLoginResult(succeed, statusCode, userInfo, activity);
        }
    }

    /**
     * 设置登录错误监听
     *
     * @param l 监听器
     */
    public void setListener(LoginErrorListener l) {
        this.listener = l;
    }

    /**
     * Stored only for the code 101 path of parseLoginResponse.
     */
    public void setUrl(String url, String channel) {
        this.url = url;
        this.channel = channel;
    }
}
