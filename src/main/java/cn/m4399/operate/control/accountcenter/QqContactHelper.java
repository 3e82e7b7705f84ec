/*
 * Opens a chat with the user's VIP contact number, or the game's service contact when none is set,
 * after a two-second loading dialog that the user can cancel; it also asks the server to stop
 * showing an alert. contactQq picks the number and posts openQqTask to a Handler, and the task
 * acts only if the dialog is still showing, so cancelling or dismissing it stops the launch.
 * closeAlert sets the stored VIP state to 1 when the server returns code 200.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.ApiHttpClient;
import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.DeviceUtil;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ToastUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;

import org.apache.http.Header;
import org.json.JSONObject;

public class QqContactHelper {
    private String qqNumber;
    private Context context;
    private FtnnProgressDialog loadingDialog;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so it has
     * to be constructed on a thread that has one, usually the main thread.
     */
    private Handler handler;

    public QqContactHelper() {
        super();
        handler = new Handler();
    }

    public void contactQq(Context context) {
        this.context = context;

        // The VIP number wins when present; e.g. an empty VIP number with a service number set
        // selects the service number, and both empty shows the no-contact toast.
        qqNumber = TextUtils.isEmpty(OperateSession.getInstance().getUserInfo().getVipQq()) ?
                OperateSession.getInstance().getGameInfo().getServiceQq() :
                OperateSession.getInstance().getUserInfo().getVipQq();
        if (TextUtils.isEmpty(qqNumber)) {
            ToastUtils.show(context, ResourceUtils.getString("m4399_ope_no_client_qq"));
            return;
        }

        loadingDialog = FtnnProgressDialog.showProgress(context, ResourceUtils.getString("m4399_ope_opening_qq"));
        loadingDialog.setOnCancelClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadingDialog.dismiss();
                // Stop open VIP QQ.
                handler.removeCallbacks(openQqTask);
                // A null token removes every pending callback and message on this handler, not
                // only openQqTask.
                handler.removeCallbacksAndMessages(null);
            }
        });

        // Delay in milliseconds, so the chat opens about two seconds after the dialog appears.
        handler.postDelayed(openQqTask, 2000);
    }

    // Opens QQ once the loading dialog is still showing after the delay.
    Runnable openQqTask = new Runnable() {
        @Override
        public void run() {
            // Returns without doing anything when the dialog was cancelled or dismissed during the
            // delay.
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                return;
            }

            loadingDialog.dismiss();
            loadingDialog = null;

            if (DeviceUtil.isQqInstalled(context)) {
                try {
                    // Open dialog in QQ.
                    String url = !TextUtils.isEmpty(OperateSession.getInstance().getUserInfo().getVipQq()) ?
                            "mqqwpa://im/chat?chat_type=wpa&uin=" + qqNumber :
                            OperateSession.getInstance().getGameInfo().getServiceQqUrl();
                    // startActivity throws when nothing can handle the url, and that case shows
                    // the same install hint as a missing client.
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url)));
                } catch (Exception e) {
                    ToastUtils.show(context, ResourceUtils.getString("m4399_ope_warn_install_qq"));
                }
            } else {
                ToastUtils.show(context, ResourceUtils.getString("m4399_ope_warn_install_qq"));
            }
        }
    };

    public interface CloseCallback {
        void onResult(boolean succeed, String message);
    }

    /**
     * Sends the device JSON and session state; the callback gets a localized failure text on
     * network errors.
     */
    public void closeAlert(final CloseCallback callback) {
        AsyncHttpClient client = new ApiHttpClient();
        RequestParams params = new RequestParams();
        params.put("device", OperateSession.getInstance().buildJsonWithUserUid());
        params.put("state", OperateSession.getInstance().getUserInfo().getState());

        Logger.debug("closeAlert params: " + params);
        client.post(ApiUrls.CLOSE_ALERT, params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                callback.onResult(false, ResourceUtils.getString("m4399_ope_perfect_info_submit_fail"));
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response != null && response.optInt("code") == 200) {
                    // The local VIP state changes to 1 only on success, and before the callback,
                    // so the callback already sees the new value.
                    OperateSession.getInstance().getUserInfo().setVipState(1);
                    callback.onResult(true, "");
                } else {
                    final String message = response.optString("message");
                    callback.onResult(false, message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                callback.onResult(false, ResourceUtils.getString("m4399_ope_perfect_info_submit_fail"));
            }
        });
    }
}
