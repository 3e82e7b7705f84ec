/*
 * Part of the platform's servers stand-in (see PlatformServer): the pay platform. Recharge config (channels the
 * platform offers), coupons (query, pay list, lock/unlock, new-coupon badge, pay reward fetch and claim), orders
 * with their pay pages and result pages, the pay-status poll and the youbi balance. Card numbers, amounts, order
 * signatures and coupons are checked from the request. Billing answers unpaid: only a test's own markPaid(orderId)
 * marks an order paid.
 */
package platform;

import cn.m4399.operate.ApiUrls;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PayRoutes {
    static final String PAGE = "/pay/page", DISPLAY = "/pay/display";
    // 渠道：sdk_id, 名称, 金额范围, 排序；160-163 为多卡种，222 单卡种
    private static final Object[][] CHANNELS = {
            {0, "游币", "1-50000", 1}, {2, "支付宝", "1-50000", 2}, {54, "微信", "1-50000", 3},
            {39, "QQ钱包", "1-50000", 4}, {149, "话费", "10,20,30,50,100", 5}, {79, "短信", "1-30", 6},
            {80, "联通沃", "1-30", 7}, {160, "一卡通", "10,15,30,50,100", 8}, {161, "移动卡", "10,20,30,50,100", 8},
            {162, "联通卡", "20,30,50,100", 8}, {163, "电信卡", "50,100", 8}, {222, "骏卡", "5,10,15,30,50,100", 9}};
    // 卡种 → 卡号长度, 密码长度
    private static final int[][] CARD_RULES = {{160, 16, 16}, {161, 17, 18}, {162, 15, 19}, {163, 19, 18}, {222, 16, 16}};

    private static final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private static final Map<String, JSONObject> coupons = new LinkedHashMap<>();
    private static int nextId = 1;

    /** The platform confirms the payment of an order (a test's own call). */
    public static synchronized void markPaid(String orderId) throws Exception {
        orders.get(orderId).put("paid", true);
    }

    /** The platform gives a user a coupon of `amount` yuan usable from `limit` yuan (-1: any) in the game; returns its id. */
    public static synchronized String grantCoupon(String uid, String gameKey, int amount, int limit) throws Exception {
        String id = "C" + (1000 + nextId++);
        coupons.put(id, new JSONObject().put("id", id).put("uid", uid).put("game_key", gameKey).put("amount", amount)
                .put("limit", limit).put("expired", System.currentTimeMillis() / 1000 + 86400).put("state", ""));
        return id;
    }

    /** Newest order of a user, or null. */
    public static synchronized JSONObject lastOrder(String uid) {
        JSONObject last = null;
        for (JSONObject o : orders.values()) {
            last = uid.equals(o.optString("uid")) ? o : last;
        }
        return last;
    }

    public static synchronized JSONObject coupon(String id) {
        return coupons.get(id);
    }

    static void register(final PlatformServer server) {
        server.route("/openapiv2/pay-config.html", new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                if (userOf(server, c) == null) {
                    return expired();
                }
                JSONArray channels = new JSONArray();
                for (Object[] ch : CHANNELS) {
                    JSONObject detail = new JSONObject().put("name", ch[1]).put("limits", ch[2]).put("unit", "元")
                            .put("hint", "客服电话 4008-400-400").put("timeout", 15);
                    channels.put(new JSONObject().put("sdk_id", ch[0]).put("sdk_name", ch[1]).put("name", ch[1])
                            .put("sdk_rank", ch[3]).put("ico_url", "").put("sdk_allow_money", ch[2])
                            .put("coupon_mode", (Integer) ch[0] == 0 ? 3 : 1).put("detail", detail));
                }
                // 游戏的兑换比例：1 元 = 10 金币
                return ok(new JSONObject().put("status", 0).put("ratio", 10).put("unit", "金币")
                        .put("confirmed_channel", -1).put("channels", channels));
            }
        });
        server.route(ApiUrls.couponQueryUrl, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                JSONObject user = userOf(server, c);
                if (user == null) {
                    return expired();
                }
                JSONArray list = new JSONArray();
                for (JSONObject k : couponsOf(user)) {
                    list.put(new JSONObject().put("game_key", k.get("game_key")).put("game_name", "")
                            .put("coupon_cid", k.get("id")).put("coupon_id", k.get("id"))
                            .put("coupon_amount", k.get("amount")).put("coupon_limit", k.get("limit"))
                            .put("coupon_took", 0).put("coupon_expired", k.get("expired"))
                            .put("coupon_locked", k.optString("state").equals("locked")).put("coupon_delay", 0));
                }
                JSONObject result = new JSONObject().put("coupon_url", server.root() + "/h5/coupon")
                        .put("coupon_list", list).put("coupon_delay", new JSONArray());
                return PlatformServer.reply(list.length() > 0 ? 200 : 10701, "", result);
            }
        });
        server.route("/openapiv2/gbcoupon-payList.html", new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                JSONObject user = userOf(server, c);
                if (user == null) {
                    return expired();
                }
                JSONArray list = new JSONArray();
                for (JSONObject k : couponsOf(user)) {
                    if (k.optString("state").isEmpty()) {
                        list.put(couponView(k).put("status", usability(k, gameOf(c), money(c.param("money")))));
                    }
                }
                return ok(list);
            }
        });
        server.route("/openapiv2/gbcoupon-getNewUC.html", new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                JSONObject user = userOf(server, c);
                if (user == null) {
                    return expired();
                }
                JSONObject newest = null;
                for (JSONObject k : couponsOf(user)) {
                    newest = k.optString("state").isEmpty() ? k : newest;
                }
                return newest == null ? error(10701, "没有新的权益券") : ok(couponView(newest));
            }
        });
        server.route(ApiUrls.couponLockUrl, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                JSONObject user = userOf(server, c);
                if (user == null) {
                    return expired();
                }
                if (!PlatformServer.signed(c, ApiUrls.couponLockUrl)) {
                    return error(403, "签名错误");
                }
                synchronized (PayRoutes.class) {
                    JSONObject k = coupons.get(c.param("coupon_id"));
                    if (k == null || !k.getString("uid").equals(user.getString("uid")) || !k.optString("state").isEmpty()
                            || usability(k, gameOf(c), money(c.param("pay_money"))) != 1
                            || !c.param("coupon_payoff").equals(k.getString("amount"))) {
                        return error(409, "权益券不可用");
                    }
                    String mark = c.param("pay_mark") + "-" + k.getString("id");
                    k.put("state", "locked").put("mark", mark);
                    return ok(mark);
                }
            }
        });
        server.route(ApiUrls.couponUnlockUrl, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                if (userOf(server, c) == null) {
                    return expired();
                }
                if (!PlatformServer.signed(c, ApiUrls.couponUnlockUrl)) {
                    return error(403, "签名错误");
                }
                synchronized (PayRoutes.class) {
                    JSONObject k = coupons.get(c.param("coupon_id"));
                    if (k == null || !k.optString("state").equals("locked") || !c.param("pay_mark").equals(k.optString("mark"))) {
                        return error(409, "权益券未锁定");
                    }
                    // 0 支付成功：券已使用；3 处理中：保持锁定；其余解锁
                    String payState = c.param("pay_state");
                    k.put("state", payState.equals("0") ? "used" : payState.equals("3") ? "locked" : "");
                    return ok("");
                }
            }
        });
        server.route("/openapiv2/gbcoupon-getNewPay.html", new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                JSONObject user = userOf(server, c);
                if (user == null) {
                    return expired();
                }
                synchronized (PayRoutes.class) {
                    if (c.params.containsKey("cid")) {
                        // 领取支付奖励券
                        for (JSONObject o : orders.values()) {
                            if (c.param("cid").equals(o.optString("reward")) && o.getString("uid").equals(user.getString("uid"))) {
                                if (coupons.containsKey(o.getString("reward"))) {
                                    return error(409, "已领取过该权益券");
                                }
                                int quota = rewardOf(o);
                                coupons.put(o.getString("reward"), new JSONObject().put("id", o.getString("reward"))
                                        .put("uid", o.getString("uid")).put("game_key", o.getString("game_union"))
                                        .put("amount", quota).put("limit", quota * 5).put("state", "")
                                        .put("expired", System.currentTimeMillis() / 1000 + 7 * 86400));
                                return ok("");
                            }
                        }
                        return error(404, "权益券不存在");
                    }
                    // 本次支付（mark）已到账的订单可领一张奖励券：面额为支付金额的一成，满其五倍可用
                    JSONObject paid = null;
                    for (JSONObject o : orders.values()) {
                        if (o.getBoolean("paid") && o.getString("mark").equals(c.param("mark"))
                                && o.getString("uid").equals(user.getString("uid"))) {
                            paid = o;
                        }
                    }
                    if (paid == null || rewardOf(paid) == 0) {
                        return error(404, "没有支付奖励");
                    }
                    int quota = rewardOf(paid);
                    return ok(new JSONObject().put("id", paid.getString("reward"))
                            .put("type", coupons.containsKey(paid.getString("reward")) ? 0 : 1).put("quota", "" + quota)
                            .put("min_recharge", "" + quota * 5).put("name", quota + "元充值券")
                            .put("expire_time", "7天").put("tips", "支付成功，送您一张权益券"));
                }
            }
        });
        PlatformServer.Route newOrder = new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                return createOrder(server, c);
            }
        };
        server.route("/openapiv2/pay-url.html", newOrder);
        server.route("/openapiv2/pay-order.html", newOrder);
        server.route(PAGE, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                JSONObject o = order(c.param("order"));
                if (o == null) {
                    c.status = 404;
                    return "no such order";
                }
                // 支付页结束时跳转：微信页拉起微信；卡页按卡校验结果带 msg；其余为结果页
                c.status = 302;
                String id = o.getString("order");
                if (o.getInt("pay_type") == 54) {
                    c.location = "weixin://wap/pay?prepayid=" + id;
                } else {
                    c.location = server.root() + DISPLAY + "?ac=display&order=" + id + cardMsg(o);
                }
                return "";
            }
        });
        server.route(DISPLAY, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                JSONObject o = order(c.param("order"));
                String msg = c.param("msg");
                return new JSONObject().put("stat", o == null ? "fail" : "success")
                        .put("order_stat", o != null && o.getBoolean("paid") ? "1" : "0")
                        .put("msg", msg.equals("card-01") ? "卡号或密码错误" : msg.equals("card-99") ? "充值卡处理中" : null);
            }
        });
        server.route(ApiUrls.PAY_NOTIFY_URL, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                JSONObject o = order(c.param("porder"));
                if (o == null) {
                    c.status = 404;
                    return "no such order";
                }
                boolean paid = o.getBoolean("paid");
                return new JSONObject().put("upstat", paid ? 1 : 0).put("order_stat", paid ? "1" : "0").put("stat", "success");
            }
        });
        server.route("/openapiv2/youbi-balance.html", new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                JSONObject user = server.accounts.user(c.param("uid"));
                if (user == null) {
                    return error(401, "用户未登录");
                }
                return ok(String.format("%.2f", user.optDouble("youbi", 0)));
            }
        });
    }

    // 下单：校验用户、渠道金额、订单签名、所用权益券与卡号格式后建单（未支付）
    private static Object createOrder(PlatformServer server, PlatformServer.Call c) throws Exception {
        JSONObject user = server.accounts.user(c.param("uid"));
        int type = money(c.param("pay_type"));
        Object[] channel = null;
        for (Object[] ch : CHANNELS) {
            channel = (Integer) ch[0] == type ? ch : channel;
        }
        if (user == null || !user.optString("username").equals(c.param("uname"))) {
            return error(401, "用户未登录");
        }
        if (channel == null || !inRange(money(c.param("pay_money")), (String) channel[2])) {
            return error(400, "该渠道不支持此金额");
        }
        String signed = c.param("game_union") + type + c.param("pay_money") + c.param("mark") + c.param("uid")
                + URLEncoder.encode(c.param("uname"), "UTF-8") + c.param("token");
        if (!PlatformServer.md5(Base64.getUrlEncoder().encodeToString(signed.getBytes("UTF-8"))).substring(8, 24)
                .equals(c.param("sdk_sign"))) {
            return error(403, "签名错误");
        }
        synchronized (PayRoutes.class) {
            JSONObject coupon = null;
            for (JSONObject k : coupons.values()) {
                coupon = k.optString("state").equals("locked") && c.param("mark").equals(k.optString("mark")) ? k : coupon;
            }
            String id = String.format("%tY%<tm%<td%010d", new java.util.Date(), nextId++);  // 18 位订单号
            JSONObject o = new JSONObject().put("order", id).put("uid", c.param("uid")).put("pay_type", type)
                    .put("money", money(c.param("pay_money")) + (coupon == null ? 0 : coupon.getInt("amount")))
                    .put("pay_money", c.param("pay_money")).put("mark", c.param("mark")).put("paid", false)
                    .put("game_union", c.param("game_union")).put("reward", "R" + id)
                    .put("kastr", c.param("kastr")).put("kapwd", c.param("kapwd"));
            orders.put(id, o);
            if (type == 39) {
                String back = "https://myun.tenpay.com/mqq/pay/index.shtml?schema=m4399sdk://porder=" + id;
                return ok(new JSONObject().put("order", id).put("url", "mqqapi://forward/url?src_type=web&version=1&url_prefix="
                        + Base64.getEncoder().encodeToString(back.getBytes("UTF-8"))));
            }
            if (type == 79 || type == 80 || type == 81) {
                // 短信支付：发往运营商代收号码，内容带订单号
                return ok(new JSONObject().put("order", id).put("sms_to", "1065" + type + "4399").put("sms_body", "4399#" + id));
            }
            String page = server.root() + PAGE + "?order=" + id + "&type=" + type;
            return type == 54 ? ok(new JSONObject().put("order", id).put("url", page)) : ok(page);
        }
    }

    // 卡页校验：卡号与密码为该卡种长度的数字，否则 card-01（失败）；正确但未到账为 card-99（延迟到账）
    private static String cardMsg(JSONObject o) throws Exception {
        for (int[] rule : CARD_RULES) {
            if (rule[0] == o.getInt("pay_type")) {
                String serial = o.getString("kastr"), pwd = o.getString("kapwd");
                if (!serial.matches("\\d{" + rule[1] + "}") || !pwd.matches("\\d{" + rule[2] + "}")) {
                    return "&msg=card-01";
                }
                return o.getBoolean("paid") ? "" : "&msg=card-99";
            }
        }
        return "";
    }

    // 1 可用；5 金额不满足（未到门槛或券额不小于金额）；2 不适用于本游戏或已过期
    static int usability(JSONObject k, String gameKey, int money) throws Exception {
        if (!k.getString("game_key").equals(gameKey) || k.getLong("expired") * 1000 < System.currentTimeMillis()) {
            return 2;
        }
        int limit = k.getInt("limit");
        return (limit < 0 || money >= limit) && k.getInt("amount") < money ? 1 : 5;
    }

    private static JSONObject couponView(JSONObject k) throws Exception {
        return new JSONObject().put("id", k.get("id")).put("title", k.get("amount") + "元权益券")
                .put("quota", "" + k.get("amount")).put("min_recharge", "" + Math.max(0, k.getInt("limit")))
                .put("name", k.get("amount") + "元充值券").put("expire_time", "1天").put("range", "本游戏");
    }

    private static synchronized List<JSONObject> couponsOf(JSONObject user) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject k : coupons.values()) {
            if (k.getString("uid").equals(user.getString("uid")) && !k.optString("state").equals("used")) {
                list.add(k);
            }
        }
        return list;
    }

    private static int rewardOf(JSONObject order) throws Exception {
        return order.getInt("money") / 10;
    }

    private static synchronized JSONObject order(String id) {
        return orders.get(id);
    }

    private static JSONObject userOf(PlatformServer server, PlatformServer.Call c) {
        return server.accounts.userOfState(c.param("state"));
    }

    private static String gameOf(PlatformServer.Call c) throws Exception {
        return new JSONObject(c.param("device")).optString("gameKey");
    }

    private static int money(String text) {
        return text.matches("\\d{1,9}") ? Integer.parseInt(text) : -1;
    }

    // 金额范围如 "1-30" 或 "10,20,50"
    private static boolean inRange(int money, String ranges) {
        for (String part : ranges.split(",")) {
            String[] b = part.split("-");
            if (money >= money(b[0]) && money <= money(b[b.length - 1]) && money > 0) {
                return true;
            }
        }
        return false;
    }

    // RequestSigner 的签名：md5(路径&time&密钥&按键排序的 k=v)[10:20]
    private static JSONObject ok(Object result) throws Exception {
        return PlatformServer.reply(200, "", result);
    }

    private static JSONObject error(int code, String message) throws Exception {
        return PlatformServer.reply(code, message, null);
    }

    private static JSONObject expired() throws Exception {
        return error(401, "登录已过期");
    }
}
