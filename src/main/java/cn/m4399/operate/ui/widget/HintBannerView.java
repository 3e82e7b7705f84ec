/*
 * Shows a coupon prompt as a panel window above the session activity. The banner removes itself
 * after a countdown, on a tap of either button, or on a rightward swipe. show() inflates the
 * banner and setupViews wires its texts and listeners. startCountdown adds the banner to the
 * window manager after 1.5 seconds and starts a worker thread that decrements countdown once per
 * second and posts message 999. The main-thread handler turns each message into the close label
 * and calls dismiss once countdown drops below 1. The static isShowing flag is shared by every
 * instance, so a second show() while a banner is up inflates and wires a view but never adds it.
 */
package cn.m4399.operate.ui.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.control.accountcenter.AccountCenterNavigator;

/**
 * Floating banner that prompts the user to get a coupon and closes itself after a countdown.
 */
public class HintBannerView extends LinearLayout {
    /**
     * Set by show() before a countdown starts and cleared first thing in dismiss().
     */
    private static boolean isShowing = false;
    private TextView button, commonText, closeText;
    private Runnable countdownTask;
    private WindowManager windowManager;
    // Context must be Activity .
    private Activity activity;
    /**
     * Read by both the worker thread and the handler. Six decrements at one-second intervals close
     * the banner about six seconds after it is added, which is about 7.5 seconds after show().
     */
    private int countdown = 6;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public HintBannerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        Logger.debug("GetWarnView constructor");
    }

    /**
     * Landscape screens get two thirds of the width and portrait screens 90 percent. A landscape
     * screen 1920 pixels wide gives 1280; a portrait screen 1080 pixels wide gives 972.
     */
    private int getWindowWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        float scale = metrics.widthPixels > metrics.heightPixels ?
                0.667F : 0.9F;

        return (int) (metrics.widthPixels * scale);
    }

    public static void show() {
        Activity activity = OperateSession.getInstance().getActivity();
        if (null == activity || activity.isFinishing()) {
            return;
        }
        // Inflated with a null parent, so the layout's root element must be a HintBannerView for
        // this cast to succeed.
        final HintBannerView root = (HintBannerView) LayoutInflater.from(activity).inflate(
                ResourceUtils.getLayoutId("m4399_ope_dialog_get_coupon"), null);

        root.setupViews(activity, root);
        if (!isShowing) {
            isShowing = true;
            root.startCountdown();
        }
    }

    /**
     * Bound to the main looper so that the label update and the window removal run on the UI
     * thread. Messages that arrive after dismiss has nulled countdownTask are ignored.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 999 && countdownTask != null) {
                closeText.setText(String.format(ResourceUtils.getString("m4399_ope_close_count"), countdown));
                if (countdown < 1) {
                    dismiss();
                }
            }
            super.handleMessage(msg);
        }
    };

    private void dismiss() {
        isShowing = false;
        // isShowing is cleared before the removal, so a failed removal does not block later
        // banners. removeViewImmediate throws if the view was never added or is already removed,
        // for example when a button is tapped within the first 1.5 seconds; that exception is
        // logged.
        try {
            windowManager.removeViewImmediate(HintBannerView.this);
            handler.removeCallbacks(countdownTask);
            handler.removeMessages(999);
            handler.removeCallbacksAndMessages(null);
            countdownTask = null;
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    private void startCountdown() {
        // The window token comes from the activity's decor view, which the panel window needs in
        // order to attach.
        final WindowManager.LayoutParams params = createLayoutParams(activity
                .getWindow().getDecorView().getWindowToken());
        // countdownTask is assigned right after this post and well before the delayed runnable
        // runs, so the thread started in the runnable gets a non-null task.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                windowManager.addView(HintBannerView.this, params);
                new Thread(countdownTask).start();
            }
        }, 1500);
        countdownTask = new Runnable() {
            @Override
            public void run() {
                // Each pass decrements, sleeps one second and then posts. An interrupt only cuts
                // that sleep short, and the loop still ends once countdown reaches zero.
                while (countdown > 0) {
                    try {
                        countdown--;
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(999);
                }
            }
        };
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setupViews(Context context, HintBannerView root) {
        Logger.debug("GetWarnView create");
        // Throws ClassCastException unless context is an Activity; the window manager is taken
        // from that activity.
        activity = (Activity) context;
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        button = (TextView) findViewById(ResourceUtils.getId("get_tv"));
        commonText = (TextView) findViewById(ResourceUtils.getId("common_tv"));
        closeText = (TextView) findViewById(ResourceUtils.getId("close_tv"));
        // Shows countdown - 1, that is 5, which matches the value after the worker's first
        // decrement.
        closeText.setText(String.format(ResourceUtils.getString("m4399_ope_close_count"), countdown - 1));
        commonText.setText(ResourceUtils.getString("m4399_ope_coupon_to_get"));
        button.setText(ResourceUtils.getString("m4399_ope_coupon_go_get"));

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountCenterNavigator.openCouponList(
                        activity, OperateSession.getInstance().getGameInfo().getCouponUrl());
                dismiss();
            }
        });
        closeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Returning true consumes every touch that reaches the banner itself. A swipe counts when
        // the finger lifts more than 120 pixels to the right of where it went down; leftward or
        // shorter movements do nothing.
        root.setOnTouchListener(new OnTouchListener() {
            private float downX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        float upX = event.getX();
                        if (upX - downX > 120) {
                            dismiss();
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Width and height are each set twice, and the later getWindowWidth value replaces
     * WRAP_CONTENT for the width. The window sits 40 pixels below the top and is centered
     * horizontally, as an application panel tied to the given token, with toast enter and exit
     * animations.
     */
    protected WindowManager.LayoutParams createLayoutParams(IBinder windowToken) {
        WindowManager.LayoutParams mLp = new WindowManager.LayoutParams();
        mLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        mLp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mLp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mLp.flags = adjustWindowFlags(mLp.flags);
        mLp.token = windowToken;
        mLp.windowAnimations = -1;
        mLp.width = getWindowWidth();
        mLp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        mLp.x = 0;
        mLp.y = 40;

        mLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        mLp.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        mLp.format = PixelFormat.TRANSLUCENT;
        mLp.setTitle("GameAssistantWindow:" + Integer.toHexString(hashCode()));
        mLp.windowAnimations = android.R.style.Animation_Toast;

        return mLp;
    }

    protected int adjustWindowFlags(int curFlags) {
        // Clears the listed flags and then sets FLAG_NOT_FOCUSABLE alone. The banner therefore
        // still receives touches but never takes key or input-method focus from the activity.
        curFlags &= ~(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        curFlags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        return curFlags;
    }
}
