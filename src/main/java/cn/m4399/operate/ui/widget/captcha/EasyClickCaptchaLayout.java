/*
 * Collects taps on the challenge image as points in bitmap pixels, and submits a copy of them when
 * the submit view is tapped. The verifying flag decides whether taps count. loadImage sets it;
 * hideLoading and startVerify set it only if a bitmap is present; showLoading clears it.
 * refreshTargets drops the bitmap, so taps are ignored until the next loadImage.
 */
package cn.m4399.operate.ui.widget.captcha;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 点选验证码：按提示依次点击图片中的目标，点击位置换算为图片像素后提交
 */
public class EasyClickCaptchaLayout extends CaptchaLayout<EasyClickCaptchaLayout.Listener> {

    public interface Listener extends CaptchaLayout.Actions {
        void onSubmit(List<Pair<Integer, Integer>> targets);
    }

    private final ImageView image;
    private final TextView tips;
    private final TextView submit;
    private final List<Pair<Integer, Integer>> clicks = new ArrayList<Pair<Integer, Integer>>();
    private Bitmap bitmap;
    private boolean verifying;

    public EasyClickCaptchaLayout(Context context, AttributeSet attrs) {
        super(context, attrs, "m4399_ope_click_captcha_layout");
        image = (ImageView) view("m4399_ope_captcha_bg");
        tips = (TextView) view("m4399_ope_captcha_tips");
        submit = (TextView) view("m4399_ope_captcha_submit");
        image.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only finished taps count, and only while verifying, with a bitmap, on a view
                // that has been laid out.
                if (event.getAction() == MotionEvent.ACTION_UP && verifying && bitmap != null && v.getWidth() > 0) {
                    // Scales view coordinates to bitmap pixels: a 600 by 300 view of a 300 by 150
                    // bitmap maps a tap at (120, 60) to (60, 30).
                    int x = (int) (event.getX() * bitmap.getWidth() / v.getWidth());
                    int y = (int) (event.getY() * bitmap.getHeight() / v.getHeight());
                    clicks.add(new Pair<Integer, Integer>(x, y));
                    submit.setEnabled(true);
                }
                // Returning true also consumes the down event, which is needed to receive the
                // matching up.
                return true;
            }
        });
        submit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && !clicks.isEmpty()) {
                    // A copy is passed, so clearing clicks later leaves the submitted list
                    // unchanged; with no taps nothing is submitted.
                    listener.onSubmit(new ArrayList<Pair<Integer, Integer>>(clicks));
                }
            }
        });
    }

    public void showLoading() {
        loading.setVisibility(VISIBLE);
        verifying = false;
    }

    public void hideLoading() {
        loading.setVisibility(GONE);
        verifying = bitmap != null;
    }

    /** 换一组目标：清除点击与旧图片 */
    public void refreshTargets() {
        clearClicks();
        bitmap = null;
        retry.setVisibility(GONE);
    }

    public void loadImage(Bitmap bitmap, String tipsText) {
        this.bitmap = bitmap;
        image.setImageBitmap(bitmap);
        tips.setText(tipsText);
        verifying = true;
    }

    public void startVerify() {
        clearClicks();
        verifying = bitmap != null;
    }

    public void showRetry() {
        retry.setVisibility(VISIBLE);
    }

    public void clearClicks() {
        clicks.clear();
        // Submit stays disabled until the next tap is recorded.
        submit.setEnabled(false);
    }
}
