/*
 * Part of the stand-in for the platform's servers (see PlatformServer): the user-center routes of area C — the index
 * page data, messages (unread count, ball pop), circle clicks and personal info. Every answer is computed from the
 * request's session state (platform.Accounts) and what this class keeps per user; an unknown state answers expired.
 */
package platform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.MessageObserver;
import cn.m4399.operate.UnreadMessageChecker;

public class CenterRoutes {
    static final int EXPIRED = 607;
    static final String[] ENTRIES = {"circle", "strategy", "coupon", "service", "feedback"};
    static final String[] PERSONAL_KEYS = {"personal_realname", "personal_birthday", "personal_qq", "personal_phone"};

    /** index lists shown to every user: vedio_list, recommend_list, forums_list, qa_list */
    private static final Map<String, JSONArray> lists = new HashMap<>();
    private static final Map<String, List<JSONObject>> messages = new HashMap<>();

    static void register(final PlatformServer server) {
        server.route(ApiUrls.INDEX_URL, new UserRoute(server) {
            @Override
            JSONObject answer(PlatformServer.Call c, JSONObject user) throws Exception {
                String root = server.root() + "/h5/";
                String game = c.param("game_key");
                JSONObject config = new JSONObject();
                for (String type : ENTRIES) {
                    config.put(type, new JSONObject().put("icon", root + "icon/" + type + ".png").put("show", 1));
                }
                JSONObject result = new JSONObject()
                        .put("enter_config", config)
                        .put("recommend_reason", "")
                        .put("more_video_url", root + "videos?game_key=" + game)
                        .put("more_game_url", root + "games?game_key=" + game)
                        .put("circle_action", "com.m4399.gamecenter.action.ZONE_TOPIC")
                        .put("circle_url", root + "circle?game_key=" + game)
                        .put("strategy_action", "com.m4399.gamecenter.action.STRATEGY")
                        .put("strategy_url", root + "strategy?game_key=" + game)
                        .put("gift_url", root + "gift?game_key=" + game)
                        .put("gift_action", root + "gift?game_key=" + game + "&action=com.m4399.gamecenter.action.GIFT")
                        .put("site_url", root + "site?game_key=" + game);
                synchronized (lists) {
                    for (String key : new String[]{"vedio_list", "recommend_list", "forums_list", "qa_list"}) {
                        result.put(key, lists.containsKey(key) ? lists.get(key) : new JSONArray());
                    }
                }
                return result;
            }
        });
        server.route(UnreadMessageChecker.UNREAD_URL, new UserRoute(server) {
            @Override
            JSONObject answer(PlatformServer.Call c, JSONObject user) throws Exception {
                return new JSONObject().put("unread", queue(user).size());
            }
        });
        server.route(MessageObserver.POP_MESSAGE_URL, new UserRoute(server) {
            @Override
            JSONObject answer(PlatformServer.Call c, JSONObject user) throws Exception {
                List<JSONObject> queue = queue(user);
                synchronized (messages) {
                    JSONObject result = new JSONObject().put("unread", queue.size());
                    return queue.isEmpty() ? result : result.put("pop", queue.remove(0));
                }
            }
        });
        server.route(ApiUrls.CIRCLE_ITEM_CLICK, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                boolean valid = PlatformServer.signed(c, ApiUrls.CIRCLE_ITEM_CLICK);
                return PlatformServer.reply(valid ? 200 : 403, valid ? "ok" : "签名错误", null);
            }
        });
        server.route(ApiUrls.PERSONAL_INFO, new UserRoute(server) {
            @Override
            JSONObject answer(PlatformServer.Call c, JSONObject user) throws Exception {
                JSONObject info = new JSONObject();
                synchronized (user) {
                    for (String key : PERSONAL_KEYS) {
                        info.put(key, user.optString(key));
                    }
                }
                return info;
            }
        });
        server.route(ApiUrls.SUBMIT_PERSONAL_INFO, new UserRoute(server) {
            @Override
            JSONObject answer(PlatformServer.Call c, JSONObject user) throws Exception {
                synchronized (user) {
                    for (String key : PERSONAL_KEYS) {
                        user.put(key, c.param(key));
                    }
                }
                return new JSONObject();
            }
        });
    }

    /** A test's own call: the index lists every user gets (key vedio_list, recommend_list, forums_list or qa_list). */
    public static void setList(String key, JSONArray items) {
        synchronized (lists) {
            lists.put(key, items);
        }
    }

    /** A test's own call: a message for the user; it counts as unread until the ball pops it. */
    public static void sendMessage(String uid, String title, String content, String url) throws JSONException {
        synchronized (messages) {
            queueOf(uid).add(new JSONObject().put("title", title).put("content", content).put("url", url));
        }
    }

    private static List<JSONObject> queue(JSONObject user) throws JSONException {
        synchronized (messages) {
            return queueOf(user.getString("uid"));
        }
    }

    private static List<JSONObject> queueOf(String uid) {
        if (!messages.containsKey(uid)) {
            messages.put(uid, new ArrayList<JSONObject>());
        }
        return messages.get(uid);
    }

    /** A route for a logged-in user: an unknown session state answers expired, else code 200 with answer() as result. */
    private abstract static class UserRoute implements PlatformServer.Route {
        private final PlatformServer server;

        UserRoute(PlatformServer server) {
            this.server = server;
        }

        abstract JSONObject answer(PlatformServer.Call c, JSONObject user) throws Exception;

        @Override
        public Object handle(PlatformServer.Call c) throws Exception {
            JSONObject user = server.accounts.userOfState(c.param("state"));
            return user == null ? PlatformServer.reply(EXPIRED, "登录状态已失效", null)
                    : PlatformServer.reply(200, "ok", answer(c, user));
        }
    }
}
