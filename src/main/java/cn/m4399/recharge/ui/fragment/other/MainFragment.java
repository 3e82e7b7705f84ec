/*
 * Drives the main recharge page. It shows the account, amount, pay channel and coupon, and sends a
 * tap on the pay button down the right payment path. initViews picks the default coupon and
 * restores the last channel. refreshAll then redraws the page from the shared Order and the
 * selectedChannel and chosenCoupon fields. The channel and coupon pickers open as CommonActivity
 * pages for result (codes 202 and 201), and onActivityResult reloads the choice. tryPay hands each
 * channel to a dialog, to another host page, to a permission request or to PayFactory, and payment
 * callbacks go back to the host.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.common.permission.PermissionCallback;
import cn.m4399.operate.BasePay;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.LaunchHistory;
import cn.m4399.operate.RechargeConfigLoader;
import cn.m4399.operate.PayIcoList;
import cn.m4399.operate.PayFactory;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.DeviceUtil;
import cn.m4399.operate.PayCallback;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.widget.CommonAlertDialog;
import cn.m4399.operate.PayTypeConstants;
import cn.m4399.operate.PaySettings;
import cn.m4399.operate.SdkActivityHolder;
import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.model.ExchangeRate;
import cn.m4399.recharge.model.PayIco;
import cn.m4399.recharge.model.Order;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.WoCfmFragment;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;

/**
 * 主页
 *
 */
public class MainFragment extends BaseFragment {
    // 支付渠道
    private LinearLayout chooseChannelView;
    /**
     * Tapping this row opens the coupon picker; refreshCouponView enables or disables it for the
     * current channel.
     */
    private LinearLayout couponContainer;
    private TextView couponText;
    // 充值账号
    private TextView accountText;
    // 面额
    private TextView sumText;
    // 商品名称、备注
    private TextView productNameText;
    // 原价，使用优惠券时以删除线显示
    private TextView originMoneyText;
    /**
     * Created anew by each startPay or payAfterSmsBind call; when PayFactory returns null for the
     * channel id, no payment starts.
     */
    protected BasePay payChannel;
    private ImageView mainChannelIcon;
    private TextView mainChannelText;
    private Button gotoPayButton;
    private View couponView;
    /**
     * Coupon used for the price and label display. pickBestCoupon or the coupon picker result
     * fills it, and it stays null when the order has no coupons.
     */
    private Coupon chosenCoupon;
    private ImageView couponIcon;
    /**
     * Null until a channel is restored from history or picked in the chooser; while it is null,
     * the pay button opens the chooser instead of paying.
     */
    private PayIco selectedChannel;
    /**
     * Set when pay is tapped with no channel, so a channel picked in the chooser goes straight on
     * to tryPay; it is cleared after that attempt.
     */
    private boolean payPending = false;

    /**
     * Asks before paying through a channel that needs confirmation. Only the positive button goes
     * on to startPay; cancel just closes the dialog. The phone_tv view opens the dialer with the
     * hotline number filled in, since ACTION_DIAL does not place the call itself.
     */
    private void showConfirmDialog() {
        new CommonAlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setNegativeButton(ResourceUtils.getString("m4399_rec_cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(ResourceUtils.getString("m4399_rec_sms_send"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                startPay();
                            }
                        })
                .setTheme(getStyleId("hpay_custom_confim_dialog"))
                .setLayout(getLayoutId("m4399_ope_worn_alert_dialog"))
                .setViewClickListener(getViewId("phone_tv"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent dial = new Intent(Intent.ACTION_DIAL,
                                Uri.parse("tel:" + ResourceUtils.getString("m4399_rec_hotline_4399")));
                        dial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(dial);
                    }
                })
                .create().show();
    }

    /**
     * Runs after SmsRechargeDialog accepts a phone number. It repeats startPay's steps but first
     * sets the order's session id again from the product text. Nothing is paid when PayFactory
     * returns null or checkPayCooldown returns false.
     */
    private void payAfterSmsBind() {
        payChannel = PayFactory.create(getActivity(), selectedChannel.getSdkId());
        order.setSessionId(productNameText.getText().toString());
        if (payChannel != null && checkPayCooldown()) {
            payChannel.pay(order, new PayCallback() {
                @Override
                public void onCancel(BaseFragment fragment, int stat) {
                    host.onFragmentResult(fragment, stat);
                }

                @Override
                public void onResult(BaseFragment fragment, int stat) {
                    host.onFragmentResult(fragment, stat);
                }
            });
        }
    }

    /**
     * Labels the button by where tryPay may route. Preferred and listed channels can move to
     * another page, so they read as a next step, and all others as a direct payment.
     * selectedChannel must be non-null here; refreshChannelView calls this only after its null
     * check.
     */
    private void refreshPayButton() {
        if (selectedChannel.preferred || selectedChannel.isListed()) {
            gotoPayButton.setText(getResString("m4399_rec_next_step"));
        } else {
            gotoPayButton.setText(getResString("m4399_rec_confirm_pay"));
        }
    }

    /**
     * Redraws every view that depends on selectedChannel or chosenCoupon; initViews and
     * onActivityResult call it after either changes.
     */
    private void refreshAll() {
        refreshChannelView();
        refreshCouponView();
        refreshTotalText();
        refreshPriceView();
    }

    /**
     * Opens the channel picker page (fragment_type 6) under request code 202; onActivityResult
     * reads the choice back from PayIcoList's selected index. The bundle is empty.
     */
    private void openChannelChooser() {
        Intent i = new Intent(getActivity(), CommonActivity.class);
        Bundle b = new Bundle();
        i.putExtra("fragment_type", 6);
        i.putExtras(b);
        startActivityForResult(i, 202);
    }

    /**
     * Routes a payment attempt in a fixed order. First come channels taken over by
     * handleSpecialChannel. Next, preferred channels that refuse this amount and all listed
     * channels move the host to their page. Then come install checks and the SMS permission, and
     * finally startPay. Status and session id are written first, so every path sees the current
     * channel and product text.
     */
    private void tryPay() {
        order.setStatus(selectedChannel);
        order.setSessionId(productNameText.getText().toString());

        if (handleSpecialChannel()) {
            return;
        }

        // A preferred channel that accepts the amount falls through to the checks below and pays
        // in this page.
        if (selectedChannel.preferred && !selectedChannel.allowsMoney(order.getAmount())) {
            showFragment(selectedChannel.getSdkId());
            return;
        }

        if (selectedChannel.isListed()) {
            showFragment(selectedChannel.getSdkId());
            return;
        }

        // 微信支付需先安装微信
        if (selectedChannel.getSdkId() == 54) {
            // isWeChatInstalled shows its own toast on failure, so this branch just stops.
            if (!isWeChatInstalled()) {
                return;
            }
        }

        // SMS channels pay only after SEND_SMS is granted; the grant callback in
        // requestSmsPermissionAndPay calls startPay.
        if (PayTypeConstants.SMS_TYPES.contains(selectedChannel.getSdkId())) {
            requestSmsPermissionAndPay();
            return;
        }

        // QQ钱包支付需能打开手机QQ
        if (selectedChannel.getSdkId() == 39) {
            // When no app resolves the wallet URI, a toast is shown instead of starting the
            // payment.
            if (!isQqWalletInstalled()) {
                Toast.makeText(getActivity(),
                        ResourceUtils.getString("m4399_rec_qq_wallet_not_support"),
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        startPay();
    }

    /**
     * Creates the BasePay for the selected channel id and starts it with the shared order. Cancel
     * and result callbacks both go unchanged to host.onFragmentResult. Nothing happens when
     * PayFactory has no channel for the id or checkPayCooldown returns false.
     */
    private void startPay() {
        payChannel = PayFactory.create(getActivity(), selectedChannel.getSdkId());
        if (payChannel != null && checkPayCooldown()) {
            payChannel.pay(order, new PayCallback() {
                @Override
                public void onCancel(BaseFragment fragment, int stat) {
                    host.onFragmentResult(fragment, stat);
                }

                @Override
                public void onResult(BaseFragment fragment, int stat) {
                    host.onFragmentResult(fragment, stat);
                }
            });
        }
    }

    /**
     * @return has handled.
     */
    private boolean handleSpecialChannel() {
        // Returns true when the channel was taken over here, so tryPay stops. The amount and
        // subject bundle is used only by the id-80 branch, which passes its confirm page to the
        // host through onFragmentCancel with the channel id.
        Bundle bundle = new Bundle();
        bundle.putString("money", order.getAmount());
        bundle.putString("subject", productNameText.getText().toString());
        // 处理需要特殊处理的支付渠道
        final int sdkId = selectedChannel.getSdkId();

        // These ids always get the confirm dialog, whatever the amount.
        if (sdkId == 79 || sdkId == PayTypeConstants.SMS_CONFIRM_TYPE) {
            showConfirmDialog();
        } else if (sdkId == 80 && selectedChannel.allowsMoney(order.getAmount())) {
            WoCfmFragment chargeFragment = new WoCfmFragment();
            chargeFragment.setArguments(bundle);
            host.onFragmentCancel(chargeFragment, selectedChannel.getSdkId());
        } else if (sdkId == 149 && selectedChannel.allowsMoney(order.getAmount())) {
            // 先让用户输入手机号，再支付
            new SmsRechargeDialog(getActivity(), new SmsRechargeDialog.ConfirmListener() {
                // Payment starts only from the dialog's confirm, after the phone number is stored.
                @Override
                public void onConfirm() {
                    payAfterSmsBind();
                }
            }).show();
        } else {
            // Ids 80 and 149 are special only when the channel allows this amount; otherwise they
            // land here, and tryPay goes on with its normal checks.
            return false;
        }
        return true;
    }

    /**
     * Picks the coupon with the largest amount, keeping the earliest one on a tie. idx starts at
     * -1 and the first pass sets it to 0. Each later coupon replaces the best only if it is
     * strictly larger. For amounts 5, 10, 10 the passes give 0, 1, 1, so the second coupon wins.
     * An empty list leaves idx at -1 and the pay info untouched.
     */
    private void pickBestCoupon() {
        // 选出默认使用的优惠券
        int idx = -1;
        for (int i = 0; i < order.getPayInfo().getCouponList().size(); i++) {
            // Despite its name, this is the best coupon found so far, not the first in the list.
            Coupon first = order.getPayInfo().getCouponList().get(Math.max(idx, 0));
            Coupon current = order.getPayInfo().getCouponList().get(i);
            idx = current.getAmount() > first.getAmount() ? i : Math.max(idx, 0);
        }
        if (idx > -1) {
            chosenCoupon = order.getPayInfo().getCouponList().get(idx);
            order.getPayInfo().setSelectedCouponId(chosenCoupon.getSerial());
        }
    }

    /**
     * Preselects the channel type stored in LaunchHistory, but only an ordinary one. When it is
     * missing, listed or preferred, the PayIcoList selection is reset to -1 and selectedChannel
     * stays null, so the user must pick a channel first.
     */
    private void restoreSelectedChannel() {
        // 获取历史记录中最后一次选择的支付类型
        PayIco channel = PayIcoList.findByType(LaunchHistory.getType());

        if (channel == null || channel.isListed() || channel.preferred) {
            PayIcoList.setSelectedIndex(-1);
        } else {
            selectedChannel = channel;
            order.setStatus(selectedChannel);
        }
    }

    private void initNavBar() {
        navBar = (RechargeNavBarView) findView("nav");
        navBar.setLeftText(getResString("m4399_rec_main_title"));
        navBar.setRightText(getResString("m4399_rec_help_title"));
        navBar.setHelpVisible(true);
        navBar.setOnClickListener(new RechargeNavBarView.NavListener() {
            @Override
            public void onRightClick() {
                // Help replaces the frag_content container and goes on the back stack, so Back
                // returns here. commitAllowingStateLoss lets the commit run even after the
                // activity has saved its state.
                HelpFragment fragment = new HelpFragment();
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(ResourceUtils.getId("frag_content"), fragment);
                ft.addToBackStack(HelpFragment.class.getName());
                ft.commitAllowingStateLoss();
            }

            @Override
            public void onLeftClick() {
                // The left button closes the whole activity.
                getActivity().finish();
            }
        });
    }

    /**
     * Needs rootView already inflated; onCreateView reaches this through initViews only after
     * inflating.
     */
    private void findViews() {
        mainChannelText = (TextView) findView("main_channel");
        mainChannelIcon = (ImageView) findView("main_channel_icon");
        couponText = (TextView) rootView.findViewById(getViewId("tv_coupon_url"));
        couponContainer = (LinearLayout) rootView.findViewById(getViewId("ll_coupon_container"));
        chooseChannelView = (LinearLayout) findView("choose_channel_view");
        couponView = rootView.findViewById(getViewId("coupon_view"));
        accountText = (TextView) findView("rec_account");
        sumText = (TextView) findView("sum");
        productNameText = (TextView) findView("product_name");
        originMoneyText = (TextView) findView("origin_money");
        couponIcon = (ImageView) findView("main_coupon_icon");
        gotoPayButton = (Button) findView("goto_pay");
    }

    /**
     * 检查手机上是否有应用能处理QQ钱包支付
     *
     * @return 能处理返回true，否则返回false
     */
    private boolean isQqWalletInstalled() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("mqqapi://forward/url?src_type=web&style=default&=1&version=1&" +
                        "url_prefix=aHR0cHM6Ly9teXVuLnRlbnBheS5jb20vbXFxL3BheS9pbmRleC5zaHRtbD9zY2hlbWE9" +
                        "bTQzOTlzZGs6Ly9wb3JkZXI9MjAxNjA3MTIxOTQxMDczMzIzMzAwNyZhcHBfanVtcD0xJl93dj0xM" +
                        "DI3JnQ9MVYzZDY4OTZkZmQwN2M0YmMwNzA1ZDQ5OWVlYTU1ZDI="));
        // Resolves the intent without starting it; a non-null component means some installed app
        // handles the URI.
        ComponentName cn = intent.resolveActivity(getActivity().getPackageManager());
        return cn != null;
    }

    /**
     * Requests SEND_SMS with a rationale text. A grant starts the payment, while a denial and a
     * permanent denial both show the same toast and pay nothing.
     */
    private void requestSmsPermissionAndPay() {
        OperateSession.getInstance().getPermissionHelper().requestPermission(getActivity(), new PermissionCallback() {
            @Override
            public void onDenied() {
                Toast.makeText(getActivity(),
                        ResourceUtils.getString("m4399_rationale_sms_pay"),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onGranted() {
                startPay();
            }

            @Override
            public void onPermanentlyDenied() {
                Toast.makeText(getActivity(),
                        ResourceUtils.getString("m4399_rationale_sms_pay"),
                        Toast.LENGTH_SHORT).show();
            }
        }, ResourceUtils.getString("m4399_rationale_sms_permission"), Manifest.permission.SEND_SMS);
    }

    /**
     * Returns false with a long toast when the install check fails; tryPay relies on that toast
     * and stops without another message.
     */
    private boolean isWeChatInstalled() {
        boolean installWeChat = DeviceUtil.isWeChatInstalled(
                getActivity().getApplicationContext());
        DeviceUtil.getApplicationInfo(
                getActivity().getApplicationContext());
        if (!installWeChat) {
            Toast.makeText(getActivity(), ResourceUtils.getText("m4399_rec_wx_install_tips"),
                    Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * With no channel, the placeholder channel views and the button label stay as they are.
     */
    private void refreshChannelView() {
        if (selectedChannel == null) {
            return;
        }
        mainChannelText.setText(selectedChannel.sdkName);
        mainChannelIcon.setVisibility(View.VISIBLE);
        // The icon loads asynchronously and is set only when a bitmap arrives, so a failed load
        // keeps the previous image.
        SdkActivityHolder.getImageLoader().loadImage(
                selectedChannel.icoUrl, SdkActivityHolder.getDisplayOptions(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (loadedImage != null) {
                            BitmapDrawable bd = new BitmapDrawable(SdkActivityHolder.getContext()
                                    .getResources(), loadedImage);
                            mainChannelIcon.setImageDrawable(bd);
                        }
                    }
                });
        refreshPayButton();
    }

    /**
     * When coupons exist and the channel is at position 2, the coupon row is disabled and "-3" is
     * written as the selected coupon id. Any other channel enables the row and shows the chosen
     * coupon's amount or the coupon count. With no coupons, the row shows the no-coupon text.
     */
    private void refreshCouponView() {
        if (order.getPayInfo().getCouponList().size() > 0) {
            couponView.setVisibility(View.VISIBLE);
            // 该渠道不支持优惠券
            if (selectedChannel != null && selectedChannel.getPosition() == 2) {
                couponIcon.setVisibility(View.GONE);
                couponContainer.setEnabled(false);
                couponText.setEnabled(false);
                couponText.setText(getResString("m4399_rec_coupon_unsupport"));
                order.getPayInfo().setSelectedCouponId("-3");
            } else {
                couponIcon.setVisibility(View.VISIBLE);
                couponContainer.setEnabled(true);
                couponText.setEnabled(true);
                if (chosenCoupon != null) {
                    couponText.setText(String.format(getResString("m4399_rec_coupon_money_chosed"),
                            chosenCoupon.getAmount()));
                } else {
                    couponText.setText(String.format(getResString("m4399_rec_coupon_number"),
                            order.getPayInfo().getCouponList().size()));
                }
            }
        } else {
            couponIcon.setVisibility(View.VISIBLE);
            couponContainer.setEnabled(true);
            couponText.setEnabled(false);
            couponText.setText(getResString("m4399_rec_coupon_no_amount"));
        }
    }

    /**
     * Applies the discount when a coupon is chosen and the channel is neither listed nor
     * preferred, including when no channel is chosen yet. For an amount of 100 and a coupon of 10,
     * sum shows 100 minus 10 and the original 100 appears struck through. Otherwise the plain
     * amount string shows and the original is hidden.
     */
    private void refreshPriceView() {
        if (chosenCoupon != null
                && !(selectedChannel != null
                && (selectedChannel.isListed() || selectedChannel.preferred))) {
            sumText.setText(order.getAmountValue() - chosenCoupon.getAmount() + "");
            originMoneyText.setVisibility(View.VISIBLE);
            originMoneyText.setText(String.format(getResString("m4399_rec_origin_money"),
                    order.getAmountValue()));
            originMoneyText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint
                    .ANTI_ALIAS_FLAG);
        } else {
            sumText.setText(order.getAmount());
            originMoneyText.setVisibility(View.GONE);
        }
        // 无通信费提示
        TextView priceDes = (TextView) findView("price_des");
        // The no-fee note appears only for preferred channels.
        if (selectedChannel != null && selectedChannel.preferred) {
            priceDes.setVisibility(View.VISIBLE);
            priceDes.setText(String.format(getResString("m4399_rec_without_communication_fee")));
        } else {
            priceDes.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the product line as HTML. It is the order subject when hasAmount() is true; otherwise
     * it is the amount value times the exchange ratio, followed by the unit name. So an amount of
     * 10 with a ratio of 10 gives their product and the unit. tryPay later copies this text into
     * the order's session id.
     */
    private void refreshTotalText() {
        ExchangeRate rate = PaySettings.getInstance().getExchangeRate();
        String amountDes;

        if (hasAmount()) {
            amountDes = order.getSubject();
        } else {
            amountDes = order.getAmountValue() * rate.getRatio() + rate.getUnitName();
        }
        // 优惠金额部分 橘黄色
        if (selectedChannel != null && selectedChannel.getPosition() == 3 && chosenCoupon != null) {
            // For a channel at position 3, the chosen coupon is converted the same way and
            // appended after a plus sign in orange.
            String couponDes = chosenCoupon.getAmount() * rate.getRatio() + rate.getUnitName();
            amountDes += ("+" + "<font color='#fe9515'>" + couponDes + "</font>");
        }
        productNameText.setText(Html.fromHtml(amountDes));
    }

    /**
     * Request 202 is the channel picker. A selected index other than -1 replaces selectedChannel,
     * redraws, and resumes a pending pay attempt. Request 201 is the coupon picker: result code
     * 1002 reloads chosenCoupon from the pay info and redraws, and other codes change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 202) {
            if (PayIcoList.getSelectedIndex() != -1) {
                selectedChannel = PayIcoList.getAll().get(PayIcoList.getSelectedIndex());
                // 重新选择支付类型之后，重置相关信息
                refreshAll();
                if (payPending) {
                    tryPay();
                    payPending = false;
                }
            }
        } else if (requestCode == 201) {
            if (resultCode == 1002) {
                chosenCoupon = order.getPayInfo().findSelectedCoupon();
                refreshAll();
            }
        }
    }

    /**
     * The host activity must implement FragmentHost, or attaching throws ClassCastException; each
     * attach also resets lastPayClickTime to 0.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            host = (FragmentHost) activity;
            lastPayClickTime = 0;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragChangedListener");
        }
    }

    /**
     * When finishIfExpired returns true, inflating is skipped and the base class view is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        if (finishIfExpired()) {
            return super.onCreateView(inflater, container, args);
        }

        rootView =
                inflater.inflate(BaseFragment.getLayoutId("m4399_rec_page_main"), container, false);

        // Views must be found and filled before listeners are bound, since bindClickListeners uses
        // those fields.
        initViews();

        bindClickListeners();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Writes the current channel, possibly null, back to the shared order when the page stops.
     */
    @Override
    public void onStop() {
        order.setStatus(selectedChannel);
        super.onStop();
    }

    /**
     * Moves the host to the page state for this channel id.
     */
    private void showFragment(int type) {
        host.setState(type);
    }

    /**
     * Pay with no channel opens the picker and marks the attempt pending so onActivityResult can
     * continue it; with a channel, it pays at once.
     */
    private void bindClickListeners() {
        couponContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCouponChooser(order.getAmount());
            }
        });
        chooseChannelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChannelChooser();
            }
        });
        gotoPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedChannel == null) {
                    payPending = true;
                    openChannelChooser();
                } else {
                    payPending = false;
                    tryPay();
                }
            }
        });
    }

    /**
     * Binds order to the shared Order instance and applies the pay configuration for its amount.
     */
    @Override
    protected void loadData() {
        order = Order.getInstance();
        RechargeConfigLoader.applyPayConfig(order.getAmount());
    }

    /**
     * Fills the account name. Only when the host allows paying does it pick the default coupon and
     * restore the last channel, and then it runs one full redraw. findViews runs first because
     * refreshAll reads the views.
     */
    protected void initViews() {
        initNavBar();
        findViews();
        accountText.setText(order == null ? "" : order.getUname());
        if (host.isPayEnabled()) {
            pickBestCoupon();
            restoreSelectedChannel();
        }
        refreshAll();
    }

    /**
     * Opens the coupon picker page (fragment_type 5) under request code 201, passing the order
     * amount under coupon_select_order_money.
     */
    private void openCouponChooser(final String amount) {
        Intent i = new Intent(getActivity(), CommonActivity.class);
        Bundle b = new Bundle();
        b.putString("coupon_select_order_money", amount);
        i.putExtra("fragment_type", 5);
        i.putExtras(b);
        startActivityForResult(i, 201);
    }
}
