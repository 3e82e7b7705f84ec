/*
 * Loads the current user's order records from StatsReporter, newest first, and asks the server for
 * the final state of each record still marked processing. load() resets the counters and sends one
 * inquiry per processing record. Each inquiry's onFinish decrements remaining. When it reaches
 * zero, the records are read again from StatsReporter and finish() reports either the latest order
 * or the failure status. The loader is a shared singleton, so records, remaining and failure are
 * shared by every call.
 */
package cn.m4399.operate;

import cn.m4399.recharge.model.HistoryOrder;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayState;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * 订单记录：读取 StatsReporter 记下的本用户订单（新的在前），并向服务器查询处理中订单的最终状态。
 * 全部查询完成后回调 onSuccess(最新订单)，有查询失败则回调 onFailure(状态码)
 */
public class OrderHistoryLoader {
    private static final OrderHistoryLoader instance = new OrderHistoryLoader();

    /**
     * Starts as an empty array, so getRecords() returns an empty array rather than null before the
     * first load.
     */
    private HistoryOrder[] records = new HistoryOrder[0];
    private int remaining;
    /**
     * Zero means no inquiry failed; otherwise it holds the HTTP status of the last failure, or -1
     * when that status was 0.
     */
    private int failure;

    public static OrderHistoryLoader getInstance() {
        return instance;
    }

    public HistoryOrder[] getRecords() {
        return records;
    }

    public void load(final OrderListener listener) {
        listener.onRefreshStart();
        if (!LaunchHistory.isRecordEnabled()) {
            // With recording disabled, the list is cleared and success is reported with no latest
            // order.
            records = new HistoryOrder[0];
            listener.onSuccess(null);
            return;
        }
        readRecords();
        // Counters are reset before any request goes out, and remaining is incremented before each
        // inquire call, so the count is already raised when that request's onFinish runs.
        remaining = 0;
        failure = 0;
        for (HistoryOrder record : records) {
            if (record.getState() == PayState.PROCESSING) {
                remaining++;
                inquire(record.getPorder(), listener);
            }
        }
        // With no processing records, no onFinish will ever run, so finish is called directly
        // here.
        if (remaining == 0) {
            finish(listener);
        }
    }

    private void readRecords() {
        List<HistoryOrder> list = StatsReporter.getInstance().getRecords(Order.getInstance().getUid());
        // Reversed so index 0 holds the newest record, which finish() passes on as the latest
        // order.
        Collections.reverse(list);
        records = list.toArray(new HistoryOrder[list.size()]);
    }

    private void inquire(final String porder, final OrderListener listener) {
        new AsyncHttpClient().get(ApiUrls.PAY_NOTIFY_URL + porder, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only a reply with upstat 1 updates the record: it is reported as 1 when
                // order_stat is "1" and stat is "success", and as 2 otherwise.
                if (response != null && response.optInt("upstat") == 1) {
                    boolean paid = response.optString("order_stat").equals("1")
                            && response.optString("stat").equals("success");
                    StatsReporter.getInstance().report(porder, paid ? 1 : 2);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A status of 0 is stored as -1 so that failure stays non-zero and finish() still
                // takes the failure branch.
                failure = statusCode != 0 ? statusCode : -1;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                failure = statusCode != 0 ? statusCode : -1;
            }

            @Override
            public void onFinish() {
                // onFinish runs after both success and failure, so each inquiry decrements exactly
                // once, and the last one to finish re-reads and reports.
                if (--remaining == 0) {
                    readRecords();
                    finish(listener);
                }
            }
        });
    }

    private void finish(OrderListener listener) {
        if (failure != 0) {
            listener.onFailure(failure);
        } else {
            listener.onSuccess(records.length > 0 ? records[0] : null);
        }
    }
}
