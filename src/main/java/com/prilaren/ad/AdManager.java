/*
 * Holds the one ad setup shared across the app: init builds an AdConfig from the given unit ids
 * and enable flags, then starts AdMobManager and AdLoader, and showAd passes display requests to
 * AdLoader. init must run before showAd, because showAd refuses to run until the initialized flag
 * is set.
 */
package com.prilaren.ad;

import android.content.Context;
import android.view.View;

import com.prilaren.ad.config.AdConfig;
import com.prilaren.ad.admob.AdMobManager;
import com.prilaren.ad.callback.AdCallback;
import com.prilaren.ad.callback.AdLoader;
import com.prilaren.ad.callback.AdSlot;
import com.prilaren.utils.AppContext;

public class AdManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static AdManager instance = new AdManager();

    private Context context;
    private boolean initialized = false;
    private AdConfig config;

    private AdManager() {

    }

    public static AdManager getInstance() {
        return instance;
    }

    /**
     * 初始化AdMob广告
     */
    public void init(String admobBannerId, String admobInterstitialId,
                     String admobRewardId, String admobNativeId, String deviceId, String mtgAppId,
                     boolean bannerEnabled, boolean interstitialEnabled, boolean rewardEnabled) {
        // The context comes from the app-wide AppContext holder, not from a caller.
        context = AppContext.context;

        // The config must exist before AdMobManager.init runs, because that method reads its
        // enable flags back through getConfig.
        config = new AdConfig(context,
                admobBannerId, admobInterstitialId, admobRewardId, admobNativeId,
                mtgAppId, bannerEnabled, interstitialEnabled, rewardEnabled);

        try {
            AdMobManager.getInstance().init(context);

            AdLoader.getInstance().load();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Set in finally, so even if setup throws, the manager is marked initialized and later
            // showAd calls still reach AdLoader.
            initialized = true;
        }

    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * 显示广告
     *
     * @return 未初始化或出错时返回false
     */
    public boolean showAd(View view, AdSlot adSlot, AdCallback callback) {
        if (!initialized) {
            return false;
        }

        try {
            // Any exception from AdLoader is printed and turned into a false result.
            return AdLoader.getInstance().show(view, adSlot, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public void destroy() {
        AdMobManager.getInstance().release();
    }

    public Context getContext() {
        return context;
    }

    public AdConfig getConfig() {
        return config;
    }
}
