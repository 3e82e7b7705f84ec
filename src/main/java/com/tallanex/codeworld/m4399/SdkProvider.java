/*
 * Connects a Cocos2d-x JavaScript game to an operations SDK (login, account switching, forum and
 * comment pages) and an ad SDK (banners, interstitials, reward videos). Most SDK calls are posted
 * to the UI thread through the shared static activity. Every listener callback turns its event
 * into a JavaScript call by filling one of the window-function templates, then evaluates it on the
 * GL thread. init must run first, because it sets the activity that every other method uses;
 * initAdUnion must run before any banner loads, so that the banner container exists. Ad objects
 * are built per position id, kept in maps keyed by that id, and later looked up by the show and
 * ready methods.
 */
package com.tallanex.codeworld.m4399;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;

import com.mob4399.adunion.AdUnionBanner;
import com.mob4399.adunion.AdUnionInterstitial;
import com.mob4399.adunion.AdUnionRewardVideo;
import com.mob4399.adunion.AdUnionSDK;
import com.mob4399.adunion.listener.OnAuBannerAdListener;
import com.mob4399.adunion.listener.OnAuInitListener;
import com.mob4399.adunion.listener.OnAuInterstitialAdListener;
import com.mob4399.adunion.listener.OnAuRewardVideoAdListener;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class SdkProvider {
    private static final String TAG = "SDK_PROVIDER";

    /**
     * Templates for String.format. Each %s slot receives text that is already a JavaScript literal
     * (a quoted string, an object literal or bare undefined), so it is pasted in unchanged; %b and
     * %d receive Java booleans and ints.
     */
    private static final String METHOD_ON_OP_INIT_FINISHED = "window.C1993_OnOpInitFinished(%b, %s);";
    private static final String METHOD_ON_INIT_AD_REWARD_VIDEO_CALLBACK = "window.C1993_OnInitAdRewardVideoCallback(%s, %s, %s);";
    private static final String METHOD_ON_LOGIN_CALLBACK = "window.C1993_OnLoginCallback(%b, %d, %s);";
    private static final String METHOD_ON_SWITCH_ACCOUNT_CALLBACK = "window.C1993_OnSwitchAccountCallback(%b, %d, %s);";
    private static final String METHOD_ON_OP_USER_ACCOUNT_LOGOUT = "window.C1993_OnOpUserAccountLogout(%b);";
    private static final String METHOD_ON_OP_SWITCH_USER_ACCOUNT_FINISHED = "window.C1993_OnOpSwitchUserAccountFinished(%b, %s);";
    /**
     * Has no format specifiers, so it is passed to evalOnGLThread with no arguments.
     */
    private static final String METHOD_ON_AD_UNION_INIT_SUCCEED = "window.C1993_OnAdUnionInitSucceed();";
    private static final String METHOD_ON_AD_UNION_INIT_FAILED = "window.C1993_OnAdUnionInitFailed(%s);";
    private static final String METHOD_ON_INIT_AD_UNION_BANNER_CALLBACK = "window.C1993_OnInitAdUnionBannerCallback(%s, %s, %s);";
    private static final String METHOD_ON_INIT_AD_UNION_INTERSTITIAL_CALLBACK = "window.C1993_OnInitAdUnionInterstitialCallback(%s, %s, %s);";
    /**
     * Game key given to the operations-center config builder; AD_APP_ID below goes to
     * AdUnionSDK.init.
     */
    private static final String OP_GAME_KEY = "YOUR_OP_GAME_KEY";
    private static final String AD_APP_ID = "YOUR_AD_APP_ID";


    /**
     * Set only by init and read by almost every method. Calling any other method before init
     * throws a NullPointerException on this field.
     */
    private static @SuppressLint("StaticFieldLeak") AppActivity sContext;
    /**
     * Created by initAdUnion and shared by all banner position ids; banner views are added to it
     * when they load and cleared from it when one closes.
     */
    private static @SuppressLint("StaticFieldLeak") ViewGroup sAdBannerContainer;
    private static OperateCenter sOpeCenter;
    /**
     * One map per ad type, keyed by position id. Calling an init method twice with the same id
     * replaces the earlier object.
     */
    private static final Map<String, AdUnionBanner> sAdUnionBannerMap = new LinkedHashMap<>();
    private static final Map<String, AdUnionRewardVideo> sAdUnionRewardVideoMap = new LinkedHashMap<>();
    private static final Map<String, AdUnionInterstitial> sAdUnionInterstitialMap = new LinkedHashMap<>();

    public static void init(final AppActivity context) {
        sContext = context;
        // Runs after sContext is assigned, because initOp dereferences it at once.
        initOp();
    }

    /** 初始化 4399 运营中心 **/
    private static void initOp() {
        // runOnUiThread runs the task immediately when already on the UI thread, otherwise it
        // posts it, so the SDK is configured on the UI thread.
        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sOpeCenter = OperateCenter.getInstance();
                OperateCenterConfig config = new OperateCenterConfig.Builder(sContext)
                        .setDebugEnabled(false)// 设置是否为调试模式，true表示调试模式，false表示发布模式
                        .setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)// 设置横竖屏显示，此处为横屏
                        .setPopLogoStyle(OperateCenterConfig.PopLogoStyle.POPLOGOSTYLE_ONE)// logo悬浮窗样式
                        .setPopWinPosition(OperateCenterConfig.PopWinPosition.POS_LEFT)// logo悬浮窗停靠方向LEFT左、RIGHT右
                        .setSupportExcess(true)
                        .setGameKey(OP_GAME_KEY)// 设置游戏key
                        .build();
                sOpeCenter.setConfig(config);
                // This listener stays attached for the whole session, so later logout and
                // account-switch events also reach JavaScript through it. A null user is turned
                // into a default object by userToJson.
                sOpeCenter.init(sContext, new OperateCenter.OnInitGloabListener() {
                    @Override
                    public void onInitFinished(boolean result, User user) {
                        evalOnGLThread(METHOD_ON_OP_INIT_FINISHED, result, userToJson(user));
                    }

                    @Override
                    public void onUserAccountLogout(boolean isSwitchAccount) {
                        evalOnGLThread(METHOD_ON_OP_USER_ACCOUNT_LOGOUT, isSwitchAccount);
                    }

                    @Override
                    public void onSwitchUserAccountFinished(boolean result, User user) {
                        evalOnGLThread(METHOD_ON_OP_SWITCH_USER_ACCOUNT_FINISHED, result, userToJson(user));
                    }
                });
            }
        });
    }

    /** 初始化广告联盟 SDK **/
    @SuppressLint("InflateParams")
    public static void initAdUnion() {
        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Inflated with a null parent, so the root's XML layout params are ignored. The
                // explicit full-width, wrap-height params below apply instead, and addContentView
                // layers the container over the existing game view.
                sAdBannerContainer = (ViewGroup) LayoutInflater.from(sContext)
                        .inflate(R.layout.m4399_codeworld_ad_banner_container, null);
                ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                sContext.addContentView(sAdBannerContainer, layout);

                AdUnionSDK.init(sContext, AD_APP_ID, new OnAuInitListener() {
                    @Override public void onSucceed() {
                        evalOnGLThread(METHOD_ON_AD_UNION_INIT_SUCCEED);
                    }

                    @Override public void onFailed(String errMsg) {
                        // The message is escaped and wrapped in quotes to form a JS string
                        // literal; errMsg bad "id" gives window.C1993_OnAdUnionInitFailed("bad
                        // \"id\"");.
                        evalOnGLThread(METHOD_ON_AD_UNION_INIT_FAILED, "\"" + escapeJs(errMsg) + "\"");
                    }
                });
            }
        });
    }

    /** 打开登录/注册界面，登录结果回传到登录回调(OnLoginFinishedListener)中，用户信息存放在User对象中 **/
    public static void login() {
        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sOpeCenter.login(sContext, new OperateCenter.OnLoginFinishedListener() {
                    @Override
                    public void onLoginFinished(boolean result, int code, User user) {
                        // result and code fill the %b and %d slots; the user becomes an object
                        // literal, so JavaScript receives all three as native values.
                        evalOnGLThread(METHOD_ON_LOGIN_CALLBACK, result, code, userToJson(user));
                    }
                });
            }
        });
    }

    /*** 本地判断用户登录状态 ***/
    public static boolean isLogin() {
        // Runs synchronously on the caller's thread and returns the SDK's locally held state, with
        // no UI-thread hop.
        return sOpeCenter.isLogin();
    }

    /** 用户退出登录状态 **/
    public static void logout() {
        sContext.runOnUiThread(new Runnable() {
            @Override public void run() {
                sOpeCenter.logout();
            }
        });
    }

    /** 用户切换帐号 **/
    public static void switchAccount() {
        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the same listener type as login, but sends its result to a separate
                // JavaScript callback so the game can tell the two flows apart.
                sOpeCenter.switchAccount(sContext, new OperateCenter.OnLoginFinishedListener() {
                    @Override
                    public void onLoginFinished(boolean result, int code, User user) {
                        evalOnGLThread(METHOD_ON_SWITCH_ACCOUNT_CALLBACK, result, code, userToJson(user));
                    }
                });
            }
        });
    }

    /** 展示论坛主页面 **/
    public static void showGameForum() {
        sContext.runOnUiThread(new Runnable() {
            @Override public void run() {
                sOpeCenter.showGameForum(sContext);
            }
        });
    }

    /** 进入游戏圈 **/
    public static void showGameCircleDetail(final int tid) {
        sContext.runOnUiThread(new Runnable() {
            @Override public void run() {
                sOpeCenter.showGameCircleDetail(sContext, tid);
            }
        });
    }

    /** 展示游戏评论主面板 **/
    public static void showGameCommentArea() {
        sContext.runOnUiThread(new Runnable() {
            @Override public void run() {
                sOpeCenter.showGameCommentArea(sContext);
            }
        });
    }

    /** 初始化广告横幅展示 **/
    public static void initAdUnionBanner(final String posId) {
        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // posId is captured by every callback. Each event is reported as (quoted posId,
                // quoted event name, detail or undefined); for example, a load of id top gives
                // window.C1993_OnInitAdUnionBannerCallback("top", "loaded", undefined);.
                AdUnionBanner adBanner = new AdUnionBanner(sContext, posId, new OnAuBannerAdListener() {
                    @Override
                    public void onBannerLoaded(View view) {
                        // An Android view can have only one parent, and addView throws
                        // IllegalStateException otherwise, so a banner view that is already
                        // attached elsewhere is detached first.
                        if (view.getParent() != null) {
                            ((ViewGroup)view.getParent()).removeView(view);
                        }

                        sAdBannerContainer.addView(view);
                        evalOnGLThread(METHOD_ON_INIT_AD_UNION_BANNER_CALLBACK, "\"" + posId + "\"", "\"loaded\"", "undefined");
                    }

                    @Override
                    public void onBannerFailed(String message) {
                        evalOnGLThread(METHOD_ON_INIT_AD_UNION_BANNER_CALLBACK, "\"" + posId + "\"", "\"loadFailed\"", "[ \"" + escapeJs(message) + " \"]");
                    }

                    @Override
                    public void onBannerClicked() {
                        evalOnGLThread(METHOD_ON_INIT_AD_UNION_BANNER_CALLBACK, "\"" + posId + "\"", "\"clicked\"", "undefined");
                    }

                    @Override
                    public void onBannerClosed() {
                        // Clears the whole shared container, which also removes views added for
                        // other position ids.
                        if (sAdBannerContainer.getChildCount() > 0) {
                            sAdBannerContainer.removeAllViews();
                        }
                        evalOnGLThread(METHOD_ON_INIT_AD_UNION_BANNER_CALLBACK, "\"" + posId + "\"", "\"closed\"", "undefined");
                    }
                });

                // Stored before anything loads. showAdUnionBanner starts the load, and the view
                // only enters the container when onBannerLoaded fires.
                sAdUnionBannerMap.put(posId, adBanner);
            }
        });
    }

    /** 展示广告横幅 **/
    public static void showAdUnionBanner(final String posId) {
        // Runs on the caller's thread. The map entry only exists once the UI-thread task in
        // initAdUnionBanner has run, so a call made straight after init can find nothing and
        // return silently.
        AdUnionBanner adBanner = sAdUnionBannerMap.get(posId);
        if (adBanner == null) {
            return;
        }

        adBanner.loadAd();
    }

    public static void initAdUnionInterstitial(final String posId) {
        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AdUnionInterstitial adInterstitial = new AdUnionInterstitial(sContext,
                        posId, new OnAuInterstitialAdListener() {
                    @Override
                    public void onInterstitialLoaded() {
                        evalOnGLThread(METHOD_ON_INIT_AD_UNION_INTERSTITIAL_CALLBACK, "\"" + posId + "\"", "\"loaded\"", "undefined");
                    }

                    @Override
                    public void onInterstitialLoadFailed(String message) {
                        // Unlike the banner failure, the message is passed as a plain quoted
                        // string.
                        evalOnGLThread(METHOD_ON_INIT_AD_UNION_INTERSTITIAL_CALLBACK, "\"" + posId + "\"", "\"loadFailed\"", "\"" + escapeJs(message) + "\"");
                    }

                    @Override
                    public void onInterstitialClicked() {
                        evalOnGLThread(METHOD_ON_INIT_AD_UNION_INTERSTITIAL_CALLBACK, "\"" + posId + "\"", "\"clicked\"", "undefined");
                    }

                    @Override
                    public void onInterstitialClosed() {
                        evalOnGLThread(METHOD_ON_INIT_AD_UNION_INTERSTITIAL_CALLBACK, "\"" + posId + "\"", "\"closed\"", "undefined");
                    }
                });

                sAdUnionInterstitialMap.put(posId, adInterstitial);
            }
        });
    }

    public static void showAdUnionInterstitial(final String posId) {
        // An unknown position id makes this a silent no-op; JavaScript gets no callback in that
        // case.
        final AdUnionInterstitial adInterstitial = sAdUnionInterstitialMap.get(posId);
        if (adInterstitial == null) {
            return;
        }

        adInterstitial.show();
    }

    /** 创建广告奖励视频 **/
    public static void initAdRewardVideo(final String posId) {
        Log.d("xxxxxx","========posid"+posId);
        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdUnionRewardVideo adRewardVideo = new AdUnionRewardVideo(sContext,
                        posId, new OnAuRewardVideoAdListener() {
                    @Override
                    public void onVideoAdLoaded() {
                        Log.d(TAG, "onVideoAdLoaded");
                        evalOnGLThread(METHOD_ON_INIT_AD_REWARD_VIDEO_CALLBACK, "\"" + posId + "\"", "\"loaded\"", "undefined");
                    }

                    @Override
                    public void onVideoAdShow() {
                        // Reapplies the hidden navigation and fullscreen flags when the video
                        // starts, and again at onVideoAdComplete.
                        hideBottomUIMenu();
                        Log.d(TAG, "onVideoAdShow");
                        evalOnGLThread(METHOD_ON_INIT_AD_REWARD_VIDEO_CALLBACK, "\"" + posId + "\"", "\"show\"", "undefined");
                    }

                    @Override
                    public void onVideoAdFailed(String message) {
                        Log.d(TAG, "onVideoAdFailed:" + message);
                        evalOnGLThread(METHOD_ON_INIT_AD_REWARD_VIDEO_CALLBACK, "\"" + posId + "\"", "\"failed\"", "\"" + escapeJs(message) + "\"");
                    }

                    @Override
                    public void onVideoAdClicked() {
                        Log.d(TAG, "onVideoAdClicked");
                        evalOnGLThread(METHOD_ON_INIT_AD_REWARD_VIDEO_CALLBACK, "\"" + posId + "\"", "\"clicked\"", "undefined");
                    }

                    @Override
                    public void onVideoAdClosed() {
                        Log.d(TAG, "onVideoAdClosed");
                        evalOnGLThread(METHOD_ON_INIT_AD_REWARD_VIDEO_CALLBACK, "\"" + posId + "\"", "\"closed\"", "undefined");
                    }

                    @Override
                    public void onVideoAdComplete() {
                        hideBottomUIMenu();
                        Log.d(TAG, "onVideoAdComplete");
                        evalOnGLThread(METHOD_ON_INIT_AD_REWARD_VIDEO_CALLBACK, "\"" + posId + "\"", "\"complete\"", "undefined");
                    }
                });

                sAdUnionRewardVideoMap.put(posId, adRewardVideo);
            }
        });
    }

    /** 是否广告奖励视频准备好 **/
    public static boolean adRewardVideoIsReady(final String posId) {
        // Returns false both when the id was never initialised and when the video has not loaded
        // yet; callers cannot tell these two cases apart.
        AdUnionRewardVideo adRewardVideo = sAdUnionRewardVideoMap.get(posId);
        if (adRewardVideo == null) {
            return false;
        }

        return adRewardVideo.isReady();
    }

    /** 展示广告奖励视频 **/
    public static void showAdRewardVideo(final String posId) {
        AdUnionRewardVideo adRewardVideo = sAdUnionRewardVideoMap.get(posId);
        if (adRewardVideo == null) {
            return;
        }

        adRewardVideo.show();
    }

    private static String userToJson(User user) {
        // A null user is replaced by a default-constructed User, so the JSON always carries all
        // ten keys. String fields are escaped and quoted, while booleans and ints are left
        // unquoted as JS literals.
        if (user == null) user = new User();
        return String.format(
                "{\"name\":\"%s\",\"uid\":\"%s\", \"nick\":\"%s\",\"state\":\"%s\"," +
                        "\"activated\":%b, \"phoneBound\":%d,\"vipState\":%d," +
                        "\"idCardState\":%d, \"idCheckedReal\":%b,\"idCardEditable\":%b}",
                escapeJs(user.getName()), escapeJs(user.getUid()), escapeJs(user.getNick()), escapeJs(user.getState()),
                user.isActivated(), user.getPhoneBound(), user.getVipState(),
                user.getIdCardState(), user.isIdCheckedReal(), user.isIdcardEditable());
    }

    // 转义字符串，使其可安全嵌入到 JS 字符串字面量中
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again. For example, a\"b becomes a\\"b and then a\\\"b; the reverse order
        // would give a\\\\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    private static void evalOnGLThread(final String format, final Object... args) {
        // The arguments are captured when the task is posted; the string is formatted and
        // evaluated later, on the Cocos2d-x GL thread where the JavaScript engine runs.
        sContext.runOnGLThread(new Runnable() {
            @Override public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(String.format(format, args));
            }
        });
    }

    /**
     * Picks the flags by API level. Levels 12 to 18 only hide the navigation bar. Level 19 and
     * above also hide the status bar and add IMMERSIVE_STICKY (first available at 19), so the bars
     * come back only briefly after a swipe.
     */
    private static void hideBottomUIMenu() {
        // 隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
            View v = sContext.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= 19) {
            //for new api versions.
            View decorView = sContext.getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }
}
