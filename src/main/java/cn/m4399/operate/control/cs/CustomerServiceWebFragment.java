/*
 * Hosts the customer-service web page in a WebView next to a native question box, and connects the
 * two in both directions. onCreateView inflates the layout and wires the WebView, nav bar, input
 * box and back key; the page loads at the end of initWebView. Native code drives the page by
 * loading javascript: URLs (editorInputStatus, editorRenderData, editorScrollToBottom). The page
 * calls back through the object registered as "android", which hands each request to a Handler for
 * UI work. When not landscape, a global layout listener on the window's decor view measures the
 * soft keyboard, scrolls the question bar above it and records keyboardShown, which touches on the
 * WebView read to dismiss it.
 */
package cn.m4399.operate.control.cs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import cn.m4399.operate.ActivityGuard;
import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.BackHandler;
import cn.m4399.operate.FileDownloader;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.TextWatcherAdapter;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.control.accountcenter.AccountCenterHelper;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.fragment.AbsErrorLayoutFragment;
import cn.m4399.operate.ui.widget.CommonNavView;
import cn.m4399.operate.ui.widget.WapDialog;
import cn.m4399.recharge.thirdparty.smoothprogressbar.SmoothProgressBar;

/**
 * 客服页面
 */
public class CustomerServiceWebFragment extends AbsErrorLayoutFragment implements View.OnTouchListener {
    /**
     * Assigned in initWebView; every javascript: call from the input box, send button and layout
     * listener goes through it.
     */
    private WebView webView;
    /**
     * Native question box; its text goes to the page on send, and the JS bridge focuses it when
     * the page asks for input.
     */
    private EditText questionEdit;
    /**
     * Created once by getLayoutListener and kept so onDestroy can unregister the same instance.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Set only when not landscape; onDestroy clears it after unregistering, and the listener
     * returns early while it is null.
     */
    private View decorView;
    /**
     * True while the last layout pass measured a keyboard height above zero; onTouch reads it.
     */
    private boolean keyboardShown;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Locks portrait for this screen unless the activity is landscape; onDestroy restores the
        // configured orientation under the same check.
        if (!ActivityGuard.isLandscape(getActivity())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_fragment_customer_service"), container, false);

        // Looked up before initWebView, because the JS bridge object is built around this EditText
        // there.
        questionEdit = (EditText) rootView.findViewById(ResourceUtils.getId("m4399_ope_id_edt_question"));

        initWebView();
        initNavBar();
        initInput();

        setBackListener();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // restore the orientation
        if (!ActivityGuard.isLandscape(getActivity())) {
            // Puts back the orientation from the SDK config, undoing the portrait lock from
            // onCreate.
            getActivity().setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        }

        super.onDestroy();

        // The listener was registered only when initInput set decorView, so both must be non-null
        // before removal; below Jelly Bean only the older-named removal method exists.
        if (decorView != null && layoutListener != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                decorView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            } else {
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
            // Nulling here also makes any layout callback that still arrives return without
            // touching views.
            decorView = null;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false below lets the WebView still handle the touch; a tap only closes the
        // keyboard when one is showing.
        if (keyboardShown) {
            hideKeyboard();
        }
        return false;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) questionEdit.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(questionEdit.getWindowToken(), 0);
        }

        // Moves the caret back to the start of the scrolling box once the keyboard is dismissed.
        questionEdit.setSelection(0);
    }

    private void setBackListener() {
        // Skipped when ActivityGuard reports the activity is not alive; the cast requires the host
        // to be a CommonActivity.
        if (!ActivityGuard.isAlive(getActivity())) {
            return;
        }

        ((CommonActivity) getActivity()).setBackHandler(new BackHandler() {
            @Override
            public void back() {
                // The hardware back key follows the same path as the nav bar's left button.
                goBack();
            }
        });
    }

    private void initNavBar() {
        CommonNavView nav = (CommonNavView) rootView.findViewById(ResourceUtils.getId("m4399_ope_id_nav"));
        nav.applyDefaultStyle();
        nav.setLeftText(ResourceUtils.getString("m4399_ope_customer_service_web_title"));
        nav.setINavListener(new CommonNavView.NavListener() {
            @Override
            public void onClickLeft() {
                goBack();
            }

            @Override
            public void onClickRight() {
            }
        });
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "ClickableViewAccessibility"})
    private void initWebView() {
        final OperateSession session = OperateSession.getInstance();

        // The same URL is reused by the error layout's retry button.
        final String url = session.getGameInfo().getCustomerServiceUrl();
        SmoothProgressBar progressBar = (SmoothProgressBar) rootView.findViewById(
                ResourceUtils.getId("m4399_ope_id_progress")
        );

        webView = (WebView) rootView.findViewById(ResourceUtils.getId("m4399_ope_id_wv"));
        webView.setOnTouchListener(this);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // add game and user info to UA
        String oUa = settings.getUserAgentString();
        // Appends the user's state and the game key to the default agent, giving "<default agent>
        // State/<state> GameKey/<key>", so the page can read them from each request.
        String curUa = oUa + " State/" + session.getUserInfo().getState()
                + " GameKey/" + session.getGameInfo().getGameKey();
        settings.setUserAgentString(curUa);

        // Page scripts reach the bridge as window.android; it is built here on the thread running
        // onCreateView, so its Handler binds to that looper.
        webView.addJavascriptInterface(new CustomerServiceJsInterface(questionEdit), "android");

        // hand downloads over to FileDownloader
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                // Downloads started by the page go to FileDownloader instead of the WebView.
                FileDownloader.download(session.getContext(), url);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On a load error the error layout appears with a retry that reloads the original
                // URL and hides the layout; the WebView is switched to a blank page so its own
                // error page is not left showing.
                showErrorLayout(false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.loadUrl(url);
                        hideErrorLayout();
                    }
                });
                view.loadUrl("about:blank");
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar stays visible below 100 and is hidden once loading reaches 100.
                progressBar.setVisibility(newProgress > 99 ? View.GONE : View.VISIBLE);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                String wrongTitle = session.getContext().getResources()
                        .getString(ResourceUtils.getStringId("m4399_ope_web_error_title"));
                // A page whose title equals the configured error title triggers a toast; other
                // titles are ignored.
                if (wrongTitle.equals(title)) {
                    ToastUtils.show(session.getContext(), ResourceUtils.getString("m4399_ope_error_known"));
                }
            }
        });

        // Loads only after the clients, agent string and bridge are in place, so the first page
        // already sees them.
        webView.loadUrl(url);
    }

    private void goBack() {
        // Walks back through page history first; only with no history left does the activity
        // receive the back press.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            if (!ActivityGuard.isAlive(getActivity())) {
                return;
            }

            getActivity().onBackPressed();
        }
    }

    private void initInput() {
        final TextView sendButton = (TextView) rootView.findViewById(ResourceUtils.getId("m4399_ope_id_tv_send"));

        questionEdit.setMovementMethod(ScrollingMovementMethod.getInstance());
        questionEdit.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // Send is enabled only when the trimmed text is non-empty, so "   " keeps it
                // disabled; every change also notifies the page through editorInputStatus.
                sendButton.setEnabled(!TextUtils.isEmpty(questionEdit.getText().toString().trim()));
                webView.loadUrl("javascript:window.editorInputStatus();");
            }
        });

        // Keyboard tracking is set up only when not landscape, which is why onDestroy checks
        // decorView before removing it.
        if (!ActivityGuard.isLandscape(getActivity())) {
            decorView = getActivity().getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                    getLayoutListener(rootView.findViewById(ResourceUtils.getId("m4399_ope_ll_question")))
            );
        }

        // JSONObject.quote escapes quotes, backslashes and line breaks, so a question such as He
        // said "hi" reaches the page as the literal "He said \"hi\"".
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pass the text as a quoted JS string literal
                webView.loadUrl("javascript:window.editorRenderData("
                        + JSONObject.quote(questionEdit.getText().toString()) + ");");
                // Clearing fires afterTextChanged again, which disables send and notifies the
                // page.
                questionEdit.setText("");
                hideKeyboard();
            }
        });
    }

    private void showKeyboard(EditText editText) {
        // Focusability is forced on first because requestFocus fails on a view that is not
        // focusable; the caret moves to the end before the keyboard opens.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.setSelection(editText.length());
        InputMethodManager imm = (InputMethodManager) editText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, 0);
        }
    }

    private ViewTreeObserver.OnGlobalLayoutListener getLayoutListener(final View targetView) {
        // Built once and cached, so the instance added in initInput is the one removed in
        // onDestroy.
        if (layoutListener == null) {
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (decorView == null) {
                        //There might be a situation of exit
                        return;
                    }

                    Rect rect = new Rect();
                    decorView.getWindowVisibleDisplayFrame(rect);

                    int screenHeight = decorView.getContext().getResources().getDisplayMetrics().heightPixels;
                    // Keyboard height is screen height minus the visible frame's bottom: with a
                    // 1920-pixel screen and the frame ending at 1200, the bar scrolls up by 720
                    // and keyboardShown becomes true; with the frame back at 1920 the result is 0,
                    // the scroll resets and keyboardShown turns false.
                    int keyboardHeight = screenHeight - rect.bottom;

                    // Posted so the page scrolls after the current layout pass has finished.
                    targetView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:window.editorScrollToBottom(0);");
                        }
                    });
                    targetView.scrollTo(0, keyboardHeight);

                    keyboardShown = keyboardHeight > 0;
                }
            };
        }

        return layoutListener;
    }

    /**
     * Bridge methods run on the WebView's JavaScript thread, so each one only posts a Message; the
     * Handler below, bound to the looper of the thread that built this object, does the UI work.
     */
    public class CustomerServiceJsInterface {
        private EditText editText;
        /**
         * Holds the most recent Message; each bridge call builds a fresh one before sending.
         */
        private Message message;
        private Handler handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Codes: 0 focuses the question box, 1 opens feedback, 2 finishes the activity, 3
                // opens msg.obj in a WapDialog, 4 dials msg.obj. Every case that touches the
                // activity checks it first, since the message may arrive after the screen has
                // closed.
                switch (msg.what) {
                    case 2: // back to game
                        if (!ActivityGuard.isAlive(getActivity())) {
                            return;
                        }
                        getActivity().finish();
                        break;
                    case 0: // input question
                        showKeyboard(editText);
                        break;
                    case 3: // start page
                        if (!ActivityGuard.isAlive(getActivity())) {
                            return;
                        }
                        WapDialog wapDialog = new WapDialog(getActivity(), (String) msg.obj);
                        wapDialog.show();
                        break;
                    case 4: // make phone
                        if (!ActivityGuard.isAlive(getActivity())) {
                            return;
                        }
                        // ACTION_DIAL only opens the dialer with the number filled in, for
                        // instance "tel:" plus "123"; no call is placed.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + msg.obj));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;
                    case 1: // start feedback
                        if (!ActivityGuard.isAlive(getActivity())) {
                            return;
                        }

                        // The link arrives asynchronously, so the activity is checked again inside
                        // the callback before the dialog opens.
                        AccountCenterHelper.requestLink(getActivity(),
                                ApiUrls.FEEDBACK_URL, ApiUrls.FEEDBACK_TAG,
                                new AccountCenterHelper.LinkCallback() {
                                    @Override
                                    public void onLink(String url, String html) {
                                        if (!ActivityGuard.isAlive(getActivity())) {
                                            return;
                                        }

                                        // Adds the question tab and SDK version, giving
                                        // "<link>?tab=question&sdk_version=<version>".
                                        String feedbackUrl = url + "?tab=question&sdk_version="
                                                + OperateSession.getInstance().getSdkVersion();
                                        WapDialog feedbackDialog = new WapDialog(
                                                getActivity(), feedbackUrl,
                                                ResourceUtils.getString("m4399_ope_feedback")
                                        );
                                        feedbackDialog.show();
                                    }
                                }
                        );
                        break;
                }
            }
        };

        public CustomerServiceJsInterface(EditText editText) {
            this.editText = editText;
        }

        /**
         * Called from the page as window.android.backToGame(); the activity finishes on the
         * Handler's thread.
         */
        @JavascriptInterface
        public void backToGame() {
            message = new Message();
            message.what = 2;
            handler.sendMessage(message);
        }

        @JavascriptInterface
        public void inputQuestion() {
            message = new Message();
            message.what = 0;
            handler.sendMessage(message);
        }

        /**
         * The number is passed unchanged into the tel: URI built in the Handler.
         */
        @JavascriptInterface
        public void makePhone(String phone) {
            message = new Message();
            message.what = 4;
            message.obj = phone;
            handler.sendMessage(message);
        }

        /**
         * The URL opens inside a WapDialog rather than in this WebView.
         */
        @JavascriptInterface
        public void startPage(String url) {
            message = new Message();
            message.what = 3;
            message.obj = url;
            handler.sendMessage(message);
        }

        @JavascriptInterface
        public void startFeedback() {
            message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    }
}
