// Stand-in for castorflex's SmoothProgressBar (com.github.castorflex.smoothprogressbar, an aar with its own
// resources, bundled by the SDK under cn.m4399.recharge.thirdparty). Callers use only ProgressBar members
// (setProgress, setVisibility), so this is a plain horizontal ProgressBar usable from layouts.
package cn.m4399.recharge.thirdparty.smoothprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SmoothProgressBar extends ProgressBar {

    public SmoothProgressBar(Context context) {
        this(context, null);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        // A plain horizontal bar; the library's bar draws its own animated drawable instead.
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setMax(100);
    }
}
