/*
 * Queries MediaStore's external audio table for path, title and duration, and groups the rows
 * whose file still exists on disk by parent folder, next to a list of all of them. One shared
 * instance serves every caller, and each call runs a fresh query and builds a new map.
 */
package com.prilaren.indie.config;

import android.database.Cursor;
import android.provider.MediaStore;

import com.prilaren.indie.bean.PhoneMedia;
import com.prilaren.utils.AppContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's audio files from MediaStore. Call off the main thread.
 */
public class PhoneMediaLoader {

    private static final PhoneMediaLoader instance = new PhoneMediaLoader();

    public static PhoneMediaLoader getInstance() {
        return instance;
    }

    /**
     * All audio files under the key "", and each folder's files under the folder path.
     */
    public Map<String, List<PhoneMedia>> getAudioMap() {
        Map<String, List<PhoneMedia>> map = new HashMap<>();
        List<PhoneMedia> all = new ArrayList<>();
        // The empty-string key holds the list of every kept file, so the map has that entry even
        // when the query returns no rows.
        map.put("", all);
        String[] projection = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION};
        // try-with-resources closes the cursor, and a null cursor ends the loop at once, leaving
        // only the empty full list.
        try (Cursor cursor = AppContext.context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                PhoneMedia media = new PhoneMedia();
                // Columns are read by position, so indexes 0, 1 and 2 must follow the order of the
                // projection.
                media.path = cursor.getString(0);
                media.title = cursor.getString(1);
                media.duration = cursor.getLong(2);
                // Rows with a null path or a file that no longer exists are skipped, so stale
                // index entries never reach the lists.
                if (media.path == null || !new File(media.path).exists()) continue;
                all.add(media);
                String folder = new File(media.path).getParent();
                // Files of one folder share one list; for example /a/b/x.mp3 and /a/b/y.mp3 both
                // go under /a/b.
                if (!map.containsKey(folder)) map.put(folder, new ArrayList<>());
                map.get(folder).add(media);
            }
        }
        return map;
    }
}
