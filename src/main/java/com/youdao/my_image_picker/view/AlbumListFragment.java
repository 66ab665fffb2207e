/*
 * Shows the album list. It observes the folder list of the AlbumDataViewModel scoped to the host
 * activity, which is the same instance that ImagePickActivity loads and ImageListFragment reads,
 * and it feeds each update to the adapter. Tapping a row asks ImagePickActivity to open the grid
 * for that position, so the host must be an ImagePickActivity.
 */
package com.youdao.my_image_picker.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.youdao.my_image_picker.adapter.AlbumRecyclerAdapter;
import com.youdao.my_image_picker.data.AlbumDataViewModel;
import com.youdao.my_image_picker.media.MediaFolder;
import com.youdao.u_course.R;

import java.util.List;

public class AlbumListFragment extends Fragment {

    private AlbumDataViewModel albumDataViewModel;
    private RecyclerView albumRecyclerView;
    private AlbumRecyclerAdapter adapter;
    private List<MediaFolder> mediaFolders;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.album_list_fragment, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        initData();
    }

    private void initData() {
        // onResume runs on every return to the screen, and the null check keeps one observer per
        // fragment instance. With this fragment as owner, LiveData delivers the latest folders
        // whenever it becomes active and stops once it is destroyed.
        if (albumDataViewModel == null) {
            albumDataViewModel = new ViewModelProvider(getActivity()).get(AlbumDataViewModel.class);
            albumDataViewModel.getMediaFoldersLiveData().observe(this, folders -> {
                mediaFolders = folders;
                if (adapter != null) {
                    adapter.setMediaFolders(folders);
                }
            });
        }
    }

    private void initViews(View view) {
        albumRecyclerView = view.findViewById(R.id.album_recycler_view);

        //列表
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        albumRecyclerView.setLayoutManager(layoutManager);
        albumRecyclerView.setHasFixedSize(true);

        adapter = new AlbumRecyclerAdapter(getContext());
        albumRecyclerView.setAdapter(adapter);

        // The position indexes the same folder list, and ImageListFragment uses it as
        // selectedFolderIndex.
        adapter.setOnItemClickListener((position, itemView) -> {
            ((ImagePickActivity)getActivity()).goImageList(position);
        });
    }
}
