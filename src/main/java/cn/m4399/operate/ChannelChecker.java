/*
 * Compares the current time, in Unix seconds, with start and end times given as decimal strings.
 */
package cn.m4399.operate;

/**
 * 渠道维护时段检查：key 为维护开始时间，extra 为结束时间（秒级时间戳）
 */
public final class ChannelChecker {

    /** 已到维护开始时间 */
    public static boolean check(String key) {
        long start = toSeconds(key);
        // A start of 0 or an unparseable value never counts as reached. Example: a start of
        // "1000", an end of "2000" and a current time of 1500 make checkPair return true.
        return start > 0 && now() >= start;
    }

    /** 当前处于维护时段内 */
    public static boolean checkPair(String key, String extra) {
        long end = toSeconds(extra);
        return check(key) && end > 0 && now() <= end;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static long toSeconds(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private ChannelChecker() {
    }
}
