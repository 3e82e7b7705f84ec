/*
 * Requests the account balance by posting the given params to the balance endpoint under the
 * configured server root.
 */
package cn.m4399.operate;

import com.loopj.android.http.RequestParams;

/**
 * 游币余额查询（uid, token, game_union）：应答 result 为余额，如 "12.00"
 */
public class BalanceRequest extends HttpTask.ResultRequest {
    static final String URL = ApiUrls.BASE_URL + "openapiv2/youbi-balance.html";

    public BalanceRequest(RequestParams params) {
        super(URL, params);
    }
}
