/*
 * Reports a click on the item at a position, with its view.
 */
package com.youdao.my_image_picker.listener;

import android.view.View;

public interface OnItemClickListener {
    void onClick(int position, View view);
}
