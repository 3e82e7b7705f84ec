/*
 * Shows a picture code in a RelativeLayout that switches between a progress bar and an image,
 * getting the bitmap through a PhoneBindManager. loadPicCode shows the progress bar and disables
 * the view; on success it shows the bitmap, and on failure it hides the progress bar and toasts
 * the returned info while the image stays hidden, leaving the view enabled for another try.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.control.accountcenter.PhoneBindManager;

public class PicCodeView extends RelativeLayout {
    private ProgressBar loadingBar;
    private ImageView picImage;

    /**
     * @param context 窗口上下文
     * @param attrs   属性
     */
    public PicCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    // 初始化布局，和对应的控件
    private void initView(Context context, AttributeSet attrs) {
        // With this view as the root, the layout is attached here and the call returns this view,
        // so the lookups search its children.
        View loadingView = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("m4399_ope_pic_code_loading"), this);
        loadingBar = (ProgressBar) loadingView.findViewById(ResourceUtils.getViewId("phone_bind_loading"));
        picImage = (ImageView) loadingView.findViewById(ResourceUtils.getViewId("phone_bind_pic_code_img"));
    }

    /**
     * Hides any previous image and disables the view until a result arrives.
     */
    public void showLoading() {
        setEnabled(false);
        loadingBar.setVisibility(View.VISIBLE);
        picImage.setVisibility(View.GONE);
    }

    public void hideLoading() {
        setEnabled(true);
        loadingBar.setVisibility(View.GONE);
    }

    public void showPicCode(Bitmap picBitmap) {
        setEnabled(true);
        picImage.setImageBitmap(picBitmap);
        picImage.setVisibility(View.VISIBLE);
    }

    public void loadPicCode(PhoneBindManager manager) {
        showLoading();
        manager.loadPicCode(new PhoneBindManager.PicCodeCallback() {
            @Override
            public void onPicResult(boolean isSuccess, Bitmap bitmap, String info) {
                // A null context stops the result from touching the views.
                if (getContext() == null) {
                    return;
                }

                if (isSuccess) {
                    hideLoading();
                    showPicCode(bitmap);
                } else {
                    // 加载失败：收起进度条，点击可重新加载
                    hideLoading();
                    ToastUtils.show(getContext(), info);
                }
            }
        });
    }
}
