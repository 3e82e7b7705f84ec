package cn.m4399.operate.control.accountcenter;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * 投诉页的 JS 桥（注册名 CommitComplaintsSuccess）：页面提交成功后调用 commitSuccess()
 */
public class ComplaintsJSHandler {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ComplaintListener listener;

    public void setListener(ComplaintListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void commitSuccess() {
        // JS 桥在后台线程调用，切回主线程
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplaintSubmitted();
                }
            }
        });
    }
}
