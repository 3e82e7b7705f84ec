/*
 * Process-wide singleton that coordinates the announcement and coupon dialogs. showAnnouncement
 * fetches the notice and hands the result to AnnouncementCallback, which stores announcementDialog
 * here. Closing that dialog leads to markNoticeClosed and showCouponDialog. The coupon dialog
 * reference is kept so that a second successful fetch does not stack another dialog while one is
 * showing.
 */
package cn.m4399.operate.control.initilize;

import android.app.Activity;
import android.widget.Toast;

import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.control.coupon.CouponFetcher;
import cn.m4399.operate.control.coupon.CouponInfo;
import cn.m4399.operate.control.coupon.GetCouponDialog;

/**
 * 通告管理器，显示免费礼包、官方通告
 */
public class NoticeManager {
    private static NoticeManager instance;
    private GetCouponDialog couponDialog;
    /**
     * Package-private so AnnouncementCallback and AnnouncementCloseListener in the same package
     * can read and replace it.
     */
    AnnouncementDialog announcementDialog;

    private NoticeManager() {
    }

    public static NoticeManager getInstance() {
        // Checking inside the class lock means concurrent first calls create only one instance.
        synchronized (NoticeManager.class) {
            if (instance == null) {
                instance = new NoticeManager();
            }
        }

        return instance;
    }

    /**
     * Used on the 10605 error path, where no activity is passed in, so the session's current
     * activity hosts the dialog.
     */
    final void showCoupon() {
        showCouponDialog(OperateSession.getInstance().getActivity());
    }

    /**
     * 显示官方通告
     */
    public void showAnnouncement() {
        showAnnouncementDialog(OperateSession.getInstance().getActivity());
    }

    /**
     * 请求官方通告，取得后展示
     *
     * @param activity 弹窗所在的 Activity
     */
    private void showAnnouncementDialog(final Activity activity) {
        AnnouncementFetcher.fetchAnnouncement(new AnnouncementCallback(this, activity));
    }

    void markNoticeClosed(int nid) {
        // The server's reply is ignored; the callback is empty.
        CloseNoticeReporter.reportClosed(new CloseNoticeReporter.CloseNoticeCallback() {
            @Override
            public void onClosed() {
            }
        }, nid);
    }

    /**
     * 展示免费礼包
     *
     * @param activity 弹窗所在的 Activity
     */
    final void showCouponDialog(final Activity activity) {
        CouponFetcher.fetch(new CouponFetcher.Callback() {
            @Override
            public void onSuccess(final CouponInfo info) {
                // A successful fetch while the coupon dialog is still showing is dropped;
                // otherwise a new dialog replaces the field.
                if (couponDialog == null || !couponDialog.isShowing()) {
                    couponDialog = new GetCouponDialog(activity);
                    couponDialog.setDialogTitle(ResourceUtils.getString("m4399_ope_coupon_dialog_title"));
                    couponDialog.setQuota(String.valueOf(info.getQuota()));
                    // The minimum recharge fills the format placeholder in the string resource.
                    couponDialog.setMessage(String.format(
                            ResourceUtils.getString("m4399_ope_coupon_pay_success_can_use"), info.getMinRecharge()));
                    couponDialog.setExpireTime(
                            ResourceUtils.getString("m4399_ope_coupon_expire_time") + info.getExpireTime());
                    couponDialog.setConfirmListener(new AbsBaseDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // The success toast is attached to the given activity, so it can still
                            // appear while the dialog is being dismissed.
                            Toast.makeText(activity,
                                    ResourceUtils.getString("m4399_ope_coupon_dialog_get_success"),
                                    Toast.LENGTH_LONG).show();
                            couponDialog.dismiss();
                        }
                    });
                    couponDialog.setCloseListener(new AbsBaseDialog.CloseListener() {
                        @Override
                        public void onClose() {
                            couponDialog.dismiss();
                        }
                    });
                    couponDialog.show();
                }
            }

            @Override
            public void onFailure() {
            }
        });
    }
}
