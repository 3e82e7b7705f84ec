/*
 * Shows the payment channels for the current order in a list and stores the user's choice with
 * ChannelManager before closing the activity. onCreateView inflates the layout and starts a youbi
 * balance request. Only that request's callback fills channels and sets the adapter, so the list
 * stays empty until the request ends, whether it succeeds or fails. The adapter reads channels,
 * youbiBalance and couponEnabled, which are filled by loadData, the balance callback and
 * loadChannels. Leaving without a choice goes through onBack, which may first offer the channel
 * from ChannelManager.getProChannel in a dialog.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.ActivityGuard;
import cn.m4399.operate.ChannelManager;
import cn.m4399.operate.HttpTask;
import cn.m4399.operate.LaunchHistory;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.PaySettings;
import cn.m4399.operate.RechargeSettings;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.SdkActivityHolder;
import cn.m4399.operate.BalanceRequest;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.widget.CommonAlertDialog;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayIco;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

public class ChannelSelectFragment extends BaseFragment implements CommonActivity.BackListener {

    protected LinearLayout navigationLeft;
    private ListView channelList;
    /**
     * Balance text shown on the youbi row. The value "-1" marks a failed query: the row then shows
     * a refresh hint, and a tap on the channel with sdkId 0 queries again instead of selecting.
     */
    private String youbiBalance = "0";
    /**
     * Channels in display order. Both the adapter and the click handler index it with
     * valueAt(position), so rows are identified by list position, not by key. It stays null until
     * the first balance reply calls loadChannels.
     */
    private SparseArray<PayIco> channels;
    private ChannelAdapter adapter;
    /**
     * Taken from the order's getAmountValue in loadData and passed to ChannelManager.getChannels
     * as the filter.
     */
    private int channelType;
    /**
     * True when the order's pay info has coupons; only then do rows at positions 2 and 3 get
     * coupon labels.
     */
    private boolean couponEnabled;

    private void goBack() {
        onBack();
    }

    /**
     * Both handlers end by finishing the activity, either directly or through onBack.
     */
    private void bindListeners() {
        navigationLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PayIco pic = channels.valueAt(position);
                // 确认点击的是有效支付方式
                if (pic.getPosition() == -1
                        || pic.getPosition() == -2) {
                    return;
                }

                // A tap on the channel with sdkId 0 after a failed balance query retries the
                // query. Nothing is selected, and the list is rebuilt in the query's callback.
                if (pic.getSdkId() == 0 && youbiBalance.equals("-1")) {
                    fetchYoubiBalance();
                    return;
                }

                // Stores the list index as the selection, not the SparseArray key, then closes the
                // activity.
                ChannelManager.select(position);
                getActivity().finish();
            }
        });
    }

    /**
     * Builds a new adapter over the channels filtered by channelType, so every row redraws with
     * the current youbiBalance.
     */
    private void loadChannels() {
        channels = ChannelManager.getChannels();

        channels = ChannelManager.getChannels(channelType);

        adapter = new ChannelAdapter();
        channelList.setAdapter(adapter);
    }

    /**
     * Query youbi's balance, then reload the channel list. The balance is
     * shown on the youbi channel if got successfully.
     */
    private void fetchYoubiBalance() {
        RequestParams params = new RequestParams();
        params.put("uid", OperateSession.getInstance().getUserInfo().getUid());
        params.put("token", OperateSession.getInstance().getUserInfo().getAccessToken());
        params.put("game_union", OperateSession.getInstance().getGameInfo().getGameUnion());
        new HttpTask<String>(getActivity(), new BalanceRequest(params), new HttpTask.Callback<String>() {

            @Override
            public void onResult(boolean success, int code, String msg, String data) {
                if (success) {
                    // Strips ".00" so whole amounts show without decimals: "25.00" becomes "25",
                    // while "25.50" is kept as it is.
                    youbiBalance = data.replace(".00", "");
                } else {
                    youbiBalance = "-1"; // on error
                }

                // Runs on success and on failure alike, so the list appears as soon as the request
                // returns.
                loadChannels();
            }
        }).execute(HttpTask.LOADING_MODE, getResString("m4399_rec_fetching_youbi_balance"));
    }

    private void setupTitle() {
        // Hides the coupon_update view in the shared title bar, since this page does not use it.
        findView("coupon_update").setVisibility(View.GONE);
        ((TextView) findView("title")).setText(getResString("m4399_rec_choose_channel_title"));
    }

    /**
     * Both buttons end the activity. The negative one stores -1 as the selection and the positive
     * one stores the pro channel. Showing the dialog also raises the launch count.
     */
    private void showProDialog() {
        CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(getActivity());
        builder.setCancelable(true).setRadius(ResourceUtils.dpToPx(8.0F))
                .setMessage(ResourceUtils.getString("m4399_rec_pro_dialog_msg_rowa")
                        + "\n" + ResourceUtils.getString("m4399_rec_pro_dialog_msg_rowb"))
                .setNegativeButton(ResourceUtils.getString("m4399_rec_ins_close"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChannelManager.select(-1);
                        dialog.dismiss();
                        ChannelSelectFragment.this.getActivity().finish();
                    }
                }).setPositiveButton(ResourceUtils.getString("m4399_rec_pro_dialog_pay"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChannelManager.select(ChannelManager.getProChannel());
                        ChannelSelectFragment.this.getActivity().finish();
                    }
                });
        builder.create().show();

        LaunchHistory.increaseLaunchCount();
    }

    @Override
    protected void loadData() {
        // Reads the shared Order once, so channelType and couponEnabled stay fixed for the
        // fragment's lifetime.
        order = Order.getInstance();
        channelType = order.getAmountValue();
        couponEnabled = order.getPayInfo().hasCoupons();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If ActivityGuard reports the activity invalid, the base view is returned and no
        // listener, request or launch count is set up.
        if (ActivityGuard.isInvalid(getActivity())) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        rootView = inflater.inflate(getLayoutId("m4399_rec_channel_select_fragment"), container, false);
        ((CommonActivity) getActivity()).setBackListener(this);
        RechargeSettings.getInstance().isSupportExcess();

        navigationLeft = (LinearLayout) rootView.findViewById(ResourceUtils.getId("navigation_left"));
        channelList = (ListView) findView("channel_lv");

        LaunchHistory.increaseLaunchCount();

        setupTitle();

        // Channels are loaded only in this request's callback, not here.
        fetchYoubiBalance();

        // Listeners can be bound before the list has an adapter, because item clicks cannot happen
        // until loadChannels sets one.
        bindListeners();

        return rootView;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onBack() {
        // The pro dialog appears only when all five conditions hold: nothing is selected (-1),
        // this is the first launch, the pro channel has expired, the pro channel is available, and
        // PaySettings holds a confirmed channel. Otherwise the activity closes at once.
        boolean select_cancel = ChannelManager.getSelected() == -1;
        boolean first_time = LaunchHistory.isFirstLaunch();
        boolean pro_expire = ChannelManager.isProExpired();
        // The pro channel counts as unavailable when the map has no entry for getProChannel or
        // when that entry's position is negative.
        boolean channel_avaliable = (ChannelManager.getChannels()
                .get(ChannelManager.getProChannel()) == null ? false
                        : (ChannelManager.getChannels().get(ChannelManager.getProChannel()).getPosition() >= 0 ? true
                                : false));
        boolean is_pay_channel_confirm = PaySettings.getInstance().getConfirmedChannel() != -1;

        if (select_cancel && first_time && pro_expire && channel_avaliable && is_pay_channel_confirm) {
            showProDialog();
        } else {
            getActivity().finish();
        }
    }

    class ChannelAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // 首次打开时隐藏的优选渠道由 getView 隐藏，按位置取的行数不能少
            return channels.size();
        }

        @Override
        public Object getItem(int position) {
            return channels.valueAt(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PayIco pic = channels.valueAt(position);

            final ImageView image;
            // Rows are recycled, so each visibility, alpha, color and label set below is set again
            // on every call, not only where it differs.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity())
                        .inflate(getLayoutId("m4399_rec_channel_item"), null);
            }
            // A preferred channel on the first launch is hidden when PaySettings says so. All
            // other rows are forced visible, because convertView may come from a hidden row.
            boolean isPreferredAndFirstTime = pic.preferred && LaunchHistory.isFirstLaunch();
            if (isPreferredAndFirstTime) {
                convertView.setVisibility(PaySettings.getInstance().isPreferredHidden() ? View.GONE : View.VISIBLE);
            } else {
                convertView.setVisibility(View.VISIBLE);
            }

            image = (ImageView) convertView.findViewById(getViewId("item_image"));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The icon loads asynchronously; if the bitmap is null, the image view keeps its
            // previous drawable.
            SdkActivityHolder.getImageLoader().loadImage(pic.icoUrl,
                    SdkActivityHolder.getDisplayOptions(), new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (loadedImage != null) {
                                BitmapDrawable drawable = new BitmapDrawable(
                                        SdkActivityHolder.getContext().getResources(), loadedImage);
                                image.setImageDrawable(drawable);
                            }
                        }
                    });
            TextView leftMoney = (TextView) convertView.findViewById(getViewId("item_remaind_money"));
            TextView channelName = (TextView) convertView.findViewById(getViewId("item_text"));
            channelName.setText(pic.sdkName);
            TextView labelText = (TextView) convertView.findViewById(getViewId("item_label"));
            View arrow = convertView.findViewById(getViewId("item_arrow"));

            // Made visible first, because the last branch below may have hidden it on a recycled
            // view.
            labelText.setVisibility(View.VISIBLE);

            // A row counts as the youbi row when its name contains the localized youbi string. Its
            // balance is wrapped in a font tag and parsed by Html.fromHtml; for example, balance
            // "25" renders as the prefix, then "25" plus the unit in orange, then the suffix.
            if (pic.sdkName.contains(getResString("m4399_rec_channel_youbi"))) {
                leftMoney.setVisibility(View.VISIBLE);
                if (youbiBalance.equals("-1")) { // on error
                    leftMoney.setText(getStringId("m4399_rec_inquiry_refresh"));
                } else {
                    leftMoney.setText(Html.fromHtml(
                            getResString("m4399_rec_remaind_money_pre") + "<font color='#FD9615'>"
                                    + youbiBalance + getResString("m4399_rec_unit_youbi") + "</font>"
                                    + getResString("m4399_rec_remaind_money_after")));
                }
            } else {
                leftMoney.setVisibility(View.GONE);
            }

            // Checks run in order: all-disabled comes before position -1, which comes before the
            // coupon and introduction labels. The first two cases dim the row to half alpha and
            // give it a grey label.
            if (pic.isAllDisabled()) {

                arrow.setAlpha(0.5f);
                image.setAlpha(0.5f);
                channelName.setAlpha(0.5f);

                channelName.setTextColor(getColorId("m4399_rec_color_gray_bbbbbb"));
                labelText.setText(getResString("m4399_rec_in_maintained"));
                labelText.setBackgroundResource(getDrawableId("m4399_rec_channel_label_gray_bg"));

            } else if (pic.getPosition() == -1) { // 不支持充值
                arrow.setAlpha(0.5f);
                image.setAlpha(0.5f);
                channelName.setAlpha(0.5f);

                channelName.setTextColor(getColorId("m4399_rec_color_gray_bbbbbb"));
                labelText.setText(getResString("m4399_rec_unsupport_money_recharge"));
                labelText.setBackgroundResource(getDrawableId("m4399_rec_channel_label_gray_bg"));
            } else {

                // Restores full opacity, since a recycled view may have been dimmed.
                arrow.setAlpha(1);
                image.setAlpha(1);
                channelName.setAlpha(1);

                channelName.setTextColor(getColorId("m4399_rec_color_black_333333"));

                // With coupons, rows at positions 2 and 3 get fixed green labels that take the
                // place of the introduction. Otherwise the introduction shows if it is set, and
                // the label is hidden if it is not.
                if (couponEnabled && pic.getPosition() == 2) {
                    labelText.setText(getResString("m4399_rec_unsupport_coupon"));
                    labelText.setBackgroundResource(getDrawableId("m4399_rec_channel_label_green_bg"));
                } else if (couponEnabled && pic.getPosition() == 3) {
                    labelText.setText(getResString("m4399_rec_transform_coupon"));
                    labelText.setBackgroundResource(getDrawableId("m4399_rec_channel_label_green_bg"));
                } else if (!TextUtils.isEmpty(pic.getIntroduction())) {
                    labelText.setText(pic.getIntroduction());
                    labelText.setBackgroundResource(getDrawableId("m4399_rec_channel_label_bg"));
                } else {
                    labelText.setVisibility(View.GONE);
                }
            }

            return convertView;
        }
    }
}
