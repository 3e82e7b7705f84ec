package cn.m4399.operate;

/**
 * ResourceUtils 的另一个名字（HeadInfoView、LimitEditText 使用）。
 */
public class ResUtils {

    public static String getString(String name) {
        return ResourceUtils.getString(name);
    }

    public static int getId(String name) {
        return ResourceUtils.getId(name);
    }

    public static int getLayout(String name) {
        return ResourceUtils.getLayoutId(name);
    }

    public static int getDrawable(String name) {
        return ResourceUtils.getDrawableId(name);
    }
}
