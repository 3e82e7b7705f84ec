/*
 * Holds the links and app actions that the user-center home request returns, read once from its
 * JSON data object and never changed after that. Callers can see it as IndexLinks, which covers
 * the gift and site entries in the header, or as CircleInfo, which maps the name and description
 * onto the circle action and circle URL.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * 用户中心首页接口返回的链接信息
 */
public class IndexInfo implements IndexLinks, CircleInfo {
    private final String moreVideosUrl;
    private final String moreGamesUrl;
    private final String circlePackage;
    private final String circleUrl;
    private final String strategyPackage;
    private final String strategyUrl;
    private final String giftUrl;
    private final String siteUrl;
    /** 礼包入口的 action 地址：其 action 参数是要启动的应用（游戏盒子）的 intent action */
    private final String giftMessage;

    /**
     * Each field uses optString with no default, so a key missing from data gives an empty string
     * and never null.
     */
    public IndexInfo(JSONObject data) {
        moreVideosUrl = data.optString("more_video_url");
        moreGamesUrl = data.optString("more_game_url");
        circlePackage = data.optString("circle_action");
        circleUrl = data.optString("circle_url");
        strategyPackage = data.optString("strategy_action");
        strategyUrl = data.optString("strategy_url");
        giftUrl = data.optString("gift_url");
        siteUrl = data.optString("site_url");
        giftMessage = data.optString("gift_action");
    }

    public String getMoreVideosUrl() {
        return moreVideosUrl;
    }

    public String getMoreGamesUrl() {
        return moreGamesUrl;
    }

    public String getCirclePackage() {
        return circlePackage;
    }

    public String getCircleUrl() {
        return circleUrl;
    }

    public String getStrategyPackage() {
        return strategyPackage;
    }

    public String getStrategyUrl() {
        return strategyUrl;
    }

    @Override
    public String getGiftUrl() {
        return giftUrl;
    }

    @Override
    public String getSiteUrl() {
        return siteUrl;
    }

    @Override
    public String getGiftMessage() {
        return giftMessage;
    }

    @Override
    public String getName() {
        return circlePackage;
    }

    @Override
    public String getDescription() {
        return circleUrl;
    }
}
