/*
 * Reports a numbered event to the statistics endpoint at most once per day per event, tracking
 * this with a flag in OperateSession keyed by the current date and event id. The flag is set
 * before the request goes out, so repeat calls that day return early while it is in flight. A
 * failure, or a reply without code 200, clears the flag so a later call retries.
 */
package cn.m4399.operate;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class EventStats {
    private static void saveEventFlag(int event_id, boolean reported_ed) {
        Calendar calendar = Calendar.getInstance();
        // The key is year, month, day and event id joined by "-". Calendar.MONTH is zero-based, so
        // the month part runs 0 to 11, and isEventReportedToday must build the same key.
        String calendarStr = calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH) +
                "-" + calendar.get(Calendar.DAY_OF_MONTH);
        calendarStr += "-" + event_id;
        OperateSession.getInstance().saveString(calendarStr, "" + reported_ed);
    }

    public static void onEvent(int event_id) {
        reportEvent(event_id);
    }

    public static void reportEvent(final int event_id) {
        if (isEventReportedToday(event_id)) {
            return;
        }
        saveEventFlag(event_id, true);
        new ApiHttpClient().post(ApiUrls.STATISTICS_URL, buildEventParams(event_id), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.log("requestStatistics, onFailure: event_id=" + event_id);
                saveEventFlag(event_id, false);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.log("requestStatistics, onSuccess: [ statusCode=" + statusCode +
                        ", response=" + response + "]");
                // Only a JSON body with "code" 200 counts as delivered; an HTTP success with any
                // other code resets the flag.
                if (response != null && response.optInt("code") == 200) {
                    saveEventFlag(event_id, true);
                } else {
                    saveEventFlag(event_id, false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.log("requestStatistics, onFailure: event_id=" + event_id);
                saveEventFlag(event_id, false);
            }

        });
    }

    private static RequestParams buildEventParams(int eventId) {
        Map<String, String> params = new HashMap<String, String>();
        // The event id and the device JSON with user uid are signed against the statistics URL by
        // RequestSigner.
        params.put("event_id", eventId + "");
        params.put("device", OperateSession.getInstance().buildJsonWithUserUid());
        return RequestSigner.buildSignedParams(params, ApiUrls.STATISTICS_URL);
    }

    /**
     * 判断当天是否要事件被统计过
     * @param event_id 事件id
     * @return true当天统计过
     */
    public static boolean isEventReportedToday(int event_id) {
        Calendar calendar = Calendar.getInstance();
        String calendarStr = calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH) +
                "-" + calendar.get(Calendar.DAY_OF_MONTH);
        calendarStr += "-" + event_id;
        // A missing key reads as "false", so an event not yet recorded today gets reported.
        return Boolean.parseBoolean(OperateSession.getInstance().getString(calendarStr, "false"));
    }
}
