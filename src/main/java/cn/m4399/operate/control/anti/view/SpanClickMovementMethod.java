/*
 * Movement method that turns taps on ClickableSpan text into clicks. getInstance hands out one
 * shared instance, and onTouchEvent maps the touch point to a character offset and fires the span
 * found there.
 */
package cn.m4399.operate.control.anti.view;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.BaseMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class SpanClickMovementMethod extends BaseMovementMethod {
	private static SpanClickMovementMethod instance;

	private SpanClickMovementMethod() {
	}

	public static SpanClickMovementMethod getInstance() {
		if (instance == null) {
			synchronized (SpanClickMovementMethod.class) {
				if (instance == null) {
					instance = new SpanClickMovementMethod();
				}
			}
		}
		return instance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		int action = event.getAction();

		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getX();
			int y = (int) event.getY();

			// Padding is removed and scroll is added so the point is in layout coordinates. For
			// example, a tap at x=50 with 10px of left padding and no scroll looks up layout x 40.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			ClickableSpan[] spans = buffer.getSpans(off, off, ClickableSpan.class);

			// DOWN is looked up too, but only UP clicks, and only the first span at that offset.
			if (spans.length != 0 && action == MotionEvent.ACTION_UP)
				spans[0].onClick(widget);
		}

		// super is never called, so BaseMovementMethod's own touch handling never runs and every
		// event counts as handled.
		return true;
	}

}
