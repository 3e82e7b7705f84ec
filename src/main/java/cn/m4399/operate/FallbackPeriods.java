/*
 * A list filled once at construction from the stored fallback_periods text, split on ';' with
 * empty pieces dropped; without a session it stays empty.
 */
package cn.m4399.operate;

import java.util.ArrayList;

/**
 * 备用时间段列表：m4399_time_window 中 "fallback_periods" 的各段（以 ";" 分隔）
 */
public class FallbackPeriods extends ArrayList<String> {
    public FallbackPeriods() {
        OperateSession session = OperateSession.getInstance();
        if (session == null) {
            return;
        }
        for (String period : PrefsStore.getString(session.getContext(), PeriodSource.FILE, "fallback_periods", "").split(";")) {
            if (period.length() > 0) {
                add(period);
            }
        }
    }
}
