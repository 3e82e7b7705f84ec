/*
 * Logs the current user out: the local session is cleared first, then the server is told, and only
 * after the server answers, with success or failure, is the global init listener notified. When
 * there is no session state the listener is notified at once and no request is sent. The silent
 * flag skips hiding the anti-fraud view and the notification after the request, but the no-session
 * path notifies regardless of it.
 */
package cn.m4399.operate.control.accountcenter;

import cn.m4399.operate.ApiHttpClient;
import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.StringUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class Logout {

    public static void logout(final boolean quit, final boolean silent) {
        OperateSession session = OperateSession.getInstance();
        // The state is read before clearLocalSession runs, because the local logout may empty it
        // while the request below still needs it.
        final String state = session.getUserInfo().getState();

        if (!silent) {
            OperateSession.getInstance().getAntiFraud().hide();
        }
        // True only when there was nothing to log out, in which case the listener has already been
        // notified.
        if (clearLocalSession(quit)) return;

        AsyncHttpClient client = new ApiHttpClient();
        RequestParams params = new RequestParams();
        params.put("device", session.buildJsonWithUserUid());
        params.put("state", state);
        Logger.debug("logout, params: " + params);

        client.post(ApiUrls.LOGOUT, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug("onSuccess: [ statusCode=" + statusCode +
                        ", response=" + response + "]");
                // The reply body is ignored; any answer from the server completes the logout.
                notifyLogout();
            }


            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug("onFailure: [ statusCode=" + statusCode +
                        ", responseString=" + responseString + "]");
                notifyLogout();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.debug("onFailure: [ statusCode=" + statusCode +
                        ", errorResponse=" + errorResponse + "]");
                notifyLogout();
            }

            // quit is passed through from logout so the listener knows whether this logout comes
            // with quitting.
            private void notifyLogout() {
                if (!silent) {
                    OperateCenter.getInstance().getOnInitGloabListener().onUserAccountLogout(quit);
                }
            }
        });
    }

    /**
     * Clears the local session; returns true if there was no session to log out.
     */
    private static boolean clearLocalSession(boolean quit) {
        OperateSession session = OperateSession.getInstance();
        // An empty state is taken to mean no one is logged in.
        if (StringUtils.isEmpty(session.getUserInfo().getState())) {
            Logger.debug("logout, not logging: " + session.getUserInfo());
            OperateCenter.getInstance().getOnInitGloabListener().onUserAccountLogout(quit);
            return true;
        }

        // The account is logged out and the quitting flag cleared before the coupon and anti-fraud
        // data are reset.
        AccountCenterManager.logout();
        AccountCenterManager.setQuitting(false);

        OperateSession.getInstance().getCoupon().clear();
        OperateSession.getInstance().getAntiFraud().reset();

        return false;
    }
}
