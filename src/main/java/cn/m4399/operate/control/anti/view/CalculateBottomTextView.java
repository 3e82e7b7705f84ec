/*
 * Trims the empty strip that a maxLines-limited TextView leaves below its last shown line.
 * onMeasure lets TextView measure as usual, then subtracts the gap from calculateBottomGap. That
 * method reads line bounds into two Rect fields, which every constructor allocates so that
 * measuring allocates nothing.
 */
package cn.m4399.operate.control.anti.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

public class CalculateBottomTextView extends TextView {

	private Rect lastVisibleLineRect;
	private Rect lastLineRect;

	// Space left under the descent of the last visible line when maxLines cuts the text
	private int calculateBottomGap() {
		// getMaxLines exists only from API 16, so older devices get no trimming.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			return 0;

		int gap = 0;
		if (getLineCount() > 0) {
			int lastVisibleLineDescent;
			int lastVisibleLineBottom;
			int maxLines = Math.min(getMaxLines(), getLineCount());
			int lastVisibleLineIndex = maxLines - 1;
			int lastLineIndex = getLineCount() - 1;

			if (lastVisibleLineIndex >= 0) {
				Layout layout = getLayout();
				// getLineBounds fills the rect and returns the line's baseline, so the gap below
				// is the rect bottom minus the baseline minus the font descent.
				lastVisibleLineBottom = getLineBounds(lastVisibleLineIndex, lastVisibleLineRect);
				lastVisibleLineDescent = layout.getPaint().getFontMetricsInt().descent;

				getLineBounds(lastLineIndex, lastLineRect);
				int layoutHeight = layout.getHeight();
				int boundsVisibleHeight = lastLineRect.bottom - lastVisibleLineRect.bottom;
				int viewHeight = getMeasuredHeight();
				// The gap applies only when the measured height equals the layout height minus the
				// hidden lines. For example, five 20px lines with maxLines 3 give 100 - (100 - 60)
				// = 60, and a measured height of 60 trims the view.
				int estimatedViewHeight = layoutHeight - boundsVisibleHeight;
				if (viewHeight == estimatedViewHeight)
					gap = lastVisibleLineRect.bottom - (lastVisibleLineBottom + lastVisibleLineDescent);
			}
		}
		return gap;
	}

	private void initRects() {
		lastVisibleLineRect = new Rect();
		lastLineRect = new Rect();
	}

	public CalculateBottomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initRects();
	}

	public CalculateBottomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initRects();
	}

	public CalculateBottomTextView(Context context) {
		super(context);
		initRects();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int bottomGap = calculateBottomGap();
		setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() - bottomGap);
	}

}
