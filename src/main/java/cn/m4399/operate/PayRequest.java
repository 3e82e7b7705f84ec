package cn.m4399.operate;

import com.loopj.android.http.RequestParams;

/**
 * 应用支付（QQ 钱包、微信）下单：应答 result 含订单号 order 与拉起支付的 url
 */
public class PayRequest extends HttpTask.ResultObjectRequest {
    /**
     * The result is read as a JSON object, unlike PayUrlRequest.
     */
    static final String URL = ApiUrls.BASE_URL + "openapiv2/pay-order.html";

    public PayRequest(RequestParams params) {
        super(URL, params);
    }
}
