/*
 * Turns a flat media list into albums. Files are sorted newest first in place, readable ones are
 * grouped by folder id, and folders are ordered by their newest file. A separate pass strips
 * unreadable files from the list itself.
 */
package com.youdao.my_image_picker.utils;

import com.youdao.my_image_picker.media.MediaFile;
import com.youdao.my_image_picker.media.MediaFolder;
import com.youdao.u_course.utils.LogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaHandler {

    /**
     * 文件列表添加时间排序排序
     *
     * @param data
     */
    public static <T extends MediaFile> List<T> sortMediaFiles(List<T> data) {

        // Sorts the given list in place and returns that same list; null yields a new empty list.
        if (data == null) {
            return new ArrayList<>();
        }

        // Descending by date token, so tokens 5, 9, 7 become 9, 7, 5. Equal tokens keep their
        // order because Collections.sort is stable.
        Collections.sort(data, new Comparator<MediaFile>() {
            @Override
            public int compare(MediaFile o1, MediaFile o2) {
                if (o1.getDateToken() > o2.getDateToken()) {
                    return -1;
                } else if (o1.getDateToken() < o2.getDateToken()) {
                    return 1;
                }
                return 0;
            }
        });
        return data;
    }

    public static <T extends MediaFile> List<MediaFolder<T>> getMediaFolder(List<T> data) {

        Map<Integer, MediaFolder<T>> folderMap = new HashMap<>();

        List<T> sortedFiles = sortMediaFiles(data);

        if (sortedFiles != null && !sortedFiles.isEmpty()) {
            // Files arrive newest first, so the first file seen for a folder becomes its cover and
            // sets its token. For example, A (folder 1, token 9), B (folder 2, token 7) and C
            // (folder 1, token 5) give folder 1 = [A, C] with cover A and token 9, and folder 2 =
            // [B] with token 7.
            for (T mediaFile : sortedFiles) {
                if (fileCanRead(mediaFile.getPath())) {
                    MediaFolder<T> folder = folderMap.get(mediaFile.getFolderId());
                    if (folder == null) {
                        folder = new MediaFolder<>();
                        folder.setFolderCover(mediaFile);
                        folder.setFolderId(mediaFile.getFolderId());
                        folder.setFolderName(mediaFile.getFolderName());
                        folder.setUpdateToken(mediaFile.getDateToken());
                    }

                    List<T> folderFiles = folder.getMediaFiles();
                    folderFiles.add(mediaFile);
                    folder.setMediaFiles(folderFiles);
                    folderMap.put(mediaFile.getFolderId(), folder);

                } else {
                    // Unreadable files are only logged here; they stay in data until
                    // removeFileCanNotRead runs.
                    LogHelper.w("MediaHandler", "Image File Not Exists or can not read: " + mediaFile.getPath());
                }
            }
        }

        List<MediaFolder<T>> folderList = new ArrayList<>();

        // HashMap iteration order is unspecified, hence the sort below by update token, newest
        // folder first.
        for (Integer key : folderMap.keySet()) {
            folderList.add(folderMap.get(key));
        }

        Collections.sort(folderList, new Comparator<MediaFolder<T>>() {
            @Override
            public int compare(MediaFolder<T> o1, MediaFolder<T> o2) {
                if (o1.getUpdateToken() > o2.getUpdateToken()) {
                    return -1;
                } else if (o1.getUpdateToken() < o2.getUpdateToken()) {
                    return 1;
                }
                return 0;
            }
        });

        return folderList;
    }

    public static <T extends MediaFile> List<T> removeFileCanNotRead(List<T> data) {

        if (data == null) {
            return new ArrayList<>();
        }

        // Removes through the iterator, because removing via the list inside a for-each loop
        // throws ConcurrentModificationException. The input list itself is modified and returned.
        Iterator<T> it = data.iterator();

        while (it.hasNext()) {
            T mediaFile = it.next();
            if (!fileCanRead(mediaFile.getPath())) {
                it.remove();
            }
        }
        return data;
    }

    private static boolean fileCanRead(String path) {
        // Any exception, such as the NullPointerException from new File(null), counts as
        // unreadable.
        try {
            File file = new File(path);
            return file != null && file.exists() && file.canRead();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
