/*
 * Asks the server whether the floating ball has unread messages and one push message to pop up. It
 * sends the device JSON and login state, then passes the result to a per-call callback. On a
 * successful code-200 reply it also tells the long-lived listener. A result that arrives before
 * any listener is set is held in the pending fields and replayed by setListener.
 */
package cn.m4399.operate;

import org.apache.http.Header;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 查询悬浮球要弹出的消息：是否有未读消息，以及一条待弹出的推送
 */
public class MessageObserver {
    public static final String POP_MESSAGE_URL = ApiUrls.BASE_URL + "openapiv2/message-pop.html";

    public interface Listener {
        void onMessage(boolean login, PopMessage message);
    }

    private Listener listener;
    /**
     * True while a successful result is waiting for a listener. Only the latest result is kept.
     */
    private boolean pending;
    private boolean pendingUnread;
    private PopMessage pendingMessage;

    /**
     * 查询结果若先于监听到达，设置监听时补发
     */
    public void setListener(Listener listener) {
        this.listener = listener;
        // Setting a null listener keeps the pending result for a later listener.
        if (pending && listener != null) {
            pending = false;
            listener.onMessage(pendingUnread, pendingMessage);
        }
    }

    public void query(final ResultCallback callback) {
        OperateSession session = OperateSession.getInstance();
        RequestParams params = new RequestParams();
        params.put("device", session.buildJsonWithUserUid());
        params.put("state", session.getUserInfo().getState());
        new ApiHttpClient().post(POP_MESSAGE_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A code other than 200 reaches only the callback. The listener is not told, and
                // any pending result stays as it was.
                if (response.optInt("code") != 200) {
                    callback.onResult(new AuthResult(response.optInt("code"), false, response.optString("message")));
                    return;
                }
                JSONObject result = response.optJSONObject("result");
                // For example unread 3 gives true. A missing result object gives false and a null
                // message.
                boolean unread = result != null && result.optInt("unread") > 0;
                JSONObject pop = result == null ? null : result.optJSONObject("pop");
                PopMessage message = pop == null ? null : new PopMessage(pop);
                callback.onResult(new AuthResult(200, unread, response.optString("message"), message));
                // The callback always runs first. The listener gets the same unread flag and
                // message, or they are stored for replay if no listener is set yet.
                if (listener != null) {
                    listener.onMessage(unread, message);
                } else {
                    pending = true;
                    pendingUnread = unread;
                    pendingMessage = message;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Network and parse failures report the HTTP status code and the throwable's text,
                // with the unread flag false.
                callback.onResult(new AuthResult(statusCode, false, String.valueOf(throwable)));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onResult(new AuthResult(statusCode, false, String.valueOf(throwable)));
            }
        });
    }
}
