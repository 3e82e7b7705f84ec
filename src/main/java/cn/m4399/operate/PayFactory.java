/*
 * Maps channel ids to pay factories in a static table filled once at class load. create() first
 * checks that the channel has a loaded config, then builds the implementation from the matching
 * factory, or from the web pay factory when no entry matches.
 */
package cn.m4399.operate;

import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import cn.m4399.recharge.control.payimpl.SmsPay;
import cn.m4399.recharge.control.payimpl.webpay.CardPay;
import cn.m4399.recharge.control.payimpl.webpay.NormalWebPayImpl;
import cn.m4399.recharge.control.payimpl.webpay.PhonePay;
import cn.m4399.recharge.control.payimpl.webpay.WechatPayImpl;

/**
 * 按渠道 id 创建支付实现：QQ 钱包、微信、话费、短信、充值卡各有实现，其余渠道走网页支付；未配置的渠道返回 null
 */
public final class PayFactory {
    private static final SparseArray<BasePay.PayFactory> factories = new SparseArray<BasePay.PayFactory>();
    /**
     * Fallback factory for every id not registered in the table.
     */
    private static final BasePay.PayFactory webPay = new NormalWebPayImpl.NormalWebPayFactory();

    static {
        factories.put(39, new QQPay.QQPayFactory());
        factories.put(54, new WechatPayImpl.WechatPayFactory());
        factories.put(149, new PhonePay.PhonePayFactory());
        // Each SMS id gets its own factory instance. The card ids are put afterwards, so if an id
        // were in both groups, the card factory would win.
        for (int typeId : PayTypeConstants.SMS_TYPES) {
            factories.put(typeId, new SmsPay.SmsPayFactory());
        }
        for (int typeId : PayTypeConstants.typeIds) {
            factories.put(typeId, new CardPay.CardPayFactory());
        }
    }

    public static BasePay create(FragmentActivity activity, int typeId) {
        // Without a PayType from the last parsed recharge config, the channel counts as not
        // offered and null is returned, so callers must handle null.
        if (RechargeConfigLoader.getModel(typeId) == null) {
            Logger.warn("No pay config for type %d", typeId);
            return null;
        }
        // Ids not registered above fall back to the shared web pay factory.
        return factories.get(typeId, webPay).create(activity, typeId);
    }

    private PayFactory() {
    }
}
