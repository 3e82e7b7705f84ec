/*
 * Builds a two-button alert whose content comes from a swappable layout. Callers fill a Params
 * object through Builder, which starts from a default layout and theme. create() hands those
 * Params to the dialog, and onCreate then inflates the layout and applies the optional corner
 * radius, the message, both buttons and any extra view click listeners, skipping views the layout
 * lacks. Once the dialog is created, showLoading and hideLoading toggle the loading view and
 * whether the bound buttons are enabled.
 */
package cn.m4399.operate.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.ResourceUtils;

/**
 * 通用的两按钮提示框。布局默认为 m4399_ope_common_alert_dialog，子类或调用方可换布局，
 * 布局中可含：消息 m4399_ope_id_alert_message，按钮 m4399_ope_id_alert_positive / m4399_ope_id_alert_negative，
 * 加载中 m4399_ope_id_alert_loading。
 */
public class CommonAlertDialog extends AlertDialog {
    /**
     * The constructor reads only themeId and cancelable; every other field is read in onCreate, so
     * edits made to this object before the first show still take effect.
     */
    protected Params params;
    /**
     * Null until onCreate binds them, or when the layout has no such view; setLoading checks for
     * null.
     */
    private TextView positiveView;
    private TextView negativeView;

    public CommonAlertDialog(Context context, Params params) {
        super(context, params.themeId);
        this.params = params;
        setCancelable(params.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(params.layoutId);

        // A radius of zero or less, the default, keeps the layout's own background. Otherwise the
        // layout root gets a white shape with rounded corners, and the window background turns
        // transparent so it does not fill in behind the corners.
        if (params.radius > 0) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setCornerRadius(params.radius);
            ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0).setBackgroundDrawable(background);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView messageView = (TextView) findViewById(ResourceUtils.getId("m4399_ope_id_alert_message"));
        if (messageView != null && params.message != null) {
            messageView.setText(params.message);
        }
        positiveView = bindButton("m4399_ope_id_alert_positive", params.positiveText, params.positiveListener,
                DialogInterface.BUTTON_POSITIVE);
        negativeView = bindButton("m4399_ope_id_alert_negative", params.negativeText, params.negativeListener,
                DialogInterface.BUTTON_NEGATIVE);

        // Keys are view ids given to setViewClickListener; ids not found in this layout are
        // ignored. This loop runs after the buttons are bound, so a listener registered for a
        // button's id replaces the one bindButton set.
        for (int i = 0; i < params.clickListeners.size(); i++) {
            View view = findViewById(params.clickListeners.keyAt(i));
            if (view != null) {
                view.setOnClickListener(params.clickListeners.valueAt(i));
            }
        }
    }

    /**
     * Returns null when the layout lacks the view. A null text hides the button but still returns
     * it, so setLoading can still toggle it. On click, a non-null listener gets this dialog and
     * which (BUTTON_POSITIVE or BUTTON_NEGATIVE), and the dialog stays open unless that listener
     * dismisses it; with no listener the click only dismisses.
     */
    private TextView bindButton(String idName, CharSequence text, final DialogInterface.OnClickListener listener,
                                final int which) {
        TextView button = (TextView) findViewById(ResourceUtils.getId(idName));
        if (button == null) {
            return null;
        }
        if (text == null) {
            button.setVisibility(View.GONE);
            return button;
        }
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(CommonAlertDialog.this, which);
                } else {
                    dismiss();
                }
            }
        });
        return button;
    }

    /**
     * 显示加载中，按钮不可点
     */
    public void showLoading() {
        setLoading(true);
    }

    public void hideLoading() {
        setLoading(false);
    }

    /**
     * The loading view is looked up on every call. Disabled buttons take no clicks while loading;
     * hideLoading re-enables both, and a hidden button stays hidden.
     */
    private void setLoading(boolean loading) {
        View loadingView = findViewById(ResourceUtils.getId("m4399_ope_id_alert_loading"));
        if (loadingView != null) {
            loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        if (positiveView != null) {
            positiveView.setEnabled(!loading);
        }
        if (negativeView != null) {
            negativeView.setEnabled(!loading);
        }
    }

    /**
     * radius 0 means square corners, cancelable defaults to true, and a second put for the same
     * view id in clickListeners replaces the first.
     */
    public static class Params {
        public Context context;
        public int themeId;
        public int layoutId;
        public float radius;
        public boolean cancelable = true;
        public CharSequence message;
        public CharSequence positiveText;
        public CharSequence negativeText;
        public DialogInterface.OnClickListener positiveListener;
        public DialogInterface.OnClickListener negativeListener;
        public SparseArray<View.OnClickListener> clickListeners = new SparseArray<View.OnClickListener>();

        public Params(Context context) {
            this.context = context;
        }
    }

    public static class Builder {
        protected Params params;

        public Builder(Context context) {
            params = new Params(context);
            params.layoutId = ResourceUtils.getLayoutId("m4399_ope_common_alert_dialog");
            params.themeId = ResourceUtils.getStyleId("m4399BaseDialogStyle");
        }

        public Builder setMessage(CharSequence message) {
            params.message = message;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            params.positiveText = text;
            params.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            params.negativeText = text;
            params.negativeListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            params.cancelable = cancelable;
            return this;
        }

        public Builder setRadius(float radius) {
            params.radius = radius;
            return this;
        }

        public Builder setTheme(int themeId) {
            params.themeId = themeId;
            return this;
        }

        public Builder setLayout(int layoutId) {
            params.layoutId = layoutId;
            return this;
        }

        public Builder setViewClickListener(int viewId, View.OnClickListener listener) {
            params.clickListeners.put(viewId, listener);
            return this;
        }

        /**
         * Subclass builders can override this to return a subclass dialog built from the same
         * Params; create() only delegates here.
         */
        protected CommonAlertDialog createDialog() {
            return new CommonAlertDialog(params.context, params);
        }

        public CommonAlertDialog create() {
            return createDialog();
        }
    }
}
