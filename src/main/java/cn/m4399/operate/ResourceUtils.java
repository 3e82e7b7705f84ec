/*
 * Resolves resource ids by name and type from the application context saved by init(), and also
 * reads strings and converts dp to pixels. Every typed getter funnels into getResourceId(name,
 * type), which logs a warning and returns 0 when nothing matches. The untyped getResourceId(name)
 * probes the TYPES list in order. init() must run before any lookup, because all lookups read
 * appContext.
 */
package cn.m4399.operate;

import android.content.Context;

/**
 * 按名字查找资源：init(Context) 之后，通过
 * context.getResources().getIdentifier(name, type, context.getPackageName()) 取资源 id。
 * 同一件事在代码里有多个叫法（getId/getViewId/id、getLayoutId/getLayout/layout……），别名都委托给同一个方法。
 */
public class ResourceUtils {

    // 未指定类型时按此顺序查找
    private static final String[] TYPES = {"id", "layout", "drawable", "string", "color", "style", "anim", "dimen"};

    /**
     * Holds the application context rather than the caller's, so keeping it in a static field does
     * not keep an Activity alive.
     */
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** init 时保存的应用 Context，未 init 时为 null */
    static Context getContext() {
        return appContext;
    }

    public static int getResourceId(String name, String type) {
        int id = appContext.getResources().getIdentifier(name, type, appContext.getPackageName());
        // getIdentifier returns 0 when nothing matches, and 0 is never a valid resource id, so
        // callers can test for it.
        if (id == 0) {
            Logger.warn("Resource not found: %s/%s", type, name);
        }
        return id;
    }

    public static int getIdentifier(String name, String type) {
        return getResourceId(name, type);
    }

    /** 未指定类型：依次在 id、layout、drawable…… 中查找第一个存在的 */
    public static int getResourceId(String name) {
        // The first match in TYPES order wins, so a name that exists as both an id and a layout
        // resolves to the id. A name that exists only as a string is found on the fourth probe.
        for (String type : TYPES) {
            int id = appContext.getResources().getIdentifier(name, type, appContext.getPackageName());
            if (id != 0) {
                return id;
            }
        }
        // The warning is logged only after every type has missed.
        Logger.warn("Resource not found: %s", name);
        return 0;
    }

    public static int getResId(String name) {
        return getResourceId(name);
    }

    public static int getId(String name) {
        return getResourceId(name, "id");
    }

    public static int getViewId(String name) {
        return getId(name);
    }

    public static int id(String name) {
        return getId(name);
    }

    public static int getLayoutId(String name) {
        return getResourceId(name, "layout");
    }

    public static int getLayout(String name) {
        return getLayoutId(name);
    }

    public static int layout(String name) {
        return getLayoutId(name);
    }

    public static int getLayoutResId(String name) {
        return getLayoutId(name);
    }

    public static int getStringId(String name) {
        return getResourceId(name, "string");
    }

    public static int stringId(String name) {
        return getStringId(name);
    }

    public static String getString(String name) {
        // A missing string gives id 0, and Context.getString(0) throws Resources.NotFoundException
        // rather than returning a value.
        return appContext.getString(getStringId(name));
    }

    public static String string(String name) {
        return getString(name);
    }

    public static String getText(String name) {
        return getString(name);
    }

    /** 取用作 String.format 模板的字符串 */
    public static String getFormat(String name) {
        return getString(name);
    }

    public static int getDrawableId(String name) {
        return getResourceId(name, "drawable");
    }

    public static int drawable(String name) {
        return getDrawableId(name);
    }

    public static int getColorId(String name) {
        return getResourceId(name, "color");
    }

    public static int color(String name) {
        return getColorId(name);
    }

    public static int getStyleId(String name) {
        return getResourceId(name, "style");
    }

    public static int style(String name) {
        return getStyleId(name);
    }

    public static int styleId(String name) {
        return getStyleId(name);
    }

    public static int getAnimId(String name) {
        return getResourceId(name, "anim");
    }

    public static int dpToPx(float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // plus 0.5 gives 5, where plain truncation would give 4.
        return (int) (dp * appContext.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dip2px(float dp) {
        return dpToPx(dp);
    }
}
