/*
 * Callbacks through which heartbeat results and foreground or background changes reach the
 * anti-addiction engine: bubbles, plain or data-driven dialogs, countdown start with remaining
 * seconds, pause, stop, time resets and offsets.
 */
package cn.m4399.operate.control.anti;

import cn.m4399.operate.BubbleInfo;
import cn.m4399.operate.HealthDialogInfo;
import cn.m4399.operate.BubbleSchedule;
import cn.m4399.operate.PageConfig;

import java.util.Map;

/**
 * 心跳结果与前后台状态回调到防沉迷引擎的接口
 */
interface AntiControl {
    void stop();

    void resetTime();

    void onBubbleShow(BubbleInfo bubble);

    void onDialogShow(HealthDialogInfo dialog);

    void onDialogShowWithData(PageConfig config, Map<String, Object> data);

    void startCountdown(HealthDialogInfo dialog, BubbleSchedule bubbles, int remainSeconds);

    void pause();

    void addDirtyTime(int offset);

    void onHeartbeatState(boolean background);
}
