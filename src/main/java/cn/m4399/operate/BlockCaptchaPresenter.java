/*
 * Implements the slider captcha on top of CaptchaPresenter. load fetches the puzzle; the
 * background and block images are decoded from Base64 and passed on with the block's y position,
 * and verify posts the user's horizontal offset. The base class's four hooks map onto this
 * Callback: load errors go to onError, rejected or failed answers go to onFailure, and a pass goes
 * to onClose.
 */
package cn.m4399.operate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.m4399.operate.ui.widget.captcha.CaptchaImage;

import org.json.JSONObject;

/**
 * 滑块验证码：GET 验证地址 → {code:200, result:{token, bg, block (Base64 图片), y}}；
 * POST 验证地址 token、offset → {code:200} 通过，否则 {code, message}。通过后由 Callback.onClose 结束验证。
 */
public class BlockCaptchaPresenter extends CaptchaPresenter<BlockCaptchaPresenter.Callback> {

    public interface Callback {
        void onImageLoaded(CaptchaImage image);

        void onError(String error);

        void onFailure(String error);

        void onClose();
    }

    public BlockCaptchaPresenter(Callback callback) {
        super(callback);
    }

    /**
     * Must run before verify, because the base class remembers this address and the loaded token
     * for the later post.
     */
    public void load(String url) {
        get(url);
    }

    public void verify(int offset) {
        post("offset", String.valueOf(offset));
    }

    @Override
    void loaded(Callback callback, JSONObject result) {
        // A missing image field becomes an empty string, which decodes to no bytes; BitmapFactory
        // then returns null instead of a bitmap.
        callback.onImageLoaded(new CaptchaImage(decode(result.optString("bg")),
                decode(result.optString("block")), result.optInt("y")));
    }

    @Override
    void loadFailed(Callback callback, String error) {
        callback.onError(error);
    }

    @Override
    void verifyFailed(Callback callback, String error) {
        callback.onFailure(error);
    }

    @Override
    void passed(Callback callback) {
        callback.onClose();
    }

    static Bitmap decode(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
