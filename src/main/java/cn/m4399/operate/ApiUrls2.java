package cn.m4399.operate;

/**
 * 客户端配置类接口，同样建在 ApiUrls 的根地址上。
 */
public final class ApiUrls2 {
    /** 按窗口 key 取提示信息（未成年提示等） */
    public static final String CLIENT_DEVICE_GETDEVICELIST = ApiUrls.BASE_URL + "openapiv2/client-device-getDeviceList.html";
    /** 功能开关 */
    public static final String FUNC_SWITCH = ApiUrls.BASE_URL + "openapiv2/client-funcSwitch.html";

    private ApiUrls2() {
    }
}
