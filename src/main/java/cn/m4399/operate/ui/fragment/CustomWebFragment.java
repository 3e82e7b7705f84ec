package cn.m4399.operate.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import java.lang.reflect.Method;

import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.ActivityGuard;
import cn.m4399.operate.DeviceUtil;
import cn.m4399.operate.FileDownloader;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.control.accountcenter.AccountCenterNavigator;
import cn.m4399.operate.control.accountcenter.WechatLoginHandler;
import cn.m4399.operate.ui.widget.CommonNavView;
import cn.m4399.recharge.thirdparty.smoothprogressbar.SmoothProgressBar;

public class CustomWebFragment extends Fragment implements View.OnClickListener {

	/**
	 * Shared by all instances: set true at the end of onCreateView, cleared in onDestroyView and
	 * onDestroy, and read through isActive().
	 */
	private static boolean active;
	/**
	 * Set through enableBackButton before onCreateView. When it is false the back button view is
	 * never looked up, and showBackButtonAnimated and hideBackButton return at once.
	 */
	private boolean showBackButton = false;
    private CommonNavView navView;
	private SmoothProgressBar progressBar;
	private WebView webView = null;
	/**
	 * url wins in onCreateView; the POST path runs only when url is null and both postUrl and
	 * postData are set.
	 */
	private String leftTitle, rightText, url = null, postUrl = null;
	private CustomWebCallback listener = null;
	/**
	 * Holds an interface registered through addJsInterface before the WebView exists, so that
	 * onCreateView can attach it later.
	 */
	private String jsInterfaceName = null;
	private Object jsInterface = null;
	private String postData = null;
	private String appCachePath = null;
	/**
	 * Container whose fragment the error screen replaces; while it is zero or negative the timeout
	 * message does nothing.
	 */
	private int containerId;
	private View backButton = null;
	private boolean navCompact = false;
	/**
	 * Built with the no-argument Handler constructor, so it uses the looper of the thread that
	 * constructs the fragment. Error type 2 is shown only while an activity is attached and a
	 * container id is set.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 9527 && getActivity() != null && containerId > 0) {
				showErrorFragment(2);
			}
			return false;
		}
	});

	/**
	 * Posted with a 15000 ms delay from onPageStarted. It only sends a message, so the checks in
	 * the handler callback decide whether anything happens.
	 */
	private Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			handler.obtainMessage(9527).sendToTarget();
		}
	};
    
	/**
	 * Every download the page starts is passed to FileDownloader together with the current
	 * activity.
	 */
	private DownloadListener downloadListener = new DownloadListener() {

		@Override
		@SuppressLint("NewApi")
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
				long contentLength) {
			Logger.log("onDownloadStart:URL=" + url);

			FileDownloader.download(getActivity(), url);
		}
	};

	private WebViewClient webViewClient = new WebViewClient() {

		// With the game center package present, the URL is opened with "&from=SDK" appended and
		// loading stops. Otherwise the WebView steps back, shows a tip and opens the game box URL.
		// The progress bar is hidden in both branches because this page will not finish normally.
		private void handleScheme(WebView view, String url) {
			if (isGameCenterInstalled()) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url + "&from=SDK"));
				startActivity(intent);
				view.stopLoading();
			} else {
				if (view.canGoBack()) {
					view.goBack();
				}
				Toast.makeText(getActivity(), ResourceUtils.getString("m4399_ope_download_gamecenter_tips"), Toast.LENGTH_LONG).show();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(OperateSession.getInstance().getGameBoxUrl()));
				startActivity(intent);
			}
			hideProgressBar();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			if (listener != null) {
				listener.onLoadResource(CustomWebFragment.this, view, url);
			}
			if (url.startsWith("m4399://")) {
				handleScheme(view, url);
			}
		}

		@Override
		public void onPageFinished(final WebView view, String url) {
			Logger.log("onPageFinishedURL=" + url);
			// Finishing a page cancels the 15 s timer. A page that finishes within 15 s therefore
			// never reaches the error screen.
			view.requestFocus();
			hideProgressBar();
			if (listener != null) {
				listener.onPageFinished(CustomWebFragment.this, view, url);
			}
			cancelTimeout();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			view.getSettings().getUserAgentString();
		
			// The back arrow appears only when there is history and the new URL is not under
			// ApiUrls.HOME_URL_PREFIX.
			if (webView.canGoBack() && !isHomeUrl(url)) {
				showBackButtonAnimated();
			} else {
				hideBackButton();
			}
			if (url.startsWith("m4399://")) {
				handleScheme(view, url);
				// Returning here skips arming the timer and the listener's onPageStarted.
				return;
			}
			// Offline, the user gets a toast and the view steps back, or closes through the
			// listener when there is no history, and no timer is armed. When getActivity() is null
			// the connectivity check is skipped and the timer is armed.
			if (getActivity()!=null && !DeviceUtil.isNetworkConnected(getActivity())) {
				Toast.makeText(getActivity(), ResourceUtils.getStringId("m4399_ope_error_known"), Toast.LENGTH_LONG).show();
				if (webView.canGoBack()) {
					webView.goBack();
				} else if (listener != null) {
					listener.onClose(CustomWebFragment.this);
				}
			} else {
				handler.postDelayed(timeoutTask, 15000);	
			}
			// An sms: page start opens the system handler and steps back off the sms: entry.
			if (url.startsWith("sms:")) {
				if (canSendSms()) {
					getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					view.goBack();
				} else {
					showNoSmsToast();
				}
			}
			
			if (listener != null) {
				listener.onPageStarted(CustomWebFragment.this, view, url, favicon);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (listener != null) {
				listener.onReceivedError(CustomWebFragment.this, view, errorCode, description, failingUrl);
			}
		}

		@Override
		public void onReceivedSslError(WebView view , SslErrorHandler handler, SslError error) {
			if (listener != null) {
				listener.onReceivedSslError(CustomWebFragment.this, view, handler, error);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("m4399://")) {
				handleScheme(view, url);
				return true;
			}
			if (url!=null&&url.startsWith("sms:")) {
				if (canSendSms()) {
					getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} else {
					showNoSmsToast();
				}
				return true;
			}
			if (listener != null) {
				return listener.shouldOverrideUrlLoading(CustomWebFragment.this, view, url);
			}
			return super.shouldOverrideUrlLoading(view, url);
		}


		// getPackageInfo throws NameNotFoundException for a missing package, which leaves app_info
		// null.
		private boolean isGameCenterInstalled() {
			PackageInfo app_info = null;
			try {
				PackageManager p = getActivity().getPackageManager();
				app_info = p.getPackageInfo("com.m4399.gamecenter", 0);
			} catch (PackageManager.NameNotFoundException e) {
				// Nothing to do
			}
			if (app_info != null) {
				return true;
			}
			return false;
		}
	};

	@Override
	public void onClick(View v) {
		// View ids are resolved by name at runtime, so they cannot be used in a switch.
		int id = v.getId();
		if (id == ResourceUtils.getId("webview_go_back")) {
			if (webView.canGoBack()) {
				webView.goBack();
			}
		} else if (id == ResourceUtils.getId("webview_go_forward")) {
			if (webView.canGoForward()) {
				webView.goForward();
			}
		} else if (id == ResourceUtils.getId("webview_close")) {
			if (listener != null) {
				listener.onClose(CustomWebFragment.this);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only help pages, recognised by their left title, are reloaded on a configuration change.
		if (isHelpPage()) {
			loadPage(url);
		}
	}

	@SuppressWarnings("deprecation")
    @Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		// Hardware acceleration is requested on the host window before the fragment is created.
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		super.onCreate(savedInstanceState);

	}

	@Override
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// When ActivityGuard rejects the activity, the base Fragment returns a null view and none
		// of the fields below are set.
		if (ActivityGuard.isInvalid(getActivity()))
			return super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_fragment_webview"), container, false);

		progressBar = (SmoothProgressBar) view.findViewById(ResourceUtils.getId("smooth_progressbar"));
		webView = (WebView) view.findViewById(ResourceUtils.getId("webview_browser"));
		// The button is hidden before stepping back. onPageStarted for the previous page then
		// decides whether it shows again.
		if (showBackButton) {
			backButton = view.findViewById(ResourceUtils.getId("webview_back_btn"));
			backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backButton.clearAnimation();
                    backButton.setVisibility(View.GONE);
                    webView.goBack();
                    if (!webView.canGoBack()) {
                        hideBackButton();
                    }
                }
            });
		}

		// Simulate a held shift key so page text can be selected
		try {
			// Up to API 5 the method takes a boolean, and later it takes no arguments. If either
			// lookup or call fails, a SHIFT_LEFT key-down event is dispatched to the WebView
			// instead.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR) {
				Method method = WebView.class.getMethod("emulateShiftHeld", boolean.class);
				method.invoke(webView, false);
			} else {
				Method method = WebView.class.getMethod("emulateShiftHeld");
				method.invoke(webView);
			}
		} catch (Exception e) {
			e.printStackTrace();
			KeyEvent shiftPressEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
			shiftPressEvent.dispatch(webView, webView.getKeyDispatcherState(), webView);
		}

		WebSettings mWebSettings = webView.getSettings();
		// Appends SDK tokens to the default user agent; test builds add " Environment:Test" after
		// them.
		mWebSettings.setUserAgentString(mWebSettings.getUserAgentString() + " 4399android 4399OperateSDK");
		if (ApiUrls.TEST_ENVIRONMENT) {
			mWebSettings.setUserAgentString(mWebSettings.getUserAgentString() + " " + "Environment:Test");
		}
		mWebSettings.setJavaScriptEnabled(true);

		webView.addJavascriptInterface(jsInterface, jsInterfaceName);

		webView.addJavascriptInterface(new WechatLoginHandler(getActivity()), "javaWechatLoginSupport");

		mWebSettings.setSupportZoom(true);
		mWebSettings.setDomStorageEnabled(true);

		// LOAD_NO_CACHE makes every load go to the network instead of the HTTP cache.
		mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		mWebSettings.setUseWideViewPort(true);
           
		mWebSettings.setLoadWithOverviewMode(true);
		mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		mWebSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		// File access and the application cache are turned on only when a cache path is set.
		if (appCachePath != null) {
			mWebSettings.setAppCachePath(appCachePath);
			mWebSettings.setAllowFileAccess(true);
			mWebSettings.setAppCacheEnabled(true);
		}
		// setMixedContentMode exists from API 21, so older devices keep their default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        
		webView.setWebViewClient(webViewClient);
		webView.setDownloadListener(downloadListener);
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The WebView reports progress from 0 to 100, and the bar shows it directly.
				progressBar.setProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}

			@Override
            public void onReceivedTitle(WebView view, String title) {
                Logger.log(title);
                String error_info = OperateSession.getInstance().getContext().getResources()
                        .getString(ResourceUtils.getStringId("m4399_ope_web_error_title"));
                // A page whose title equals the error-title string resource counts as failed. The
                // view steps back, or the whole activity finishes when there is no history.
                if (error_info.equals(title)) {
                    Toast.makeText(getActivity(), ResourceUtils.getStringId("m4399_ope_error_known"), Toast.LENGTH_LONG).show();
                    if (webView.canGoBack()) {
                        webView.stopLoading();
                        webView.goBack();
                    } else {
                        getActivity().finish();
                    }
                }

            }
        });

		// Example: when setUrl was called, that URL is loaded and any postUrl/postData is ignored.
		if (url != null) {
			loadPage(url);
		} else if (postUrl != null && postData != null) {
			String postString = postData;
			// Sends postData to postUrl as the request body, then reloads.
			webView.postUrl(postUrl, org.apache.http.util.EncodingUtils.getBytes(postString, "base64"));
			webView.reload();

		}

		if (jsInterfaceName != null) {
			webView.addJavascriptInterface(jsInterface, jsInterfaceName);
		}

		initNav(view);
		active = true;
		// Right after creation the history is usually empty, so this normally hides the button.
		if (webView.canGoBack() && !isHomeUrl(url)) {
			showBackButtonAnimated();
		} else {
			hideBackButton();
		}
		webView.setVisibility(View.VISIBLE);
		return view;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		// CookieSyncManager.createInstance must run before getInstance. CookieManager is a
		// process-wide singleton, so this clears cookies for every WebView in the app.
		CookieSyncManager.createInstance(getActivity());
		CookieSyncManager.getInstance().startSync();
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeSessionCookie();
		cookieManager.removeAllCookie();
		active = false;
		hideBackButton();
		// Cancelling here keeps a pending timeout from opening the error screen after destruction.
		cancelTimeout();
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDetach();
		// The WebView is stopped and destroyed with the view; a later openUrl or getSettings would
		// then act on a destroyed instance.
		if (webView != null) {
			webView.stopLoading();
			webView.destroy();
		}
		hideProgressBar();
		active = false;
	}

	/**
	 * The error fragment receives this fragment as its content fragment, plus the error type and
	 * the container id. commitAllowingStateLoss lets a late timeout replace the fragment even
	 * after the activity has saved its state, where commit would throw.
	 */
	private void showErrorFragment(int errorType) {
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		NetworkFragment networkFragment = new NetworkFragment();
		networkFragment.setContentFragment(this);
		Bundle bundle = new Bundle();
		bundle.putInt("error_type", errorType);
		bundle.putString("nav_title", ResourceUtils.getString("m4399_ope_back"));
		bundle.putString("nav_right", ResourceUtils.getString("m4399_ope_usercenter_back_to_game"));
		bundle.putInt("container_id", containerId);
		networkFragment.setArguments(bundle);
		ft.replace(containerId, networkFragment);
		ft.commitAllowingStateLoss();
	}

	private void hideProgressBar() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	private void loadPage(String url) {
		webView.loadUrl(url);
	}

	private boolean canSendSms() {
		// A non-empty subscriber id from DeviceUtil is the only check made before handing an sms:
		// link to the system.
		return !StringUtils.isEmpty(DeviceUtil.getSubscriberId(getActivity()));
	}

	public static boolean isActive() {
		return active;
	}

	private boolean isHelpPage() {
		// A null title is never a help page. Otherwise the title must equal one of three string
		// resources exactly.
		if (leftTitle == null)
			return false;
		return leftTitle.equals(ResourceUtils.getString("m4399_ope_common_problems")) ||
		leftTitle.equals(ResourceUtils.getString("m4399_ope_feedback")) ||
		leftTitle.equals(ResourceUtils.getString("m4399_ope_coupon_how_to_get"));
	}

	private void cancelTimeout() {
		handler.removeCallbacks(timeoutTask);
		// removeCallbacksAndMessages(null) also drops a timeout message already sent but not yet
		// handled.
		handler.removeCallbacksAndMessages(null);
	}

	private void showNoSmsToast() {
		Toast.makeText(getActivity(), ResourceUtils.getString("m4399_ope_have_no_sms"), Toast.LENGTH_LONG).show();
	}

	private void showBackButtonAnimated() {
		if (!showBackButton) {
			return;
		}
		if (backButton != null) {
			backButton.setVisibility(View.VISIBLE);
			Animation anim = createBackAnimation();
			backButton.startAnimation(anim);
		}
	}

	public void setLeftTitle(String left) {
		leftTitle = left;
		// Before the view exists only the field is stored, and initNav applies it later.
		if (navView != null) {
			navView.setLeftText(left);
		}
	}

	public void enableBackButton() {
		showBackButton = true;
	}

	private Animation createBackAnimation() {
		// After a 1.5 s delay the button fades from full to half opacity over 1 s, and fillAfter
		// keeps it at half.
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.5f);
		anim.setFillAfter(true);
		anim.setDuration(1000);
		anim.setStartOffset(1500);
		return anim;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	private void initNav(View view) {
		navView = (CommonNavView) view.findViewById(ResourceUtils.getId("webview_nav"));
		// A null title becomes "", and an empty right text falls back to the back-to-game string.
		if (leftTitle == null) {
			leftTitle = "";
		}
		navView.setLeftText(leftTitle);
		if (navCompact) {
			navView.compact();
		}
		navView.setRightButton(TextUtils.isEmpty(rightText) ? ResourceUtils
				.getString("m4399_ope_usercenter_back_to_game") : rightText);
		navView.setINavListener(new CommonNavView.NavListener() {
			@Override
			public void onClickLeft() {
				if (listener != null) {
					listener.onClose(CustomWebFragment.this);
				}
			}

			@Override
			public void onClickRight() {
				// Finishing the activity happens only when a listener is set.
				if (listener != null) {
					listener.onClose(CustomWebFragment.this);
					getActivity().finish();
				}
			}
		});
		// The customer service icon appears only on help pages whose game info carries a non-empty
		// customer service value.
		if (isHelpPage() && !TextUtils.isEmpty(OperateSession.getInstance().getGameInfo().getCustomerService())) {
			showCustomerService(view);
		}
	}

	private boolean isHomeUrl(String url) {
		// Empty or null URLs are never home URLs, so back navigation from them can show the arrow.
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		return url.startsWith(ApiUrls.HOME_URL_PREFIX);
	}

	public void goBackOrClose() {
		// When there is no history, closing goes through the listener, which must be set by then.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			listener.onClose(CustomWebFragment.this);
		}
	}

	private void showCustomerService(View view) {
		ImageView customerServiceImgView = (ImageView) view.findViewById(ResourceUtils.getId("customerServiceImg"));
		customerServiceImgView.setVisibility(View.VISIBLE);
		customerServiceImgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AccountCenterNavigator.openAccountCenter(getActivity());
			}
		});
	}

	public void hideBackButton() {
		if (!showBackButton) {
			return;
		}
		if (backButton != null) {
			backButton.clearAnimation();
			backButton.setVisibility(View.GONE);
		}
	}

	public void setRightText(String right) {
		rightText = right;
	}

    public void openUrl(String url) {
        this.url = url;
        // Before onCreateView only the URL is stored, and onCreateView loads it then.
        if (webView != null) {
            loadPage(url);
        }
    }

	public void setNavCompact(boolean navCompact) {
		this.navCompact = navCompact;
	}

	public void setListener(CustomWebCallback listener) {
		this.listener = listener;
	}

	public WebSettings getSettings() {
		// Valid only after onCreateView has assigned webView.
		return webView.getSettings();
	}

	@SuppressLint("JavascriptInterface")
	public void addJsInterface(Object jsInterface, String jsInterName) {
		// Before the WebView exists only one pending interface is kept, so a second call replaces
		// the first.
		if (webView != null) {
			webView.addJavascriptInterface(jsInterface, jsInterName);
		} else {
			this.jsInterfaceName = jsInterName;
			this.jsInterface = jsInterface;
		}
	}
	
	public void setContainerId(int id) {
		// Must be positive for the timeout to show the error fragment.
		this.containerId = id;
	}
}
