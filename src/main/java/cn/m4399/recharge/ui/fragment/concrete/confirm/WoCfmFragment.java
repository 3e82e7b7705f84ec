/*
 * Confirmation page for an SMS payment. loadData takes a clone of the order and reads money and
 * subject from the arguments. onCreateView shows those values with a nav bar whose only action is
 * back, and the pay button calls confirm. confirm builds a payment handler for the host's current
 * channel and sends both result and cancel to the host.
 */
package cn.m4399.recharge.ui.fragment.concrete.confirm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.BasePay;
import cn.m4399.operate.PayCallback;
import cn.m4399.operate.PayFactory;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;

/**
 * 联通沃短信支付确认页：显示金额（money）与商品（subject），确认后发起该渠道的支付
 */
public class WoCfmFragment extends BaseFragment {
    private String money;
    private String subject;

    @Override
    protected void loadData() {
        order = Order.getInstance().clone();
        money = getArguments().getString("money");
        subject = getArguments().getString("subject");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When finishIfExpired returns true, the base view is returned and none of this page's
        // views or listeners are set up.
        if (finishIfExpired()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        rootView = inflater.inflate(getLayoutId("m4399_rec_page_wo_confirm"), container, false);
        navBar = (RechargeNavBarView) findView("nav");
        navBar.setLeftText(getResString("m4399_rec_confirm_pay"));
        navBar.setHelpVisible(false);
        navBar.setOnClickListener(new RechargeNavBarView.NavListener() {
            @Override
            public void onRightClick() {
            }

            @Override
            public void onLeftClick() {
                getActivity().onBackPressed();
            }
        });
        ((TextView) findView("sum")).setText(money);
        ((TextView) findView("product_name")).setText(subject);
        findView("goto_pay").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        return rootView;
    }

    private void confirm() {
        BasePay payHandler = PayFactory.create(getActivity(), getState());
        // If no handler exists for the channel or checkPayCooldown returns false, the tap ends
        // without paying.
        if (payHandler == null || !checkPayCooldown()) {
            return;
        }
        // The subject argument becomes the order's session id before paying.
        order.setSessionId(subject);
        payHandler.pay(order, new PayCallback() {
            @Override
            public void onResult(BaseFragment fragment, int payChannel) {
                host.onFragmentResult(fragment, payChannel);
            }

            @Override
            public void onCancel(BaseFragment fragment, int payChannel) {
                // A cancel also goes through onFragmentResult, so the host treats it like a result
                // and stores the channel as its state.
                host.onFragmentResult(fragment, payChannel);
            }
        });
    }
}
