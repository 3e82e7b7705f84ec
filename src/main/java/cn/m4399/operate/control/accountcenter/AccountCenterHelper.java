/*
 * Static helpers for the account-center screens. requestLink posts the user's device JSON and
 * session state to a caller-given URL, picks a main or backup link from the reply and hands it to
 * a LinkCallback, with a static loading dialog covering the request. isAppInstalled checks whether
 * any activity answers an intent action. replaceFragment and goBack move between fragments in the
 * activity's "framelayout" container using the back stack. The loading dialog field is static and
 * shared across calls, so showLoading and dismissLoading are meant to be paired on the same live
 * activity.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import java.util.List;

import cn.m4399.operate.ActivityGuard;
import cn.m4399.operate.ApiHttpClient;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ToastUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountCenterHelper {
    /**
     * Holds only the dialog from the most recent showLoading call; dismissLoading sets it back to
     * null after dismissing it.
     */
    private static FtnnProgressDialog loadingDialog;

    /**
     * For a null or finishing activity nothing is dismissed and the reference is kept; otherwise a
     * showing dialog is dismissed and dropped, and a non-showing one is left as is.
     */
    private static void dismissLoading(Activity activity) {
        if (!isActivityAlive(activity)) {
            Logger.debug("activity is invalid:" + activity);
            return;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Alive means non-null and not finishing; no other lifecycle state is checked.
     */
    private static boolean isActivityAlive(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        return true;
    }

    /**
     * Builds a fresh dialog on every call with the loading-page text and stores it in the shared
     * field; for a null or finishing activity it only logs.
     */
    private static void showLoading(Activity activity) {
        if (!isActivityAlive(activity)) {
            Logger.debug("activity is invalid:" + activity);
            return;
        }
        loadingDialog = new FtnnProgressDialog(activity, ResourceUtils.getString("m4399_ope_loading_page"));
        loadingDialog.show();
    }

    /**
     * The first argument is the link to open, the second a backup that is an empty string when the
     * server sent none.
     */
    public interface LinkCallback {
        void onLink(String depositLink, String depositLinkBackup);
    }

    /**
     * Posts type, device, state and top_bar=1 to target. On code 200 with no url_backup the main
     * url goes straight to the callback; with a backup, the main url is first probed by a HEAD
     * request. Other codes and a missing result produce no callback, and HTTP failures only show a
     * toast.
     */
    public static void requestLink(final Activity activity, String target,
                                   String type, final LinkCallback callback) {
        showLoading(activity);
        AsyncHttpClient client = new ApiHttpClient();
        RequestParams params = new RequestParams();
        params.put("type", type);
        params.put("device", OperateSession.getInstance().buildJsonWithUserUid());
        params.put("state", OperateSession.getInstance().getUserInfo().getState());
        params.put("top_bar", 1);

        client.post(target, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                dismissLoading(activity);
                ToastUtils.show(activity, ResourceUtils.getString("m4399_ope_error_known"));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  final JSONObject response) {
                Logger.info("rquest link success: %s", response);
                dismissLoading(activity);
                try {
                    // optInt gives 0 when code is absent, so such a reply is treated as a
                    // non-success and nothing is called back.
                    if (response.optInt("code") == 200) {
                        // getJSONObject throws JSONException when result is absent; the catch
                        // below only prints it, and the loading dialog is already gone by then.
                        final String myUrl = response.getJSONObject("result").optString("url");
                        final String myUrlBackup = response.getJSONObject("result").optString("url_backup");

                        if (TextUtils.isEmpty(myUrlBackup)) {
                            if (null != callback) {
                                callback.onLink(myUrl, "");
                            }
                            return;
                        }

                        // Probe the main url; fall back to the backup url if it is unreachable.
                        final FtnnProgressDialog dialog = FtnnProgressDialog.showProgress(activity,
                                ResourceUtils.getString("m4399_ope_loading_page"));
                        // A separate plain client with ports 80 and 443 does the probe. Example:
                        // if the HEAD to the main url succeeds the callback gets (main, backup);
                        // if it fails the callback gets (backup, backup), so the caller ends up
                        // with the backup in both slots.
                        new AsyncHttpClient(false, 80, 443).head(myUrl, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                if (null != dialog) {
                                    dialog.dismiss();
                                }

                                if (null != callback) {
                                    callback.onLink(myUrl, myUrlBackup);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                if (null != dialog) {
                                    dialog.dismiss();
                                }

                                if (null != callback) {
                                    callback.onLink(myUrlBackup, myUrlBackup);
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * 判断某个应用是否安装
     *
     * @param action 应用的 Action
     * @return 是否已安装
     */
    public static boolean isAppInstalled(String action) {
        // Uses the application context from the config, so no activity is needed; the result is
        // true when at least one activity resolves the action.
        Context context = OperateCenter.getInstance().getConfig().getAppContext();
        Intent intent = new Intent(action);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
        if (resInfo.size() <= 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 替换当前 fragment，并且支持返回栈回退
     */
    public static void replaceFragment(FragmentActivity activity, Fragment fragment) {
        // Nothing happens when ActivityGuard reports the activity not alive.
        if (ActivityGuard.isAlive(activity)) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The new fragment goes into the container whose id is looked up by the resource name
            // framelayout.
            transaction.replace(ResourceUtils.getId("framelayout"), fragment);
            // The back-stack entry is named after the fragment's class, and this entry is what
            // goBack later pops.
            transaction.addToBackStack(fragment.getClass().getName());
            // commitAllowingStateLoss does not throw when the activity has already saved its
            // state, but the change can then be lost if that state is restored.
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * 回退到上一个 fragment
     */
    public static void goBack(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // An empty back stack means the first screen is showing, so the activity is finished
        // instead of popping.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            activity.finish();
        } else {
            fragmentManager.popBackStack();
        }
    }
}
