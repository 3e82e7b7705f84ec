/*
 * Clickable span over start..end of a tip text. Each click toggles a bold StyleSpan and then asks
 * the dialog to re-render the text together with textBefore. The default link underline is turned
 * off. spannable and textBefore are package-visible so LinkClickSpan can render through a
 * different dialog.
 */
package cn.m4399.operate.ui.widget;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

/**
 * 提示文本中的可点击文字（linkText 所在的 start..end 区间）：点击切换加粗强调，并重新渲染提示文本
 */
class TipClickableSpan extends ClickableSpan {
    private final NameAuthenticationDialog dialog;
    final SpannableString spannable;
    final String textBefore;
    private final int start;
    private final int end;
    private StyleSpan emphasis;

    TipClickableSpan(NameAuthenticationDialog dialog, String linkText, SpannableString spannable,
                     int start, int end, String textBefore) {
        this.dialog = dialog;
        this.spannable = spannable;
        this.start = start;
        this.end = end;
        this.textBefore = textBefore;
    }

    @Override
    public void onClick(@NonNull View widget) {
        // The current StyleSpan is kept so that the next click removes exactly the span the
        // previous click added; clicks alternate between bold on and bold off.
        if (emphasis == null) {
            emphasis = new StyleSpan(Typeface.BOLD);
            spannable.setSpan(emphasis, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            spannable.removeSpan(emphasis);
            emphasis = null;
        }
        render((TextView) widget);
    }

    void render(TextView view) {
        dialog.setTextWithSpan(view, textBefore, spannable);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
