/*
 * Tracks one play session per user id against a one-hour limit, using the monotonic elapsed-time
 * clock, where a start time of 0 means stopped.
 */
package cn.m4399.operate.ui.widget.ball;

import android.os.SystemClock;

/**
 * 记录玩家本次游戏时长：开始计时后满 PLAY_LIMIT 即结束；第一条计时提示每个用户只提示一次
 */
public class ClockTimer {
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour.
     */
    static final long PLAY_LIMIT = 60 * 60 * 1000L;

    private String uid;
    private long startTime;
    private boolean prompted;

    public ClockTimer(String memberId) {
        this.uid = memberId;
    }

    public void setUid(String memberId) {
        // A null-safe change test: a different user stops the session and can be prompted again.
        if (memberId == null ? uid != null : !memberId.equals(uid)) {
            stop();
            prompted = false;
        }
        this.uid = memberId;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void stop() {
        startTime = 0;
    }

    public boolean isStarted() {
        return startTime > 0;
    }

    public boolean isFinished() {
        return isStarted() && SystemClock.elapsedRealtime() - startTime >= PLAY_LIMIT;
    }

    public boolean isPrompted() {
        return prompted;
    }

    public void markPrompted() {
        prompted = true;
    }
}
