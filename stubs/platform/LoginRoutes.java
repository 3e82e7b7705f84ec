/*
 * Part of the platform's servers stand-in (see PlatformServer): login variants and account services (area B):
 * the one-key (carrier token) exchange, the login captchas, phone binding, real-name authentication, activation
 * codes, the VIP alert, page links with their pages, and the guest-account (temp account) service.
 * Answers are computed from the request and the server's state; a state the server does not know answers 607.
 */
package platform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

import cn.m4399.operate.ApiUrls;

public class LoginRoutes {
    /** 联通一键登录 token 换平台账号 */
    public static final String ONEKEY_LOGIN = "/openapiv2/oauth-onekeyLogin.html";
    public static final String NAME_AUTH_CONFIG = "/openapiv2/user-nameAuthConfig.html";
    public static final String BLOCK_CAPTCHA = "/captcha/block-get.html";
    public static final String CLICK_CAPTCHA = "/captcha/click-get.html";
    public static final String SMS_CAPTCHA = "/captcha/sms-check.html";
    private static final String TEMP = "/tempaccount/";
    private static final String[] LINK_TYPES = {ApiUrls.FEEDBACK_TYPE, ApiUrls.FEEDBACK_TAG,
            ApiUrls.MESSAGE_CENTER_ACTION, ApiUrls.MSG_LINK_KEY};

    /** 主页面不可达（503），链接应退回备用页面 */
    public static volatile boolean mainPagesDown;
    /** 临时账号服务不可用（503 错误页） */
    public static volatile boolean guestServiceDown;
    /** 图片验证码服务不可用（503） */
    public static volatile boolean picCaptchaDown;
    /** 游戏要求绑定手机（手机绑定状态 1/2），否则 3/4 */
    public static volatile boolean phoneBindRequired = true;

    private static final Random random = new Random();
    private static final Map<String, List<String>> phoneUids = new HashMap<>();
    private static final Map<String, String> picCodes = new HashMap<>();
    private static volatile String lastPicCode;
    private static final Map<String, String> smsCodes = new HashMap<>();
    private static final Set<String> activationCodes = new HashSet<>();
    private static final Map<String, int[]> captchas = new HashMap<>();
    private static volatile int[] lastCaptchaAnswer;
    private static final Set<String> verifiedStates = new HashSet<>();
    private static final Map<String, String> clientKeys = new HashMap<>();
    private static final Map<String, String> deviceSydids = new HashMap<>();
    private static final Map<String, String> sydidSuids = new HashMap<>();

    static void register(final PlatformServer server) {
        final Accounts accounts = server.accounts;

        server.route(ONEKEY_LOGIN, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                String plain = c.param("token").startsWith("CU")
                        ? new String(Base64.getDecoder().decode(c.param("token").substring(2)), "UTF-8") : "";
                String phone = plain.contains(":") ? plain.substring(0, plain.indexOf(':')) : "";
                if (phone.length() != 11) {
                    return error(401, "运营商 token 无效");
                }
                List<String> uids = uidsOfPhone(phone);
                if (uids.isEmpty()) {
                    // 本机号码首次一键登录：注册新账号并绑定手机
                    String uid = accounts.createUser("m" + phone).optString("uid");
                    linkPhone(accounts, phone, uid);
                    uids = uidsOfPhone(phone);
                }
                if (uids.size() == 1) {
                    return ok(new JSONObject().put("uid", uids.get(0))
                            .put("refresh_token", accounts.newSession(uids.get(0))));
                }
                JSONArray list = new JSONArray();
                for (String uid : uids) {
                    JSONObject u = accounts.user(uid);
                    list.put(new JSONObject().put("uid", uid).put("nick", u.optString("nick"))
                            .put("avatar", u.optString("avatar_middle"))
                            .put("refresh_token", accounts.newSession(uid)));
                }
                return PlatformServer.reply(201, "该手机号绑定了多个账号，请选择", new JSONObject().put("accounts", list));
            }
        });

        server.route(NAME_AUTH_CONFIG, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                if (accounts.userOfState(c.param("state")) == null) {
                    return expired();
                }
                return ok(new JSONObject().put("tip_title", "实名认证").put("tip_text", "根据国家规定，游戏用户需进行实名认证")
                        .put("real_name_label", "姓名").put("id_card_label", "身份证号")
                        .put("submit_button", text("提交")).put("cancel_button", text("取消"))
                        .put("auth_tip", text("信息仅用于实名认证")).put("foreign_entry", new JSONObject())
                        .put("real_name_hint", text("请输入真实姓名")).put("id_card_hint", text("请输入身份证号")));
            }
        });

        server.route(ApiUrls.BIND_ID_CARD, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                JSONObject user = accounts.userOfState(c.param("state"));
                if (user == null) {
                    return expired();
                }
                String id = c.param("id_serial");
                if (!c.param("real_name").matches("[\u4e00-\u9fa5]{2,}") || !idCardValid(id)) {
                    return error(400, "姓名或身份证号码有误");
                }
                synchronized (accounts) {
                    user.put("id_checked_real", true).put("idcard_state", age(id) >= 18 ? 2 : 1)
                            .put("idcard_editable", false).put("real_name", c.param("real_name"));
                }
                return ok(new JSONObject().put("id_info", new JSONObject()
                        .put("id_checked_real", true).put("idcard_state", user.optInt("idcard_state"))
                        .put("idcard_editable", false)));
            }
        });

        server.route(ApiUrls.PIC_CAPTCHA, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                if (picCaptchaDown) {
                    c.status = 503;
                    return error(503, "服务繁忙");
                }
                String id = "pc" + Math.abs(random.nextLong());
                synchronized (picCodes) {
                    picCodes.remove(c.param("captcha_id"));
                    lastPicCode = String.valueOf(1000 + random.nextInt(9000));
                    picCodes.put(id, lastPicCode);
                }
                // Unlike a real picture captcha, this image shows no characters: with a gap width
                // and height of 0, png paints a plain grey 60×24 field. A test can learn the
                // four-digit code only through lastPicCode().
                return ok(new JSONObject().put("captcha_id", id).put("image", png(60, 24, 0xffdddddd, 0, 0, 0, 0)));
            }
        });

        server.route(ApiUrls.SMS_CODE, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                if (accounts.userOfState(c.param("state")) == null) {
                    return expired();
                }
                String code;
                synchronized (picCodes) {
                    code = picCodes.remove(c.param("captcha_id"));
                }
                if (code == null || !code.equals(c.param("captcha_code"))) {
                    return error(400, "图片验证码错误");
                }
                synchronized (smsCodes) {
                    // Unlike a real SMS code service, nothing is sent to the phone here. The
                    // six-digit code is only stored under the phone number, where smsCodeOf()
                    // reads it, and each new request for the same phone replaces the one before.
                    smsCodes.put(c.param("phone"), String.valueOf(100000 + random.nextInt(900000)));
                }
                return ok(new JSONObject());
            }
        });

        server.route(ApiUrls.BIND_PHONE, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                JSONObject user = accounts.userOfState(c.param("state"));
                if (user == null) {
                    return expired();
                }
                if (!takeSmsCode(c)) {
                    return error(400, "短信验证码错误");
                }
                linkPhone(accounts, c.param("phone"), user.optString("uid"));
                return ok(new JSONObject());
            }
        });

        server.route(ApiUrls.CHECK_PHONE_BIND, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                JSONObject user = accounts.userOfState(c.param("state"));
                if (user == null) {
                    return expired();
                }
                return ok(new JSONObject().put("phone_bound", phoneState(user)));
            }
        });

        server.route(ApiUrls.ACTIVATE_GAME, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                JSONObject user = accounts.userOfState(c.param("state"));
                if (user == null) {
                    return expired();
                }
                synchronized (activationCodes) {
                    if (!activationCodes.remove(c.param("action_code"))) {
                        return error(400, "激活码无效或已被使用");
                    }
                }
                synchronized (accounts) {
                    user.put("activated", true);
                }
                return ok(new JSONObject());
            }
        });

        server.route(ApiUrls.CLOSE_ALERT, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                JSONObject user = accounts.userOfState(c.param("state"));
                if (user == null) {
                    return expired();
                }
                synchronized (accounts) {
                    user.put("vip_state", 1);
                }
                return ok(new JSONObject());
            }
        });

        PlatformServer.Route link = new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                if (accounts.userOfState(c.param("state")) == null) {
                    return expired();
                }
                return ok(new JSONObject().put("url", ApiUrls.BASE_URL + "h5/page/" + c.param("type"))
                        .put("url_backup", ApiUrls.BASE_URL + "h5/backup/" + c.param("type")));
            }
        };
        server.route(ApiUrls.LINK_URL, link);
        server.route(ApiUrls.FEEDBACK_URL, link);
        server.route(ApiUrls.MESSAGE_CENTER_URL, link);
        server.route(ApiUrls.MSG_LINK, link);
        for (final String type : LINK_TYPES) {
            server.route("/h5/page/" + type, new PlatformServer.Route() {
                @Override
                public Object handle(PlatformServer.Call c) {
                    c.contentType = "text/html; charset=utf-8";
                    if (mainPagesDown) {
                        c.status = 503;
                    }
                    return "<html><body>" + type + "</body></html>";
                }
            });
            server.route("/h5/backup/" + type, new PlatformServer.Route() {
                @Override
                public Object handle(PlatformServer.Call c) {
                    c.contentType = "text/html; charset=utf-8";
                    return "<html><body>" + type + "</body></html>";
                }
            });
        }

        server.route(BLOCK_CAPTCHA, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                if ("GET".equals(c.method)) {
                    int x = 20 + random.nextInt(60);
                    int y = 5 + random.nextInt(20);
                    String token = newCaptcha(new int[]{x});
                    return ok(new JSONObject().put("token", token).put("y", y)
                            .put("bg", png(100, 40, 0xff88aacc, x, y, 10, 10))
                            .put("block", png(10, 10, 0xff334455, 0, 0, 0, 0)));
                }
                int[] answer = takeCaptcha(c.param("token"));
                JSONObject user = accounts.userOfState(c.param("state"));
                if (answer == null || user == null || Math.abs(answer[0] - Integer.parseInt("0" + c.param("offset"))) > 3) {
                    return error(400, "验证失败，请重试");
                }
                return verified(c.param("state"));
            }
        });

        server.route(CLICK_CAPTCHA, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                if ("GET".equals(c.method)) {
                    int[] points = new int[6];
                    for (int i = 0; i < points.length; i++) {
                        points[i] = 10 + random.nextInt(80);
                    }
                    // Unlike a real click captcha, the image is a blank grey field with no
                    // characters drawn at the answer points, and the tip text is fixed. The three
                    // points to click come only from lastCaptchaAnswer().
                    return ok(new JSONObject().put("token", newCaptcha(points)).put("tips", "请依次点击：春 夏 秋")
                            .put("image", png(100, 100, 0xffeeeeee, 0, 0, 0, 0)));
                }
                int[] answer = takeCaptcha(c.param("token"));
                String[] clicks = c.param("points").split("\\|");
                boolean pass = answer != null && accounts.userOfState(c.param("state")) != null
                        && clicks.length == answer.length / 2;
                for (int i = 0; pass && i < clicks.length; i++) {
                    String[] xy = clicks[i].split(",");
                    pass = xy.length == 2 && Math.abs(Integer.parseInt(xy[0].trim()) - answer[2 * i]) <= 8
                            && Math.abs(Integer.parseInt(xy[1].trim()) - answer[2 * i + 1]) <= 8;
                }
                return pass ? verified(c.param("state")) : error(400, "验证失败，请重试");
            }
        });

        // 短信验证：发到该手机号的短信验证码才通过
        server.route(SMS_CAPTCHA, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                if (accounts.userOfState(c.param("state")) == null) {
                    return expired();
                }
                return takeSmsCode(c) ? verified(c.param("state")) : error(400, "短信验证码错误");
            }
        });

        server.route(TEMP + "service/info/get_shouyou_game", new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                if (guestServiceDown) {
                    c.status = 503;
                    c.contentType = "text/html";
                    return "<html><title>503 Service Unavailable</title></html>";
                }
                String gameKey = c.param("gamekey");
                if (gameKey.isEmpty()) {
                    return new JSONObject().put("error_code", 1004);
                }
                String clientId = md5(gameKey).substring(0, 8);
                synchronized (clientKeys) {
                    clientKeys.put(clientId, md5(gameKey + "#client"));
                }
                return new JSONObject().put("error_code", 2000)
                        .put("msg", new JSONObject().put("client_id", clientId).put("client_key", clientKeys.get(clientId)));
            }
        });

        server.route(TEMP + "service/verify/temp_key", new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                String did = c.param("did");
                if (!signed(c, false)) {
                    return new JSONObject().put("error_code", 1003).put("error_msg", "签名错误");
                }
                String sydid;
                synchronized (deviceSydids) {
                    sydid = deviceSydids.get(did);
                    if (sydid == null) {
                        sydid = "sy" + Math.abs(random.nextInt());
                        deviceSydids.put(did, sydid);
                    }
                }
                return new JSONObject().put("sykey",
                        Base64.getEncoder().encodeToString((did + ":" + sydid).getBytes("UTF-8")));
            }
        });

        server.route(TEMP + "oauth2/temp_login", new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                String sydid = c.param("sydid");
                synchronized (deviceSydids) {
                    if (!signed(c, true) || !sydid.equals(deviceSydids.get(c.param("did")))) {
                        return new JSONObject().put("error_code", 106);
                    }
                    if (!sydidSuids.containsKey(sydid)) {
                        sydidSuids.put(sydid, accounts.createUser("游客" + sydid).optString("uid"));
                    }
                }
                String suid = sydidSuids.get(sydid);
                return new JSONObject().put("suid", suid).put("username", accounts.user(suid).optString("username"));
            }
        });
    }

    // ---- 测试（玩家与发行方）的操作 ----

    /** 把手机号绑定到账号（如玩家在别处绑定过） */
    public static void linkPhone(Accounts accounts, String phone, String uid) throws JSONException {
        synchronized (phoneUids) {
            List<String> uids = phoneUids.get(phone);
            if (uids == null) {
                uids = new ArrayList<>();
                phoneUids.put(phone, uids);
            }
            if (!uids.contains(uid)) {
                uids.add(uid);
            }
        }
        synchronized (accounts) {
            accounts.user(uid).put("bindedphone", phone.substring(0, 3) + "****" + phone.substring(7));
            accounts.user(uid).put("phone_bound", phoneState(accounts.user(uid)));
        }
    }

    /** 最近发出的图片验证码上的字（玩家看图得到） */
    public static String lastPicCode() {
        return lastPicCode;
    }

    /** 发到手机上的短信验证码 */
    public static String smsCodeOf(String phone) {
        synchronized (smsCodes) {
            return smsCodes.get(phone);
        }
    }

    /** 发行方发放一个激活码 */
    public static String issueActivationCode() {
        String code = "AC" + (100000 + random.nextInt(900000));
        synchronized (activationCodes) {
            activationCodes.add(code);
        }
        return code;
    }

    /** 最近发出的验证码图上缺口的 x（滑块）或应依次点击的坐标（点选），玩家看图得到 */
    public static int[] lastCaptchaAnswer() {
        return lastCaptchaAnswer;
    }

    /** 登录验证（验证码）已通过的会话 */
    public static boolean isVerified(String state) {
        synchronized (verifiedStates) {
            return verifiedStates.contains(state);
        }
    }

    // ---- 内部 ----

    private static List<String> uidsOfPhone(String phone) {
        synchronized (phoneUids) {
            List<String> uids = phoneUids.get(phone);
            return uids == null ? new ArrayList<String>() : new ArrayList<>(uids);
        }
    }

    private static int phoneState(JSONObject user) {
        boolean bound = !user.optString("bindedphone").isEmpty();
        return phoneBindRequired ? (bound ? 1 : 2) : (bound ? 3 : 4);
    }

    private static String newCaptcha(int[] answer) {
        String token = "cap" + Math.abs(random.nextLong());
        synchronized (captchas) {
            captchas.put(token, answer);
        }
        lastCaptchaAnswer = answer;
        return token;
    }

    private static int[] takeCaptcha(String token) {
        synchronized (captchas) {
            return captchas.remove(token);
        }
    }

    /** 请求的短信验证码是发到该手机号的那个时，用掉它 */
    private static boolean takeSmsCode(PlatformServer.Call c) {
        synchronized (smsCodes) {
            return c.param("sms_code").equals(smsCodes.get(c.param("phone"))) && smsCodes.remove(c.param("phone")) != null;
        }
    }

    private static JSONObject verified(String state) throws JSONException {
        synchronized (verifiedStates) {
            verifiedStates.add(state);
        }
        return ok(new JSONObject());
    }

    /** 临时账号服务的签名：MD5(did + client_key)，取 key 的请求为大写，登录为小写 */
    private static boolean signed(PlatformServer.Call c, boolean lowerCase) {
        String key;
        synchronized (clientKeys) {
            key = clientKeys.get(c.param("client_id"));
        }
        if (key == null) {
            return false;
        }
        String sign = md5(c.param("did") + key);
        return c.param("sign").equals(lowerCase ? sign.toLowerCase() : sign);
    }

    static boolean idCardValid(String id) {
        if (!id.matches("\\d{17}[0-9X]")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == id.charAt(17);
    }

    private static int age(String id) {
        Calendar now = Calendar.getInstance();
        int birth = Integer.parseInt(id.substring(6, 14));
        int today = now.get(Calendar.YEAR) * 10000 + (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
        return (today - birth) / 10000;
    }

    private static String md5(String text) {
        return PlatformServer.md5(text).toUpperCase();
    }

    /** Base64 PNG：底色 color，(x, y) 处画 w×h 的暗色缺口 */
    private static String png(int width, int height, int color, int x, int y, int w, int h) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                boolean gap = i >= x && i < x + w && j >= y && j < y + h;
                image.setRGB(i, j, gap ? 0xff222222 : color);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static JSONObject text(String text) throws JSONException {
        return new JSONObject().put("text", text).put("verified_text", text);
    }

    private static JSONObject ok(JSONObject result) throws JSONException {
        return PlatformServer.reply(200, "成功", result);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return PlatformServer.reply(code, message, null);
    }

    private static JSONObject expired() throws JSONException {
        return error(607, "登录已失效，请重新登录");
    }
}
