/*
 * A DialogFragment that hosts a LoadingDialog and keeps its message in the fragment arguments.
 * newInstance stores the message, onCreateDialog reads it back each time the dialog is built, and
 * setMessage updates both the arguments and any live dialog. A listener set with
 * setDismissListener runs after the fragment's own dismiss handling. isShowing is false until the
 * dialog exists.
 */
package com.youdao.u_course.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class LoadingInfoDialog extends DialogFragment {
    /**
     * The argument key for the message; WXLoginCodeActivity uses it as well when it builds its own
     * arguments bundle.
     */
    public static final String KEY_MSG = "msg";
    private IDialogAction.DismissListener mDismissListener;
    private String mMessage = null;

    public static LoadingInfoDialog newInstance(String message) {
        Bundle args = new Bundle();
        args.putString(KEY_MSG, message);

        LoadingInfoDialog fragment = new LoadingInfoDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Each time the dialog is built, the message is read from the arguments, which setMessage
        // keeps up to date.
        Bundle bundle = getArguments();
        if (bundle != null) {
            // With no arguments, mMessage keeps whatever setMessage last stored, or null, which
            // hides the message view.
            mMessage = bundle.getString(KEY_MSG);
        }

        Context context = getActivity();

        LoadingDialog progressDialog = new LoadingDialog(context);
        progressDialog.setMessage(mMessage);
        return progressDialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Nothing is added on cancel, and no cancel listener is called here.
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // The field is copied to a local, so the null check and the call see the same listener.
        IDialogAction.DismissListener listener = mDismissListener;
        if (listener != null) {
            listener.onDismiss(dialog);
        }
    }

    /**
     * The message is stored for the next build (in the arguments too) and also applied at once if
     * the LoadingDialog already exists.
     */
    public void setMessage(String message) {
        mMessage = message;
        // Without arguments, the new message lives only in the field, and it is lost when the
        // fragment is re-created.
        if (getArguments() != null) {
            getArguments().putString(KEY_MSG, message);
        }

        Dialog dialog = getDialog();
        // Before onCreateDialog runs, getDialog is null, so the message waits in the field and
        // arguments for the next build.
        if (dialog != null && dialog instanceof LoadingDialog) {
            LoadingDialog loadingDialog = (LoadingDialog) dialog;
            loadingDialog.setMessage(mMessage);
        }
    }

    public void setDismissListener(IDialogAction.DismissListener listener) {
        mDismissListener = listener;
    }

    public boolean isShowing() {
        Dialog dialog = getDialog();
        // Before the dialog is created, or after it is torn down, the answer is false rather than
        // an error.
        if (dialog == null) {
            return false;
        }

        return dialog.isShowing();
    }
}
