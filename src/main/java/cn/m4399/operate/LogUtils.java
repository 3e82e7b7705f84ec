package cn.m4399.operate;

/**
 * Logger 的另一个名字（HeadInfoView、HintBannerView 使用）。
 */
public class LogUtils {

    public static void debug(String fmt, Object... args) {
        Logger.debug(fmt, args);
    }

    public static void error(String fmt, Object... args) {
        Logger.error(fmt, args);
    }
}
