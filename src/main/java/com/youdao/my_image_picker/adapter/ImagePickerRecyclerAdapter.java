/*
 * Shows images and videos in a grid where the user can tick up to maxCount items. Selection lives
 * in the shared list from the MediaManager singleton. On each bind a row reads that list for its
 * checked state, its 1-based order number, and whether it may still be ticked. Ticking or
 * unticking edits the list, refreshes either the touched rows or every row when the limit is
 * crossed, and then tells the listener. setMediaFiles diffs a new list against the old one by URI
 * and selection.
 */
package com.youdao.my_image_picker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.youdao.my_image_picker.MediaManager;
import com.youdao.my_image_picker.listener.MediaItemListener;
import com.youdao.my_image_picker.media.MediaFile;
import com.youdao.my_image_picker.media.VideoInfo;
import com.youdao.u_course.R;

import java.util.List;

public class ImagePickerRecyclerAdapter extends RecyclerView.Adapter<MediaViewHolder> {

    private Context context;
    private List<? extends MediaFile> mediaFiles;
    private MediaItemListener mediaItemListener;
    /**
     * Selection limit: once this many items are selected, unchecked rows are masked as not
     * checkable and their clicks are ignored.
     */
    private int maxCount;

    public ImagePickerRecyclerAdapter(Context context, int maxCount) {
        this.context = context;
        this.maxCount = maxCount;
    }

    public void setMediaFiles(List<MediaFile> list) {
        if (null != mediaFiles && !mediaFiles.isEmpty()) {
            List<? extends MediaFile> oldMediaFiles = mediaFiles;
            mediaFiles = list;

            // Move detection is on, so items that only changed order are dispatched as moves.
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return oldMediaFiles.size();
                }

                @Override
                public int getNewListSize() {
                    return list.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    // Two entries are the same item when their URIs have the same string form.
                    return oldMediaFiles.get(oldItemPosition).getUri().toString()
                            .equals(list.get(newItemPosition).getUri().toString());
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    // Both the old and new object are looked up in the same current selection
                    // list, so a row is redrawn only when one of the two counts as selected and
                    // the other does not.
                    List<MediaFile> selected = MediaManager.getInstance().getSelectedMediaList();
                    boolean oldSelected = selected.contains(oldMediaFiles.get(oldItemPosition));
                    boolean newSelected = selected.contains(list.get(newItemPosition));

                    return oldMediaFiles.get(oldItemPosition).getUri().toString()
                            .equals(list.get(newItemPosition).getUri().toString()) && oldSelected == newSelected;
                }
            }, true);
            result.dispatchUpdatesTo(this);

        } else {
            mediaFiles = list;
            notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(MediaItemListener mediaItemListener) {
        this.mediaItemListener = mediaItemListener;
    }

    @NonNull
    @Override
    public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        MediaViewHolder holder = null;
        // viewType is the MediaType index returned by getItemViewType, mapped back to pick the
        // image or video layout.
        MediaFile.MediaType type = MediaFile.MediaType.typeOf(viewType);
        switch (type) {
            case Image: {
                holder = new ImageViewHolder(LayoutInflater.from(context).
                        inflate(R.layout.item_recyclerview_image, parent, false));

                break;
            }
            case Video: {
                holder = new VideoViewHolder(LayoutInflater.from(context).
                        inflate(R.layout.item_recyclerview_video, parent, false));
                break;
            }
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        MediaFile.MediaType type = mediaFiles.get(position).getMediaType();
        // A file with no media type falls back to the image layout.
        if (null != type) {
            return type.index;
        }

        return MediaFile.MediaType.Image.index;
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        MediaFile mediaFile = mediaFiles.get(position);
        // Duration text is filled only when both the holder is a video holder and the file carries
        // video info.
        if (holder instanceof VideoViewHolder && mediaFile instanceof VideoInfo) {
            VideoInfo videoInfo = (VideoInfo) mediaFile;
            VideoViewHolder videoHolder = (VideoViewHolder) holder;
            String duration = getDurationText(videoInfo.getDuration());
            videoHolder.durationTextView.setText(duration);
        }

        // Images and videos alike get a thumbnail loaded from the file path.
        Glide.with(context).load(mediaFile.getPath())
                .centerCrop()
                .into(holder.imageView);

        List<MediaFile> selectedList = MediaManager.getInstance().getSelectedMediaList();

        // even videoInfo can be checked
        holder.setCanChecked(true);

        // A checked row shows its 1-based place in the selection; for example, the third item
        // selected shows "3". Unchecked rows lose checkability only once the selection has reached
        // maxCount.
        if (selectedList.contains(mediaFile)) {
            holder.setChecked(true);
            holder.indexText.setText(selectedList.indexOf(mediaFile) + 1 + "");
        } else {
            holder.setChecked(false);
            holder.indexText.setText("");
            holder.setCanChecked(selectedList.size() < maxCount);
        }

        // A new listener is set on every bind, capturing this row's file and the shared selection
        // list, so a reused holder never acts on its previous file.
        holder.setOnCheckedChangeListener(isChecked -> {
            // A reload can move the row without binding it again, so its position is read now.
            int current = holder.getBindingAdapterPosition();
            if (current == RecyclerView.NO_POSITION) {
                return;
            }
            if (isChecked) {
                int preSize = selectedList.size();
                // At the limit, a toast naming maxCount is shown and the selection is left
                // unchanged.
                if (preSize >= maxCount) {
                    Toast.makeText(context, String.format("你最多只能选择%d个图片", maxCount), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!selectedList.contains(mediaFile)) {
                    selectedList.add(mediaFile);
                    // Reaching the limit masks every unchecked row, so all rows are rebound; below
                    // it only this row changes.
                    if (selectedList.size() >= maxCount) {
                        notifyDataSetChanged();
                    } else {
                        notifyItemChanged(current);
                    }

                    if (null != mediaItemListener) {
                        mediaItemListener.onItemCheck(current, true);
                    }
                }
            } else {
                int preSize = selectedList.size();
                selectedList.remove(mediaFile);
                // Dropping below the limit makes every unchecked row checkable again, so all rows
                // are rebound. Otherwise each still-selected row is rebound so its number is
                // recomputed; for example, removing the first of three turns "2" and "3" into "1"
                // and "2".
                if (preSize >= maxCount) {
                    notifyDataSetChanged();
                } else {
                    notifyItemChanged(current);
                    // 因为删除了，所以下面状态也有变更
                    for (int i = 0; i < selectedList.size(); i++) {
                        MediaFile selected = selectedList.get(i);
                        // indexOf returns -1 for a selected file that is not in the list currently
                        // shown, and such files are skipped.
                        int index = mediaFiles.indexOf(selected);
                        if (index >= 0) {
                            notifyItemChanged(index);
                        }
                    }
                }
                if (null != mediaItemListener) {
                    mediaItemListener.onItemCheck(current, false);
                }
            }
        });

        holder.itemView.setOnClickListener(view -> {
            int current = holder.getBindingAdapterPosition();
            if (null != mediaItemListener && current != RecyclerView.NO_POSITION) {
                // Clicks on a row masked as not checkable are dropped before reaching the
                // listener.
                if (!holder.canChecked()) {
                    return;
                }
                mediaItemListener.onItemClick(holder.itemView, current, mediaFiles.get(current));
            }
        });
    }

    /**
     * Takes milliseconds and gives minutes:seconds. For example, 75000 gives "1:15" and 65000
     * "1:05". Anything under 1000 ms gives "0:01" instead of "0:00".
     */
    private String getDurationText(long duration) {
        // Integer division drops the milliseconds, so 1999 ms counts as 1 s. Minutes are not
        // folded into hours: 3,725,000 ms gives "62:05".
        duration = duration / 1000;
        int min = (int) (duration / 60);
        int sec = (int) (duration % 60);
        if (min <= 0 && sec <= 0) {
            sec = 1;
        }
        return min + ":" + (sec < 10 ? "0" : "") + sec;
    }

    @Override
    public int getItemCount() {
        // Reports 0 until the first setMediaFiles call.
        return mediaFiles != null ? mediaFiles.size() : 0;
    }


}
