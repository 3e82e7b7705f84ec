/*
 * Tells the server that the user dismissed a notice, sending the session state, the game key and
 * the notice id nid in a GET. onClosed is called only when the JSON response carries code 200.
 * Other codes and transport failures are neither retried nor reported, because no failure handler
 * is overridden.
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

public class CloseNoticeReporter {
    private static String closeNoticeUrl;

    static {
        closeNoticeUrl = ApiUrls.BASE_URL + "openapiv2/complaint-closeNotice.html";
    }

    public static void reportClosed(final CloseNoticeCallback callback, final int nid) {
        AsyncHttpClient client = new ApiHttpClient();
        RequestParams params = new RequestParams();

        String state = OperateSession.getInstance().getUserInfo().getState();
        String gameKey = OperateSession.getInstance().getGameInfo().getGameKey();
        params.add("state", state);
        params.add("gamekey", gameKey);
        // The notice id is sent as a decimal string, for example 37 becomes "37".
        params.add("nid", String.valueOf(nid));

        client.get(closeNoticeUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                int resultCode = response.optInt("code");
                // A missing "code" reads as 0 and is treated like any other non-200 reply.
                if (resultCode == 200) {
                    callback.onClosed();
                }
            }
        });
    }

    public interface CloseNoticeCallback {
        void onClosed();
    }
}
