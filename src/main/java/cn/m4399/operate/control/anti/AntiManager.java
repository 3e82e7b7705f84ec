/*
 * Runs the anti-addiction session timer for the logged-in user and drives the popups the server
 * asks for. AntiBroadcast reports foreground state about every tick; each foreground report adds
 * tickInterval seconds to timeLast and persists them through AntiPrefs. A heartbeat goes out
 * through HeartbeatHandler whenever timeLast crosses a multiple of the server interval. Results
 * come back through the AntiControl callbacks, which show bubbles and dialogs through a PopupView
 * or start a countdown. startWatch, release/restart and destroy reset the shared flags in a fixed
 * order, so later ticks see a consistent state.
 */
package cn.m4399.operate.control.anti;

import android.app.Dialog;
import android.text.TextUtils;

import cn.m4399.operate.BubbleInfo;
import cn.m4399.operate.HealthDialogInfo;
import cn.m4399.operate.BubbleSchedule;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.PageConfig;
import cn.m4399.operate.TaskHandler;
import cn.m4399.operate.control.initilize.NoticeManager;

import java.util.HashMap;
import java.util.Map;

public class AntiManager extends AntiBase implements AntiControl {
    // handle timing
    private final TaskHandler handler = new TaskHandler();
    /**
     * Seconds played, sent as the heartbeat duration; it starts at 1 and is set to -1 on release
     * or destroy.
     */
    private int timeLast = 1;
    /**
     * When false, ticks still advance timeLast but are neither persisted nor sent.
     */
    private boolean heartEnabled = true;
    /**
     * Seconds added per foreground report.
     */
    private int tickInterval = 5;
    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            heartbeat.sendHeartbeat(timeLast);
        }
    };
    // popup view
    private final PopupView popupView = new DefaultPopupView(this);

    /**
     * Once set, onBubbleShow and the dialog callbacks show nothing.
     */
    private boolean timedOut;
    /**
     * Mirrors the latest background report; a paused countdown skips its step without counting
     * down.
     */
    private boolean paused;

    /**
     * Counts remaining play time down by CountdownCalc steps, showing the bubble for each
     * threshold level reached and the dialog when the level reaches 0.
     */
    private class Countdown implements Runnable {
        private final BubbleSchedule bubble;
        private final HealthDialogInfo dialog;
        private int remainSeconds;
        private boolean cancelled;

        Countdown(HealthDialogInfo d, BubbleSchedule n, int remain) {
            bubble = n;
            dialog = d;
            remainSeconds = remain;
        }

        /**
         * Also removes itself from the handler so a queued step never runs.
         */
        void cancel() {
            cancelled = true;
            remainSeconds = 0;
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            if (cancelled || paused) {
                return;
            }

            remainSeconds -= CountdownCalc.STEP_SECONDS;
            AntiLog.log("count down remain =%s", remainSeconds);
            // A positive level picks a bubble, 0 ends the countdown with the dialog, and any other
            // value shows nothing for this step.
            int remainM = CountdownCalc.remainingLevel(remainSeconds, bubble.thresholds());
            if (remainM > 0) {
                BubbleInfo bubble = this.bubble.bubbleAt(remainM);
                if (bubble != null) {
                    popupView.showBubble(bubble);
                }
            } else if (remainM == 0) {
                popupView.showDialog(dialog);

                // Set before markTimeout so no later step can show the dialog a second time.
                cancelled = true;
                markTimeout();
            }
        }
    }

    // heart-beat impl.
    private final HeartbeatHandler heartbeat = new HeartbeatHandler(this);
    private final AntiBroadcast broadcast = new AntiBroadcast(this);
    // Dialogs kept by key.
    private volatile Map<String, Dialog> dialogs;
    private Countdown countdown;

    /**
     * The state check is scheduled before any watch starts, so its report may arrive before a user
     * exists.
     */
    AntiManager() {
        broadcast.scheduleCheck();
        dialogs = new HashMap<>();
    }

    /**
     * Also sends one heartbeat right away, so the server sees the moment the countdown ran out.
     */
    private void markTimeout() {
        timedOut = true;
        // Check user just once when timeout.
        handler.post(tickTask);
    }

    @Override
    public boolean isPopupShowing() {
        return heartbeat.showing;
    }

    @Override
    public Map<String, Dialog> getDialogs() {
        return dialogs;
    }

    /**
     * release keeps the uid and token, so restart resumes heartbeats for the same user without a
     * new handshake.
     */
    @Override
    public void start() {
        popupView.clear();
        release();
        restart();
    }

    @Override
    public void refreshUser() {
        NoticeManager.getInstance().showAnnouncement();
    }

    /**
     * destroy sets the uid to -1, which makes updateUid in startWatch see a change and start
     * watching again.
     */
    @Override
    public void onLogout() {
        destroy();
        startWatch();
    }

    @Override
    public void startWatch() {
        // false when the session uid is empty or unchanged, so a repeat call for the same user
        // starts nothing new.
        if (!heartbeat.updateUid()) {
            return;
        }

        AntiLog.log("start watch");

        broadcast.register();

        // Drops queued ticks and countdown steps before the first heartbeat of the new watch is
        // posted.
        handler.removeAll();
        popupView.clear();

        timeLast = 1;
        timedOut = false;
        heartEnabled = true;
        heartbeat.setDialogMode(false);

        handler.post(tickTask);
    }

    /**
     * Same as destroy except it calls resetState, which keeps the token and uid.
     */
    public void release() {
        AntiLog.log("anti destroy");
        if (countdown != null) {
            countdown.cancel();
        }

        pause();
        timedOut = true;
        timeLast = -1;

        heartbeat.resetState();
    }

    /**
     * Same reset as startWatch but without the uid check, so it always posts a heartbeat.
     */
    public void restart() {
        broadcast.register();

        handler.removeAll();
        popupView.clear();

        timeLast = 1;
        timedOut = false;
        heartEnabled = true;
        heartbeat.setDialogMode(false);

        handler.post(tickTask);
    }

    @Override
    public void putDialog(String t, Dialog dialog) {
        dialogs.put(t, dialog);
    }

    @Override
    public void resetTime() {
        timeLast = 1;
    }

    @Override
    public void stop() {
        destroy();
    }

    @Override
    public void resumeHeartbeat() {
        heartbeat.resume();
    }

    @Override
    public void destroy() {
        AntiLog.log("anti destroy");
        if (countdown != null) {
            countdown.cancel();
        }

        pause();
        timedOut = true;
        timeLast = -1;

        heartbeat.resetAll();
    }

    @Override
    public void clearLastUid() {
        popupView.clear();
        OperateSession.getInstance().saveString("last_heartbeat_uid", "");
    }

    // State receiver
    @Override
    public void onHeartbeatState(boolean background) {
        paused = background;

        if (background) {
            return;
        }

        // While a dialog popup is up, no time is counted.
        if (heartbeat.showing) {
            return;
        }

        timeLast += tickInterval;
        if (!heartEnabled) {
            return;
        }
        // Persisted per uid so time played before a restart can be restored when the server next
        // issues a token.
        AntiPrefs.addInt(heartbeat.uidString(), tickInterval);

        AntiLog.log("timeLast=%s,interval=%s,offset=%s", timeLast, heartbeat.interval, tickInterval);

        // Align with time points.
        if (timeLast % heartbeat.interval < tickInterval) {
            handler.post(tickTask);
        }
    }

    @Override
    public void pause() {
        heartbeat.setDialogMode(false);
        heartEnabled = false;
    }

    /**
     * Called with restored seconds; it sends a heartbeat at once rather than waiting for the next
     * interval boundary.
     */
    @Override
    public void addDirtyTime(int offset) {
        timeLast += offset;
        handler.post(tickTask);
        AntiLog.log("dirtyTime=%s,timeLast=%s", offset, timeLast);
    }

    @Override
    public void onBubbleShow(BubbleInfo bubble) {
        AntiLog.log("onBubbleShow->isTimeOut=%s,%s", bubble, timedOut);
        // Don't show popup after timeout.

        if (TextUtils.isEmpty(bubble.getText()) || timedOut) {
            return;
        }

        popupView.showBubble(bubble);
    }

    @Override
    public void onDialogShow(HealthDialogInfo dialog) {
        // A dialog after a timeout is dropped and ticking stops.
        if (timedOut) {
            AntiLog.log("onDialogShow->dialog show but timeout is true");
            heartEnabled = false;
            return;
        }

        boolean isNew = true;
        // First-install-only dialogs are keyed by uid; the first call shows one and records the
        // key, and later calls resume the heartbeat instead.
        if (dialog.isFirstInstallOnly()) {
            OperateSession os = OperateSession.getInstance();
            String key = os.getUserInfo().getUid() + "_FIRST_INSTALL";
            isNew = !os.getBoolean(key, false);
            os.saveBoolean(key, true);
        }
        AntiLog.log("onDialogShow->show=%s,dialog=%s", isNew, dialog);

        if (isNew) {
            popupView.showDialog(dialog);
        } else {
            // Resuming clears showing and shows any bubble held for this dialog, just as if it had
            // been dismissed.
            heartbeat.resume();
        }
    }

    @Override
    public void onDialogShowWithData(PageConfig config, Map<String, Object> data) {
        if (timedOut) {
            AntiLog.log("onDialogShow->dialog show but timeout is true");
            heartEnabled = false;
            return;
        }

        boolean isNew = true;
        if (config.isFirstInstallOnly()) {
            OperateSession os = OperateSession.getInstance();
            String key = os.getUserInfo().getUid() + "_FIRST_INSTALL";
            isNew = !os.getBoolean(key, false);
            os.saveBoolean(key, true);
        }
        AntiLog.log("onDialogShow->show=%s,dialog=%s", isNew, config);

        if (isNew) {
            popupView.showPageDialog(config, data);
        } else {
            heartbeat.resume();
        }
    }

    @Override
    public void startCountdown(HealthDialogInfo dialog, BubbleSchedule bubble, int remainSeconds) {
        if (countdown != null) {
            countdown.cancel();
        }
        countdown = new Countdown(dialog, bubble, remainSeconds);
        handler.postDelayed(countdown, 5000L);
    }
}
