/*
 * Runs the request flow shared by both captcha kinds. get loads a puzzle and stores its address
 * and token; post sends an answer to the same address, together with that token and the user's
 * state. Each outcome is turned into one of four hooks for the subclass, and a network failure
 * becomes loadFailed or verifyFailed with a localized message. release clears the callback and
 * cancels requests, and every response handler checks the callback before doing anything.
 */
package cn.m4399.operate;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 滑块与点选验证码共用：GET 验证地址 → {code:200, result:{token, ...题目}}；
 * POST 验证地址 token、作答、state → {code:200} 通过，否则 {code, message}。release 后不再回调。
 */
public abstract class CaptchaPresenter<C> {
    private C callback;
    private final AsyncHttpClient client = new ApiHttpClient();
    /**
     * Set by get and reused by post, so post relies on get having run first.
     */
    private String url;
    /**
     * Taken from the last successful load. A failed verify keeps it, so the next answer is sent
     * with the same token until get runs again.
     */
    private String token;

    CaptchaPresenter(C callback) {
        this.callback = callback;
    }

    /** 题目已取得（result 为应答的 result） */
    abstract void loaded(C callback, JSONObject result);

    abstract void loadFailed(C callback, String error);

    abstract void verifyFailed(C callback, String error);

    abstract void passed(C callback);

    void get(String url) {
        this.url = url;
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // After release the reply is dropped, so a dismissed view is never called back.
                if (callback == null) {
                    return;
                }
                JSONObject result = response.optJSONObject("result");
                if (response.optInt("code") != 200 || result == null) {
                    loadFailed(callback, response.optString("message"));
                    return;
                }
                // Saved before loaded runs, so a verify started from inside loaded already has the
                // token.
                token = result.optString("token");
                loaded(callback, result);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                networkError(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                networkError(true);
            }
        });
    }

    /** 提交作答：answerKey=answer */
    void post(String answerKey, String answer) {
        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put(answerKey, answer);
        // Every answer carries the current user's state.
        params.put("state", OperateSession.getInstance().getUserInfo().getState());
        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (callback == null) {
                    return;
                }
                if (response.optInt("code") == 200) {
                    passed(callback);
                } else {
                    verifyFailed(callback, response.optString("message"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                networkError(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                networkError(false);
            }
        });
    }

    public void release() {
        callback = null;
        // Cancels in-flight requests, interrupting them if they are running; because the callback
        // is also null, any late reply is ignored.
        client.cancelAllRequests(true);
    }

    /**
     * loading is true for failures of get and false for failures of post, which decides which hook
     * receives the message.
     */
    private void networkError(boolean loading) {
        if (callback == null) {
            return;
        }
        String text = ResourceUtils.getText("m4399_ope_verify_network_err_text");
        if (loading) {
            loadFailed(callback, text);
        } else {
            verifyFailed(callback, text);
        }
    }
}
