/*
 * A bar that shows a spinning loading icon, then either a styled balance or a tappable refresh
 * prompt in the same spot. initView inflates the layout, adds the icon and a hidden value TextView
 * to the content frame, and starts the animation. showValueText stops the icon and reveals the
 * text. inquireBalance goes through queryBalance, which shows the prefix and suffix labels, then
 * fetchBalance posts uid, token and game_union through HttpTask. A success shows the balance
 * before the callback runs; BalanceCallback then either shows the balance or switches to refresh
 * mode. Tapping refresh brings the spinner back and runs the listener.
 */
package cn.m4399.recharge.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.HttpTask;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.BalanceRequest;
import cn.m4399.operate.Logger;
import cn.m4399.operate.StringUtils;
import com.loopj.android.http.RequestParams;

/**
 * 查询条，用于查询并展示游币余额
 */
public class InquiryBar extends FrameLayout {
    /**
     * Built in code at 12dp square and added to the content frame before the value view.
     */
    private ImageView loadingIcon;
    private Animation loadingAnim;
    /**
     * Created hidden in initValueView; showValueText is what makes it visible.
     */
    private TextView valueView;
    private TextView prefixView;
    private TextView suffixView;

    private FrameLayout contentLayout;

    public InquiryBar(Context context) {
        super(context);
        initView(context);
    }

    public InquiryBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public InquiryBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * No-op when the inflated layout has no prefix view.
     */
    public void setInquiryPrefix(String text) {
        if (prefixView != null) {
            prefixView.setVisibility(VISIBLE);
            prefixView.setText(text);
        }
    }

    public void setInquirySuffix(String text) {
        if (suffixView != null) {
            suffixView.setVisibility(VISIBLE);
            suffixView.setText(text);
        }
    }

    /**
     * 设置刷新样式
     */
    public void setRefreshText(final RefreshListener refreshListener) {

        // 刷新样式
        CharacterStyle[] refreshStyle = new CharacterStyle[]{new ForegroundColorSpan(-33001)};
        // The localized refresh string is the argument and "%1s" the template, so the whole
        // message goes through formatStyled with the span array, the same way setYoubiText styles
        // a balance.
        SpannableStringBuilder refreshMsg = StringUtils.formatStyled(ResourceUtils.getString("m4399_rec_inquiry_refresh"), "%1s", refreshStyle);

        // 刷新时隐藏左右提示
        if (prefixView != null) {
            // Hidden here; queryBalance shows them again on the next inquiry.
            prefixView.setVisibility(View.GONE);
        }
        if (suffixView != null) {
            suffixView.setVisibility(View.GONE);
        }

        showValueText(refreshMsg);

        // 点击后重新加载
        valueView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap swaps the text back to the spinning icon before the listener starts the
                // new request, so loading is visible while it runs.
                valueView.setVisibility(GONE);
                loadingIcon.setVisibility(VISIBLE);
                loadingIcon.startAnimation(loadingAnim);
                refreshListener.onRefresh();
            }
        });
    }

    /**
     * Affects only the value text, not the prefix or suffix.
     */
    public void setTextSize(int size) {
        if (valueView != null) {
            valueView.setTextSize(size);
        }
    }


    /**
     * 将默认游币余额样式展示
     */
    public void setYoubiBalance(String balanceStr) {
        // Stripping happens only when the text ends in ".00", e.g. "12.00" becomes "12" while
        // "12.50" is kept; null passes through to setYoubiText.
        if (balanceStr != null && balanceStr.endsWith(".00")) {
            balanceStr = balanceStr.replace(".00", "");
        }

        setYoubiText(balanceStr);
    }

    /**
     * 展示游币余额，并设置左右提示
     */
    public void setYoubiBalanceStr(String balanceStr) {
        // Shows the localized label and unit around the balance.
        setInquiryPrefix(ResourceUtils.getString("m4399_ope_usercenter_youbi_pre_label"));
        setInquirySuffix(ResourceUtils.getString("m4399_ope_usercenter_youbi_unit"));
        setYoubiBalance(balanceStr);
    }

    /**
     * 游币文本样式
     */
    public void setYoubiText(String balanceStr) {
        // 游币样式
        CharacterStyle[] youbiStyle = new CharacterStyle[]{new ForegroundColorSpan(-33001),
                new StyleSpan(Typeface.BOLD)};
        // The balance is the argument to the bare "%1s" template, formatted with a color span and
        // a bold span.
        SpannableStringBuilder youbiMsg = StringUtils.formatStyled(balanceStr, "%1s", youbiStyle);
        showValueText(youbiMsg);
    }

    private void initView(Context context) {
        // Inflating must come first, because the content frame and the label views are looked up
        // from the inflated layout.
        LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("m4399_inquiry_bar"), this);

        loadingIcon = new ImageView(getContext());
        loadingIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ResourceUtils.dip2px(12.0F), ResourceUtils.dip2px(12.0F));
        loadingIcon.setLayoutParams(params);
        loadingIcon.setImageResource(ResourceUtils.getDrawableId("m4399_small_circle"));

        contentLayout = (FrameLayout) findViewById(ResourceUtils.getId("content"));
        // Added before the value view, so the value view is drawn above it in the frame.
        contentLayout.addView(loadingIcon);

        initValueView();

        loadingAnim = AnimationUtils.loadAnimation(getContext(),
                ResourceUtils.getAnimId("m4399_rec_loading_anim"));

        // The bar starts in the loading state until a value or refresh prompt is shown.
        loadingIcon.startAnimation(loadingAnim);

        prefixView = (TextView) findViewById(ResourceUtils.getId("content_prefix"));
        suffixView = (TextView) findViewById(ResourceUtils.getId("content_suffix"));
    }

    private void initValueView() {
        valueView = new TextView(getContext());
        valueView.setGravity(Gravity.CENTER);
        valueView.setVisibility(GONE);
        contentLayout.addView(valueView);
    }

    /**
     * Resets the value view to wrap content, vertically centered, with no margins. The cast holds
     * because the view was added to a FrameLayout.
     */
    private void showValueText(SpannableStringBuilder contentText) {
        loadingIcon.clearAnimation();
        loadingIcon.setVisibility(GONE);
        if (valueView != null) {
            FrameLayout.LayoutParams params = (LayoutParams) valueView.getLayoutParams();
            params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER_VERTICAL;
            params.setMargins(0, 0, 0, 0);
            valueView.setLayoutParams(params);
            valueView.setVisibility(VISIBLE);
            valueView.setText(contentText);
        }
    }

    /**
     * HttpTask shows its loading style with the fetching message. On success the balance is shown
     * before the callback runs. The callback gets stat as prompt and balance as data on both
     * outcomes and must not be null.
     */
    public void fetchBalance(String uid, String token, String gameUnionId, final ResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("token", token);
        params.put("game_union", gameUnionId);
        new HttpTask<String>(getContext(), new BalanceRequest(params),
                new HttpTask.Callback<String>() {
                    @Override
                    public void onResult(boolean success, int code, String stat,
                                         String balance) {
                        if (success) {
                            setYoubiBalance(balance);
                        }
                        callback.onResult(success, stat, balance);
                    }
                }).execute(HttpTask.LOADING_STYLE, ResourceUtils.getString("m4399_rec_fetching_youbi_balance"));
    }

    /**
     * Shows the labels before fetching, so they reappear after a refresh prompt hid them.
     */
    public void queryBalance(String uid, String token, String gameUnionId, final ResultCallback callback) {
        setInquiryPrefix(ResourceUtils.getString("m4399_ope_usercenter_youbi_pre_label"));
        setInquirySuffix(ResourceUtils.getString("m4399_ope_usercenter_youbi_unit"));
        fetchBalance(uid, token, gameUnionId, callback);
    }

    /**
     * 当游币余额获取失败时变为刷新样式
     */
    public void inquireBalance(String uid, String token, String gameUnionId) {
        // Each call makes a new BalanceCallback holding these arguments, so a failure can retry
        // with them.
        queryBalance(uid, token, gameUnionId, new BalanceCallback(this, uid, token, gameUnionId));
    }

    /**
     * 处理点击刷新操作
     */
    public interface RefreshListener {
        void onRefresh();
    }

    public interface ResultCallback {
        void onResult(boolean success, String prompt, String data);
    }

    /**
     * Warns and returns true when the activity is null or finishing. The bar must be created with
     * an Activity context, since getActivity casts getContext().
     */
    final boolean isActivityGone() {
        if (getActivity() == null || getActivity().isFinishing()) {
            Logger.warn("inquiryBar's activity is finished!");
            return true;
        } else {
            return false;
        }
    }

    private Activity getActivity() {
        return (Activity) getContext();
    }
}
