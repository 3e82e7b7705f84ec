/*
 * Keeps local payment history in the session's SharedPreferences: the last pay channel, the pay
 * count, how many times the channel page has opened, and whether an order record exists. Counters
 * and the channel are stored as strings and parsed back with StringUtils.toInt.
 */
package cn.m4399.operate;

/**
 * 充值的本地记录：上次支付的渠道、支付次数、渠道选择页打开次数、是否已有订单记录
 */
public final class LaunchHistory {
    private static final String KEY_TYPE = "m4399_rec_last_type";
    private static final String KEY_TIMES = "m4399_rec_pay_times";
    private static final String KEY_LAUNCH = "m4399_rec_launch_count";
    private static final String KEY_RECORD = "m4399_rec_record_enabled";

    public static void setType(int type) {
        OperateSession.getInstance().saveString(KEY_TYPE, String.valueOf(type));
    }

    public static int getType() {
        // Returns -1 when no channel has been saved yet.
        return StringUtils.toInt(OperateSession.getInstance().getString(KEY_TYPE, "-1"), -1);
    }

    public static void increaseTimes() {
        increase(KEY_TIMES);
    }

    public static void setRecordEnabled(boolean enabled) {
        OperateSession.getInstance().saveBoolean(KEY_RECORD, enabled);
    }

    public static boolean isRecordEnabled() {
        return OperateSession.getInstance().getBoolean(KEY_RECORD, false);
    }

    public static void increaseLaunchCount() {
        increase(KEY_LAUNCH);
    }

    /**
     * Counts 0 and 1 both count as a first launch, so increaseLaunchCount should run before this
     * check. After one increase the count is 1 and this returns true; after a second increase it
     * is 2 and it returns false.
     */
    public static boolean isFirstLaunch() {
        return StringUtils.toInt(OperateSession.getInstance().getString(KEY_LAUNCH, "0"), 0) <= 1;
    }

    private static void increase(String key) {
        // Reads the stored count, defaulting to 0, and writes back count + 1. For example "4"
        // becomes "5".
        int count = StringUtils.toInt(OperateSession.getInstance().getString(key, "0"), 0);
        OperateSession.getInstance().saveString(key, String.valueOf(count + 1));
    }

    private LaunchHistory() {
    }
}
