/*
 * Coordinates one temp-user lookup: getTempUid starts the service, arms a timeout and requests
 * client credentials for the game key, while init, given client credentials, reuses a locally
 * bound account, a cached key or a network key before logging in. Listener objects created here
 * feed results back through postSuccess and postFailure, which queue tasks on this object's
 * handler; the first task to run cancels the service, so later queued results for the same run are
 * ignored.
 */
package com.welvaren.tempaccount.login;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.welvaren.tempaccount.OnGetTempUserCallBack;
import com.welvaren.tempaccount.TempUser;
import com.welvaren.tempaccount.login.callback.KeyCallback;
import com.welvaren.tempaccount.login.callback.TempLoginCallbackListener;
import com.welvaren.tempaccount.login.callback.TimeoutCallback;
import com.welvaren.tempaccount.login.callback.TransformKeyCallbackListener;
import com.welvaren.tempaccount.util.Logger;
import com.welvaren.tempaccount.util.ResultCodes;
import com.welvaren.tempaccount.util.SdkConfig;

public class TempUserManagerImpl implements TempUidProvider {

    /**
     * new Handler() binds to the Looper of the constructing thread, so this object must be built
     * on a thread that has one; result tasks run there.
     */
    private final Handler handler;

    final TempAccountService service;

    /**
     * Set on every getTempUid call, including throttled ones, so a throttled call redirects the
     * pending run's result to the new callback.
     */
    OnGetTempUserCallBack callback;

    private long lastRequestTime;

    private final TransformKeyCallbackListener keyCallback = new TransformKeyListener(this);
    private final KeyCallback netKeyCallback = new KeyFetchListener(this);
    final TempLoginCallbackListener didCallback = new TempLoginListener(this);
    private TimeoutCallback timeoutCallback = new TimeoutListener(this);
    
    private String localDid;

    public TempUserManagerImpl(Context context) {
        handler = new Handler();
        service = new TempAccountServiceImpl(context);
        lastRequestTime = 0;
    }

    void postFailure(int errorCode, String errorMessage) {
        handler.post(new FailedCallbackTask(this, errorCode, errorMessage));
    }
    
    final void postSuccess(TempUser user) {
        handler.post(new SucceedCallbackTask(this, user));
    }

    /**
     * Counterpart of FailedCallbackTask that reports on the calling thread instead of posting.
     */
    final void dispatchFailure(int errorCode, String errorMessage) {
        int code = ResultCodes.toResultCode(errorCode);
        if (!service.isRunning()) {
            return;
        }
        Logger.info("callBackFailed : code = " + errorCode + ", msg = " + errorMessage + ", resultCode = " + code);
        service.cancel();
        if (callback != null) {
            Logger.info("event => callBack onFailed");
            callback.onFailed(code, errorMessage);
        }
    }

    @Override
    public void getTempUid(long timeout, OnGetTempUserCallBack tempUserCallBack) {
        Logger.info("event => getTempUid, timeout = " + timeout);
        this.callback = tempUserCallBack;
        
        long nowTime = System.currentTimeMillis();
        // Calls less than 1000 ms after the last accepted one are ignored; after a call at 1000,
        // one at 1500 returns here and one at 2000 proceeds.
        if (nowTime - lastRequestTime < 1000) {
            Logger.info("it is too busy " + (nowTime - lastRequestTime));
            return;
        }
        lastRequestTime = nowTime;
        
        // Stored entries are blanked and any earlier run is cancelled before this one becomes
        // active.
        service.clearLocalKeys();
        service.start();
        
        if (!service.isInit()) {
            Logger.info("没有进行有效初始化，请调用TempUserManager.init()方法传入gameKey");
            // Posted rather than called, so it reaches the callback on the handler's thread after
            // this returns; running is already set, so the task delivers it.
            postFailure(-1, "should call init first");
            return;
        } else {
            // 到这里说明前面已经初始化过了(gameKey)
            service.scheduleTimeout(timeout, timeoutCallback);
            // 获取gameKey
            String gameKey = service.getGameKey();
            // 首先将gameKey转换为server所需要的clientId和clientKey
            service.transformGameKey(gameKey, keyCallback);
        }
    }
    
    /**
     * Stores the client credentials in SdkConfig first, since fetchNetKey and tempLogin sign with
     * them.
     */
    protected void init(String clientId, String clientKey) {
        Logger.debug("gameKey = " + SdkConfig.gameKey + ", clientId = " + clientId);
        
        SdkConfig.clientId = clientId;
        SdkConfig.clientKey = clientKey;
        
        // 判断是不是存在本地的绑定账号，是：回调绑定账号，否：继续
        String localTemp = service.getLocalBindTemp();
        // A stored bound account ends the run at once as a success, with no network call.
        if (!TextUtils.isEmpty(localTemp)) {
            Logger.info("find bindTemp from local");
            
            TempUser user = new TempUser("", "", localTemp);
            postSuccess(user);

            return;
        }
        
        // 获取缓存里面的key，如果没有就走网络
        String userKey = service.getLocalKey();
        Logger.debug("localKey = " + userKey);
        if (!TextUtils.isEmpty(userKey)) {
            localDid = service.decodeDid(userKey);
            Logger.debug("localDid = " + localDid);
            
            // A null decode ends the run as success with a null user; an empty or "null" result in
            // any case falls back to the network key.
            if (localDid == null) {
                postSuccess(null);
                return;
                
            } else if (localDid.length() == 0 || localDid.equalsIgnoreCase("null")) {
                // 需要走网络获取key
                service.fetchNetKey(netKeyCallback);
                
            } else {
                // 本地存在deviceID, 直接用来登录
                service.tempLogin(localDid, didCallback);
            }
            
        } else {
            // 需要走网络获取key
            service.fetchNetKey(netKeyCallback);
        }
    }
    
    
}
