/*
 * Shared base for pages that pay through one channel. loadData takes the pay type from the host's
 * state, loads that type's config model and pay handler, and clones the shared order. initViews
 * then fills the nav bar, sum, product name, unit, role, hotline and instruction views from those
 * fields. A tap on the pay button disables it and calls pay, which runs the cooldown check and
 * passes the order to the handler. updateAmount redraws the product name when an entered amount
 * exceeds the order's amount.
 */
package cn.m4399.recharge.ui.fragment.abs;

import android.graphics.Paint;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.BasePay;
import cn.m4399.operate.PayCallback;
import cn.m4399.operate.PayFactory;
import cn.m4399.operate.PaySettings;
import cn.m4399.operate.RechargeConfigLoader;
import cn.m4399.operate.StringUtils;
import cn.m4399.recharge.model.ExchangeRate;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;
import cn.m4399.recharge.ui.widget.TimedEnabledButton;

public abstract class TypeFragment extends BaseFragment {

    protected PayType payChannel;
    protected BasePay payHandler;
    protected String unit;
    protected int payType;
    protected TextView sumView;
    protected TextView productNameView;
    protected TimedEnabledButton gotoPayButton;

    private void bindViews() {
        sumView = ((TextView) this.rootView.findViewById(BaseFragment.getViewId("sum")));
        productNameView = ((TextView) this.rootView.findViewById(BaseFragment.getViewId("product_name")));

    }

    @Override
    protected void loadData() {
        // Reads the host's state, so this must run after onAttach; with the placeholder host the
        // type is 0.
        this.payType = getState();
        payChannel = RechargeConfigLoader.getModel(this.payType);
        this.payHandler = PayFactory.create(getActivity(), this.payType);
        // 初始化所有需要显示的值
        this.unit = payChannel.detail.unit;
        // Later pay steps write into this clone through the order field, not into
        // Order.getInstance().
        order = Order.getInstance().clone();
    }

    @Override
    protected void initClickListeners() {
        super.initClickListeners();
        LinearLayout otherTypeView = (LinearLayout) findView("other_type");
        if (otherTypeView != null) {
            otherTypeView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    getActivity().onBackPressed();
                }
            });
        }
        this.gotoPayButton = ((TimedEnabledButton) findView("goto_pay"));
        if (this.gotoPayButton != null) {
            this.gotoPayButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The view is disabled at the moment of the tap, before pay runs;
                    // checkPayCooldown adds a time-based check inside pay.
                    view.setEnabled(false);
                    pay();
                }
            });
        }
        TextView instructionView = (TextView) findView("sdk_instruction");
        if (instructionView != null) {
            instructionView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Title and text are read from the channel detail at tap time, so a reloaded
                    // payChannel is picked up.
                    String instruction = TypeFragment.this.payChannel.detail.instructionText;
                    showInstructionDialog(TypeFragment.this.payChannel.detail.instructionTitle, instruction);
                }
            });
        }
    }

    protected void setSumText(String total) {
        if (this.sumView != null) {
            this.sumView.setText(total);
        }
    }


    protected void initNavBar() {
        // There is no null check here, so the layout must contain a view with the id nav.
        this.navBar = ((RechargeNavBarView) findView("nav"));
        this.navBar.setLeftText(this.payChannel.detail.name);
        this.navBar.setHelpVisible(false);
        this.navBar.setOnClickListener(new RechargeNavBarView.NavListener() {
            public void onRightClick() {
            }

            public void onLeftClick() {
                getActivity().onBackPressed();
            }
        });

    }

    protected void initViews() {
        // The nav bar and bindViews come first because the update steps read sumView and
        // productNameView; every later step skips a view the layout lacks.
        initNavBar();
        bindViews();
        updateSum();
        updateProductName();
        initUnit();
        initRoleInfo();
        initHotline();
        initInstruction();
    }

    protected void pay() {
        // The displayed product-name text is stored as the order's session id before the handler
        // and cooldown checks.
        order.setSessionId(productNameView.getText().toString());
        if (this.payHandler == null) {
            return;
        } else if (!checkPayCooldown()) {
            return;
        } else {
            payHandler.pay(order, new PayCallback() {
                @Override
                public void onResult(BaseFragment fragment, int retCode) {
                    host.onFragmentResult(fragment, retCode);
                }

                @Override
                public void onCancel(BaseFragment fragment, int retCode) {
                    host.onFragmentResult(fragment, retCode);
                }
            });
        }
    }


    protected void initInstruction() {
        TextView instructionView = (TextView) findView("sdk_instruction");
        if (instructionView != null) {
            instructionView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            String instruction = payChannel.detail.instructionLabel;
            // An empty label keeps the text the layout already has.
            if (!StringUtils.isEmpty(instruction)) {
                instructionView.setText(instruction);
            }
        }
    }

    protected void initRoleInfo() {
        TextView roleView = getRoleInfoView();
        if (roleView != null) {
            roleView.setVisibility(View.VISIBLE);
            // Shows the order's user name; subclasses choose the target view by overriding
            // getRoleInfoView.
            roleView.setText(this.order.getUname());
        }
    }

    protected void updateProductName() {
        if (this.productNameView != null) {
            ExchangeRate rate = PaySettings.getInstance().getExchangeRate();
            String name = "";
            // A non-empty subject is shown as it is. Otherwise the name is the order's amount
            // value times the exchange ratio, followed by the unit name; a value of 6 and a ratio
            // of 10 give 60 and then the unit.
            if (hasAmount()) {
                name = order.getSubject();
            } else {
                name = order.getAmountValue() * rate.getRatio()
                        + rate.getUnitName();
            }
            // For a status at position 3 that has pay detail, the detail amount, converted the
            // same way, is appended after a plus sign inside a coloured font tag that
            // Html.fromHtml renders.
            if ((order.getStatus() != null) && (order.getStatus().getPosition() == 3) && (order.getPayDetail() != null)) {
                String price = order.getPayDetail().getAmount() * rate.getRatio() + rate.getUnitName();
                name = name + "+" + "<font color='#fe9515'>"
                        + price
                        + "</font>";
            }
            productNameView.setText(Html.fromHtml(name));
        }
    }


    protected void updateSum() {
        if (this.sumView != null) {
            this.sumView.setText(this.order.getAmount());
        }
    }

    public void initHotline() {
        TextView callTV = (TextView) findView("sdk_telephone");
        // Skipped when no channel is loaded; the text comes from a string resource, not from
        // payChannel.
        if ((callTV == null) || (payChannel == null)) {
            return;
        }
        callTV.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        callTV.setText(getResString("m4399_rec_hotline_4399"));
    }


    protected void initUnit() {
        // Re-read from the channel so that a rerun of loadData shows the new unit.
        this.unit = payChannel.detail.unit;
        TextView unitTV = (TextView) findView("unit");
        if (unitTV != null) {
            unitTV.setText(this.unit);
        }
    }

    protected TextView getRoleInfoView() {
        return (TextView) findView("rec_account");
    }

    protected void updateAmount(String amount) {
        // Parsed before any check, so a non-numeric amount throws NumberFormatException even when
        // there is no product-name view.
        int amounTotal = Integer.parseInt(amount);
        if (productNameView == null) {
            return;
        }

        // There are three cases against the order's amount value. A larger amount appends the
        // converted extra after a plus sign; with a value of 50, an amount of 80 and a ratio of
        // 10, the base name is followed by +300 and the unit. An equal amount restores the plain
        // name through updateProductName, and a smaller one leaves the view unchanged.
        if (amounTotal > order.getAmountValue()) {
            ExchangeRate rate = PaySettings.getInstance().getExchangeRate();
            String name = "";
            if (hasAmount()) {
                name = order.getSubject();
            } else {
                name = order.getAmountValue() * rate.getRatio()
                        + rate.getUnitName();
            }
            name = name
                    + "+"
                    + (amounTotal - order.getAmountValue()) * rate.getRatio()
                    + rate.getUnitName();
            if ((order.getStatus() != null) && (order.getStatus().getPosition() == 3) && (order.getPayDetail() != null)) {
                String price = order.getPayDetail().getAmount() * rate.getRatio() + rate.getUnitName();

                name = name + "+" + "<font color='#fe9515'>"
                        + price
                        + "</font>";
            }
            productNameView.setText(Html.fromHtml(name));
        } else if (amounTotal == order.getAmountValue()) {
            updateProductName();
        }
    }

}
