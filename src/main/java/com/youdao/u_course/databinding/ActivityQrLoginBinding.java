/*
 * Gives the QR login screen typed access to its title, tips text, button, image and loading
 * overlay.
 */
package com.youdao.u_course.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.youdao.u_course.R;

/**
 * Binding of layout/activity_qr_login, as the data-binding compiler would generate it: the views
 * the code uses, found by id.
 */
public abstract class ActivityQrLoginBinding extends ViewDataBinding {
    public final TextView titleView;
    public final TextView tipsView;
    public final TextView buttonView;
    public final ImageView imageView;
    public final View loadingLayout;

    protected ActivityQrLoginBinding(Object bindingComponent, View root) {
        // With 0 observable fields, these views are looked up only once, when the binding is
        // built.
        super(bindingComponent, root, 0);
        // Each lookup yields null if the inflated layout lacks that id; since the fields are
        // final, a binding built on the wrong root keeps those nulls.
        this.titleView = root.findViewById(R.id.titleView);
        this.tipsView = root.findViewById(R.id.tipsView);
        this.buttonView = root.findViewById(R.id.buttonView);
        this.imageView = root.findViewById(R.id.imageView);
        this.loadingLayout = root.findViewById(R.id.loadingLayout);
    }
}
