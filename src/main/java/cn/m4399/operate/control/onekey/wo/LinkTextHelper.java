/*
 * Turns a plain string into clickable text on one TextView. Callers wrap each phrase and its click
 * listener in a LinkTarget, then setLinkText puts a span over each phrase and installs
 * LinkMovementMethod so taps reach those spans. Each span is drawn without underline, in the
 * colour TextViewUtil.linkColor gives for the bound TextView.
 */
package cn.m4399.operate.control.onekey.wo;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.TextViewUtil;

class LinkTextHelper {
    private final TextView textView;

    LinkTextHelper(TextView tv) {
        textView = tv;
    }

    static class LinkTarget {
        String text;
        View.OnClickListener listener;

        LinkTarget(String text, View.OnClickListener listener) {
            this.text = text;
            this.listener = listener;
        }
    }

    /**
     * 将 aTag 添加到文本中，等待通过 {@link #setLinkText(String, LinkTarget...)} 显示到 TextView 上。
     *
     * @param text 文本内容
     * @return 可拼接的 aTag
     */
    static LinkTarget createLinkTarget(String text, View.OnClickListener listener) {
        return new LinkTarget(text, listener);
    }

    private SpannableStringBuilder buildSpannableText(String text, LinkTarget... targets) {
        SpannableStringBuilder sp;
        try {
            sp = new SpannableStringBuilder(text);
            for (LinkTarget target : targets) {
                // Only the first match of each phrase is linked. If a phrase is absent, indexOf
                // gives -1 and setSpan throws, so the catch below falls back to the whole text
                // with no links at all, dropping any spans already set for earlier targets.
                int pos = text.indexOf(target.text);
                sp.setSpan(createClickableSpan(target.listener),
                        pos, pos + target.text.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sp = new SpannableStringBuilder(text);
        }
        return sp;
    }

    /**
     * 将仅由 {@link #createLinkTarget(String, View.OnClickListener)} 创建的 LinkTarget 有效，
     * 配合创建的 LinkTarget 将 text 显示到 TextView 上。
     *
     * @param text    文本内容
     * @param targets 由 {@link #createLinkTarget(String, View.OnClickListener)} 创建的 LinkTarget
     */
    void setLinkText(String text, LinkTarget... targets) {
        textView.setText(buildSpannableText(text, targets));
        // Without LinkMovementMethod the ClickableSpans would be drawn but never receive taps. The
        // transparent highlight hides the selection colour that a pressed link would otherwise
        // show.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.TRANSPARENT);
    }

    private ClickableSpan createClickableSpan(final View.OnClickListener listener) {
        return new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                listener.onClick(widget);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setUnderlineText(false);
                ds.setColor(TextViewUtil.linkColor(textView));
            }
        };
    }
}
