/*
 * Contract for one temp-account lookup: start marks a run active, cancel ends it, and the three
 * network calls report through their listener arguments. Local storage accessors and the DID
 * decoder let a caller skip network steps when cached data exists.
 */
package com.welvaren.tempaccount.login;

import com.welvaren.tempaccount.login.callback.KeyCallback;
import com.welvaren.tempaccount.login.callback.TempLoginCallbackListener;
import com.welvaren.tempaccount.login.callback.TimeoutCallback;
import com.welvaren.tempaccount.login.callback.TransformKeyCallbackListener;

public interface TempAccountService {
    
    /**
     * 启动服务，初始化
     */
    public void start();
    /**
     * 判断服务是否运行
     */
    public boolean isRunning();
    
    
    /**
     * Says whether the SDK configuration has been set up; getTempUid fails early when it has not.
     */
    public boolean isInit();
    
    /**
     * 清除本地缓存
     */
    public void clearLocalKeys();
    
    /**
     * 取消本次请求
     */
    public void cancel();
    
    /**
     * Gives the key passed to transformGameKey.
     */
    public String getGameKey();
    
    
    /**
     * 获取本地的sykey
     */
    public String getLocalKey();
    
    /**
     * 获取本地的临时账号
     */
    public String getLocalBindTemp();
    
    /**
     * 解析DID
     */
    public String decodeDid(String key);
    
    /**
     * 设置超时时间
     * 
     * @param timeout
     *            超时时间
     */
    public void scheduleTimeout(long timeout, TimeoutCallback callback);

    /**
     * 从网络上获取Key
     */
    public void fetchNetKey(KeyCallback keyCallback);

    /**
     * 临时账号登录
     */
    public void tempLogin(String did, TempLoginCallbackListener didCallback);

    /**
     * 将手游GameKey转换为clientId和clientKey
     */
    public void transformGameKey(String gameKey, TransformKeyCallbackListener keyCallback);
    
}
