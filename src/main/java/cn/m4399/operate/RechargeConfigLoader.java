/*
 * Loads the recharge config for the current order and builds the per-channel tables from it.
 * load() posts device, state, game union and amount. On success, parse() stores the pay settings,
 * rebuilds types and couponModes and hands a sorted icon list to ChannelManager, and the settings
 * are marked configured before the caller's callback runs. applyPayConfig() then sets each icon's
 * state for an amount using couponModes, so it depends on an earlier parse. PayFactory checks
 * getModel() before creating a payment.
 */
package cn.m4399.operate;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;

import cn.m4399.recharge.model.ChannelDetail;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayIco;
import cn.m4399.recharge.model.PayType;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 充值配置：各渠道的 PayType（含 ChannelDetail）、渠道图标列表与支付设置。
 * <p>POST openapiv2/pay-config.html（device, state, game_union, money），应答 result：
 * status, ratio, unit, confirmed_channel, preferred_hidden, channels[]（sdk_id, coupon_mode, detail{...} 及 PayIco 的字段）
 */
public final class RechargeConfigLoader {
    static final String CONFIG_URL = ApiUrls.BASE_URL + "openapiv2/pay-config.html";

    /**
     * Keyed by sdk_id and rebuilt on each parse.
     */
    private static final SparseArray<PayType> types = new SparseArray<PayType>();
    // 渠道对权益券的态度：1 可用券，2 不支持券，3 券折算为游戏币
    private static final SparseIntArray couponModes = new SparseIntArray();

    public static PayType getModel(int typeId) {
        return types.get(typeId);
    }

    /** 加载本次订单的充值配置，成功后充值设置即为就绪 */
    public static void load(Context context, final HttpTask.Callback<JSONObject> callback) {
        RequestParams params = new RequestParams();
        params.put("device", OperateSession.getInstance().buildJsonWithUserUid());
        params.put("state", OperateSession.getInstance().getUserInfo().getState());
        params.put("game_union", RechargeSettings.getInstance().getGameUnion());
        params.put("money", Order.getInstance().getAmount());
        new HttpTask<JSONObject>(context, new HttpTask.ResultObjectRequest(CONFIG_URL, params), new HttpTask.Callback<JSONObject>() {
            @Override
            public void onResult(boolean success, int code, String msg, JSONObject config) {
                if (success) {
                    parse(config);
                    // Marked before the callback so the callback already sees the settings as
                    // ready; a failed load leaves the flag unchanged.
                    RechargeSettings.getInstance().setConfigured(true);
                }
                // Called on both success and failure, with the raw result passed through.
                callback.onResult(success, code, msg, config);
            }
        }).start(ResourceUtils.getString("m4399_rec_on_processing"));
    }

    static void parse(JSONObject config) {
        PaySettings.getInstance().parse(config);
        // Cleared first so that channels missing from this config no longer resolve.
        types.clear();
        couponModes.clear();
        List<PayIco> icons = new ArrayList<PayIco>();
        PayIco cardIcon = null;
        JSONArray channels = config.optJSONArray("channels");
        // A missing channels array yields no types and an empty icon list.
        for (int i = 0; channels != null && i < channels.length(); i++) {
            JSONObject item = channels.optJSONObject(i);
            int sdkId = item.optInt("sdk_id");
            // A missing detail object becomes an empty one, so ChannelDetail always receives a
            // JSONObject.
            ChannelDetail detail = new ChannelDetail(item.optJSONObject("detail") == null
                    ? new JSONObject() : item.optJSONObject("detail"));
            types.put(sdkId, new PayType(String.valueOf(sdkId), detail));
            // Coupon mode defaults to 1 when absent.
            couponModes.put(sdkId, item.optInt("coupon_mode", 1));
            // 多卡种渠道共用一个图标
            if (PayTypeConstants.listedTypes.contains(sdkId) && cardIcon != null) {
                // Each listed card channel after the first is merged into the first one's icon, so
                // 160, 161 and 162 give one icon. Each of them still got its own PayType and
                // coupon mode above.
                cardIcon.addSdk(sdkId, item.optString("sdk_allow_money"), item.optString("shutdown"));
                continue;
            }
            PayIco icon = new PayIco(sdkId, item);
            // The first listed card channel seen becomes the icon that later listed channels join.
            if (PayTypeConstants.listedTypes.contains(sdkId)) {
                cardIcon = icon;
            }
            icons.add(icon);
        }
        Collections.sort(icons, new Comparator<PayIco>() {
            @Override
            public int compare(PayIco a, PayIco b) {
                // Lower sdkRank comes first; Collections.sort is stable, so equal ranks keep their
                // config order.
                return a.sdkRank - b.sdkRank;
            }
        });
        ChannelManager.setChannels(icons);
        Logger.debug("Recharge config: %d types, %d channels", types.size(), icons.size());
    }

    /**
     * 按金额设置各渠道的状态（PayIco.position）：-2 已停用，-1 不支持该金额，
     * 优选与列表渠道为 2（不支持券），其余按配置的 coupon_mode
     */
    public static void applyPayConfig(String amount) {
        // Checks run in this order: an unavailable icon gets -2, then preferred or listed icons
        // get 2 whatever the amount, then the amount check, then the coupon mode. For example, an
        // available, unlisted icon that allows the amount and has coupon_mode 3 ends with position
        // 3.
        SparseArray<PayIco> channels = ChannelManager.getChannels();
        for (int i = 0; i < channels.size(); i++) {
            PayIco icon = channels.valueAt(i);
            if (!icon.available) {
                icon.setPosition(-2);
            } else if (icon.preferred || icon.isListed()) {
                icon.setPosition(2);
            } else if (!icon.allowsMoney(amount)) {
                icon.setPosition(-1);
            } else {
                // Falls back to 1 for an sdk id that parse did not record.
                icon.setPosition(couponModes.get(icon.getSdkId(), 1));
            }
        }
    }

    private RechargeConfigLoader() {
    }
}
