/*
 * Tracks whether the app is in the background and reports it to an AntiControl as a heartbeat
 * state. A screen-off or user-present broadcast receiver keeps the screenOff flag current, and
 * checkTask combines that flag with the app's foreground state when it runs. Call register() once
 * a session context exists; scheduleCheck() posts one report after five seconds.
 */
package cn.m4399.operate.control.anti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.TaskHandler;

/**
 * Check client state(screen off or on).
 */
class AntiBroadcast {
    /**
     * Receives each background/foreground report from checkTask.
     */
    private final AntiControl listener;

    /**
     * Written by the receiver on broadcasts and read by checkTask; it starts false, so before any
     * broadcast only the foreground check decides.
     */
    private boolean screenOff = false;
    private TaskHandler handler = new TaskHandler();

    AntiBroadcast(AntiControl stateAware) {
        listener = stateAware;
    }

    /**
     * checkTask does not repost itself here, so each call produces one report, five seconds later.
     */
    void scheduleCheck() {
        handler.postDelayed(checkTask, 5000L);
    }

    private Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            // Without a session context the screen flag alone decides, since the foreground check
            // is skipped.
            boolean background = screenOff;

            Context c = OperateSession.getInstance().getContext();
            if (c != null) {
                if (screenOff || !AppUtils.isForeground()) {
                    background = true;
                } else {
                    background = false;
                }
            }

            AntiLog.log("send heart background = %s", background);

            listener.onHeartbeatState(background);
        }
    };

    private boolean registered = false;

    /**
     * Returns early on repeat calls or with no context, so at most one receiver is registered per
     * instance.
     */
    void register() {
        if (registered) {
            return;
        }

        Context c = OperateSession.getInstance().getContext();
        if (c == null) {
            return;
        }
        // heart state receiver
        registered = true;
        IntentFilter intent = new IntentFilter();
        intent.addAction(Intent.ACTION_SCREEN_OFF);
        intent.addAction(Intent.ACTION_USER_PRESENT);
        AntiBroadcastReceiver receiver = new AntiBroadcastReceiver();
        // Registered on the application context so the receiver is not tied to a single activity.
        c.getApplicationContext().registerReceiver(receiver, intent);
    }

    public class AntiBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenOff = true;
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                screenOff = false;
            }
        }
    }
}
