/*
 * Holds the views and coupon list shared by coupon screens and switches between the list, an empty
 * state and a network-error state. bindViews must run on the inflated layout before any show or
 * refresh method, since those dereference its fields. Subclasses supply refreshAdapter to push
 * coupons into their list adapter.
 */
package cn.m4399.recharge.coupon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ui.widget.ListView4ScrollView;

import java.util.ArrayList;
import java.util.List;

abstract class BaseCouponFragment extends Fragment {
    protected NestedScrollView scrollView;
    protected LinearLayout navigationLeft;
    protected LinearLayout moreLayout;
    protected LinearLayout noMoreLayout;
    protected LinearLayout noCouponLayout;
    protected ListView4ScrollView couponListView;
    protected TextView noCouponText;

    /**
     * Starts empty and non-null, so refreshView shows the empty state until a subclass fills or
     * replaces it.
     */
    protected List<Coupon> coupons = new ArrayList<>();

    protected RelativeLayout updateLayout;
    /**
     * Reset to false by bindViews; CouponSelectFragment sets it on a refresh click.
     */
    protected boolean refreshing;

    protected ImageView updateImage;
    protected ImageView douImage;
    protected Animation loadingAnimation;


    protected void bindViews(View view) {
        navigationLeft = (LinearLayout) view.findViewById(ResourceUtils.getId("navigation_left"));
        couponListView = (ListView4ScrollView) view.findViewById(ResourceUtils.getId("coupon_lv"));
        noCouponLayout = (LinearLayout) view.findViewById(ResourceUtils.getId("coupon_no"));
        moreLayout = (LinearLayout) view.findViewById(ResourceUtils.getId("coupon_more"));
        noMoreLayout = (LinearLayout) view.findViewById(ResourceUtils.getId("coupon_no_more"));
        updateLayout = (RelativeLayout) view.findViewById(ResourceUtils.getId("coupon_update"));
        updateImage = (ImageView) view.findViewById(ResourceUtils.getId("coupon_update_img"));
        noCouponText = (TextView) view.findViewById(ResourceUtils.getId("coupon_no_tv"));
        scrollView = (NestedScrollView) view.findViewById(ResourceUtils.getId("coupon_scroll"));
        douImage = (ImageView) view.findViewById(ResourceUtils.getId("coupon_dou_img"));
        refreshing = false;
        // Loaded on each bind with the activity as context, so getActivity() must be non-null
        // here.
        loadingAnimation = AnimationUtils.loadAnimation(getActivity(),
                ResourceUtils.getAnimId("m4399_rec_loading_anim"));
    }

    /**
     * The no-coupon and network-error states share one layout, changing only text and image, and
     * hide the scroll view holding the list.
     */
    protected void showNoCoupon() {
        noCouponLayout.setVisibility(View.VISIBLE);
        noCouponText.setText(ResourceUtils.getString("m4399_ope_coupon_no"));
        scrollView.setVisibility(View.GONE);
        douImage.setImageResource(ResourceUtils.getDrawableId("m4399_rec_no_coupon"));
    }

    protected void showNetworkError() {
        noCouponLayout.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        noCouponText.setText(ResourceUtils.getString("m4399_ope_coupon_network_failure"));
        douImage.setImageResource(ResourceUtils.getDrawableId("m4399_rec_coupon_network_error"));
    }

    /**
     * Returns the Fragment default, which is null, so a subclass returning it shows no view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * An empty list shows the no-coupon state without calling refreshAdapter; otherwise the list
     * is made visible and the adapter refreshed.
     */
    protected void refreshView() {
        if (coupons.size() == 0) {
            showNoCoupon();
        } else {
            noCouponLayout.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            refreshAdapter();
        }
    }

    protected abstract void refreshAdapter();
}
