/*
 * Runs the click captcha screen: the user taps target points on a loaded image, the layout submits
 * them, and the presenter answers with a new image, a load error or a failed verification. The
 * "fragment_url" argument is read once in onCreateView and reused for every load. A failed
 * verification for any reason other than network clears the taps and schedules refreshTask on the
 * main Handler to load a fresh captcha 800 ms later. onDestroyView removes that task and releases
 * the presenter. The attaching activity must implement CaptchaView.
 */
package cn.m4399.operate.ui.fragment.captcha;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.ActivityGuard;
import cn.m4399.operate.CaptchaView;
import cn.m4399.operate.ClickCaptchaPresenter;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.ui.widget.captcha.EasyClickCaptchaLayout;

import java.util.List;

/**
 * Fragment used to display click captcha to the users.
 */
public class EasyClickCaptchaFragment extends Fragment
        implements EasyClickCaptchaLayout.Listener, ClickCaptchaPresenter.Callback {

    private EasyClickCaptchaLayout captchaLayout;

    private ClickCaptchaPresenter presenter;
    private String fragmentUrl;
    private CaptchaView host;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment,
     * which is where refreshTask later runs.
     */
    private Handler handler;
    /**
     * Makes the next loaded image call startVerify once, then clears itself.
     */
    private boolean pendingRefresh;

    /**
     * Reloads the targets and the captcha. It runs only through the handler's delayed post after a
     * failed verification.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            captchaLayout.refreshTargets();
            presenter.loadCaptcha(fragmentUrl);
        }
    };

    public EasyClickCaptchaFragment() {
        this.handler = new Handler();
        this.pendingRefresh = false;
    }

    @Override
    public void onAttach(android.app.Activity context) {
        this.host = (CaptchaView) context;
        super.onAttach(context);
    }

    /**
     * Inflates the layout and loads the first captcha.
     */
    @SuppressWarnings("ConstantConditions")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // With an invalid activity, presenter stays null and the layout is never bound.
        if (ActivityGuard.isInvalid(getActivity())) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        Bundle args = getArguments();
        this.fragmentUrl = args.getString("fragment_url");

        View root = inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_click_captcha_fragment"),
                container, false);
        this.captchaLayout = root.findViewById(ResourceUtils.getViewId("click_captcha_layout"));
        this.captchaLayout.setListener(this);

        this.presenter = new ClickCaptchaPresenter(this);
        this.captchaLayout.showLoading();
        this.captchaLayout.refreshTargets();
        this.presenter.loadCaptcha(this.fragmentUrl);

        return root;
    }

    @Override
    public void onDestroyView() {
        if (this.presenter != null) {
            this.presenter.release();
        }
        // Removing the pending task keeps refreshTask from touching the layout after the view is
        // gone.
        this.handler.removeCallbacks(this.refreshTask);
        super.onDestroyView();
    }

    @Override
    public void onSubmit(List<Pair<Integer, Integer>> targets) {
        this.captchaLayout.showLoading();
        // Each pair holds the coordinates of one tap, passed to the presenter as the layout gave
        // them.
        this.presenter.verifyClicks(targets);
    }

    @Override
    public void onVerifyFailed(String error) {
        // The network error text, matched exactly, only toasts and hides loading. The taps stay,
        // so the user can submit again.
        if (error.equals(ResourceUtils.getText("m4399_ope_verify_network_err_text"))) {
            ToastUtils.show(this.getActivity(), error);
            this.captchaLayout.hideLoading();
        } else {
            this.captchaLayout.clearClicks();
            // Load a new captcha shortly after the clicks are cleared.
            this.handler.removeCallbacks(this.refreshTask);
            // Removing the task first means repeated failures leave only one pending reload. A
            // failure at time t loads the new captcha at t + 800 ms.
            this.handler.postDelayed(refreshTask, 800);
        }
    }

    @Override
    public void onRefresh(boolean initial) {
        this.captchaLayout.showLoading();
        this.captchaLayout.refreshTargets();
        this.presenter.loadCaptcha(this.fragmentUrl);
        // Unlike the block captcha, every refresh here sets the flag, whether initial or not.
        this.pendingRefresh = true;
    }

    @Override
    public void onClose() {
        this.captchaLayout.hideLoading();
        this.host.finishCaptcha();
    }

    @Override
    public void onImageLoaded(Bitmap image, String tips) {
        this.captchaLayout.hideLoading();
        this.captchaLayout.loadImage(image, tips);
        // The flag makes only the image after a refresh start verification. The first image,
        // loaded from onCreateView, does not.
        if (this.pendingRefresh) {
            this.pendingRefresh = false;
            this.captchaLayout.startVerify();
        }
    }

    @Override
    public void onLoadError(String error) {
        this.captchaLayout.hideLoading();
        this.captchaLayout.showRetry();
        // Retry is shown for every load error, but only the exact network error text is toasted.
        if (error.equals(ResourceUtils.getText("m4399_ope_verify_network_err_text"))) {
            ToastUtils.show(this.getActivity(), error);
        }
    }
}
