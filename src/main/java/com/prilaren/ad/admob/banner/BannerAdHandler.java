/*
 * Banner handler whose show first checks that AdManager is initialized, and logs an error and
 * returns early if it is not.
 */
package com.prilaren.ad.admob.banner;

import android.app.Activity;
import android.util.Log;

import com.prilaren.ad.AdManager;

/**
 * Banner广告处理
 */
public class BannerAdHandler {

    BannerAdHandler(Activity activity) {

    }

    void show() {
        if (!AdManager.getInstance().isInitialized()) {
            Log.e("BannerAdHandler", "AdManager没有完成初始化");
            return;
        }

        loadBanner();
    }

    private void loadBanner() {

    }

    void hide() {

    }

    void destroy() {

    }
}
