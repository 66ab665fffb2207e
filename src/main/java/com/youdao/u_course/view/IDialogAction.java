/*
 * Groups two callback interfaces, each of which hands the dismissed or cancelled dialog to its
 * listener.
 */
package com.youdao.u_course.view;

import android.content.DialogInterface;

interface IDialogAction {
    interface DismissListener {
        void onDismiss(DialogInterface dialog);
    }

    interface CancelListener {
        void onCancel(DialogInterface dialog);
    }
}
