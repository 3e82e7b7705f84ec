/*
 * Lets the user choose an amount the channel supports. initViews builds the options from the
 * channel's limits and shows the first one. Each tap on the sum view moves to the next option,
 * wrapping to the start. The shown option is both displayed and passed to updateAmount.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.view.View;

import cn.m4399.operate.StringUtils;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 可选金额的渠道页：订单金额不被渠道支持时，可从渠道金额中选择不低于订单金额的面额，点击金额切换
 */
public abstract class SmsMissFragment extends TypeFragment {
    protected String[] amountOptions;
    private int amountIndex;

    /** 渠道金额（limits 中的数值及区间端点）中不低于订单金额的面额，没有时只有订单金额 */
    protected void initAmountOptions() {
        List<String> options = new ArrayList<String>();
        int amount = order.getAmountValue();
        String limits = payChannel.detail.limits == null ? "" : payChannel.detail.limits;
        // Splitting on comma or hyphen treats range ends like single values. For example, limits
        // "10,30-50" with an order of 20 give 30 and 50. Unparsable entries become -1.
        for (String limit : limits.split(",|-")) {
            int value = StringUtils.toInt(limit.trim(), -1);
            if (value >= amount && !options.contains(String.valueOf(value))) {
                options.add(String.valueOf(value));
            }
        }
        // The order amount is the fallback, so amountOptions is never empty and the modulo in the
        // click handler never divides by zero.
        if (options.isEmpty()) {
            options.add(order.getAmount());
        }
        amountOptions = options.toArray(new String[options.size()]);
    }

    @Override
    protected void initViews() {
        super.initViews();
        initAmountOptions();
        // The index is reset on each rebuild, since a new channel may have fewer options than the
        // old index.
        amountIndex = 0;
        showAmount();
        if (sumView != null) {
            sumView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    amountIndex = (amountIndex + 1) % amountOptions.length;
                    showAmount();
                }
            });
        }
    }

    /** 渠道变化（如切换卡种）后按新渠道重新显示 */
    protected void rebindViews() {
        initViews();
    }

    private void showAmount() {
        setSumText(amountOptions[amountIndex]);
        updateAmount(amountOptions[amountIndex]);
    }
}
