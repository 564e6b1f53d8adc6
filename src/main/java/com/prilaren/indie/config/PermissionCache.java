/*
 * Remembers across launches, in a private SharedPreferences file, whether the record and read
 * permissions were granted. Each flag defaults to false, and this class can only set it to true.
 */
package com.prilaren.indie.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.prilaren.indie.App;

public class PermissionCache {

    private static PermissionCache instance = null;
    SharedPreferences prefs;

    public static PermissionCache getInstance() {
        if (instance == null) {
            instance = new PermissionCache();
        }
        return instance;
    }

    public boolean isRecordPermissionGranted() {
        // The preferences are fetched lazily on the first call to any method, so App.appContext
        // must be set by then.
        if (prefs == null) {
            prefs = App.appContext.getSharedPreferences("permission_cache", Context.MODE_PRIVATE);
        }
        return prefs.getBoolean("RECORD", false);
    }

    public void setRecordPermissionGranted() {
        if (prefs == null) {
            prefs = App.appContext.getSharedPreferences("permission_cache", Context.MODE_PRIVATE);
        }
        // apply writes to disk asynchronously, but the next getBoolean sees the new value at once.
        prefs.edit().putBoolean("RECORD", true).apply();
    }

    public boolean isReadPermissionGranted() {
        if (prefs == null) {
            prefs = App.appContext.getSharedPreferences("permission_cache", Context.MODE_PRIVATE);
        }
        return prefs.getBoolean("READ", false);
    }

    public void setReadPermissionGranted() {
        if (prefs == null) {
            prefs = App.appContext.getSharedPreferences("permission_cache", Context.MODE_PRIVATE);
        }
        prefs.edit().putBoolean("READ", true).apply();
    }
}
