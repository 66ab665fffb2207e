/*
 * Text view that swaps in a font loaded from the app's assets while keeping the style the view
 * already had.
 */
package com.youdao.u_course;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MyTextView extends AppCompatTextView {

    public MyTextView(Context context) {
        this(context,null);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        AssetManager mgr = context.getAssets();
        // The font is loaded again for every instance, and a missing asset file makes
        // createFromAsset throw, which fails view creation.
        Typeface tf = Typeface.createFromAsset(mgr, "fonts/FangZheng_regular.TTF");
        // The prior typeface still carries bold or italic set by XML attributes in the super
        // constructor, so its style is reapplied.
        Typeface oldTf = this.getTypeface();
        if (oldTf != null) {
            this.setTypeface(tf, oldTf.getStyle());
        } else {
            this.setTypeface(tf);
        }
    }
}
