/*
 * Starts an external app through an intent that carries the current game and user session, or
 * falls back to an in-app web page, an install prompt or a toast. Builder fills one LaunchParams
 * object, and its build() runs start() at once. start() takes the intent action from the action
 * url, then picks one branch: launch when the app is installed, web fragment when a web url is
 * known, install dialog when an image is set, otherwise a toast. If the launch throws, launchApp
 * reports the failure as an event and, when a web url exists, falls back to the web fragment.
 */
package cn.m4399.operate.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import cn.m4399.operate.EventStats;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.control.accountcenter.AccountCenterHelper;
import cn.m4399.operate.control.accountcenter.ComplaintListener;
import cn.m4399.operate.control.accountcenter.ComplaintsJSHandler;
import cn.m4399.operate.ui.widget.AlertDialogs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built with {@link Builder}, then start launching app with action url param.
 */
public class AppLauncher {

    /**
     * Shared, mutable state for every step: start() overwrites packageName, and the install dialog
     * callback rewrites title and webUrl before it reuses showWebFragment().
     */
    protected LaunchParams params;

    public AppLauncher(LaunchParams params) {
        this.params = params;
    }

    /**
     * Uses the context's startActivityForResult only when startForResult is set, and plain
     * startActivity otherwise. Any exception is caught here, so a missing target activity never
     * reaches the caller.
     */
    private void launchApp() {
        try {
            if (this.params.startForResult) {
                // The request code 6666 is what the activity receives in onActivityResult.
                // getFragmentActivity() casts the context, which throws ClassCastException for a
                // non-FragmentActivity context.
                this.getFragmentActivity().startActivityForResult(buildIntent(), 6666);
            } else {
                this.params.context.startActivity(buildIntent());
            }
        } catch (Exception e) {
            // Swallows the Exception, and reports to statistic.
            JSONObject obj = new JSONObject();
            try {
                // The intent is built again only to read its extras for the report.
                Bundle bundle = buildIntent().getExtras();
                if (null != bundle) {
                    // Keep the access token out of the report.
                    bundle.remove("access_token");
                    obj.put("params", bundle.toString());
                }
                obj.put("package", this.params.packageName);
                obj.put("reason", e.toString());
                // Records which screen attempted the launch, by the simple class name of the
                // context.
                obj.put("entry", this.params.context.getClass().getSimpleName());

                EventReporter.report("operate.gamebox.launch_app", obj);
            } catch (JSONException je) {
                je.printStackTrace();
            }

            // If the webUrl has defined in params, and launching the app failed, then use
            // the backup url instead of.
            if (!TextUtils.isEmpty(this.params.webUrl)) {
                this.showWebFragment();
            }
        }
    }

    /**
     * show custom web fragment
     */
    private void showWebFragment() {
        // Stops a second web fragment from stacking on top of one that is already showing.
        if (CustomWebFragment.isActive()) {
            return;
        }
        if (!(this.params.context instanceof FragmentActivity)) {
            throw new IllegalArgumentException(
                    "only a FragmentActivity can use getSupportFragmentManager() method");
        }
        // Only http: and https: urls are opened. An empty url or any other scheme shows the
        // null-url toast instead.
        if (!TextUtils.isEmpty(this.params.webUrl)
                && (this.params.webUrl.startsWith("http:") || this.params.webUrl.startsWith("https:"))) {
            CustomWebFragment fragment = new CustomWebFragment();
            fragment.setLeftTitle(this.params.title);
            fragment.setUrl(this.params.webUrl);
            // The container is looked up by the resource name "framelayout", so the host
            // activity's layout must contain a view with that id.
            fragment.setContainerId(ResourceUtils.getViewId("framelayout"));
            fragment.enableBackButton();

            AccountCenterHelper.replaceFragment(this.getFragmentActivity(), fragment);
            fragment.setListener(new CustomWebCallback() {
                @Override
                public void onPageReady(CustomWebFragment fragment) {
                    super.onPageReady(fragment);
                    // Once the page reports ready, the host activity steps back once through
                    // AccountCenterHelper.
                    AccountCenterHelper.goBack(getFragmentActivity());
                }
            });

            ComplaintsJSHandler handler = new ComplaintsJSHandler();
            // The page reaches the handler under the JavaScript name "CommitComplaintsSuccess". A
            // submitted complaint then makes the host step back once.
            fragment.addJsInterface(handler, "CommitComplaintsSuccess");
            handler.setListener(new ComplaintListener() {
                @Override
                public void onComplaintSubmitted() {
                    AccountCenterHelper.goBack(getFragmentActivity());
                }
            });

        } else {
            ToastUtils.show(this.params.context, ResourceUtils.getText("m4399_ope_null_url"));
        }
    }

    /**
     * Returns the "action" query parameter, or null when the url has none. start() treats null the
     * same as empty through TextUtils.isEmpty.
     */
    private String parseAction(String url) {
        return Uri.parse(url).getQueryParameter("action");
    }

    private FragmentActivity getFragmentActivity() {
        return (FragmentActivity) this.params.context;
    }

    /**
     * Runs exactly one of four branches, then reports the entrance statistic whichever branch ran.
     */
    private void start() {
        if (!TextUtils.isEmpty(this.params.actionUrl)) {
            // A non-empty action url always replaces a package name set by setPackageName. For
            // example, a url whose query holds action=foo makes packageName "foo", and a url
            // without that parameter makes it null.
            this.params.packageName = parseAction(this.params.actionUrl);
        }

        if (!TextUtils.isEmpty(this.params.packageName)
                && AccountCenterHelper.isAppInstalled(this.params.packageName)) {
            Logger.info("mBuildParams.boxAction:" + this.params.packageName);
            launchApp();
        } else if (!TextUtils.isEmpty(this.params.webUrl)) {
            showWebFragment();
        } else if (this.params.imageRes > 0) {
            AlertDialogs.show(this.params.context, this.params.imageRes, this.params.installHint,
                    new AlertDialogs.DialogActionListener() {
                @Override
                public void onAction(boolean passed) {
                    // Only a confirmed dialog switches to the game store title and the session's
                    // game box url, then goes through the usual web fragment checks.
                    if (passed) {
                        params.title = ResourceUtils.getText("m4399_ope_game_store");
                        params.webUrl = OperateSession.getInstance().getGameBoxUrl();
                        showWebFragment();
                    }
                }
            });
        } else {
            ToastUtils.show(this.params.context, ResourceUtils.getText("m4399_ope_install_gamebox_worn"));
        }
        // statId defaults to -1, so only a value set through setStatId that is 0 or more sends an
        // event.
        if (this.params.statId > -1) {
            EventStats.reportEvent(this.params.statId);
        }
    }

    /**
     * The intent action is the resolved packageName, and the extras identify the game, client,
     * user and device.
     */
    private Intent buildIntent() {
        Intent intent = new Intent(this.params.packageName);
        // The extras carry the user's token: only the game box may receive them.
        intent.setPackage("com.m4399.gamecenter");
        OperateSession session = OperateSession.getInstance();

        // With FLAG_ACTIVITY_CLEAR_TOP, when the target activity is already in its task, the
        // activities above it are cleared instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Ids that fail to parse as integers are sent as 0.
        intent.putExtra("forums_id", StringUtils.parseInt(session.getGameInfo().getForumsId(), 0));
        intent.putExtra("game_id", StringUtils.parseInt(session.getGameInfo().getGameId(), 0));
        intent.putExtra("client_id", session.getGameInfo().getClientId());
        intent.putExtra("game_key", OperateCenter.getInstance().getConfig().getGameKey());
        intent.putExtra("circle_id", session.getGameInfo().getCircleId());
        intent.putExtra("uid", session.getUserInfo().getUid());
        intent.putExtra("access_token", session.getUserInfo().getAccessToken());
        intent.putExtra("device_id", OperateSession.getInstance().getDeviceInfo().getDeviceId());

        // Keep the access token out of the log.
        Bundle loggedExtras = intent.getExtras();
        loggedExtras.remove("access_token");
        Logger.debug("%s, %s", session.getGameInfo(), loggedExtras);
        return intent;
    }

    /**
     * Defaults are empty strings and -1, which start() reads as "not set".
     */
    private static class LaunchParams {
        /* Entrance statistic id */
        public int statId = -1;

        /* the action url have the package name and action of gambox or game */
        public String actionUrl = "";

        /* a special url for launching */
        public String webUrl = "";

        /**
         * Shown as the left title of the web fragment.
         */
        public String title = "";

        /* The image shown in the dialog that asks to install the target app. */
        public int imageRes = -1;
        /* The hints when the target app to be installed. */
        public String installHint = "";

        /* the intent action used to launch the target app */
        public String packageName = "";


        private Context context;
        /**
         * Chooses startActivityForResult over startActivity in launchApp.
         */
        private boolean startForResult = false;
    }

    public static class Builder {

        private final LaunchParams params;

        public Builder(Context context) {
            // Any Activity passes here, but the web fallback later also needs a FragmentActivity
            // and throws otherwise.
            if (!(context instanceof Activity)) {
                throw new IllegalArgumentException("only a activity can create builder:" + context);
            }

            params = new LaunchParams();
            params.context = context;
        }

        public Builder setImage(int imageRes) {
            params.imageRes = imageRes;
            return this;
        }

        public Builder setStatId(int statId) {
            params.statId = statId;
            return this;
        }

        public Builder setTitle(String title) {
            params.title = title;
            return this;
        }

        public Builder setWebUrl(String webUrl) {
            params.webUrl = webUrl;
            return this;
        }

        public Builder setPackageName(String packageName) {
            params.packageName = packageName;
            return this;
        }

        public Builder setInstallHint(String installHint) {
            params.installHint = installHint;
            return this;
        }

        public Builder setStartForResult(boolean startForResult) {
            params.startForResult = startForResult;
            return this;
        }

        /* an action url: its "action" query names the app to launch; it is also the web page when none is set */
        public Builder setData(String actionUrl) {
            params.actionUrl = actionUrl;
            // Call order matters: setWebUrl before setData keeps its url, while setData first
            // makes the action url the web url, which a later setWebUrl then replaces.
            if (TextUtils.isEmpty(params.webUrl)) {
                params.webUrl = actionUrl;
            }
            return this;
        }

        /**
         * Launching happens inside build(), so every setter must be called first. Later setters do
         * not run start() again.
         */
        public AppLauncher build() {
            AppLauncher launcher = new AppLauncher(params);
            launcher.start();
            return launcher;
        }
    }
}
