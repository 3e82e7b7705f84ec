// Stand-in for android.support.v4.widget.NestedScrollView (support library 22.1+), which the
// served support-v4 r7 does not have: a FrameLayout-based vertical scroll container.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 纵向滚动容器（ScrollView 本身即是只容纳一个子视图的 FrameLayout）
 */
public class NestedScrollView extends ScrollView {
    /**
     * Extends ScrollView, unlike the support class, which extends FrameLayout and adds nested
     * scrolling.
     */
    public NestedScrollView(Context context) {
        super(context);
    }

    public NestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
