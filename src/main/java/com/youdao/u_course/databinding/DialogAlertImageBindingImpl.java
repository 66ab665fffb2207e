/*
 * Concrete binding that only forwards its component and root view to DialogAlertImageBinding; each
 * data-binding hook below either does nothing or reports that there is nothing to do.
 */
package com.youdao.u_course.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * The layout declares no variables, so there is nothing to bind.
 */
public class DialogAlertImageBindingImpl extends DialogAlertImageBinding {

    public DialogAlertImageBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Returns false for every id, which tells the binding framework that this layout does not know
     * the variable.
     */
    @Override
    public boolean setVariable(int variableId, Object variable) {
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
        return false;
    }
}
