/*
 * Builds a themed dialog from a parameter object that a Builder fills with texts, buttons, custom
 * views, size and listeners. The Builder's create supplies a default layout and theme, then hands
 * the params to the constructor. The constructor also inflates a detached set of default title and
 * message views. In onCreate the dialog layout is installed, its title and content containers are
 * looked up, and setupViews fills the title, then the content, then the buttons from params.
 * Default views are moved out of the detached set into those containers only when they are used.
 */
package cn.m4399.common.control;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.ResourceUtils;

public class BaseDialog extends Dialog {
    /**
     * Shared with the Builder that created this dialog; it is read only during onCreate and setup.
     */
    protected BuildParams params;
    /**
     * Both areas stay null until onCreate looks them up, so setTitle and setMessage called before
     * the dialog is created do nothing.
     */
    protected FrameLayout titleArea;
    protected FrameLayout contentArea;
    /**
     * Never attached to the dialog window; it only holds the default section views until one of
     * them is moved into an area.
     */
    protected LinearLayout rootView;

    protected BaseDialog(Context context, BuildParams params) {
        super(context, params.themeId);
        this.params = params;

        // Default sections, moved into the dialog areas on demand
        rootView = (LinearLayout) LayoutInflater.from(context).inflate(
                ResourceUtils.layout("m4399_com_base_dialog_default_sections"), null, false);

        // BuildParams.cancelable defaults to false, so unless the Builder set it, back presses and
        // outside touches do not cancel the dialog.
        setCancelable(this.params.cancelable);
    }

    /**
     * The default message view can be moved only once: after the first successful call it is no
     * longer inside rootView, findViewById returns null, and later calls change nothing.
     */
    public void setMessage(CharSequence message) {
        TextView originMessage = (TextView) rootView.findViewById(getResourceId("base_dialog_default_content"));
        if (message != null && originMessage != null && contentArea != null) {
            originMessage.setText(message);
            // The view must leave rootView first, because Android refuses to add a view that still
            // has a parent.
            rootView.removeView(originMessage);
            contentArea.addView(originMessage);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // As with setMessage, only the first successful call moves the title view, and later calls
        // find nothing in rootView.
        TextView originTitle = (TextView) rootView.findViewById(getResourceId("base_dialog_default_title"));
        if (title != null && originTitle != null && titleArea != null) {
            originTitle.setText(title);
            rootView.removeView(originTitle);
            titleArea.addView(originTitle);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The inflated layout is installed only when a content size is set; otherwise
        // setContentView inflates layoutId again.
        LinearLayout customLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(params.layoutId, null,
                false);

        // Custom content size
        if (params.contentSize != null) {
            // first is the width and second the height, in pixels, so Pair(600, 400) gives 600 by
            // 400.
            setContentView(customLayout,
                    new ViewGroup.LayoutParams(params.contentSize.first, params.contentSize.second));
        } else {
            // Add custom layout
            setContentView(params.layoutId);
        }

        // These lookups must come after setContentView because both areas live in the dialog
        // layout; the id names must match the layout resource exactly.
        titleArea = (FrameLayout) findViewById(getResourceId("base_dialog_title_erea"));
        contentArea = (FrameLayout) findViewById(getResourceId("base_dialog_main_content"));

        setupViews();
    }

    protected void setupViews() {
        // Without params, nothing is configured and the layout shows as inflated.
        if (null == params)
            return;

        // The title comes first because setupTitleArea may hide the title area and separator
        // before the content and buttons are set up.
        setupTitleArea();
        setupCustomContent();
        setupButtons();

        if (params.dismissListener != null) {
            setOnDismissListener(params.dismissListener);
        }
    }

    private void setupTitleArea() {

        // A custom title view wins over title text; with neither, the title area and separator are
        // hidden.
        if (this.params.customTitleView != null) {
            titleArea.addView(this.params.customTitleView);
        } else if (this.params.titleText != null) {
            // The dismissable variant uses a title row whose close button dismisses the dialog,
            // instead of the plain default title.
            if (this.params.dismissableTitle) {
                LinearLayout titleLayout = (LinearLayout) rootView
                        .findViewById(getResourceId("base_dialog_dismissable_title"));
                TextView title = (TextView) titleLayout.findViewById(getResourceId("tv_title"));
                title.setText(params.titleText);
                ImageButton ib = (ImageButton) titleLayout.findViewById(getResourceId("iv_dismiss"));
                ib.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
                rootView.removeView(titleLayout);
                titleArea.addView(titleLayout);
            } else {
                setTitle(this.params.titleText);
            }
        } else {
            titleArea.setVisibility(View.GONE);

            ImageView separator = (ImageView) findViewById(getResourceId("base_dialog_separator"));
            if (separator != null) {
                separator.setVisibility(View.GONE);
            }
        }
    }

    private void setupCustomContent() {
        // A custom view wins over the message; a null message leaves the content area empty
        // because setMessage ignores null.
        if (this.params.customView != null) {
            contentArea.addView(this.params.customView);
        } else {
            setMessage(this.params.message);
        }
    }

    private void setupButtons() {
        // A button is shown whenever its text is non-null; without a listener it shows but does
        // nothing when clicked, not even dismiss.
        final boolean hasPositiveButton = this.params.positiveText != null;
        final boolean hasNegativeButton = this.params.negativeText != null;

        Button rightBtn = (Button) findViewById(getResourceId("base_dialog_right_btn"));
        if (rightBtn != null) {
            if (hasPositiveButton) {
                rightBtn.setText(this.params.positiveText);
                if (this.params.positiveListener != null) {
                    rightBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // BUTTON_RIGHT is 1.
                            params.positiveListener.onClick(BaseDialog.this, BUTTON_RIGHT);
                        }
                    });
                }
            } else {
                rightBtn.setVisibility(View.GONE);
            }
        }

        Button leftBtn = (Button) findViewById(getResourceId("base_dialog_left_btn"));
        if (leftBtn != null) {
            if (hasNegativeButton) {
                leftBtn.setText(this.params.negativeText);
                if (this.params.negativeListener != null) {
                    leftBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // BUTTON_LEFT is BUTTON_RIGHT - 1, so listeners receive 0 here.
                            params.negativeListener.onClick(BaseDialog.this, BUTTON_LEFT);
                        }
                    });
                }
            } else {
                leftBtn.setVisibility(View.GONE);
            }
        }

        // Remove buttons container when no buttons.
        if (!hasNegativeButton && !hasPositiveButton) {
            LinearLayout linearLayoutBtnsContainer = (LinearLayout) findViewById(
                    getResourceId("base_dialog_ll_btns_container"));
            if (linearLayoutBtnsContainer != null) {
                linearLayoutBtnsContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Plain holder of everything the Builder collected; a null field means that feature is off,
     * and zero ids are replaced with defaults in create.
     */
    private static class BuildParams {
        public Context context;

        // basic
        public int themeId;
        public int layoutId;
        public CharSequence titleText;
        public CharSequence message;
        public CharSequence positiveText;
        public CharSequence negativeText;
        public boolean dismissableTitle;

        // advanced
        public View customTitleView;
        public View customView;
        public boolean cancelable;
        public OnClickListener positiveListener;
        public OnClickListener negativeListener;
        /**
         * Null leaves the dialog at the size its layout XML gives it.
         */
        public Pair<Integer, Integer> contentSize;
        public OnDismissListener dismissListener;

        public BuildParams(Context context) {
            this.context = context;
        }

        @Override
        public String toString() {
            // Only a subset of the fields is printed.
            return "BuildParams [mCancelable=" + this.cancelable + ", mTitleText=" + this.titleText + ", mMessage="
                    + this.message + ", mPositiveButtonText=" + this.positiveText + ", mNegativeButtonText="
                    + this.negativeText + "]";
        }
    }

    public static class Builder {
        public BuildParams params;

        public Builder(Context context) {
            // Any non-Activity context is rejected here, before params exist.
            if (!(context instanceof Activity)) {
                throw new IllegalArgumentException("Only Activity context can be used to create BaseDialog");
            }

            params = new BuildParams(context);
        }

        public Builder setThemeId(int themeId) {
            params.themeId = themeId;
            return this;
        }

        public Builder setTitle(CharSequence titleText) {
            params.titleText = titleText;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            params.message = message;
            return this;
        }

        public Builder setContentSize(Pair<Integer, Integer> contentSize) {
            params.contentSize = contentSize;
            return this;
        }

        public Builder setPositiveButton(CharSequence positiveText, OnClickListener positiveListener) {
            params.positiveText = positiveText;
            params.positiveListener = positiveListener;
            return this;
        }

        public Builder setNegativeButton(CharSequence negativeText, OnClickListener negativeListener) {
            params.negativeText = negativeText;
            params.negativeListener = negativeListener;
            return this;
        }

        /**
         * Writes the same titleText field as setTitle, so whichever of the two is called last
         * decides the text.
         */
        public Builder setDismissableTitle(CharSequence title, boolean dismissable) {
            params.titleText = title;
            params.dismissableTitle = dismissable;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            params.cancelable = cancelable;
            return this;
        }

        // advanced
        public Builder setCustomView(View customView) {
            params.customView = customView;
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener listener) {
            params.dismissListener = listener;
            return this;
        }

        public BaseDialog create() {
            // Missing ids, that is zero or negative, fall back to the default dialog layout and
            // style, looked up by name.
            if (params.layoutId <= 0) {
                params.layoutId = ResourceUtils.layout("m4399_com_base_dialog");
            }
            if (params.themeId <= 0) {
                params.themeId = ResourceUtils.style("m4399BaseDialogStyle");
            }

            // Each call makes a new dialog, but all dialogs from one Builder share the same params
            // object.
            return new BaseDialog(params.context, params);
        }
    }

    /**
     * Ids are resolved by resource name at runtime through ResourceUtils.
     */
    private int getResourceId(String name) {
        return ResourceUtils.id(name);
    }

    private static final int BUTTON_RIGHT = 1;
    private static final int BUTTON_LEFT = BUTTON_RIGHT - 1;
}
