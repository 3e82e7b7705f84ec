package cn.m4399.operate;

import org.apache.http.Header;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 查询消息中心是否有未读消息
 */
public class UnreadMessageChecker {
    public static final String UNREAD_URL = ApiUrls.BASE_URL + "openapiv2/message-unread.html";

    public interface Callback {
        void onResult(boolean hasUnread, UnreadMessage data);
    }

    public void check(final Callback callback) {
        OperateSession session = OperateSession.getInstance();
        RequestParams params = new RequestParams();
        params.put("device", session.buildJsonWithUserUid());
        params.put("state", session.getUserInfo().getState());
        new ApiHttpClient().post(UNREAD_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                UnreadMessage message = new UnreadMessage(response.optJSONObject("result"));
                callback.onResult(response.optInt("code") == 200 && message.getCount() > 0, message);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                callback.onResult(false, new UnreadMessage(null));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onResult(false, new UnreadMessage(null));
            }
        });
    }
}
