/*
 * Keeps small app status values in the private SharedPreferences file StatusData through a lazily
 * created singleton: first launch, rating, a save counter and named boolean flags. The constructor
 * reads App.appContext once. If that was null, prefs and editor stay null for the instance's
 * lifetime, writes are dropped and reads return each method's fallback. All writes share one
 * Editor and use apply, which commits asynchronously.
 */
package com.prilaren.indie.status;

import android.content.Context;
import android.content.SharedPreferences;

import com.prilaren.indie.App;

public class StatusStore {
    private static StatusStore instance;
    public static StatusStore getInstance(){
        if (instance == null){
            synchronized (StatusStore.class){
                if (instance == null){
                    instance = new StatusStore();
                }
            }
        }
        return instance;
    }

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private StatusStore() {
        Context context = App.appContext;
        if (context != null) {
            prefs = context.getSharedPreferences("StatusData", Context.MODE_PRIVATE);
            editor = prefs.edit();
        }
    }

    /**
     * 标记首次启动
     */
    public void markFirstLaunchDone() {
        if (editor == null) return;
        editor.putBoolean("firstLaunch", false).apply();
    }

    /*
     * 判断首次启动
     */
    public boolean isFirstLaunch() {
        // Returns true when prefs is missing, as well as before markFirstLaunchDone has run.
        return prefs == null || prefs.getBoolean("firstLaunch", true);
    }

    /**
     * 标记是否评分
     */
    public void markRated() {
        if (editor == null) return;
        editor.putBoolean("rated", true).apply();
    }

    /*
     * 判断是否已评分
     */
    public boolean isRated() {
        return prefs != null && prefs.getBoolean("rated", false);
    }

    public void incrementSaveCount(){
        if (prefs == null || editor == null) {
            return;
        }
        // A missing count is read as 0, so the first call stores 1.
        int saveCount = prefs.getInt("saveCount", 0);
        editor.putInt("saveCount", saveCount + 1).apply();
    }

    public int getSaveCount(){
        if (prefs == null) {
            return -1;
        }
        // Returns -1 without prefs and before the first increment; after one increment it returns
        // 1.
        return prefs.getInt("saveCount", -1);
    }

    public void setFlag(String flag, boolean value) {
        if (prefs == null || editor == null) {
            return;
        }
        editor.putBoolean(flag, value).apply();
    }

    public boolean getFlag(String flag, boolean defaultValue) {
        if (prefs == null) {
            return defaultValue;
        }
        return prefs.getBoolean(flag, defaultValue);
    }
}
