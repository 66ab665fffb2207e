/*
 * Scans images and videos with two scanners built in the constructor, appends the video results
 * after the image results in one list, and reports the folders and the readable files to the
 * listener. Nothing here starts a thread, so the work runs on whichever thread calls run.
 */
package com.youdao.my_image_picker.task;

import android.content.Context;

import com.youdao.my_image_picker.listener.MediaLoadListener;
import com.youdao.my_image_picker.media.ImageInfo;
import com.youdao.my_image_picker.media.ImageScanner;
import com.youdao.my_image_picker.media.MediaFile;
import com.youdao.my_image_picker.media.MediaScanner;
import com.youdao.my_image_picker.media.VideoInfo;
import com.youdao.my_image_picker.media.VideoScanner;
import com.youdao.my_image_picker.utils.MediaHandler;

import java.util.ArrayList;
import java.util.List;

public class ImageAndVideoLoadTask implements Runnable {

    private Context context;
    private MediaScanner<ImageInfo> imageScanner;
    private MediaScanner<VideoInfo> videoScanner;
    /**
     * Raw-typed, unlike MediaLoadTask's listener, so that one call can take the mixed
     * List<MediaFile>.
     */
    private MediaLoadListener loadListener;

    public ImageAndVideoLoadTask(Context context, MediaLoadListener loadListener) {
        this.context = context;
        this.loadListener = loadListener;

        imageScanner = new ImageScanner(context);
        videoScanner = new VideoScanner(context);
    }

    @Override
    public void run() {

        List<MediaFile> mediaFiles = new ArrayList<>();
        mediaFiles.addAll(imageScanner.queryMedia());
        mediaFiles.addAll(videoScanner.queryMedia());

        // With a null listener both scans still run, but their results are dropped.
        if (loadListener != null) {
            // getMediaFolder sorts mediaFiles in place, newest first. removeFileCanNotRead then
            // drops unreadable files from that same list, so the listener gets sorted, readable
            // files.
            loadListener.onSuccess(MediaHandler.getMediaFolder(mediaFiles),
                    MediaHandler.removeFileCanNotRead(mediaFiles));
        }
    }
}
