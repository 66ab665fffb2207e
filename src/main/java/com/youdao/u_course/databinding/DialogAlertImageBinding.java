/*
 * Holds direct references to the alert dialog's views, so callers need no lookups of their own.
 * Each reference is resolved once, when the binding is built from the inflated root.
 */
package com.youdao.u_course.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.youdao.u_course.R;

/**
 * Binding of layout/dialog_alert_image, as the data-binding compiler would generate it: the views
 * the code uses, found by id.
 */
public abstract class DialogAlertImageBinding extends ViewDataBinding {
    public final View dialogButton;
    public final TextView dialogButtonText;
    public final TextView titleView;
    public final TextView contentView;

    protected DialogAlertImageBinding(Object bindingComponent, View root) {
        // The 0 is the count of observed local fields, so nothing in this layout is tracked for
        // changes.
        super(bindingComponent, root, 0);
        // findViewById returns null when the root has no view with that id, so each field is null
        // in that case.
        this.dialogButton = root.findViewById(R.id.dialogButton);
        this.dialogButtonText = root.findViewById(R.id.dialogButtonText);
        this.titleView = root.findViewById(R.id.titleView);
        this.contentView = root.findViewById(R.id.contentView);
    }
}
