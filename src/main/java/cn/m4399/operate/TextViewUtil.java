package cn.m4399.operate;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * 读取 TextView 的显示属性。
 */
public class TextViewUtil {

    /** 字体样式（Typeface.NORMAL/BOLD/ITALIC/BOLD_ITALIC） */
    public static int getStyle(TextView textView) {
        Typeface typeface = textView.getTypeface();
        return typeface == null ? Typeface.NORMAL : typeface.getStyle();
    }

    /** 链接颜色 */
    public static int linkColor(TextView textView) {
        return textView.getLinkTextColors().getDefaultColor();
    }
}
