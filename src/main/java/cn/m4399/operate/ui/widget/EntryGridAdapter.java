/*
 * Fills each home entry cell with a localized name and an icon loaded by URL, and adds a red dot
 * on the coupon entry. The dot shows only when the item type is coupon, it has a coupon title, and
 * the click key stored in the session differs from the current uid joined with that title.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import cn.m4399.operate.EntryItem;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ui.fragment.IndexFragment;

/**
 * 首页功能入口宫格；优惠券入口有新券且用户没点过（index_click_coupon_key 不是 uid+券名）时显示红点
 */
public class EntryGridAdapter extends ItemListAdapter<EntryItem> {

    public EntryGridAdapter(Context context, List<EntryItem> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = inflate("m4399_ope_index_entry_item", convertView, parent);
        EntryItem item = getItem(position);
        if (item.getNameKey() != null) {
            ((TextView) view.findViewById(ResourceUtils.getId("m4399_ope_entry_name"))).setText(
                    ResourceUtils.getString(item.getNameKey()));
        }
        ImageLoader.getInstance().displayImage(item.getIconUrl(),
                (ImageView) view.findViewById(ResourceUtils.getId("m4399_ope_entry_icon")));

        // Example: uid 100 and title Spring give 100Spring. Once that value is stored under the
        // key, the dot stays hidden until a new title or another user changes the expected string.
        // The empty default counts as never clicked.
        boolean dot = false;
        if ("coupon".equals(item.getType()) && item.getCouponTitle() != null) {
            OperateSession session = OperateSession.getInstance();
            String clicked = session.getString(IndexFragment.CLICK_COUPON_KEY, "");
            dot = !clicked.equals(session.getUserInfo().getUid() + item.getCouponTitle());
        }
        view.findViewById(ResourceUtils.getId("m4399_ope_entry_dot")).setVisibility(dot ? View.VISIBLE : View.GONE);
        return view;
    }
}
