/*
 * A fixed-size alert dialog fragment with a title, a content line and one button, marked with the
 * autosize library's CancelAdapt interface. Each setter stores its value and also writes it into
 * the bound views when the binding exists. initViews copies the stored values in once onCreateView
 * inflates the layout, so setters work both before and after show. onStart sizes the window to 317
 * by 188 scaled dip, centres it, blocks cancelling by outside touch and installs a back-key filter
 * driven by backKeyEnable. onConfigurationChanged re-applies the size.
 */
package com.youdao.u_course.view;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;

import com.youdao.my_image_picker.utils.UIUtils;
import com.youdao.u_course.R;
import com.youdao.u_course.databinding.DialogAlertImageBinding;

import me.jessyan.autosize.internal.CancelAdapt;

public class MyAlertDialog extends DialogFragment implements CancelAdapt {
    /**
     * Null until onCreateView runs; the setters check it to decide whether to update live views.
     */
    private DialogAlertImageBinding dataBinding;
    private String title, content, buttonText;
    /**
     * When false, back-key events are consumed, so back cannot close the dialog.
     */
    private Boolean backKeyEnable = true;
    private View.OnClickListener onClickButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is read when the dialog is built, which happens before onCreateView.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Transparent_Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // By the time this runs, the dialog is already built, so getDialog is non-null when the
        // fragment is shown as a dialog.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Fully transparent, so only the layout's own background shows.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // container is passed only for layout parameters; false leaves attaching to the fragment
        // machinery.
        dataBinding = DataBindingUtil.inflate(inflater, R.layout.dialog_alert_image, container, false);
        initViews();
        return dataBinding.getRoot();
    }

    private void initViews() {
        // A null listener simply leaves the button without a click handler.
        dataBinding.dialogButton.setOnClickListener(onClickButton);
        // Null fields keep the layout's default text, whereas the setters pass null straight
        // through to setText.
        if (title != null) dataBinding.titleView.setText(title);
        if (content != null) dataBinding.contentView.setText(content);
        if (buttonText != null) dataBinding.dialogButtonText.setText(buttonText);
    }

    public Boolean getBackKeyEnable() {
        return backKeyEnable;
    }

    public void setBackKeyEnable(Boolean backKeyEnable) {
        // Read on each key event, so a change takes effect at once, even while the dialog is
        // showing.
        this.backKeyEnable = backKeyEnable;
    }

    public void setTitle(String title) {
        this.title = title;
        if (dataBinding != null)
            dataBinding.titleView.setText(title);
    }

    public void setContent(String content) {
        this.content = content;
        if (dataBinding != null)
            dataBinding.contentView.setText(content);
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
        if (dataBinding != null)
            dataBinding.dialogButtonText.setText(buttonText);
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getButtonText() {
        return buttonText;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Runs on every start, so the size, gravity, touch and key settings are set again each
            // time the dialog becomes visible.
            getDialog().getWindow().setLayout(UIUtils.resizeDip2px(317, getActivity()), UIUtils.resizeDip2px(188, getActivity()));
            getDialog().getWindow().setGravity(Gravity.CENTER);
            getDialog().setCanceledOnTouchOutside(false);
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Returning true marks the back event as handled, so the dialog stays open
                        // when backKeyEnable is false. Both the down and the up events reach this
                        // check.
                        return !backKeyEnable;
                    }
                    // Other keys go on to normal dialog handling.
                    return false;
                }
            });
        }
    }
    public void setOnClickButtonListener(View.OnClickListener onClickListener) {
        this.onClickButton = onClickListener;
        // If the view already exists, the listener is swapped on the live button; otherwise
        // initViews applies it later.
        if (dataBinding != null)
            dataBinding.dialogButton.setOnClickListener(onClickButton);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Only the size is set again here; gravity and the key listener remain from onStart.
            getDialog().getWindow().setLayout(UIUtils.resizeDip2px(317, getActivity()), UIUtils.resizeDip2px(188, getActivity()));
        }
    }
}
