/*
 * Turns a fetched announcement into a dialog stored on the NoticeManager, or on error code 10605
 * goes straight to the coupon flow. The checkbox state lives in a one-element array shared with
 * AnnouncementCloseListener, which reads it when the dialog is closed.
 */
package cn.m4399.operate.control.initilize;

import android.app.Activity;

class AnnouncementCallback implements AnnouncementFetcher.AnnouncementFetcherCallback {
    final NoticeManager manager;
    final Activity activity;

    AnnouncementCallback(NoticeManager manager, Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    public void onSuccess(final AnnouncementInfo info) {
        // A success that arrives while an announcement dialog is still showing is dropped;
        // otherwise the manager's field is replaced with a new dialog.
        if (manager.announcementDialog == null || !manager.announcementDialog.isShowing()) {
            // An array lets the anonymous listener write the value; a fresh array per dialog means
            // each dialog starts unchecked.
            final boolean[] closedFlag = new boolean[]{false};
            manager.announcementDialog = new AnnouncementDialog(activity);
            manager.announcementDialog.setDialogTitle(info.getTitle());
            manager.announcementDialog.setMessage(info.getMessage());
            manager.announcementDialog.setCloseListener(
                    new AnnouncementCloseListener(AnnouncementCallback.this, closedFlag, info));
            manager.announcementDialog.setOptionListener(new AnnouncementDialog.OptionListener() {
                @Override
                public void onOptionChanged(boolean checked) {
                    // 记录选项状态，关闭时据此决定是否提交关闭请求
                    closedFlag[0] = checked;
                }
            });
            manager.announcementDialog.show();
        }
    }

    /**
     * Any other code is ignored, including HTTP status codes forwarded by AnnouncementFetcher on
     * failure, so those cases show nothing.
     */
    @Override
    public void onError(int errorCode) {
        // 返回码为 10605 时，直接触发免费礼包弹窗
        if (errorCode == 10605) {
            manager.showCoupon();
        }
    }
}
