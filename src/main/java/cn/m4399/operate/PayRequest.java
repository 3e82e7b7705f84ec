package cn.m4399.operate;

import cn.m4399.recharge.thirdparty.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用支付（QQ 钱包、微信）下单：应答 result 含订单号 order 与拉起支付的 url
 */
public class PayRequest extends HttpTask.Request<JSONObject> {
    static final String URL = ApiUrls.BASE_URL + "openapiv2/pay-order.html";

    public PayRequest(RequestParams params) {
        super(params);
    }

    @Override
    public String getUrl() {
        return URL;
    }

    @Override
    public JSONObject parse(JSONObject response) throws JSONException {
        return response.getJSONObject("result");
    }
}
