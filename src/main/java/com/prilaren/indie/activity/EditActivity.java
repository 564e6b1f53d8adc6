/*
 * Runs the editing screen for one photo or video passed in the launching intent. It builds four
 * editing panels and wires them to a shared EffectRenderer that previews the media on a surface
 * view, then sizes that surface and its overlays to fit between the top and bottom bars.
 * PlaybackListener callbacks from the renderer fan out to the panels, so music, text and effects
 * follow the playback position. Tapping done checks storage permission, then either exports a
 * video through VideoExporter behind a progress dialog or captures one frame for a photo, bakes
 * text and watermark overlays into it, and opens SaveActivity. setupPanels must run before
 * setupDecoder, and the prepared flag gates both playback and export.
 */
package com.prilaren.indie.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prilaren.indie.AppState;
import com.prilaren.indie.activity.panel.CropPanel;
import com.prilaren.indie.activity.panel.EditListPanel;
import com.prilaren.indie.activity.panel.MusicPanel;
import com.prilaren.indie.activity.panel.TextPanel;
import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.bean.Music;
import com.prilaren.indie.bean.SavedMedia;
import com.prilaren.indie.config.AnalyticsHelper;
import com.prilaren.indie.config.MediaStorage;
import com.prilaren.indie.config.PermissionCache;
import com.prilaren.indie.config.PurchaseManager;
import com.prilaren.indie.config.VideoSizes;
import com.prilaren.indie.dialog.ProgressDialog;
import com.prilaren.indie.media.MediaType;
import com.prilaren.indie.media.render.EffectRenderer;
import com.prilaren.indie.media.render.PlaybackListener;
import com.prilaren.indie.media.render.VideoExporter;
import com.prilaren.indie.media.view.SimpleSurfaceView;
import com.prilaren.indie.util.AnimUtils;
import com.prilaren.indie.util.BitmapUtil;
import com.prilaren.indie.util.DeviceUtils;
import com.prilaren.indie.util.PermissionUtils2;
import com.prilaren.indie.util.ScreenStateReceiver;
import com.prilaren.indie.util.ScreenUtils;
import com.prilaren.indie.util.ToastUtils;
import com.prilaren.indie.view.TransformView;
import com.prilaren.indie.view.WatermarkView;
import com.prilaren.indie.wx.WxBillingHelper;
import com.prilaren.utils.ThreadUtil;
import com.ryzenrise.indie.cn.R;

import permissions.dispatcher.PermissionUtils;

/**
 * The volatile fields (prepared, exportFailed, uiBusy) are volatile so that a write made on one
 * thread is visible to reads on another. The other flags are plain fields.
 */
public class EditActivity extends BaseActivity implements PlaybackListener {

    /**
     * Bar heights are converted to pixels once, when the class loads. Both layout methods subtract
     * them from the root height to get the area the preview may fill; at 3 pixels per dp they are
     * 162 and 405.
     */
    private static final int toolbarHeight = ScreenUtils.dp2px(54.0f);
    private static final int bottomBarHeight = ScreenUtils.dp2px(135.0f);

    @BindView(R.id.rl_root)
    RelativeLayout rootView;

    @BindView(R.id.iv_back)
    ImageView backIv;

    @BindView(R.id.iv_done)
    ImageView doneIv;

    @BindView(R.id.sv_video)
    SimpleSurfaceView videoSurfaceView;

    @BindView(R.id.tv_menu_music)
    TextView musicMenuTv;

    @BindView(R.id.touch_view)
    TransformView transformView;

    @BindView(R.id.rl_overlayer)
    RelativeLayout overLayerView;

    @BindView(R.id.fl_text)
    FrameLayout overTextView;

    @BindView(R.id.iv_mask_top)
    ImageView surfaceTopMaskIv;

    @BindView(R.id.iv_mask_bottom)
    ImageView surfaceBottomMaskIv;

    @BindView(R.id.view_watermark)
    WatermarkView watermarkView;

    @BindView(R.id.cl_bottom)
    ConstraintLayout bottomPanel;

    /**
     * effectName and fromAlbum come from intent extras and only feed analytics labels and the
     * SaveActivity extras. surfaceMaskAnimating is true from layoutSurfaceMasks until the bottom
     * mask's animation ends.
     */
    public String effectName;
    public boolean fromAlbum;
    public boolean surfaceMaskAnimating;

    /**
     * Created lazily on the first video export and reused by later exports. onDestroy dismisses it
     * and drops the reference.
     */
    private ProgressDialog exportDialog;
    private ScreenStateReceiver screenStateMonitor;

    /**
     * The source description exactly as the intent delivered it. For an image, setupDecoder hands
     * the renderer a modified copy, so this object keeps its IMAGE type.
     */
    private MediaInfo mediaInfo;
    private EffectRenderer decoderController;
    /**
     * Set only by onPrepared. startPlayback and startExport return silently while it is false.
     */
    private volatile boolean prepared;

    private EditListPanel editListPanel;
    private CropPanel cropPanel;

    private MusicPanel musicPanel;
    private TextPanel textPanel;

    /**
     * isActive is true from onCreate until the first onStop, which lets onResume and
     * checkReexportFlag tell the first resume apart from a return to this screen.
     */
    private boolean isActive;
    /**
     * exporting is true from the start of exportVideo until the exporter reports success, failure
     * or cancellation. onStop and onScreenOff read it to record background and screen-off exports
     * for the success analytics.
     */
    private boolean exporting;
    private boolean exportedInBackground;
    private boolean screenOffWhileExporting;
    private boolean reexport;
    /**
     * sizeAdjusted stays false until an export in this activity reports onReady. exportVideo uses
     * it to pick highQualitySize over standardSize.
     */
    private boolean sizeAdjusted;
    private volatile boolean exportFailed = false;
    private volatile boolean uiBusy;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        // Removes the window background drawable, so only the layout's own views paint behind the
        // preview.
        getWindow().setBackgroundDrawable(null);
        // Keeps the display awake for as long as this window is shown, which covers both preview
        // and export.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must follow setContentView, because ButterKnife looks up the @BindView ids in the
        // inflated layout. Every bound field is null before this call.
        ButterKnife.bind(this);
        isActive = true;

        Intent data = getIntent();
        effectName = data.getStringExtra("effectName");
        fromAlbum = data.getBooleanExtra("fromAlbum", false);
        mediaInfo = data.getParcelableExtra("mediaInfo");

        // Without media there is nothing to edit. The return stops the panel and decoder setup
        // from dereferencing a null mediaInfo.
        if (mediaInfo == null) {
            ToastUtils.showShortToast("Exception!");
            finish();
            return;
        }

        // Order matters: setupDecoder writes the renderer into fields of all four panels, so they
        // must already exist, and the screen monitor is registered last.
        setupPanels();
        setupDecoder();
        initScreenMonitor();

        AnalyticsHelper.logEvent("编辑主页_进入");
        // A single entry event is logged for every launch, plus one that splits video sources from
        // all other types.
        if (mediaInfo.mediaType == MediaType.VIDEO) {
            AnalyticsHelper.logEvent("编辑主页_视频进入");
        } else {
            AnalyticsHelper.logEvent("编辑主页_图片进入");
        }
    }

    private void setupPanels() {
        // Each panel receives the same root view and the same mediaInfo reference, so edits a
        // panel makes to mediaInfo are seen by this activity and by the others.
        editListPanel = new EditListPanel(this, rootView);
        editListPanel.mediaInfo = mediaInfo;
        editListPanel.watermarkView = watermarkView;

        // A still image has no audio track to replace, so the music menu entry is hidden for IMAGE
        // sources.
        if (mediaInfo.mediaType == MediaType.IMAGE) {
            musicMenuTv.setVisibility(View.GONE);
        }

        musicPanel = new MusicPanel(this, rootView);
        musicPanel.mediaInfo = mediaInfo;

        textPanel = new TextPanel(this, rootView);
        textPanel.mediaInfo = mediaInfo;

        cropPanel = new CropPanel(this, rootView);
        cropPanel.mediaInfo = mediaInfo;

        setupTouchListener();
    }

    private void setupDecoder() {
        // Releases any earlier renderer before replacing it, so a second call does not leave two
        // decoders alive.
        if (decoderController != null) decoderController.release();

        // mock duration for image
        MediaInfo targetMedia = mediaInfo;
        // The renderer is given a copy typed IMAGE_VIDEO with a duration of 5 × 1,000,000 =
        // 5,000,000 µs, so a photo plays as a five-second clip. Because mediaInfo is untouched,
        // startExport still sends IMAGE sources to captureFrame.
        if (targetMedia.mediaType == MediaType.IMAGE) {
            targetMedia = mediaInfo.instanceCopy();
            targetMedia.mediaType = MediaType.IMAGE_VIDEO;
            targetMedia.durationUs = 5 * 1000000L;
        }

        decoderController = new EffectRenderer();
        // One renderer instance is shared by this activity and all four panels. Any of them can
        // pause, seek or reconfigure what the others see.
        editListPanel.effectRenderer = decoderController;
        musicPanel.mediaController = decoderController;
        textPanel.player = decoderController;
        cropPanel.videoRenderer = decoderController;

        // If prepare throws, the method returns before the listener, surface, rotation and
        // relayout are set up. This activity is then not registered for onPrepared from here,
        // prepared stays false, and play and export do nothing.
        try {
            decoderController.prepare(targetMedia, false);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShortToast("Decoder create failed");
            return;
        }
        decoderController.setPlaybackListener(this);
        decoderController.setSurface(videoSurfaceView);
        decoderController.setRotation(targetMedia.rotation);

        // The ratio is taken from the source, not the surface. The 20 ms post gives the root a
        // chance to be measured; layoutVideoSurface falls back to screen metrics if it still
        // reports zero.
        final float referenceSizeRatio = mediaInfo.getSizeRatio();
        rootView.postDelayed(() -> relayoutVideo(referenceSizeRatio), 20);
    }

    private void relayoutVideo(float referenceSizeRatio) {
        // Runs from a delayed post, so it stops if the activity has gone away in the meantime.
        if (isActivityInvalid()) return;

        // Passing the same ratio twice makes the over layer exactly the size of the surface,
        // because neither reshaping branch in layoutVideoSurface applies.
        layoutVideoSurface(referenceSizeRatio, referenceSizeRatio);
    }

    public float getVideoAspectRatio() {
        float videoSizeRatio = 1.0f;
        if (videoSurfaceView != null) {
            // Returns the surface's current on-screen width divided by its height. 1.0 is used
            // only when the view itself is null.
            videoSizeRatio = videoSurfaceView.getWidth() * 1.0f / videoSurfaceView.getHeight();
        }
        return videoSizeRatio;
    }

    /**
     * Fits a box of videoSizeRatio into the area between the bars and gives the surface, transform
     * view and text frame that size and top margin. The over layer may be reshaped to
     * referenceSizeRatio. Example: root 1080 × 2000 and bars of 162 and 405 leave 1080 × 1433
     * (ratio 0.754); a 16:9 video (1.778) gets 1080 × 608, a 9:16 video (0.5625) gets 806 × 1433.
     */
    public void layoutVideoSurface(float videoSizeRatio, float referenceSizeRatio) {
        int parentWidth = rootView.getWidth();
        int parentHeight = rootView.getHeight() - toolbarHeight - bottomBarHeight;
        // A product of zero or less means the root has no width yet, or the bars leave no height.
        // Screen metrics are used instead, so the first layout never divides by a zero parent
        // height.
        if (parentWidth * parentHeight <= 0) {
            parentWidth = ScreenUtils.getScreenWidth();
            parentHeight = ScreenUtils.getRealScreenHeight() - toolbarHeight - bottomBarHeight;
        }
        final float parentSizeRatio = 1.0f * parentWidth / parentHeight;

        // Height-fit is the default and is kept when the video is as narrow as the parent or
        // narrower. Width is ratio × height, e.g. 0.5625 × 1433 ≈ 806.
        float surfaceWidth = videoSizeRatio * parentHeight;
        float surfaceHeight = parentHeight;
        if (videoSizeRatio >= parentSizeRatio) {
            if (videoSizeRatio > parentSizeRatio) {
                // wider than the parent: fit the width
                surfaceWidth = parentWidth;
                // Width-fit for wider video, e.g. 1080 / 1.778 ≈ 607.5.
                surfaceHeight = parentWidth / videoSizeRatio;
            }
        }

        // keep the surface inside the parent, using the reference ratio
        if (surfaceWidth > parentWidth) {
            // If the box still overflows, it is rebuilt from referenceSizeRatio rather than
            // videoSizeRatio, pinned to the parent's width or height.
            surfaceHeight = parentWidth / referenceSizeRatio;
            surfaceWidth = parentWidth;
        } else if (surfaceHeight > parentHeight) {
            surfaceWidth = parentHeight * referenceSizeRatio;
            surfaceHeight = parentHeight;
        }

        // Half the leftover height centres the surface in the available area, and negatives are
        // clamped to 0. Adding the done button's bottom edge starts the area below the toolbar.
        // Example: (1433 − 607.5) / 2 truncates to 412.
        int viewGap = (int) ((parentHeight - surfaceHeight) / 2);
        viewGap = Math.max(0, viewGap);
        final int topMargin = viewGap + doneIv.getBottom();
        // The rounded sizes are shared by every overlay view, so they line up pixel for pixel with
        // the surface.
        final int videoRenderedWidth = Math.round(surfaceWidth);
        final int videoRenderedHeight = Math.round(surfaceHeight);

        // SurfaceView
        RelativeLayout.LayoutParams videoSurfaceParam = (RelativeLayout.LayoutParams) videoSurfaceView.getLayoutParams();
        videoSurfaceParam.width = videoRenderedWidth;
        videoSurfaceParam.height = videoRenderedHeight;
        videoSurfaceParam.topMargin = topMargin;
        videoSurfaceView.setLayoutParams(videoSurfaceParam);

        // transform view
        RelativeLayout.LayoutParams transformViewParam = (RelativeLayout.LayoutParams) transformView.getLayoutParams();
        transformViewParam.width = videoRenderedWidth;
        transformViewParam.height = videoRenderedHeight;
        transformViewParam.topMargin = topMargin;
        transformView.setLayoutParams(transformViewParam);

        // watermark
        RelativeLayout.LayoutParams watermarkParam = (RelativeLayout.LayoutParams) watermarkView.getLayoutParams();
        watermarkParam.width = videoRenderedWidth;
        watermarkParam.height = videoRenderedHeight;
        watermarkParam.topMargin = topMargin;

        // overlay text
        RelativeLayout.LayoutParams overTextParam = (RelativeLayout.LayoutParams) overTextView.getLayoutParams();
        overTextParam.width = videoRenderedWidth;
        overTextParam.height = videoRenderedHeight;
        overTextParam.topMargin = topMargin;
        overTextView.setLayoutParams(overTextParam);

        // The over layer starts at the surface size and is reshaped to the reference ratio.
        // Example: a square video (1.0) in a 1080 × 1080 surface with reference 1.778 gives height
        // 1080 / 1.778 ≈ 607. A 1.778 video in a 1080 × 607 surface with reference 1.0 gives width
        // 607.
        int overLayerWidth = videoRenderedWidth;
        int overLayerHeight = videoRenderedHeight;
        if (videoSizeRatio < referenceSizeRatio) {
            overLayerHeight = (int) (surfaceWidth / referenceSizeRatio);
        } else if (videoSizeRatio > referenceSizeRatio) {
            overLayerWidth = (int) (surfaceHeight * referenceSizeRatio);
        }

        // over layer
        RelativeLayout.LayoutParams overLayerParams = (RelativeLayout.LayoutParams) overLayerView.getLayoutParams();
        overLayerParams.width = overLayerWidth;
        overLayerParams.height = overLayerHeight;
        overLayerParams.topMargin = topMargin;
        overLayerView.setLayoutParams(overLayerParams);

        // refresh panel
        overLayerView.postDelayed(this::showEditPanel, 80);
    }

    private void showEditPanel() {
        // Runs from a delayed post, so it stops if the activity has gone away; it only asks the
        // list panel to reapply its effect.
        if (isActivityInvalid()) return;
        editListPanel.reapplyEffect();
    }

    /**
     * Uses the same width-fit rule as layoutVideoSurface, but only the resulting height matters.
     * The top mask reaches from the screen top to the surface's vertical centre, and the bottom
     * mask takes the rest of the real screen height, so the two meet at that centre.
     */
    public void layoutSurfaceMasks(float videoSizeRatio) {
        int parentWidth = rootView.getWidth();
        int parentHeight = rootView.getHeight() - toolbarHeight - bottomBarHeight;
        final float parentSizeRatio = 1.0f * parentWidth / parentHeight;

        float surfaceHeight = parentHeight;
        if (videoSizeRatio >= parentSizeRatio) {
            if (videoSizeRatio > parentSizeRatio) {
                // wider than the parent: fit the width
                surfaceHeight = parentWidth / videoSizeRatio;
            }
        }

        // Caps the surface height at the available height, the only clamp applied here; no
        // reference ratio is involved.
        if (surfaceHeight > parentHeight) {
            surfaceHeight = parentHeight;
        }

        int viewGap = (int) ((parentHeight - surfaceHeight) / 2);
        viewGap = Math.max(0, viewGap);
        // Example: gap 412, done button bottom 162 and surface height 607.5 give 412 + 162 + 303 =
        // 877 for the top mask. A 2340-pixel screen then leaves 1463 for the bottom mask.
        final int topHeight = (viewGap + doneIv.getBottom()) + (int) (surfaceHeight / 2);
        final int bottomHeight = ScreenUtils.getRealScreenHeight() - topHeight;

        // top mask
        RelativeLayout.LayoutParams topMaskParams = (RelativeLayout.LayoutParams) surfaceTopMaskIv.getLayoutParams();
        topMaskParams.height = topHeight;
        surfaceTopMaskIv.setLayoutParams(topMaskParams);

        // bottom mask
        RelativeLayout.LayoutParams bottomMaskParams = (RelativeLayout.LayoutParams) surfaceBottomMaskIv.getLayoutParams();
        bottomMaskParams.height = bottomHeight;
        surfaceBottomMaskIv.setLayoutParams(bottomMaskParams);

        // Set before the 250 ms delay and cleared only in the bottom mask's end listener, so it
        // covers both the wait and the animation.
        surfaceMaskAnimating = true;
        surfaceBottomMaskIv.postDelayed(() -> animateSurfaceMasks(topHeight, bottomHeight), 250);
    }

    private void animateSurfaceMasks(int topHeight, int bottomHeight) {
        // Runs 250 ms after being posted, so it checks the mask views before using them.
        if (surfaceBottomMaskIv == null || surfaceTopMaskIv == null) return;
        // Each mask is animated from its current height to 0 over 1000 ms. Only the bottom mask
        // carries the listener that clears surfaceMaskAnimating.
        AnimUtils.expandWithDuration(surfaceTopMaskIv, topHeight, 0, 1000, null);
        AnimUtils.expandWithDuration(surfaceBottomMaskIv, bottomHeight, 0, 1000, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                surfaceMaskAnimating = false;
                if (surfaceBottomMaskIv != null) surfaceBottomMaskIv.clearAnimation();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // isActive is false only after onStop, so the adapters are refreshed only on a return to
        // this screen and never on the first resume. resetVipChanged consumes the flag, so each
        // change triggers one refresh.
        if (!isActive && WxBillingHelper.getInstance().isVipChanged()) {
            WxBillingHelper.getInstance().resetVipChanged();
            editListPanel.refreshAdapters();
        }

        // The crop settings are restored 400 ms after every resume, and the reexport flag is
        // checked on every resume.
        ThreadUtil.postDelayed(this::refreshCropPanel, 400);
        checkReexportFlag();
    }

    private void refreshCropPanel() {
        // Runs from a delayed post, so it stops if the activity has gone away.
        if (isActivityInvalid()) return;
        if (cropPanel != null) {
            cropPanel.restoreCropSetting();
        }
    }

    /**
     * AppState.reexportRequested is consumed once. reexport is cleared on every resume, set only when the
     * flag was up, and travels to the save screen. The automatic done click fires 1000 ms later
     * only when returning from the background, since isActive is still true on the first resume
     * after onCreate.
     */
    private void checkReexportFlag() {
        reexport = false;
        if (AppState.reexportRequested) {
            AppState.reexportRequested = false;
            reexport = true;
            if (isActive) return;
            ThreadUtil.postDelayed(this::clickDoneDelayed, 1000);
        }
    }

    private void clickDoneDelayed() {
        // Posted with a one-second delay, so the activity may already be finishing when it fires.
        if (isActivityInvalid()) return;
        clickDone();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the busy state so the done and back buttons are clickable again when the user
        // returns. This is also what unblocks them after a photo save opens SaveActivity.
        setUiBusy(false);
        isActive = false;

        // Records that an export was still running when the screen stopped, so onSuccess can log a
        // background-export success.
        if (exporting) {
            exportedInBackground = true;

            AnalyticsHelper.logEvent("进入后台的次数");
        }
    }

    @Override
    public void onPrepared() {
        // Set before startPlayback, whose first check reads it.
        prepared = true;
        if (textPanel != null) textPanel.refreshAnim();

        // Starts playback as soon as the renderer is ready, unless it is already playing.
        if (!isPlaying()) {
            startPlayback();
        }
    }

    @Override
    public void onPlaybackStopped() {
        if (musicPanel != null) musicPanel.onPause();
        if (textPanel != null) textPanel.release();
    }

    @Override
    public void onPlaybackProgress(long progress, long duration, long startTime, long endTime) {
        // The same four time values are forwarded unchanged to each panel that exists.
        if (musicPanel != null) musicPanel.onTimeRange(progress, duration, startTime, endTime);
        if (textPanel != null) textPanel.onPlaybackProgress(progress, duration, startTime, endTime);
        if (editListPanel != null) {
            editListPanel.onPlaybackProgress(progress, duration, startTime, endTime);
        }
    }

    @Override
    public void onLoopRestart() {
        // Pausing here means reaching the loop point halts the preview. startPlayback resumes it
        // from the segment start.
        pausePlayback();
    }

    @Override
    public void onPlayerReset() {
    }

    @Override
    public void onPlayerReady() {
    }

    @Override
    public void onVideoEnd() {
        // These three callbacks only forward renderer events to the music panel: video end hides
        // it, render start resumes it, and seek start stops it.
        if (musicPanel != null) musicPanel.onHide();
    }

    @Override
    public void onRenderStarted() {
        if (musicPanel != null) musicPanel.onResume();
    }

    @Override
    public void onSeekStart() {
        if (musicPanel != null) musicPanel.onStop();
    }

    /**
     * Each call sets the segment from mediaInfo's current start and end times and seeks to the
     * start. Playback therefore always restarts from the segment start rather than the last
     * position, and trim changes written into mediaInfo are picked up.
     */
    public void startPlayback() {
        if (!prepared) return;
        if (editListPanel == null || decoderController == null || isActivityInvalid()) return;

        decoderController.setSegment(mediaInfo.startTimeUs, mediaInfo.endTimeUs);
        decoderController.seekTo(mediaInfo.startTimeUs);
        decoderController.play();
    }

    public void pausePlayback() {
        if (decoderController == null) return;
        decoderController.pause();
    }

    /**
     * Pauses now and restarts 200 ms later through startPlayback, so playback comes back at the
     * segment start.
     */
    public void pauseAndResume() {
        pausePlayback();
        rootView.postDelayed(this::resumePlaybackDelayed, 200);
    }

    private void resumePlaybackDelayed() {
        // Runs from a delayed post, so it stops if the activity has gone away.
        if (isActivityInvalid()) return;
        startPlayback();
    }

    public boolean isPlaying() {
        if (decoderController == null) return false;
        return decoderController.isPlaying();
    }

    private void setupTouchListener() {
        videoSurfaceView.setOnTouchListener(this::onVideoTouch);
    }

    private boolean onVideoTouch(View v, MotionEvent event) {
        // Touches reach the renderer only while it reports itself interactive. Otherwise false is
        // returned and the event is not consumed.
        if (decoderController == null || !decoderController.isInteractive()) return false;
        // Only DOWN and UP change the touching flag; every other action leaves it as it is.
        // Returning true consumes the DOWN, which Android requires before it delivers the rest of
        // the gesture to this listener.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            decoderController.setTouching(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            decoderController.setTouching(false);
        }
        return true;
    }

    @OnClick(R.id.btn_effects)
    void clickEffects() {
        if (editListPanel == null) return;

        // The effect, filter, text and crop buttons each hide the top and bottom controls before
        // opening their panel.
        setControlsVisible(false);
        editListPanel.showEffectList();
    }

    @OnClick(R.id.btn_filters)
    void clickFilters() {
        if (editListPanel == null) return;

        setControlsVisible(false);
        editListPanel.showFilterList();
    }

    @OnClick(R.id.btn_music)
    void clickMusic() {
        if (musicPanel == null) return;

        // The controls are hidden only if the music panel reports that it actually opened.
        boolean open = musicPanel.setPanelVisible(true);
        if (open) setControlsVisible(false);
    }

    @OnClick(R.id.btn_text)
    void clickText() {
        if (textPanel == null) return;

        setControlsVisible(false);
        textPanel.setPanelVisible(true);
    }

    @OnClick(R.id.btn_crop)
    void clickCrop() {
        if (cropPanel == null) return;

        setControlsVisible(false);
        cropPanel.setPanelShown(true);
    }

    public void setControlsVisible(boolean visible) {
        // Hiding is immediate: the bottom panel goes straight to GONE. Showing animates the bottom
        // panel's height from 0 up to bottomBarHeight.
        int vis = visible ? View.VISIBLE : View.GONE;
        doneIv.setVisibility(vis);
        backIv.setVisibility(vis);
        if (visible) {
            AnimUtils.expand(bottomPanel, ScreenUtils.dp2px(0.0f), bottomBarHeight);
        } else {
            bottomPanel.setVisibility(vis);
        }
    }

    @OnClick(R.id.iv_done)
    void clickDone() {
        // Without write permission there are two outcomes. The first tap requests both storage
        // permissions with code 10 and records in PermissionCache that a request was made; later
        // taps only show a toast. The export is never started from the permission result, so after
        // granting, the user taps done again.
        if (!PermissionUtils2.hasWriteStoragePermission()) {
            if (PermissionCache.getInstance().isReadPermissionGranted()) {
                ToastUtils.showShortToast("没有读写权限，无法存储文件");
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        10);
                PermissionCache.getInstance().setReadPermissionGranted();
            }
        } else {
            startExport();
        }
    }

    void startExport() {
        // Returns silently until onPrepared has arrived, so a tap during decoder setup is ignored.
        if (!prepared) return;
        // Marks the UI busy, which makes done and back unclickable until the export ends or the
        // screen stops.
        setUiBusy(true);
        // Deselects any selected sticker before the output is produced.
        if (textPanel != null) textPanel.deselectSticker();

        // Video and image-as-video go through the exporter after a pause and a 500 ms delay. Only
        // an IMAGE source takes the single-frame capture path.
        if (mediaInfo.mediaType == MediaType.VIDEO ||
                mediaInfo.mediaType == MediaType.IMAGE_VIDEO) {
            pausePlayback();
            ThreadUtil.postDelayed(this::exportVideoDelayed, 500);
        } else {
            captureFrame();
        }
        // Analytics are logged as soon as the export starts, before the save succeeds or fails.
        reportExportStats();
    }

    private void exportVideoDelayed() {
        // Runs 500 ms after the done tap, so it stops if the activity has gone away.
        if (isActivityInvalid()) return;
        exportVideo();
    }

    /**
     * Logs analytics events describing the current edit state. actualEdit becomes true if any of
     * these is found: a selected effect or filter, current music, animated text, a changed frame
     * ratio, or a changed canvas colour.
     */
    private void reportExportStats() {
        AnalyticsHelper.logEvent("编辑主页_完成");

        boolean actualEdit = false;
        if (editListPanel != null && editListPanel.selectedEffect != null) {
            actualEdit = true;
            AnalyticsHelper.logEvent("编辑主页_完成带特效");
            AnalyticsHelper.logEvent("编辑页特效使用_" + editListPanel.selectedEffect.tag);

            AnalyticsHelper.logEventWithParam(
                    "资源中心",
                    String.format("编辑主页_特效_%s_保存", editListPanel.selectedEffect.displayName)
            );
            if (editListPanel != null && editListPanel.selectedEffect.tag.equals("Trending")) {
                AnalyticsHelper.logEventWithParam(
                        "资源中心",
                        String.format("editpage_effects_T_save_%s", editListPanel.selectedEffect.displayName)
                );
            }

            // A non-empty effectName means the screen was opened with an effect name extra. It is
            // combined with the selected effect's display name in the event label.
            if (!TextUtils.isEmpty(effectName)) {
                String mediaType = mediaInfo.mediaType == MediaType.VIDEO ? "video" : "photo";
                AnalyticsHelper.logEventWithParam("资源中心", String.format("编辑主页_%s_%s_%s_保存", mediaType, effectName, editListPanel.selectedEffect.displayName));
                AnalyticsHelper.logEventWithParam("资源中心", String.format("编辑主页_%s_旧特效_子特效", mediaType));
            }

            if (fromAlbum) {
                AnalyticsHelper.logEventWithParam(
                        "资源中心",
                        String.format("相册_%s_特效_%s_保存",
                                mediaInfo.mediaType == MediaType.VIDEO ? "video" : "photo",
                                editListPanel.selectedEffect.displayName)
                );

                if (mediaInfo.mediaType == MediaType.VIDEO) {
                    AnalyticsHelper.logUserEvent(String.format("编辑主页_相册视频_带编辑主页特效"), "1.9.4");
                } else {
                    String formatName = mediaInfo.mediaType == MediaType.IMAGE ? "图片形式" : "视频形式";
                    AnalyticsHelper.logUserEvent(String.format("编辑主页_相册图片_%s_带编辑主页特效", formatName), "1.9.4");
                }
            } else {
                String typeName = mediaInfo.mediaType == MediaType.IMAGE ? "拍照完成" : "录像完成";
                AnalyticsHelper.logUserEvent(String.format("编辑主页_%s_带编辑主页特效", typeName), "1.9.4");
            }
        } else if (!TextUtils.isEmpty(effectName)) {
            String mediaType = mediaInfo.mediaType == MediaType.VIDEO ? "video" : "photo";
            AnalyticsHelper.logEventWithParam(
                    "资源中心",
                    String.format("编辑主页_%s_旧特效_none_保存", mediaType)
            );
        }
        if (editListPanel != null && editListPanel.selectedFilter != null) {
            actualEdit = true;
            AnalyticsHelper.logEvent("编辑主页_完成带滤镜");
            AnalyticsHelper.logEvent("编辑页滤镜使用_" + editListPanel.selectedFilter.tag);

            AnalyticsHelper.logEventWithParam(
                    "资源中心",
                    String.format("编辑主页_滤镜_%s_保存", editListPanel.selectedFilter.showName)
            );
            if (editListPanel != null && editListPanel.selectedFilter.tag.equals("Trending")) {
                AnalyticsHelper.logEventWithParam(
                        "资源中心",
                        String.format("editpage_filters_T_save_%s", editListPanel.selectedFilter.showName)
                );
            }
            if (fromAlbum) {
                if (mediaInfo.mediaType == MediaType.VIDEO) {
                    AnalyticsHelper.logUserEvent(String.format("编辑主页_相册视频_带编辑主页滤镜"), "1.9.4");
                } else {
                    String formatName = mediaInfo.mediaType == MediaType.IMAGE ? "图片形式" : "视频形式";
                    AnalyticsHelper.logUserEvent(String.format("编辑主页_相册图片_%s_带编辑主页滤镜", formatName), "1.9.4");
                }
            } else {
                String typeName = mediaInfo.mediaType == MediaType.IMAGE ? "拍照完成" : "录像完成";
                AnalyticsHelper.logUserEvent(String.format("编辑主页_%s_带编辑主页滤镜", typeName), "1.9.4");
            }
        }
        if (musicPanel != null && musicPanel.currentMusic != null) {
            actualEdit = true;
            AnalyticsHelper.logEvent("编辑主页_完成带音乐");
            if (fromAlbum) {
                if (mediaInfo.mediaType == MediaType.VIDEO) {
                    AnalyticsHelper.logUserEvent(String.format("编辑主页_相册视频_带编辑主音乐"), "1.9.4");
                } else {
                    String formatName = mediaInfo.mediaType == MediaType.IMAGE ? "图片形式" : "视频形式";
                    AnalyticsHelper.logUserEvent(String.format("编辑主页_相册图片_%s_带编辑主页音乐", formatName), "1.9.4");
                }
            } else {
                AnalyticsHelper.logUserEvent("编辑主页_录像完成_带编辑主页音乐", "1.9.4");
            }

            // Music with both a library category and a library name is reported as library music;
            // anything else is reported as imported.
            if (musicPanel.currentMusic.libMusicCategory != null && musicPanel.currentMusic.libMusicName != null) {
                AnalyticsHelper.logUserEvent(String.format("音乐资源_%s_%s_导出完成", musicPanel.currentMusic.libMusicCategory, musicPanel.currentMusic.libMusicName), "2.1.0");
                if (fromAlbum) {
                    // Only IMAGE_VIDEO receives the album-image label here. Every other type,
                    // IMAGE included, gets the album-video label.
                    String formatName = mediaInfo.mediaType == MediaType.IMAGE_VIDEO ? "相册图片" : "相册视频";
                    AnalyticsHelper.logUserEvent(String.format("编辑主页_%s_视频形式_音乐库", formatName), "2.1.0");
                } else {
                    AnalyticsHelper.logUserEvent(String.format("编辑主页_录像完成_音乐库"), "2.1.0");
                }
            } else {
                String formatName = mediaInfo.mediaType == MediaType.IMAGE_VIDEO ? "相册图片" : "相册视频";
                if (fromAlbum) {
                    AnalyticsHelper.logUserEvent(String.format("编辑主页_%s_视频形式_导入音乐", formatName), "2.1.0");
                } else {
                    AnalyticsHelper.logUserEvent(String.format("编辑主页_录像完成_导入音乐"), "2.1.0");
                }
            }
        }
        if (textPanel != null && textPanel.animateTextView != null) {
            actualEdit = true;
            AnalyticsHelper.logEvent("编辑主页_完成带文字特效");
            if (fromAlbum) {
                if (mediaInfo.mediaType == MediaType.VIDEO) {
                    AnalyticsHelper.logUserEvent(String.format("编辑主页_相册视频_带文字"), "1.9.4");
                } else {
                    String formatName = mediaInfo.mediaType == MediaType.IMAGE ? "图片形式" : "视频形式";
                    AnalyticsHelper.logUserEvent(String.format("编辑主页_相册图片_%s_带文字", formatName), "1.9.4");
                }
            } else {
                String typeName = mediaInfo.mediaType == MediaType.IMAGE ? "拍照完成" : "录像完成";
                AnalyticsHelper.logUserEvent(String.format("编辑主页_%s_带文字", typeName), "1.9.4");
            }
        }
        if (videoSurfaceView != null) {
            // A ratio change counts as an edit only when the surface and source ratios differ by
            // more than 0.1. A source of 1.778 shown at 1.0 differs by 0.778 and counts; shown at
            // 1.7 it differs by 0.078 and does not.
            float ratio = videoSurfaceView.getWidth() * 1.0f / videoSurfaceView.getHeight();
            if (Math.abs(ratio - mediaInfo.getSizeRatio()) > 0.1) {
                actualEdit = true;
                AnalyticsHelper.logEvent("编辑主页_完成带画幅变化");
                if (fromAlbum) {
                    if (mediaInfo.mediaType == MediaType.VIDEO) {
                        AnalyticsHelper.logUserEvent(String.format("编辑主页_相册视频_带裁剪画幅"), "1.9.4");
                    } else {
                        String formatName = mediaInfo.mediaType == MediaType.IMAGE ? "图片形式" : "视频形式";
                        AnalyticsHelper.logUserEvent(String.format("编辑主页_相册图片_%s_带裁剪画幅", formatName), "1.9.4");
                    }
                } else {
                    String typeName = mediaInfo.mediaType == MediaType.IMAGE ? "拍照完成" : "录像完成";
                    AnalyticsHelper.logUserEvent(String.format("编辑主页_%s_带裁剪画幅", typeName), "1.9.4");
                }
            }
        }
        if (cropPanel != null && cropPanel.colorChanged) {
            actualEdit = true;
            AnalyticsHelper.logEvent("编辑主页_完成带画布颜色");
            if (fromAlbum) {
                if (mediaInfo.mediaType == MediaType.VIDEO) {
                    AnalyticsHelper.logUserEvent(String.format("编辑主页_相册视频_带画幅颜色"), "1.9.4");
                } else {
                    String formatName = mediaInfo.mediaType == MediaType.IMAGE ? "图片形式" : "视频形式";
                    AnalyticsHelper.logUserEvent(String.format("编辑主页_相册图片_%s_带画幅颜色", formatName), "1.9.4");
                }
            } else {
                String typeName = mediaInfo.mediaType == MediaType.IMAGE ? "拍照完成" : "录像完成";
                AnalyticsHelper.logUserEvent(String.format("编辑主页_%s_画幅颜色", typeName), "1.9.4");
            }
        }

        if (mediaInfo.mediaType == MediaType.VIDEO) {
            AnalyticsHelper.logEvent("编辑主页_视频完成");
        } else {
            AnalyticsHelper.logEvent("编辑主页_图片完成");
        }

        {
            // Builds the media label for the summary events. Album sources split into video,
            // image-as-video and any other type; camera sources split into video and any other
            // type.
            String mediaType = "";
            if (fromAlbum) {
                if (mediaInfo.mediaType == MediaType.VIDEO) {
                    mediaType = "相册视频";
                } else {
                    if (mediaInfo.mediaType == MediaType.IMAGE_VIDEO) {
                        mediaType = "相册图片_视频形式编辑";
                    } else {
                        mediaType = "相册图片_图片形式编辑";
                    }
                }
            } else {
                if (mediaInfo.mediaType == MediaType.VIDEO) {
                    mediaType = "录像";
                } else {
                    mediaType = "拍照";
                }
            }
            AnalyticsHelper.logUserEvent(String.format("%s_编辑主页完成", mediaType), "1.9.5");
            // The direct-finish event is logged only when none of the edits checked above was
            // found.
            if (!actualEdit) {
                AnalyticsHelper.logUserEvent(String.format("%s_编辑主页直接完成", mediaType), "1.9.5");
            }
            if (editListPanel != null && editListPanel.selectedEffect == null) {
                AnalyticsHelper.logUserEvent(String.format("%s_编辑主页特效none完成", mediaType), "1.9.5");
            }
            if (editListPanel != null && editListPanel.selectedFilter == null) {
                AnalyticsHelper.logUserEvent(String.format("%s_编辑主页滤镜none完成", mediaType), "1.9.5");
            }
            if (editListPanel != null && editListPanel.selectedEffect == null && editListPanel.selectedFilter == null) {
                AnalyticsHelper.logUserEvent(String.format("%s_编辑主页特效滤镜none完成", mediaType), "1.9.5");
            }
        }

    }

    private void exportVideo() {
        if (decoderController == null || videoSurfaceView == null) return;

        // Both saved-media fields name the same file, because any watermark is drawn into the
        // exported video itself.
        final String videoName = MediaStorage.newVideoPath();
        final SavedMedia savedMedia = new SavedMedia();
        savedMedia.isVideo = true;
        savedMedia.hasWatermarkMedia = videoName;
        savedMedia.noWatermarkMedia = videoName;

        // Text and watermark layers are attached with the views' current pixel sizes. The
        // watermark is added only while PurchaseManager.unlocked is false.
        decoderController.prepareForExport();
        if (textPanel.animateTextView != null) {
            decoderController.setTextLayer(
                    textPanel.container,
                    textPanel.container.getWidth(),
                    textPanel.container.getHeight()
            );
        }
        if (!PurchaseManager.unlocked) {
            decoderController.setWatermarkLayer(
                    watermarkView,
                    watermarkView.getWidth(),
                    watermarkView.getHeight()
            );
        }

        if (exportDialog == null) {
            exportDialog = new ProgressDialog(this);
            exportDialog.setShowTip(true);
        }
        // The progress bar is reset to 0 each time, because the dialog may still hold the value
        // from an earlier export.
        exportDialog.show();
        exportDialog.setProgress(0);

        // The background and screen-off flags are reset for each export, so the analytics describe
        // only this run.
        exporting = true;
        exportedInBackground = false;
        screenOffWhileExporting = false;

        // Output size follows the on-screen surface shape. With a rotated width of 1080 and a
        // surface ratio of 0.5 (narrower than the source), the output is 1080 × 2160. When the
        // surface is wider than the source, the height comes from mediaInfo.height instead: 1920
        // with a square surface gives 1920 × 1920.
        final float surfaceRatio = videoSurfaceView.getWidth() * 1.0f / videoSurfaceView.getHeight();
        final float sourceFormatRatio = mediaInfo.getSizeRatio();
        int outputWidth = mediaInfo.getRotatedWidth();
        int outputHeight = Math.round(outputWidth / surfaceRatio);

        if (surfaceRatio > sourceFormatRatio) {
            // surface is wider than the source: base the size on the source height
            outputHeight = mediaInfo.height;
            outputWidth = Math.round(outputHeight * surfaceRatio);
        }
        // The first export in this activity uses standardSize. After any export reports onReady,
        // later ones use highQualitySize.
        Size suggestedSize = sizeAdjusted ?
                VideoSizes.highQualitySize(outputWidth, outputHeight) :
                VideoSizes.standardSize(outputWidth, outputHeight);

        final VideoExporter exporter = new VideoExporter(decoderController);
        // The current music, possibly null, is given to the renderer before the exporter is
        // configured.
        decoderController.setMusic(musicPanel.currentMusic);
        exporter.configure(mediaInfo, savedMedia.noWatermarkMedia,
                suggestedSize.getWidth(), suggestedSize.getHeight(), 1);
        exporter.setSource(VideoExporter.DEFAULT_MODE, mediaInfo);
        exporter.setListener(new VideoExporter.ExportListener() {
            @Override
            public void onReady() {
                // Flipping this here affects only exports started afterwards; the current one
                // keeps its size.
                sizeAdjusted = true;
            }

            @Override
            public void onFormatReady() {
                // Records the exporter's final output size, which may differ from the suggested
                // size.
                savedMedia.width = exporter.getOutputWidth();
                savedMedia.height = exporter.getOutputHeight();

                // The first rule that applies wins: IMAGE_VIDEO gives brightness 1 with no wait, a
                // selected effect gives 1 with a 140 ms wait, and animated text gives 1 with a 10
                // ms wait. Otherwise both stay -1. A video with an effect therefore gets (1, 140),
                // but an image-as-video with an effect gets (1, -1).
                float transitionBrightness = -1f;
                long waitFrameMs = -1;
                if (transitionBrightness == -1f && mediaInfo.mediaType == MediaType.IMAGE_VIDEO) {
                    transitionBrightness = 1f;
                }
                if (transitionBrightness == -1 && editListPanel.selectedEffect != null) {
                    transitionBrightness = 1f;
                    waitFrameMs = 140;
                } else if (transitionBrightness == -1 && textPanel.hasAnimText()) {
                    transitionBrightness = 1f;
                    waitFrameMs = 10;
                }
                exporter.setTransitionParams(transitionBrightness, waitFrameMs);
            }

            @Override
            public void onProgress(long currTimeUs, long durationUs, long startTimeUs, long endTimeUs) {
                // Panels are driven by the export's timeline through onPlaybackTick, so their
                // overlays match each exported frame.
                if (textPanel != null) {
                    textPanel.onPlaybackTick(currTimeUs, durationUs, startTimeUs, endTimeUs);
                }
                if (editListPanel != null) {
                    editListPanel.onPlaybackTick(currTimeUs, durationUs, startTimeUs, endTimeUs);
                }

                // update progress
                long currTime = System.currentTimeMillis();
                // The dialog is updated at most once every 400 ms of wall time. Progress is the
                // elapsed share of the segment: start 0, end 10,000,000 µs and current 2,500,000
                // µs give 25.
                if (currTime - lastProgressTime > 400) {
                    lastProgressTime = currTime;
                    final int progress = (int) ((currTimeUs - startTimeUs) * 1.0f / (endTimeUs - startTimeUs) * 100);
                    if (isDestroyed() || isFinishing()) {
                        return;
                    }
                    runOnUiThread(() -> updateExportProgress(progress));
                }
            }

            // Starts at 0, so the first progress callback always updates the dialog.
            long lastProgressTime = 0;

            private void updateExportProgress(int progress) {
                // The update is posted, so it checks again that the dialog and activity still
                // exist when it runs.
                if (exportDialog != null && !isDestroyed() && !isFinishing()) {
                    exportDialog.setProgress(progress);
                }
            }

            @Override
            public void onSuccess() {
                // The exporting flag and busy state are cleared first, and resetDecoderCallbacks
                // returns the renderer to preview mode. SaveActivity opens 300 ms later. The
                // screen-off success event takes precedence over the background one.
                exporting = false;
                setUiBusy(false);
                resetDecoderCallbacks();

                ThreadUtil.postDelayed(() -> onExportSaved(savedMedia), 300);
                AnalyticsHelper.logEvent("编辑主页_成功导出");
                if (screenOffWhileExporting) {
                    AnalyticsHelper.logEvent("息屏_导出成功");
                } else if (exportedInBackground) {
                    AnalyticsHelper.logEvent("进入后台_导出成功");
                }
            }

            private void onExportSaved(SavedMedia savedMedia) {
                // Runs from a delayed post, so it stops if the activity has gone away; it
                // dismisses the dialog before leaving this screen.
                if (isActivityInvalid()) return;

                if (exportDialog != null) exportDialog.dismiss();
                openSaveScreen(savedMedia);
            }

            @Override
            public void onFailure() {
                // Clears state the same way as success. Three hundred milliseconds later the
                // dialog is dismissed, the preview restarts from the segment start, and a toast
                // reports the failure.
                exportFailed = true;
                setUiBusy(false);
                exporting = false;
                resetDecoderCallbacks();

                ThreadUtil.postDelayed(this::onCodecFailed, 300);
            }

            private void onCodecFailed() {
                if (isActivityInvalid()) return;

                if (exportDialog != null) exportDialog.dismiss();
                startPlayback();

                ToastUtils.showShortToast("Codec create failed");
            }

            @Override
            public void onCancelled() {
                // Clears state and restarts the preview after 300 ms without opening SaveActivity.
                exporting = false;
                setUiBusy(false);
                resetDecoderCallbacks();

                ThreadUtil.postDelayed(this::restartPlayback, 300);
            }

            private void restartPlayback() {
                if (isActivityInvalid()) return;

                if (exportDialog != null) exportDialog.dismiss();
                startPlayback();
            }
        });

        // Cancelling the progress dialog forwards the cancel to this export's exporter.
        exportDialog.setOnCancelListener(di -> onExportCancelled(exporter, di));
        exporter.start();
    }

    private void onExportCancelled(VideoExporter exporter, DialogInterface di) {
        // A cancelled dialog has already closed itself, so only the null-exporter branch dismisses
        // it explicitly; both branches clear the busy state.
        if (exporter == null) {
            if (exportDialog != null) exportDialog.dismiss();
            setUiBusy(false);
            return;
        }
        exporter.cancel();
        setUiBusy(false);
        AnalyticsHelper.logEvent("编辑主页_取消导出");
    }

    private void resetDecoderCallbacks() {
        if (decoderController == null || mediaInfo == null) return;

        // Reattaches this activity as playback listener and resets the renderer. It then restores
        // the surface size to the view's on-screen size and removes the watermark and text layers
        // exportVideo attached.
        decoderController.setPlaybackListener(this);
        decoderController.reset();
        decoderController.setSurfaceSize(
                videoSurfaceView.getWidth(), videoSurfaceView.getHeight(), 1);
        decoderController.setWatermarkLayer(null, 0, 0);
        decoderController.setTextLayer(null, 0, 0);
    }

    private void captureFrame() {
        // Uses the same sizing rule as exportVideo, but with VideoSizes.captureSize. Only the
        // suggested width is handed to the renderer.
        final float surfaceRatio = videoSurfaceView.getWidth() * 1.0f / videoSurfaceView.getHeight();
        final float sourceFormatRatio = mediaInfo.getSizeRatio();
        int outputWidth = mediaInfo.getRotatedWidth();
        int outputHeight = Math.round(outputWidth / surfaceRatio);

        if (surfaceRatio > sourceFormatRatio) {
            // surface is wider than the source: base the size on the source height
            outputHeight = mediaInfo.height;
            outputWidth = Math.round(outputHeight * surfaceRatio);
        }
        Size suggestedSize = VideoSizes.captureSize(outputWidth, outputHeight);

        decoderController.captureFrame(suggestedSize.getWidth(), this::dispatchCapturedFrame);
    }

    private void dispatchCapturedFrame(Bitmap bitmap) {
        // Moves the captured bitmap onto the UI thread before any toast, view capture or activity
        // start.
        runOnUiThread(() -> saveCapturedImage(bitmap));
    }

    private void saveCapturedImage(Bitmap bitmap) {
        // A null or already-recycled frame ends the save with a toast and clears the busy state so
        // the buttons work again.
        if (bitmap == null || bitmap.isRecycled()) {
            ToastUtils.showShortToast("Image export failed");
            setUiBusy(false);
            return;
        }
        pausePlayback();

        final SavedMedia savedMedia = new SavedMedia();
        savedMedia.isVideo = false;
        savedMedia.width = bitmap.getWidth();
        savedMedia.height = bitmap.getHeight();

        // When unlocked, both paths are the same and one file is written. When locked, the
        // watermarked image goes to a new photo path and the clean image to a temporary path.
        String watermarkPath = MediaStorage.newPhotoPath();
        String noWatermarkPath = watermarkPath;

        // Text is merged before the watermark, so the watermarked file carries both overlays.
        if (textPanel.animateTextView != null) {
            Bitmap toRecycle = bitmap;
            bitmap = applyTextOverlay(bitmap);
            // An intermediate bitmap is recycled only when the helper returned a different object,
            // so the bitmap still in use is never freed early.
            if (toRecycle != bitmap && toRecycle != null && !toRecycle.isRecycled()) toRecycle.recycle();
        }
        if (!PurchaseManager.unlocked) {
            noWatermarkPath = MediaStorage.newTempPhotoPath();
            Bitmap toRecycle = applyWatermarkOverlay(bitmap);
            BitmapUtil.saveBitmap(toRecycle, watermarkPath);
            if (toRecycle != bitmap && toRecycle != null && !toRecycle.isRecycled()) toRecycle.recycle();
        }
        BitmapUtil.saveBitmap(bitmap, noWatermarkPath);
        // The final frame is recycled once it has been saved. The busy state is not cleared here;
        // onStop clears it when SaveActivity covers this screen.
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();

        savedMedia.noWatermarkMedia = noWatermarkPath;
        savedMedia.hasWatermarkMedia = watermarkPath;
        openSaveScreen(savedMedia);
        AnalyticsHelper.logEvent("编辑主页_成功导出");
    }

    private Bitmap applyTextOverlay(Bitmap bitmap) {
        // Renders the text container to a bitmap and overlays it onto the frame. If the capture
        // fails the input is returned unchanged, and the capture itself is always recycled.
        Bitmap textOverlayBitmap = BitmapUtil.captureView(textPanel.container);
        if (textOverlayBitmap != null && !textOverlayBitmap.isRecycled()) {
            bitmap = BitmapUtil.overlayBitmap(bitmap, textOverlayBitmap);
        }
        if (textOverlayBitmap != null && !textOverlayBitmap.isRecycled())
            textOverlayBitmap.recycle();
        return bitmap;
    }

    private Bitmap applyWatermarkOverlay(Bitmap bitmap) {
        // Same steps as applyTextOverlay, with the watermark view as the overlay source.
        Bitmap watermarkBitmap = BitmapUtil.captureView(watermarkView);
        if (watermarkBitmap != null && !watermarkBitmap.isRecycled()) {
            bitmap = BitmapUtil.overlayBitmap(bitmap, watermarkBitmap);
        }
        if (watermarkBitmap != null && !watermarkBitmap.isRecycled())
            watermarkBitmap.recycle();
        return bitmap;
    }

    public void openSaveScreen(final SavedMedia savedMedia) {
        if (isActivityInvalid()) return;
        Intent intent = new Intent(this, SaveActivity.class);
        intent.putExtra("savedMedia", savedMedia);
        // True only while PurchaseManager.unlocked is false and the source is not a plain IMAGE. A
        // locked video gets true; a locked photo or any unlocked media gets false.
        intent.putExtra("returnRemoveWm", !PurchaseManager.unlocked && mediaInfo.mediaType != MediaType.IMAGE);
        intent.putExtra("fromEdit", true);
        intent.putExtra("fromAlbum", fromAlbum);
        intent.putExtra("mediaType", mediaInfo.mediaType);
        intent.putExtra("reexport", reexport);
        // Launch errors are printed and swallowed, and the transition override still runs
        // afterwards.
        try {
            startActivity(intent);
        } catch (IllegalArgumentException | AndroidRuntimeException e) {
            e.printStackTrace();
        }

        applyTransitionFix();
    }

    private void applyTransitionFix() {
        // The pending transition animation is turned off only when the OS version string starts
        // with "9" and the manufacturer matches one of the two names listed.
        if (!TextUtils.isEmpty(DeviceUtils.getOsVersion()) &&
                DeviceUtils.getOsVersion().startsWith("9")) {
            if ("samsung".equalsIgnoreCase(DeviceUtils.getManufacturer())
                    || "motorola".equalsIgnoreCase(DeviceUtils.getManufacturer())) {
                overridePendingTransition(0, 0);
            }
        }
    }

    private void setUiBusy(boolean busy) {
        // The flag is written immediately on the calling thread, which includes exporter
        // callbacks. The button change goes through runOnUiThread, which runs at once when already
        // on the UI thread.
        uiBusy = busy;
        runOnUiThread(() -> setButtonsBusy(busy));
    }

    public boolean isUiBusy() {
        return uiBusy;
    }

    private void setButtonsBusy(boolean busy) {
        // Busy state affects only the done and back buttons; the panel buttons stay clickable.
        doneIv.setClickable(!busy);
        backIv.setClickable(!busy);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not OK, or that carry no data, are ignored for every request code.
        if (resultCode != RESULT_OK || data == null) return;

        switch (requestCode) {
            // Request code 100 returns a "music" extra, which is passed to the music panel.
            case 100: {
                if (editListPanel == null) return;
                Music music = data.getParcelableExtra("music");
                musicPanel.addMusic(music);
                break;
            }
        }
    }

    @OnClick(R.id.iv_back)
    void clickBack() {
        // The back icon finishes only if the activity is not already finishing or destroyed. The
        // system back key finishes unconditionally, without calling super.
        if (!isFinishing() && !isDestroyed()) finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void releaseDecoder() {
        if (decoderController != null) {
            // The renderer is paused before being released. The music panel is released
            // separately, even if the renderer was never created.
            decoderController.pause();
            decoderController.release();
        }
        if (musicPanel != null) musicPanel.release();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before teardown so it does not stay attached to a destroyed
        // activity.
        if (exportDialog != null && exportDialog.isShowing()) {
            exportDialog.dismiss();
            exportDialog = null;
        }
        releaseDecoder();
        releaseScreenMonitor();
        super.onDestroy();

        // Resets the shared music category index to 1 once this screen is gone.
        AppState.musicCategoryIndex = 1;
    }

    private void releaseScreenMonitor() {
        if (screenStateMonitor != null) screenStateMonitor.unregister();
    }

    private void initScreenMonitor() {
        screenStateMonitor = new ScreenStateReceiver(this);
        screenStateMonitor.setListener(new ScreenStateReceiver.ScreenStateListener() {
            @Override
            public void onScreenOn() {
            }

            @Override
            public void onScreenOff() {
                // Only screen-off events during an export are recorded; they feed the screen-off
                // success event in onSuccess.
                if (exporting) {
                    screenOffWhileExporting = true;

                    AnalyticsHelper.logEvent("息屏次数");
                }
            }
        });
        // Registered in onCreate and unregistered in onDestroy through releaseScreenMonitor.
        screenStateMonitor.register();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // An IllegalStateException from the framework's state saving is printed and ignored
        // instead of crashing the activity.
        try {
            super.onSaveInstanceState(outState, outPersistentState);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 10 matches the request made in clickDone. A denial only shows a toast; a grant does
        // nothing further until done is tapped again.
        if (requestCode == 10 &&
                !PermissionUtils.verifyPermissions(grantResults)) {
            ToastUtils.showShortToast("没有读写权限，无法存储文件");
        }
    }
}
