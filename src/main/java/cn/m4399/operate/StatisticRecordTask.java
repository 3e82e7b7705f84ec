/*
 * Background task that first resends a record left in the cache, then sends the new one. A new
 * record whose send throws IOException is cached under the same single key for the next run,
 * replacing any earlier one.
 */
package cn.m4399.operate;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

final class StatisticRecordTask implements Runnable {
    final Context context;
    final String record;

    StatisticRecordTask(Context context, String record) {
        this.context = context;
        this.record = record;
    }

    @Override
    public final void run() {
        StatisticClient client = new StatisticClient();

        try {
            String prevRecord = CacheStore.getCache(context,
                    "alipay_cashier_statistic_record", null);
            if (!TextUtils.isEmpty(prevRecord)) {
                // The cached record is removed only when send returns non-null; otherwise it stays
                // for a later run.
                if (client.send(context, prevRecord) != null) {
                    CacheStore.removeCache(context,
                            "alipay_cashier_statistic_record");
                }
            }
        } catch (Throwable t) {
            // do nothing
        }

        try {
            if (!TextUtils.isEmpty(record)) {
                client.send(context, record);
            }
        } catch (IOException e) {
            // save disk
            CacheStore.saveCache(context,
                    "alipay_cashier_statistic_record", record);
        } catch (Throwable t) {
            // do nothing
        }
    }
}
