/*
 * Adds a fixed-size square window, centred at the bottom of the screen, that takes neither touches
 * nor focus, so it only marks where the ball can be dropped. getPosition works out the same square
 * in screen coordinates from the display metrics, and setHovered and setNormal scale the view to
 * show when the ball is over it.
 */
package cn.m4399.operate.ui.widget.ball;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cn.m4399.operate.ResourceUtils;

/**
 * 屏幕底部居中的关闭区域：把悬浮球拖进来松手即关闭
 */
public class CloseAreaView extends FrameLayout {
    static final int SIZE_DP = 90;
    static final int MARGIN_DP = 20;

    private WindowManager windowManager;

    public CloseAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attach(Activity activity) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.width = ResourceUtils.dpToPx(SIZE_DP);
        params.height = ResourceUtils.dpToPx(SIZE_DP);
        // With BOTTOM gravity, y is the distance up from the bottom edge.
        params.y = ResourceUtils.dpToPx(MARGIN_DP);
        windowManager = activity.getWindowManager();
        windowManager.addView(this, params);
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    /**
     * 关闭区域在屏幕上的矩形，包在一个新的球位置里
     */
    public BallPosition getPosition() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int size = ResourceUtils.dpToPx(SIZE_DP);
        int bottom = screenHeight - ResourceUtils.dpToPx(MARGIN_DP);
        // Example: if dpToPx gives 270 for the size and 60 for the margin on a 1080 by 1920
        // screen, bottom is 1860 and the rect is (405, 1590, 675, 1860). The x and y of the
        // returned position stay 0.
        return new BallPosition(new Rect((screenWidth - size) / 2, bottom - size, (screenWidth + size) / 2, bottom));
    }

    public void setHovered() {
        setScaleX(1.2f);
        setScaleY(1.2f);
    }

    public void setNormal() {
        setScaleX(1.0f);
        setScaleY(1.0f);
    }
}
