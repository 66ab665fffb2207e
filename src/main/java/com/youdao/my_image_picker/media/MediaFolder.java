/*
 * Holds a folder's id, name, cover file, update token and file list as plain state set by whoever
 * builds the folder; nothing is derived here.
 */
package com.youdao.my_image_picker.media;

import java.util.ArrayList;
import java.util.List;

/**
 * The media files of one folder (MediaStore bucket), with the cover and update token of its
 * newest file.
 */
public class MediaFolder<T extends MediaFile> {
    private int folderId;
    private String folderName;
    private T folderCover;
    private long updateToken;
    /**
     * Starts as an empty list, so a folder whose files were never set still gives a non-null list.
     */
    private List<T> mediaFiles = new ArrayList<>();

    public int getFolderId() {
        return folderId;
    }

    public void setFolderId(int folderId) {
        this.folderId = folderId;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public T getFolderCover() {
        return folderCover;
    }

    public void setFolderCover(T folderCover) {
        this.folderCover = folderCover;
    }

    public long getUpdateToken() {
        return updateToken;
    }

    public void setUpdateToken(long updateToken) {
        this.updateToken = updateToken;
    }

    public List<T> getMediaFiles() {
        return mediaFiles;
    }

    public void setMediaFiles(List<T> mediaFiles) {
        // Keeps the given list itself, so later changes to that list show through getMediaFiles.
        this.mediaFiles = mediaFiles;
    }
}
