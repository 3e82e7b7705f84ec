/*
 * Shows a health-reminder dialog that cannot be cancelled and takes all its text, click handlers
 * and touch forwarding from a Builder passed to the constructor. onCreate picks one of two layouts
 * by whether a subtitle is set. fillContent then copies each non-empty Builder field into its
 * view, makes that view visible and wires any listeners given. Touch events go to the Builder's
 * controller before normal handling. Every window focus change re-applies the window width, which
 * depends on the same subtitle test and, when a subtitle is set, on the configured screen
 * orientation.
 */
package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.control.anti.AntiAddictionController;
import cn.m4399.operate.ResourceUtils;

/**
 * 健康提示对话框
 */
public class PreventAddictionDialog extends Dialog {

    /**
     * onCreate, fillContent, onTouchEvent and updateWindowWidth all read this, so it must be
     * non-null before the dialog is shown.
     */
    private Builder builder;

    public PreventAddictionDialog(Context context, Builder builder) {
        // The theme is looked up by name at runtime. The second constructor lets the caller give a
        // theme id instead.
        super(context, ResourceUtils.getStyleId("m4399PreventAddictionDialogTheme"));
        this.builder = builder;
    }

    public PreventAddictionDialog(Context context, int theme, Builder builder) {
        super(context, theme);
        this.builder = builder;
    }

    /**
     * Runs only after setContentView, and either layout may be loaded, so every id looked up here
     * must exist in both. An optional view keeps the visibility the layout gives it unless its
     * text is non-empty, in which case the text is set and the view shown.
     */
    private void fillContent() {
        AlignTextView ttvTitle = (AlignTextView) findViewById(ResourceUtils
                .getViewId("m4399_ope_id_tv_title_content"));
        // Styling is applied before the empty check, so the title view gets gray colour, line
        // spacing 4 and size 14 even when no title is set.
        styleText(ttvTitle, ResourceUtils.getColorId("m4399_ope_bind_label_gray"), 4, 14);
        if (!TextUtils.isEmpty(builder.title)) {
            ttvTitle.setText(builder.title);
            ttvTitle.setVisibility(View.VISIBLE);
        }

        AlignTextView ttvSubtitle = (AlignTextView) findViewById(ResourceUtils
                .getViewId("m4399_ope_id_tv_sub_content"));
        ttvSubtitle.setPaddingVertical(8.0F);
        ttvSubtitle.setPaddingHorizontal(8.0F);
        styleText(ttvSubtitle, ResourceUtils.getColorId("m4399_ope_bind_label_gray_888888"), 3, 12);
        if (!TextUtils.isEmpty(builder.subTitle)) {
            ttvSubtitle.setText(builder.subTitle);
            ttvSubtitle.setVisibility(View.VISIBLE);
        }


        // The detail text goes into this TextView, but visibility is switched on the enclosing
        // detail container, which is also the view setDetailListener makes clickable.
        TextView tvDetail = (TextView) findViewById(ResourceUtils.getViewId("m4399_ope_id_tv_detail"));
        if (!TextUtils.isEmpty(builder.detail)) {
            tvDetail.setText(builder.detail);
            findViewById(ResourceUtils.getViewId("m4399_ope_id_ll_detail")).setVisibility(View.VISIBLE);
        }
        TextView tvNegative = (TextView) findViewById(ResourceUtils.getViewId(
                "m4399_ope_id_tv_negative"));
        // setHtmlText parses the label as HTML, so markup in a button label is rendered rather
        // than shown literally.
        setHtmlText(tvNegative, builder.negativeText);

        TextView tvPositive = (TextView) findViewById(ResourceUtils.getViewId("m4399_ope_id_tv_positive"));
        setHtmlText(tvPositive, builder.positiveText);

        // The divider shows only when both labels are non-empty. For example, negative "" and
        // positive "OK" hides the divider.
        findViewById(ResourceUtils.getViewId("m4399_ope_id_view_line")).setVisibility(
                TextUtils.isEmpty(builder.negativeText) ||
                        TextUtils.isEmpty(builder.positiveText) ?
                        View.GONE : View.VISIBLE);

        // With a single button, both buttons take the drawable rounded along the bottom. With two,
        // they take the left and right drawables.
        tvNegative.setBackgroundResource(TextUtils.isEmpty(builder.negativeText) ||
                TextUtils.isEmpty(builder.positiveText) ? ResourceUtils.getDrawableId(
                "m4399_ope_dialog_btn_bg_bottom_radius") : ResourceUtils.getDrawableId("m4399_ope_dialog_btn_bg_left"));
        tvPositive.setBackgroundResource(TextUtils.isEmpty(builder.negativeText) ||
                TextUtils.isEmpty(builder.positiveText) ? ResourceUtils.getDrawableId(
                "m4399_ope_dialog_btn_bg_bottom_radius") : ResourceUtils.getDrawableId("m4399_ope_dialog_btn_bg_right"));

        // A null listener leaves that view with no click handler. Because back and outside touches
        // cannot cancel this dialog, it closes only through code such as a listener that dismisses
        // it.
        setNegativeListener(builder.negativeListener);
        setPositiveListener(builder.positiveListener);
        setDetailListener(builder.detailListener);

    }

    private void setNegativeListener(final View.OnClickListener listener) {
        if (listener != null) {
            TextView tvNegative = (TextView) findViewById(
                    ResourceUtils.getViewId("m4399_ope_id_tv_negative"));
            tvNegative.setOnClickListener(listener);
        }
    }

    private void setPositiveListener(final View.OnClickListener listener) {
        if (listener != null) {
            TextView tvPositive = (TextView) findViewById(
                    ResourceUtils.getViewId("m4399_ope_id_tv_positive"));
            tvPositive.setOnClickListener(listener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both outside touches and the back key are disabled.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // This subtitle test also decides the window width in updateWindowWidth, so the layout and
        // the width always change together.
        if (!TextUtils.isEmpty(builder.subTitle)) {
            setContentView(
                    ResourceUtils.getLayoutId("m4399_ope_dialog_prevent_addiction"));
        } else {
            setContentView(ResourceUtils.getLayoutId("m4399_ope_dialog_prevent_addiction_rec"));
        }
        fillContent();
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // The event is forwarded without being consumed, and the return value still comes from the
        // default dialog handling.
        if (builder.controller != null) {
            builder.controller.handleTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The width is recomputed on every focus change, whether focus is gained or lost.
        updateWindowWidth();
    }

    private void updateWindowWidth() {
        if (getWindow() != null) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            if (!TextUtils.isEmpty(builder.subTitle)) {
                // 竖屏方向 (1, 7) 使用窄宽度
                if (OperateCenter.getInstance().getConfig().getOrientation() == 1
                        || OperateCenter.getInstance().getConfig().getOrientation() == 7) {
                    lp.width = OperateSession.getInstance().getContext().getResources().
                            getDimensionPixelSize(ResourceUtils.getIdentifier("m4399_ope_dialog_width_304", "dimen"));
                } else {
                    lp.width = OperateSession.getInstance().getContext().getResources().
                            getDimensionPixelSize(ResourceUtils.getIdentifier("m4399_ope_dialog_width_403", "dimen"));
                }
            } else {
                // Without a subtitle, the width is one fixed dimension whatever the orientation.
                lp.width = OperateSession.getInstance().getContext().getResources().
                        getDimensionPixelSize(ResourceUtils.getIdentifier("m4399_ope_verify_dialog_width_dimen", "dimen"));
            }
            // Only the width is fixed; the height wraps the content of whichever layout was
            // loaded.
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(lp);
        }
    }

    private void styleText(AlignTextView text, int resId, int space, int size) {
        // The colour is resolved through the session's context rather than the dialog's own
        // context.
        text.setTextColor(OperateSession.getInstance().getContext().getResources().getColor(resId));
        text.setLineSpacing(space);
        text.setTextSize(size);
    }

    /**
     * Null or empty content leaves the view untouched, so it keeps the visibility set in the
     * layout.
     */
    private void setHtmlText(TextView textView, String content) {
        if (!TextUtils.isEmpty(content)) {
            textView.setText(Html.fromHtml(content));
            textView.setVisibility(View.VISIBLE);
        }
    }

    private void setDetailListener(final View.OnClickListener listener) {
        if (listener != null) {
            View llDetail = findViewById(
                    ResourceUtils.getViewId("m4399_ope_id_ll_detail"));
            llDetail.setOnClickListener(listener);
        }
    }

    /**
     * A plain holder with chained setters that return this. It has no build method; the filled
     * Builder is passed to the dialog constructor.
     */
    public static final class Builder {

        private String title;
        private String subTitle;
        private String detail;

        private String negativeText;
        private String positiveText;

        private View.OnClickListener detailListener;
        private View.OnClickListener negativeListener;
        private View.OnClickListener positiveListener;

        /**
         * Optional. When it is null, touch events are not forwarded.
         */
        private AntiAddictionController controller;

        public Builder setController(AntiAddictionController controller) {
            this.controller = controller;
            return this;
        }

        public Builder setDetail(String detail) {
            this.detail = detail;
            return this;
        }

        public Builder setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder setSubTitle(String subTitle) {
            this.subTitle = subTitle;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDetailListener(View.OnClickListener detailListener) {
            this.detailListener = detailListener;
            return this;
        }

        public Builder setNegativeListener(View.OnClickListener negativeListener) {
            this.negativeListener = negativeListener;
            return this;
        }

        public Builder setPositiveListener(View.OnClickListener positiveListener) {
            this.positiveListener = positiveListener;
            return this;
        }
    }
}
