package cn.m4399.operate.ui.widget.captcha;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.ResourceUtils;

/**
 * 点选验证码：按提示依次点击图片中的目标，点击位置换算为图片像素后提交
 */
public class EasyClickCaptchaLayout extends FrameLayout {

    public interface Listener {
        void onSubmit(List<Pair<Integer, Integer>> targets);

        void onRefresh(boolean initial);

        void onClose();
    }

    private Listener listener;
    private final ImageView image;
    private final TextView tips;
    private final TextView submit;
    private final View loading;
    private final View retry;
    private final List<Pair<Integer, Integer>> clicks = new ArrayList<Pair<Integer, Integer>>();
    private Bitmap bitmap;
    private boolean verifying;

    public EasyClickCaptchaLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("m4399_ope_click_captcha_layout"), this);
        image = (ImageView) findViewById(ResourceUtils.getViewId("m4399_ope_captcha_bg"));
        tips = (TextView) findViewById(ResourceUtils.getViewId("m4399_ope_captcha_tips"));
        submit = (TextView) findViewById(ResourceUtils.getViewId("m4399_ope_captcha_submit"));
        loading = findViewById(ResourceUtils.getViewId("m4399_ope_captcha_loading"));
        retry = findViewById(ResourceUtils.getViewId("m4399_ope_captcha_retry"));
        image.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && verifying && bitmap != null && v.getWidth() > 0) {
                    int x = (int) (event.getX() * bitmap.getWidth() / v.getWidth());
                    int y = (int) (event.getY() * bitmap.getHeight() / v.getHeight());
                    clicks.add(new Pair<Integer, Integer>(x, y));
                    submit.setEnabled(true);
                }
                return true;
            }
        });
        submit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && !clicks.isEmpty()) {
                    listener.onSubmit(new ArrayList<Pair<Integer, Integer>>(clicks));
                }
            }
        });
        retry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRefresh(false);
                }
            }
        });
        findViewById(ResourceUtils.getViewId("m4399_ope_captcha_close")).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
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
        submit.setEnabled(false);
    }
}
