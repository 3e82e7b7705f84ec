/*
 * Runs one POST described by a Request and reports the outcome through Callback. execute may show
 * a progress dialog, each response branch ends in finish, and finish closes the dialog and then
 * calls back. Request subclasses supply the URL, the params and how to pull data out of a 200
 * reply; ResultRequest and ResultObjectRequest take the result field as a string or as an object.
 * A task holds a single dialog field, so overlapping requests on one task would share it.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一次异步请求：POST 请求对象给出的地址和参数，等待时显示 FtnnProgressDialog，
 * 应答 code 为 200 时由请求对象解析出数据，回调 (ok, code, msg, data)（主线程）。
 * 网络失败或应答无法解析时 code 为 {@link #CODE_UNCERTAIN}：结果不确定（订单可能已建立）。
 */
public class HttpTask<T> {
    /** 显示等待框（两个名字，同一个值）；其他值不显示 */
    public static final int LOADING_MODE = 1;
    /**
     * Same value as LOADING_MODE, so passing either one to execute shows the dialog.
     */
    public static final int LOADING_STYLE = LOADING_MODE;

    private static final int CODE_OK = 200;
    /**
     * Used for every transport failure, unparseable reply and missing code, while server codes
     * pass through as sent.
     */
    private static final int CODE_UNCERTAIN = 4002;

    private final Context context;
    private final Request<T> request;
    private final Callback<T> callback;
    /**
     * Set only when a dialog was shown, and cleared in finish.
     */
    private FtnnProgressDialog loading;

    public HttpTask(Context context, Request<T> request, Callback<T> callback) {
        this.context = context;
        this.request = request;
        this.callback = callback;
    }

    /** 显示等待框并开始请求 */
    public void start(String loadingMsg) {
        // Always asks for the dialog; whether it appears still depends on the context check in
        // execute.
        execute(LOADING_MODE, loadingMsg);
    }

    public void execute(int mode, String loadingMsg) {
        // The dialog needs a live Activity; with an application Context, or an activity that
        // ActivityGuard reports as invalid, the request runs without a dialog.
        if (mode == LOADING_MODE && context instanceof Activity && !ActivityGuard.isInvalid((Activity) context)) {
            loading = FtnnProgressDialog.showProgress(context, loadingMsg);
        }
        Logger.debug("HttpTask: %s, %s", request.getUrl(), request.getParams());
        new ApiHttpClient().post(request.getUrl(), request.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response == null) {
                    finish(false, CODE_UNCERTAIN, ResourceUtils.getString("m4399_rec_http_network_error"), null);
                    return;
                }
                // A reply without code counts as 4002, so {"message":"x"} ends as finish(false,
                // 4002, "x", null).
                int code = response.optInt("code", CODE_UNCERTAIN);
                String msg = response.optString("message");
                if (code != CODE_OK) {
                    finish(false, code, msg, null);
                    return;
                }
                // Parsing happens only for code 200; a JSONException there, such as
                // ResultObjectRequest meeting a string result, turns the success into 4002 with
                // the server message.
                try {
                    finish(true, code, msg, request.parse(response));
                } catch (JSONException e) {
                    Logger.warn("HttpTask: bad response %s, %s", request.getUrl(), e);
                    finish(false, CODE_UNCERTAIN, msg, null);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // 应答不是 JSON 对象
                Logger.warn("HttpTask: %s answered %s", request.getUrl(), responseString);
                // The reply text is only logged; the callback gets the local network-error text.
                finish(false, CODE_UNCERTAIN, ResourceUtils.getString("m4399_rec_http_network_error"), null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Logger.warn("HttpTask: %s failed, %d, %s", request.getUrl(), statusCode, throwable);
                finish(false, CODE_UNCERTAIN, ResourceUtils.getString("m4399_rec_http_network_error"), null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logger.warn("HttpTask: %s failed, %d, %s", request.getUrl(), statusCode, throwable);
                finish(false, CODE_UNCERTAIN, ResourceUtils.getString("m4399_rec_http_network_error"), null);
            }
        });
    }

    private void finish(boolean success, int code, String msg, T data) {
        // Dismisses only a dialog that is still showing, and does nothing when none was shown.
        if (loading != null && loading.isShowing()) {
            loading.dismiss();
        }
        loading = null;
        // The dialog is already gone when the callback runs.
        callback.onResult(success, code, msg, data);
    }

    public interface Callback<T> {
        void onResult(boolean success, int code, String msg, T data);
    }

    /** 数据为 JSON 对象的回调，形同 Callback */
    public interface JsonCallback<T> extends Callback<T> {
    }

    /**
     * 请求：地址、参数，以及从应答（code 为 200 的整个 JSON）中取出数据。
     */
    public abstract static class Request<T> {
        private final RequestParams params;

        protected Request(RequestParams params) {
            this.params = params;
        }

        public RequestParams getParams() {
            return params;
        }

        public abstract String getUrl();

        /**
         * Receives the whole reply, not just result, and may throw JSONException to report missing
         * data.
         */
        public abstract T parse(JSONObject response) throws JSONException;
    }

    /**
     * 固定地址的请求，数据即应答的 result 字符串
     */
    public static class ResultRequest extends Request<String> {
        private final String url;

        public ResultRequest(String url, RequestParams params) {
            super(params);
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public String parse(JSONObject response) throws JSONException {
            // getString throws when result is missing, which the task reports as 4002; a result
            // that is an object comes back in its string form.
            return response.getString("result");
        }
    }

    /**
     * 固定地址的请求，数据即应答的 result 对象
     */
    public static class ResultObjectRequest extends Request<JSONObject> {
        private final String url;

        public ResultObjectRequest(String url, RequestParams params) {
            super(params);
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public JSONObject parse(JSONObject response) throws JSONException {
            // Throws when result is absent or is not an object.
            return response.getJSONObject("result");
        }
    }
}
