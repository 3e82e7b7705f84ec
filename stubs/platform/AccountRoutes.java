/*
 * Part of the platform's servers stand-in (see PlatformServer): the account routes of area A — SDK config, session
 * check, old-token exchange, SSO login, logout, the third-party login switch, and the web login page
 * (oauth-authorize.do: a form whose submit redirects to ApiUrls.INTERCEPT_PREFIX with a one-time code, which the
 * SDK then fetches for the session).
 */
package platform;

import cn.m4399.operate.ApiUrls;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class AccountRoutes {
    static final String LOGIN_PAGE = "/openapiv2/oauth-authorize.do";

    /** Keys merged into the SDK config answer (tests set them and remove them after). */
    public static final JSONObject configOverrides = new JSONObject();

    private static final Map<String, String> games = new HashMap<>();        // game key -> game id
    private static final Map<String, String> codes = new HashMap<>();        // one-time login code -> uid
    private static final Map<String, String> oldTokens = new HashMap<>();    // old SDK token -> uid
    private static final Map<String, String> switches = new HashMap<>();    // function switch key -> value

    static {
        switches.put("sdk_third_login_swith", "1");
    }

    static void register(final PlatformServer server) {
        final Accounts accounts = server.accounts;

        server.route(ApiUrls.SDK_CONFIG, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                String key = c.param("gamekey");
                if (key.isEmpty()) {
                    return answer(400, "gamekey is empty", null);
                }
                String id;
                synchronized (games) {
                    id = games.get(key);
                    if (id == null) {
                        id = String.valueOf(10001 + games.size());
                        games.put(key, id);
                    }
                }
                JSONObject game = new JSONObject()
                        .put("game_key", key)
                        .put("game_id", id)
                        .put("game_name", "游戏" + id)
                        .put("game_union", key)
                        .put("client_id", "client" + id)
                        .put("forums_id", String.valueOf(500 + Integer.parseInt(id) % 1000))
                        .put("circle_id", String.valueOf(800 + Integer.parseInt(id) % 1000))
                        .put("gamebox_url", server.root() + "/gamebox/download.html")
                        .put("support_coupon", true)
                        .put("operate_config", new JSONObject()
                                .put("heartbeat_time_interval", 60)
                                .put("gamewatcher_time_interval", 5));
                synchronized (configOverrides) {
                    Iterator<String> keys = configOverrides.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        game.put(k, configOverrides.get(k));
                    }
                }
                return answer(200, "", game);
            }
        });

        // 会话校验：有效的 state 答用户；没有 state 答 607，未知或已结束的 state 答 608（过期），都附上登录页地址
        server.route(ApiUrls.VALIDATE, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                String state = c.param("state");
                JSONObject user = state.isEmpty() ? null : accounts.userOfState(state);
                if (user != null) {
                    return answer(200, "", userResult(user, state));
                }
                String page = server.root() + LOGIN_PAGE;
                JSONObject urls = new JSONObject()
                        .put("login_url", page + "?client=sdk")
                        .put("login_url_backup", page + "?client=sdk&backup=1")
                        .put("login_url_phone", page + "?client=sdk&type=phone")
                        .put("login_url_backup_phone", page + "?client=sdk&type=phone&backup=1");
                return state.isEmpty() ? answer(607, "未登录", urls) : answer(608, "登录已过期", urls);
            }
        });

        server.route(ApiUrls.EXCHANGE_TOKEN, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                String uid;
                synchronized (oldTokens) {
                    uid = oldTokens.remove(c.param("accessToken"));
                }
                if (uid == null) {
                    return answer(401, "token 无效", null);
                }
                return answer(200, "", userResult(accounts.user(uid), accounts.newSession(uid)));
            }
        });

        // refresh_token 是平台的一个有效 state（游戏盒子、一键登录换得），换成该用户的新 state
        server.route(ApiUrls.SSO_LOGIN, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                JSONObject user = accounts.userOfState(c.param("refresh_token"));
                if (user == null) {
                    return answer(401, "refresh_token 无效", null);
                }
                if (!c.param("suid").isEmpty()) {
                    synchronized (user) {
                        user.put("suid", c.param("suid"));
                    }
                }
                return answer(200, "", userResult(user, accounts.newSession(user.getString("uid"))));
            }
        });

        server.route(ApiUrls.LOGOUT, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                boolean ended = accounts.endSession(c.param("state"));
                return answer(ended ? 200 : 608, ended ? "已退出" : "登录已过期", null);
            }
        });

        server.route(ApiUrls.FUNC_SWITCH, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                String value;
                synchronized (switches) {
                    value = switches.get(c.param("key"));
                }
                if (value == null) {
                    return answer(404, "unknown switch", null);
                }
                return answer(200, "", new JSONObject().put("key", c.param("key")).put("func_switch", value));
            }
        });

        // 登录页：GET 为表单；提交（POST username）后跳转到拦截地址，带一次性 code
        server.route(LOGIN_PAGE, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                String name = c.param("username");
                if (!"POST".equals(c.method) || name.isEmpty()) {
                    c.contentType = "text/html; charset=utf-8";
                    return "<html><body><form method=\"post\"><input name=\"username\"/>"
                            + "<input type=\"submit\" value=\"登录\"/></form></body></html>";
                }
                JSONObject user;
                synchronized (accounts) {
                    user = accounts.userByName(name);
                    if (user == null) {
                        user = accounts.createUser(name);
                    }
                }
                String code = UUID.randomUUID().toString().replace("-", "");
                synchronized (codes) {
                    codes.put(code, user.getString("uid"));
                }
                c.status = 302;
                c.location = ApiUrls.INTERCEPT_PREFIX + "?code=" + URLEncoder.encode(code, "UTF-8");
                return "";
            }
        });

        // 拦截地址：一次性 code 换登录态（code "100"，result 为用户字段与新 state）
        server.route(ApiUrls.INTERCEPT_PREFIX, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                String uid;
                synchronized (codes) {
                    uid = codes.remove(c.param("code"));
                }
                if (uid == null) {
                    return new JSONObject().put("code", "103").put("error", "invalid_grant")
                            .put("error_description", "登录已失效，请重新登录");
                }
                return new JSONObject().put("code", "100")
                        .put("result", userResult(accounts.user(uid), accounts.newSession(uid)));
            }
        });
    }

    /** Issues an old-SDK (pre-2.x) 32-character token for the user, as kept in the old SDK's prefs. */
    public static String oldTokenFor(String uid) {
        String token = UUID.randomUUID().toString().replace("-", "");
        synchronized (oldTokens) {
            oldTokens.put(token, uid);
        }
        return token;
    }

    private static JSONObject userResult(JSONObject user, String state) throws JSONException {
        JSONObject result;
        synchronized (user) {
            result = new JSONObject(user.toString());
        }
        result.put("state", state).put("access_token", PlatformServer.md5("access_token:" + state)); // 每个会话一个
        if (!result.has("activated")) {
            result.put("activated", true);
        }
        result.put("hello", "欢迎回来，" + result.optString("nick", result.optString("username")));
        return result;
    }

    private static JSONObject answer(int code, String message, JSONObject result) throws JSONException {
        return PlatformServer.reply(code, message, result);
    }
}
