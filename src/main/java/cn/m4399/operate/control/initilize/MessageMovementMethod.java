/*
 * Link handling for announcement text: on finger lift, a URL span under the touch opens in a
 * WapDialog with the link's text as title; other touches go to LinkMovementMethod.
 */
package cn.m4399.operate.control.initilize;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import cn.m4399.operate.ui.widget.WapDialog;

/**
 * 通告正文的链接点击：网址在 SDK 的网页弹窗中打开，不离开游戏；其余交给 LinkMovementMethod
 */
class MessageMovementMethod extends LinkMovementMethod {
    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Touch coordinates are moved into layout space by removing padding and adding the
            // scroll offset, so scrolled text maps to the right character.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            // Only spans covering the exact character offset count; with several, the first is
            // used.
            URLSpan[] links = buffer.getSpans(off, off, URLSpan.class);
            if (links.length > 0) {
                String title = buffer.subSequence(buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0])).toString();
                new WapDialog(widget.getContext(), links[0].getURL(), title).show();
                // Returning true consumes the tap, so the parent never opens the URL outside the
                // game.
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
