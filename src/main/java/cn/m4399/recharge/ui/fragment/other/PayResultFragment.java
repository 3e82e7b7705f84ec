/*
 * Shows the outcome of a payment. loadData reads the PayResult parcel from the arguments and takes
 * a clone of the shared Order. onCreateView inflates the page and sets up the nav bar. It fills
 * the status, tip and order sections, then wires the help and hotline buttons. The status section
 * chooses its image, colours and short text from the result's success or pending flag.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.RechargeConfigLoader;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.StringUtils;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;

/**
 * 支付结果显示界面
 *
 */
public class PayResultFragment extends BaseFragment {

    /**
     * Host page state at load time, read through getState.
     */
    protected int payChannelId;
    private ImageView resultImage;
    /**
     * Set from the pay_result argument in loadData; every section reads it, so the argument must
     * be present.
     */
    protected PayResult payResult;

    /**
     * Help replaces frag_content and goes on the back stack so Back returns here; the phone view
     * opens the dialer with the hotline filled in.
     */
    private void bindButtons() {
        findView("go_help").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 查看帮助
                HelpFragment fragment = new HelpFragment();
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(ResourceUtils.getId("frag_content"), fragment);
                ft.addToBackStack(HelpFragment.class.getName());
                ft.commitAllowingStateLoss();
            }
        });
        findView("client_phone").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
                        + getResString("m4399_rec_hotline_4399")));
                dial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(dial);
            }
        });
    }

    /**
     * Left returns to the game through finishPage; help is hidden, so the right action does
     * nothing.
     */
    private void initNavBar() {
        navBar = (RechargeNavBarView) findView("nav");
        navBar.setLeftText(getResString("m4399_ope_usercenter_back_to_game"));
        navBar.setHelpVisible(false);
        navBar.setOnClickListener(new RechargeNavBarView.NavListener() {
            @Override
            public void onLeftClick() {
                finishPage();
            }

            @Override
            public void onRightClick() {

            }
        });
    }

    /**
     * Shows the order number and product only when the order id is non-empty. The product text is
     * the order's session id, which MainFragment's tryPay sets to its product line.
     */
    private void showOrderInfo() {
        TextView payEorder = (TextView) findView("pay_eorder");
        TextView productView = (TextView) findView("product_name");

        String orderId = payResult.getOrderId();

        if (!StringUtils.isEmpty(orderId)) {
            findView("pay_result_product").setVisibility(View.VISIBLE);
            findView("pay_result_order_num").setVisibility(View.VISIBLE);
            payEorder.setText(orderId);
            productView.setText(order.getSessionId());
        } else {
            findView("pay_result_product").setVisibility(View.GONE);
            findView("pay_result_order_num").setVisibility(View.GONE);
        }
    }

    /**
     * Success is checked before pending; any other result is shown as a failure in red with the
     * failure tip.
     */
    private void showResultStatus() {
        TextView textView = (TextView) findView("pay_result");
        TextView textShort = (TextView) findView("pay_result_short");
        textView.setText(payResult.getMessage());

        resultImage = (ImageView) findView("pay_result_img");
        if (payResult.isSuccess()) {
            resultImage.setImageResource(getDrawableId("m4399_rec_order_success"));
            textView.setTextColor(getResources().getColor(getColorId("m4399_rec_color_green_36c100")));
            textShort.setTextColor(getResources().getColor(getColorId("m4399_rec_color_green_36c100")));
            textShort.setText(ResourceUtils.getString("m4399_rec_result_success"));
        } else if (payResult.isPending()) {
            resultImage.setImageResource(getDrawableId("m4399_rec_order_submit"));
            textView.setTextColor(getResources().getColor(getColorId("m4399_rec_color_orange_ff9515")));
            textShort.setTextColor(getResources().getColor(getColorId("m4399_rec_color_orange_ff9515")));
            textShort.setText(ResourceUtils.getString("m4399_rec_rec_pay_onprocess"));
        } else {
            resultImage.setImageResource(getDrawableId("m4399_rec_order_failure"));
            textView.setTextColor(getResources().getColor(getColorId("m4399_rec_color_red_ff2c2c")));
            textShort.setTextColor(getResources().getColor(getColorId("m4399_rec_color_red_ff2c2c")));
            textShort.setText(ResourceUtils.getString("m4399_rec_pay_failed_tips"));
        }
    }

    /**
     * The tip section is hidden when the warm_tip view is missing from the layout or the tip is
     * empty.
     */
    private void showWarmTip() {
        TextView warmTextView = (TextView) findView("warm_tip");
        String payMsg = payResult.getWarmTip();
        if ((warmTextView != null) && !StringUtils.isEmpty(payMsg)) {
            findView("pay_result_warm").setVisibility(View.VISIBLE);
            warmTextView.setText(payMsg);
        } else {
            findView("pay_result_warm").setVisibility(View.GONE);
        }
    }

    /**
     * Reads the page state as the channel id, the result parcel and a clone of the shared order.
     */
    @Override
    protected void loadData() {
        payChannelId = getState();
        RechargeConfigLoader.getModel(payChannelId);
        payResult = getArguments().getParcelable("pay_result");
        order = Order.getInstance().clone();
    }

    @Override
    protected void initClickListeners() {
        super.initClickListeners();
    }

    protected void showResult() {
        showResultStatus();
        showWarmTip();
        showOrderInfo();
    }

    /**
     * When finishIfExpired returns true, inflating is skipped; otherwise the nav bar, result
     * sections and buttons are set up on the fresh rootView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle args) {
        if (finishIfExpired()) {
            return super.onCreateView(inflater, container, args);
        }
        rootView = inflater.inflate(BaseFragment.getLayoutId("m4399_rec_page_pay_result"),
                container,
                false);
        initNavBar();
        showResult();
        bindButtons();
        return rootView;
    }
}
