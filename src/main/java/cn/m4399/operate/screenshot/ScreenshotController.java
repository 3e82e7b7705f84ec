/*
 * Starts the capture once permission has been granted and turns its result into UI feedback:
 * startCapture shows a progress toast and passes a callback to ScreenCapture.captureScreen. That
 * callback runs on the capture thread, so it only sends message 2002 or 2003 to a main-looper
 * Handler, which then opens the share dialog or shows a failure toast on the UI thread.
 */
package cn.m4399.operate.screenshot;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ToastUtils;

public class ScreenshotController {

    private Activity activity;

    private ScreenCapture capture;

    public ScreenshotController(Activity activity) {
        this.activity = activity;

        capture = new ScreenCapture(this.activity);
    }

    /**
     * Callers use this to call requestCapturePermission before startCapture.
     */
    public ScreenCapture getCapture() {
        return capture;
    }

    /**
     * 第三步：开始真正的录屏截图
     */
    public void startCapture(int resultCode, Intent data) {
        ToastUtils.show(activity,
                ResourceUtils.getString("m4399_ope_screenshot_ing"));

        capture.captureScreen(resultCode, data, new ScreenshotCallback() {
            @Override
            public void onSuccess() {
                handler.sendEmptyMessage(2002);
            }

            @Override
            public void onFailure() {
                handler.sendEmptyMessage(2003);
            }
        });
    }

    public interface ScreenshotCallback {
        void onSuccess();

        void onFailure();
    }

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2002:
                    // false: the dialog opens without the warning mask or the image picker.
                    ShareDialog.showShareDialog(activity, false);
                    break;
                case 2003:
                    ToastUtils.show(activity,
                            ResourceUtils.getString("m4399_ope_screenshot_failure"));
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
