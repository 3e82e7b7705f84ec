/*
 * Runs the slide-block captcha screen: the layout reports user gestures (slide, refresh, close),
 * the presenter reports results (image, error, failure), and this fragment moves the layout
 * between loading, image and retry states. onCreateView reads the "fragment_url" argument, wires
 * both sides and starts the first load, and every later load reuses that url. The attaching
 * activity must implement CaptchaView, which is told to finish when the user closes. The
 * pendingRefresh flag carries an initial refresh over to the next loaded image.
 */
package cn.m4399.operate.ui.fragment.captcha;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.ActivityGuard;
import cn.m4399.operate.BlockCaptchaPresenter;
import cn.m4399.operate.CaptchaView;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.ui.widget.captcha.CaptchaImage;
import cn.m4399.operate.ui.widget.captcha.EasyBlockCaptchaLayout;

/**
 * Fragment used to display block captcha to the users.
 */
public class EasyBlockCaptchaFragment extends Fragment
        implements EasyBlockCaptchaLayout.Listener, BlockCaptchaPresenter.Callback {

    private EasyBlockCaptchaLayout captchaLayout;

    private BlockCaptchaPresenter presenter;
    private String fragmentUrl;
    private CaptchaView host;
    /**
     * Set by a refresh flagged as initial, and cleared by the next loaded image, which then plays
     * the success animation once.
     */
    private boolean pendingRefresh = false;

    @Override
    public void onAttach(android.app.Activity context) {
        // The cast throws ClassCastException unless the activity implements CaptchaView.
        this.host = (CaptchaView) context;
        super.onAttach(context);
    }

    /**
     * Inflates the layout and loads the first captcha.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // With an invalid activity, nothing is bound and presenter stays null, which onDestroyView
        // checks before releasing it.
        if (ActivityGuard.isInvalid(getActivity())) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        Bundle args = getArguments();
        // Arguments must be set before the fragment is shown, or getString fails on a null bundle.
        this.fragmentUrl = args.getString("fragment_url");

        View root = inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_block_captcha_fragment"),
                container, false);
        this.captchaLayout = root.findViewById(ResourceUtils.getViewId("block_captcha_layout"));
        this.captchaLayout.setListener(this);

        this.presenter = new BlockCaptchaPresenter(this);
        this.captchaLayout.showLoading();
        this.captchaLayout.resetView();
        this.presenter.load(this.fragmentUrl);

        return root;
    }

    @Override
    public void onDestroyView() {
        if (this.presenter != null) {
            this.presenter.release();
        }
        super.onDestroyView();
    }

    @Override
    public void onSlide(int offset) {
        this.captchaLayout.showLoading();
        // The slide offset goes to the presenter unchanged, and the answer arrives through
        // onImageLoaded, onError or onFailure.
        this.presenter.verify(offset);
    }

    @Override
    public void onRefresh(boolean initial) {
        this.captchaLayout.showLoading();
        this.captchaLayout.resetView();
        this.presenter.load(this.fragmentUrl);
        // A non-initial refresh only reloads, without the success animation.
        if (initial) {
            this.pendingRefresh = true;
        }
    }

    @Override
    public void onClose() {
        this.captchaLayout.hideLoading();
        this.host.finishCaptcha();
    }

    @Override
    public void onImageLoaded(CaptchaImage image) {
        this.captchaLayout.hideLoading();
        this.captchaLayout.showImage(image);
        if (this.pendingRefresh) {
            this.pendingRefresh = false;
            this.captchaLayout.animateSuccess();
        }
    }

    @Override
    public void onError(String error) {
        this.captchaLayout.hideLoading();
        this.captchaLayout.showRetry();
        // The error is compared by exact text with the network error string, and only that message
        // is toasted. The retry view is shown in every case.
        if (error.equals(ResourceUtils.getText("m4399_ope_verify_network_err_text"))) {
            ToastUtils.show(this.getActivity(), error);
        }
    }

    @Override
    public void onFailure(String error) {
        // A network failure hides loading and disables retry. Any other failure enables retry and
        // leaves the loading state as it is.
        if (error.equals(ResourceUtils.getText("m4399_ope_verify_network_err_text"))) {
            ToastUtils.show(this.getActivity(), error);
            this.captchaLayout.hideLoading();
            this.captchaLayout.setRetryEnabled(false);
        } else {
            this.captchaLayout.setRetryEnabled(true);
        }
    }
}
