/*
 * Shows a finished photo or video after export, and lets the user copy it to the album, share it,
 * go home or go back. It also runs the post-save ad, the rating prompt and the watermark purchase
 * flow. onCreate reads the SavedMedia and flags from the Intent and sizes the preview panel.
 * Images load through Glide, while videos wait for the SurfaceView surface to build a looping
 * MediaPlayer, whose first prepared playback doubles as an export check. 800 ms after creation an
 * ad is shown to locked users, and either way the save count is bumped and a rating dialog may
 * follow.
 */
package com.prilaren.indie.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.prilaren.ad.AdManager;
import com.prilaren.ad.admob.banner.BannerAdActivity;
import com.prilaren.rating.AppRater;
import com.prilaren.share.ShareHelper;
import com.prilaren.indie.AppState;
import com.prilaren.indie.ad.AdHelper;
import com.prilaren.indie.bean.SavedMedia;
import com.prilaren.indie.config.AnalyticsHelper;
import com.prilaren.indie.config.MediaStorage;
import com.prilaren.indie.config.PurchaseManager;
import com.prilaren.indie.config.RemoteConfigManager;
import com.prilaren.indie.dialog.InteractDialog;
import com.prilaren.indie.dialog.LoadingDialog;
import com.prilaren.indie.dialog.RateDialog;
import com.prilaren.indie.media.MediaType;
import com.prilaren.indie.status.StatusStore;
import com.prilaren.indie.util.ScreenUtils;
import com.prilaren.indie.util.ToastUtils;
import com.prilaren.indie.util.ViewUtils;
import com.prilaren.indie.view.SwitchButton;
import com.prilaren.utils.ThreadUtil;
import com.ryzenrise.indie.cn.R;

import java.io.File;
import java.io.IOException;

public class SaveActivity extends BannerAdActivity {


    @BindView(R.id.adBanner)
    RelativeLayout adBanner;
    /**
     * Set when this screen follows a re-export; it only decides whether a success event is logged
     * once playback shows a positive duration.
     */
    private boolean reexport;
    private boolean fromEdit = false;
    private boolean fromAlbum = false;

    private MediaPlayer player;
    private SavedMedia savedMedia;
    private RateDialog ratingDialog;
    private LoadingDialog loadingDialog;
    /**
     * When true, a RESULT_OK return from the VIP screen requests a re-export and closes this
     * screen; otherwise that result changes nothing.
     */
    private boolean removeWatermarkOnReturn;
    /**
     * Stays null when the extra is absent or not a MediaType, and the edit-source analytics are
     * then skipped.
     */
    private MediaType mediaType = null;
    @BindView(R.id.rl_root)
    RelativeLayout rootView;
    @BindView(R.id.rl_show)
    RelativeLayout showPanel;
    @BindView(R.id.iv_picture)
    ImageView pictureIv;
    @BindView(R.id.surface_view)
    SurfaceView surfaceView;
    @BindView(R.id.btn_watermark)
    SwitchButton watermarkBtn;
    @BindView(R.id.tv_save_tip)
    TextView saveTipTv;

    /**
     * Lets checkExportResult act once per activity instance, although a new player is built on
     * every surfaceChanged.
     */
    private boolean exportPending = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If inflating the layout throws, the screen toasts and closes before any binding
            // happens.
            setContentView(R.layout.activity_save);
        } catch (Exception e) {
            ToastUtils.showShortToast("Exception!");
            finish();
            return;
        }
        getWindow().setBackgroundDrawable(null);
        ButterKnife.bind(this);

        //获取传递过来的数据
        Intent intent = getIntent();
        savedMedia = intent.getParcelableExtra("savedMedia");
        removeWatermarkOnReturn = intent.getBooleanExtra("returnRemoveWm", false);
        reexport = intent.getBooleanExtra("reexport", false);
        fromEdit = intent.getBooleanExtra("fromEdit", false);
        fromAlbum = intent.getBooleanExtra("fromAlbum", false);
        // Failures here are swallowed, so a bad extra only leaves mediaType null.
        try {
            mediaType = (MediaType) getIntent().getSerializableExtra("mediaType");
        } catch (Exception e) {
        }
        // Nothing below works without the media, so a missing extra ends the activity.
        if (null == savedMedia) {
            ToastUtils.showShortToast("Exception!");
            finish();
            return;
        }
        // The callback is registered before the preview is shown, so playback starts once the
        // surface reports its size.
        addSurfaceCallback();
        bindWatermarkToggle();
        showSavedMedia();
        AnalyticsHelper.logEvent("保存_进入次数");
        if (savedMedia.isVideo){
            AnalyticsHelper.logUserEvent("保存_视频", "1.9.4");
        }else {
            AnalyticsHelper.logUserEvent("保存_图片", "1.9.4");
        }

        // The event prefix depends on origin and type: album video, album image edited as video,
        // other album images, or, for camera captures, video versus photo.
        if (fromEdit && mediaType != null) {
            String s = "";
            if (fromAlbum){
                if (mediaType == MediaType.VIDEO) {
                    s = "相册视频";
                }else if (mediaType == MediaType.IMAGE_VIDEO) {
                    s = "相册图片_视频形式编辑";
                }else {
                    s = "相册图片_图片形式编辑";
                }
            }else s = mediaType == MediaType.VIDEO ? "录像" : "拍照";
            String event = String.format("%s_编辑主页完成_保存页", s);
            AnalyticsHelper.logUserEvent(event, "1.9.5");
        }

        // 延迟广告逻辑
        ThreadUtil.postDelayed(this::showAdIfActive, 800);
    }

    private void showAdIfActive() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        showAd();
    }

    private void showSavedMedia() {
        resizeShowPanel();
        // Unlocked users see the watermark-free file, everyone else the watermarked one; clickSave
        // and clickShare use the same choice.
        String showPath = PurchaseManager.unlocked ? savedMedia.noWatermarkMedia : savedMedia.hasWatermarkMedia;
        int dcimIndex = showPath.indexOf("DCIM");
        // The tip shows the path from its DCIM segment onward, so /x/DCIM/a.jpg shows as
        // DCIM/a.jpg. Without DCIM, indexOf gives -1, Math.max clamps it to 0, and the full path
        // is shown.
        String displayPath = showPath.substring(Math.max(0, (dcimIndex >= showPath.length() ? 0 : dcimIndex)));
        // Videos are not loaded here; playback starts from the surface callback.
        if (savedMedia.isVideo) {
            pictureIv.setVisibility(View.GONE);
            surfaceView.setVisibility(View.VISIBLE);
            saveTipTv.setText(getString(R.string.video_save_to) + displayPath);
        } else {
            surfaceView.setVisibility(View.GONE);
            pictureIv.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(showPath)
                    .into(pictureIv);
            saveTipTv.setText(getString(R.string.image_save_to) + displayPath);
        }
        MediaStorage.scanFile(this, showPath);
    }

    private void resizeShowPanel() {
        // A zero or negative area, such as an unknown side, leaves the layout as inflated.
        if (savedMedia.width * savedMedia.height <= 0) {
            return;
        }
        float ratio = savedMedia.width * 1f / savedMedia.height;
        float panelWidth = ScreenUtils.getScreenWidth();
        float panelHeight = (int) (panelWidth / ratio);
        // Landscape and square media start at screen width, and portrait media start at 60% of
        // screen height. Height is then capped at half the screen. For example, 1080x1920 media on
        // a 1080x2340 screen gives ratio 0.5625 and height 1404, which is capped to 1170, so the
        // width becomes 658.
        if (ratio < 1) {
            panelHeight = ScreenUtils.getScreenHeight() * 0.6f;
            panelWidth = panelHeight * ratio;
        }
        float maxHeight = ScreenUtils.getScreenHeight() * 0.5f;
        float maxWidth = ScreenUtils.getScreenWidth();
        if (panelHeight >= maxHeight) {
            panelHeight = maxHeight;
            panelWidth = maxHeight * ratio;
        } else if (panelWidth > maxWidth) {
            panelWidth = maxHeight;
            panelHeight = (int) (maxHeight / ratio);
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) showPanel.getLayoutParams();
        layoutParams.width = Math.round(panelWidth);
        layoutParams.height = Math.round(panelHeight);
        showPanel.setLayoutParams(layoutParams);
    }

    private void addSurfaceCallback() {
        // Playback follows the surface lifecycle: each size change builds a fresh player bound to
        // the holder, and destruction releases it.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // A file that cannot be opened is reported with a toast rather than thrown out of
                // the callback.
                try {
                    prepareVideo(holder);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.showShortToast("Player catchMainLooper failed");
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                releasePlayer();
            }
        });
    }

    private void prepareVideo(SurfaceHolder holder) throws IOException {
        // Releasing first means at most one player exists at a time.
        releasePlayer();
        if (null == savedMedia || !savedMedia.isVideo) {
            return;
        }
        // The watermark-free file is played even for locked users; the watermarked one is used
        // only when that path is null.
        String videoPath = savedMedia.noWatermarkMedia;
        if (null == videoPath) {
            videoPath = savedMedia.hasWatermarkMedia;
        }
        if (null == player && !isDestroyed()) {
            player = new MediaPlayer();
            player.setDataSource(videoPath);
            player.setDisplay(holder);
            player.setOnPreparedListener(mp -> onVideoPrepared(mp));
            // prepareAsync returns at once; start and the export check happen in onVideoPrepared.
            player.prepareAsync();
            player.setOnVideoSizeChangedListener((mp, width, height) -> onVideoSizeChanged(mp, width, height));
            player.setLooping(true);
        }
    }

    /**
     * Starts looping playback, then lets checkExportResult read the duration of the now-prepared
     * player.
     */
    private void onVideoPrepared(MediaPlayer mp) {
        player.start();
        checkExportResult();
    }

    private static void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

    }

    /**
     * Called from onResume to undo stopPlayback from onStop, since a stopped MediaPlayer must be
     * prepared again before start. On the first resume the player is still null, so nothing
     * happens. Errors are only logged.
     */
    private void resumePlayback() {
        if (null != player && !player.isPlaying()) {
            try {
                player.prepare();
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops the player but keeps it, so onResume can restart it; releasing is left to
     * surfaceDestroyed and finishActivity.
     */
    private void stopPlayback() {
        if (null != player) {
            try {
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showAd() {
        // Unlocked users get no ad and go straight to the rating step. Others see the banner
        // container, and AdHelper's callback leads to the rating step whether or not the ad
        // succeeded.
        if (PurchaseManager.unlocked) {
            countSaveAndOfferRating();
            return;
        }
        adBanner.setVisibility(View.VISIBLE);
        AdHelper.show(rootView, isSuccess -> onAdFinished(isSuccess));
    }

    private void onAdFinished(boolean isSuccess) {
        countSaveAndOfferRating();
    }

    /**
     * Reached only for videos, because images never build a player. A zero or negative duration
     * counts as a failed export and posts the re-export dialog to the UI thread.
     */
    private void checkExportResult() {
        if (!exportPending) {
            return;
        }
        exportPending = false;
        int duration = player.getDuration();
        if (duration <= 0) {
            AnalyticsHelper.logEvent("export_defeat_less_than_0");
            runOnUiThread(this::onExportFailed);
            return;
        }
        if (reexport) {
            AnalyticsHelper.logUserEvent("Reexport_success", "1.9.4");
        }
    }

    /**
     * The dialog is skipped once the screen is going away.
     */
    private void onExportFailed() {
        if (!isDestroyed() && !isFinishing()) {
            showReexportDialog();
        }
    }

    /**
     * Only the active button acts: it sets AppState.reexportRequested and finishes. Cancel and dismiss just
     * log, and onConfirm does nothing.
     */
    private void showReexportDialog() {
        AnalyticsHelper.logUserEvent("Reexport_popup", "1.9.4");
        // Title and body both use the export_fail string; the active option is re-export and the
        // inactive one cancel.
        new InteractDialog(this)
                .setPanelSize(ScreenUtils.dp2px(260), ScreenUtils.dp2px(160))
                .setTitleText(getString(R.string.export_fail))
                .setContent(getString(R.string.export_fail))
                .setImageTitle(false)
                .setOptionMode(true)
                .setActiveText(getString(R.string.reexport))
                .setInactiveText(getString(R.string.cancel))
                .setListener(new InteractDialog.InteractListener() {
                    @Override
                    public void onConfirm() {
                    }

                    @Override
                    public void onActive() {
                        markReexportAndExit();
                        AnalyticsHelper.logUserEvent("Reexport_press", "1.9.4");
                    }

                    @Override
                    public void onInactive() {
                        AnalyticsHelper.logUserEvent("Reexport_cancel", "1.9.4");
                    }

                    @Override
                    public void onCancel() {
                        AnalyticsHelper.logUserEvent("Reexport_cancel", "1.9.4");
                    }
                })
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ViewUtils.hideNavigationBar(getWindow().getDecorView());
        //根据购买情况控制是否显示水印按钮
        findViewById(R.id.rl_watermark).setVisibility(PurchaseManager.unlocked ? View.GONE : View.VISIBLE);
        // Re-read on every resume, so a purchase made in VipActivity hides the watermark row
        // straight away; for locked users the toggle shows as on.
        watermarkBtn.setToggle(!PurchaseManager.unlocked);
        resumePlayback();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopPlayback();
    }

    /**
     * Runs after each ad flow, or at once for unlocked users. runOnUiThread makes sure the dialog
     * is built on the UI thread whichever thread the ad callback used.
     */
    private void countSaveAndOfferRating() {
        StatusStore.getInstance().incrementSaveCount();
        runOnUiThread(this::showRatingDialog);
    }

    private void showRatingDialog() {
        int count = StatusStore.getInstance().getSaveCount();
        // The prompt needs the user to be unrated and RemoteConfigManager.isInPopList to accept
        // the current save count.
        if (StatusStore.getInstance().isRated()
                || !RemoteConfigManager.getInstance().isInPopList(count)
                || isFinishing()) {
            return;
        }
        ratingDialog = new RateDialog(this);
        ratingDialog.setListener(isSuccess -> onRatingResult(isSuccess));
        if (!isDestroyed() && !isFinishing()) {
            ratingDialog.show();
        }
        // Logged even when the final isDestroyed check keeps the dialog from showing.
        AnalyticsHelper.logEvent("普通评星_弹出");
    }

    /**
     * Accepting opens the store page for this package and marks the user rated, which makes
     * isRated block later prompts; declining only logs.
     */
    private void onRatingResult(boolean isSuccess) {
        if (!isSuccess) {
            AnalyticsHelper.logEvent("普通评星_later");
            return;
        }
        AppRater.openMarket(this, getPackageName());
        StatusStore.getInstance().markRated();
        AnalyticsHelper.logEvent("普通评星_ratenow");
    }

    @OnClick(R.id.iv_save)
    void clickSave() {
        if (null == savedMedia) {
            return;
        }
        String savePath;
        String srcPath = PurchaseManager.unlocked ? savedMedia.noWatermarkMedia : savedMedia.hasWatermarkMedia;
        if (savedMedia.isVideo) {
            savePath = MediaStorage.newVideoPath();
        } else {
            savePath = MediaStorage.newPhotoPath();
        }
        // A deleted source gives a toast, and no copy or loading dialog follows.
        if (!new File(srcPath).exists()) {
            ToastUtils.showShortToast(getString(R.string.file_deleted));
            return;
        }
        // A single loading dialog is reused across repeated saves.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
        // The copy runs in the background to a fresh album path picked by media type.
        ThreadUtil.runBackground(() -> saveToAlbum(srcPath, savePath));
        AnalyticsHelper.logEvent("保存_点击保存");
        if (savedMedia.isVideo){
            AnalyticsHelper.logUserEvent("保存_点击保存_视频", "1.9.4");
        }else {
            AnalyticsHelper.logUserEvent("保存_点击保存_图片", "1.9.4");
        }

        if (fromEdit && mediaType != null) {
            String s = "";
            if (fromAlbum){
                if (mediaType == MediaType.VIDEO) {
                    s = "相册视频";
                }else if (mediaType == MediaType.IMAGE_VIDEO) {
                    s = "相册图片_视频形式编辑";
                }else {
                    s = "相册图片_图片形式编辑";
                }
            }else s = mediaType == MediaType.VIDEO ? "录像" : "拍照";
            String event = String.format("%s_编辑主页完成_点击保存", s);
            AnalyticsHelper.logUserEvent(event, "1.9.5");
        }
    }

    /**
     * Runs off the UI thread; the completion is posted back to it.
     */
    private void saveToAlbum(String srcPath, String savePath) {
        MediaStorage.saveAndScanFile(this, srcPath, savePath);
        runOnUiThread(this::onSaveFinished);
    }

    private void onSaveFinished() {
        // If the screen closed during the copy, the dismissal and toast are skipped, and
        // dismissDialogs in onDestroy handles a dialog still showing.
        if (!isDestroyed() && !isFinishing()) {
            loadingDialog.dismiss();
            ToastUtils.showShortToast(getString(savedMedia.isVideo ? R.string.video_save_to_album :
                    R.string.photo_save_to_album));
        }
    }

    @OnClick(R.id.iv_share)
    void clickShare() {
        if (null == savedMedia) {
            return;
        }
        String path = savedMedia.hasWatermarkMedia;
        if (PurchaseManager.unlocked) {
            path = savedMedia.noWatermarkMedia;
        }
        // Null or blank paths and missing files stop with a toast. Share errors only toast, and
        // the event is logged after any share attempt.
        if (null == path || path.trim().length() == 0) {
            ToastUtils.showShortToast("fail");
            return;
        }
        if (!new File(path).exists()) {
            ToastUtils.showShortToast("File has been deleted!");
            return;
        }
        try {
            if (savedMedia.isVideo) {
                new ShareHelper(this).shareVideo(path);
            } else {
                new ShareHelper(this).shareImage(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShortToast("error");
        }
        AnalyticsHelper.logEvent("保存_点击分享");
    }

    @OnClick(R.id.iv_home)
    void clickHome() {
        try {
            // The flag is set before MainActivity starts; CLEAR_TOP removes the activities above
            // an existing MainActivity instance.
            AppState.clearClipsOnReturn = true;
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finishActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AnalyticsHelper.logEvent("保存_点击首页");
    }

    private void bindWatermarkToggle() {
        watermarkBtn.setOnToggleChanged(isOn -> onWatermarkToggled(isOn));
    }

    private void onWatermarkToggled(boolean isOn) {
        // The new state is ignored, so any toggle opens the VIP screen after 180 ms, checked again
        // for a closing screen when it fires.
        watermarkBtn.postDelayed(this::onWatermarkDelayed, 180);
    }

    private void onWatermarkDelayed() {
        if (!isDestroyed() && !isFinishing()) {
            openVip();
        }
    }

    private void openVip() {
        Intent intent = new Intent(this, VipActivity.class);
        intent.putExtra("type", 1);
        // onActivityResult looks only at resultCode, so this request code is not compared.
        startActivityForResult(intent, 1);
        AnalyticsHelper.logUserEvent("内购_保存页水印2进入", "1.9.5");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK together with removeWatermarkOnReturn leads to a re-export request.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (!removeWatermarkOnReturn) {
            return;
        }
        markReexportAndExit();
    }

    private void markReexportAndExit() {
        // Sets AppState.reexportRequested, then closes through finishActivity, which also frees
        // the player.
        AppState.reexportRequested = true;
        finishActivity();
    }

    @OnClick(R.id.iv_back)
    void clickBack() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        finishActivity();
        AnalyticsHelper.logEvent("保存_点击返回");
    }

    @Override
    public void onBackPressed() {
        // super is not called; finishActivity frees the player before finishing.
        finishActivity();
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed, and AdManager's shared instance destroyed, before super.onDestroy
        // runs.
        dismissDialogs();
        AdManager.getInstance().destroy();
        super.onDestroy();
    }

    private void dismissDialogs() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (ratingDialog != null && ratingDialog.isShowing()) {
            ratingDialog.dismiss();
            ratingDialog = null;
        }
    }

    /**
     * Every exit in this class goes through here, so the MediaPlayer is freed before finish rather
     * than left to the surface callback.
     */
    private void finishActivity() {
        releasePlayer();
        finish();
    }

    private void releasePlayer() {
        if (null == player) {
            return;
        }
        // Stop, reset and release run in that order. If any step throws, the finally block still
        // releases and nulls the player, so player is null on return.
        try {
            player.stop();
            player.reset();
            player.release();
            player = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (player != null) {
                player.release();
                player = null;
            }
        }
    }

}
