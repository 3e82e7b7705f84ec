/*
 * Builds the home-page entry list from enter_config, one entry per key, with the key as type and
 * the icon link. The name key and coupon fields start null and are filled in later through the
 * setters.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 用户中心首页的功能入口（游戏圈、攻略、优惠券、客服、投诉），来自 enter_config
 */
public class EntryItem {
    private String type;
    private String nameKey;
    private String iconUrl;
    private String couponId;
    private String couponTitle;

    /**
     * enter_config 形如 {"circle": {"icon": "...", "show": 1}, ...}，show 为 0 的入口不显示
     */
    public static List<EntryItem> parseList(JSONObject config) {
        List<EntryItem> items = new ArrayList<>();
        if (config == null) {
            return items;
        }
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject obj = config.optJSONObject(key);
            // A missing show counts as 1, so only an explicit 0 hides an entry; a key whose value
            // is not an object is still kept.
            if (obj != null && obj.optInt("show", 1) == 0) {
                continue;
            }
            EntryItem item = new EntryItem();
            item.type = key;
            // A non-object value gets an empty icon link, so {"coupon": true} gives type coupon
            // with icon "".
            item.iconUrl = obj == null ? "" : obj.optString("icon");
            items.add(item);
        }
        return items;
    }

    public String getType() {
        return type;
    }

    public String getNameKey() {
        return nameKey;
    }

    public void setNameKey(String nameKey) {
        this.nameKey = nameKey;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getCouponId() {
        return couponId;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public String getCouponTitle() {
        return couponTitle;
    }

    public void setCouponTitle(String couponTitle) {
        this.couponTitle = couponTitle;
    }
}
