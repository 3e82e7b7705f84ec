/*
 * Shows a small screenshot-share banner in the top-right corner of the Activity that counts down
 * and dismisses itself. It also counts how often each user closes it early. showIfNeeded builds
 * the dialog, and startCountdown sets up the window and schedules show() 600 ms later. A
 * background thread then ticks the shared countdown field once a second and messages the
 * main-thread handler, which updates the close label and dismisses at zero. Closes by button or
 * swipe go through recordClose. It bumps a per-user counter in OperateSession, and bindNoWarn
 * reads that counter to decide whether to offer the "no warn" option.
 */
package cn.m4399.operate.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.screenshot.ShareDialog;

public class DialogShareWarn extends Dialog {

    /**
     * Process-wide flag set when a banner's countdown has been started and cleared in dismiss(),
     * so showIfNeeded skips starting a second one while the flag is set.
     */
    private static boolean sShown;

    private Activity activity;
    private TextView shareTv;
    private TextView closeTv;
    private TextView noWarnTv;
    private TextView contentTv;
    private String userId;
    /**
     * Seconds left, shared between the countdown thread (which decrements it) and the main-thread
     * handler (which displays it).
     */
    private int countdown = 9;

    private Runnable countdownTask;
    /**
     * Bound to the main looper so the label text and dismiss() run on the UI thread even though
     * message 999 is sent from the countdown thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The isShowing() check makes ticks that arrive after the user has already closed the
            // banner do nothing.
            if (msg.what == 999 && isShowing()) {
                closeTv.setText(String.format(
                        ResourceUtils.getString("m4399_ope_close_count"),
                        countdown));
                // The last tick arrives with countdown at 0, so the label shows 0 and the banner
                // then dismisses itself; the callbacks and queued messages are cleared at that
                // point.
                if (countdown < 1) {
                    dismiss();
                    handler.removeCallbacks(countdownTask);
                    handler.removeMessages(999);
                    handler.removeCallbacksAndMessages(null);
                    countdownTask = null;
                }
            }
            super.handleMessage(msg);
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    public DialogShareWarn(final Context context) {
        super(context, ResourceUtils.getStyleId("m4399GreetingDialogStyle"));
        // The constructor casts its context to Activity, so it must be given an Activity context
        // or it throws ClassCastException.
        activity = (Activity) context;
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
                .inflate(ResourceUtils.getLayoutId("m4399_ope_dialog_share_banner"),
                        null, false);
        contentTv = (TextView) layout.findViewById(ResourceUtils.getId("common_tv"));
        shareTv = (TextView) layout.findViewById(ResourceUtils.getId("get_tv"));
        closeTv = (TextView) layout.findViewById(ResourceUtils.getId("close_tv"));
        noWarnTv = (TextView) layout.findViewById(ResourceUtils.getId("no_warn"));
        // Shows countdown - 1 (8) before the thread starts; the thread's first tick also shows 8,
        // because it decrements before its first message.
        closeTv.setText(String.format(ResourceUtils.getString("m4399_ope_close_count"),
                countdown - 1));
        setContentView(layout);

        contentTv.setText(ResourceUtils.getString("m4399_ope_has_already_screenshot"));
        shareTv.setText(ResourceUtils.getString("m4399_ope_screenshot_click_share"));

        shareTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                ShareDialog.showShareDialog(activity, false);
            }
        });

        closeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordClose();
            }
        });

        // userId must be set before bindNoWarn, which keys the stored close count on it.
        userId = OperateSession.getInstance().getUserInfo().buildJsonWithUserUid();
        bindNoWarn();

        // Returning true consumes every touch on the banner's root layout. The horizontal distance
        // is measured from ACTION_DOWN to ACTION_UP.
        layout.setOnTouchListener(new View.OnTouchListener() {
            private float downX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        // swiping right closes the banner
                        if (event.getX() - downX > 120) {
                            recordClose();
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the flag here lets any dismissal path allow a later banner, including share,
        // close, swipe, no-warn and the timeout.
        sShown = false;
    }

    /**
     * Dismisses and then stores the user's close count plus one as a string under
     * "USER_SCREEN_WARN" + userId. For example, a stored "2" becomes "3".
     */
    private void recordClose() {
        dismiss();
        int showCount = readShowCount(userId);
        // Integer.MAX_VALUE is the value the no-warn button stores, so once it is set it is never
        // incremented. The check also keeps the counter from overflowing.
        if (showCount < Integer.MAX_VALUE) {
            showCount++;
            Logger.debug("share warn dialog closed count：" + showCount);
            OperateSession.getInstance()
                    .saveString("USER_SCREEN_WARN" + userId, "" + showCount);
        }
    }

    /**
     * Returns without doing anything while a ShareDialog is showing or when there is no live
     * Activity.
     */
    public static void showIfNeeded() {
        if (ShareDialog.showing) {
            return;
        }
        Activity activity = OperateSession.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        DialogShareWarn warn = new DialogShareWarn(activity);
        // A dialog is constructed on every call, but only one whose flag check passes gets its
        // countdown started and is ever shown.
        if (!sShown) {
            warn.startCountdown();
            sShown = true;
        }
    }

    private void bindNoWarn() {
        if (!TextUtils.isEmpty(userId)) {
            int count = readShowCount(userId);
            // The no-warn option and its divider appear only once the user has closed the banner
            // more than twice (a count of 3 or more). With an empty userId they never appear.
            if (count > 2) {
                noWarnTv.setVisibility(View.VISIBLE);
                findViewById(ResourceUtils.getId("center_line")).setVisibility(View.VISIBLE);

                noWarnTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        OperateSession.getInstance()
                                .saveString("USER_SCREEN_WARN" + userId,
                                        String.valueOf(Integer.MAX_VALUE));
                    }
                });
            }
        }
    }

    /**
     * Places the window top-right, offset 10 px on each axis, wrapping its content, as a
     * translucent application panel; startCountdown calls it before show().
     */
    private void configureWindow() {
        Window mWindow = getWindow();
        mWindow.setWindowAnimations(ResourceUtils.getStyleId("m4399DialogAnimation"));
        WindowManager.LayoutParams layoutParams = mWindow.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.x = 10;
        layoutParams.y = 10;
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        mWindow.setAttributes(layoutParams);
    }

    /**
     * The count defaults to 0 when nothing is stored for this user. A stored value that is not an
     * integer makes parseInt throw NumberFormatException.
     */
    public static int readShowCount(String userId) {
        return Integer.parseInt(OperateSession.getInstance()
                .getString("USER_SCREEN_WARN" + userId, "0"));
    }

    public void startCountdown() {
        configureWindow();
        // The delayed runnable reads countdownTask 600 ms later. By then the assignment below has
        // run, so the thread receives the real task, not null.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                show();
                new Thread(countdownTask).start();
            }
        }, 600);

        countdownTask = new Runnable() {
            @Override
            public void run() {
                // Each pass decrements, sleeps one second and then posts a tick. From 9, that
                // gives nine ticks showing 8 down to 0, about nine seconds after show().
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
}
