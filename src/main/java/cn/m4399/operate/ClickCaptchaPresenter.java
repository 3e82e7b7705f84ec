/*
 * Runs a click captcha by overriding the CaptchaPresenter hooks. loadCaptcha fetches the image,
 * and loaded decodes its Base64 through BlockCaptchaPresenter.decode and hands it to the view with
 * the tips. verifyClicks posts the tapped points. Load failures and verify failures go to separate
 * callbacks, and a pass closes the captcha.
 */
package cn.m4399.operate;

import android.graphics.Bitmap;
import android.util.Pair;

import org.json.JSONObject;

import java.util.List;

/**
 * 点选验证码：GET 验证地址 → {code:200, result:{token, image (Base64 图片), tips}}；
 * POST 验证地址 token、points（"x,y|x,y"）→ {code:200} 通过，否则 {code, message}。通过后由 Callback.onClose 结束验证。
 */
public class ClickCaptchaPresenter extends CaptchaPresenter<ClickCaptchaPresenter.Callback> {

    public interface Callback {
        void onImageLoaded(Bitmap image, String tips);

        void onLoadError(String error);

        void onVerifyFailed(String error);

        void onClose();
    }

    public ClickCaptchaPresenter(Callback callback) {
        super(callback);
    }

    public void loadCaptcha(String url) {
        get(url);
    }

    /**
     * Joins points as x,y pairs separated by |, so (10,20) and (35,40) give "10,20|35,40"; an
     * empty list posts an empty string.
     */
    public void verifyClicks(List<Pair<Integer, Integer>> targets) {
        StringBuilder points = new StringBuilder();
        for (Pair<Integer, Integer> target : targets) {
            if (points.length() > 0) {
                points.append('|');
            }
            points.append(target.first).append(',').append(target.second);
        }
        post("points", points.toString());
    }

    @Override
    void loaded(Callback callback, JSONObject result) {
        callback.onImageLoaded(BlockCaptchaPresenter.decode(result.optString("image")), result.optString("tips"));
    }

    @Override
    void loadFailed(Callback callback, String error) {
        callback.onLoadError(error);
    }

    @Override
    void verifyFailed(Callback callback, String error) {
        callback.onVerifyFailed(error);
    }

    @Override
    void passed(Callback callback) {
        callback.onClose();
    }
}
