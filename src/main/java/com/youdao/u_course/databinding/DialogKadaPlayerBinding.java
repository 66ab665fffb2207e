/*
 * Holds the player dialog's web view and loading overlay, each looked up once by id from the
 * inflated root.
 */
package com.youdao.u_course.databinding;

import android.view.View;
import android.webkit.WebView;

import androidx.databinding.ViewDataBinding;

import com.youdao.u_course.R;

/**
 * Binding of layout/dialog_kada_player, as the data-binding compiler would generate it: the views
 * the code uses, found by id.
 */
public abstract class DialogKadaPlayerBinding extends ViewDataBinding {
    public final WebView webView;
    public final View loadingLayout;

    protected DialogKadaPlayerBinding(Object bindingComponent, View root) {
        // No observed local fields; a field is null if the root lacks its id.
        super(bindingComponent, root, 0);
        this.webView = root.findViewById(R.id.webView);
        this.loadingLayout = root.findViewById(R.id.loadingLayout);
    }
}
