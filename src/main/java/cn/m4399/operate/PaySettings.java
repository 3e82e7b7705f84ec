/*
 * Singleton holding the pay settings read from the recharge config. parse() overwrites every field
 * on each call, and the getters return the last parsed values.
 */
package cn.m4399.operate;

import cn.m4399.recharge.model.ExchangeRate;

import org.json.JSONObject;

/**
 * 服务器下发的支付设置，随充值配置一起加载
 */
public class PaySettings {
    private static final PaySettings instance = new PaySettings();

    // -1 时停用优选渠道
    private int status;
    private ExchangeRate exchangeRate = new ExchangeRate(1, "");
    // 推荐渠道的 sdk id，-1 为没有
    private int confirmedChannel = -1;
    /**
     * False when the key is absent.
     */
    private boolean preferredHidden;

    public static PaySettings getInstance() {
        return instance;
    }

    void parse(JSONObject config) {
        // A missing status reads as 0.
        status = config.optInt("status");
        // A missing ratio defaults to 1 and a missing unit to an empty string, matching the
        // initial value.
        exchangeRate = new ExchangeRate(config.optInt("ratio", 1), config.optString("unit"));
        confirmedChannel = config.optInt("confirmed_channel", -1);
        preferredHidden = config.optBoolean("preferred_hidden");
    }

    public int getStatus() {
        return status;
    }

    public ExchangeRate getExchangeRate() {
        return exchangeRate;
    }

    public int getConfirmedChannel() {
        return confirmedChannel;
    }

    public boolean isPreferredHidden() {
        return preferredHidden;
    }
}
