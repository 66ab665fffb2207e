/*
 * Loads media through MediaManager and publishes the folder list as LiveData, so an activity and
 * its fragments that observe the same ViewModel all see each update. loadMediaData picks the
 * MediaManager query for the requested kind, and onLoaded turns every result into the list that
 * observers receive.
 */
package com.youdao.my_image_picker.data;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.youdao.my_image_picker.MediaManager;
import com.youdao.my_image_picker.media.MediaFile;
import com.youdao.my_image_picker.media.MediaFolder;
import com.youdao.my_image_picker.view.ImagePickActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The picker's folders, shared by ImagePickActivity and its fragments. Each load from MediaManager
 * (the cached one, then the fresh one) posts a new list: first a folder of all the files, named
 * ImagePickActivity.ALL_MEDIA_FOLDER_NAME, then the folders of their own.
 */
public class AlbumDataViewModel extends ViewModel {

    /**
     * Which kinds of file loadMediaData asks MediaManager for.
     */
    public enum LoadMediaFiles {
        Image, Video, ImageAndVideo
    }

    private final MutableLiveData<List<MediaFolder>> mediaFoldersLiveData = new MutableLiveData<>();

    public LiveData<List<MediaFolder>> getMediaFoldersLiveData() {
        return mediaFoldersLiveData;
    }

    public void loadMediaData(LoadMediaFiles loadMediaFiles) {
        // ImageAndVideo takes the default branch; a null argument throws NullPointerException at
        // the switch.
        switch (loadMediaFiles) {
            case Image:
                MediaManager.getInstance().getImages(this::onLoaded);
                break;
            case Video:
                MediaManager.getInstance().getVideos(this::onLoaded);
                break;
            default:
                MediaManager.getInstance().getImagesAndVideos(this::onLoaded);
                break;
        }
    }

    private <T extends MediaFile> void onLoaded(List<MediaFolder<T>> folders, List<T> mediaFiles) {
        List<MediaFolder> all = new ArrayList<>();
        // With no files, no all-files folder is made and observers get only the real folders,
        // which may be an empty list.
        if (!mediaFiles.isEmpty()) {
            MediaFolder<T> allFolder = new MediaFolder<>();
            // -1 sets the all-files folder apart from the ids of real buckets.
            allFolder.setFolderId(-1);
            allFolder.setFolderName(ImagePickActivity.ALL_MEDIA_FOLDER_NAME);
            // The first file is the newest, so it becomes the cover and its date the folder's
            // update token.
            allFolder.setFolderCover(mediaFiles.get(0));
            allFolder.setUpdateToken(mediaFiles.get(0).getDateToken());
            allFolder.setMediaFiles(mediaFiles);
            all.add(allFolder);
        }
        all.addAll(folders);
        // setValue must run on the main thread, so MediaManager's callback has to arrive there;
        // each call hands observers a new list.
        mediaFoldersLiveData.setValue(all);
    }
}
