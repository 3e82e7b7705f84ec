/*
 * Shares one static Toast across callers. show replaces the text of the existing toast, or creates
 * it on first use. It also removes any pending cancel and posts a new one after duration ms, so
 * the toast closes on the schedule of the last call. The Handler binds to the looper of the thread
 * that first loads the class.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

/**
 * 复用同一个 Toast，并在指定时间后自动取消
 */
public class ToastUtil {

    private static Toast toast;
    private static Handler handler = new Handler();
    private static Runnable cancelToast = new Runnable() {
        public void run() {
            toast.cancel();
        }
    };

    public static void show(Context context, String msg, int duration) {
        handler.removeCallbacks(cancelToast);
        if (toast != null) {
            toast.setText(msg);
        } else {
            // Created with LENGTH_SHORT and the first caller's context; the caller's duration only
            // schedules the cancel.
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        }
        handler.postDelayed(cancelToast, duration);
        toast.show();
    }

    /**
     * Looks up the string resource and shows it through the same shared toast.
     */
    public static void showResource(Context context, int msgId, int duration) {
        String resString = context.getResources().getString(msgId);
        show(context, resString, duration);
    }
}
