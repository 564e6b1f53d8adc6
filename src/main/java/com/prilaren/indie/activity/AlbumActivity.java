/*
 * Gallery picker that turns a chosen file into a MediaInfo and forwards it. Videos go straight to
 * metadata extraction. Images first open a RouteDialog, whose listener downsizes large images and
 * then extracts metadata as either an image or an image-video. Extraction runs on a background
 * thread, and the result is posted to the UI thread, where target 0 opens video crop and target 1
 * opens the editor. Both launches finish this activity, and failures reset the pick state so the
 * user can pick again.
 */
package com.prilaren.indie.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;

import com.prilaren.album.activity.PhotoListActivity;
import com.prilaren.album.bean.GalleryMedia;
import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.config.AnalyticsHelper;
import com.prilaren.indie.config.MediaStorage;
import com.prilaren.indie.dialog.RouteDialog;
import com.prilaren.indie.media.MediaType;
import com.prilaren.indie.util.BitmapUtil;
import com.prilaren.indie.util.ToastUtils;
import com.prilaren.indie.util.ViewUtils;
import com.prilaren.utils.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class AlbumActivity extends PhotoListActivity {

    /**
     * Created lazily, then reused for every picked image; it is dismissed in onPause when the
     * activity is finishing.
     */
    private RouteDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ViewUtils.initWindow(this);
    }

    @Override
    protected void onMediaPicked(GalleryMedia media) {
        // A null media, empty path or deleted file resets the pick state instead of opening
        // anything.
        if (media == null || TextUtils.isEmpty(media.getPath())
                || !new File(media.getPath()).exists()) {
            resetPickState();
            return;
        }

        if (media.isVideo()) {
            // 0: open the video crop screen once metadata is ready
            prepareMedia(MediaType.VIDEO, media.getPath(), 0);

            // 埋点
            AnalyticsHelper.logEvent("相册_视频选择");
        } else {
            finishWithMedia(media);
        }
    }

    private void finishWithMedia(GalleryMedia media) {
        if (dialog == null) {
            dialog = new RouteDialog(this);
        }
        dialog.setMedia(media);
        dialog.setListener(dialogListener);
        dialog.show();
    }

    @Override
    protected void onMediasPicked(ArrayList<GalleryMedia> medias) {

    }

    private RouteDialog.RouteListener dialogListener = new RouteDialog.RouteListener() {
        @Override
        public void onSelect(GalleryMedia media, boolean changeToVideo) {
            // May replace the path inside media with a downscaled copy before metadata is read.
            GalleryMedia img = compressLargeImage(media);

            // 1: open the editor once metadata is ready
            if (changeToVideo) {
                prepareMedia(MediaType.IMAGE_VIDEO, img.getPath(), 1);

                // 埋点
                AnalyticsHelper.logEvent("相册_图片转视频");
                AnalyticsHelper.logEvent("相册_图片选择");
            } else {
                prepareMedia(MediaType.IMAGE, img.getPath(), 1);

                // 埋点
                AnalyticsHelper.logEvent("相册_图片编辑");
                AnalyticsHelper.logEvent("相册_图片选择");
            }
        }

        @Override
        public void onClose() {
            resetPickState();
        }
    };

    private void bindViews() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Images with both sides under 2000px pass through unchanged. Otherwise the shorter side is
     * scaled to 1080 with the aspect ratio kept, and the result is saved to a new photo path. If
     * decoding or saving fails, media is returned with its original path.
     */
    private GalleryMedia compressLargeImage(GalleryMedia media) {
        BitmapUtil.ImageSize size = BitmapUtil.getImageSize(media.getPath());

        if (size.width < 2000 && size.height < 2000) {
            return media;
        }

        // Example: 4000x3000 gives a ratio of 1.333, so dstHeight is 1080 and dstWidth is
        // round(1440.0) = 1440. 3000x4000 gives 0.75, so dstWidth is 1080 and dstHeight is 1440. A
        // 2000x2000 square gives 1080x1080.
        float ratio = size.width * 1f / size.height;

        int dstWidth = 1080;
        int dstHeight = Math.round(dstWidth / ratio);
        if (ratio > 1) {
            dstHeight = 1080;
            dstWidth = Math.round(dstHeight * ratio);
        }

        Bitmap bm = BitmapUtil.decodeScaled(media.getPath(), dstWidth, dstHeight);
        if (bm == null) {
            return media;
        }

        String savePath = MediaStorage.newPhotoPath();
        boolean saved = BitmapUtil.saveBitmap(bm, savePath);
        if (!saved) {
            bm.recycle();
            return media;
        }

        // media is changed in place, so the listener reads the new path from the same object.
        media.setPath(savePath);
        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
        }

        return media;
    }

    public void prepareMedia(final MediaType mediaType, final String path, final int target) {
        // Keeps MediaMetadataRetriever and bitmap decoding off the UI thread.
        ThreadUtil.runBackground(() -> extractMediaInfo(mediaType, path, target));
    }

    private void extractMediaInfo(MediaType mediaType, String path, final int target) {
        MediaMetadataRetriever mmr = null;

        final MediaInfo info = new MediaInfo();
        try {
            info.mediaType = mediaType;
            info.mediaPath = path;

            // Video metadata arrives as strings, with duration in milliseconds, which is converted
            // to microseconds: "1500" becomes 1,500,000. A missing width, height or duration makes
            // parsing throw, which lands in the catch.
            if (mediaType == MediaType.VIDEO) {
                mmr = new MediaMetadataRetriever();
                mmr.setDataSource(path);
                int width = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int height = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String rotation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                String hasAudio = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
                info.width = width;
                info.height = height;
                info.durationUs = Long.parseLong(duration) * 1000;
                info.endTimeUs = info.durationUs;
                info.rotation = rotation != null ? Integer.parseInt(rotation) : 0;
                // A null value counts as no audio track; any other value is compared with "yes"
                // ignoring case.
                info.hasAudioTrack = hasAudio != null && hasAudio.equalsIgnoreCase("yes");
            } else {
                // Images get a fixed duration from MediaInfo, and their rotation is read from the
                // file. If decodeFile returns null, getWidth throws and the catch handles it.
                Bitmap bitmap = BitmapUtil.decodeFile(path);
                info.width = bitmap.getWidth();
                info.height = bitmap.getHeight();
                info.startTimeUs = 0;
                info.durationUs = MediaInfo.DURATION_US_IMAGE_VIDEO;
                info.endTimeUs = info.durationUs;
                info.rotation = BitmapUtil.readRotation(path);
                bitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShortToast("Extract metadata fail");
            resetPickState();
            return;
        } finally {
            if (mmr != null) {
                try {
                    mmr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The activity may have closed while extraction ran, and then no new screen is started.
        if (isDestroyed() || isFinishing()) {
            return;
        }

        runOnUiThread(() -> dispatchMediaInfo(target, info));
    }

    private void dispatchMediaInfo(int target, MediaInfo info) {
        // Target 0 comes from a video pick and 1 from the route dialog; any other value does
        // nothing.
        if (target == 0) {
            openVideoCrop(info);
        } else if (target == 1) {
            openEditor(info);
        }
    }

    public void openEditor(MediaInfo info) {
        Intent intent = new Intent(this, EditActivity.class);
        intent.putExtra("mediaInfo", info);
        // Tells the editor it was opened from this picker.
        intent.putExtra("fromAlbum", true);
        startActivity(intent);
        finish();
    }

    private void openVideoCrop(MediaInfo info) {
        Intent intent = new Intent(this, VideoCropActivity.class);
        intent.putExtra("mediaInfo", info);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs bindViews only when finishing, so the route dialog's window does not outlive the
        // activity.
        if (isFinishing()) {
            bindViews();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
