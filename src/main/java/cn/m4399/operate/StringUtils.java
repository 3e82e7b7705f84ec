package cn.m4399.operate;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串工具。同一功能的不同叫法（toInt/parseInt、removeAll/stripMatches、
 * countLength/getDisplayLength、inRange/isInRange、md5/digest）委托给同一实现。
 */
public class StringUtils {

    // String.format 的字符串占位符：%s、%1s、%1$s
    private static final Pattern PLACEHOLDER = Pattern.compile("%(\\d+\\$)?\\d*s");

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static int toInt(String s, int defValue) {
        if (s == null) {
            return defValue;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static int parseInt(String s, int defValue) {
        return toInt(s, defValue);
    }

    /** 小写十六进制的 MD5 摘要（UTF-8） */
    public static String md5(String s) {
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String digest(String s) {
        return md5(s);
    }

    public static CharSequence toHtml(String text) {
        return Html.fromHtml(text == null ? "" : text);
    }

    /** 说明文字：换行转成 <br/> 后按 HTML 显示 */
    public static CharSequence formatText(String text) {
        return toHtml(text == null ? "" : text.replace("\r\n", "<br/>").replace("\n", "<br/>"));
    }

    /** 整串匹配正则 */
    public static boolean matches(String regex, String s) {
        return s != null && Pattern.matches(regex, s);
    }

    /** 去掉所有匹配正则的部分 */
    public static String removeAll(String regex, String s) {
        return s == null ? "" : s.replaceAll(regex, "");
    }

    public static String stripMatches(String regex, String s) {
        return removeAll(regex, s);
    }

    /** 显示长度：非 ASCII 字符（如汉字）算 2，其余算 1 */
    public static int countLength(String s) {
        if (s == null) {
            return 0;
        }
        int length = 0;
        for (int i = 0; i < s.length(); i++) {
            length += s.charAt(i) > 127 ? 2 : 1;
        }
        return length;
    }

    public static int getDisplayLength(String s) {
        return countLength(s);
    }

    /** 例如 "2000-01-02" 按 "-" 拆成 {2000, 1, 2}，非数字段为 0 */
    public static int[] splitToInts(String s, String separator) {
        String[] parts = s.split(Pattern.quote(separator));
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = toInt(parts[i], 0);
        }
        return values;
    }

    public static boolean contains(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    /** open 与 close 之间的子串；没有 close 时取到结尾；没有 open 时返回 null */
    public static String substringBetween(String s, String open, String close) {
        if (s == null) {
            return null;
        }
        int start = s.indexOf(open);
        if (start < 0) {
            return null;
        }
        start += open.length();
        int end = s.indexOf(close, start);
        return end < 0 ? s.substring(start) : s.substring(start, end);
    }

    /**
     * 把 value 填进 template 的第一个 %s 类占位符，并给 value 这一段加上 styles。
     */
    public static SpannableStringBuilder formatStyled(String value, String template, CharacterStyle[] styles) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        Matcher matcher = PLACEHOLDER.matcher(template);
        if (!matcher.find()) {
            return builder.append(template);
        }
        builder.append(template.substring(0, matcher.start()));
        int start = builder.length();
        builder.append(value);
        int end = builder.length();
        builder.append(template.substring(matcher.end()));
        for (CharacterStyle style : styles) {
            builder.setSpan(style, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /**
     * 金额是否落在额度列表内，列表形如 "1-10,20,50-100"（区间含两端，单值须相等）。
     */
    public static boolean inRange(String amount, String ranges) {
        if (isEmpty(ranges)) {
            return false;
        }
        int value = toInt(amount, -1);
        for (String segment : ranges.split(",")) {
            String[] bounds = segment.split("-");
            if (bounds.length == 2) {
                if (value >= toInt(bounds[0], 0) && value <= toInt(bounds[1], 0)) {
                    return true;
                }
            } else if (value == toInt(segment, -2)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInRange(String amount, String ranges) {
        return inRange(amount, ranges);
    }
}
