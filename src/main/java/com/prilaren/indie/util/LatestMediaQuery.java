/*
 * Queries the media store's external images, sorted by date added with the newest first, and wraps
 * the file path from the first row in a LocalMedia.
 */
package com.prilaren.indie.util;

import android.database.Cursor;
import android.provider.MediaStore;

import com.prilaren.indie.bean.LocalMedia;
import com.prilaren.utils.AppContext;

/**
 * Finds the newest image in the device's media store.
 */
public class LatestMediaQuery {

    /**
     * Null when the store holds no image.
     */
    public static LocalMedia queryLatestImage() {
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = AppContext.context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            // A null cursor means the query did not run, and a cursor with no first row means
            // there are no images; both cases give null.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            // getColumnIndexOrThrow throws if the DATA column is missing from the result.
            return new LocalMedia(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
        }
    }
}
