/*
 * Turns a remaining-seconds count into the bubble level for a countdown that drops by STEP_SECONDS
 * each tick.
 */
package cn.m4399.operate.control.anti;

/**
 * 倒计时气泡档位计算。倒计时每 5 秒减一次，剩余时间刚越过某个分钟档位时返回该档位（分钟），
 * 时间用完返回 0，其余情况返回 -1。
 */
final class CountdownCalc {
    static final int STEP_SECONDS = 5;

    static int remainingLevel(int remainSeconds, int[] thresholds) {
        if (remainSeconds <= 0) {
            return 0;
        }
        if (thresholds != null) {
            for (int minute : thresholds) {
                int edge = minute * 60;
                // Each threshold owns one tick-wide window just below its edge, so it fires once:
                // for minute 5 the edge is 300, 296 to 300 return 5 and 295 returns -1.
                // Non-positive minutes are skipped, and the first match in array order wins.
                if (minute > 0 && remainSeconds <= edge && remainSeconds > edge - STEP_SECONDS) {
                    return minute;
                }
            }
        }
        return -1;
    }
}
