/*
 * Turns MotionEvents on the ball into TouchAction values for the bound TouchListener. onTouchEvent
 * sends Touch on down and keeps its result; once a move passes 35 px the gesture counts as a drag,
 * and the up or cancel then sends Drop, otherwise Click unless Touch or a long press was consumed.
 * handleDrag sends Drag and Drop with raw screen coordinates.
 */
package cn.m4399.operate.ui.widget.ball;

import android.os.Handler;
import android.view.MotionEvent;

public class TouchDetector implements BallState {

    private TouchListener stateListener;
    private float downX;
    private float downY;
    private boolean dragging;
    private boolean touchConsumed;

    @Override
    public void bind(TouchListener listener, Handler handler) {
        this.stateListener = listener;
    }

    /**
     * Uses raw screen coordinates, so the ball follows the finger across the window; always
     * returns false.
     */
    protected boolean handleDrag(MotionEvent ev) {
        switch (ev.getAction()) {
        default:
        case MotionEvent.ACTION_DOWN:
            break;
        case MotionEvent.ACTION_MOVE:
            // 拖拽中 ，分发 Drag事件（拖到坐标）
            int moveEventX = (int) ev.getRawX();
            int moveEventY = (int) ev.getRawY();
            stateListener.onEvent(TouchAction.Drag.at(moveEventX, moveEventY));
            break;
        case MotionEvent.ACTION_UP:
            dragging = false;
            int upEventX = (int) ev.getRawX();
            int upEventY = (int) ev.getRawY();
            stateListener.onEvent(TouchAction.Drop.at(upEventX, upEventY));
            break;
        }
        return false;
    }

    protected boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            downY = ev.getY();
            touchConsumed = stateListener.onEvent(TouchAction.Touch);
            break;
        case MotionEvent.ACTION_MOVE:
            // Either axis moving more than 35 px from the down point marks a drag. Example: a 40
            // px horizontal move counts, a 30 by 30 move does not.
            if (Math.abs(ev.getX() - downX) > 35 || Math.abs(ev.getY() - downY) > 35) {
                dragging = true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (dragging) {
                stateListener.onEvent(TouchAction.Drop);
            } else if (!touchConsumed) {
                stateListener.onEvent(TouchAction.Click);
            }

            break;

        case MotionEvent.ACTION_OUTSIDE:
            return false;
        default:
            break;
        }

        return dragging;
    }

    protected void onLongPress() {
        // A consumed long press keeps the following up event from also sending Click.
        touchConsumed = stateListener.onEvent(TouchAction.LongPress);
    }

    public enum TouchAction {
        Click, Touch, Drag, Drop, LongPress, Timeout;

        /**
         * Enum constants are shared, so the coordinates live on the single constant and always
         * reflect its latest at() call.
         */
        public TouchAction at(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public int getY() {
            return y;
        }

        public int getX() {
            return x;
        }

        int x;
        int y;
    }

    public interface TouchListener {

        boolean onEvent(TouchAction event);
    }
}
