/*
 * Holds one game's settings. The constructor stores only the game key, and parse copies every
 * other field from the SDK config, using defaults for absent keys. There are no setters, so a
 * fresh parse is the only way to change values after construction. Callers read everything through
 * getters, and parse returns the same object so it can be chained onto the constructor.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * 游戏信息：游戏 key 来自 OperateCenterConfig，其余由 SDK 配置（AccountService 取得的 result）解析。
 * 配置未取得前各字段为 null / false / 0。
 */
public class GameInfo {
    /**
     * The only field set before parse; it is also the fallback both for game_key and for
     * game_union.
     */
    private String gameKey;
    private String gameId;
    private String gameName;
    private String gameUnion;
    private String clientId;
    private String circleId;
    private String forumsId;
    private String channel;
    private String channelId;
    private String couponParam;
    private String couponUrl;
    private String customerService;
    private String customerServiceUrl;
    private String circleAppUrl;
    private String circleWebUrl;
    private String giftAppUrl;
    private String giftWebUrl;
    private String strategyAppUrl;
    private String strategyWebUrl;
    private String serviceQq;
    private String serviceQqUrl;
    private String gameBoxUrl;
    /**
     * Read from ping_fluent_limit and ping_normal_limit; nothing in this class uses them beyond
     * returning them.
     */
    private int pingFluentLimit;
    private int pingNormalLimit;
    /**
     * Flags are read with optBoolean, which also accepts the strings "true" and "false".
     */
    private boolean assistLoadOnStart;
    private boolean oauthEnabled;
    private boolean pingEnabled;
    private boolean shareEnabled;
    private boolean suidEnabled;
    private boolean couponSupported;
    private boolean tempUserSupported;

    public GameInfo(String gameKey) {
        this.gameKey = gameKey;
    }

    /** 解析 SDK 配置 */
    public GameInfo parse(JSONObject config) {
        // An absent game_key keeps the key that was passed to the constructor.
        gameKey = config.optString("game_key", gameKey);
        // Each call overwrites every field, so a key missing from a later config resets its field
        // to null or its default instead of keeping the earlier value.
        gameId = config.optString("game_id", null);
        gameName = config.optString("game_name", null);
        // Uses gameKey after it was updated just above, so with constructor key "a", config
        // game_key "b" and no game_union, gameUnion becomes "b", not "a".
        gameUnion = config.optString("game_union", gameKey);
        clientId = config.optString("client_id", null);
        circleId = config.optString("circle_id", null);
        forumsId = config.optString("forums_id", null);
        channel = config.optString("channel", null);
        channelId = config.optString("channel_id", null);
        couponParam = config.optString("coupon_param", null);
        couponUrl = config.optString("coupon_url", null);
        customerService = config.optString("customer_service", null);
        customerServiceUrl = config.optString("customer_service_url", null);
        circleAppUrl = config.optString("circle_app_url", null);
        circleWebUrl = config.optString("circle_web_url", null);
        giftAppUrl = config.optString("gift_app_url", null);
        giftWebUrl = config.optString("gift_web_url", null);
        strategyAppUrl = config.optString("strategy_app_url", null);
        strategyWebUrl = config.optString("strategy_web_url", null);
        serviceQq = config.optString("service_qq", null);
        serviceQqUrl = config.optString("service_qq_url", null);
        gameBoxUrl = config.optString("gamebox_url", null);
        // The defaults 100 and 300 apply when the key is absent or is not a number.
        pingFluentLimit = config.optInt("ping_fluent_limit", 100);
        pingNormalLimit = config.optInt("ping_normal_limit", 300);
        // assist_load_on_start is the only flag that defaults to true; every other flag below
        // stays off unless the config turns it on.
        assistLoadOnStart = config.optBoolean("assist_load_on_start", true);
        oauthEnabled = config.optBoolean("oauth_enabled", false);
        pingEnabled = config.optBoolean("ping_enabled", false);
        shareEnabled = config.optBoolean("share_enabled", false);
        suidEnabled = config.optBoolean("suid_enabled", false);
        couponSupported = config.optBoolean("support_coupon", false);
        tempUserSupported = config.optBoolean("support_temp_user", false);
        // Returned for chaining, as in new GameInfo(key).parse(config).
        return this;
    }

    public String getGameKey() {
        return gameKey;
    }

    public String getGameId() {
        return gameId;
    }

    public String getGameName() {
        return gameName;
    }

    public String getGameUnion() {
        return gameUnion;
    }

    public String getClientId() {
        return clientId;
    }

    public String getCircleId() {
        return circleId;
    }

    public String getForumsId() {
        return forumsId;
    }

    /** 游戏配置了论坛版块（forums_id 为正数） */
    public boolean hasForum() {
        // Passes forumsId and 0 to StringUtils.toInt and requires a result above zero, so "12"
        // gives true while "0" or "-3" gives false.
        return StringUtils.toInt(forumsId, 0) > 0;
    }

    public String getChannel() {
        return channel;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getCouponParam() {
        return couponParam;
    }

    public String getCouponUrl() {
        return couponUrl;
    }

    public String getCustomerService() {
        return customerService;
    }

    public String getCustomerServiceUrl() {
        return customerServiceUrl;
    }

    public String getCircleAppUrl() {
        return circleAppUrl;
    }

    public String getCircleWebUrl() {
        return circleWebUrl;
    }

    public String getGiftAppUrl() {
        return giftAppUrl;
    }

    public String getGiftWebUrl() {
        return giftWebUrl;
    }

    public String getStrategyAppUrl() {
        return strategyAppUrl;
    }

    public String getStrategyWebUrl() {
        return strategyWebUrl;
    }

    public String getServiceQq() {
        return serviceQq;
    }

    public String getServiceQqUrl() {
        return serviceQqUrl;
    }

    /** 游戏盒子下载页 */
    public String getGameBoxUrl() {
        return gameBoxUrl;
    }

    public int getPingFluentLimit() {
        return pingFluentLimit;
    }

    public int getPingNormalLimit() {
        return pingNormalLimit;
    }

    public boolean isAssistLoadOnStart() {
        return assistLoadOnStart;
    }

    public boolean isOauthEnabled() {
        return oauthEnabled;
    }

    public boolean isPingEnabled() {
        return pingEnabled;
    }

    public boolean isShareEnabled() {
        return shareEnabled;
    }

    public boolean isSuidEnabled() {
        return suidEnabled;
    }

    public boolean supportsCoupon() {
        return couponSupported;
    }

    public boolean supportsTempUser() {
        return tempUserSupported;
    }

    @Override
    public String toString() {
        // Lists only ids, names and channel fields; links, limits and flags are left out of the
        // text.
        return "GameInfo [gameKey=" + gameKey + ", gameId=" + gameId + ", gameName=" + gameName
                + ", clientId=" + clientId + ", forumsId=" + forumsId + ", circleId=" + circleId
                + ", channel=" + channel + ", channelId=" + channelId + "]";
    }
}
