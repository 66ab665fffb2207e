/*
 * Gives its screen typed access to the web view and loading overlay of the kada web view layout.
 */
package com.youdao.u_course.databinding;

import android.view.View;
import android.webkit.WebView;

import androidx.databinding.ViewDataBinding;

import com.youdao.u_course.R;

/**
 * Binding of layout/activity_kada_web_view, as the data-binding compiler would generate it: the views
 * the code uses, found by id.
 */
public abstract class ActivityKadaWebViewBinding extends ViewDataBinding {
    public final WebView webView;
    public final View loadingLayout;

    protected ActivityKadaWebViewBinding(Object bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // findViewById returns null when the id is absent from the inflated root, which leaves the
        // field null.
        this.webView = root.findViewById(R.id.web_view);
        this.loadingLayout = root.findViewById(R.id.loading_layout);
    }
}
