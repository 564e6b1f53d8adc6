/*
 * Copies the banner, interstitial and reward flags from AdManager's config into its own fields at
 * init, and runs the banner preparation path only when banners are enabled. showAd always answers
 * false.
 */
package com.prilaren.ad.admob;

import android.app.Activity;
import android.content.Context;

import com.prilaren.ad.AdManager;
import com.prilaren.ad.callback.AdCallback;

public class AdMobManager {

    private static final AdMobManager INSTANCE = new AdMobManager();

    private boolean bannerEnabled = true;
    private boolean interstitialEnabled = true;
    private boolean rewardEnabled = true;

    public static AdMobManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // getConfig is null until AdManager.init has built the config, so this must run from
        // inside that init.
        bannerEnabled = AdManager.getInstance().getConfig().isBannerEnabled();
        interstitialEnabled = AdManager.getInstance().getConfig().isInterstitialEnabled();
        rewardEnabled = AdManager.getInstance().getConfig().isRewardEnabled();

        if (bannerEnabled) {
            loadAds(context);
        }
    }

    private void loadAds(Context context) {
        prepareAds();
    }

    private void prepareAds() {

    }

    /**
     * @return 返回false，表示不显示广告
     */
    public boolean showAd(AdCallback adCallback, Activity activity) {
        return false;
    }

    public void release() {

    }

}
