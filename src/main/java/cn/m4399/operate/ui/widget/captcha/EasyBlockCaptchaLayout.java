package cn.m4399.operate.ui.widget.captcha;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import cn.m4399.operate.ResourceUtils;

/**
 * 滑块拼图：拖动滑条把滑块移到缺口，松手时以背景图像素报告偏移
 */
public class EasyBlockCaptchaLayout extends FrameLayout {

    public interface Listener {
        void onSlide(int offset);

        void onRefresh(boolean initial);

        void onClose();
    }

    private Listener listener;
    private final ImageView background;
    private final ImageView block;
    private final SeekBar slider;
    private final View loading;
    private final View retry;
    private int imageWidth;

    public EasyBlockCaptchaLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("m4399_ope_block_captcha_layout"), this);
        background = (ImageView) findViewById(ResourceUtils.getViewId("m4399_ope_captcha_bg"));
        block = (ImageView) findViewById(ResourceUtils.getViewId("m4399_ope_captcha_block"));
        slider = (SeekBar) findViewById(ResourceUtils.getViewId("m4399_ope_captcha_slider"));
        loading = findViewById(ResourceUtils.getViewId("m4399_ope_captcha_loading"));
        retry = findViewById(ResourceUtils.getViewId("m4399_ope_captcha_retry"));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                block.setTranslationX(background.getWidth() * progress / (float) seekBar.getMax());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                retry.setVisibility(GONE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onSlide(imageWidth * seekBar.getProgress() / seekBar.getMax());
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
        slider.setEnabled(false);
    }

    public void hideLoading() {
        loading.setVisibility(GONE);
        slider.setEnabled(true);
    }

    public void resetView() {
        slider.setProgress(0);
        block.setTranslationX(0);
        retry.setVisibility(GONE);
    }

    public void showImage(CaptchaImage image) {
        imageWidth = image.background.getWidth();
        background.setImageBitmap(image.background);
        block.setImageBitmap(image.block);
        float scale = background.getWidth() == 0 ? 1f : background.getWidth() / (float) imageWidth;
        block.setTranslationY(image.blockY * scale);
    }

    public void animateSuccess() {
        AlphaAnimation fade = new AlphaAnimation(1f, 0.3f);
        fade.setDuration(300);
        fade.setRepeatCount(1);
        fade.setRepeatMode(AlphaAnimation.REVERSE);
        block.startAnimation(fade);
    }

    public void showRetry() {
        retry.setVisibility(VISIBLE);
        retry.setEnabled(true);
    }

    public void setRetryEnabled(boolean enabled) {
        hideLoading();
        retry.setVisibility(enabled ? VISIBLE : GONE);
        retry.setEnabled(enabled);
    }
}
