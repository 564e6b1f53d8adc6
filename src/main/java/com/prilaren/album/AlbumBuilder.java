/*
 * Fluent builder for opening the photo picker: each setter writes into one AlbumConfig, and launch
 * or launchWithIntent puts that config into an Intent extra named albumConfig and starts
 * PhotoListActivity or a subclass of it.
 */
package com.prilaren.album;

import android.app.Activity;
import android.content.Intent;

import com.prilaren.album.activity.PhotoListActivity;
import com.prilaren.album.bean.AlbumConfig;
import com.prilaren.album.bean.MediaType;

/**
 * Description：相册构建工具类
 */
public class AlbumBuilder {

    /**
     * Starts from AlbumConfig.defaults(), so any option left unset keeps its default value.
     */
    private AlbumConfig config = AlbumConfig.defaults();

    private AlbumBuilder() {
    }

    public static AlbumBuilder create() {
        return new AlbumBuilder();
    }

    public AlbumBuilder setParams(MediaType mediaType) {
        config.mediaType = mediaType;
        return this;
    }

    public AlbumBuilder setPickOnTap(boolean pickOnTap) {
        config.pickOnTap = pickOnTap;
        return this;
    }

    public AlbumBuilder setShowCamera(boolean showCamera) {
        config.showCamera = showCamera;
        return this;
    }

    public AlbumBuilder setReturnAsList(boolean returnAsList) {
        config.returnAsList = returnAsList;
        return this;
    }

    public void launch(Activity activity, Class<? extends PhotoListActivity> activityClass) {
        launchWithIntent(activity, activityClass, null);
    }

    /**
     * A null activity makes this do nothing, and a null class falls back to PhotoListActivity.
     */
    public void launchWithIntent(Activity activity, Class<? extends PhotoListActivity> activityClass, Intent intent) {
        if (activity == null) {
            return;
        }
        if (activityClass == null) {
            activityClass = PhotoListActivity.class;
        }

        if (intent == null) {
            intent = new Intent(activity, activityClass);
        }
        // setClass also runs on a caller's intent, so that intent keeps its extras and flags but
        // its target is always replaced by activityClass.
        intent.setClass(activity, activityClass);
        intent.putExtra("albumConfig", config);

        activity.startActivity(intent);
    }
}
