package cn.m4399.operate;

import android.graphics.Bitmap;
import android.util.Pair;

import org.apache.http.Header;
import org.json.JSONObject;

import java.util.List;

import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;

/**
 * 点选验证码：GET 验证地址 → {code:200, result:{token, image (Base64 图片), tips}}；
 * POST 验证地址 token、points（"x,y|x,y"）→ {code:200} 通过，否则 {code, message}。通过后由 Callback.onClose 结束验证。
 */
public class PackageChecker {

    public interface Callback {
        void onImageLoaded(Bitmap image, String tips);

        void onLoadError(String error);

        void onVerifyFailed(String error);

        void onClose();
    }

    private Callback callback;
    private final AsyncHttpClient client = new ApiHttpClient();
    private String url;
    private String token;

    public PackageChecker(Callback callback) {
        this.callback = callback;
    }

    public void loadCaptcha(String url) {
        this.url = url;
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (callback == null) {
                    return;
                }
                JSONObject result = response.optJSONObject("result");
                if (response.optInt("code") != 200 || result == null) {
                    callback.onLoadError(response.optString("message"));
                    return;
                }
                token = result.optString("token");
                callback.onImageLoaded(BlockCaptchaPresenter.decode(result.optString("image")), result.optString("tips"));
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

    public void verifyClicks(List<Pair<Integer, Integer>> targets) {
        StringBuilder points = new StringBuilder();
        for (Pair<Integer, Integer> target : targets) {
            if (points.length() > 0) {
                points.append('|');
            }
            points.append(target.first).append(',').append(target.second);
        }
        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("points", points.toString());
        params.put("state", OperateSession.getInstance().getUserInfo().getState());
        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (callback == null) {
                    return;
                }
                if (response.optInt("code") == 200) {
                    callback.onClose();
                } else {
                    callback.onVerifyFailed(response.optString("message"));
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
        client.cancelAllRequests(true);
    }

    private void networkError(boolean loading) {
        if (callback == null) {
            return;
        }
        String text = ResourceUtils.getText("m4399_ope_verify_network_err_text");
        if (loading) {
            callback.onLoadError(text);
        } else {
            callback.onVerifyFailed(text);
        }
    }
}
