package cn.m4399.operate;

import android.content.Context;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 充值页面共用的会话状态：上下文、用户、设备信息与图片加载器。SDK 未初始化（没有上下文）时没有实例，页面视为过期。
 */
public class SdkActivityHolder {
    private static SdkActivityHolder instance;

    private final ImageLoader imageLoader;
    private final DisplayImageOptions displayOptions;

    private SdkActivityHolder() {
        imageLoader = ImageLoader.getInstance();
        displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
    }

    public static synchronized SdkActivityHolder getInstance() {
        OperateSession session = OperateSession.getInstance();
        if (instance == null && session != null) {
            instance = new SdkActivityHolder();
        }
        return instance;
    }

    public static Context getContext() {
        return OperateSession.getInstance().getContext();
    }

    public static UserInfo getUserInfo() {
        return OperateSession.getInstance().getUserInfo();
    }

    public static DeviceInfo getDeviceInfo() {
        return OperateSession.getInstance().getDeviceInfo();
    }

    /**
     * 话费充值时用户填写的手机号，没有填写时为 null
     */
    public static String getRegisterPhone() {
        String phone = getUserInfo().getPhone();
        return TextUtils.isEmpty(phone) ? null : phone;
    }

    /**
     * 订单带上的手机号：用户填写的优先，否则为账号绑定的手机号
     */
    public static String getPhone() {
        String phone = getRegisterPhone();
        return phone != null ? phone : getUserInfo().getBindedPhone();
    }

    public static ImageLoader getImageLoader() {
        return getInstance().imageLoader;
    }

    public static DisplayImageOptions getDisplayOptions() {
        return getInstance().displayOptions;
    }
}
