/*
 * Drives the SDK's login screen by picking one of three routes: handing off to an installed OAuth
 * app, a non-password login flow, or a web login page in a fragment. onCreate chooses the route.
 * Each route ends in LoginUrlHandler.onSSOLoginSuccess or in finishWithResult, which reports the
 * code to LoginController and closes the activity. The web route keeps shared state in loginUrl
 * and backupUrl: startLogin sets them, initWebView loads them, and the error callback switches
 * once from the main URL to the backup. A 60-second timer, restarted on each page start, reports a
 * URL when loading stalls on it.
 */
package cn.m4399.operate.ui.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.control.accountcenter.LoginUrlHandler;
import cn.m4399.operate.control.accountcenter.LoginController;
import cn.m4399.operate.control.accountcenter.LoginErrorListener;
import cn.m4399.operate.control.onekey.api.AccountCandidate;
import cn.m4399.operate.control.onekey.api.AccountNegotiation;
import cn.m4399.operate.control.onekey.api.LoginNonPassword;
import cn.m4399.operate.control.onekey.api.LoginUiModel;
import cn.m4399.operate.control.onekey.api.OnLoginFinishedListener;
import cn.m4399.operate.control.onekey.api.OnResultListener;
import cn.m4399.operate.control.onekey.api.User;
import cn.m4399.operate.control.onekey.wo.WoPrivacyContentActivity;
import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.GameInfo;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.PreferenceHelper;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.fragment.NetworkFragment;
import cn.m4399.operate.ui.fragment.CustomWebCallback;
import cn.m4399.operate.ui.widget.AccountSelectDialog;
import cn.m4399.operate.ActivityGuard;
import cn.m4399.operate.LoginErrors;
import cn.m4399.operate.EventReporter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivity implements
        AccountNegotiation, OnLoginFinishedListener {
    /**
     * Receives intercepted URLs, JS calls and SSO results. It is created in onCreate before any
     * route can call it.
     */
    private LoginUrlHandler urlHandler;
    /**
     * Set by startLogin just before initWebView. onReceivedError overwrites it with backupUrl, so
     * after one switch the two are equal and no further reload happens.
     */
    private String loginUrl;
    private String backupUrl;
    /**
     * Held only so the failure reports in onCreate and onActivityResult can include the extras
     * sent to the OAuth app. It stays null on the web and non-password routes.
     */
    private Intent oauthIntent;
    private CustomWebFragment webFragment;
    /**
     * Replaced on every page start; onDestroy cancels the last one.
     */
    private CountDownTimer interceptTimer;

    /**
     * Routes page events from the login WebView. Intercept-prefixed URLs go to urlHandler instead
     * of loading. Load errors fall back to the backup URL.
     */
    private CustomWebCallback webListener = new CustomWebCallback() {
        @Override
        public void onPageStarted(CustomWebFragment fragment, WebView view,
                final String url, Bitmap icon) {
            // Cancelling the previous timer makes only the latest page start able to fire. For
            // example, pages start at 0 s and 20 s; the first timer is cancelled at 20 s, and a
            // report fires at 80 s only if no page starts in between.
            if (interceptTimer != null) {
                interceptTimer.cancel();
            }
            interceptTimer = new CountDownTimer(60000L, 1000L) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // Skipped once the activity is finishing, so a login that ends mid-load
                    // reports nothing.
                    if (!isFinishing()) {
                        JSONObject params = new JSONObject();
                        try {
                            params.put("url", url);
                            EventReporter.report("login.web.intercept_url",
                                    params);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        interceptTimer.cancel();
                    }

                }
            };
            interceptTimer.start();
            // An intercepted URL is handed over and super is skipped, so the fragment's own
            // page-start handling does not run for it. The timer has already been started at this
            // point.
            if (url.startsWith(ApiUrls.INTERCEPT_PREFIX)) {
                urlHandler.interceptUrl(url);
                return;
            }
            super.onPageStarted(fragment, view, url, icon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(CustomWebFragment fragment,
                WebView webView, String url) {
            // Returning true stops the WebView from navigating, so the handler alone acts on
            // intercept-prefixed URLs.
            if (url.startsWith(ApiUrls.INTERCEPT_PREFIX)) {
                urlHandler.interceptUrl(url);
                return true;
            }
            return super.shouldOverrideUrlLoading(fragment, webView, url);
        }

        @Override
        public void onPageFinished(CustomWebFragment fragment, WebView webView,
                String url) {
            super.onPageFinished(fragment, webView, url);
        }

        @Override
        public void onReceivedError(CustomWebFragment fragment, WebView view,
                int errorCode, String description, String failingUrl) {
            super.onReceivedError(fragment, view, errorCode, description,
                    failingUrl);
            // Only a failed proxy connection shows the network error screen. Every error,
            // including that one, still tries the backup URL below.
            if (description.equals("net::ERR_PROXY_CONNECTION_FAILED")) {
                showNetworkError();
            }
            // On the first error loginUrl differs from backupUrl, so the backup is loaded and
            // loginUrl becomes equal to it. Any later error finds them equal and stops, which
            // prevents a reload loop. When startLogin's HEAD check failed, both URLs are already
            // equal and no retry happens.
            if (!loginUrl.equals(backupUrl)) {
                loginUrl = backupUrl;
                view.loadUrl(backupUrl);
            }

        }

        private void showNetworkError() {
            // Swaps the web fragment out of the container for a NetworkFragment. The
            // NetworkFragment keeps webFragment as its content fragment and is given the same
            // container id in its arguments.
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            NetworkFragment networkFragment = new NetworkFragment();
            networkFragment.setContentFragment(webFragment);
            Bundle bundle = new Bundle();
            bundle.putInt("error_type", 3);
            bundle.putString("nav_title",
                    ResourceUtils.getString("m4399_ope_activation_get"));
            bundle.putInt("container_id",
                    ResourceUtils.getId("framelayout"));
            networkFragment
                    .setArguments(bundle);
            transaction.replace(ResourceUtils.getId("framelayout"),
                    networkFragment);
            transaction.commitAllowingStateLoss();

        }

        @Override
        public void onClose(CustomWebFragment fragment) {
            // Closing the page from the web UI ends the login with result code 18.
            finishWithResult(18);
        }
    };

    /**
     * Handles the reply from the OAuth app launched with request code 0. Cancelled, missing data
     * and unknown result codes all end with result code 18. Every failure except a cancel is
     * reported with the sent extras and the status code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_CANCELED) {
            finishWithResult(18);
        } else if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // Only the keys are logged; the values carry the refresh token
                Logger.debug(data.getExtras().keySet().toString());
                Logger.debug(data.toString());
                // The refresh token, account type and udid come from the OAuth app. They are used
                // only when device info exists.
                String refreshToken = data.getStringExtra("refresh_token");
                String loginType = data.getStringExtra("account_type");
                String udid = data.getStringExtra("udid");
                Logger.verbose("%s", udid);
                // Without device info there is nowhere to store the udid, so login ends with code
                // 18 and is reported.
                if (OperateSession.getInstance().getDeviceInfo() == null) {
                    Logger.verbose("%s", "getDeviceInfo() == null");
                    finishWithResult(18);
                    JSONObject msg = new JSONObject();
                    try {
                        if (oauthIntent != null && oauthIntent.getExtras()!= null){
                            msg.put("params", oauthIntent.getExtras().toString());
                        }
                        RequestParams params = new RequestParams();
                        params.put("statusCode", resultCode);
                        msg.put("response", params.toString());
                        EventReporter.report("login.auth.refresh_token",
                                msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    OperateSession.getInstance().getDeviceInfo().setUdid(udid);
                    String uid = "";
                    if (data.hasExtra("uid")) {
                        try {
                            // Reading the extra untyped accepts any stored type. A long 12345
                            // becomes "12345", and a string passes through as is. If the untyped
                            // read throws, the long read is used, with 0 as default. The uid stays
                            // an empty string when the extra is absent.
                            uid = String.valueOf(data.getExtras().get("uid"));

                        } catch (Exception e) {
                            uid = String.valueOf(data.getLongExtra("uid", 0));
                        }
                    }

                    // The false flag marks this SSO success as coming from the OAuth app.
                    // onLoginFinished passes true for the non-password route.
                    urlHandler.onSSOLoginSuccess(refreshToken, uid, loginType,
                            false);
                }


            } else {
                JSONObject msg = new JSONObject();
                try {
                    if (oauthIntent != null && oauthIntent.getExtras()!= null){
                        msg.put("params", oauthIntent.getExtras().toString());
                    }
                    RequestParams params = new RequestParams();
                    params.put("statusCode", resultCode);
                    msg.put("response", params.toString());
                    EventReporter.report("login.auth.refresh_token",
                            msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Logger.error("RESULT_DATA:NULL");

                finishWithResult(18);
            }
        } else {
            JSONObject msg = new JSONObject();
            try {
                if (oauthIntent != null && oauthIntent.getExtras()!= null){
                    msg.put("params", oauthIntent.getExtras().toString());
                }
                RequestParams params = new RequestParams();
                params.put("statusCode", resultCode);
                msg.put("response", params.toString());
                EventReporter.report("login.auth.refresh_token",
                        msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Logger.error("RESULT_CODE:OTHER");

            finishWithResult(18);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With ActivityGuard enabled, the orientation comes from the "device" preferences. An
        // empty value means landscape, otherwise the stored string is parsed as an int constant.
        // ResourceUtils is also initialized on this branch. Otherwise the config's login
        // orientation is used.
        if (ActivityGuard.isEnabled()){
            PreferenceHelper shareHelper = new PreferenceHelper(
                    LoginActivity.this, "device");
            String screenOrientation = shareHelper.getString("screen_orientation");
            setRequestedOrientation(TextUtils.isEmpty(screenOrientation)? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: Integer.parseInt(screenOrientation));
            ResourceUtils.init(LoginActivity.this);

        }else {
            setRequestedOrientation(OperateCenter.getInstance().getConfig().getLoginOrientation());
        }

        urlHandler = new LoginUrlHandler(this);
        // The OAuth route needs game info with OAuth enabled and the action resolving to the fixed
        // game-center package.
        boolean canBox = isOauthAppInstalled();
        if (canBox) {
            try {
                // Nothing is drawn on this route because no content view is set, and the
                // translucent fullscreen theme leaves the activity invisible while the OAuth app
                // is in front.
                setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                GameInfo gameInfo = OperateSession.getInstance().getGameInfo();
                String gameKey = OperateCenter.getInstance().getConfig().getGameKey();
                String channel = OperateSession.getInstance().getGameInfo().getChannel();

                oauthIntent = new Intent("com.m4399.gamecenter.action.OAUTH");
                oauthIntent
                        .setPackage("com.m4399.gamecenter");

                oauthIntent.putExtra("client_id", gameInfo.getClientId());
                // A game id that does not convert to an int is sent as 0.
                oauthIntent.putExtra("game_id", StringUtils.toInt(gameInfo.getGameId(), 0));
                oauthIntent.putExtra("device_id", OperateSession.getInstance()
                        .getDeviceInfo().getDeviceId());
                oauthIntent.putExtra("game_key", gameKey);
                oauthIntent.putExtra("channel", channel);

                Logger.verbose("Gamebox oauth2 params: %s", oauthIntent.toString());

                // Request code 0 is what onActivityResult receives. It does not check the request
                // code.
                startActivityForResult(oauthIntent, 0);
            } catch (Exception e) {
                // Any failure while building or launching the intent is reported with its extras,
                // package and reason, then login ends with code 18.
                JSONObject msg = new JSONObject();
                try {
                    Bundle bundle = oauthIntent.getExtras();
                    if (bundle != null) {
                        msg.put("params", bundle.toString());
                    }
                    msg.put("package", oauthIntent.getPackage());
                    msg.put("reason", e.toString());
                    EventReporter.report("login.auth.launch_app", msg);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                e.printStackTrace();
                finishWithResult(18);
            }
        } else {

            // The flag is saved by onLoginFinished when the non-password flow returns 102. After
            // that, later launches go straight to the web login.
            if (OperateSession.getInstance().getBoolean("LOGIN_TYPE_WAP", false)) {
                Logger.debug("quick login test 4 LOGIN_TYPE_WAP state :" + (true));
                startLogin(true, null);
            } else {
                Logger.debug("quick login test 4 LOGIN_TYPE_WAP state :" + (false));
                    startNonPasswordLogin();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending timer so its report cannot fire after the activity is gone.
        if (interceptTimer != null) {
            interceptTimer.cancel();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to the web fragment, which moves back in history or closes; closing
        // ends through onClose with code 18. Before the fragment exists, back does nothing here.
        // False is returned for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webFragment != null) {
                webFragment.goBackOrClose();
            }
        }
        return false;
    }

    /**
     * Result of the non-password flow. Code 0 with a valid user completes SSO with the user's
     * token and uid, a fixed login-type string and the true flag. Code 0 without a valid user, and
     * any code not listed, ends through showError. 80200 ends with code 18. 102 switches to web
     * login and remembers that choice.
     */
    @Override
    public void onLoginFinished(long code, String message, User user) {
        if (code == 0) {
            if (user == null || !user.isValid()) {
                showError(message);
            } else {
                urlHandler.onSSOLoginSuccess(user.refreshToken(),
                        user.uid(), "4399", true);
            }
        } else if (code == 80200) {
            finishWithResult(18);
        } else if (code == 102) {
            OperateSession.getInstance().saveBoolean("LOGIN_TYPE_WAP", true);
            startLogin(true, null);
        } else {

            showError(message);

        }
    }

    /**
     * Lets the user choose among several candidate accounts. Cancelling the dialog ends login with
     * code 18. The choice itself is handled inside AccountSelectDialog.
     */
    @Override
    public void onMultiAccount(String text,
            List<AccountCandidate> accountCandidates) {
        final AccountSelectDialog dialog = new AccountSelectDialog(LoginActivity.this, text, accountCandidates, new
                DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finishWithResult(18);

            }
        });
        dialog.show();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * True only when game info exists, OAuth is enabled and the action resolves to the expected
     * package. If no app handles the action, resolveActivity gives null; a different resolving
     * package, such as a system chooser when several apps match, also gives false.
     */
    private boolean isOauthAppInstalled() {
        GameInfo gameInfo = OperateSession.getInstance().getGameInfo();
        if (gameInfo == null || !OperateSession.getInstance().getGameInfo().isOauthEnabled()) {
            return false;
        } else {
            Intent oauthIntent = new Intent("com.m4399.gamecenter.action.OAUTH");

            ComponentName componentName = oauthIntent.resolveActivity(getPackageManager());
            if (componentName != null) {
                String packageName = componentName.getPackageName();
                if ("com.m4399.gamecenter".equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the web login screen. loginUrl and backupUrl must be set first, because they are
     * passed to the handler and loadUrl here. The fragment is committed with
     * commitAllowingStateLoss, so it is added even if state was already saved.
     */
    private void initWebView() {
        setContentView(ResourceUtils.getLayout("m4399_ope_activity_login"));
        webFragment = new CustomWebFragment();

        webFragment.setLeftTitle(ResourceUtils.getString("m4399_ope_login_title"));
        webFragment.setNavCompact(true);
        webFragment.setContainerId(ResourceUtils.getId("framelayout"));
        webFragment.setRightText(ResourceUtils.getString("m4399_ope_back"));

        urlHandler.setUrl(loginUrl, backupUrl);
        // A load failure reported by the handler is logged with the URL, the WebView user agent
        // and the error body. The activity then finishes directly, without calling
        // finishWithResult, and the error text is shown as a toast.
        urlHandler.setListener(new LoginErrorListener() {

            @Override
            public void onLoginError(String errorResponse) {
                JSONObject msg = new JSONObject();
                try {
                    msg.put("url", loginUrl);
                    RequestParams params = new RequestParams();
                    if (webFragment.getSettings() != null && webFragment.getSettings().getUserAgentString() != null) {
                        params.put("ua", webFragment.getSettings().getUserAgentString());
                    }
                    if (errorResponse != null) {
                        params.put("errorResponse", errorResponse);
                    }
                    msg.put("response", params.toString());
                    EventReporter.report("login.web.load_url",
                            msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LoginActivity.this.finish();
                Toast.makeText(LoginActivity.this, errorResponse, Toast
                        .LENGTH_LONG).show();

            }
        });
        // Page scripts reach urlHandler through the LoginNativeInterface name. It must be added
        // before openUrl so the first page already sees it.
        webFragment.addJsInterface(urlHandler, "LoginNativeInterface");
        webFragment.setListener(webListener);
        webFragment.openUrl(loginUrl);
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.add(ResourceUtils.getId("framelayout"), webFragment);
        transaction.commitAllowingStateLoss();

    }

    /**
     * The message is stored under 22, the same key as the result code passed on, so it travels
     * with that code.
     */
    private void showError(String errorDesc) {
        LoginErrors.messages.put(22,
                errorDesc);
        finishWithResult(22);

    }

    private void startNonPasswordLogin() {
        // The capability check decides the route. Any non-zero code falls back to the web login
        // with the URLs from the launching intent. Code 0 opens the non-password UI with three
        // extra buttons.
        LoginNonPassword.canSupport(new OnResultListener() {
            @Override
            public void onResult(long code, String msg) {

                Logger.info("When LoginNonPassword supported: " + LoginNonPassword.getPreLoginStatus());
                Logger.debug("quick login test 4 LOGIN_TYPE_WAP code :" + code);
                if (code != 0) {
                    startLogin(true, null);
                } else {

                    LoginUiModel uiModel = new LoginUiModel().extendView(
                            new LoginUiModel.ExtendViewHolder(ResourceUtils.getId("m4399_ope_id_tv_other_login"),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The other-login button uses the phone URLs checked
                                            // by a HEAD request. The view is passed so its hosting
                                            // activity can be closed once the web page is set up.
                                            startLogin(false, view);
                                        }
                                    }),
                            new LoginUiModel.ExtendViewHolder(ResourceUtils.getId("m4399_ope_id_tv_account_login"),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            startLogin(true, view);
                                        }
                                    }),
                            //自定义第三个按钮
                            new LoginUiModel.ExtendViewHolder(ResourceUtils.getId("m4399_ope_id_tv_agreement"),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Opens the privacy page. The URL is taken from a text
                                            // resource and passed under the key that
                                            // WoPrivacyContentActivity reads.
                                            Intent intent = new Intent(
                                                    LoginActivity.this,
                                                    WoPrivacyContentActivity.class);
                                            intent.putExtra(
                                                    "WoPrivacyContentActivity.KEY_PRIVACY_URL",
                                                    ResourceUtils
                                                            .getText("m4399_login_privacy_protocol_4399"));
                                            startActivity(intent);
                                        }
                                    }));
                    // This activity serves as the context, the account negotiation for multiple
                    // accounts and the finish listener.
                    LoginNonPassword.login(LoginActivity.this, LoginActivity
                            .this, LoginActivity.this, uiModel);
                }
            }
        });
    }

    /**
     * Closes the activity that hosts the clicked view, for example the non-password screen. Calls
     * from onCreate or onLoginFinished pass null, and nothing is closed.
     */
    private void finishHostActivity(View v) {
        if (v != null) {
            if (v.getContext() != null) {

                if (v.getContext() instanceof Activity) {
                    ((Activity) v.getContext()).finish();
                }
            }
        }
    }

    /**
     * When isLocal is true, the URLs come from the launching intent's login_url and backup_url
     * extras. Otherwise the phone URLs from the session are checked first. v must be non-null on
     * that branch because its context hosts the progress dialog; the only caller passing false is
     * a click handler with its view.
     */
    private void startLogin(boolean isLocal, View v) {
        if (isLocal) {
            loginUrl = getIntent().getStringExtra("login_url");
            backupUrl = getIntent().getStringExtra("backup_url");
            initWebView();
            finishHostActivity(v);

        } else {
            final String gid = OperateSession.getInstance().getLoginUrlPhone();
            final String defaultUrl = OperateSession.getInstance()
                    .getLoginUrlBackupPhone();
            FtnnProgressDialog progressDialog = FtnnProgressDialog.showProgress(v.getContext(),
                    ResourceUtils.getString("m4399_ope_loading_page"));
            // A HEAD request probes the main phone URL on ports 80 and 443. onFinish runs after
            // both success and failure, so the progress dialog is always dismissed.
            new AsyncHttpClient(false, 80, 443)
                    .head(gid, new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                            // The main URL answered, so it loads first and the backup stays
                            // available for onReceivedError.
                            loginUrl = gid;
                            backupUrl = defaultUrl;
                            initWebView();
                            finishHostActivity(v);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] responseBody, Throwable error) {
                            // Setting both URLs to the backup means the page loads the backup at
                            // once, and onReceivedError will not retry. The report records the
                            // probed URL, the status code and the backup used.
                            loginUrl = defaultUrl;
                            backupUrl = defaultUrl;
                            initWebView();
                            JSONObject msg = new JSONObject();
                            try {
                                msg.put("url", gid);
                                RequestParams params = new RequestParams();
                                params.put("statusCode", statusCode);
                                if (defaultUrl != null) {
                                    params.put("errorResponse", defaultUrl);
                                }
                                msg.put("response", params.toString());
                                EventReporter.report("login.web.validate_main",
                                        msg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            finishHostActivity(v);
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            progressDialog.dismiss();
                        }
                    });
        }
    }

    /**
     * The single exit for failed or cancelled logins. The code is passed to LoginController with a
     * false flag and no data before the activity finishes.
     */
    private void finishWithResult(int resultCode) {
        LoginController.handleLoginResult(false, resultCode, null, this);
        finish();
    }

}
