/*
 * Carries the puzzle bitmaps and the block's vertical offset in background-bitmap pixels, which
 * EasyBlockCaptchaLayout scales to the displayed size.
 */
package cn.m4399.operate.ui.widget.captcha;

import android.graphics.Bitmap;

/**
 * 滑块验证码图片：背景、滑块与滑块在背景中的纵向位置（背景图像素）
 */
public class CaptchaImage {
    final Bitmap background;
    final Bitmap block;
    final int blockY;

    public CaptchaImage(Bitmap background, Bitmap block, int blockY) {
        this.background = background;
        this.block = block;
        this.blockY = blockY;
    }
}
