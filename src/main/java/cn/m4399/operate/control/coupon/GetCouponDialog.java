/*
 * Free-coupon dialog for new users. The caller sets the amount and expiry text, then shows the
 * dialog; onCreate puts them into the layout and wires the confirm button to the inherited
 * confirmListener.
 */
package cn.m4399.operate.control.coupon;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.control.initilize.GameDialog;

/**
 * 新用户免费代金券弹窗：面额、使用条件、有效期和确认按钮
 */
public class GetCouponDialog extends GameDialog {
    /**
     * Read only in onCreate, which runs on the first show, so later setter calls do not change
     * views already built.
     */
    private String quota;
    private String expireTime;

    public GetCouponDialog(Activity activity) {
        super(activity);
    }

    public void setQuota(String quota) {
        this.quota = quota;
    }

    public void setExpireTime(String expireTime) {
        this.expireTime = expireTime;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the base setup runs with this content
        // already in place.
        setContentView(ResourceUtils.getLayoutId("m4399_ope_dialog_free_coupon"));
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(ResourceUtils.getViewId("m4399_ope_id_tv_quota"))).setText(quota);
        ((TextView) findViewById(ResourceUtils.getViewId("m4399_ope_id_tv_expire_time"))).setText(expireTime);
        findViewById(ResourceUtils.getViewId("m4399_ope_id_tv_confirm")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // confirmListener may be unset, in which case the button does nothing here.
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
    }
}
