/*
 * Main entry point that a game calls. It is a lazily created singleton. init must run first: it
 * stores the global listener, sets up resources and the image loader once, creates the
 * OperateSession, builds the AccountCenterManager and then starts SdkInitializer. After that,
 * login, account switching and the forum and comment pages are passed on to AccountCenterManager,
 * and logout goes to Logout. setConfig has to be called before init, because init passes config to
 * OperateSession.create.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.control.accountcenter.AccountCenterManager;
import cn.m4399.operate.control.accountcenter.Logout;
import cn.m4399.operate.control.initilize.SdkInitializer;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONObject;

/**
 * 4399 运营中心：游戏调用 SDK 的入口（单例），具体工作交给 AccountCenterManager 等
 */
public class OperateCenter {

    public interface OnInitGloabListener {
        void onInitFinished(boolean result, User user);

        void onUserAccountLogout(boolean isSwitchAccount);

        void onSwitchUserAccountFinished(boolean result, User user);
    }

    public interface OnLoginFinishedListener {
        void onLoginFinished(boolean success, int code, User user);
    }

    public interface OnPhoneBindResultListener {
        void onPhoneBindResult(int code, String message);
    }

    public interface OnCheckPhoneBindStateListener {
        void onCheckPhoneBindState(int code, String message);
    }

    public interface OnQuitGameListener {
        void onQuitGame(boolean shouldQuit);
    }

    public interface NameAuthSuccessListener {
        void onAuthSuccess(int age);

        void onCancel();
    }

    /**
     * Created on the first getInstance call.
     */
    private static OperateCenter instance;

    private OperateCenterConfig config;
    private OnInitGloabListener initListener;
    private AccountCenterManager accountCenter;

    /**
     * synchronized so that concurrent first calls share one instance.
     */
    public static synchronized OperateCenter getInstance() {
        if (instance == null) {
            instance = new OperateCenter();
        }
        return instance;
    }

    public void setConfig(OperateCenterConfig config) {
        this.config = config;
    }

    public OperateCenterConfig getConfig() {
        return config;
    }

    public OnInitGloabListener getOnInitGloabListener() {
        return initListener;
    }

    /**
     * 初始化：建立会话，加载资源，再由 SdkInitializer 完成 native 库、UDID、SDK 配置与登录状态校验
     */
    public void init(Activity activity, OnInitGloabListener listener) {
        // Stored before initialization starts so that the SdkInitializer callback can reach it.
        initListener = listener;
        ResourceUtils.init(activity);
        // The image loader is set up only once per process, so calling init again leaves the
        // existing configuration in place.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(activity.getApplicationContext()));
        }
        // The session is created before AccountCenterManager and SdkInitializer run.
        final OperateSession session = OperateSession.create(activity, config);
        accountCenter = new AccountCenterManager(activity);

        // When init finishes, the result and any saved user are forwarded to the game's listener.
        // When the SDK config arrives, it is parsed into GameInfo, and if temporary users are
        // supported, config permission is requested.
        new SdkInitializer(activity).init(new SdkInitializer.SdkInitListener() {
            @Override
            public void onInitFinished(boolean valid, User userSaved) {
                Logger.info("init finished: %b, %s", valid, userSaved);
                if (initListener != null) {
                    initListener.onInitFinished(valid, userSaved);
                }
            }

            @Override
            public void onSdkConfig(JSONObject sdkConfig) {
                session.getGameInfo().parse(sdkConfig);
                // The permission request's result is only logged. It does not affect the init
                // result reported to the game.
                if (session.getGameInfo().supportsTempUser()) {
                    // 临时账号需要先取得存储权限
                    session.getUserInfo().requestConfigPermission(new ResultCallback() {
                        @Override
                        public void onResult(AuthResult result) {
                            Logger.debug("temp user config: " + result.getMessage());
                        }
                    });
                }
            }
        });
    }

    public void login(Activity activity, OnLoginFinishedListener listener) {
        // accountCenter is set in init, so this needs init to have run.
        accountCenter.login(activity, listener);
    }

    /** 本地判断：已校验（AccountCenterManager 的 quitting 标志表示已登录）且有登录态 */
    public boolean isLogin() {
        OperateSession session = OperateSession.getInstance();
        // The null check on session comes before getUserInfo, so the state is read only when a
        // session exists.
        return AccountCenterManager.isQuitting() && session != null
                && !TextUtils.isEmpty(session.getUserInfo().getState());
    }

    public void logout() {
        Logout.logout(false, false);
    }

    /** 切换帐号：注销当前帐号（通知游戏为切换），再打开登录 */
    public void switchAccount(Activity activity, OnLoginFinishedListener listener) {
        // The first argument marks this logout as an account switch, and then login is opened
        // again.
        Logout.logout(true, false);
        accountCenter.login(activity, listener);
    }

    public void showGameForum(Activity activity) {
        accountCenter.openForum(activity);
    }

    public void showGameCircleDetail(Activity activity, int tid) {
        accountCenter.openPostDetail(activity, tid);
    }

    public void showGameCommentArea(Activity activity) {
        accountCenter.openGameDetail(activity);
    }
}
