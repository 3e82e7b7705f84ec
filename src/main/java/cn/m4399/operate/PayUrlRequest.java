/*
 * Web payment order request that posts the given params to pay-url.html through the ResultRequest
 * base.
 */
package cn.m4399.operate;

import com.loopj.android.http.RequestParams;

/**
 * 网页支付下单：应答 result 为支付页地址，其中带 order=订单号&
 */
public class PayUrlRequest extends HttpTask.ResultRequest {
    static final String URL = ApiUrls.BASE_URL + "openapiv2/pay-url.html";

    public PayUrlRequest(RequestParams params) {
        super(URL, params);
    }
}
