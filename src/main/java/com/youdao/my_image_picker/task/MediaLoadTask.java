/*
 * Template for loading one media type. The constructor gets a scanner from the subclass through
 * createScanner, and run queries it, then groups, sorts and filters the result with MediaHandler
 * before passing it to the listener.
 */
package com.youdao.my_image_picker.task;

import android.content.Context;

import com.youdao.my_image_picker.listener.MediaLoadListener;
import com.youdao.my_image_picker.media.MediaFile;
import com.youdao.my_image_picker.media.MediaScanner;
import com.youdao.my_image_picker.utils.MediaHandler;

import java.util.ArrayList;
import java.util.List;

public abstract class MediaLoadTask<T extends MediaFile> implements Runnable {

    private Context context;

    private MediaScanner<T> scanner;
    private MediaLoadListener<T> loadListener;

    public MediaLoadTask(Context context, MediaLoadListener<T> loadListener) {
        this.context = context;
        this.loadListener = loadListener;

        // This overridable call runs implementations before subclass fields are initialized, so
        // they may rely only on the context argument.
        scanner = createScanner(context);
    }

    protected abstract MediaScanner<T> createScanner(Context context);

    @Override
    public void run() {
        List<T> mediaFiles = new ArrayList<>();
        // A null scanner, or a null list from queryMedia, ends as two empty lists, because both
        // MediaHandler methods turn null into a new empty list.
        if (scanner != null) {
            mediaFiles = scanner.queryMedia();
        }
        if (loadListener != null) {
            // Arguments evaluate left to right. Folders are built, and mediaFiles sorted in place,
            // before unreadable files are removed from that list.
            loadListener.onSuccess(MediaHandler.getMediaFolder(mediaFiles),
                    MediaHandler.removeFileCanNotRead(mediaFiles));
        }
    }
}
