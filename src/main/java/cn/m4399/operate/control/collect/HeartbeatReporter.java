/*
 * Collection heartbeat run as a Runnable: each run posts APP_HEARTBEAT with the last recorded app
 * state, skipped while the screen is not interactive.
 */
package cn.m4399.operate.control.collect;

import android.content.Context;
import android.os.PowerManager;

import cn.m4399.operate.ActionReporter;

/**
 * 数据采集心跳：屏幕亮着时定时上报“仍在运行”，附带 AppStateMonitor 记录的最近状态
 */
public class HeartbeatReporter implements Runnable {
    /**
     * Static and package-visible, so each reporter posts whatever value it holds at the moment of
     * the run.
     */
    static String state = "APP_DID_FINISH_LAUNCHING";

    private final PowerManager power;

    public HeartbeatReporter(Context context) {
        power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    @Override
    public void run() {
        // isInteractive is false when the screen is off, so no heartbeat is sent then.
        if (power.isInteractive()) {
            ActionReporter.post("APP_HEARTBEAT", state);
        }
    }
}
