package cn.m4399.operate;

import cn.m4399.recharge.thirdparty.http.RequestParams;

/**
 * 同 {@link BalanceRequest}
 */
public class YoubiBalanceRequest extends BalanceRequest {

    public YoubiBalanceRequest(RequestParams params) {
        super(params);
    }
}
