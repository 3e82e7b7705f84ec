/*
 * Requests the complaint notice for the current user and game and reports the result through
 * AnnouncementFetcherCallback. The session's user state and game key are sent as query parameters
 * on an asynchronous GET. Only a response with code 200 and a result object produces an
 * AnnouncementInfo; code 10605 goes to onError, and any other code calls neither method. Failure
 * responses forward their HTTP status code to onError.
 */
package cn.m4399.operate.control.initilize;

import cn.m4399.operate.ApiHttpClient;
import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.OperateSession;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class AnnouncementFetcher {
    private static String complaintNoticeUrl;

    static {
        // Built once, when the class loads, from ApiUrls.BASE_URL.
        complaintNoticeUrl = ApiUrls.BASE_URL + "openapiv2/complaint-notice.html";
    }

    /**
     * 获取被投诉通告
     *
     * @param callback 结果回调
     */
    public static void fetchAnnouncement(final AnnouncementFetcherCallback callback) {
        AsyncHttpClient client = new ApiHttpClient();
        RequestParams params = new RequestParams();

        // The session must already hold user and game info, because these getters are chained with
        // no null checks.
        String state = OperateSession.getInstance().getUserInfo().getState();
        String gameKey = OperateSession.getInstance().getGameInfo().getGameKey();
        params.add("state", state);
        params.add("gamekey", gameKey);

        client.get(complaintNoticeUrl, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                // optInt returns 0 when "code" is missing, so such a response matches neither
                // branch and gets no callback.
                int resultCode = response.optInt("code");

                JSONObject result = response.optJSONObject("result");
                // For example, {"code":200,"result":{...}} is parsed, but {"code":200} with no
                // result object is silently dropped.
                if (resultCode == 200 && result != null) {
                    AnnouncementInfo info = new AnnouncementInfo();
                    info.parse(result);
                    callback.onSuccess(info);
                } else if (resultCode == 10605) {
                    callback.onError(resultCode);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // This passes the HTTP status, not a server code. A three-digit status never
                // equals 10605, so AnnouncementCallback shows nothing for it.
                callback.onError(statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                // Same handling when the error body is not JSON.
                super.onFailure(statusCode, headers, responseString, throwable);
                callback.onError(statusCode);
            }
        });
    }

    /**
     * 取得通告回调接口
     */
    public interface AnnouncementFetcherCallback {
        void onSuccess(AnnouncementInfo info);

        void onError(int errorCode);
    }
}
