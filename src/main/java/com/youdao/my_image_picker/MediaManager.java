/*
 * A process-wide singleton that loads images, videos or both from MediaStore on background threads
 * and caches folder-grouped and flat lists for each kind. It also holds the picker's current
 * selection. Each get method first posts any cached lists to the main looper, then always starts a
 * fresh load whose result replaces the cache and goes to the listener again, so a listener may be
 * called twice. Content observers created in init report MediaStore changes through onChange,
 * which marks that kind as changed. release clears the caches, unregisters the observers and drops
 * the singleton, using the context stored by init.
 */
package com.youdao.my_image_picker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import com.youdao.my_image_picker.listener.MediaLoadListener;
import com.youdao.my_image_picker.media.ImageInfo;
import com.youdao.my_image_picker.media.MediaContentObserver;
import com.youdao.my_image_picker.media.MediaFile;
import com.youdao.my_image_picker.media.MediaFolder;
import com.youdao.my_image_picker.media.VideoInfo;
import com.youdao.my_image_picker.task.ImageAndVideoLoadTask;
import com.youdao.my_image_picker.task.ImageLoadTask;
import com.youdao.my_image_picker.task.VideoLoadTask;

import java.util.ArrayList;
import java.util.List;

public class MediaManager implements MediaContentObserver.OnChangeListener {
    /**
     * Both flags start true. A finished load of that kind clears its flag, and onChange sets it
     * again.
     */
    private volatile boolean imageChanged = true;
    private volatile boolean videoChanged = true;
    private Context context;
    private static MediaManager instance;
    private List<MediaFolder<ImageInfo>> onlyImageFolders;    //按目录分组好的图片列表
    private List<ImageInfo> onlyImageFiles;                //全部图片列表
    private List<MediaFolder<VideoInfo>> onlyVideoFolders;    //按目录分组好的视频列表
    private List<VideoInfo> onlyVideoFiles;                //全部视频列表

    private List<MediaFolder<MediaFile>> imageAndVideoFolders;    //按目录分组好的图片和视频列表
    private List<MediaFile> imageAndVideoFiles;                //全部图片和视频列表

    private MediaContentObserver imageContentObserver;
    private MediaContentObserver videoContentObserver;
    /**
     * getSelectedMediaList hands out this same list object, so callers change it in place.
     * clearSelectMediaList and release empty it rather than replace it.
     */
    private ArrayList<MediaFile> selectedMediaList = new ArrayList<>();//已选中媒体列表
    /**
     * Every load result is assigned to the cache fields and delivered to listeners through this
     * main-looper handler. So loads write the cache only on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private List<MediaFile> tempPreviewMediaFiles;

    private MediaManager() {
    }

    /**
     * Double-checked creation: the first check avoids locking once the instance exists, and the
     * second check inside the lock stops two racing threads from both creating one.
     */
    public static MediaManager getInstance() {
        if (instance == null) {
            synchronized (MediaManager.class) {
                if (instance == null) {
                    instance = new MediaManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        initMediaObserver();
    }

    public void setTempPreviewMediaFiles(List<MediaFile> tempPreviewMediaFiles) {
        this.tempPreviewMediaFiles = tempPreviewMediaFiles;
    }

    public List<MediaFile> getTempPreviewMediaFiles(){
        return tempPreviewMediaFiles;
    }

    public void release() {
        if (onlyImageFiles != null) {
            onlyImageFiles.clear();
        }
        if (onlyVideoFiles != null) {
            onlyVideoFiles.clear();
        }
        // Listeners receive the cached list objects themselves, so clearing in place also empties
        // any list a caller still holds.
        if (imageAndVideoFiles != null) {
            imageAndVideoFiles.clear();
            imageAndVideoFiles = null;
        }

        if (imageAndVideoFolders != null) {
            imageAndVideoFolders.clear();
            imageAndVideoFolders = null;
        }
        if (onlyImageFolders != null) {
            onlyImageFolders.clear();
            onlyImageFolders = null;
        }
        if (onlyVideoFolders != null) {
            onlyVideoFolders.clear();
        }
        if (selectedMediaList != null) {
            selectedMediaList.clear();
        }
        tempPreviewMediaFiles = null;
        context.getContentResolver().unregisterContentObserver(imageContentObserver);
        context.getContentResolver().unregisterContentObserver(videoContentObserver);
        // With instance null, the next getInstance builds a new manager, and init must run on it
        // again before loading or releasing.
        instance = null;
    }

    private void initMediaObserver() {
        if (context != null) {
            imageContentObserver = new MediaContentObserver(null, MediaContentObserver.ChangeMediaType.Image);
            videoContentObserver = new MediaContentObserver(null, MediaContentObserver.ChangeMediaType.Video);
            // Passing true for notifyForDescendants means changes to single item URIs under each
            // collection also reach the observer.
            context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, imageContentObserver);
            context.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, videoContentObserver);
            imageContentObserver.setOnChangeListener(this);
            videoContentObserver.setOnChangeListener(this);
        }
    }

    public void clearSelectMediaList(){
        selectedMediaList.clear();
    }

    public ArrayList<MediaFile> getSelectedMediaList() {
        return selectedMediaList;
    }

    public void getImagesAndVideos(MediaLoadListener<MediaFile> listener) {
        //优先使用缓存.
        // The cached lists are read once, so the posted callback gets the pair that was checked.
        List<MediaFolder<MediaFile>> cachedFolders = imageAndVideoFolders;
        List<MediaFile> cachedFiles = imageAndVideoFiles;
        // The combined cache is used only when both lists are non-null; getImages and getVideos
        // check only the file list.
        if (cachedFolders!=null&&cachedFiles!=null) {
            if (listener != null) {
                handler.post(() -> listener.onSuccess(cachedFolders, cachedFiles));
            }
        }
        // The load always runs on a new thread. Its result is posted to the main looper, where the
        // fields are assigned and the listener is called.
        new Thread(new ImageAndVideoLoadTask(context, (folders, items) -> handler.post(() -> {
            imageAndVideoFiles = items;
            imageAndVideoFolders = folders;
            // Both flags are cleared because this load covers both kinds, though the image-only
            // and video-only caches are not refreshed.
            imageChanged = videoChanged = false;
            if (listener != null) {
                listener.onSuccess(folders, items);
            }
        }))).start();
    }

    /**
     * When a cache exists, the listener gets two onSuccess calls: first the cached lists, then the
     * new load's lists. The cached post is queued before the thread starts, so it runs first on
     * the same handler.
     */
    public void getImages(MediaLoadListener<ImageInfo> listener) {
        //优先使用缓存.
        List<MediaFolder<ImageInfo>> cachedFolders = onlyImageFolders;
        List<ImageInfo> cachedFiles = onlyImageFiles;
        if (cachedFiles != null && listener != null) {
            handler.post(() -> listener.onSuccess(cachedFolders, cachedFiles));
        }
        new Thread(new ImageLoadTask(context, (folders, items) -> handler.post(() -> {
            onlyImageFiles = items;
            onlyImageFolders = folders;
            imageChanged = false;
            if (listener != null) {
                listener.onSuccess(folders, items);
            }
        }))).start();
    }

    public void getVideos(MediaLoadListener<VideoInfo> listener) {
        //优先使用缓存.
        List<MediaFolder<VideoInfo>> cachedFolders = onlyVideoFolders;
        List<VideoInfo> cachedFiles = onlyVideoFiles;
        if (cachedFiles != null && listener != null) {
            handler.post(() -> listener.onSuccess(cachedFolders, cachedFiles));
        }
        new Thread(new VideoLoadTask(context, (folders, items) -> handler.post(() -> {
            onlyVideoFiles = items;
            onlyVideoFolders = folders;
            videoChanged = false;
            if (listener != null) {
                listener.onSuccess(folders, items);
            }
        }))).start();
    }


    @Override
    public void onChange(MediaContentObserver.ChangeMediaType mediaType) {
        Log.d("MediaManager", "onChange: " + mediaType);
        switch (mediaType) {
            case Image:
                imageChanged = true;
                break;
            case Video:
                videoChanged = true;
                break;
        }
    }
}
