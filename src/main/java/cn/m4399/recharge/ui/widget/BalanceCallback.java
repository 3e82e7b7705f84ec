/*
 * Handles one balance inquiry result for an InquiryBar and holds the inquiry arguments so a failed
 * inquiry can be repeated. Success shows the balance with every ".00" substring removed. Failure
 * turns the bar into a refresh prompt whose RefreshAction calls inquireBalance again with the
 * stored uid, token and gameUnion. Nothing happens once the bar's activity is finishing or
 * missing.
 */
package cn.m4399.recharge.ui.widget;

class BalanceCallback implements InquiryBar.ResultCallback {
    final InquiryBar inquiryBar;
    final String uid;
    final String token;
    final String gameUnion;

    BalanceCallback(InquiryBar inquiryBar, String uid, String token, String gameUnion) {
        this.inquiryBar = inquiryBar;
        // 保存查询参数，刷新时再次查询
        this.uid = uid;
        this.token = token;
        this.gameUnion = gameUnion;
    }

    @Override
    public void onResult(boolean success, String prompt, final String data) {
        // 检查依赖的 activity 对象是否还活着
        if (inquiryBar.isActivityGone()) {
            return;
        }

        if (success) {
            inquiryBar.setYoubiBalance(data.replace(".00", ""));
        } else {
            inquiryBar.setRefreshText(new RefreshAction(this));
        }
    }

    /**
     * Keeps the callback so a tap on the refresh prompt repeats the exact same inquiry.
     */
    static class RefreshAction implements InquiryBar.RefreshListener {

        BalanceCallback cb;

        public RefreshAction(BalanceCallback balanceCallback) {
            cb = balanceCallback;
        }

        @Override
        public void onRefresh() {
            cb.inquiryBar.inquireBalance(cb.uid, cb.token, cb.gameUnion);
        }
    }
}
