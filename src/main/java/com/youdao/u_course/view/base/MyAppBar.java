/*
 * Stacks children vertically below a spacer view kept at index 0. The spacer's height follows the
 * top system window inset, so content starts below the status bar. Insets arrive through
 * onApplyWindowInsets on API 20 and above and through fitSystemWindows on API 19 and below. Either
 * path resizes the spacer and asks the parent to lay out again.
 */
package com.youdao.u_course.view.base;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

/**
 * Vertical bar that inserts a status-bar-sized view on top, sized from the window insets.
 */
public class MyAppBar extends LinearLayout {

    private View statusBar;

    public MyAppBar(Context context) {
        this(context, null);
    }

    public MyAppBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyAppBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.VERTICAL);
        addView(getStatusView(), 0);
    }

    private View getStatusView() {
        if (statusBar == null) {
            statusBar = new View(getContext());
            // Shares the bar's background drawable as it is at construction; a later setBackground
            // on the bar is not mirrored.
            statusBar.setBackground(getBackground());
            statusBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        }
        return statusBar;
    }


    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        if (statusBar != null) {
            boolean hidden_status_bar = (MyAppBar.this.getWindowSystemUiVisibility() & SYSTEM_UI_FLAG_FULLSCREEN) != 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                // The height is 0 while the window has SYSTEM_UI_FLAG_FULLSCREEN, and the top
                // inset otherwise; a 72 px inset, for example, gives a 72 px spacer.
                statusBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, hidden_status_bar ? 0 : insets.getSystemWindowInsetTop()));
                getParent().requestLayout();
            }
        }
        return super.onApplyWindowInsets(insets);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT && statusBar != null) {
            statusBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, insets.top));
            getParent().requestLayout();
            // Returning true marks the insets as consumed by this bar.
            return true;
        } else {
            return super.fitSystemWindows(insets);
        }
    }
}
