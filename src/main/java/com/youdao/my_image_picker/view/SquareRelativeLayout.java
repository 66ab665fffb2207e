/*
 * Relative layout whose height is measured from its width spec, for square grid cells.
 */
package com.youdao.my_image_picker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {
    public SquareRelativeLayout(Context context) {
        this(context, null);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The width spec is passed for both dimensions, so an exact 120 px width yields 120 px height
     * and the given height spec is ignored.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //保证高度和宽度是一致的
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
