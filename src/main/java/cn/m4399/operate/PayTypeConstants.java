package cn.m4399.operate;

import java.util.Arrays;
import java.util.Collection;

/**
 * 支付渠道 id 分组：0 游币，39 QQ 钱包，54 微信，79/80/81 短信（80 联通沃），149 话费，160-163、222 充值卡
 */
public final class PayTypeConstants {
    // 充值卡（多卡种页面可选的卡种）
    public static final int[] typeIds = {160, 161, 162, 163, 222};
    // 进入多卡种页面的渠道
    public static final Collection<Integer> listedTypes = Arrays.asList(160, 161, 162, 163);
    // 进入单卡种页面的渠道
    public static final Collection<Integer> secondaryListedTypes = Arrays.asList(222);
    // 短信支付，无通信费
    public static final Collection<Integer> SMS_TYPES = Arrays.asList(79, 80, 81);
    /**
     * 81 is also a member of SMS_TYPES.
     */
    public static final int SMS_CONFIRM_TYPE = 81;
    // 优选渠道：短信与话费
    public static final Collection<Integer> preferredTypes = SMS_TYPES;
    public static final int preferredType = 149;

    private PayTypeConstants() {
    }
}
