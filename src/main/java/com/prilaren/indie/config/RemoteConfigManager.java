/*
 * Keeps the app's downloadable configuration in step between bundled assets, private storage and
 * the CDN. At startup, bundled JSON and effect assets are copied into the files directory, then a
 * remote version file decides which local copies are downloaded again. Per-file version numbers in
 * the "config_version" SharedPreferences are the shared state: the asset-copy step, the effect
 * getters and the download callbacks all compare against them and advance them. Rating, price and
 * ignore-bug data are cached in fields, while effect, filter and subscription lists are re-read
 * from disk on every getter call. Network work finishes later through callbacks, so getters may
 * return bundled data until then.
 */
package com.prilaren.indie.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prilaren.cdn.CdnManager;
import com.prilaren.indie.App;
import com.prilaren.indie.bean.AnimTextBean;
import com.prilaren.indie.bean.AnimTextColor;
import com.prilaren.indie.bean.AnimTextFont;
import com.prilaren.indie.bean.Effect;
import com.prilaren.indie.bean.Filter;
import com.prilaren.indie.bean.IgnoreBug;
import com.prilaren.indie.bean.LibMusic;
import com.prilaren.indie.bean.LibMusicCategory;
import com.prilaren.indie.bean.LibMusicConfig;
import com.prilaren.indie.bean.PhoneModel;
import com.prilaren.indie.bean.PopRatingConfig;
import com.prilaren.indie.bean.PriceConfig;
import com.prilaren.indie.bean.RatingConfig;
import com.prilaren.indie.bean.SubInfo;
import com.prilaren.indie.bean.VersionConfig;
import com.prilaren.indie.status.StatusStore;
import com.prilaren.indie.util.AssetHelper;
import com.prilaren.indie.util.LocaleUtil;
import com.prilaren.indie.util.UrlUtils;
import com.prilaren.indie.util.download.DownloadManager;
import com.prilaren.indie.util.download.DownloadState;
import com.prilaren.indie.util.http.HttpUtil;
import com.prilaren.indie.util.http.resposeBean.ResponseBean;
import com.prilaren.utils.FileUtil;
import com.prilaren.utils.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton reached through getInstance. The static File fields below are built from
 * App.appContext when the class loads, so App.appContext must be set before any member of this
 * class is touched. Instance state is the preferences handle, the cached rating, pop-rating, price
 * and ignore-bug beans, and retry counters that are never reset, so each retry limit applies once
 * per process rather than once per request.
 */
public class RemoteConfigManager {

    private static final String TAG = RemoteConfigManager.class.getSimpleName();

    /**
     * The JVM initializes this holder only when getInstance first reads it, so the single instance
     * is created lazily and exactly once without explicit locking.
     */
    private static class InstanceHolder {
        private static final RemoteConfigManager instance = new RemoteConfigManager();

    }

    /**
     * Every caller shares this one instance and therefore the same cached configs and retry
     * counters.
     */
    public static RemoteConfigManager getInstance() {
        return InstanceHolder.instance;
    }

    //主目录
    public static File configDir = new File(App.appContext.getFilesDir(), "config");

    // 具体配置文件
    public static File filtersConfigFile = new File(configDir, "filters_config.json");//统一滤镜配置
    /**
     * Each of these files lives in configDir. updateConfigFiles seeds it from the asset of the
     * same name under config/, and downloadNetConfigs overwrites it from the CDN when the remote
     * version is newer than the stored one.
     */
    public static File trendingFiltersMainFile = new File(configDir, "trending_filters_main.json");//首页滤镜配置
    public static File trendingFiltersEditFile = new File(configDir, "trending_filters_edit.json");//编辑页滤镜配置
    public static File shaderEffectsFile = new File(configDir, "shader_effects.json");//shader配置
    public static File starEffectsFile = new File(configDir, "star_effects.json");//星星配置
    public static File kiraEffectsFile = new File(configDir, "kira_effects.json");//星爆配置
    public static File videoEffectsFile = new File(configDir, "video_effects.json");//视频效果配置
    public static File trendingEffectsFile = new File(configDir, "trending_effects.json");//视频效果trending
    public static File imagesEffectsFile = new File(configDir, "images_effects.json");//照片效果配置
    public static File stickerEffectsFile = new File(configDir, "sticker_effects.json");//贴纸效果配置
    public static File prismEffectsFile = new File(configDir, "prism_effects.json");//棱镜效果配置
    public static File prequelEffectsFile = new File(configDir, "prequel_effects.json");//prequel效果配置
    public static File newConfigFile = new File(configDir, "new_config.json");//New标志配置
    public static File effectsSortConfigFile = new File(configDir, "effects_sort_config.json");//效果排序配置

    //其他目录
    public static File coversDir = new File(App.appContext.getFilesDir(), "covers");
    /**
     * Target folders for the asset copies in copyBundledAssets; createDirectories makes
     * videoEffectsDir, imagesV2EffectsDir, musicsDir, filtersV2Dir and coversDir when they are
     * missing.
     */
    public static File videoEffectsDir = new File(App.appContext.getFilesDir(), "effects/video");
    public static File imagesV2EffectsDir = new File(App.appContext.getFilesDir(), "effects/images_v2");
    public static File fontEffectsDir = new File(App.appContext.getFilesDir(), "effects/font");
    public static File filtersV2Dir = new File(App.appContext.getFilesDir(), "filters_v2");
    public static File musicsDir = new File(App.appContext.getFilesDir(), "musics");
    /**
     * Holds one serialized LibMusicCategory, written by saveFavoriteMusics and read by
     * getFavoriteMusicCategory.
     */
    private static File favoritesMusicsFile = new File(musicsDir, "favorites_musics.json");
    public static File textDir = new File(App.appContext.getFilesDir(), "text");
    /**
     * In this class imagesDir and filtersDir are used only by createDirectories, which deletes
     * them whenever they exist.
     */
    public static File imagesDir = new File(App.appContext.getFilesDir(), "effects/images");
    public static File filtersDir = new File(App.appContext.getFilesDir(), "filters");

    /**
     * Opened lazily by initPrefs. Holds one int per config key, such as "shader_version" or
     * "price_version"; a key that was never written reads as 0.
     */
    private SharedPreferences sharedPrefs;
    /**
     * One editor is kept and reused for every setVersion call; each put is committed with apply().
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * Filled from disk at startup and replaced by a successful download. Stays null if neither the
     * local file nor the asset parses.
     */
    private RatingConfig ratingConfig;
    private PopRatingConfig popRatingConfig;
    private PriceConfig priceConfig;
    private IgnoreBug ignoreBug;

    /**
     * Incremented on every failure of the matching request. With ratingRetryCount++ < 3 the
     * failures seen at counts 0, 1 and 2 each retry, giving at most three retries for the rating
     * config and three for the pop rating config; priceRetryCount uses < 2, giving two.
     */
    private int ratingRetryCount = 0;
    private int popRatingRetryCount = 0;
    private int priceRetryCount = 0;
    /**
     * Counts down instead of up: the first failure pre-decrements it to 1 and retries, the second
     * makes it 0 and stops, so sub_info gets one retry in total.
     */
    private int subInfoRetryCount = 2;

    /**
     * Set as soon as downloadRatingConfig runs, which only happens after the remote version file
     * has been fetched and parsed to a non-null object, even if no rating download follows.
     * isInPopList answers false until then.
     */
    private boolean configLoaded;

    /**
     * Must run before the getters are used. Preferences, folders, local files and the cached beans
     * are prepared synchronously; the two network calls at the end only start requests and return
     * at once.
     */
    public void initConfigs() {
        initPrefs();

        // Folders are created and old ones removed before copyBundledAssets writes into them.
        createDirectories();

        // Copying also runs updateConfigFiles, which stores the bundled versions, so the later
        // remote check compares against up-to-date numbers.
        copyBundledAssets();

        // These loads read local copies left by earlier downloads or fall back to the bundled
        // assets, so price and rating values are available before the network answers.
        loadPriceConfig();
        loadPopRatingConfig();
        loadRatingConfig();

        // Asynchronous; its success callback calls downloadNetConfigs, which in turn starts the
        // rating and price downloads.
        checkNetVersionConfig();
        // Independent of the version check; ignoreBug stays null until this request succeeds.
        downloadIgnoreBug();

    }

    /**
     * Each check only creates folders that are missing, so running it on every launch leaves
     * existing folders as they are; the results of mkdirs are not checked.
     */
    private void createDirectories() {
        if (!configDir.exists()) {
            configDir.mkdirs();
        }
        if (!videoEffectsDir.exists()) {
            videoEffectsDir.mkdirs();
        }
        if (!imagesV2EffectsDir.exists()) {
            imagesV2EffectsDir.mkdirs();
        }
        if (!musicsDir.exists()) {
            musicsDir.mkdirs();
        }
        if (!filtersV2Dir.exists()) {
            filtersV2Dir.mkdirs();
        }
        if (!coversDir.exists()) {
            coversDir.mkdirs();
        }

        //清除老的没用的文件夹
        if (imagesDir.exists()) {
            FileUtil.deleteDir(imagesDir);
        }
        if (filtersDir.exists()) {
            FileUtil.deleteDir(filtersDir);
        }
    }

    /**
     * Synchronized so that concurrent first calls from getVersion and setVersion create one
     * preferences handle and one editor; once both fields are set, further calls do nothing.
     */
    private synchronized void initPrefs() {
        if (sharedPrefs == null || prefsEditor == null) {
            sharedPrefs = App.appContext.getSharedPreferences("config_version", Context.MODE_PRIVATE);
            prefsEditor = sharedPrefs.edit();
        }
    }



    /**
     * 激励评星
     */

    private void downloadRatingConfig(VersionConfig versionConfig) {
        // Set before the version test, so receiving the remote version file alone unlocks
        // isInPopList, whether or not a rating download is needed.
        configLoaded = true;
        // The stored rate_version defaults to 0, so any positive remote rateVersion triggers the
        // download; for example, stored 2 and remote 3 downloads, stored 3 and remote 3 skips.
        int version = getVersion("rate_version");
        if (versionConfig != null && version < versionConfig.rateVersion) {
            // The pop rating config is refreshed only together with a rate version bump, and every
            // retry of this method requests it again.
            downloadPopRatingConfig();
            String url = CdnManager.getInstance().getVersionedUrl(true, "config_cn_v190/"+"rating_config.json");
            url = UrlUtils.addCacheBuster(url);
            HttpUtil.get(url, RatingConfig.class, new HttpUtil.ResponseCallback<RatingConfig>() {
                @Override
                public void onError(ResponseBean error) {
                    Log.e(TAG, "激励评星配置下载失败");
                    // A retry re-enters the whole method with the same versionConfig, so the
                    // version comparison and the pop rating request run again as well.
                    if (ratingRetryCount++ < 3) {
                        downloadRatingConfig(versionConfig);
                    }
                }

                @Override
                public void onSuccess(RatingConfig data) {
                    // A null body leaves the cached ratingConfig untouched.
                    if (data == null) return;
                    ratingConfig = data;
                    String dataStr;
                    try {
                        // The bean is serialized again and saved as rating_config.json so that
                        // loadRatingConfig finds it on the next launch before any network reply.
                        // If serializing or writing throws, the new in-memory value is kept and
                        // only the success log is skipped.
                        dataStr = data.toJsonString();
                        File localFile = new File(configDir, "rating_config.json");
                        FileUtil.writeString(dataStr, localFile.getPath());
                    } catch (Exception e) {
                        return;
                    }
                    Log.i(TAG, "激励评星配置下载完成，rate="+data.rate+" version="+data.version);
                }
            });
        }
    }

    /**
     * Prefers the downloaded copy in configDir; a missing or empty file falls back to the bundled
     * asset. A parse error is printed and leaves ratingConfig unchanged, which is null on a fresh
     * start.
     */
    private void loadRatingConfig() {
        try {
            String configStr = null;
            File localFile = new File(configDir, "rating_config.json");
            if (localFile.exists()) {
                configStr = FileUtil.readString(localFile.getPath());
            }
            if (TextUtils.isEmpty(configStr)) {
                configStr = AssetHelper.readAssetText("config/rating_config.json");
            }
            ratingConfig = JsonUtils.readValue(configStr, new TypeReference<RatingConfig>() {});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when no config is loaded or when the config's version is below
     * LocaleUtil.getVersionCode(). For example, config version 190 with code 194 gives 0, while
     * config version 194 or higher gives its rate.
     */
    public int getRate() {
        if (ratingConfig == null || ratingConfig.version < LocaleUtil.getVersionCode()) {
            return 0;
        }
        return ratingConfig.rate;
    }

    /**
     * 普通评价
     */

    private void downloadPopRatingConfig() {
        // Fetches pop_rating_config.json and replaces popRatingConfig in memory only. This method
        // writes no file, so the next launch's loadPopRatingConfig still reads whatever local file
        // or asset exists. Failures retry through popRatingRetryCount.
        String url = CdnManager.getInstance().getVersionedUrl(true, "config_cn_v190/"+"pop_rating_config.json");
        url = UrlUtils.addCacheBuster(url);
        HttpUtil.get(url, PopRatingConfig.class, new HttpUtil.ResponseCallback<PopRatingConfig>() {
            @Override
            public void onError(ResponseBean error) {
                Log.e(TAG, "普通评星配置下载失败");
                if (popRatingRetryCount++ < 3) {
                    downloadPopRatingConfig();
                }
            }

            @Override
            public void onSuccess(PopRatingConfig data) {
                // A null body keeps the previously loaded value.
                if (data == null) return;
                popRatingConfig = data;
                Log.i(TAG, "普通评星配置下载完成，rate="+data.rate+" version="+data.version);
            }
        });
    }

    /**
     * Same local-then-asset order as loadRatingConfig; parse errors leave popRatingConfig
     * unchanged.
     */
    private void loadPopRatingConfig() {
        try {
            String configStr = null;
            File localFile = new File(configDir, "pop_rating_config.json");
            if (localFile.exists()) {
                configStr = FileUtil.readString(localFile.getPath());
            }
            if (TextUtils.isEmpty(configStr)) {
                configStr = AssetHelper.readAssetText("config/pop_rating_config.json");
            }
            popRatingConfig = JsonUtils.readValue(configStr, new TypeReference<PopRatingConfig>() {});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the config exists with a version not below the version code, its list
     * is non-null, and configLoaded is set; the list is then searched linearly for code.
     */
    public boolean isInPopList(int code) {
        if (popRatingConfig == null || popRatingConfig.version < LocaleUtil.getVersionCode()) {
            return false;
        }
        if (popRatingConfig.popList == null)
            return false;
        // Because configLoaded depends on the remote version file, a value loaded from disk or
        // assets is not consulted until the network check has answered.
        if (!configLoaded)
            return false;
        for (Integer item : popRatingConfig.popList) {
            // item is unboxed for the comparison, so equal values match regardless of Integer
            // caching.
            if (item == code) {
                return true;
            }
        }
        return false;
    }


    /**
     * True once the remote version file has arrived and been parsed in this process.
     */
    public boolean isConfigLoaded() {
        return configLoaded;
    }


    /**
     * 定价配置
     */
    private void downloadPriceConfig(VersionConfig versionConfig) {
        // The stored price_version defaults to 0; nothing happens unless the remote priceVersion
        // is higher.
        int version = getVersion("price_version");
        if (versionConfig != null && version < versionConfig.priceVersion) {
            // Subscription info is refreshed only together with a price version bump.
            downloadSubInfo();
            String url = CdnManager.getInstance().getVersionedUrl(true, "config_cn_v190/"+"price_config.json");
            url = UrlUtils.addCacheBuster(url);
            HttpUtil.get(url, PriceConfig.class, new HttpUtil.ResponseCallback<PriceConfig>() {
                @Override
                public void onError(ResponseBean error) {
                    Log.e(TAG, "价格配置下载失败");
                    // priceRetryCount++ < 2 allows two retries; each retry also requests sub_info
                    // again, which its own counter limits.
                    if (priceRetryCount++ < 2) {
                        downloadPriceConfig(versionConfig);
                    }
                }

                @Override
                public void onSuccess(PriceConfig data) {
                    // A null body keeps the cached priceConfig and leaves the stored version as it
                    // is, so the next version check tries again.
                    if (data == null) return;
                    priceConfig = data;
                    // The old file is deleted before the new one is written. The stored
                    // price_version is advanced only after the write succeeds, so a failed write
                    // makes the next check download again, and loadPriceConfig meanwhile falls
                    // back to the asset.
                    File pageConfigLocal = new File(configDir, "price_config.json");
                    if (pageConfigLocal.exists()) {
                        pageConfigLocal.delete();
                    }
                    try {
                        FileUtil.writeString(JsonUtils.toJson(priceConfig), pageConfigLocal.getPath());
                        setVersion("price_version", versionConfig.priceVersion);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.i(TAG, "价格配置下载完成");
                }
            });
        }
    }

    /**
     * Same local-then-asset order as the rating loaders; the result is cached in priceConfig.
     */
    private void loadPriceConfig() {
        try {
            String configStr = null;
            File localFile = new File(configDir, "price_config.json");
            if (localFile.exists()) {
                configStr = FileUtil.readString(localFile.getPath());
            }
            if (TextUtils.isEmpty(configStr)) {
                configStr = AssetHelper.readAssetText("config/price_config.json");
            }
            priceConfig = JsonUtils.readValue(configStr, new TypeReference<PriceConfig>() {});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Retries the local and asset load when the startup load produced nothing; it can still return
     * null if both sources fail to parse.
     */
    public PriceConfig getPriceConfig() {
        if (priceConfig == null) {
            loadPriceConfig();
        }
        return priceConfig;
    }


    /**
     * 产品信息
     */
    private void downloadSubInfo() {
        String url = CdnManager.getInstance().getVersionedUrl(true, "config_cn_v190/"+"sub_info.json");
        url = UrlUtils.addCacheBuster(url);
        // Parsed as a generic Object, so the payload is stored without being mapped to SubInfo
        // here; getSubInfoList does the typed parse when it reads the file.
        HttpUtil.get(url, Object.class, new HttpUtil.ResponseCallback<Object>() {
            @Override
            public void onError(ResponseBean error) {
                Log.e(TAG, "订阅信息配置下载失败");
                // Pre-decrement: see subInfoRetryCount for the count of retries this allows.
                if (--subInfoRetryCount > 0) {
                    downloadSubInfo();
                }
            }

            @Override
            public void onSuccess(Object data) {
                if (data == null) return;
                File pageConfigLocal = new File(configDir, "sub_info.json");
                if (pageConfigLocal.exists()) {
                    pageConfigLocal.delete();
                }
                // The payload is serialized again with JsonUtils.toJson before it is written; no
                // version key is recorded for sub_info.
                FileUtil.writeString(JsonUtils.toJson(data), pageConfigLocal.getPath());
                Log.i(TAG, "订阅信息配置下载完成");
            }
        });
    }

    /**
     * Reads from disk on every call: the downloaded sub_info.json first, the bundled asset when
     * that file is absent or empty. Returns null if reading or parsing throws.
     */
    public List<SubInfo> getSubInfoList() {
        try {
            String subInfoStr = null;
            File localFile = new File(configDir, "sub_info.json");
            if (localFile.exists()) {
                subInfoStr = FileUtil.readString(localFile.getPath());
            }
            if (TextUtils.isEmpty(subInfoStr)) {
                subInfoStr = AssetHelper.readAssetText("config/sub_info.json");
            }
            return JsonUtils.readValue(subInfoStr, new TypeReference<List<SubInfo>>() {
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 忽略的bug配置
     */
    private void downloadIgnoreBug() {
        String url = CdnManager.getInstance().getVersionedUrl(true, "config_cn_v190/"+"ignore_bug.json");
        url = UrlUtils.addCacheBuster(url);
        // Errors are ignored and there is no retry; a successful call can still store null.
        HttpUtil.get(url, IgnoreBug.class, new HttpUtil.ResponseCallback<IgnoreBug>() {
            @Override
            public void onError(ResponseBean error) {

            }

            @Override
            public void onSuccess(IgnoreBug data) {
                ignoreBug = data;
            }
        });
    }

    /**
     * Null until downloadIgnoreBug succeeds in this process; the value is never saved to disk.
     */
    public IgnoreBug getIgnoreBug() {
        return ignoreBug;
    }


    /**
     * 照片 效果
     */
    public List<Effect> getEffects() {
        // Same list as getFilteredEffects with no file-name prefix excluded.
        return getFilteredEffects(null);
    }

    /**
     * Builds the effect list from nine config files. Each loadEffects call gets the local path,
     * the asset fallback, a flag that is true when the bundled version is higher than the stored
     * one, and the type given to entries whose type is -1. The trending list comes first, the
     * other eight are appended to it, and sortEffectsByTag then orders and filters the result.
     */
    public List<Effect> getFilteredEffects(String filterName) {
        // This is the bundled version_config.json, not the remote one. Once updateConfigFiles has
        // stored the bundled versions, or a download has stored higher ones, the flags are false
        // and the local files are read.
        VersionConfig mVersionConfig = loadVersionConfig();
        // Type numbers used here: 0 shader, 1 star, 2 video, 4 images, 5 sticker, 6 kira, 7 prism,
        // 10 prequel.
        List<Effect> shaderEffects = loadEffects(shaderEffectsFile.getPath(), "config/shader_effects.json",
                mVersionConfig.shaderEffectVersion > getVersion("shader_version")
                , 0);
        List<Effect> starEffects = loadEffects(starEffectsFile.getPath(), "config/star_effects.json",
                mVersionConfig.starEffectVersion > getVersion("star_version")
                , 1);
        List<Effect> videoEffects = loadEffects(videoEffectsFile.getPath(), "config/video_effects.json",
                mVersionConfig.videoEffectVersion > getVersion("video_version")
                , 2);
        List<Effect> imageEffects = loadEffects(imagesEffectsFile.getPath(), "config/images_effects.json",
                mVersionConfig.imageEffectVersion > getVersion("image_version")
                , 4);
        // Passing -1 turns the override into a no-op, because loadEffects only replaces a type of
        // -1; trending entries therefore keep their own types.
        List<Effect> trendingEffects = loadEffects(trendingEffectsFile.getPath(), "config/trending_effects.json",
                mVersionConfig.trendingEffectVersion > getVersion("trending_version")
                , -1);//trending有自己定义的type
        List<Effect> stickerEffect = loadEffects(stickerEffectsFile.getPath(), "config/sticker_effects.json",
                mVersionConfig.stickerEffectVersion > getVersion("sticker_version")
                , 5);
        List<Effect> kiraEffects = loadEffects(kiraEffectsFile.getPath(), "config/kira_effects.json",
                mVersionConfig.kiraEffectVersion > getVersion("kira_version")
                , 6);
        List<Effect> prismEffects = loadEffects(prismEffectsFile.getPath(), "config/prism_effects.json",
                mVersionConfig.prismEffectVersion > getVersion("prism_version")
                , 7);
        List<Effect> prequelEffects = loadEffects(prequelEffectsFile.getPath(), "config/prequel_effects.json",
                mVersionConfig.prequelEffectVersion > getVersion("prequel_version")
                , 10);

        //合并
        trendingEffects.addAll(imageEffects);
        // Append order matters: within one tag, sortEffectsByTag keeps the input order and stops
        // at the first break in a run, so the earlier run of a tag is the one kept.
        trendingEffects.addAll(prismEffects);
        trendingEffects.addAll(prequelEffects);
        trendingEffects.addAll(kiraEffects);
        trendingEffects.addAll(starEffects);
        trendingEffects.addAll(shaderEffects);
        trendingEffects.addAll(videoEffects);
        trendingEffects.addAll(stickerEffect);

        //排序
        trendingEffects = sortEffectsByTag(trendingEffects, filterName);

        // Effects whose tag is not in the sort list are not included in the returned list.
        return trendingEffects;
    }

    //按素材类型组织新的排序
    private List<Effect> sortEffectsByTag(List<Effect> origin, String priorFilterName) {
        //排序配置
        String[] effectSort = null;
        try {
            // The order comes from effects_sort_config.json as a JSON string array; a null read or
            // a parse failure leaves effectSort null and falls through to the built-in list below.
            String sortConfig = FileUtil.readString(effectsSortConfigFile.getPath());
            if (sortConfig != null) {
                effectSort = JsonUtils.readValue(sortConfig, new TypeReference<String[]>() {});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Built-in fallback order, used only when no sort config could be read.
        if (effectSort == null) {
            effectSort = new String[]{"Trending", "Glitter", "Miami", "Tape", "90s", "Sun Blinds", "Revive", "Starlight", "VHS", "Instant", "Plastic", "Malèna", "Nostalgy", "Artascope", "Analog", "Memory", "Film", "Sci-fi", "Nineties", "Paper", "VCR", "Rome", "Sparkle", "Shadow", "Prism", "Polaroid", "Butterfly", "Shimmer", "Rainbow", "Cyberpunk", "Cinema", "Disco", "Vogue", "Quote", "Magazine", "Cosmos", "Movie", "Leak", "Trippy", "Grid", "Glitch", "Halloween", "Smoke", "Lomo", "Weather", "Filme", "Frame", "Noise", "Ray"};
        }
        // A new list is built, so origin is not reordered; effects whose tag never appears in
        // effectSort are never added.
        List<Effect> retEffects = new ArrayList<>(origin.size());
        // Remembers the tag of the last effect added; it keeps its value across iterations of the
        // outer loop.
        String preTag = "";
        // Outer loop over tags in sort order, inner loop over all effects, so the cost grows with
        // tags times effects.
        for (String tag : effectSort) {
            for (Effect effect : origin) {
                // Prefix matches are skipped before the tag test, so they are neither added nor
                // able to end a run; a null priorFilterName turns this off.
                if (priorFilterName != null && effect.fileName.startsWith(priorFilterName)) continue;//跳过文件名以该前缀开头的素材

                // String equals is case-sensitive, so "vhs" would not match "VHS".
                if (effect.tag.equals(tag)) {
                    retEffects.add(effect);
                    //记录当前tag
                    preTag = effect.tag;
                } else {
                    // Once an effect of the current tag has been added, the first later effect
                    // with another tag ends the scan for this tag. This relies on each tag's
                    // effects being contiguous: with tags [A, A, B, A] and order [A, B], the
                    // result is A, A, B, and the last A is not included.
                    if (preTag.equals(tag) && !effect.tag.equals(tag)) break;//滤镜tag已失效，切换到下一个
                }
            }
        }
        return retEffects;
    }

    /**
     * Reads the local file unless firstUse is set, uses the asset when that yields null, and
     * parses a list of effects. Any exception returns an empty list, so a bad file drops only its
     * own group from getFilteredEffects.
     */
    private List<Effect> loadEffects(String path, String assetPath, boolean firstUse, int type) {
        try {
            String effectsStr = null;
            // firstUse means the bundled config is newer than the stored one, so the asset is read
            // directly rather than an older local copy.
            if (!firstUse) {
                effectsStr = FileUtil.readString(path);
            }
            if (effectsStr == null) {
                effectsStr = AssetHelper.readAssetText(assetPath);
            }
            List<Effect> effects = JsonUtils.readValue(effectsStr, new TypeReference<List<Effect>>() {});
            // 为不同的配置文件重新定义类别 type
            for (Effect e : effects) {
                // Entries that already carry a type keep it; only -1 is replaced, so an images
                // entry with type -1 becomes 4.
                if (e.type != -1) continue;
                e.type = type;
            }
            return effects;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>(1);
    }

    /**
     * 滤镜
     */
    public List<Filter> getFilters(int filterType) {

        //优先加载full filter
        List<Filter> mergeFullFilters = loadFilters(filtersConfigFile.getPath(), "config/filters_config.json");

        // 0 selects the main-screen list; any other value selects the edit-screen list.
        List<Filter> trendingFilters;
        if (filterType == 0) {
            //首页
            trendingFilters = loadFilters(trendingFiltersMainFile.getPath(), "config/trending_filters_main.json");

        } else {
            //编辑页面
            trendingFilters = loadFilters(trendingFiltersEditFile.getPath(), "config/trending_filters_edit.json");

        }

        // Trending filters come first and the full list is appended with no duplicate removal, so
        // a filter present in both files appears twice.
        trendingFilters.addAll(mergeFullFilters);

        return trendingFilters;
    }

    /**
     * An empty local file also falls back to the asset here, whereas loadEffects falls back only
     * on null. Only IOException is caught; in that case an empty list is returned.
     */
    public List<Filter> loadFilters(String configPath, String defaultPath) {
        try {
            String filtersConfig = FileUtil.readString(configPath);
            if (TextUtils.isEmpty(filtersConfig)) {
                filtersConfig = AssetHelper.readAssetText(defaultPath);
            }
            return JsonUtils.readValue(filtersConfig, new TypeReference<List<Filter>>() {});
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ArrayList<>(0);
    }


    /**
     * 视频配置
     */
    public String getVideoEffectsPath() {
        return videoEffectsDir.getPath();
    }


    /**
     * music 配置
     */

    public List<LibMusicCategory> getLibMusicCategories() {
        // Read only from the bundled asset, so downloads never change the music library; a blank
        // or missing asset gives an empty list.
        String libMusicsConfig = AssetHelper.readAssetText("config/library_musics.json");
        if (libMusicsConfig == null || libMusicsConfig.trim().length() == 0) {
            return new ArrayList<>();
        }
        try {
            LibMusicConfig config = JsonUtils.readValue(libMusicsConfig, new TypeReference<LibMusicConfig>() {});
            // Copies each category name onto its musics so that the name stays with an item once
            // it is taken out of its category.
            for (LibMusicCategory category : config.libMusicCategories) {
                for (LibMusic libMusic : category.musics) {
                    libMusic.originalCategory = category.category;
                }
            }
            return config.libMusicCategories;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ArrayList<>(0);
    }

    public LibMusicCategory getFavoriteMusicCategory() {
        // A missing, empty or whitespace-only file gives null rather than an empty category.
        String favoritesConfig = FileUtil.readString(favoritesMusicsFile.getPath());
        if (favoritesConfig == null || favoritesConfig.trim().length() == 0) {
            return null;
        }
        LibMusicCategory category = null;
        try {
            // A parse failure is printed and also leaves the result null.
            category = JsonUtils.readValue(favoritesConfig, new TypeReference<LibMusicCategory>() {});
        } catch (IOException e) {
            e.printStackTrace();
        }
        return category;
    }

    /**
     * Null input is ignored, so an existing favorites file is left as it is; write or
     * serialization errors are only printed.
     */
    public void saveFavoriteMusics(LibMusicCategory favoritesCategory) {
        if (favoritesCategory == null) return;
        try {
            FileUtil.writeString(JsonUtils.writeValueAsString(favoritesCategory), favoritesMusicsFile.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 机型列表
     */
    public List<PhoneModel> getSamsungJSeriesModels() {
        // Bundled asset only; a blank asset or a parse error gives an empty list.
        String jSeriesPhoneModelsConfig = AssetHelper.readAssetText("config/samsungJSeriesModelList.json");
        if (jSeriesPhoneModelsConfig == null || jSeriesPhoneModelsConfig.trim().length() == 0) {
            return new ArrayList<>(1);
        }

        try {
            return JsonUtils.readValue(jSeriesPhoneModelsConfig, new TypeReference<List<PhoneModel>>() {});
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ArrayList<>(1);
    }

    /**
     * animtext 配置
     */
    public List<AnimTextFont> getAnimTextFonts() {
        // Same asset-only pattern; only IOException is caught here, while the color and bean
        // readers below catch any Exception.
        String animTextFontsConfig = AssetHelper.readAssetText("config/animtext_fonts.json");
        if (animTextFontsConfig == null || animTextFontsConfig.trim().length() == 0) {
            return new ArrayList<>(1);
        }

        try {
            return JsonUtils.readValue(animTextFontsConfig, new TypeReference<List<AnimTextFont>>() {});
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ArrayList<>(1);
    }

    /**
     * Bundled asset only; a blank asset or any exception gives an empty list.
     */
    public List<AnimTextColor> getAnimTextColors() {
        String animTextColorsConfig = AssetHelper.readAssetText("config/animtext_colors.json");
        if (animTextColorsConfig == null || animTextColorsConfig.trim().length() == 0) {
            return new ArrayList<>(1);
        }

        try {
            return JsonUtils.readValue(animTextColorsConfig, new TypeReference<List<AnimTextColor>>() {});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>(1);
    }

    /**
     * Bundled asset only; a blank asset or any exception gives an empty list.
     */
    public List<AnimTextBean> getAnimTextBeans() {
        String animTextBeansConfig = AssetHelper.readAssetText("config/animtext_beans.json");
        if (animTextBeansConfig == null || animTextBeansConfig.trim().length() == 0) {
            return new ArrayList<>(1);
        }

        try {
            return JsonUtils.readValue(animTextBeansConfig, new TypeReference<List<AnimTextBean>>() {
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>(1);
    }





    /**
     * 配置文件检测
     */

    private void copyBundledAssets() {
        // Directory copies run before updateConfigFiles, which handles only the JSON config files;
        // each copy passes false as its last argument.
        AssetHelper.copyAssetDir("effects/image", imagesV2EffectsDir.getPath(), false);
        AssetHelper.copyAssetDir("effects/star", imagesV2EffectsDir.getPath(), false);
        // Image, star and sticker assets all land in the same imagesV2EffectsDir, so file names
        // must not collide across those three asset folders.
        AssetHelper.copyAssetDir("effects/sticker", imagesV2EffectsDir.getPath() + "/", false);
        AssetHelper.copyAssetDir("effects/font", fontEffectsDir.getPath(), false);
        AssetHelper.copyAssetDir("covers", coversDir.getPath(), false);
        AssetHelper.copyAssetDir("filters", filtersV2Dir.getPath(), false);
        AssetHelper.copyAssetDir("animtext/font", textDir.getPath(), false);

        // Video effects are copied separately because on the launch when the firstOpen_194 flag is
        // still unset they are deleted and replaced.
        copyVideoEffectsFromAssets();
        updateConfigFiles();
    }

    /**
     * Lists the bundled video effect files and copies each one that is missing locally. Files in
     * videoEffectsDir that are not in the asset list are not touched.
     */
    private void copyVideoEffectsFromAssets() {
        AssetManager assetManager = App.appContext.getAssets();
        try {
            String[] videoEffectFileNames = assetManager.list("effects/video");
            // Defaults to true, so a device that has never stored this flag counts as a first
            // open.
            final boolean ifFirstOpen = StatusStore.getInstance().getFlag("firstOpen_194", true);
            // The flag is cleared before the loop, so later launches only copy missing files even
            // if this run throws part way.
            StatusStore.getInstance().setFlag("firstOpen_194", false);

            for (String fileName : videoEffectFileNames) {
                String assetFilePath = "effects/video" + File.separator + fileName;
                File videoEffect = new File(videoEffectsDir, fileName);

                // On the first-open run every bundled name is deleted, so the following existence
                // check copies a fresh version of it.
                if (ifFirstOpen) {
                    //首次打开时删除，之后重新拷贝
                    videoEffect.delete();
                }
                if (!videoEffect.exists()) {
                    AssetHelper.copyAsset(assetFilePath, videoEffect.getPath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 更新配置文件
    private void updateConfigFiles() {
        // For each of the fourteen config files, the asset is copied when the bundled version is
        // higher than the stored one or the local file is missing, and then the bundled version is
        // stored. Example: stored shader_version 12 from a download with bundled 10 keeps the
        // downloaded file; a later build bundling 13 overwrites it. When only a missing file
        // triggers the copy, the stored version drops to the bundled one, so the next remote check
        // downloads the newer copy again.
        VersionConfig mVersionConfig = loadVersionConfig();

        //filter配置文件
        final boolean copyFiltersConfig = mVersionConfig.filterVersion > getVersion("filter_version")
                || !filtersConfigFile.exists();
        if (copyFiltersConfig) {
            // The flag is also passed as the copy call's last argument; inside this branch it is
            // always true.
            AssetHelper.copyAssetFile("config/filters_config.json", filtersConfigFile.getPath(), copyFiltersConfig);
            // Stored right after the copy call, without checking its outcome.
            setVersion("filter_version", mVersionConfig.filterVersion);
        }

        //trending filter 主页配置文件
        final boolean copyTrendingFiltersMainConfig = mVersionConfig.trendingFilterMainVersion > getVersion("trending_filter_main_version")
                || !trendingFiltersMainFile.exists();
        if (copyTrendingFiltersMainConfig) {
            AssetHelper.copyAssetFile("config/trending_filters_main.json", trendingFiltersMainFile.getPath(), copyTrendingFiltersMainConfig);
            setVersion("trending_filter_main_version", mVersionConfig.trendingFilterMainVersion);
        }

        //trending filter 编辑页配置文件
        final boolean copyTrendingFiltersEditConfig = mVersionConfig.trendingFilterEditVersion > getVersion("trending_filter_edit_version")
                || !trendingFiltersEditFile.exists();
        if (copyTrendingFiltersEditConfig) {
            AssetHelper.copyAssetFile("config/trending_filters_edit.json", trendingFiltersEditFile.getPath(), copyTrendingFiltersEditConfig);
            setVersion("trending_filter_edit_version", mVersionConfig.trendingFilterEditVersion);
        }

        //shader配置文件
        final boolean copyShaderConfig = mVersionConfig.shaderEffectVersion > getVersion("shader_version")
                || !shaderEffectsFile.exists();
        if (copyShaderConfig) {
            AssetHelper.copyAssetFile("config/shader_effects.json", shaderEffectsFile.getPath(), copyShaderConfig);
            setVersion("shader_version", mVersionConfig.shaderEffectVersion);
        }

        //星星配置文件
        final boolean copyStarConfig = mVersionConfig.starEffectVersion > getVersion("star_version")
                || !starEffectsFile.exists();
        if (copyStarConfig) {
            AssetHelper.copyAssetFile("config/star_effects.json", starEffectsFile.getPath(), copyStarConfig);
            setVersion("star_version", mVersionConfig.starEffectVersion);
        }
        //星爆配置文件
        final boolean copyKiraConfig = mVersionConfig.kiraEffectVersion > getVersion("kira_version")
                || !kiraEffectsFile.exists();
        if (copyKiraConfig) {
            AssetHelper.copyAssetFile("config/kira_effects.json", kiraEffectsFile.getPath(), copyKiraConfig);
            setVersion("kira_version", mVersionConfig.kiraEffectVersion);
        }

        //视频配置文件
        final boolean copyVideoConfig = mVersionConfig.videoEffectVersion > getVersion("video_version")
                || !videoEffectsFile.exists();
        if (copyVideoConfig) {
            AssetHelper.copyAssetFile("config/video_effects.json", videoEffectsFile.getPath(), copyVideoConfig);
            setVersion("video_version", mVersionConfig.videoEffectVersion);
        }

        //trending配置文件
        final boolean copyTrendingEffectConfig = mVersionConfig.trendingEffectVersion > getVersion("trending_version")
                || !trendingEffectsFile.exists();
        if (copyTrendingEffectConfig) {
            AssetHelper.copyAssetFile("config/trending_effects.json", trendingEffectsFile.getPath(), copyTrendingEffectConfig);
            setVersion("trending_version", mVersionConfig.trendingEffectVersion);
        }

        //图片配置文件
        final boolean copyImageEffectConfig = mVersionConfig.imageEffectVersion > getVersion("image_version")
                || !imagesEffectsFile.exists();
        if (copyImageEffectConfig) {
            AssetHelper.copyAssetFile("config/images_effects.json", imagesEffectsFile.getPath(), copyImageEffectConfig);
            setVersion("image_version", mVersionConfig.imageEffectVersion);
        }

        //sticker配置文件
        final boolean copyStickerEffectConfig = mVersionConfig.stickerEffectVersion > getVersion("sticker_version")
                || !stickerEffectsFile.exists();
        if (copyStickerEffectConfig) {
            AssetHelper.copyAssetFile("config/sticker_effects.json", stickerEffectsFile.getPath(), copyStickerEffectConfig);
            setVersion("sticker_version", mVersionConfig.stickerEffectVersion);
        }

        //prism配置文件
        final boolean copyPrismEffectConfig = mVersionConfig.prismEffectVersion > getVersion("prism_version")
                || !prismEffectsFile.exists();
        if (copyPrismEffectConfig) {
            AssetHelper.copyAssetFile("config/prism_effects.json", prismEffectsFile.getPath(), copyPrismEffectConfig);
            setVersion("prism_version", mVersionConfig.prismEffectVersion);
        }

        //prequel配置文件
        final boolean copyPrequelEffectConfig = mVersionConfig.prequelEffectVersion > getVersion("prequel_version")
                || !prequelEffectsFile.exists();
        if (copyPrequelEffectConfig) {
            AssetHelper.copyAssetFile("config/prequel_effects.json", prequelEffectsFile.getPath(), copyPrequelEffectConfig);
            setVersion("prequel_version", mVersionConfig.prequelEffectVersion);
        }

        //new icon素材对应的配置文件
        final boolean copyNewConfig = mVersionConfig.newGroupsVersion > getVersion("new_groups")
                || !newConfigFile.exists();
        if (copyNewConfig) {
            AssetHelper.copyAssetFile("config/new_config.json", newConfigFile.getPath(), copyNewConfig);
            setVersion("new_groups", mVersionConfig.newGroupsVersion);
        }

        //效果排序配置文件
        final boolean copyEffectSortConfig = mVersionConfig.effectsSortVersion > getVersion("effects_sort_version")
                || !effectsSortConfigFile.exists();
        if (copyEffectSortConfig) {
            AssetHelper.copyAssetFile("config/effects_sort_config.json", effectsSortConfigFile.getPath(), copyEffectSortConfig);
            setVersion("effects_sort_version", mVersionConfig.effectsSortVersion);
        }
    }

    /**
     * Always reads the bundled asset; on any failure a default VersionConfig is returned, so
     * callers receive an object instead of null.
     */
    private VersionConfig loadVersionConfig() {
        try {
            String versionStr = AssetHelper.readAssetText("config/version_config.json");
            return JsonUtils.readValue(versionStr, new TypeReference<VersionConfig>() {});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new VersionConfig();
    }

    /**
     * For each config whose remote version is higher than the stored one, the file is downloaded
     * to its configDir path. The version is stored only in that download's success handler, so a
     * failed or interrupted download is tried again the next time the remote version file is
     * checked.
     */
    private void downloadNetConfigs(VersionConfig netVersionConfig) {
        // A null parse result means nothing is downloaded and configLoaded stays false.
        if (netVersionConfig == null) {
            return;
        }
        // filter configs
        if (netVersionConfig.filterVersion > getVersion("filter_version")) {
            // configUrl is passed as both of the first two arguments; the listener hands every
            // state report to onFilterConfigDownloaded.
            File mFile = new File(configDir, "filters_config.json");
            String configUrl = CdnManager.getInstance().getVersionedUrl(true, "config_cn_v190/"+"filters_config.json");
            Log.i(TAG, "***downloadNetConfigs: download filters_config.json ****");

            DownloadManager.getInstance().download(configUrl, configUrl, mFile, (url, progress, total, state) -> {
                onFilterConfigDownloaded(netVersionConfig, url, progress, total, state);
            });
        }

        if (netVersionConfig.shaderEffectVersion > getVersion("shader_version")) {
            File mFile = new File(configDir, "shader_effects.json");
            String configUrl = CdnManager.getInstance().getVersionedUrl(true, "config_cn_v190/"+"shader_effects.json");
            Log.i(TAG, "***downloadNetConfigs: download shader_effects.json ****");

            DownloadManager.getInstance().download(configUrl, configUrl, mFile, (url, progress, total, state) -> {
                onShaderConfigDownloaded(netVersionConfig, url, progress, total, state);
            });
        }

        if (netVersionConfig.starEffectVersion > getVersion("star_version")) {
            File mFile = new File(configDir, "star_effects.json");
            String configUrl = CdnManager.getInstance().getVersionedUrl(true, "config_cn_v190/"+"star_effects.json");
            Log.i(TAG, "***downloadNetConfigs: download star_effects.json ****");

            DownloadManager.getInstance().download(configUrl, configUrl, mFile, (url, progress, total, state) -> {
                onStarConfigDownloaded(netVersionConfig, url, progress, total, state);
            });
        }

        if (netVersionConfig.kiraEffectVersion > getVersion("kira_version")) {
            File mFile = new File(configDir, "kira_effects.json");
            String configUrl = CdnManager.getInstance().getVersionedUrl(true, "config_cn_v190/"+"kira_effects.json");
            Log.i(TAG, "***downloadNetConfigs: download kira_effects.json ****");

            DownloadManager.getInstance().download(configUrl, configUrl, mFile, (url, progress, total, state) -> {
                onKiraConfigDownloaded(netVersionConfig, url, progress, total, state);
            });
        }

        if (netVersionConfig.videoEffectVersion > getVersion("video_version")) {
            File mFile = new File(configDir, "video_effects.json");
            String configUrl = CdnManager.getInstance().getVersionedUrl(true, "config_cn_v190/"+"video_effects.json");
            Log.i(TAG, "***downloadNetConfigs: download video_effects.json ****");

            DownloadManager.getInstance().download(configUrl, configUrl, mFile, (url, progress, total, state) -> {
                onVideoConfigDownloaded(netVersionConfig, url, progress, total, state);
            });
        }

        if (netVersionConfig.trendingEffectVersion > getVersion("trending_version")) {
            File mFile = new File(configDir, "trending_effects.json");
            String configUrl = CdnManager.getInstance().getVersionedUrl(true, "config_cn_v190/"+"trending_effects.json");
            Log.i(TAG, "***downloadNetConfigs: download trending_effects.json ****");

            DownloadManager.getInstance().download(configUrl, configUrl, mFile, (url, progress, total, state) -> {
                onTrendingConfigDownloaded(netVersionConfig, url, progress, total, state);
            });
        }

        if (netVersionConfig.imageEffectVersion > getVersion("image_version")) {
            File mFile = new File(configDir, "images_effects.json");
            String configUrl = CdnManager.getInstance().getVersionedUrl(true, "config_cn_v190/"+"images_effects.json");
            Log.i(TAG, "***downloadNetConfigs: download images_effects.json ****");

            DownloadManager.getInstance().download(configUrl, configUrl, mFile, (url, progress, total, state) -> {
                onImagesConfigDownloaded(netVersionConfig, url, progress, total, state);
            });
        }

        if (netVersionConfig.stickerEffectVersion > getVersion("sticker_version")) {
            File mFile = new File(configDir, "sticker_effects.json");
            String configUrl = CdnManager.getInstance().getVersionedUrl(true, "config_cn_v190/"+"sticker_effects.json");
            Log.i(TAG, "***downloadNetConfigs: download sticker_effects.json ****");

            DownloadManager.getInstance().download(configUrl, configUrl, mFile, (url, progress, total, state) -> {
                onStickerConfigDownloaded(netVersionConfig, url, progress, total, state);
            });
        }

        if (netVersionConfig.prismEffectVersion > getVersion("prism_version")) {
            File mFile = new File(configDir, "prism_effects.json");
            String configUrl = CdnManager.getInstance().getVersionedUrl(true, "config_cn_v190/"+"prism_effects.json");
            Log.i(TAG, "***downloadNetConfigs: download prism_effects.json ****");

            DownloadManager.getInstance().download(configUrl, configUrl, mFile, (url, progress, total, state) -> {
                onPrismConfigDownloaded(netVersionConfig, url, progress, total, state);
            });
        }

        if (netVersionConfig.prequelEffectVersion > getVersion("prequel_version")) {
            File mFile = new File(configDir, "prequel_effects.json");
            String configUrl = CdnManager.getInstance().getVersionedUrl(true, "config_cn_v190/"+"prequel_effects.json");
            Log.i(TAG, "***downloadNetConfigs: download prequel_effects.json ****");

            DownloadManager.getInstance().download(configUrl, configUrl, mFile, (url, progress, total, state) -> {
                onPrequelConfigDownloaded(netVersionConfig, url, progress, total, state);
            });
        }

        if (netVersionConfig.newGroupsVersion > getVersion("new_groups")) {
            File mFile = new File(configDir, "new_config.json");
            String configUrl = CdnManager.getInstance().getVersionedUrl(true, "config_cn_v190/"+"new_config.json");
            Log.i(TAG, "***downloadNetConfigs: download new_config.json ****");

            DownloadManager.getInstance().download(configUrl, configUrl, mFile, (url, progress, total, state) -> {
                onNewConfigDownloaded(netVersionConfig, url, progress, total, state);
            });
        }

        if (netVersionConfig.effectsSortVersion > getVersion("effects_sort_version")) {
            File mFile = new File(configDir, "effects_sort_config.json");
            String configUrl = CdnManager.getInstance().getVersionedUrl(true, "config_cn_v190/"+"effects_sort_config.json");
            Log.i(TAG, "***downloadNetConfigs: download effects_sort_config.json ****");

            DownloadManager.getInstance().download(configUrl, configUrl, mFile, (url, progress, total, state) -> {
                onEffectsSortConfigDownloaded(netVersionConfig, url, progress, total, state);
            });
        }

        //评星配置文件
        downloadRatingConfig(netVersionConfig);

        //价格配置
        downloadPriceConfig(netVersionConfig);
    }

    /**
     * Handlers receive each progress report; only a SUCCESS state stores a version, and every
     * other state returns without touching the preferences.
     */
    private void onFilterConfigDownloaded(VersionConfig netVersionConfig, String url, long progress, long total, DownloadState state) {
        if (state != DownloadState.SUCCESS) {
            return;
        }
        // The stored value comes from the remote version object captured when the download
        // started, not from the downloaded file's contents.
        setVersion("filter_version", netVersionConfig.filterVersion);
    }

    private void onShaderConfigDownloaded(VersionConfig netVersionConfig, String url, long progress, long total, DownloadState state) {
        if (state != DownloadState.SUCCESS) {
            return;
        }
        setVersion("shader_version", netVersionConfig.shaderEffectVersion);
    }

    private void onStarConfigDownloaded(VersionConfig netVersionConfig, String url, long progress, long total, DownloadState state) {
        if (state != DownloadState.SUCCESS) {
            return;
        }
        setVersion("star_version", netVersionConfig.starEffectVersion);
    }

    private void onKiraConfigDownloaded(VersionConfig netVersionConfig, String url, long progress, long total, DownloadState state) {
        if (state != DownloadState.SUCCESS) {
            return;
        }
        setVersion("kira_version", netVersionConfig.kiraEffectVersion);
    }

    private void onVideoConfigDownloaded(VersionConfig netVersionConfig, String url, long progress, long total, DownloadState state) {
        if (state != DownloadState.SUCCESS) {
            return;
        }
        setVersion("video_version", netVersionConfig.videoEffectVersion);
    }

    private void onTrendingConfigDownloaded(VersionConfig netVersionConfig, String url, long progress, long total, DownloadState state) {
        if (state != DownloadState.SUCCESS) {
            return;
        }
        setVersion("trending_version", netVersionConfig.trendingEffectVersion);
    }

    private void onImagesConfigDownloaded(VersionConfig netVersionConfig, String url, long progress, long total, DownloadState state) {
        if (state != DownloadState.SUCCESS) {
            return;
        }
        setVersion("image_version", netVersionConfig.imageEffectVersion);
    }

    private void onStickerConfigDownloaded(VersionConfig netVersionConfig, String url, long progress, long total, DownloadState state) {
        if (state != DownloadState.SUCCESS) {
            return;
        }
        setVersion("sticker_version", netVersionConfig.stickerEffectVersion);
    }

    private void onPrismConfigDownloaded(VersionConfig netVersionConfig, String url, long progress, long total, DownloadState state) {
        if (state != DownloadState.SUCCESS) {
            return;
        }
        setVersion("prism_version", netVersionConfig.prismEffectVersion);
    }

    private void onPrequelConfigDownloaded(VersionConfig netVersionConfig, String url, long progress, long total, DownloadState state) {
        if (state != DownloadState.SUCCESS) {
            return;
        }
        setVersion("prequel_version", netVersionConfig.prequelEffectVersion);
    }

    private void onNewConfigDownloaded(VersionConfig netVersionConfig, String url, long progress, long total, DownloadState state) {
        if (state != DownloadState.SUCCESS) {
            return;
        }
        setVersion("new_groups", netVersionConfig.newGroupsVersion);
    }

    /**
     * Once stored, sortEffectsByTag keeps reading the downloaded effects_sort_config.json until a
     * bundled effectsSortVersion is higher.
     */
    private void onEffectsSortConfigDownloaded(VersionConfig netVersionConfig, String url, long progress, long total, DownloadState state) {
        if (state != DownloadState.SUCCESS) {
            return;
        }
        setVersion("effects_sort_version", netVersionConfig.effectsSortVersion);
    }

    /**
     * Fetches the remote version_config.json. On success the parsed object drives
     * downloadNetConfigs; on failure only a log line is written, and every config keeps its local
     * version until this method runs again.
     */
    private void checkNetVersionConfig() {
        String url = CdnManager.getInstance().getVersionedUrl(true, "config_cn_v190/"+"version_config.json");
        HttpUtil.get(url, VersionConfig.class, new HttpUtil.ResponseCallback<VersionConfig>() {

            @Override
            public void onSuccess(VersionConfig data) {
                // data may be null; downloadNetConfigs returns early in that case.
                downloadNetConfigs(data);
            }

            @Override
            public void onError(ResponseBean error) {
                Log.e(TAG, "checkNetVersionConfig onFailure: ");
            }
        });
    }

    /**
     * Opens the preferences lazily when needed. A key that was never written returns 0, so any
     * remote or bundled version above 0 counts as newer.
     */
    public int getVersion(String name) {
        if (sharedPrefs == null) {
            initPrefs();
        }
        return sharedPrefs.getInt(name, 0);
    }

    /**
     * Opens the preferences lazily when the editor is missing, then stores the value under name.
     */
    public void setVersion(String name, int version) {
        if (prefsEditor == null) {
            initPrefs();
        }
        // apply() writes to disk in the background, but getVersion sees the new value at once
        // because it reads the same SharedPreferences object.
        prefsEditor.putInt(name, version).apply();
    }
}
