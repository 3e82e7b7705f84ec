/*
 * Announcement dialog with a "don't show again" checkbox; each toggle is forwarded to an optional
 * OptionListener.
 */
package cn.m4399.operate.control.initilize;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.m4399.operate.ResourceUtils;

/**
 * 官方通告弹窗，带“不再提示”选项
 */
class AnnouncementDialog extends GameDialog {
    /**
     * Read at each checkbox change, so it can be set before or after the dialog is shown; null
     * means toggles are ignored.
     */
    private OptionListener optionListener;

    interface OptionListener {
        void onOptionChanged(boolean checked);
    }

    AnnouncementDialog(Activity activity) {
        super(activity);
    }

    void setOptionListener(OptionListener listener) {
        this.optionListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(ResourceUtils.getLayoutId("m4399_ope_dialog_announcement"));
        super.onCreate(savedInstanceState);
        // Every change is forwarded, so the listener sees each toggle and should keep the latest
        // value.
        CheckBox option = (CheckBox) findViewById(ResourceUtils.getViewId("m4399_ope_id_cb_option"));
        option.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (optionListener != null) {
                    optionListener.onOptionChanged(isChecked);
                }
            }
        });
    }
}
