/*
 * Maps each kind of downloadable asset to a local File and a versioned CDN URL: effect videos,
 * blend and decor images, fonts, filter LUTs, sticker frames, music and text-animation files.
 * Status methods walk an effect's assets in a fixed order. They return the shared
 * DownloadManager's state for the first missing file's URL, or SUCCESS when every checked file
 * exists. Download methods walk the same assets and queue a download, with the caller's listener,
 * for each missing file. Composite effects delegate to getViewEffectStatus and downloadViewEffect,
 * so those two define how decor images and fonts are handled everywhere.
 */
package com.prilaren.indie.config;

import com.prilaren.cdn.CdnManager;
import com.prilaren.indie.App;
import com.prilaren.indie.bean.AnimTextFont;
import com.prilaren.indie.bean.BlendImage;
import com.prilaren.indie.bean.Effect;
import com.prilaren.indie.bean.Filter;
import com.prilaren.indie.bean.LibMusic;
import com.prilaren.indie.bean.PrequelEffect;
import com.prilaren.indie.bean.PrismEffect;
import com.prilaren.indie.bean.StickerEffect;
import com.prilaren.indie.bean.ViewEffect;
import com.prilaren.indie.util.download.DownloadManager;
import com.prilaren.indie.util.download.DownloadState;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.litepal.R;

public class EffectResourceManager {

    /**
     * These two directories are copied once when the class initializes, so a later reassignment of
     * the RemoteConfigManager fields is not seen here. The font, filter, music and text
     * directories, by contrast, are read on each call.
     */
    private static File videoDir = RemoteConfigManager.videoEffectsDir;
    private static File imageDir = RemoteConfigManager.imagesV2EffectsDir;
    private DownloadManager downloader;

    public File filesDir;

    /**
     * Backed by InstanceHolder, so the instance is created on the first call rather than when this
     * class loads.
     */
    public static EffectResourceManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * App.appContext must be set before the first getInstance call, because the files directory is
     * read here.
     */
    private EffectResourceManager() {
        downloader = DownloadManager.getInstance();
        filesDir = App.appContext.getFilesDir();
    }

    /**
     * Every effect asset URL passes true as the getVersionedUrl flag, while the preview and music
     * URLs pass false.
     */
    public String getCoverUrl(String name) {
        return CdnManager.getInstance().getVersionedUrl(true, "covers_v2/" + name);
    }

    public File getVideoFile(String name) {
        return new File(videoDir, name);
    }

    public String getVideoUrl(String name) {
        return CdnManager.getInstance().getVersionedUrl(true, "effect_video_v2/" + name);
    }

    /**
     * Checks the main video first, then each blend image, then the view effect. Blend images are
     * stored beside the videos and use the video URL prefix. The first missing file decides the
     * result through the downloader's state for its URL. An effect without a video effect counts
     * as SUCCESS.
     */
    public DownloadState getEffectStatus(Effect effect) {
        if (effect.videoEffect == null) {
            return DownloadState.SUCCESS;
        }
        File videoFile = getVideoFile(effect.videoEffect.fileName);
        String videoUrl = getVideoUrl(effect.videoEffect.fileName);
        if (!videoFile.exists()) {
            return downloader.getState(videoUrl);
        }

        List<BlendImage> blendImages = effect.videoEffect.blendImages;

        if (blendImages != null) {
            for (BlendImage blendImage : blendImages) {
                File blendImageFile = getVideoFile(blendImage.imageName);
                String blendImageUrl = getVideoUrl(blendImage.imageName);
                if (!blendImageFile.exists()) {
                    return downloader.getState(blendImageUrl);
                }
            }
        }
        ViewEffect viewEffect = effect.videoEffect.viewEffect;
        if (viewEffect != null) {
            // Returned directly, so this is the last check and any non-SUCCESS state from the view
            // effect becomes the effect's state.
            return getViewEffectStatus(viewEffect);
        }
        return DownloadState.SUCCESS;
    }

    /**
     * Unlike downloadViewEffect, this queues each missing video and blend image without consulting
     * the downloader's state first. The file name is the first argument to each download, and the
     * same listener is passed to every queued file, including those in the view effect.
     */
    public void downloadEffect(Effect effect, DownloadManager.DownloadListener listener) {
        if (effect.videoEffect == null) {
            return;
        }
        File videoFile = getVideoFile(effect.videoEffect.fileName);
        if (!videoFile.exists()) {
            String videoUrl = getVideoUrl(effect.videoEffect.fileName);
            downloader.download(effect.videoEffect.fileName, videoUrl, videoFile, listener);
        }

        List<BlendImage> blendImages = effect.videoEffect.blendImages;
        if (blendImages != null) {
            for (BlendImage blendImage : blendImages) {
                File blendImageFile = getVideoFile(blendImage.imageName);
                if (!blendImageFile.exists()) {
                    String blendImageUrl = getVideoUrl(blendImage.imageName);
                    downloader.download(blendImage.imageName, blendImageUrl, blendImageFile, listener);
                }
            }
        }

        ViewEffect viewEffect = effect.videoEffect.viewEffect;
        if (viewEffect != null) {
            downloadViewEffect(viewEffect, listener);
        }
    }

    /**
     * Checks blend images, then the top, bottom and full-screen decor, then fonts, stopping at the
     * first missing file. Null image names are skipped. A null view effect reports FAIL; callers
     * in this class only pass a non-null one.
     */
    public DownloadState getViewEffectStatus(ViewEffect viewEffect) {
        if (viewEffect == null) {
            return DownloadState.FAIL;
        }
        if (viewEffect.blendImages != null) {
            for (BlendImage blendImage : viewEffect.blendImages) {
                if (blendImage.imageName != null) {
                    if (!getEffectImageFile(blendImage.imageName).exists()) {
                        return DownloadManager.getInstance().getState(getEffectImageUrl(blendImage.imageName));
                    }
                }
            }
        }
        if (viewEffect.topDecor != null && viewEffect.topDecor.imageName != null) {
            if (!getEffectImageFile(viewEffect.topDecor.imageName).exists()) {
                return DownloadManager.getInstance().getState(getEffectImageUrl(viewEffect.topDecor.imageName));
            }
        }
        if (viewEffect.bottomDecor != null && viewEffect.bottomDecor.imageName != null) {
            if (!getEffectImageFile(viewEffect.bottomDecor.imageName).exists()) {
                return DownloadManager.getInstance().getState(getEffectImageUrl(viewEffect.bottomDecor.imageName));
            }
        }
        if (viewEffect.fullScreenDecor != null && viewEffect.fullScreenDecor.imageName != null) {
            if (!getEffectImageFile(viewEffect.fullScreenDecor.imageName).exists()) {
                return DownloadManager.getInstance().getState(getEffectImageUrl(viewEffect.fullScreenDecor.imageName));
            }
        }
        if (viewEffect.fonts != null) {
            for (String font : viewEffect.fonts) {
                if (!getEffectFontFile(font).exists()) {
                    return DownloadManager.getInstance().getState(getEffectFontUrl(font));
                }
            }
        }
        return DownloadState.SUCCESS;
    }

    /**
     * Only blend images are checked for a prequel effect. Unlike getEffectStatus, a null effect
     * reports FAIL rather than SUCCESS.
     */
    public DownloadState getPrequelEffectStatus(PrequelEffect prequelEffect) {
        if (prequelEffect == null) {
            return DownloadState.FAIL;
        }
        if (prequelEffect.blendImages != null) {
            for (BlendImage blendImage : prequelEffect.blendImages) {
                if (blendImage.imageName != null) {
                    if (!getEffectImageFile(blendImage.imageName).exists()) {
                        return DownloadManager.getInstance().getState(getEffectImageUrl(blendImage.imageName));
                    }
                }
            }
        }
        return DownloadState.SUCCESS;
    }

    /**
     * As in downloadViewEffect, a missing image is queued only while the downloader reports FAIL
     * for its URL, so a URL in any other state is left alone. The image name is the first download
     * argument.
     */
    public void downloadPrequelEffect(PrequelEffect prequelEffect, DownloadManager.DownloadListener listener) {
        if (prequelEffect == null) {
            return;
        }
        if (prequelEffect.blendImages != null) {
            for (BlendImage blendImage : prequelEffect.blendImages) {
                if (blendImage.imageName == null) {
                    continue;
                }
                String url = getEffectImageUrl(blendImage.imageName);
                File file = getEffectImageFile(blendImage.imageName);
                if (!file.exists() && downloader.getState(url) == DownloadState.FAIL) {
                    downloader.download(blendImage.imageName, url, file, listener);
                }
            }
        }
    }

    public File getEffectFontFile(String fontName) {
        return new File(RemoteConfigManager.fontEffectsDir, fontName);
    }

    public String getEffectFontUrl(String fontName) {
        return CdnManager.getInstance().getVersionedUrl(true,"effect_font/" + fontName);
    }

    /**
     * Effect images (blend, decor and star) live in imageDir and are fetched from
     * effect_image_v2/. The same name serves as both the local file name and the tail of the CDN
     * path.
     */
    public File getEffectImageFile(String imageName) {
        return new File(imageDir, imageName);
    }

    public String getEffectImageUrl(String imageName) {
        return CdnManager.getInstance().getVersionedUrl(true, "effect_image_v2/" + imageName);
    }

    /**
     * Downloads in the same order that getViewEffectStatus checks. Each asset is queued only if
     * its file is missing and the downloader reports FAIL for its URL, with its image or font name
     * as the first argument. The view effect must be non-null; every caller in this class checks
     * that first.
     */
    public void downloadViewEffect(ViewEffect viewEffect, DownloadManager.DownloadListener listener) {
        if (viewEffect.blendImages != null) {
            for (BlendImage blendImage : viewEffect.blendImages) {
                if (blendImage.imageName == null) {
                    continue;
                }
                String url = getEffectImageUrl(blendImage.imageName);
                File file = getEffectImageFile(blendImage.imageName);
                if (!file.exists() && downloader.getState(url) == DownloadState.FAIL) {
                    downloader.download(blendImage.imageName, url, file, listener);
                }
            }
        }
        if (viewEffect.topDecor != null && viewEffect.topDecor.imageName != null) {
            File file = getEffectImageFile(viewEffect.topDecor.imageName);
            String url = getEffectImageUrl(viewEffect.topDecor.imageName);
            if (!file.exists() && downloader.getState(url) == DownloadState.FAIL) {
                downloader.download(viewEffect.topDecor.imageName, url, file, listener);
            }
        }
        if (viewEffect.bottomDecor != null && viewEffect.bottomDecor.imageName != null) {
            File file = getEffectImageFile(viewEffect.bottomDecor.imageName);
            String url = getEffectImageUrl(viewEffect.bottomDecor.imageName);
            if (!file.exists() && downloader.getState(url) == DownloadState.FAIL) {
                downloader.download(viewEffect.bottomDecor.imageName, url, file, listener);
            }
        }
        if (viewEffect.fullScreenDecor != null && viewEffect.fullScreenDecor.imageName != null) {
            File file = getEffectImageFile(viewEffect.fullScreenDecor.imageName);
            String url = getEffectImageUrl(viewEffect.fullScreenDecor.imageName);
            if (!file.exists() && downloader.getState(url) == DownloadState.FAIL) {
                downloader.download(viewEffect.fullScreenDecor.imageName, url, file, listener);
            }
        }
        if (viewEffect.fonts != null) {
            for (String fontName : viewEffect.fonts) {
                File file = getEffectFontFile(fontName);
                String url = getEffectFontUrl(fontName);
                if (!file.exists() && downloader.getState(url) == DownloadState.FAIL) {
                    downloader.download(fontName, url, file, listener);
                }
            }
        }
    }

    /**
     * Needs a star or kira effect; with neither, the result is FAIL. Checks the star image, then
     * only the first LUT blend image, then the kira view effect, returning the first non-SUCCESS
     * state. Example: the star image is present, the first LUT image is missing, and the
     * downloader reports FAIL for it. The result is FAIL, and the kira view effect is never looked
     * at.
     */
    public DownloadState getStarEffectStatus(Effect effect) {
        if (effect == null || (effect.starEffect == null && effect.kiraEffect == null)) {
            return DownloadState.FAIL;
        }
        String starImage = null;
        if (effect.starEffect != null) {
            starImage = effect.starEffect.starImage;
        }
        if (starImage != null) {
            if (!getEffectImageFile(starImage).exists()) {
                return DownloadManager.getInstance().getState(getEffectImageUrl(starImage));
            }
        }

        List<BlendImage> blendImages = null;
        if (effect.starEffect != null) {
            // The else branch runs only when starEffect is null, and the guard above then
            // guarantees kiraEffect is non-null. When both exist, the star effect's LUT list is
            // used.
            blendImages = effect.starEffect.getLutBlendImages();
        } else {
            blendImages = effect.kiraEffect.getLutBlendImages();
        }
        if (blendImages != null) {
            // Only index 0 counts toward the status; any further LUT images are neither checked
            // nor downloaded.
            if (blendImages.size() > 0) {
                if (!getEffectImageFile(blendImages.get(0).imageName).exists()) {
                    return DownloadManager.getInstance().getState(getEffectImageUrl(blendImages.get(0).imageName));
                }
            }
        }
        if (effect.kiraEffect != null) {
            if (effect.kiraEffect.viewEffect != null) {
                DownloadState state = getViewEffectStatus(effect.kiraEffect.viewEffect);
                if (state != DownloadState.SUCCESS) {
                    return state;
                }
            }
        }

        return DownloadState.SUCCESS;
    }

    /**
     * Mirrors getStarEffectStatus, but queues each missing file whatever the downloader's state
     * and passes the URL itself as the first download argument. The kira view effect goes through
     * downloadViewEffect and its FAIL-only rule.
     */
    public void downloadStarEffect(Effect effect, DownloadManager.DownloadListener listener) {
        if (effect == null || (effect.starEffect == null && effect.kiraEffect == null)) {
            return;
        }
        String starImage = null;
        if (effect.starEffect != null) {
            starImage = effect.starEffect.starImage;
        }
        if (starImage != null) {
            String url = getEffectImageUrl(starImage);
            File file = getEffectImageFile(starImage);
            if (!file.exists()) {
                downloader.download(url, url, file, listener);
            }
        }

        List<BlendImage> blendImages = null;
        if (effect.starEffect != null) {
            blendImages = effect.starEffect.getLutBlendImages();
        } else {
            blendImages = effect.kiraEffect.getLutBlendImages();
        }
        if (blendImages != null) {
            if (blendImages.size() > 0) {
                String url = getEffectImageUrl(blendImages.get(0).imageName);
                File file = getEffectImageFile(blendImages.get(0).imageName);
                if (!file.exists()) {
                    downloader.download(url, url, file, listener);
                }
            }
        }
        if (effect.kiraEffect != null) {
            if (effect.kiraEffect.viewEffect != null) {
                downloadViewEffect(effect.kiraEffect.viewEffect, listener);
            }
        }
    }

    /**
     * Sticker frames sit in a subfolder of imageDir named by the sticker's srcDir, and their URL
     * nests the same folder name under effect_image_v2.
     */
    public File getStickerFrameFile(String folder, String frameName) {
        return new File(imageDir.getPath() + "/" + folder, frameName);
    }

    public String getStickerFrameUrl(String folder, String frameName) {
        return CdnManager.getInstance().getVersionedUrl(true,"effect_image_v2//" + folder + "/" + frameName);
    }

    public File getStickerImageFile(String name) {
        return new File(imageDir.getPath(), name);
    }

    public String getStickerImageUrl(String name) {
        return CdnManager.getInstance().getVersionedUrl(true, "effect_image_v2//" + name);
    }

    /**
     * Checks every LUT blend image first, then every frame name, returning the downloader's state
     * for the first missing file. A null sticker effect reports FAIL.
     */
    public DownloadState getStickerEffectStatus(StickerEffect stickerEffect) {
        if (stickerEffect == null) {
            return  DownloadState.FAIL;
        }

        List<BlendImage> blendImages = stickerEffect.getLutBlendImages();
        if (blendImages != null) {
            if (blendImages.size() > 0) {
                for (BlendImage blendImage : blendImages) {
                    if (!getStickerImageFile(blendImage.imageName).exists()) {
                        return DownloadManager.getInstance().getState(getStickerImageUrl(blendImage.imageName));
                    }
                }
            }
        }

        List<String> frameNames = stickerEffect.getStickerFrameNames();

        if (frameNames != null) {
            for (String frameName : frameNames) {
                if (!getStickerFrameFile(stickerEffect.srcDir, frameName).exists()) {
                    return DownloadManager.getInstance().getState(getStickerFrameUrl(stickerEffect.srcDir, frameName));
                }
            }
        }

        return DownloadState.SUCCESS;
    }

    public void downloadStickerEffect(StickerEffect stickerEffect, DownloadManager.DownloadListener listener) {
        if (stickerEffect == null) {
            return;
        }
        // The srcDir subfolder, with any missing parents, is created before any frame download is
        // queued, so the frame files have a directory to land in.
        File folder = new File(imageDir.getPath() + "/" + stickerEffect.srcDir);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        List<BlendImage> blendImages = stickerEffect.getLutBlendImages();
        if (blendImages != null) {
            if (blendImages.size() > 0) {
                for (BlendImage blendImage : blendImages) {
                    File blendFile = getStickerImageFile(blendImage.imageName);
                    String url = getStickerImageUrl(blendImage.imageName);
                    if (!blendFile.exists()) {
                        downloader.download(url, url, blendFile, listener);
                    }
                }
            }
        }

        List<String> frameNames = stickerEffect.getStickerFrameNames();
        if (frameNames != null) {
            for (String frameName : frameNames) {
                File frameFile = getStickerFrameFile(stickerEffect.srcDir, frameName);
                String url = getStickerFrameUrl(stickerEffect.srcDir, frameName);
                if (!frameFile.exists()) {
                    downloader.download(url, url, frameFile, listener);
                }
            }
        }
    }

    public File getFilterLutFile(String lutName) {
        return new File(RemoteConfigManager.filtersV2Dir, lutName);
    }

    public String getFilterUrl(String lutName) {
        return CdnManager.getInstance().getVersionedUrl(true, "filter_v2/" + lutName);
    }

    /**
     * Only the LUT image is checked: a filter without one reports SUCCESS, and a null filter
     * reports FAIL.
     */
    public DownloadState getFilterStatus(Filter filter) {
        if (filter == null) {
            return DownloadState.FAIL;
        }

        if (filter.lutImage != null) {
            if (!getFilterLutFile(filter.lutImage).exists()) {
                return DownloadManager.getInstance().getState(getFilterUrl(filter.lutImage));
            }
        }

        return DownloadState.SUCCESS;
    }

    /**
     * The filter must be non-null, since lutImage is read without a check. The URL is also the
     * first download argument.
     */
    public void downloadFilter(Filter filter, DownloadManager.DownloadListener listener) {
        String lutName = filter.lutImage;
        if (lutName != null) {
            String url = getFilterUrl(lutName);
            File file = getFilterLutFile(lutName);
            if (!file.exists()) {
                downloader.download(url, url, file, listener);
            }
        }
    }

    /**
     * Preview and music URLs append a fixed extension, so callers pass bare names. For example,
     * "x" hands getVersionedUrl the path purchase/preview/x.jpg.
     */
    public String getPreviewUrl(String previewName) {
        return CdnManager.getInstance().getVersionedUrl(false, "purchase/preview/" + previewName + ".jpg");
    }

    /**
     * Appends .m4a, so musicName "x" becomes x.m4a in RemoteConfigManager.musicsDir, matching the
     * extension that getMusicUrl requests.
     */
    public File getMusicFile(String musicName) {
        return new File(RemoteConfigManager.musicsDir, musicName + ".m4a");
    }

    public String getMusicUrl(String previewName) {
        return CdnManager.getInstance().getVersionedUrl(false, "purchase/sound_c/" + previewName + ".m4a");
    }

    public DownloadState checkMusicStatus(String musicName) {
        if (getMusicFile(musicName).exists()) {
            return DownloadState.SUCCESS;
        }
        String url = getMusicUrl(musicName);
        return downloader.getState(url);
    }

    /**
     * Both the file and the URL come from musicRes.filename; musicFileName is only the first
     * download argument. The download is queued even when the file already exists.
     */
    public void downloadMusic(String musicFileName, LibMusic musicRes, DownloadManager.DownloadListener listener) {
        String url = getMusicUrl(musicRes.filename);
        File file = getMusicFile(musicRes.filename);
        downloader.download(musicFileName, url, file, listener);
    }

    public File getTextAnimFile(String fileName) {
        return new File(RemoteConfigManager.textDir, fileName);
    }

    public String getTextAnimUrl(String fileName) {
        return CdnManager.getInstance().getVersionedUrl(true, "textanim/" + fileName);
    }

    /**
     * An existing file means SUCCESS; otherwise the downloader's state for the text-animation URL
     * decides.
     */
    public DownloadState checkTextAnimStatus(String fileName) {
        if (getTextAnimFile(fileName).exists()) {
            return DownloadState.SUCCESS;
        }
        return downloader.getState(getTextAnimUrl(fileName));
    }

    /**
     * The font name gives both the file and the URL, and the download is queued with no existence
     * or state check.
     */
    public void downloadTextAnimFont(AnimTextFont font, DownloadManager.DownloadListener listener) {
        File file = getTextAnimFile(font.fontName);
        String url = getTextAnimUrl(font.fontName);
        downloader.download("", url, file, listener);
    }

    //Prism
    public DownloadState getPrismEffectStatus(PrismEffect prismEffect) {
        // A null prism effect reports SUCCESS. Otherwise this checks the background video, the
        // foreground video, the blend images and the view effect, in that order. As in
        // getEffectStatus, blend images resolve in the video directory under the video URL prefix.
        if (prismEffect == null) {
            return DownloadState.SUCCESS;
        }
        if (prismEffect.bgVideo != null) {
            File videoFile = getVideoFile(prismEffect.bgVideo.videoName);
            String videoUrl = getVideoUrl(prismEffect.bgVideo.videoName);
            if (!videoFile.exists()) {
                return downloader.getState(videoUrl);
            }
        }

        if (prismEffect.fgVideo != null) {
            File videoFile = getVideoFile(prismEffect.fgVideo.videoName);
            String videoUrl = getVideoUrl(prismEffect.fgVideo.videoName);
            if (!videoFile.exists()) {
                return downloader.getState(videoUrl);
            }
        }

        List<BlendImage> blendImages = prismEffect.blendImages;

        if (blendImages != null) {
            for (BlendImage blendImage : blendImages) {
                File blendImageFile = getVideoFile(blendImage.imageName);
                String blendImageUrl = getVideoUrl(blendImage.imageName);
                if (!blendImageFile.exists()) {
                    return downloader.getState(blendImageUrl);
                }
            }
        }
        ViewEffect viewEffect = prismEffect.viewEffect;
        if (viewEffect != null) {
            return getViewEffectStatus(viewEffect);
        }
        return DownloadState.SUCCESS;
    }

    /**
     * Queues each missing video and blend image without a state check, keyed by file name, then
     * passes the view effect to downloadViewEffect.
     */
    public void downloadPrismEffect(PrismEffect prismEffect, DownloadManager.DownloadListener listener) {
        if (prismEffect == null) {
            return;
        }
        if (prismEffect.bgVideo != null) {
            File videoFile = getVideoFile(prismEffect.bgVideo.videoName);
            String videoUrl = getVideoUrl(prismEffect.bgVideo.videoName);
            if (!videoFile.exists()) {
                downloader.download(prismEffect.bgVideo.videoName, videoUrl, videoFile, listener);
            }
        }

        if (prismEffect.fgVideo != null) {
            File videoFile = getVideoFile(prismEffect.fgVideo.videoName);
            String videoUrl = getVideoUrl(prismEffect.fgVideo.videoName);
            if (!videoFile.exists()) {
                downloader.download(prismEffect.fgVideo.videoName, videoUrl, videoFile, listener);
            }
        }

        List<BlendImage> blendImages = prismEffect.blendImages;
        if (blendImages != null) {
            for (BlendImage blendImage : blendImages) {
                File blendImageFile = getVideoFile(blendImage.imageName);
                if (!blendImageFile.exists()) {
                    String blendImageUrl = getVideoUrl(blendImage.imageName);
                    downloader.download(blendImage.imageName, blendImageUrl, blendImageFile, listener);
                }
            }
        }

        ViewEffect viewEffect = prismEffect.viewEffect;
        if (viewEffect != null) {
            downloadViewEffect(viewEffect, listener);
        }
    }

    /**
     * Builds the agreement page address with the app name URL-encoded as UTF-8 and a fixed theme=0
     * parameter. Every Java platform must support UTF-8, so in practice the catch path is not
     * reached.
     */
    public String getUserAgreementUrl() {
        try {
            String agreementUrl = "https://res.app-host.example/common/web/agreement.html?";
            String encodedName =
                    URLEncoder.encode(App.appContext.getString(R.string.app_name), "UTF-8");
            String theme = "&theme=0";
            return agreementUrl + "name=" + encodedName + theme;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getPrivacyUrl() {
        return "https://res.app-host.example/common/web/privacy_indie.html";
    }

    /**
     * The JVM initializes this holder, and so builds the single instance, on the first getInstance
     * call. Class initialization runs only once, even when several threads make that first call at
     * the same time.
     */
    private static class InstanceHolder {
        private static final EffectResourceManager instance = new EffectResourceManager();
    }


}
