/*
 * Adapts a coupon list to ListView rows using the view-holder pattern. Each inflated row caches
 * its child views in a CouponViewHolder stored as the view tag, and getView fills the cached views
 * from one Coupon. A row's check image compares the coupon id with selectedCouponId, and a coupon
 * whose status is not 1 has its not-usable markers shown and its texts drawn at reduced opacity.
 */
package cn.m4399.recharge.coupon;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ResourceUtils;

import java.util.List;

public class CouponAdapter extends BaseAdapter {

    private Context context;
    private List<Coupon> coupons;
    /**
     * Compared with each coupon id in getView; the default "-3" stays until setSelectedCouponId
     * replaces it.
     */
    private String selectedCouponId = "-3";

    /**
     * Keeps the given list reference rather than copying it and redraws the rows at once.
     */
    public void setCoupons(List<Coupon> couponDataList) {
        this.coupons = couponDataList;
        notifyDataSetChanged();
    }

    /**
     * The list is kept by reference; getCount and getView dereference it, so it must not be null.
     */
    public CouponAdapter(Context context, List<Coupon> coupons) {
        this.context = context;
        this.coupons = coupons;
    }

    @Override
    public int getCount() {
        return coupons.size();
    }

    @Override
    public Coupon getItem(int position) {
        return coupons.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable ids, so the position serves as id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CouponViewHolder viewHolder;
        View view = convertView;
        // A null convertView means no row to recycle: inflate one and cache its child lookups;
        // otherwise reuse the holder from the tag.
        if (convertView == null) {
            viewHolder = new CouponViewHolder();
            view = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("m4399_ope_coupon_select_item"), parent, false);
            viewHolder.quotaText = (TextView) view.findViewById(ResourceUtils.getId("m4399_ope_id_tv_coupon_quota"));
            viewHolder.unitText = (TextView) view.findViewById(ResourceUtils.getId("m4399_ope_id_tv_coupon_unit"));
            viewHolder.conditionText = (TextView) view.findViewById(ResourceUtils.getId("m4399_ope_id_tv_coupon_condition"));
            viewHolder.selectImage = (ImageView) view.findViewById(ResourceUtils.getId("m4399_ope_id_img_select"));
            viewHolder.nameText = (TextView) view.findViewById(ResourceUtils.getId("m4399_ope_id_tv_name"));
            viewHolder.periodText = (TextView) view.findViewById(ResourceUtils.getId("m4399_ope_id_tv_period"));
            viewHolder.limitText = (TextView) view.findViewById(ResourceUtils.getId("m4399_ope_id_tv_limit"));
            viewHolder.dashLine = view.findViewById(ResourceUtils.getId("m4399_ope_id_view_dash_line"));
            viewHolder.unuseImage = (ImageView) view.findViewById(ResourceUtils.getId("m4399_ope_id_img_un_use"));
            viewHolder.unuseText = (TextView) view.findViewById(ResourceUtils.getId("m4399_ope_id_tv_un_use"));
            view.setTag(viewHolder);
        } else {
            viewHolder = (CouponViewHolder) view.getTag();
        }
        Coupon coupon = coupons.get(position);
        setTextIfNotEmpty(viewHolder.quotaText, coupon.quota);
        // conditionAmount is joined to "" so it is passed to the format as a String, e.g. 50
        // becomes "50".
        setTextIfNotEmpty(viewHolder.conditionText, String.format(
                ResourceUtils.getString("m4399_ope_message_pay_success_condition"),
                "" + coupon.conditionAmount));
        viewHolder.selectImage.setImageResource(
                selectedCouponId.equals(coupon.id) ? ResourceUtils.getDrawableId("m4399_rec_coupon_chosed") : ResourceUtils.getDrawableId("m4399_rec_coupon_unchosed"));
        setTextIfNotEmpty(viewHolder.nameText, coupon.name);
        setTextIfNotEmpty(viewHolder.periodText, String.format(
                ResourceUtils.getString("m4399_ope_message_coupon_period"), coupon.period));
        setTextIfNotEmpty(viewHolder.limitText, String.format(
                ResourceUtils.getString("m4399_ope_message_coupon_range"), coupon.range));
        // Status 1 hides the markers and uses full colours; every other status shows them and dims
        // the texts.
        if (coupon.status == 1) {
            updateItemState(viewHolder, View.GONE, coupon);
        } else {
            updateItemState(viewHolder, View.VISIBLE, coupon);
        }
        return view;
    }

    /**
     * state is a visibility constant that also picks colours: GONE gives opaque #FF2C2C while
     * VISIBLE gives #80FF2C2C, the same colour with alpha 0x80, about half opacity. The unusable
     * text is set even when hidden, using the money-range warning with conditionAmount for status
     * 5 and the game-range warning otherwise.
     */
    private void updateItemState(CouponViewHolder viewHolder, int state, Coupon coupon) {
        viewHolder.dashLine.setVisibility(state);
        viewHolder.unuseImage.setVisibility(state);
        viewHolder.unuseText.setVisibility(state);
        viewHolder.unuseText.setText(coupon.status == 5 ? String.format(
                ResourceUtils.getString("m4399_ope_warning_coupon_money_range"), "" + coupon.conditionAmount)
                : ResourceUtils.getString("m4399_ope_warning_coupon_game_range"));
        viewHolder.quotaText.setTextColor(Color.parseColor(state == View.GONE ? "#FF2C2C" : "#80FF2C2C"));
        viewHolder.unitText.setTextColor(Color.parseColor(state == View.GONE ? "#FF2C2C" : "#80FF2C2C"));
        viewHolder.conditionText.setTextColor(Color.parseColor(state == View.GONE ? "#aaaaaa" : "#80aaaaaa"));
        viewHolder.nameText.setTextColor(Color.parseColor(state == View.GONE ? "#333333" : "#80333333"));
        viewHolder.periodText.setTextColor(Color.parseColor(state == View.GONE ? "#666666" : "#80666666"));
        viewHolder.limitText.setTextColor(Color.parseColor(state == View.GONE ? "#666666" : "#80666666"));
    }

    /**
     * Empty or null text leaves the view's visibility and current text unchanged.
     */
    private void setTextIfNotEmpty(TextView textView, String text) {
        if (!TextUtils.isEmpty(text)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }

    /**
     * Does not call notifyDataSetChanged, so a change shows only at the next redraw;
     * CouponSelectFragment sets it before attaching the adapter.
     */
    public void setSelectedCouponId(String selectedCouponId) {
        this.selectedCouponId = selectedCouponId;
    }

    public static class CouponViewHolder {
        TextView quotaText;
        TextView unitText;
        TextView conditionText;
        ImageView selectImage;
        TextView nameText;
        TextView periodText;
        TextView limitText;
        View dashLine;
        ImageView unuseImage;
        TextView unuseText;
    }
}
