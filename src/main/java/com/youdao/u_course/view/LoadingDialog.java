/*
 * A loading dialog whose layout is inflated and set in the constructor. It sizes its window to
 * wrap content and cannot be cancelled by touching outside it. setMessage shows the given text, or
 * hides the message view when there is none.
 */
package com.youdao.u_course.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.youdao.u_course.R;

public class LoadingDialog extends AlertDialog {
    private TextView mMessageView;

    public LoadingDialog(@NonNull Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null);
        mMessageView = view.findViewById(R.id.message);
        setContentView(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initWidth();

        setCanceledOnTouchOutside(false);
    }

    protected void initWidth() {
        Window window = getWindow();
        // 获取对话框当前的参数值
        android.view.WindowManager.LayoutParams wl = window.getAttributes();
        // Only the width is changed; the other window attributes stay as they are.
        wl.width = ViewGroup.LayoutParams.WRAP_CONTENT;

        // getAttributes returns the window's own parameter object, so this writes the width into
        // the live attributes.
        window.getAttributes().width = wl.width;
    }

    public void setMessage(String message) {
        // TextUtils.isEmpty is true for null as well as for "", so either one hides the view
        // instead of showing a blank line.
        if (TextUtils.isEmpty(message)) {
            mMessageView.setVisibility(View.GONE);
        } else {
            // The view is made visible again, because an earlier empty message may have hidden it.
            mMessageView.setText(message);
            mMessageView.setVisibility(View.VISIBLE);
        }
    }
}
