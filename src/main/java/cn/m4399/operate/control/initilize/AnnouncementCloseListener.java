/*
 * Handles closing the announcement dialog. It dismisses the dialog held by the manager, reports
 * the notice closed when the shared checkbox flag is set, and then always starts the coupon flow
 * on the callback's activity.
 */
package cn.m4399.operate.control.initilize;

class AnnouncementCloseListener implements AbsBaseDialog.CloseListener {
    final AnnouncementCallback callback;
    final boolean[] closedFlag;
    final AnnouncementInfo info;

    AnnouncementCloseListener(AnnouncementCallback callback,
                              boolean[] closedFlag, AnnouncementInfo info) {
        this.callback = callback;
        this.closedFlag = closedFlag;
        this.info = info;
    }

    @Override
    public void onClose() {
        callback.manager.announcementDialog.dismiss();

        if (closedFlag[0]) {
            // 如果已经标记为关闭，则提交关闭请求
            callback.manager.markNoticeClosed(info.getId());
        }

        // 显示免费礼包, 与标记是否为关闭无关
        callback.manager.showCouponDialog(callback.activity);
    }
}
