/*
 * Shows the payment-success page. onCreateView inflates the layout, then initViews sets up the
 * navigation bar and requests the coupon offer for the order mark taken from the arguments.
 * CouponCallback later writes the offer into this fragment's views through setTextById and
 * findView. The nav bar's right button stacks a help page over the content, and the left button
 * finishes the page.
 */
package cn.m4399.recharge.result;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.ResourceUtils;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.other.HelpFragment;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;

public class PaySuccessFragment extends BaseFragment {

    /**
     * Argument key under which the caller passes the order mark.
     */
    public static String ARG_MARK = "pay_success_mark";
    private String mark;

    protected void initViews() {
        initNavBar();
        // The request uses the mark field as it stands, so loadData must have run before
        // onCreateView; otherwise the mark sent is null.
        CouponApi.fetchCouponInfo(getActivity(), mark,
                new CouponCallback(this));
    }

    final void setTextById(String id, String text) {
        // Empty or null text is ignored, leaving the view's visibility and text as the layout set
        // them.
        if (!TextUtils.isEmpty(text)) {
            TextView view = (TextView) findView(id);
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }

    private void initNavBar() {
        navBar = (RechargeNavBarView) findView("m4399_ope_id_nav");
        navBar.setLeftText(getResString("m4399_ope_usercenter_back_to_game"));
        navBar.setRightText(getResString("m4399_rec_help_title"));
        navBar.setHelpVisible(true);

        navBar.setOnClickListener(new RechargeNavBarView.NavListener() {
            @Override
            public void onRightClick() {
                HelpFragment fragment = new HelpFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();

                // Added rather than replaced and put on the back stack, so Back removes the help
                // page and shows this page again. commitAllowingStateLoss lets the commit go
                // through even after the activity has saved its state.
                transaction.add(ResourceUtils.getId("frag_content"), fragment);
                transaction.addToBackStack(HelpFragment.class.getName());
                transaction.commitAllowingStateLoss();
            }

            @Override
            public void onLeftClick() {
                finishPage();
            }
        });

    }

    @Override
    protected void loadData() {
        // A missing argument becomes an empty mark.
        mark = getArguments().getString(ARG_MARK, "");
    }

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceUtils.getLayout("m4399_ope_fragment_pay_success"),
                container, false);

        initViews();

        return rootView;
    }

}
