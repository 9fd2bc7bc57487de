/*
 * Groups the media store's images into albums by parent folder and also lists the newest images.
 * Both public methods share one query that returns only the file path, sorted by modification date
 * with the newest first. That order makes albums appear by their newest image, makes each cover
 * the album's first path, and keeps each image list newest first.
 */
package com.welnerio.cl.yj.model;

import android.database.Cursor;
import android.provider.MediaStore;

import com.welnerio.cl.yj.App;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 相册：媒体库中一个图片目录 */
public class Album {

    private String pathName;
    private String coverpath;
    private List<String> images = new ArrayList<String>();

    /** 目录名 */
    public String getPathName() {
        return pathName;
    }

    /** 封面：目录中最新的图片 */
    public String getCoverpath() {
        return coverpath;
    }

    public int getCount() {
        return images.size();
    }

    /** 目录中的图片路径，最新在前 */
    public List<String> getImages() {
        return images;
    }

    /** 媒体库中的图片按目录分成相册 */
    public static List<Album> getImagePathsByContentProvider() {
        // LinkedHashMap keeps albums in the order their first image was seen.
        Map<String, Album> albums = new LinkedHashMap<String, Album>();
        Cursor cursor = query();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    if (path == null) {
                        continue;
                    }
                    File dir = new File(path).getParentFile();
                    // The full folder path is the key, so two folders with the same name in
                    // different places stay separate albums. Paths without a parent folder all
                    // share one album.
                    String key = dir == null ? "" : dir.getPath();
                    Album album = albums.get(key);
                    if (album == null) {
                        album = new Album();
                        album.pathName = dir == null ? "" : dir.getName();
                        album.coverpath = path;
                        albums.put(key, album);
                    }
                    album.images.add(path);
                }
            } finally {
                // Closed in finally, so the cursor is released even if reading a row throws.
                cursor.close();
            }
        }
        return new ArrayList<Album>(albums.values());
    }

    /** 最新的 max 张图片路径 */
    public static List<String> getLatestImagePaths(int max) {
        List<String> paths = new ArrayList<String>();
        Cursor cursor = query();
        if (cursor != null) {
            try {
                // The size is checked before moveToNext, so at most max rows are read. A max of 0
                // or less returns an empty list.
                while (paths.size() < max && cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    if (path != null) {
                        paths.add(path);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return paths;
    }

    /** All images of the media store, newest first. */
    private static Cursor query() {
        // May return null, which both callers treat as no images.
        return App.getContext().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");
    }
}
