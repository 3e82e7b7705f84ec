/*
 * Same bold-toggle span as TipClickableSpan, except that it re-renders through an AntiAuthDialog.
 * For that reason the parent's dialog is passed as null, and this render override is the one used.
 */
package cn.m4399.operate.ui.widget;

import android.text.SpannableString;
import android.widget.TextView;

/**
 * 防沉迷实名页提示中的示例文字，行为同 TipClickableSpan，经 AntiAuthDialog 重新渲染
 */
class LinkClickSpan extends TipClickableSpan {
    private final AntiAuthDialog authDialog;

    LinkClickSpan(AntiAuthDialog dialog, String linkText, SpannableString spannable,
                  int start, int end, String textBefore) {
        super(null, linkText, spannable, start, end, textBefore);
        this.authDialog = dialog;
    }

    @Override
    void render(TextView view) {
        authDialog.setTextWithSpan(view, textBefore, spannable);
    }
}
