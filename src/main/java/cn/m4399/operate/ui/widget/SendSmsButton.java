/*
 * A button that requests an SMS code through PhoneBindManager and, on success, counts down on its
 * label before enabling itself again. A java.util.Timer fires every second on its own thread and
 * posts message 1 to a Handler on the main looper, so all view changes happen on the UI thread.
 * The handler shows and decrements countdown; at zero it stops the timer, tells the listener and
 * restores the label. On failure the button stops any countdown, re-enables itself, shows the
 * message and tells the listener.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.Button;

import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.control.accountcenter.PhoneBindManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 发送短信按钮界面
 */
public class SendSmsButton extends Button {

    private Timer timer;
    private TimerTask timerTask;
    /**
     * Shared by sendSms and the handler, and reset to 60 on each success. The tick at delay 0
     * shows 60, the tick at about 59 s shows 1, and the tick at 60 s sees 0 and finishes.
     */
    private int countdown = 60;
    private Context context;
    private CountdownListener callback;
    /**
     * Bound to the main looper so handleMessage may touch the view even though the timer thread
     * sends the messages.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (countdown > 0) {
                    setEnabled(false);
                    setText(String.format("重新获取(%s)", countdown));
                    setTextColor(context.getResources().getColor(
                            ResourceUtils.getColorId("m4399_ope_bind_hint")));
                    countdown--;
                } else {
                    stopCountdown();
                    callback.onCountdownFinished();
                    setEnabled(true);
                    setText("发送短信");
                    setTextColor(context.getResources().getColor(
                            ResourceUtils.getColorId("m4399_ope_bind_label_gray")));
                }
            }
        }
    };

    public SendSmsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }


    public void sendSms(PhoneBindManager manager, String phoneNumber, String captcha, CountdownListener listener) {
        // Disabled at once so no second request can be made while the first one is pending.
        setEnabled(false);
        callback = listener;
        manager.requestSmsCode(phoneNumber, captcha,
                new PhoneBindManager.SmsCodeCallback() {
                    @Override
                    public void onSmsResult(boolean success, String message) {

                        // The result arrives later, and the callback returns without doing
                        // anything when context is null.
                        if (context == null) {
                            return;
                        }
                        if (success) {
                            timer = new Timer();
                            timerTask = new TimerTask() {

                                @Override
                                public void run() {
                                    Message message = new Message();
                                    message.what = 1;
                                    handler.sendMessage(message);
                                }
                            };
                            countdown = 60;
                            // The first tick runs at once, then one tick every 1000 ms.
                            timer.schedule(timerTask, 0, 1000);
                        } else {
                            stopCountdown();
                            setEnabled(true);
                            ToastUtils.show(context, message);
                            callback.onCountdownFinished();
                        }
                    }
                });
    }

    /**
     * Cancels the timer and its task so no more ticks are posted. The null checks let it be called
     * when no countdown was started.
     */
    public void stopCountdown() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timer = null;
        }
    }

    public interface CountdownListener {
        void onCountdownFinished();
    }
}
