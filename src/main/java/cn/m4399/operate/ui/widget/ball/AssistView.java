/*
 * Hosts the floating ball as a non-focusable application window placed by top-left offsets, and
 * keeps a BallPosition in sync with where the ball lands. Touch events go to a TouchDetector.
 * While it reports a drag, the detector drives movement and moveTo follows the finger; an up
 * without a drag is a ball click. dropAt snaps the ball to the nearer side edge and writes the
 * result into the shared BallPosition that other views read. attach must run first, since moveTo
 * and dropAt do nothing before it. A background thread pings the API host every PING_INTERVAL
 * milliseconds and hands each delay to the receiver on the main thread until release.
 */
package cn.m4399.operate.ui.widget.ball;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.PingUtil;
import cn.m4399.operate.ResourceUtils;

/**
 * 悬浮球窗口：把触摸交给 TouchDetector，拖动时跟随手指，松手后贴到左右边缘；带红点和网络延迟测量
 */
public class AssistView extends FrameLayout {
    /**
     * Milliseconds between pings, so 5 seconds.
     */
    static final long PING_INTERVAL = 5000;

    public interface BallClickListener {
        void onClick();
    }

    public interface PingReceiver {
        void onPingChanged(int delay);
    }

    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private TouchDetector detector;
    private BallPosition position;
    private BallClickListener clickListener;
    private PingReceiver pingReceiver;
    private Thread pingThread;

    public AssistView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attach(Activity activity, TouchDetector detector, BallPosition position, BallClickListener listener) {
        this.detector = detector;
        this.position = position;
        this.clickListener = listener;
        params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.x = position.x;
        // A y of 0 or less counts as unset and is replaced by a third of the screen height, e.g.
        // 640 on a 1920-pixel screen. It is written back so the position and the window agree.
        params.y = position.y > 0 ? position.y : getResources().getDisplayMetrics().heightPixels / 3;
        position.y = params.y;
        windowManager = activity.getWindowManager();
        windowManager.addView(this, params);
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public BallPosition getPosition() {
        return position;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (detector == null) {
            return false;
        }
        // The drop coordinates are recorded before the detector sees the up or cancel event.
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            // 松手事件带上本次的坐标
            TouchDetector.TouchAction.Drop.at((int) ev.getRawX(), (int) ev.getRawY());
        }
        boolean dragging = detector.onTouchEvent(ev);
        if (dragging) {
            detector.handleDrag(ev);
        } else if (ev.getAction() == MotionEvent.ACTION_UP && clickListener != null) {
            clickListener.onClick();
        }
        // Consuming every event, including the down, keeps the rest of the gesture coming to this
        // view.
        return true;
    }

    /**
     * 手指在 (x, y)（屏幕坐标），球心跟随
     */
    public void moveTo(int x, int y) {
        if (windowManager == null) {
            return;
        }
        // Centres the ball under the finger: a finger at (500, 800) with a 150 by 150 ball gives
        // window offsets (425, 725). position is not updated here, only on drop.
        params.x = x - getWidth() / 2;
        params.y = y - getHeight() / 2;
        windowManager.updateViewLayout(this, params);
    }

    /**
     * 在 (x, y) 松手：贴到较近的左右边缘
     */
    public void dropAt(int x, int y) {
        if (windowManager == null) {
            return;
        }
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Example on a 1080 by 1920 screen with a 150-pixel ball dropped at (700, 30): x is right
        // of centre, so params.x = 930; y - 75 = -45 is clamped to 0.
        params.x = x < screenWidth / 2 ? 0 : screenWidth - getWidth();
        params.y = Math.max(0, Math.min(y - getHeight() / 2, screenHeight - getHeight()));
        position.x = params.x;
        position.y = params.y;
        windowManager.updateViewLayout(this, params);
    }

    public void applyAppearance(Float alpha) {
        setAlpha(alpha);
    }

    public void applyContent(String iconName) {
        ImageView icon = (ImageView) findViewById(ResourceUtils.getId("m4399_ope_ball_icon"));
        icon.setImageResource(ResourceUtils.getDrawableId(iconName));
    }

    public void resetState() {
        setAlpha(1.0f);
    }

    public void showNotice() {
        findViewById(ResourceUtils.getId("m4399_ope_ball_notice")).setVisibility(View.VISIBLE);
    }

    public void hideNotice() {
        findViewById(ResourceUtils.getId("m4399_ope_ball_notice")).setVisibility(View.GONE);
    }

    /**
     * 周期性测量到服务器的延迟，结果在主线程交给 receiver
     */
    public void setPingReceiver(PingReceiver receiver) {
        this.pingReceiver = receiver;
        // Only one ping thread is started per view; later calls only swap the receiver.
        if (pingThread != null) {
            return;
        }
        final String host = Uri.parse(ApiUrls.BASE_URL).getHost();
        pingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    final int delay = PingUtil.ping(getContext(), host);
                    // View.post runs the callback on the UI thread, and pingReceiver is read
                    // there, so results queued before release are dropped once it is nulled.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (pingReceiver != null) {
                                pingReceiver.onPingChanged(delay);
                            }
                        }
                    });
                    try {
                        // An interrupt during the sleep ends the loop; one that arrives during the
                        // ping is caught by the isInterrupted check on the next pass.
                        Thread.sleep(PING_INTERVAL);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "m4399-ball-ping");
        pingThread.start();
    }

    public void release() {
        // Cleared first so that results already posted are ignored.
        pingReceiver = null;
        if (pingThread != null) {
            pingThread.interrupt();
            pingThread = null;
        }
    }
}
