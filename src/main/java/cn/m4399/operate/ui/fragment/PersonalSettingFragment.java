/*
 * Builds the settings screen from a layout. It wires a nav bar, two rows that open other fragments
 * through AccountCenterHelper, and a switch that shows or hides the float ball at once. The
 * fragment itself listens to both rows and tells them apart by resource id.
 */
package cn.m4399.operate.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.control.accountcenter.AccountCenterHelper;
import cn.m4399.operate.ui.widget.CommonNavView;
import cn.m4399.operate.ui.widget.SlideSwitchsButton;

/**
 * 个人设置：完善资料、绑定身份证、悬浮球开关
 */
public class PersonalSettingFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_personal_setting_fragment"), container, false);
        CommonNavView nav = (CommonNavView) root.findViewById(ResourceUtils.getId("m4399_ope_id_nav"));
        nav.applyDefaultStyle();
        nav.setLeftText(ResourceUtils.getString("m4399_ope_personal_setting"));
        nav.setINavListener(new CommonNavView.NavListener() {
            @Override
            public void onClickLeft() {
                // Left goes back one page; right closes the whole host activity.
                AccountCenterHelper.goBack(getActivity());
            }

            @Override
            public void onClickRight() {
                // getActivity is not checked here, so this relies on the fragment being attached
                // when the button is clicked.
                getActivity().finish();
            }
        });
        root.findViewById(ResourceUtils.getId("m4399_ope_setting_info")).setOnClickListener(this);
        root.findViewById(ResourceUtils.getId("m4399_ope_setting_id_card")).setOnClickListener(this);
        SlideSwitchsButton ballSwitch = (SlideSwitchsButton) root.findViewById(ResourceUtils.getId("m4399_ope_setting_ball"));
        ballSwitch.setOnChangedListener(new SlideSwitchsButton.OnChangedListener() {
            @Override
            public void onStateChanged(boolean open) {
                // Each change shows or hides the float ball immediately.
                if (open) {
                    OperateSession.getInstance().getFloatBall().show();
                } else {
                    OperateSession.getInstance().getFloatBall().hide();
                }
            }
        });
        return root;
    }

    @Override
    public void onClick(View v) {
        // The ids come from ResourceUtils at runtime and are not compile-time constants, so they
        // are compared with if/else rather than a switch.
        if (v.getId() == ResourceUtils.getId("m4399_ope_setting_info")) {
            AccountCenterHelper.replaceFragment(getActivity(), new PerfectInfoFragment());
        } else if (v.getId() == ResourceUtils.getId("m4399_ope_setting_id_card")) {
            IDBindFragment fragment = new IDBindFragment();
            Bundle args = new Bundle();
            // These arguments are read by IDBindFragment; from settings it opens with show_cancel
            // true and should_activate false.
            args.putBoolean("show_cancel", true);
            args.putBoolean("should_activate", false);
            fragment.setArguments(args);
            AccountCenterHelper.replaceFragment(getActivity(), fragment);
        }
    }
}
