/*
 * Drives SDK start-up: it loads the native library, obtains the game box UDID, then loads the SDK
 * config, migrates the old token, validates the user and optionally shows a debug dialog. If the
 * library fails to load, init reports failure through the global init listener and stops.
 * Otherwise it starts UdIdTask and, when no game box UDID is stored yet, binds the game box
 * channel service and waits on handler. The handler's three messages (UDID received, bind failure,
 * 1500 ms timeout) each lead to initSdk, and udIdReceived stops a UDID arriving after the timeout
 * from starting initSdk a second time.
 */
package cn.m4399.operate.control.initilize;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Pair;

import cn.m4399.common.control.BaseDialog;
import cn.m4399.operate.AccountService;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.User;
import cn.m4399.operate.Logger;
import cn.m4399.operate.control.accountcenter.AccountValidator;
import cn.m4399.operate.control.accountcenter.TokenExchanger;

import com.m4399.gamecenter.service.aidl.ISdkTaskCallback;
import com.m4399.gamecenter.service.aidl.ITaskBinder;

import org.json.JSONObject;

/**
 * SDK 初始化:
 * <p>
 * <ol>
 * <li>加载 native 库
 * <li>访问游戏中心的 UDID 接口，获得后保存供接口使用
 * </ol>
 */
public class SdkInitializer {
    private Activity activity;
    private UdIdServiceConnection serviceConnection;
    private AccountValidator accountValidator;
    private TokenExchanger tokenExchanger;
    private AccountService sdkConfigLoader;
    private SdkInitListener listener;

    /**
     * Set to true on both validation outcomes, so it means validation has finished, not that the
     * user is valid.
     */
    private boolean validated;
    private boolean udIdReceived;
    /**
     * Stored when the service connects, so the AIDL callback can unregister itself.
     */
    private ITaskBinder taskBinder;

    public SdkInitializer(Activity context) {
        activity = context;
        tokenExchanger = new TokenExchanger(activity);
        accountValidator = new AccountValidator();
        sdkConfigLoader = new AccountService(activity);
        validated = false;
    }

    /**
     * 初始化状态回调
     */
    public interface SdkInitListener {
        /**
         * 初始化完成
         *
         * @param valid     用户是否校验通过
         * @param userSaved 校验得到的用户
         */
        void onInitFinished(boolean valid, User userSaved);

        /**
         * 取得 SDK 配置
         *
         * @param config SDK 配置信息
         */
        void onSdkConfig(JSONObject config);
    }

    /**
     * The config load and the token migration run independently and asynchronously, so onSdkConfig
     * and onInitFinished on the listener passed to init may arrive in either order.
     */
    private void initSdk() {
        // 请求 SDK 配置信息
        sdkConfigLoader.loadConfig(true, new AccountService.SdkConfigCallback() {
            @Override
            public void onConfigLoaded(JSONObject result) {
                listener.onSdkConfig(result);
            }

            @Override
            public void onFailure() {
                Logger.info("Failed to pre-init sdk config...");
            }
        });

        // 转换旧 token 至新 token，之后再校验用户登录状态
        tokenExchanger.migrateOldToken(new Runnable() {
            @Override
            public void run() {
                validateUser();
            }
        });

        // Shown at once, without waiting for the config or validation callbacks.
        showDebugDialog();
    }

    private void validateUser() {
        // 校验用户登录状态
        accountValidator.validate(activity, false,
                new AccountValidator.ValidateCallback() {
                    @Override
                    public void invalidated(int code, String loginUrl, String loginUrlBackup) {
                        // An invalid login still finishes initialization, with valid=false and an
                        // empty User; the code and login URLs are not used.
                        validated = true;
                        listener.onInitFinished(false, new User());
                    }

                    @Override
                    public void validated(User user) {
                        validated = true;
                        OperateSession.getInstance().saveString("last_heartbeat_uid", "");
                        OperateSession.getInstance().getAntiFraud().onUserValidated();
                        listener.onInitFinished(true, user);
                    }
                });
    }

    private boolean loadNativeLibrary() {
        // Throwable is caught because a failed load throws UnsatisfiedLinkError, which is an Error
        // and would escape a catch of Exception.
        try {
            System.loadLibrary("m4399OperateSDKNative");
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    private void showDebugDialog() {
        OperateCenterConfig config = OperateCenter.getInstance().getConfig();
        // With no config, or debug turned off, no dialog is shown.
        if (config != null && config.isDebugEnabled()) {
            new BaseDialog.Builder(activity).setTitle(
                    ResourceUtils.getString("m4399_ope_prompt_sdk_version")
                            + OperateSession.getInstance().getSdkVersion())
                    .setMessage(ResourceUtils
                            .getString("m4399_ope_prompt_debug_mode")).setContentSize(
                    new Pair<Integer, Integer>(-1, -2)).setPositiveButton(
                    ResourceUtils.getString("m4399_ope_prompt_know_and_close"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    // 异步任务：获取游戏盒子的UDID
    private void fetchUdId() {
        // 游戏盒子 channel id 不需要读取游戏盒子的 udid
        String channelId = OperateSession.getInstance().getGameInfo().getChannelId();
        // executeOnExecutor exists only from API 11, one level above GINGERBREAD_MR1. Passing
        // THREAD_POOL_EXECUTOR runs the task in parallel rather than on the serial default
        // executor used by newer releases.
        if (StringUtils.isEmpty(channelId)) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                new UdIdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new UdIdTask().execute();
            }
        }
    }

    // 以 service 方式，后台绑定游戏盒子渠道服务，用于获取 UDID
    private void bindChannelService() {
        // Bind multi channel service, try to get the udid of GameBox
        String channelId = OperateSession.getInstance().getDeviceInfo().getGameBoxUdid();
        Logger.debug("GameCenter Channel Id: "
                + OperateSession.getInstance().getDeviceInfo().getGameBoxUdid());
        if (channelId == null) {
            serviceConnection = new UdIdServiceConnection();
            Intent intent = new Intent("com.m4399.gamecenter.aidl.channel.service");
            // Setting the package makes the intent explicit, which bindService requires from API
            // 21 on.
            intent.setPackage("com.m4399.gamecenter");

            // If bindService returns false, message 1 is sent at once. If it returns true, timeout
            // message 2 is posted for 1500 ms later and does nothing if an earlier message already
            // set udIdReceived.
            if (!activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                handler.obtainMessage(1).sendToTarget();
                Logger.error("Unable to start game center channel service...");
            } else {
                handler.sendEmptyMessageDelayed(2, 1500);
            }
        } else {
            initSdk();
        }
    }

    /**
     * 初始化 SDK，包括：加载 native 库、获取游戏盒子 UDID、校验用户登陆状态
     *
     * @param listener 初始化结果回调
     */
    public void init(SdkInitListener listener) {
        // The listener is stored first so that the asynchronous validation and config callbacks
        // can reach it.
        this.listener = listener;

        if (!loadNativeLibrary()) {
            // A load failure is reported through OperateCenter's global listener, not the listener
            // passed in.
            OperateCenter.getInstance().getOnInitGloabListener()
                    .onInitFinished(false, new User());
            return;
        }


        // fetchUdId only starts UdIdTask; bindChannelService then decides whether to wait for the
        // service or start initSdk directly.
        fetchUdId();
        bindChannelService();
    }

    public boolean isValidated() {
        return validated;
    }

    /**
     * 异步连接到Channel服务
     */
    private class UdIdServiceConnection implements ServiceConnection {

        /**
         * Runs on a binder thread and hands the UDID to handler, so processing happens on the
         * thread that created this object. It unregisters itself after the first answer.
         */
        private ISdkTaskCallback callback = new ISdkTaskCallback.Stub() {

            @Override
            public void onGetUdId(String udid) throws RemoteException {
                Logger.debug("onGetUdId: " + udid);
                handler.obtainMessage(0, udid).sendToTarget();
                taskBinder.unregisterCallback(callback);
            }
        };

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            taskBinder = ITaskBinder.Stub.asInterface(service);

            try {
                taskBinder.registerCallback(callback);
                // The UDID arrives later through callback.onGetUdId, not as a return value.
                taskBinder.getGameBoxUdId();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("Game center has no such service...");
                handler.obtainMessage(1).sendToTarget();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * 处理 UDID 获取结果：what == 0 取得 UDID，what == 1 连接服务失败，
     * what == 2 读取超时。失败或超时时，游戏盒子的 UDID 记为空。
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // Returning false lets Handler also call its own handleMessage, which does nothing by
            // default.
            switch (msg.what) {
                case 0: { // The server has result.
                    String udId = (String) msg.obj;
                    // An empty UDID is stored as "". A UDID starting with "1000" is not stored and
                    // leaves the previous value. Any other value is stored.
                    if (StringUtils.isEmpty(udId)) {
                        OperateSession.getInstance().getDeviceInfo().setGameBoxUdid("");
                    } else if (!udId.startsWith("1000")) {
                        OperateSession.getInstance().getDeviceInfo().setGameBoxUdid(udId);
                    }
                    unbindService();
                    if (!udIdReceived) { // 超时后才到的 UDID 只记下，初始化已经开始
                        udIdReceived = true;
                        initSdk();
                    }
                    break;
                }

                case 1: { // Failed to connect the game center service.
                    // A bind failure stores "" and starts initSdk without checking udIdReceived.
                    OperateSession.getInstance().getDeviceInfo().setGameBoxUdid("");
                    udIdReceived = true;

                    unbindService();
                    initSdk();
                    break;
                }

                case 2: { // Read udid from service timeout.
                    Logger.debug("Read udid timeout...?: "
                            + OperateSession.getInstance().getDeviceInfo().getGameBoxUdid());
                    // A timeout that fires after a UDID or failure message has already been
                    // handled does nothing.
                    if (!udIdReceived) {
                        OperateSession.getInstance().getDeviceInfo().setGameBoxUdid("");
                        udIdReceived = true;

                        unbindService();
                        initSdk();
                    }
                    break;
                }
            }

            return false;
        }

        // Case 0 can follow a timeout that already unbound the service, and unbindService throws
        // IllegalArgumentException for a connection that is no longer registered. That exception
        // is logged and ignored.
        private void unbindService() {
            try {
                if (serviceConnection != null) {
                    activity.unbindService(serviceConnection);
                }
            } catch (Exception e) {
                Logger.warn("Unbind udid service: %s", e.getMessage());
            }
        }
    });
}
