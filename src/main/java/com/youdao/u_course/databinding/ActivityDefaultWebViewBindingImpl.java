/*
 * Fills ViewDataBinding's contract for a layout with nothing to bind, so every hook does nothing.
 */
package com.youdao.u_course.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout/activity_default_web_view, which its screen reads by id; the layout declares
 * no variables, so there is nothing to bind.
 */
public class ActivityDefaultWebViewBindingImpl extends ViewDataBinding {

    public ActivityDefaultWebViewBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 0 is the number of observable fields this binding watches.
        super(bindingComponent, root, 0);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returning false tells callers the variable id is not part of this layout.
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        // Always false, so executePendingBindings has nothing to run.
        return false;
    }
}
