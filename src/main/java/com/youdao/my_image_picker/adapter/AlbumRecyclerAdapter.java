/*
 * Shows media folders as rows, each with a rounded cover thumbnail, the folder name and the number
 * of media files in it. setMediaFolders swaps in a new list and picks how the rows are refreshed.
 * Clicks go to an optional listener with the row's current position and view.
 */
package com.youdao.my_image_picker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.youdao.my_image_picker.listener.OnItemClickListener;
import com.youdao.my_image_picker.media.MediaFolder;
import com.youdao.my_image_picker.utils.UIUtils;
import com.youdao.u_course.R;

import java.util.List;

public class AlbumRecyclerAdapter extends RecyclerView.Adapter<AlbumViewHolder> {

    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    private Context context;

    public AlbumRecyclerAdapter(Context context) {
        this.context = context;
    }

    /**
     * Stays null until setMediaFolders is first called; getItemCount reports 0 while it is null.
     */
    private List<? extends MediaFolder> folders;

    public void setMediaFolders(List<? extends MediaFolder> folders) {
        // A diff is only computed when some rows were already shown; with a null or empty old list
        // there is nothing to animate, so a full refresh is used.
        if (null != this.folders && !this.folders.isEmpty()) {
            // The old list is kept before the field is replaced, so the callback compares the old
            // rows with the parameter (the new list) rather than reading the field.
            List<? extends MediaFolder> oldFolders = this.folders;
            this.folders = folders;
            DiffUtil.Callback diffCallBack = new DiffUtil.Callback() {

                @Override
                public int getOldListSize() {
                    return oldFolders.size();
                }

                @Override
                public int getNewListSize() {
                    return folders.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    // Rows are matched by folder id, so a folder whose name or contents changed is
                    // updated in place rather than removed and inserted again.
                    return oldFolders.get(oldItemPosition).getFolderId() == folders.get(newItemPosition).getFolderId();
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    MediaFolder oldFolder = oldFolders.get(oldItemPosition);
                    MediaFolder newFolder = folders.get(newItemPosition);
                    // A matched row is rebound when its name or its update token differs from the
                    // old one.
                    return oldFolder.getFolderName().equals(newFolder.getFolderName())
                            && oldFolder.getUpdateToken() == newFolder.getUpdateToken();
                }
            };
            // Move detection is on, so a folder that only changed position is dispatched as a
            // move.
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallBack, true);
            diffResult.dispatchUpdatesTo(this);

        } else {
            this.folders = folders;
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public AlbumViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated against the parent for its layout params but not attached;
        // RecyclerView attaches it itself.
        return new AlbumViewHolder(LayoutInflater.from(context).inflate(R.layout.item_album_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AlbumViewHolder holder, int position) {
        MediaFolder folder = folders.get(position);

        // The cover is center-cropped first and then given 12dp corners converted to pixels, so
        // the rounding applies to the cropped frame.
        Glide.with(context)
                .load(folder.getFolderCover().getUri())
                .transform(new CenterCrop(), new RoundedCorners(UIUtils.dip2px(12)))
                .into(holder.coverImage);

        holder.nameText.setText(folder.getFolderName());
        holder.itemView.setOnClickListener(view -> {
            // A reload can move the row without binding it again, so its position is read now.
            int current = holder.getBindingAdapterPosition();
            if (null != listener && current != RecyclerView.NO_POSITION) {
                listener.onClick(current, holder.itemView);
            }
        });

        // The count is turned into a String first, because setText(int) would treat the number as
        // a resource id.
        holder.imageCount.setText(folder.getMediaFiles().size() + "");
    }

    @Override
    public int getItemCount() {
        return folders != null ? folders.size() : 0;
    }
}
