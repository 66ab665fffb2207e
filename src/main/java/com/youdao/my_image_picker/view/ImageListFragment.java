/*
 * Shows the files of one folder as a grid and reads the folders from the activity-scoped
 * AlbumDataViewModel. The MediaManager singleton's selection decides the use button's label and
 * whether it is enabled. Confirming sets RESULT_OK on the host and finishes it. Tapping an item,
 * or the preview button, opens ImagePreviewActivity, and the host activity receives its result.
 */
package com.youdao.my_image_picker.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.youdao.my_image_picker.MediaManager;
import com.youdao.my_image_picker.adapter.ImagePickerRecyclerAdapter;
import com.youdao.my_image_picker.data.AlbumDataViewModel;
import com.youdao.my_image_picker.listener.MediaItemListener;
import com.youdao.my_image_picker.media.MediaFile;
import com.youdao.my_image_picker.media.MediaFolder;
import com.youdao.my_image_picker.utils.UIUtils;
import com.youdao.u_course.R;

import java.util.List;

public class ImageListFragment extends Fragment implements MediaItemListener {

    /**
     * Handed to the adapter in initViews, so setMaxCount affects the grid only when it is called
     * before onCreateView; both preview launches pass the current value.
     */
    private int maxCount = 10;
    /**
     * 列数
     */
    private int columns = 3;

    private AlbumDataViewModel albumDataViewModel;

    private RecyclerView imageRecyclerView;
    private Button useButton;

    private List<MediaFolder> mediaFolders;
    private ImagePickerRecyclerAdapter imagesAdapter;

    /**
     * Index into mediaFolders. It may be set before the view exists, and then the observer in
     * initData applies it on the first delivery.
     */
    private int selectedFolderIndex = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_list_fragment, container, false);
        initViews(view);
        return view;
    }

    private void initData() {
        if (albumDataViewModel == null) {
            albumDataViewModel = new ViewModelProvider(getActivity()).get(AlbumDataViewModel.class);
            albumDataViewModel.getMediaFoldersLiveData().observe(this, folders -> {
                mediaFolders = folders;
                // Only the first entry is checked. selectedFolderIndex must still be within the list,
                // or get throws.
                if (folders == null || folders.isEmpty() ||
                        folders.get(0) == null) {
                    return;
                }

                // The title goes through ImagePickActivity.setTitle(String), so this fragment
                // needs that host.
                MediaFolder mediaFolder = folders.get(selectedFolderIndex);
                imagesAdapter.setMediaFiles(mediaFolder.getMediaFiles());
                ((ImagePickActivity) getActivity()).setTitle(mediaFolder.getFolderName());
            });
        }
    }

    private void initViews(View view) {
        useButton = view.findViewById(R.id.image_picker_use);
        imageRecyclerView = view.findViewById(R.id.image_recycler_view);

        imagesAdapter = new ImagePickerRecyclerAdapter(getContext(), maxCount);
        imagesAdapter.setOnItemClickListener(this);

        // The 3 dp gap is converted with the application density before it reaches
        // MyItemDecoration, and the view cache keeps 30 item views ready without rebinding.
        GridLayoutManager imagesLayoutManager = new GridLayoutManager(getContext(), columns);
        imageRecyclerView.setLayoutManager(imagesLayoutManager);
        imageRecyclerView.setHasFixedSize(true);
        imageRecyclerView.addItemDecoration(new MyItemDecoration(UIUtils.dip2px(3), Color.WHITE));
        imageRecyclerView.setItemViewCacheSize(30);
        imageRecyclerView.setAdapter(imagesAdapter);

        // Same view as useButton; setUseButtonText keeps it disabled while nothing is selected.
        view.findViewById(R.id.image_picker_use).setOnClickListener(v -> useImages());
        view.findViewById(R.id.image_picker_preview).setOnClickListener(v -> onPreview());
    }

    public void useImages() {
        resultSelectedImages();
    }

    /**
     * The result intent carries no extras, only RESULT_OK.
     */
    private void resultSelectedImages() {
        Intent intent = new Intent();
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * For example, two selected files give the label "使用(2)" and an enabled button, while none
     * give "使用" and a disabled one.
     */
    private void setUseButtonText() {
        List<MediaFile> selectedImages = MediaManager.getInstance().getSelectedMediaList();
        StringBuilder builder = new StringBuilder();
        builder.append("使用");

        if (!selectedImages.isEmpty()) {
            builder.append("(" + selectedImages.size() + ")");
        }

        useButton.setEnabled(!selectedImages.isEmpty());
        useButton.setText(builder.toString());
    }

    /**
     * Runs on every return, for example from ImagePreviewActivity, so the label is recomputed from
     * MediaManager and the grid is rebound.
     */
    @Override
    public void onResume() {
        super.onResume();
        initData();
        setUseButtonText();
        if (imagesAdapter != null) {
            imagesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Puts the current folder's whole file list in MediaManager's temporary preview slot and
     * passes the tapped position as index. The activity, not this fragment, starts it, so the
     * result reaches ImagePickActivity.onActivityResult.
     */
    private void showPreviewActivity(int index) {
        MediaManager.getInstance().setTempPreviewMediaFiles(mediaFolders.get(selectedFolderIndex).getMediaFiles());
        Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
        intent.putExtra("maxCount", maxCount);
        intent.putExtra("index", index);
        intent.putExtra(ImagePreviewActivity.IS_ALL_IMAGE, true);
        if (getActivity() != null) {
            getActivity().startActivityForResult(intent, ImagePickActivity.PREVIEW_REQUEST_CODE);
        }
    }

    // ImageAdapter 图片Item点击时
    @Override
    public void onItemClick(View view, int position, MediaFile mediaFile) {
        showPreviewActivity(position);
    }

    @Override
    public void onItemCheck(int position, boolean isChecked) {
        setUseButtonText();
    }

    /**
     * Unlike the overload above, it sends no index, no all-images flag and no temporary list;
     * onPreview reaches it only when something is selected.
     */
    private void showPreviewActivity() {
        Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
        intent.putExtra("maxCount", maxCount);

        if (getActivity() != null) {
            getActivity().startActivityForResult(intent, ImagePickActivity.PREVIEW_REQUEST_CODE);
        }
    }

    // 显示预览图片
    public void onPreview() {
        if (MediaManager.getInstance().getSelectedMediaList().isEmpty()) {
            // 无选中图片
            return;
        }
        showPreviewActivity();
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    /**
     * goImageList calls this right after construction, while the adapter and the list are still
     * null, so only the index is stored then. Later calls also swap the grid contents and the
     * title. The position must be within mediaFolders.
     */
    public void setSelectedFolderIndex(int position) {
        selectedFolderIndex = position;
        if (imagesAdapter != null && mediaFolders != null) {
            MediaFolder mediaFolder = mediaFolders.get(position);
            imagesAdapter.setMediaFiles(mediaFolder.getMediaFiles());
            imagesAdapter.setMediaFiles(mediaFolder.getMediaFiles());
            ((ImagePickActivity) getActivity()).setTitle(mediaFolder.getFolderName());
        }
    }
}
