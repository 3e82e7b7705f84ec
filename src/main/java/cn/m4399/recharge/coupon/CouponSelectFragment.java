/*
 * Coupon picker for an order. onCreateView checks that the SDK session is ready, reads the order
 * money argument and the selected coupon id from the Order singleton, binds the shared views, then
 * builds the adapter and wires listeners. The list is fetched for the order money, and after it
 * loads or errors a new-coupon request decides whether the coupon-center links show. A pick is not
 * returned in the Intent; it is written into Order's pay info and the activity finishes with
 * result code 1002.
 */
package cn.m4399.recharge.coupon;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.ActivityGuard;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.RechargeSettings;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.SdkActivityHolder;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.control.accountcenter.AccountCenterNavigator;
import cn.m4399.recharge.model.Order;

import java.util.List;

public class CouponSelectFragment extends BaseCouponFragment {

    private CouponAdapter couponAdapter;
    /**
     * Copied from Order's pay info in onCreateView; "-2" marks the no-use row as chosen, while any
     * other value is matched against coupon ids by the adapter.
     */
    private String selectedCouponId = "-3";

    private String orderMoney;
    private ImageView chosenImage;
    private LinearLayout noUseLayout;

    @Override
    protected void refreshAdapter() {
        couponAdapter.setCoupons(coupons);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An expired page returns the Fragment default, a null view, and skips all setup.
        if (checkPageExpired()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        // getArguments() must hold "coupon_select_order_money"; the value is sent with each list
        // request.
        orderMoney = getArguments().getString("coupon_select_order_money");
        View couponSelectView = inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_coupon_select_fragment"), container, false);
        selectedCouponId = Order.getInstance().getPayInfo().getSelectedCouponId();

        super.bindViews(couponSelectView);
        noUseLayout = (LinearLayout) couponSelectView.findViewById(ResourceUtils.getId("coupon_no_use_la"));

        TextView title = (TextView) couponSelectView.findViewById(ResourceUtils.getId("title"));
        title.setText(ResourceUtils.getString("m4399_ope_usercenter_coupon_center"));
        chosenImage = (ImageView) couponSelectView.findViewById(ResourceUtils.getId("no_use_img"));
        initExtras();
        initAdapter();
        bindListeners();

        return couponSelectView;
    }

    // Hook for subclasses.
    protected void initExtras() {

    }

    private void setButtonVisibility(int moreLayoutVisibility, int noMoreLayoutVisibility) {
        moreLayout.setVisibility(moreLayoutVisibility);
        noMoreLayout.setVisibility(noMoreLayoutVisibility);
    }

    /**
     * Runs after a list load or error: without coupon support, or when the new-coupon request
     * fails, both coupon-center links are hidden; on success the more link shows and the no-more
     * link shows only when the current list is non-empty.
     */
    private void loadCoupons() {
        if (OperateSession.getInstance().getGameInfo().supportsCoupon()) {
            NewCouponRequest.requestNewCoupon(new NewCouponRequest.NewCouponCallback() {
                @Override
                public void onSuccess(Coupon coupon) {
                    setButtonVisibility(View.VISIBLE,
                            coupons.size() == 0 ? View.GONE : View.VISIBLE);
                }

                @Override
                public void onFailure() {
                    setButtonVisibility(View.GONE, View.GONE);
                }
            });
        } else {
            setButtonVisibility(View.GONE, View.GONE);
        }
    }

    /**
     * Finishes the whole host activity, not just this fragment; subclasses may override it.
     */
    protected void closeFragment() {
        getActivity().finish();
    }

    protected void bindListeners() {
        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the reload as user-started so a successful fetch shows the update toast.
                refreshing = true;
                fetchCoupons();
            }
        });

        navigationLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

        noUseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The choice travels through the shared Order pay info; the empty Intent only
                // carries result code 1002.
                Order.getInstance().getPayInfo().setSelectedCouponId("-2");
                getActivity().setResult(1002, intent);
                getActivity().finish();
            }
        });

        moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountCenterNavigator.openCouponList(getActivity(),
                        OperateSession.getInstance().getGameInfo().getCouponParam());
            }
        });

        noMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountCenterNavigator.openCouponList(getActivity(),
                        OperateSession.getInstance().getGameInfo().getCouponParam());
            }
        });
        bindItemClick();
    }

    protected void bindItemClick() {
        couponListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked coupon's id is stored in Order's pay info before finishing with
                // 1002, as for the no-use row.
                Coupon coupon = coupons.get(position);
                Order.getInstance().getPayInfo().setSelectedCouponId(coupon.id);
                Intent intent = new Intent();
                getActivity().setResult(1002, intent);
                getActivity().finish();
            }
        });
    }

    /**
     * True means stop setup: an invalid activity returns at once without a toast. Otherwise the
     * page is ready only when both holder and settings exist and settings report ready; if not, an
     * expiry toast is shown and the activity finished.
     */
    protected boolean checkPageExpired() {
        SdkActivityHolder sdkHolder = SdkActivityHolder.getInstance();
        RechargeSettings config = RechargeSettings.getInstance();

        if (ActivityGuard.isInvalid(getActivity())) {
            return true;
        }
        if (sdkHolder != null && SdkActivityHolder.getInstance() != null && config != null && config.isReady()) {
            return false;
        }
        ToastUtils.show(getActivity(), "页面已过期");
        getActivity().finish();
        return true;
    }

    protected void initAdapter() {
        // Marks the no-use row when the stored id is "-2"; the adapter gets the same id for its
        // rows.
        if (selectedCouponId.equals("-2")) {
            chosenImage.setImageResource(ResourceUtils.getDrawableId("m4399_rec_coupon_chosed"));
        } else {
            chosenImage.setImageResource(ResourceUtils.getDrawableId("m4399_rec_coupon_unchosed"));
        }
        Order.getInstance().getPayInfo();
        couponAdapter = new CouponAdapter(getActivity(), coupons);
        couponAdapter.setSelectedCouponId(selectedCouponId);
        couponListView.setAdapter(couponAdapter);

        // Already-held coupons are shown at once; an empty list triggers a fetch.
        if (coupons.size() > 0) {
            refreshView();
        } else {
            fetchCoupons();
        }
    }

    protected void fetchCoupons() {
        // fillAfter keeps the spinner's last frame until clearAnimation runs in a callback.
        loadingAnimation.setFillAfter(true);
        updateImage.startAnimation(loadingAnimation);

        PayListRequest.requestPayList(orderMoney, new PayListRequest.PayListCallback() {
            @Override
            public void onSuccess(List<Coupon> couponList) {
                updateImage.clearAnimation();
                // The fragment's list reference is swapped; refreshView hands it to the adapter
                // only when it is non-empty.
                coupons = couponList;
                refreshView();
                noUseLayout.setVisibility(View.VISIBLE);
                if (refreshing) {
                    ToastUtils.show(getActivity(),
                            ResourceUtils.getString("m4399_ope_coupon_upd_suc"));
                }
                loadCoupons();
            }

            @Override
            public void onError(String error) {
                updateImage.clearAnimation();
                showNoCoupon();
                ToastUtils.show(getActivity(), error);
                loadCoupons();
            }

            @Override
            public void onFailure() {
                updateImage.clearAnimation();
                showNetworkError();
                setButtonVisibility(View.GONE, View.GONE);
            }
        });
    }
}
