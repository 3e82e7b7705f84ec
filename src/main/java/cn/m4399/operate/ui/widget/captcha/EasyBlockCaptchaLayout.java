/*
 * The slider's progress moves the block across the displayed background. When tracking stops, the
 * same fraction is converted to background-bitmap pixels and sent to onSlide. showImage stores the
 * bitmap width used for that conversion and sets the block's vertical offset scaled to the view.
 * showLoading and hideLoading switch the slider off and on, so it cannot be dragged while a puzzle
 * loads.
 */
package cn.m4399.operate.ui.widget.captcha;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;

/**
 * 滑块拼图：拖动滑条把滑块移到缺口，松手时以背景图像素报告偏移
 */
public class EasyBlockCaptchaLayout extends CaptchaLayout<EasyBlockCaptchaLayout.Listener> {

    public interface Listener extends CaptchaLayout.Actions {
        void onSlide(int offset);
    }

    private final ImageView background;
    private final ImageView block;
    private final SeekBar slider;
    private int imageWidth;

    public EasyBlockCaptchaLayout(Context context, AttributeSet attrs) {
        super(context, attrs, "m4399_ope_block_captcha_layout");
        background = (ImageView) view("m4399_ope_captcha_bg");
        block = (ImageView) view("m4399_ope_captcha_block");
        slider = (SeekBar) view("m4399_ope_captcha_slider");
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Float division keeps the block moving smoothly; a 600-pixel-wide view at
                // progress 50 of 100 shifts it 300 pixels.
                block.setTranslationX(background.getWidth() * progress / (float) seekBar.getMax());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                retry.setVisibility(GONE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    // Multiplying before dividing keeps integer precision: a 300-pixel bitmap at
                    // 50 of 100 reports 150. imageWidth is 0 until showImage runs, so the offset
                    // is 0 before any image.
                    listener.onSlide(imageWidth * seekBar.getProgress() / seekBar.getMax());
                }
            }
        });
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
        // Before layout the view width is 0, so scale falls back to 1. Otherwise a 600-pixel view
        // of a 300-pixel bitmap gives a scale of 2, and blockY 40 becomes 80.
        float scale = background.getWidth() == 0 ? 1f : background.getWidth() / (float) imageWidth;
        block.setTranslationY(image.blockY * scale);
    }

    public void animateSuccess() {
        AlphaAnimation fade = new AlphaAnimation(1f, 0.3f);
        fade.setDuration(300);
        // One reverse repeat fades to 0.3 and back, 600 ms in all.
        fade.setRepeatCount(1);
        fade.setRepeatMode(AlphaAnimation.REVERSE);
        block.startAnimation(fade);
    }

    public void showRetry() {
        retry.setVisibility(VISIBLE);
        retry.setEnabled(true);
    }

    public void setRetryEnabled(boolean enabled) {
        // Also ends loading and turns the slider back on.
        hideLoading();
        retry.setVisibility(enabled ? VISIBLE : GONE);
        retry.setEnabled(enabled);
    }
}
