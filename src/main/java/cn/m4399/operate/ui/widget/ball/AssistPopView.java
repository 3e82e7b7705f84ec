/*
 * Shows a bubble window next to the floating ball, added through the activity's window manager as
 * a non-focusable application window sized to its content. show adds the window once; later calls
 * only recompute its placement. place reads the anchor ball's stored position and picks gravity
 * and offsets so the bubble sits beside the ball on the side toward the screen centre. Taps on the
 * content, next and close views go to a PopClickListener, and dismiss removes the window and then
 * reports onDismiss. The dismissed flag is the shared state that decides whether show adds a
 * window, whether updateState relayouts it and whether dismiss does anything.
 */
package cn.m4399.operate.ui.widget.ball;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.AssistState;
import cn.m4399.operate.PopMessage;
import cn.m4399.operate.ResourceUtils;

/**
 * 悬浮球旁边的气泡提示：标题、内容、“下一条”和关闭
 */
public class AssistPopView extends LinearLayout implements View.OnClickListener {

    /**
     * Receives the bubble's taps, plus a notice after the window has been removed; every call
     * comes from this view.
     */
    public interface PopClickListener {
        void onContentClick();

        void onNextClick();

        void onDismiss();

        void onCloseClick();
    }

    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private AssistView anchor;
    private PopClickListener listener;
    /**
     * Starts true so the first show adds the window; it is false only between addView in show and
     * the next dismiss.
     */
    private boolean dismissed = true;

    public AssistPopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views exist only after inflation, so the click handlers are wired here, and each
        // click then lands in onClick below.
        findViewById(ResourceUtils.getId("m4399_ope_pop_content")).setOnClickListener(this);
        findViewById(ResourceUtils.getId("m4399_ope_pop_next")).setOnClickListener(this);
        findViewById(ResourceUtils.getId("m4399_ope_pop_close")).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // With no listener set, taps are dropped.
        if (listener == null) {
            return;
        }
        int id = v.getId();
        if (id == ResourceUtils.getId("m4399_ope_pop_content")) {
            listener.onContentClick();
        } else if (id == ResourceUtils.getId("m4399_ope_pop_next")) {
            listener.onNextClick();
        } else if (id == ResourceUtils.getId("m4399_ope_pop_close")) {
            listener.onCloseClick();
        }
    }

    public void show(Activity activity, AssistView ball) {
        anchor = ball;
        // When the bubble is already showing, only the anchor and params are refreshed and no
        // second window is added.
        if (!dismissed) {
            place();
            return;
        }
        params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowManager = activity.getWindowManager();
        // place runs before addView so the window is added with the computed gravity and offsets.
        setVisibility(View.VISIBLE);
        place();
        windowManager.addView(this, params);
        dismissed = false;
    }

    public void showWithState(Activity activity, AssistView ball, AssistState state) {
        show(activity, ball);
        updateState(state);
    }

    /**
     * 放在球的外侧：球在左半屏时放右边，否则放左边
     */
    private void place() {
        // Example on a 1080-pixel-wide screen with a 150-pixel ball: a ball at x 0 gives LEFT
        // gravity and x 150, just right of the ball; a ball at x 930 gives RIGHT gravity and x
        // 1080 - 930 = 150, so the bubble's right edge meets the ball's left edge.
        BallPosition position = anchor.getPosition();
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        if (position.x < screenWidth / 2) {
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = position.x + anchor.getWidth();
        } else {
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.x = screenWidth - position.x;
        }
        params.y = position.y;
    }

    public void updateState(AssistState state) {
        // Alpha is applied even while dismissed; relayout happens only while the window exists and
        // the anchor has a position.
        setAlpha(state.getAppearance());
        if (!dismissed && anchor != null && anchor.getPosition() != null) {
            place();
            windowManager.updateViewLayout(this, params);
        }
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public void dismiss() {
        if (dismissed) {
            return;
        }
        // The flag is set before removal, so a dismiss reached again through onDismiss returns at
        // once.
        dismissed = true;
        try {
            // A failed removal is only logged, and the listener is still notified.
            windowManager.removeViewImmediate(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.onDismiss();
        }
    }

    public void setViewClickListener(PopClickListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        TextView titleView = (TextView) findViewById(ResourceUtils.getId("m4399_ope_pop_title"));
        titleView.setText(title);
        // A null or empty title hides the title row.
        titleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void setContent(CharSequence content) {
        ((TextView) findViewById(ResourceUtils.getId("m4399_ope_pop_content"))).setText(content);
    }

    /**
     * 还有 count 条消息时显示“下一条”
     */
    public void setNext(int count) {
        findViewById(ResourceUtils.getId("m4399_ope_pop_next")).setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    public void setCustomContent(PopMessage message) {
        setTitle(message.getTitle());
        setContent(message.getContent());
        // A custom message has no following item, so the next button is hidden.
        setNext(0);
    }
}
