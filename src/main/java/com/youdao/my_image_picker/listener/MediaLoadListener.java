/*
 * Callback through which a media load hands back its result, typed to the kind of file scanned.
 */
package com.youdao.my_image_picker.listener;

import com.youdao.my_image_picker.media.MediaFile;
import com.youdao.my_image_picker.media.MediaFolder;

import java.util.List;

public interface MediaLoadListener<T extends MediaFile> {
    /** The files grouped by folder, and all the readable files, both newest first. */
    void onSuccess(List<MediaFolder<T>> folders, List<T> mediaFiles);
}
