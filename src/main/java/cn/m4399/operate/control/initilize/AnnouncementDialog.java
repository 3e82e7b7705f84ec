package cn.m4399.operate.control.initilize;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;

/**
 * 官方通告弹窗，带“不再提示”选项
 */
class AnnouncementDialog extends AbsBaseDialog {
    private OptionListener optionListener;

    interface OptionListener {
        void onOptionChanged(boolean checked);
    }

    private final Activity activity;

    AnnouncementDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    // 重新初始化后，旧游戏界面上的弹窗不再算作正在显示
    @Override
    public boolean isShowing() {
        return super.isShowing() && activity == OperateSession.getInstance().getActivity();
    }

    void setOptionListener(OptionListener listener) {
        this.optionListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(ResourceUtils.getLayoutId("m4399_ope_dialog_announcement"));
        super.onCreate(savedInstanceState);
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
