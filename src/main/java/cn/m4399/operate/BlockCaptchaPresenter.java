package cn.m4399.operate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.m4399.operate.ui.widget.captcha.CaptchaImage;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 滑块验证码：GET 验证地址 → {code:200, result:{token, bg, block (Base64 图片), y}}；
 * POST 验证地址 token、offset → {code:200} 通过，否则 {code, message}。通过后由 Callback.onClose 结束验证。
 */
public class BlockCaptchaPresenter {

    public interface Callback {
        void onImageLoaded(CaptchaImage image);

        void onError(String error);

        void onFailure(String error);

        void onClose();
    }

    private Callback callback;
    private final AsyncHttpClient client = new ApiHttpClient();
    private String url;
    private String token;

    public BlockCaptchaPresenter(Callback callback) {
        this.callback = callback;
    }

    public void load(String url) {
        this.url = url;
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject result = response.optJSONObject("result");
                if (callback == null) {
                    return;
                }
                if (response.optInt("code") != 200 || result == null) {
                    callback.onError(response.optString("message"));
                    return;
                }
                token = result.optString("token");
                callback.onImageLoaded(new CaptchaImage(decode(result.optString("bg")),
                        decode(result.optString("block")), result.optInt("y")));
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

    public void verify(int offset) {
        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("offset", offset);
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
                    callback.onFailure(response.optString("message"));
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
            callback.onError(text);
        } else {
            callback.onFailure(text);
        }
    }

    static Bitmap decode(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
