/*
 * One picker grid cell, made of a thumbnail, a checkbox with its background, a checked mask, a
 * not-checkable mask and an index label. A tap on the checkbox flips the local flag and reports
 * the new value to the listener. The adapter then redraws the cell through setChecked and
 * setCanChecked from the shared selection.
 */
package com.youdao.my_image_picker.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.youdao.my_image_picker.view.SquareImageView;
import com.youdao.u_course.R;

class MediaViewHolder extends RecyclerView.ViewHolder {

    public SquareImageView imageView;

    private View maskViewChecked;
    private View maskViewNotCheck;

    /// 选中
    private View checkBox;
    private View checkBoxBackground;

    private boolean checked;
    /**
     * Starts true, so a new cell shows no not-checkable mask until told otherwise.
     */
    private boolean canChecked = true;

    public TextView indexText;

    private onCheckedChangeListener listener;

    public MediaViewHolder(View view) {
        super(view);
        imageView = view.findViewById(R.id.item_image_view);
        maskViewChecked = view.findViewById(R.id.item_image_mask_checked);
        maskViewNotCheck = view.findViewById(R.id.item_image_not_check);
        checkBox = view.findViewById(R.id.item_check_box);
        checkBoxBackground = view.findViewById(R.id.item_check_box_back);
        indexText = view.findViewById(R.id.item_index_text);

        // The flag is flipped before the listener runs, so the listener receives the state the
        // user asked for.
        checkBox.setOnClickListener(v -> {
            checked = !checked;
            if (null != listener) {
                listener.onChange(checked);
            }
        });
    }

    void setChecked(boolean isChecked) {
        this.checked = isChecked;
        if (isChecked) {
            checkBoxBackground.setBackground(imageView.getResources().getDrawable(R.drawable.image_checked_back));
            maskViewChecked.setVisibility(View.VISIBLE);
        } else {
            checkBoxBackground.setBackground(imageView.getResources().getDrawable(R.drawable.image_unchecked_back));
            maskViewChecked.setVisibility(View.GONE);
        }
    }

    void setCanChecked(boolean canChecked) {
        this.canChecked = canChecked;
        // A checked cell never shows the not-checkable mask, even when checking is disabled.
        if (canChecked || checked) {
            maskViewNotCheck.setVisibility(View.GONE);
        } else {
            maskViewNotCheck.setVisibility(View.VISIBLE);
        }
    }

    void setOnCheckedChangeListener(onCheckedChangeListener listener) {
        this.listener = listener;
    }


    /**
     * Read by the adapter's click handler to drop clicks on masked cells.
     */
    public boolean canChecked() {
        return canChecked;
    }

    interface onCheckedChangeListener {
        void onChange(boolean isChecked);
    }


}
