/*
 * Part of the platform's servers stand-in (see PlatformServer): the routes of area D — the anti-addiction heartbeat,
 * the real-name tips, the complaint notice (+close), the new-user coupon, delayed coupons, app-state reports and
 * event statistics. The heartbeat answer is computed from the play time sent and the user's real-name state (the
 * ID kept on the user when it is bound): 200 for an adult; for a minor or an unverified user 201 on a
 * session's first beat, 202 with a countdown when less than 10 minutes of the day's play are left, 203 when none is.
 */
package platform;

import static platform.PlatformServer.reply;

import cn.m4399.operate.ApiUrls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AntiRoutes {
    static final int INTERVAL = 300;        // 心跳间隔（秒）
    static final int GUEST_LIMIT = 3600;    // 未实名用户每日可玩（秒）
    static final int MINOR_LIMIT = 5400;    // 未成年用户每日可玩（秒）
    static final int COUNTDOWN = 600;       // 剩余不足此值时开始倒计时
    static final int NOTICE_ID = 1;         // 平台当前的投诉通告

    /** Games whose anti-addiction is switched off (a test's own call adds a game id); their heartbeat answers 100. */
    public static final Set<String> antiFreeGames = new HashSet<>();

    private static final Map<String, String> tokens = new HashMap<>();                 // token -> uid; token|age -> guest/minor/adult
    private static final Map<String, Map<String, Integer>> played = new HashMap<>();   // uid|day -> last|token, sum
    private static final Set<String> closedNotices = new HashSet<>();                  // uid|nid
    private static final Set<String> couponTaken = new HashSet<>();                    // uid
    private static final Map<String, JSONArray> delayCoupons = new HashMap<>();        // uid -> coupons
    private static final List<String> reports = new ArrayList<>();                     // "uid action"
    private static final List<String> events = new ArrayList<>();                      // "uid event_id"

    static void register(final PlatformServer server) {
        final Accounts accounts = server.accounts;
        final String root = server.root();

        server.route(ApiUrls.ANTI_HEARTBEAT_URL, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                String uid = c.param("uid");
                String gid = c.param("gid");
                JSONObject user = uid.matches("[1-9][0-9]*") ? accounts.user(uid) : null;
                if (user == null || !gid.matches("[1-9][0-9]*") || !c.param("duration").matches("-?[0-9]+")) {
                    return reply(401, "参数错误", null);
                }
                String token = c.param("token");
                boolean first = token.isEmpty();
                synchronized (tokens) {
                    if (first) {
                        token = UUID.randomUUID().toString().replace("-", "");
                        tokens.put(token, uid);
                    } else if (!uid.equals(tokens.get(token))) {
                        return reply(402, "token 无效", null);
                    }
                }
                JSONObject result = new JSONObject().put("interval", INTERVAL).put("token", token);
                if (antiFreeGames.contains(gid)) {
                    return reply(100, "防沉迷未开启", result);
                }
                int age = age(user);
                // 会话中实名状态变了（如刚绑定身份证）也按会话开始处理，重新提示
                String group = age < 0 ? "guest" : age < 18 ? "minor" : "adult";
                synchronized (tokens) {
                    first = !group.equals(tokens.put(token + "|age", group)) || first;
                }
                if (age >= 18) {
                    return reply(200, "", result);
                }
                int remain = (age < 0 ? GUEST_LIMIT : MINOR_LIMIT) - playedToday(uid, token, Integer.parseInt(c.param("duration")));
                int minutes = Math.max(remain, 0) / 60;
                if (remain <= 0) {
                    if (age < 0) {
                        JSONObject page = realNamePage(root).put("close_button", button("退出游戏", "exit_game", ""));
                        return reply(203, "", result.put("page", page).put("page_data", new JSONObject().put("minutes", 0)));
                    }
                    return reply(203, "", result.put("dialog", timeUpDialog()));
                }
                if (remain <= COUNTDOWN) {
                    JSONArray bubbles = new JSONArray();
                    for (int m : new int[]{5, 1}) {
                        bubbles.put(new JSONObject().put("minute", m).put("text", "距离游戏时间结束还有 " + m + " 分钟"));
                    }
                    return reply(202, "", result.put("bubble", bubble("今日游戏时间仅剩 " + minutes + " 分钟"))
                            .put("countdown", new JSONObject().put("seconds", remain).put("dialog", timeUpDialog())
                                    .put("bubbles", bubbles)));
                }
                if (!first) {
                    return reply(200, "", result);
                }
                result.put("bubble", bubble("今日还可游戏 " + minutes + " 分钟"));
                if (age < 0) {
                    return reply(201, "", result.put("page", realNamePage(root))
                            .put("page_data", new JSONObject().put("minutes", minutes)));
                }
                return reply(201, "", result.put("dialog", new JSONObject()
                        .put("title", "健康游戏提示")
                        .put("sub_title", "您是未成年用户，每日游戏时间不超过 " + MINOR_LIMIT / 60 + " 分钟")
                        .put("detail", "查看防沉迷规则")
                        .put("detail_url", root + "/anti/rules.html")
                        .put("first_install_only", true)
                        .put("negative", button("切换账号", "switch_account", ""))
                        .put("positive", button("我知道了", "close", ""))));
            }
        });

        server.route(ApiUrls.CLIENT_DEVICE_GETDEVICELIST, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                if (accounts.userOfState(c.param("state")) == null) {
                    return reply(607, "登录状态已失效", null);
                }
                String key = c.param("key");
                JSONObject tip;
                if ("sdk_smrz_window_ok".equals(key)) {
                    tip = new JSONObject().put("title", "未成年人游戏提示")
                            .put("content", "根据国家规定，未成年人每日游戏时间不超过 " + MINOR_LIMIT / 60 + " 分钟，请确认身份信息无误")
                            .put("button", new JSONObject().put("label", "确认提交"));
                } else if ("sdk_smrz_window_cancle".equals(key)) {
                    tip = new JSONObject().put("title", "实名信息未完善")
                            .put("content", "未实名的用户每日只能体验 " + GUEST_LIMIT / 60 + " 分钟")
                            .put("button", new JSONObject().put("label", "继续填写"));
                } else {
                    return reply(404, "没有该提示", null);
                }
                return reply(200, "", new JSONObject().put(key, tip));
            }
        });

        server.route(ApiUrls.BASE_URL + "openapiv2/complaint-notice.html", new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                JSONObject user = accounts.userOfState(c.param("state"));
                if (user == null || c.param("gamekey").isEmpty()) {
                    return reply(607, "登录状态已失效", null);
                }
                synchronized (closedNotices) {
                    if (closedNotices.contains(user.getString("uid") + "|" + NOTICE_ID)) {
                        return reply(10605, "没有通告", null);
                    }
                }
                return reply(200, "", new JSONObject().put("id", NOTICE_ID).put("title", "游戏公告")
                        .put("message", "本游戏收到玩家投诉，正在整改。<br>如有疑问请联系客服。"));
            }
        });

        server.route(ApiUrls.BASE_URL + "openapiv2/complaint-closeNotice.html", new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                JSONObject user = accounts.userOfState(c.param("state"));
                if (user == null || !c.param("nid").matches("[0-9]+")) {
                    return reply(400, "参数错误", null);
                }
                synchronized (closedNotices) {
                    closedNotices.add(user.getString("uid") + "|" + c.param("nid"));
                }
                return reply(200, "", null);
            }
        });

        // 新用户券：每个用户只能领一次
        server.route(ApiUrls.BASE_URL + "openapiv2/gbcoupon-getNew.html", new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                JSONObject user = accounts.userOfState(c.param("state"));
                if (user == null) {
                    return reply(607, "登录状态已失效", null);
                }
                synchronized (couponTaken) {
                    if (!couponTaken.add(user.getString("uid"))) {
                        return reply(10701, "已领取过新人券", null);
                    }
                }
                Calendar expire = Calendar.getInstance();
                expire.add(Calendar.DAY_OF_MONTH, 7);
                return reply(200, "", new JSONObject().put("id", 1).put("quota", 5).put("name", "新人5元券")
                        .put("min_recharge", "10").put("expire_time", new SimpleDateFormat("yyyy-MM-dd").format(expire.getTime())));
            }
        });

        server.route(ApiUrls.DELAY_COUPON_URL, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                if (!PlatformServer.signed(c, ApiUrls.DELAY_COUPON_URL)) {
                    return reply(403, "签名错误", null);
                }
                JSONObject user = accounts.userOfState(c.param("state"));
                if (user == null) {
                    return reply(607, "登录状态已失效", null);
                }
                synchronized (delayCoupons) {
                    JSONArray coupons = delayCoupons.get(user.getString("uid"));
                    return coupons == null ? reply(10004, "暂无延时券", null) : reply(200, "", coupons);
                }
            }
        });

        server.route(ApiUrls.STATE_REPORT_URL, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                String action = c.param("action");
                if (!action.matches("APP_[A-Z_]+") || c.param("device").isEmpty()) {
                    return reply(400, "参数错误", null);
                }
                synchronized (reports) {
                    reports.add(new JSONObject(c.param("device")).optString("uid") + " " + action);
                }
                return reply(200, "", null);
            }
        });

        server.route(ApiUrls.STATISTICS_URL, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                if (c.params.containsKey("record")) {
                    return LibRoutes.statisticRecord(c); // StatisticClient 的统计记录
                }
                if (!PlatformServer.signed(c, ApiUrls.STATISTICS_URL)) {
                    return reply(403, "签名错误", null);
                }
                if (!c.param("event_id").matches("[1-9][0-9]*")) {
                    return reply(400, "未知事件", null);
                }
                synchronized (events) {
                    events.add(new JSONObject(c.param("device")).optString("uid") + " " + c.param("event_id"));
                }
                return reply(200, "", null);
            }
        });
    }

    /** A test's own call: grants the user a coupon that becomes claimable after the given seconds of play. */
    public static void grantDelayCoupon(String uid, String cid, int amount, int delaySeconds) throws JSONException {
        synchronized (delayCoupons) {
            JSONArray coupons = delayCoupons.get(uid);
            if (coupons == null) {
                coupons = new JSONArray();
                delayCoupons.put(uid, coupons);
            }
            long now = System.currentTimeMillis() / 1000;
            coupons.put(new JSONObject().put("game_key", "").put("game_name", "").put("coupon_cid", cid)
                    .put("coupon_amount", amount).put("coupon_took", now).put("coupon_expired", now + 7 * 86400)
                    .put("coupon_limit", amount * 2).put("coupon_locked", false).put("coupon_delay", delaySeconds));
        }
    }

    /** A test's own call: the platform drops the user's heartbeat tokens (as after a server restart). */
    public static void expireTokens(String uid) {
        synchronized (tokens) {
            tokens.values().removeAll(java.util.Collections.singleton(uid));
        }
    }

    /** The app-state reports received so far, "uid action", oldest first. */
    public static List<String> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    /** The statistics events accepted so far (signature checked), "uid event_id", oldest first. */
    public static List<String> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    // 今日已玩：各会话（token）上报时长的增量之和；上报的时长变小表示客户端重新计时，整段计入
    private static int playedToday(String uid, String token, int duration) {
        String day = uid + "|" + new SimpleDateFormat("yyyyMMdd").format(new Date());
        synchronized (played) {
            Map<String, Integer> sessions = played.get(day);
            if (sessions == null) {
                sessions = new HashMap<>();
                played.put(day, sessions);
            }
            Integer last = sessions.get("last|" + token);
            Integer sum = sessions.get("sum");
            int added = last == null || duration < last ? duration : duration - last;
            sessions.put("last|" + token, duration);
            sessions.put("sum", (sum == null ? 0 : sum) + Math.max(added, 0));
            return sessions.get("sum");
        }
    }

    // 用户实名状态对应的周岁：按绑定的身份证号（id_serial）；只有实名标记时按 idcard_state（2 成年，1 未成年）；未实名为 -1
    static int age(JSONObject user) {
        String idSerial = user.optString("id_serial");
        if (!idSerial.matches("[0-9]{17}[0-9X]")) {
            return !user.optBoolean("id_checked_real") ? -1 : user.optInt("idcard_state") == 2 ? 18 : 0;
        }
        Calendar now = Calendar.getInstance();
        int birth = Integer.parseInt(idSerial.substring(6, 14));
        int today = now.get(Calendar.YEAR) * 10000 + (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
        return (today - birth) / 10000;
    }

    private static JSONObject realNamePage(String root) throws JSONException {
        return new JSONObject()
                .put("title", "实名认证")
                .put("tips", "根据国家规定，未实名用户今日还可体验{minutes}分钟。请填写真实信息，如：张三 110101200001011234")
                .put("name_example", "张三")
                .put("idcard_example", "110101200001011234")
                .put("label_name", "真实姓名")
                .put("label_idcard", "身份证号")
                .put("name_placeholder", "请输入真实姓名")
                .put("idcard_placeholder", "请输入身份证号")
                .put("close_button", button("稍后认证", "close", ""))
                .put("switch_account_button", button("切换账号", "switch_account", "").put("visible", true))
                .put("auth_link", button("使用4399账号授权认证", "", root + "/anti/auth.html?uid=%s&token=%s&gid=%s"))
                .put("link", button("防沉迷规则", "new_popups", root + "/anti/rules.html"))
                .put("buttons", button("提交认证", "", ""))
                .put("law_content", new JSONObject().put("content", "认证信息受法律保护，详见《隐私政策》")
                        .put("text", "《隐私政策》").put("url", root + "/anti/privacy.html").put("title", "隐私政策"));
    }

    private static JSONObject timeUpDialog() throws JSONException {
        return new JSONObject().put("title", "游戏时间已用完")
                .put("sub_title", "根据国家规定，您今日的游戏时间已用完，请合理安排休息")
                .put("negative", button("切换账号", "switch_account", ""))
                .put("positive", button("退出游戏", "exit_game", ""));
    }

    private static JSONObject bubble(String text) throws JSONException {
        return new JSONObject().put("text", text);
    }

    private static JSONObject button(String text, String action, String url) throws JSONException {
        return new JSONObject().put("text", text).put("action", action).put("url", url);
    }

    // 签名：md5(地址末段小写 & time & 密钥 & 按键排序的其余参数) 的第 10-20 位
}
