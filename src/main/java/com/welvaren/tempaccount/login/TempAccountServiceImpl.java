/*
 * Implements the temp-account service on Android: it owns the running flag, a main-thread timeout,
 * local storage access and three GET requests, each answered by its own HttpCallback subclass.
 * start and cancel bracket a run; cancel clears the flag, drops the pending timeout and calls
 * HttpCallback.cancelAll, so a cancelled run does not time out and its queued result tasks return
 * early. Credentials for signing come from static SdkConfig fields and must be set before the
 * requests that read them.
 */
package com.welvaren.tempaccount.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.welvaren.tempaccount.login.callback.HttpCallback;
import com.welvaren.tempaccount.login.callback.KeyCallback;
import com.welvaren.tempaccount.login.callback.TempLoginCallbackListener;
import com.welvaren.tempaccount.login.callback.TimeoutCallback;
import com.welvaren.tempaccount.login.callback.TransformKeyCallbackListener;
import com.welvaren.tempaccount.util.LocalStore;
import com.welvaren.tempaccount.util.SdkConfig;
import com.welvaren.tempaccount.util.SignUtil;
import com.welvaren.xutils.HttpUtils;
import com.welvaren.xutils.http.HttpMethod;
import com.welvaren.xutils.http.RequestParams;

import java.util.concurrent.atomic.AtomicBoolean;

public class TempAccountServiceImpl implements TempAccountService {
    
    /**
     * Package-visible so the response callbacks can describe HTTP status codes.
     */
    Context context;

    /**
     * True between start and cancel; posted result tasks check it.
     */
    private final AtomicBoolean running;

    private LocalStore localStore;

    private SdkConfig sdkConfig;

    /**
     * 定时调度
     */
    private Handler handler;

    /**
     * At most one pending timeout; replaced by scheduleTimeout and cleared by cancelTimeout.
     */
    private TimeoutTask timeoutTask;

    public TempAccountServiceImpl(Context context) {
        this.context = context;
        localStore = new LocalStore(context);
        sdkConfig = SdkConfig.getInstance(context);
        running = new AtomicBoolean(false);
    }

    /**
     * Maps a bind error code from temp login to a message: 104 and 106 have fixed texts, 102, 103
     * and 105 give an empty string, and any other code is its decimal form, so 500 becomes "500".
     */
    String describeBindError(int bindError) {
        String msg;
        switch (bindError) {
        case 104:
            msg = "设备ID已经绑定";
            break;
        case 102:
        case 103:
        case 105:
            msg = "";
            break;
        case 106:
            msg = "sydid设备没有对应帐号";
            break;

        default:
            msg = "" + bindError;
            break;
        }
        return msg;
    }
    
    private void saveLocal(Context context, String key, String value) {
        // key = "temp" or "normal"
        SharedPreferences sp = context.getSharedPreferences("user_infos", Context.MODE_PRIVATE);
        // commit writes synchronously, so the value is stored when this returns.
        sp.edit().putString(key, value).commit();
    }
    
    /**
     * Same scheme for game lookup errors: 1004 has a text, 1100 and 1003 are empty, others become
     * their number.
     */
    final String describeGameError(int errorCode) {
        String msg;
        switch (errorCode) {
        case 1100:
            msg = "";
            break;
        case 1003:
            msg = "";
            break;
        case 1004:
            msg = "没有找到游戏对应关系";
            break;

        default:
            msg = "" + errorCode;
            break;
        }
        return msg;
    }
    
    @Override
    public String getLocalKey() {
        return localStore.getKey();
    }

    @Override
    public String decodeDid(String key) {
        return localStore.decodeDid(key);
    }

    @Override
    public void scheduleTimeout(long delayMilliseconds, TimeoutCallback timeoutCallback) {
        // Created lazily on the main Looper, so the timeout callback runs on the main thread.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // Only one timeout is pending at a time: the old task is both flagged and removed from the
        // queue, and the flag keeps it silent even if it still runs.
        if (timeoutTask != null) {
            timeoutTask.cancel();
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }

        timeoutTask = new TimeoutTask(this, timeoutCallback);
        handler.postDelayed(timeoutTask, delayMilliseconds);
    }

    @Override
    public void fetchNetKey(KeyCallback keyCallback) {
        String requestUrl = ServerUrls.baseUrl + "service/verify/temp_key";
        RequestParams reqParams = new RequestParams();
        reqParams.addQueryStringParameter("client_id", SdkConfig.clientId);
        reqParams.addQueryStringParameter("did", sdkConfig.deviceId);
        // The signature covers the device id followed by the client key; with device id "d1" and
        // key "k1" the signed text is "d1k1".
        reqParams.addQueryStringParameter("sign", SignUtil.sign(sdkConfig.deviceId + SdkConfig.clientKey));
        
        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0L);
        http.send(HttpMethod.GET, requestUrl, reqParams, new FetchKeyCallback(this, keyCallback));
    }
    
    @Override
    public void tempLogin(String did, TempLoginCallbackListener didCallback) {
        String requestUrl = ServerUrls.baseUrl + "oauth2/temp_login";
        final RequestParams reqParams = new RequestParams();
        // The did argument is sent as sydid, while the signature below is built from the
        // configured device id, not from did.
        reqParams.addQueryStringParameter("sydid", did);
        
        StringBuffer sb = new StringBuffer();
        sb.append(sdkConfig.deviceId);
        sb.append(SdkConfig.clientKey);
        // Trimmed and lowercased before sending, unlike the key request's signature.
        String sign = SignUtil.sign(sb.toString().trim()).toLowerCase();
        reqParams.addQueryStringParameter("sign", sign);
        
        long timestamp = System.currentTimeMillis() / 1000;
        reqParams.addQueryStringParameter("", "" + timestamp);
        sdkConfig.addCommonParams(reqParams);
        
        final HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(1L);
        http.configTimeout(30000);
        http.send(HttpMethod.GET, requestUrl, reqParams, new TempLoginCallback(this, didCallback));
    }

    @Override
    public void transformGameKey(String gameKey, TransformKeyCallbackListener keyCallback) {
        String requestUrl = ServerUrls.baseUrl + "service/info/get_shouyou_game";
        final RequestParams reqParams = new RequestParams();
        reqParams.addQueryStringParameter("gamekey", gameKey);
        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0L);
        http.send(HttpMethod.GET, requestUrl, reqParams, new TransformKeyCallback(this, keyCallback));
    }
    
    @Override
    public String getLocalBindTemp() {
        return localStore.getBindTemp();
    }

    @Override
    public void start() {
        // 这个是初始化
        cancel();
        // cancel runs first, so a previous run's timeout and requests are dropped before the flag
        // is set again.
        running.set(true);
    }
    
    @Override
    public boolean isInit() {
        if (SdkConfig.isInit()) {
            return true;
        }
        return false;
    }
    
    @Override
    public void cancel() {
        reset();
    }
    
    @Override
    public boolean isRunning() {
        return running.get();
    }
    
    @Override
    public void clearLocalKeys() {
        saveLocal(context, "temp", "");
        saveLocal(context, "normal", "");
    }
    
    @Override
    public String getGameKey() {
        return SdkConfig.gameKey;
    }
    
    /**
     * Clearing the flag makes queued result tasks return early; the other two steps drop the
     * timeout and the outstanding HTTP callbacks.
     */
    public void reset() {
        running.set(false);
        cancelTimeout();
        HttpCallback.cancelAll();
    }
    
    public void cancelTimeout() {
        // Does nothing when no timeout is pending; handler is null until the first
        // scheduleTimeout.
        if (timeoutTask != null) {
            if (handler != null) {
                handler.removeCallbacks(timeoutTask);
            }
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }
}
