/*
 * Holds the cover image, name and count views of one album row. They are looked up by id once,
 * when the row is inflated, so binding does not search the layout again.
 */
package com.youdao.my_image_picker.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.youdao.u_course.R;

class AlbumViewHolder extends RecyclerView.ViewHolder {
    public ImageView coverImage;
    public TextView nameText;
    public TextView imageCount;

    public AlbumViewHolder(View view) {
        super(view);
        coverImage = view.findViewById(R.id.popup_item_cover);
        nameText = view.findViewById(R.id.popup_item_name);
        imageCount = view.findViewById(R.id.popup_item_image_count);
    }

}
