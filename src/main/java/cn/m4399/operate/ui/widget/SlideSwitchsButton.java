/*
 * An on/off switch made as a ViewGroup that holds one ImageView ball. init sizes the control from
 * the open-background bitmap, places the ball at the right end and starts in the open state.
 * onTouch toggles once per gesture: either when a drag moves in the allowed direction (left when
 * open, right when closed) or when a release lands within 5.5 px of the press. startSlideAnimation
 * flips isOpen at once. When the animation ends, the background is swapped and the listener
 * receives the new state. The ball's visible position comes only from the animation's fill-after,
 * never from layout.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import cn.m4399.operate.ResourceUtils;

/**
 * 滑动开关按钮
 */
public class SlideSwitchsButton extends ViewGroup implements View.OnTouchListener {

    private boolean isOpen = true;
    /**
     * Travel distance for the ball. For example, a 100 px background and a 40 px ball give 60 px.
     */
    private float maxSlide;

    ImageView slideBall = null;
    private float width = 0;
    private float height = 0;
    private float ballWidth = 0;
    /**
     * Makes sure one gesture toggles at most once. Reset on ACTION_UP.
     */
    private boolean slideTriggered = false;
    private float touchDownX = 0;

    private OnChangedListener changedListener = null;

    public SlideSwitchsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SlideSwitchsButton(Context context) {
        super(context);
        init();
    }

    /**
     * Left empty because init places the ball once with a direct layout call.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    private boolean isSlideAllowed(float downX, float upX) {
        // For example, a press at x=50 that moves to x=30 gives delta 20, which is allowed only
        // while open. A move from 30 to 50 gives -20, which is allowed only while closed.
        float delta = downX - upX;
        // delta比0大说明向左滑动
        if (delta > 0 && isOpen) {
            return true;
        } else if (delta < 0 && !isOpen) {
            // 向右滑
            return true;
        }
        return false;
    }

    private void updateBackground() {
        if (isOpen) {
            setBackgroundResource(ResourceUtils.getDrawableId(
                    "m4399_ope_usercenter_popwindow_open"));
        } else {
            setBackgroundResource(ResourceUtils.getDrawableId(
                    "m4399_ope_usercenter_popwindow_close"));
        }
    }

    private void startSlideAnimation() {
        TranslateAnimation animation;
        if (isOpen) {
            // Opening to closed moves the ball from its laid-out right position by -maxSlide to
            // the left end. Closing to open moves it from -maxSlide back to 0. Fill-after keeps
            // the ball where it stopped.
            animation = new TranslateAnimation(0, -maxSlide, 0, 0);
        } else {
            animation = new TranslateAnimation(-maxSlide, 0, 0, 0);
        }
        animation.setDuration(220);
        animation.setInterpolator(AnimationUtils.loadInterpolator(getContext(),
                android.R.anim.decelerate_interpolator));
        animation.setFillAfter(true);
        // Flipped before the animation runs, so onAnimationEnd reports the new state, and a
        // gesture during the 220 ms animation already sees the new state.
        isOpen = !isOpen;
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                updateBackground();
                changedListener.onStateChanged(isOpen);
            }
        });
        slideBall.setAnimation(animation);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured size is forced to the background bitmap's size, whatever the parent asks
        // for.
        this.setMeasuredDimension((int) width, (int) height);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = event.getX();
                if (isSlideAllowed(touchDownX, moveX) && !slideTriggered) {
                    startSlideAnimation();
                    slideTriggered = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap is a release less than 5.5 px from the press, and it toggles only if no
                // slide was triggered in this gesture. For example, a press at 20 and a release at
                // 23 toggles.
                boolean isTap = Math.abs(event.getX() - touchDownX) < 5.5;
                if (!slideTriggered && isTap) {
                    startSlideAnimation();
                }
                slideTriggered = false;
                break;
        }
        invalidate();
        // Returns true to consume ACTION_DOWN, so the MOVE and UP events of the gesture are
        // delivered here.
        return true;
    }

    public void setOnChangedListener(OnChangedListener listener) {
        this.changedListener = listener;
    }

    public void init() {
        // Both bitmaps are decoded only to read their sizes; the views use the drawables
        // themselves.
        Bitmap backGround = BitmapFactory.decodeResource(getResources(), ResourceUtils.getDrawableId("m4399_ope_usercenter_popwindow_open"));
        width = backGround.getWidth();
        height = backGround.getHeight();

        Bitmap ball = BitmapFactory.decodeResource(getResources(), ResourceUtils.getDrawableId("m4399_ope_usercenter_popwindow_slide_boll"));
        ballWidth = ball.getWidth();
        maxSlide = width - ballWidth;

        slideBall = new ImageView(getContext());
        slideBall.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_usercenter_popwindow_slide_boll"));
        // The ball is placed at x = maxSlide and spans y 1 to ballWidth + 1, using its width as
        // its height.
        slideBall.layout((int) maxSlide, 1, (int) (maxSlide + ballWidth),
                (int) ballWidth + 1);
        isOpen = true;
        setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_usercenter_popwindow_open"));
        addView(slideBall);
        slideBall.setVisibility(View.VISIBLE);
        setOnTouchListener(this);

    }

    public interface OnChangedListener {

        void onStateChanged(boolean state);
    }

}
