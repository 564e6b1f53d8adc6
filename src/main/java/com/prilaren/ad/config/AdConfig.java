/*
 * Immutable set of AdMob unit ids, an mtg app id, a Context and three per-format switches, all
 * fixed in the constructor. Callers read the switches through the is…Enabled getters.
 */
package com.prilaren.ad.config;

import android.content.Context;

/**
 * Ad unit ids and the on/off switch of each ad format, as handed to AdManager.init.
 */
public class AdConfig {

    /**
     * The Context is kept for as long as this config object is reachable.
     */
    private final Context context;
    private final String admobBannerId;
    private final String admobInterstitialId;
    private final String admobRewardId;
    private final String admobNativeId;
    private final String mtgAppId;
    /**
     * Each switch is read back unchanged by its getter; nothing in this class combines or derives
     * them.
     */
    private final boolean bannerEnabled;
    private final boolean interstitialEnabled;
    private final boolean rewardEnabled;

    public AdConfig(Context context, String admobBannerId, String admobInterstitialId, String admobRewardId,
                    String admobNativeId, String mtgAppId, boolean bannerEnabled, boolean interstitialEnabled,
                    boolean rewardEnabled) {
        this.context = context;
        this.admobBannerId = admobBannerId;
        this.admobInterstitialId = admobInterstitialId;
        this.admobRewardId = admobRewardId;
        this.admobNativeId = admobNativeId;
        this.mtgAppId = mtgAppId;
        this.bannerEnabled = bannerEnabled;
        this.interstitialEnabled = interstitialEnabled;
        this.rewardEnabled = rewardEnabled;
    }

    public boolean isBannerEnabled() {
        return bannerEnabled;
    }

    public boolean isInterstitialEnabled() {
        return interstitialEnabled;
    }

    public boolean isRewardEnabled() {
        return rewardEnabled;
    }
}
