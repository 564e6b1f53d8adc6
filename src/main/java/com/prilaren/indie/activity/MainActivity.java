/*
 * Drives the main camera screen: live preview, photo capture, and segmented video recording of up
 * to 60 seconds that is merged into one file and opened for editing. Preview geometry comes from
 * the chosen aspect ratio: applyCameraRatio sizes the camera frame and two masks, and revealMasks,
 * scheduled from onSurfaceChanged, ends the ratio animation. Photo and record starts both go
 * through runAfterCountdown, which runs a countdown on a background thread keyed in countdownFlags
 * and then runs the task on the UI thread. Recording keeps a list of Video clips whose durations,
 * in microseconds, set the progress ring, the elapsed label and the auto-stop at 59.98 s.
 * Background callbacks from the camera, encoder and media scanner are posted back to the UI thread
 * before they touch views.
 */
package com.prilaren.indie.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.opengl.Matrix;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.prilaren.album.AlbumBuilder;
import com.prilaren.feedback.FeedbackManager;
import com.prilaren.indie.App;
import com.prilaren.indie.AppState;
import com.prilaren.indie.activity.panel.CameraEffectPanel;
import com.prilaren.indie.activity.panel.ShotPanel;
import com.prilaren.indie.adapter.RatioAdapter;
import com.prilaren.indie.bean.LocalMedia;
import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.bean.SavedMedia;
import com.prilaren.indie.bean.Video;
import com.prilaren.indie.config.AnalyticsHelper;
import com.prilaren.indie.config.MediaStorage;
import com.prilaren.indie.config.PermissionCache;
import com.prilaren.indie.config.PurchaseManager;
import com.prilaren.indie.config.VideoSizes;
import com.prilaren.indie.dialog.GuideDialog;
import com.prilaren.indie.dialog.InteractDialog;
import com.prilaren.indie.dialog.LoadingDialog;
import com.prilaren.indie.media.MediaType;
import com.prilaren.indie.media.record.CameraMuxer;
import com.prilaren.indie.media.view.CameraView;
import com.prilaren.indie.status.StatusStore;
import com.prilaren.indie.util.AnimUtils;
import com.prilaren.indie.util.BitmapUtil;
import com.prilaren.indie.util.DeviceUtils;
import com.prilaren.indie.util.LatestMediaQuery;
import com.prilaren.indie.util.PermissionUtils2;
import com.prilaren.indie.util.ResultCallback;
import com.prilaren.indie.util.ScreenUtils;
import com.prilaren.indie.util.Task;
import com.prilaren.indie.util.ToastUtils;
import com.prilaren.indie.util.VideoMerger;
import com.prilaren.indie.view.ModeMenuView;
import com.prilaren.indie.view.ShutterView;
import com.prilaren.indie.view.WatermarkView;
import com.prilaren.indie.wx.WxBillingHelper;
import com.prilaren.utils.FileUtil;
import com.prilaren.utils.ThreadUtil;
import com.makeramen.roundedimageview.RoundedImageView;
import com.ryzenrise.indie.cn.R;
import com.wcl.notchfit.NotchFit;
import com.wcl.notchfit.args.NotchProperty;

import java.io.File;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MainActivity extends BaseActivity {
    /**
     * Tag for the log line written when a record start is rejected.
     */
    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    @BindView(R.id.rl_root)
    RelativeLayout rootView;

    @BindView(R.id.cl_top_menu)
    ConstraintLayout topMenuPanel;

    /**
     * The following views live in a ViewStub and stay null until inflateSecondMenu runs, so every
     * method that may run earlier checks them for null.
     */
    private RecyclerView ratioRv;
    private RatioAdapter ratioAdapter;
    private TextView flashMenuTv;
    private TextView touchMenuTv;
    private TextView timerMenuTv;
    private LinearLayout moreMenusPanel;

    /**
     * Guards inflateSecondMenu so the stub is inflated and its listeners attached only once.
     */
    private boolean secondMenuInflated;

    @BindView(R.id.fl_camera)
    FrameLayout cameraFl;

    @BindView(R.id.view_camera)
    CameraView cameraView;

    @BindView(R.id.view_camera_mask_top)
    View cameraTopMaskView;

    @BindView(R.id.view_camera_mask_bottom)
    View cameraBottomMaskView;

    // 比例切换动画进行中
    private boolean ratioAnimating;

    @BindView(R.id.iv_menu_setting)
    ImageView settingIv;

    @BindView(R.id.iv_menu_ratio)
    ImageView ratioMenuIv;

    private ImageView ratioTriangleIv;

    @BindView(R.id.iv_menu_more)
    ImageView moreMenuIv;

    private ImageView moreMenuTriangleIv;

    @BindView(R.id.iv_menu_vip)
    ImageView vipIv;


    @BindView(R.id.iv_menu_switch)
    ImageView switchCameraIv;

    @BindView(R.id.iv_menu_gallery)
    RoundedImageView galleryIv;

    @BindView(R.id.view_mode_menu)
    ModeMenuView modeMenuView;


    @BindView(R.id.view_shoot)
    ShutterView shootShutterView;

    @BindView(R.id.view_record)
    ShutterView recordShutterView;

    @BindView(R.id.tv_unread)
    TextView unreadTv;


    @BindView(R.id.iv_effect)
    ImageView effectIv;
    @BindView(R.id.iv_filter)
    ImageView filterIv;

    @BindView(R.id.iv_video_delete)
    ImageView videoDeleteIv;

    @BindView(R.id.iv_video_done)
    ImageView videoDoneIv;

    @BindView(R.id.ll_operation)
    LinearLayout operationPanel;

    @BindView(R.id.tv_recorded_time)
    TextView recordedTimeTv;

    // 拍照/录像模式，默认录像
    private int captureMode = MODE_RECORD;
    /**
     * Capture mode values. MODE_RECORD is the startup mode, and captureMode decides which shutter
     * triggerShutter and setBottomControlsVisible treat as active.
     */
    private static final int MODE_RECORD = 1;
    private static final int MODE_SHOOT = 2;

    /**
     * Shows the captured photo; onResume re-enables its buttons and onDestroy detaches it.
     */
    private ShotPanel cameraPanel;
    /**
     * Owns the effect and filter lists and the scroll position used to place the camera frame and
     * countdown label; many methods below dereference it without a null check, so it must exist
     * after initPanels.
     */
    private CameraEffectPanel effectPanel;

    private LoadingDialog loadingDialog;
    private InteractDialog deleteDialog;

    /**
     * Recorded clips in order; the last entry is the clip being or most recently recorded. Summed
     * durations drive progress and the 60 s limit, and the list is emptied only by clearClips or
     * removeLastVideo.
     */
    private LinkedList<Video> videoClips;

    /**
     * Normally the last element of videoClips, or null when there are none; progress callbacks
     * write its duration.
     */
    private Video currentVideo;
    /**
     * False between the encoder's start and finish callbacks. It is volatile because those
     * callbacks may arrive off the UI thread, and a new recording or merge is refused while it is
     * false.
     */
    private volatile boolean encodeIdle = true;

    // 延迟拍时间的标识
    private final Map<Long, Boolean> countdownFlags = new ConcurrentHashMap<>(2);
    /**
     * Countdown lengths in seconds that the timer button cycles through; timerSeconds always holds
     * timerOptions[timerIndex].
     */
    private final int[] timerOptions = {0, 3, 7};
    private int timerIndex = 0;
    private int timerSeconds = timerOptions[timerIndex];
    /**
     * Time of the latest timer tap, so only the hide posted by the last tap actually hides the
     * label.
     */
    private long lastTimerTapTime;
    private TextView touchTipTv;

    @BindView(R.id.tv_shooting_time)
    TextView shootingTimeTv;

    // System.currentTimeMillis()
    private long lastRecordStartTime = 0;

    /**
     * Set when a record start is accepted, before any countdown finishes, so it can be true while
     * the camera is not yet recording; stop and abort clear it.
     */
    private boolean recording = false;
    /**
     * Makes the automatic stop at the 60 s cap fire once per clip; reset when a new clip starts.
     */
    private boolean reachedMaxDuration = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Startup order matters: ButterKnife must bind before initPanels, because panel setup,
        // listeners and the gallery load all use the bound views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A null window background avoids drawing a background under the full-screen preview.
        getWindow().setBackgroundDrawable(null);
        try {
            // Keeps the screen on for the whole time this screen is shown; a failure to add the
            // flag is only logged.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // 适配刘海屏
        applyNotchFit();
        ButterKnife.bind(this);
        // 基础配置
        if (App.appContext == null) {
            App.appContext = getApplicationContext();
        }

        // 面板
        initPanels();
        // 录像配置
        initVideoList();
        // 相机监听
        setupCameraListeners();

        // Show operation panel after a short delay.
        ThreadUtil.postDelayed(this::showOperationPanel, 200);
    }

    private void applyNotchFit() {
        // The callback receives the notch measurement, and applyNotchInset moves the top menu down
        // by it.
        NotchFit.fit(this, property -> applyNotchInset(property));
    }

    private void applyNotchInset(NotchProperty property) {
        int notchHeight = property.getNotchHeight();
        // No notch or a zero height leaves the menu margin as it is. The height is added to the
        // current margin, so a second call would shift the menu again.
        if (notchHeight <= 0) {
            return;
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) topMenuPanel.getLayoutParams();
        lp.topMargin += notchHeight;
        topMenuPanel.setLayoutParams(lp);
    }

    /**
     * 加载最新相册封面
     */
    void loadGalleryThumbnail() {
        // Querying the media store happens on a background thread; only the thumbnail update is
        // posted back to the UI.
        ThreadUtil.runBackground(this::loadLatestMedia);
    }

    private void loadLatestMedia() {
        // Without read permission no thumbnail can load, but the first-launch guide is still
        // offered with no image.
        if (!PermissionUtils2.hasReadStoragePermission()) {
            showGuideTip(null);
            return;
        }
        LocalMedia latestMedia = null;

        try {
            // A failed query is logged and treated like an empty gallery.
            latestMedia = LatestMediaQuery.queryLatestImage();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The file check skips entries whose file has been removed since the store indexed them.
        if (latestMedia != null && new File(latestMedia.path).exists()) {
            final LocalMedia finalLatestMedia = latestMedia;
            runOnUiThread(() -> showGalleryThumbnail(finalLatestMedia));
        }

        // The guide receives the latest path even if the file check failed, or null when the query
        // found nothing.
        showGuideTip(latestMedia != null ? latestMedia.path : null);
    }

    private void showGalleryThumbnail(LocalMedia lm) {
        // Turns the placeholder icon into a 23 dp thumbnail with a 2 dp white border;
        // updateUiForMode later changes the border colour with the frame mode.
        galleryIv.setBorderWidth((float) ScreenUtils.dp2px(2));
        galleryIv.setBorderColor(Color.WHITE);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) galleryIv.getLayoutParams();
        lp.width = ScreenUtils.dp2px(23);
        lp.height = ScreenUtils.dp2px(23);
        galleryIv.setLayoutParams(lp);
        try {
            Glide.with(this).load(lm.path).into(galleryIv);
        } catch (IllegalArgumentException | Error e) {
            e.printStackTrace();
        }
    }

    /*------------------------录像------------------------*/
    /**
     * 初始化录像数据
     */
    private void initVideoList() {

        // Starts empty; clips are added by createVideoFile and the list object is never replaced
        // afterwards.
        videoClips = new LinkedList<>();
    }

    /**
     * Panels are created before the touch, mask and mode listeners that call into them.
     */
    private void initPanels() {
        // 显示已拍摄的照片
        cameraPanel = new ShotPanel(this, rootView);
        // 特效面板
        effectPanel = new CameraEffectPanel(this, rootView, cameraView);
        // 相机触摸：对焦、缩放、滑动切换
        setupCameraTouch();
        // 点击相机范围，弹出上下遮罩
        setupMaskClicks();
        // 模式切换
        setupModeMenu();
        // 相机缩略图
        loadGalleryThumbnail();
    }

    private void inflateSecondMenu() {
        if (secondMenuInflated) {
            return;
        }
        secondMenuInflated = true;

        ViewStub stub = rootView.findViewById(R.id.stub_top_second_menu);
        // inflate replaces the stub, which is why secondMenuInflated must stop a second call: the
        // stub id would no longer resolve.
        stub.inflate();

        ratioRv = rootView.findViewById(R.id.rv_ratios);
        ratioTriangleIv = rootView.findViewById(R.id.iv_ratio_menu_triangle);
        moreMenusPanel = rootView.findViewById(R.id.ll_more_menus);
        moreMenuTriangleIv = rootView.findViewById(R.id.iv_more_menu_triangle);
        flashMenuTv = rootView.findViewById(R.id.tv_menu_flash);
        touchMenuTv = rootView.findViewById(R.id.tv_menu_touch);
        timerMenuTv = rootView.findViewById(R.id.tv_menu_timer);
        touchTipTv = rootView.findViewById(R.id.tv_touch_tip);

        ratioAdapter = new RatioAdapter();
        // The first ratio entry starts selected.
        ratioAdapter.setSelectedIndex(0);
        // The flag passed is true unless the root view is exactly 9:16. Example: a 1080 x 2400
        // root gives 0.45, which differs from 0.5625, so it is true.
        ratioAdapter.setRatioSet(rootView.getWidth() * 1.0f / rootView.getHeight() != 9.0f / 16);
        ratioRv.setLayoutManager(new LinearLayoutManager(rootView.getContext(), RecyclerView.HORIZONTAL, false));
        ((SimpleItemAnimator) ratioRv.getItemAnimator()).setSupportsChangeAnimations(false);
        ratioRv.setHasFixedSize(true);
        ratioRv.setAdapter(ratioAdapter);

        setupRatioListener();
        setupFlashListener();
        setupTouchMenu();
        setupTimerListener();
    }

    /**
     * Wires the surface lifecycle, recording progress and encoder state; all three listeners are
     * attached once, from onCreate.
     */
    private void setupCameraListeners() {
        // 相机
        cameraView.setCameraViewStateListener(new CameraView.StateListener() {
            @Override
            public void onSurfaceCreated() {
            }

            @Override
            public void onSurfaceChanged(final int width, final int height) {
                // The size callback may arrive off the UI thread, so view work is posted; the mask
                // reveal is scheduled every time the surface size changes.
                runOnUiThread(() -> applySurfaceChanged(width, height));
                scheduleMaskReveal();
            }

            private void applySurfaceChanged(int width, int height) {
                // The cache records that audio and camera were requested once, so the system
                // dialog is not shown again on every surface change.
                if (!PermissionCache.getInstance().isRecordPermissionGranted()) {
                    MainActivityPermissions.requestCameraAndAudio(MainActivity.this);
                    PermissionCache.getInstance().setRecordPermissionGranted();
                }
                // Opening the camera is skipped without camera permission;
                // onRequestPermissionsResult opens it once granted.
                if (PermissionUtils2.hasCameraPermission()) {
                    startCamera();
                }
                if (effectPanel != null) {
                    effectPanel.onViewSizeChanged(width, height);
                }
            }

            @Override
            public void onFrameStarted() {
                // Called as preview frames begin; the effect panel schedules removal of its
                // overlay layer.
                if (effectPanel != null) {
                    effectPanel.scheduleClearEffectLayer();
                }
            }

            @Override
            public void onSurfaceDestroyed() {
                // When the surface goes away, any running or pending recording is force-stopped on
                // the UI thread so the clip is closed.
                runOnUiThread(() -> stopRecordingIfActive());
            }

            private void stopRecordingIfActive() {
                if (cameraView == null) {
                    return;
                }
                // recording covers a start still waiting on its countdown, which the camera itself
                // does not report as recording.
                if (cameraView.isRecording() || recording) {
                    stopRecording(true);
                }
            }
        });

        setupRecordListener();
        setupEncodeListener();
    }

    void startCamera() {
        // Without camera permission only a toast is shown. The back camera is always the one
        // opened here.
        if (!PermissionUtils2.hasCameraPermission()) {
            PermissionUtils2.showGrantCameraToast();
            return;
        }
        if (cameraView != null) cameraView.startBackCamera();
    }

    @OnClick(R.id.iv_menu_switch)
    void clickSwitch() {
        if (!PermissionUtils2.hasCameraPermission()) {
            PermissionUtils2.showGrantCameraToast();
            return;
        }
        // A selected flash is turned off first through its own click handler, so menu state and
        // camera agree before the lens changes.
        if (flashMenuTv != null && flashMenuTv.isSelected()) {
            flashMenuTv.callOnClick();
        }
        if (cameraView != null) {
            cameraView.switchCamera();
        }
    }

    /*------------------------比例------------------------*/

    @OnClick(R.id.iv_menu_ratio)
    void clickRatio() {
        // The stub must be inflated before ratioRv is read; the menu then opens or closes
        // depending on whether it is currently shown.
        inflateSecondMenu();
        toggleRatioMenu(!ratioRv.isShown());
    }

    private void toggleRatioMenu(boolean show) {
        if (ratioRv == null) return;
        // The visibility is captured here but, for hiding, applied only when the collapse
        // animation ends so the list stays visible while it shrinks.
        final int showOrHide = show ? View.VISIBLE : View.GONE;
        if (show) {
            // 等待布局变化
            ratioTriangleIv.post(this::alignRatioTriangle);
            ratioTriangleIv.setVisibility(showOrHide);
            // Opening the ratio list closes the more menu so only one second menu is ever open.
            moreMenusPanel.setVisibility(View.GONE);
            moreMenuTriangleIv.setVisibility(View.GONE);
            // Grows the list height from 0 to 90 dp.
            AnimUtils.expand(ratioRv, 0, ScreenUtils.dp2px(90));
        } else {
            AnimUtils.collapseWithListener(ratioRv, ScreenUtils.dp2px(90), 0, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The listener can fire after the views are torn down, so it re-checks them.
                    if (ratioTriangleIv == null || ratioRv == null) {
                        return;
                    }
                    ratioRv.setVisibility(showOrHide);
                    ratioTriangleIv.setVisibility(showOrHide);
                }
            });
        }

    }

    private void alignRatioTriangle() {
        if (ratioMenuIv == null) return;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ratioTriangleIv.getLayoutParams();
        // Centres the triangle under the ratio icon. Example: icon left 300 px, icon width 96 and
        // triangle width 24 give 300 + (96 - 24) / 2 = 336.
        lp.leftMargin = (int) (ratioMenuIv.getLeft() + (ratioMenuIv.getWidth() - ratioTriangleIv.getWidth()) / 2.0f);
        ratioTriangleIv.setLayoutParams(lp);
    }

    private void setupRatioListener() {
        ratioAdapter.setOnRatioClickListener(this::onRatioSelected);
    }

    /**
     * @param position 选择的比例的位置
     * @param ratio    选择的比例
     * @return 是否进行选择
     */
    private boolean onRatioSelected(int position, float ratio) {
        // While masks animate, a new ratio is refused and false tells the adapter not to move its
        // selection.
        if (ratioAnimating) {
            return false;
        }
        applyCameraRatio(ratio);
        return true;
    }

    /**
     * Only the camera container's layout is changed; the camera view inside follows its parent's
     * size.
     */
    private void setCameraFrame(int left, int top, int width, int height) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cameraFl.getLayoutParams();
        lp.width = width;
        lp.height = height;
        lp.topMargin = top;
        lp.leftMargin = left;
        cameraFl.setLayoutParams(lp);
    }

    private void applyCameraRatio(float ratio) {
        // 圆形画面按 1:1 处理
        boolean circle = (ratio == -2.0f);
        // Circle mode is a 1:1 frame that the camera view draws as a circle.
        if (circle) {
            ratio = 1;
        }
        // 当前界面的比例
        if (cameraFl.getWidth() * 1.0f / cameraFl.getHeight() == ratio) {
            cameraView.setDrawCircle(circle);
            return;
        }


        // Set here and cleared only when revealMasks finishes after the next surface size change.
        ratioAnimating = true;
        int top = 0;
        int frameW = rootView.getWidth();
        int frameH = rootView.getHeight();
        boolean isFeedStream = false;

        // A ratio of zero or below, other than circle, keeps the full root size with top at 0.
        if (ratio > 0) {
            // 按照比例计算高
            frameH = Math.round(frameW / ratio);
            if (frameH > rootView.getHeight()) {
                // 高度超出，按照高度重新计算宽度
                frameH = rootView.getHeight();
                frameW = Math.round(frameH * ratio);
            }

            // The space between the bottom of the settings icon and the top of the effect panel.
            // Example: with settings bottom 100 and panel top 1700, maxH is 1600. At 3:4 the
            // height 1440 fits, so top = 100 + (1600 - 1440) / 2 = 180.
            int maxH = effectPanel.getScrollTop() - settingIv.getBottom();
            if (ratio < 1 && frameH > maxH) {
                // A portrait frame too tall for that space is pinned so its bottom meets the top
                // of the mode menu.
                top = modeMenuView.getTop() - frameH;
            } else {
                top = (int) (settingIv.getBottom() + (maxH - frameH) / 2.0f);
            }
            // A frame shorter than the space leaves visible background around it, and the controls
            // switch to their second icon set.
            isFeedStream = frameH < maxH;
        }

        updateUiForMode(isFeedStream, frameH >= rootView.getHeight());

        // Both masks meet at the frame's vertical centre. With the example above that is 180 +
        // 1440 / 2 = 900, so the masks cover the whole screen until revealMasks shrinks them.
        setMaskHeight((int) (top + frameH / 2.0f));

        // 稍后再设置相机区域
        int finalTop = top;
        int finalFrameW = frameW;
        int finalFrameH = frameH;
        // The frame is applied 20 ms later, once the masks have been laid out, and only if the
        // activity is still alive.
        rootView.postDelayed(() -> setCameraFrameIfAlive(0, finalTop, finalFrameW, finalFrameH), 20);

        cameraView.setDrawCircle(circle);
    }

    private void setCameraFrameIfAlive(int left, int top, int width, int height) {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        setCameraFrame(left, top, width, height);
    }

    private void setMaskHeight(int h) {
        // The top mask takes h pixels and the bottom mask the rest of the root height, so together
        // they always span the full root.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cameraTopMaskView.getLayoutParams();
        lp.height = h;
        cameraTopMaskView.setLayoutParams(lp);

        lp = (RelativeLayout.LayoutParams) cameraBottomMaskView.getLayoutParams();
        lp.height = rootView.getHeight() - h;
        cameraBottomMaskView.setLayoutParams(lp);
    }

    // 遮罩收起动画结束后才响应新的比例选择
    private void scheduleMaskReveal() {
        // Waits 800 ms after the surface change before the masks begin to collapse.
        ThreadUtil.postDelayed(this::revealMasks, 800);
    }

    private void revealMasks() {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        // Each mask shrinks from its current height to 0 over 400 ms; only the bottom mask's end
        // clears ratioAnimating, since both run for the same time.
        AnimUtils.expandWithDuration(cameraTopMaskView, cameraTopMaskView.getHeight(), 0, 400, null);
        AnimUtils.expandWithDuration(cameraBottomMaskView, cameraBottomMaskView.getHeight(), 0, 400, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ratioAnimating = false;
                cameraBottomMaskView.clearAnimation();
            }
        });
    }


    /**
     * feedStream picks the icon and shutter colours for a frame with background around it;
     * fullHeight means the frame fills the root height. The top icons take their selected state
     * when the frame is not full height.
     */
    private void updateUiForMode(boolean feedStream, boolean fullHeight) {
        if (feedStream) {
            effectIv.setImageResource(R.drawable.selector_effect_ic2);
            filterIv.setImageResource(R.drawable.selector_filter_ic2);
            shootShutterView.setColors("#C7C7C7", "#00000000", "#00E4EB");
            recordShutterView.setColors("#C7C7C7", "#00000000", "#00E4EB");
            recordedTimeTv.setTextColor(Color.BLACK);
        } else {
            effectIv.setImageResource(R.drawable.selector_effect_ic1);
            filterIv.setImageResource(R.drawable.selector_filter_ic1);
            shootShutterView.setColors("#ffffff", "#60ffffff", "#60ffffff");
            recordShutterView.setColors("#60ffffff", "#FFFFFF", "#FFFFFF");
            recordedTimeTv.setTextColor(Color.WHITE);
        }
        videoDeleteIv.setSelected(feedStream);

        settingIv.setSelected(!fullHeight);
        ratioMenuIv.setSelected(!fullHeight);
        moreMenuIv.setSelected(!fullHeight);
        switchCameraIv.setSelected(!fullHeight);
        galleryIv.setSelected(!fullHeight);
        // A white border suits a preview behind the icon; a black one is used when the background
        // shows around it.
        galleryIv.setBorderColor(fullHeight ? Color.WHITE : Color.BLACK);
        // 特效滤镜切换
        effectPanel.updateSelectedState(feedStream, fullHeight);

        // The mode menu uses one colour pair with the full-height preview behind it and another
        // otherwise, with a shadow only on the preview.
        modeMenuView.setColors(!fullHeight ? "#3D3A3D" : "#FFFFFF", fullHeight ? "#CAC5CB" : "#B1B1B3");
        modeMenuView.setShadow(fullHeight);
    }

    public boolean isCameraFullHeight() {
        // True only when the camera view is exactly as tall as the root; false when either view is
        // null.
        return rootView != null && cameraView != null && rootView.getHeight() == cameraView.getHeight();
    }

    /*------------------------更多------------------------*/

    @OnClick(R.id.iv_menu_more)
    void clickMenuMore() {
        // Same pattern as clickRatio: inflate on first use, then flip visibility.
        inflateSecondMenu();
        toggleMoreMenu(!moreMenusPanel.isShown());
    }

    private void toggleMoreMenu(boolean show) {
        if (moreMenusPanel == null) return;
        final int showOrHide = show ? View.VISIBLE : View.GONE;
        if (show) {
            // 等待布局变化
            moreMenuTriangleIv.post(this::alignMoreTriangle);
            // The flash item mirrors the camera's real state each time the menu opens, because a
            // camera switch may turn the flash off.
            flashMenuTv.setSelected(cameraView.isFlashOn());
            moreMenuTriangleIv.setVisibility(showOrHide);
            // Opening this menu hides the ratio list and its triangle at once.
            ratioRv.setVisibility(View.GONE);
            ratioTriangleIv.setVisibility(View.GONE);
            AnimUtils.expand(moreMenusPanel, 0, ScreenUtils.dp2px(90));
        } else {
            AnimUtils.collapseWithListener(moreMenusPanel, ScreenUtils.dp2px(90), 0, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (moreMenusPanel == null || moreMenuTriangleIv == null) {
                        return;
                    }
                    moreMenuTriangleIv.setVisibility(showOrHide);
                    moreMenusPanel.setVisibility(showOrHide);
                }
            });
        }
    }

    private void alignMoreTriangle() {
        if (moreMenuIv == null) return;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) moreMenuTriangleIv.getLayoutParams();
        // Centres the triangle under the more icon with the same formula as alignRatioTriangle.
        lp.leftMargin = (int) (moreMenuIv.getLeft() + (moreMenuIv.getWidth() - moreMenuTriangleIv.getWidth()) / 2.0f);
        moreMenuTriangleIv.setLayoutParams(lp);
    }

    // 点击闪光灯
    private void setupFlashListener() {
        flashMenuTv.setOnClickListener(this::onFlashClick);
    }

    private void onFlashClick(View v) {
        // The menu item changes only if the camera accepted the new flash state, so a rejected
        // request leaves the item as it was.
        boolean selectFlash = !flashMenuTv.isSelected();
        if (!cameraView.setFlashEnabled(selectFlash)) {
            return;
        }
        flashMenuTv.setSelected(selectFlash);
    }

    // 点击触屏
    private void setupTouchMenu() {
        touchMenuTv.setOnClickListener(this::onTouchToggle);
    }

    private void onTouchToggle(View v) {
        // Turning touch-to-shoot on shows a tip for 2 s; turning it off shows nothing.
        boolean isOpen = !touchMenuTv.isSelected();
        touchMenuTv.setSelected(isOpen);
        if (isOpen) {
            touchTipTv.setVisibility(View.VISIBLE);
            touchTipTv.postDelayed(this::hideTouchTip, 2000);
        }
    }

    private void hideTouchTip() {
        // The tip is hidden only while the activity is alive.
        if (isDestroyed() || isFinishing()) {
            return;
        }
        touchTipTv.setVisibility(View.GONE);
    }

    private void setupTimerListener() {
        timerMenuTv.setOnClickListener(this::onTimerClick);
    }

    private void onTimerClick(View v) {
        // Cycles through the options: index 0, 1, 2, then back to 0, giving 0, 3, 7, 0 seconds.
        timerIndex++;
        timerIndex = timerIndex % timerOptions.length;
        timerSeconds = timerOptions[timerIndex];

        // 更新倒计时图标
        int iconRes = R.drawable.nav_timer1;
        if (timerSeconds == 3) {
            iconRes = R.drawable.nav_timer_3s;
        } else if (timerSeconds == 7) {
            iconRes = R.drawable.nav_timer_7s;
        }
        Drawable d = rootView.getContext().getDrawable(iconRes);
        // setCompoundDrawables needs explicit bounds; the drawable's own minimum size is used.
        d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
        timerMenuTv.setCompoundDrawables(null, d, null, null);
        timerMenuTv.setSelected(timerSeconds != 0);

        // The label shows OFF at a smaller size or the seconds at a larger size for about a
        // second.
        String text = timerSeconds == 0 ? "OFF" : ("" + timerSeconds);
        int textSize = timerSeconds == 0 ? 18 : 30;

        lastTimerTapTime = System.currentTimeMillis();
        showShootingTime(text, ScreenUtils.dp2px(textSize));
        timerMenuTv.postDelayed(this::hideShootingTime, 1000);
    }

    private void hideShootingTime() {
        // Each tap posts its own hide. Example: taps at 0 ms and 600 ms post hides for 1000 and
        // 1600; the first sees only 400 ms since the last tap and returns, the second hides the
        // label.
        if (System.currentTimeMillis() - lastTimerTapTime < 1000) {
            return;
        }
        shootingTimeTv.setVisibility(View.GONE);
    }

    private boolean isTouchMenuSelected() {
        // False before the second menu is inflated, so touch-to-shoot starts off.
        return touchMenuTv != null && touchMenuTv.isSelected();
    }

    // 触屏拍照
    private boolean triggerShutter() {
        // 录像
        if (captureMode == MODE_RECORD && recordShutterView.isShown()) {
            clickRecord();
            return true;
        }
        // 拍照
        if (captureMode == MODE_SHOOT && shootShutterView.isShown()) {
            clickShoot();
            return true;
        }
        return false;
    }

    private void showShootingTime(String text, int sizeSp) {
        // Countdown ticks come from a background thread, so the update is posted to the UI.
        runOnUiThread(() -> updateShootingTimeView(text, sizeSp));
    }

    private void updateShootingTimeView(String text, int sizeSp) {
        shootingTimeTv.setText(text);
        shootingTimeTv.setTextSize(sizeSp);
        shootingTimeTv.setVisibility(View.VISIBLE);
        // Once laid out with a positive top, the label keeps its place; it is positioned only on
        // the first show.
        if (shootingTimeTv.getTop() > 0) {
            return;
        }
        shootingTimeTv.post(this::positionShootingTime);
    }

    private void positionShootingTime() {
        // Centres the label vertically between the bottom of the top menu and the top of the
        // effect panel, after it is laid out and has a height.
        final int maxH = effectPanel.getScrollTop() - topMenuPanel.getBottom();
        int top = (int) (topMenuPanel.getBottom() + (maxH - shootingTimeTv.getHeight()) / 2f);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) shootingTimeTv.getLayoutParams();
        lp.topMargin = top;
        shootingTimeTv.setLayoutParams(lp);
    }

    private void hideShootingTimeOnUi() {
        runOnUiThread(this::clearShootingTime);
    }

    private void clearShootingTime() {
        // Clear countdown text; hide time view when countdown stops.
        shootingTimeTv.setText("");
        shootingTimeTv.setVisibility(View.GONE);
    }

    // 拍照
    @OnClick(R.id.view_shoot)
    void clickShoot() {
        // Events are logged whether this tap starts a countdown or cancels one.
        if (!PermissionUtils2.hasCameraPermission()) {
            PermissionUtils2.showGrantCameraToast();
            return;
        }

        startOrCancelCountdown();
        AnalyticsHelper.logEvent("拍照_点击拍摄");
        if (effectPanel != null && effectPanel.getCurrentEffect() != null) {
            AnalyticsHelper.logEvent("拍照_带特效拍摄");
        }
        if (effectPanel != null && effectPanel.getCurrentFilter() != null) {
            AnalyticsHelper.logEvent("拍照_带滤镜拍摄");
        }
    }

    /**
     * 有倒计时则取消，否则倒计时后拍照
     */
    void startOrCancelCountdown() {
        // A tap during a photo countdown cancels it instead of starting another.
        if (hasActiveCountdown()) {
            cancelCountdowns();
        } else {
            // 延迟拍照
            runAfterCountdown(this::takePicture);
        }
    }

    private void takePicture() {
        // The shutter stays disabled until the capture callback, so taps cannot stack captures.
        shootShutterView.setClickable(false);
        // The watermark view must be visible for BitmapUtil to render it into the second bitmap;
        // it is hidden again on both success and failure.
        watermarkView.setVisibility(View.VISIBLE);
        cameraView.captureFrame(-1, new CameraView.BitmapCallback() {
            @Override
            public void onBitmapFailed() {
                // Capture callbacks may arrive off the UI thread; results are posted back.
                runOnUiThread(this::showCaptureFailed);
            }

            private void showCaptureFailed() {
                ToastUtils.showShortToast(getString(R.string.take_picture_fail));
                shootShutterView.setClickable(true);
                watermarkView.setVisibility(View.GONE);
            }

            @Override
            public void onBitmapReady(final Bitmap bitmap) {
                runOnUiThread(() -> showCapturedBitmap(bitmap));
            }

            private void showCapturedBitmap(Bitmap bitmap) {
                // The panel receives the frame and a rendering of the watermark view.
                cameraPanel.showPicture(bitmap, captureWatermarkedBitmap());
                // 允许拍摄
                shootShutterView.setClickable(true);
                watermarkView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Overlay that is shown only while a photo is captured and rendered into its own bitmap.
     */
    @BindView(R.id.view_watermark)
    WatermarkView watermarkView;

    private Bitmap captureWatermarkedBitmap() {
        return BitmapUtil.captureView(watermarkView);
    }

    private void cancelCountdowns() {
        // Marks every running countdown cancelled; each countdown thread sees the false flag on
        // its next check and stops.
        for (long id : countdownFlags.keySet()) {
            countdownFlags.put(id, false);
        }
    }

    private boolean hasActiveCountdown() {
        for (long id : countdownFlags.keySet()) {
            // Only entries still true count; a cancelled countdown whose thread has not yet
            // removed its entry is not active.
            if (Boolean.TRUE.equals(countdownFlags.get(id))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 1秒间隔延迟拍照或开始录制
     */
    private void runAfterCountdown(Task task) {
        if (task == null) {
            return;
        }
        // With the timer off the task runs at once on the caller's thread; otherwise a background
        // thread counts down first.
        if (timerSeconds > 0) {
            ThreadUtil.runBackground(() -> runCountdown(task));
        } else {
            task.execute();
        }
    }

    private void runCountdown(Task task) {
        // Starting a countdown cancels any earlier one, so at most one can still run a task.
        cancelCountdowns();
        // The thread id keys this countdown's flag, so each thread checks only its own entry.
        long tid = Thread.currentThread().getId();
        countdownFlags.put(tid, true);

        int seconds = timerSeconds;
        // Shows 3, 2, 1 for a 3 s timer: the count is decremented, then seconds + 1 is displayed,
        // and about a second passes before the next check. The loop also ends if the activity
        // starts finishing.
        while (seconds > 0 && !isFinishing()) {
            if (!countdownFlags.get(tid)) {
                // The label is cleared here, but the entry is left in the map when the cancel
                // arrives mid-count.
                hideShootingTimeOnUi();
                return;
            }
            seconds--;
            showShootingTime("" + (seconds + 1), ScreenUtils.sp2px(30));
            try {
                Thread.sleep(990);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // A cancel during the last second is caught here; the task does not run.
        if (!countdownFlags.get(tid)) {
            countdownFlags.remove(tid);
            return;
        }

        countdownFlags.remove(tid);
        hideShootingTimeOnUi();
        // The entry is removed before this check, so a destroyed activity only loses the task.
        if (isFinishingOrDestroyed()) {
            return;
        }
        // The task always runs on the UI thread, since it touches views and the camera view.
        runOnUiThread(() -> executeTask(task));
    }

    private static void executeTask(Task task) {
        task.execute();
    }

    /*------------------------录制------------------------*/

    @OnClick(R.id.view_record)
    void clickRecord() {
        // Without camera permission only a toast is shown; otherwise the tap is passed to
        // MainActivityPermissions.requestCamera with this activity.
        if (!PermissionUtils2.hasCameraPermission()) {
            PermissionUtils2.showGrantCameraToast();
            return;
        }
        MainActivityPermissions.requestCamera(this);
    }

    void toggleRecording() {
        // Recording cannot start or stop before the camera's GL setup is done or while a ratio
        // change is animating.
        if (!cameraView.isGlInitialized() || ratioAnimating) {
            return;
        }

        // A tap during a pending countdown cancels the pending start instead of toggling. A photo
        // countdown left running from photo mode is only cancelled, as it made no clip.
        if (hasActiveCountdown()) {
            if (recording) {
                abortRecording();
            } else {
                cancelCountdowns();
            }
            return;
        }

        // Either flag counts as active, so a start waiting on its countdown is stopped, not
        // started twice.
        if (!cameraView.isRecording() && !recording) {
            startRecordingFromIdle();
        } else {
            stopRecording(false);
        }
    }

    private void startRecordingFromIdle() {
        // The limit is 59,980,000 us, 59.98 s of clips in total; at or past it only a finished
        // message is shown.
        if (getTotalDuration() < 59980000L) {
            // Refused while the encoder is still busy or within 500 ms of the last stop.
            if (!encodeIdle || System.currentTimeMillis() - lastRecordStartTime < 500) {
                Log.e(LOG_TAG, "doRecord: invalid");
                return;
            }

            // The clip is added to videoClips before the countdown, so an abort during the
            // countdown can remove it again.
            if (!createVideoFile()) {
                ToastUtils.showShortToast("File create failed!");
                return;
            }

            final String path = currentVideo.getPath();
            // Delete and done buttons are hidden and the shutter reset before the recording UI is
            // shown.
            hideRecordControls();

            setRecordingUi(true);
            recording = true;
            reachedMaxDuration = false;

            // The encoder size is derived from the camera view's current size, which follows the
            // chosen ratio.
            final Size size = VideoSizes.getRecordSize(cameraView.getWidth(), cameraView.getHeight());

            runAfterCountdown(() -> startRecordingTo(path, size));

            // 开始录制时的状态
            effectPanel.effectHidden = effectPanel.currentEffect != null || effectPanel.effectHidden;
            effectPanel.filterHidden = effectPanel.currentFilter != null || effectPanel.filterHidden;
            effectPanel.pushEffectHistory(true);
            // Lets logRecordStart report once more for this session.
            statsSent = false;

        } else {
            ToastUtils.showShortToast(getString(R.string.record_finished));
        }
    }

    private void startRecordingTo(String path, Size size) {
        // The failure callback may run off the UI thread; onRecordFailed posts back.
        cameraView.startRecording(path, size.getWidth(), size.getHeight(), this::onRecordFailed);
    }

    private void onRecordFailed(Object o) {
        runOnUiThread(this::showRecordFailed);
    }

    private void showRecordFailed() {
        ToastUtils.showShortToast("failed");
        // A failed start is force-stopped, which skips the minimum-length check.
        stopRecording(true);
        setRecordingUi(false);
    }

    private void abortRecording() {
        // Used when a record start is still counting down: the countdown ends, the clip created
        // for it is dropped, and currentVideo points to the previous clip again.
        cancelCountdowns();
        hideShootingTimeOnUi();
        setRecordingUi(false);
        removeLastVideo();
        currentVideo = getLastVideo();
        // Delete and done return only if earlier clips remain.
        if (videoClips.size() > 0) {
            showRecordControls();
        }
        recording = false;
    }

    /**
     * force 表示是否真的强制停止
     */
    private void stopRecording(boolean force) {
        // force skips the minimum-length check. It is passed when the surface detaches, when
        // recording fails and at the 60 s cap.
        if (!force && currentVideo != null && currentVideo.getDuration() < 500000) {
            // 录像时间小于500毫秒
            ToastUtils.showShortToast(getString(R.string.too_short));
            return;
        }

        // The loading dialog stays until the encoder's finish callback hides it.
        showLoading();

        cameraView.stopRecording();
        // Once a clip exists the ratio menu is hidden; removeLastVideo shows it again when the
        // list empties.
        ratioMenuIv.setVisibility(View.GONE);
        // The time of this stop feeds the 500 ms guard in startRecordingFromIdle.
        lastRecordStartTime = System.currentTimeMillis();

        recording = false;
    }

    private boolean createVideoFile() {
        String path = MediaStorage.createTempVideoFile();
        // A null path means no temp file could be made; nothing is added to the list.
        if (path == null) {
            return false;
        }
        currentVideo = new Video();
        currentVideo.setPath(path);
        videoClips.add(currentVideo);
        return true;
    }

    private long getTotalDuration() {
        long totalDuration = 0;
        // Durations are microseconds reported by the recorder; a clip not yet reported counts as
        // 0.
        for (Video video : videoClips) {
            totalDuration += video.getDuration();
        }
        return totalDuration;
    }

    public Video getLastVideo() {
        // Null when there are no clips, which callers use to detect an empty session.
        return videoClips != null && videoClips.size() > 0 ? videoClips.getLast() : null;
    }

    public void removeLastVideo() {
        if (videoClips != null && videoClips.size() > 0) {
            // Removes by index, so the last element always goes.
            videoClips.remove(videoClips.size() - 1);
            if (videoClips.size() <= 0) {
                // 没有片段时显示比例按钮
                ratioMenuIv.setVisibility(View.VISIBLE);
            }
            // The effect history is trimmed alongside the clip list.
            effectPanel.pushEffectHistory(false);
        }
    }

    // 录像监听
    private void setupRecordListener() {
        cameraView.setRecordListener(new CameraView.RecordListener() {
            @Override
            public void onRecordProgress(long duration) {
                // 当前片段时长变化
                if (currentVideo != null) {
                    // Updates only the current clip's duration; the total sums all clips.
                    currentVideo.setDuration(duration);
                }
                // Called for every progress report; the UI refresh also checks the 60 s cap.
                refreshRecordProgress();
            }

            @Override
            public void onRecordStopped() {
                // 录制结束
                runOnUiThread(this::onRecordFinishedUi);
            }

            private void onRecordFinishedUi() {
                // 刷新进度框
                int progress = (int) (getTotalDuration() * 1.0f / 6E07F * recordShutterView.getTotalProgress());
                recordShutterView.addSegment(progress);
                showRecordControls();
                setRecordingUi(false);
                // 达到最长时长则直接完成
                checkMaxDurationReached();
            }
        });
    }

    private void checkMaxDurationReached() {
        // Compares the total across clips, not just the last clip.
        if (getTotalDuration() >= 59980000L) {
            videoDoneIv.callOnClick();
        }
    }

    /**
     * Called on every progress refresh. reachedMaxDuration makes the auto-stop fire once per clip,
     * even though duration updates keep arriving until the encoder stops.
     * postControlsDisabled(false) re-enables the controls.
     */
    private void onRecordDuration(long videoDuration) {
        // At the cap only the first report stops and re-enables controls; later reports return at
        // once.
        if (videoDuration >= 59980000L) {
            if (reachedMaxDuration) {
                return;
            }
            // 已超过最大时长，自动停止录像
            reachedMaxDuration = true;
            stopRecording(true);
            postControlsDisabled(false);
        }
    }

    private void refreshRecordProgress() {
        runOnUiThread(this::updateRecordProgressUi);
    }

    // 刷新进度
    private void updateRecordProgressUi() {
        // Progress is the total as a share of 60,000,000 us scaled to the ring's range, as in
        // onRecordFinishedUi.
        long totalDuration = getTotalDuration();
        // 进度值
        int progress = (int) (totalDuration * 1.0f / 6E07F * recordShutterView.getTotalProgress());
        recordShutterView.setProgress(progress);
        // 显示已录制的秒数
        int seconds = (int) Math.min(totalDuration / 1000000, 60);

        recordedTimeTv.setText(seconds + "s/60s");
        onRecordDuration(totalDuration);
    }

    public void showRecordControls() {
        videoDeleteIv.setVisibility(View.VISIBLE);
        videoDoneIv.setVisibility(View.VISIBLE);
        // Leaves the record shutter out of its recording look while the clip controls are shown.
        recordShutterView.setRecording(false);
    }

    public void hideRecordControls() {
        videoDeleteIv.setVisibility(View.GONE);
        videoDoneIv.setVisibility(View.GONE);
        // The clip controls hide and the shutter returns to its initial look.
        recordShutterView.resetState();
    }

    public void setRecordingUi(boolean doing) {
        // During recording everything but the shutter and elapsed label is hidden.
        effectIv.setVisibility(doing ? View.GONE : View.VISIBLE);
        filterIv.setVisibility(doing ? View.GONE : View.VISIBLE);
        modeMenuView.setVisibility(doing ? View.GONE : View.VISIBLE);
        // 顶部菜单
        topMenuPanel.setVisibility(doing ? View.GONE : View.VISIBLE);
        recordShutterView.setRecording(doing);
        recordedTimeTv.setVisibility(doing ? View.VISIBLE : View.GONE);
        if (doing) {
            // 录制时关闭子菜单和面板
            toggleMoreMenu(false);
            toggleRatioMenu(false);

            effectPanel.hidePanel();
        } else { // 不在录制状态
            // 恢复面板
            if (effectIv.isSelected()) {
                effectPanel.showFilterPanel();
            } else if (filterIv.isSelected()) {
                effectPanel.showEffectPanel();
            }
        }
    }

    @OnClick(R.id.iv_video_delete)
    void clickVideoDelete() {
        // No clip can be deleted while recording or while a start is counting down.
        if (recording) {
            return;
        }

        showDeleteDialog();
    }

    private void deleteLastClip() {
        // 删除最后一个分段
        MediaStorage.deleteFile(currentVideo.getPath());

        removeLastVideo();
        currentVideo = getLastVideo();

        // The shutter drops its last segment mark and the progress is refreshed to the new total.
        recordShutterView.removeLastSegment();
        refreshRecordProgress();
        // With no clips left the session is back at its start: controls hide and the effect and
        // filter flags are cleared.
        if (currentVideo == null) {
            hideRecordControls();
            effectPanel.effectHidden = false;
            effectPanel.filterHidden = false;
            logRecordStart();
        }
    }

    private void showDeleteDialog() {
        // One dialog is created lazily and reused; each call reconfigures it before showing.
        if (deleteDialog == null) {
            deleteDialog = new InteractDialog(this);
        }
        deleteDialog.setPanelSize(ScreenUtils.dp2px(290), ScreenUtils.dp2px(122))
                .setOptionMode(true)
                .setTitleText("")
                .setGravity(Gravity.CENTER)
                .setContent(getString(R.string.delete_clip_tip))
                .setActiveText(getString(R.string.delete_clip_active))
                .setInactiveText(getString(R.string.delete_clip_inactive))
                .setListener(new InteractDialog.InteractListener() {

                    @Override
                    public void onActive() {
                        // Only the active choice deletes; the others do nothing.
                        deleteLastClip();
                    }

                    @Override
                    public void onInactive() {

                    }

                    @Override
                    public void onConfirm() {

                    }

                    @Override
                    public void onCancel() {

                    }
                })
                .show();
    }

    /**
     * 切换为录像模式界面
     */

    private void applyRecordModeUi() {
        recordShutterView.showAsRecord();
        shootShutterView.hideShutter();
        // 恢复录像
        if (videoClips.size() > 0) {
            videoDeleteIv.setVisibility(View.VISIBLE);
            videoDoneIv.setVisibility(View.VISIBLE);
            ratioMenuIv.setVisibility(View.GONE);
            refreshRecordProgress();
        }
    }

    private void switchToRecordMode() {
        // Selecting the current mode again does nothing, so the entry event is not logged twice.
        if (captureMode == MODE_RECORD) {
            return;
        }
        captureMode = MODE_RECORD;
        applyRecordModeUi();
        modeMenuView.selectVideo();
        AnalyticsHelper.logEvent("录像_进入次数");
    }

    /**
     * 切换为拍照模式界面
     */

    private void applyShootModeUi() {
        shootShutterView.showAsShoot();
        recordShutterView.hideShutter();
        modeMenuView.selectPhoto();
        videoDeleteIv.setVisibility(View.GONE);
        videoDoneIv.setVisibility(View.GONE);
        // In photo mode the ratio menu is always shown, even with clips recorded.
        ratioMenuIv.setVisibility(View.VISIBLE);
        AnalyticsHelper.logEvent("拍照_进入次数");
    }

    private void switchToShootMode() {
        if (captureMode == MODE_SHOOT) {
            return;
        }
        captureMode = MODE_SHOOT;
        // Progress is refreshed before the switch so the ring and label are current when record
        // mode is entered again.
        refreshRecordProgress();
        applyShootModeUi();
    }

    private void setupModeMenu() {
        modeMenuView.setClickMenuItemListener(this::onModeMenuItem);
    }

    private void onModeMenuItem(String name) {
        // The menu reports item names; only video and photo items change mode.
        if (modeMenuView.isVideoItem(name)) {
            switchToRecordMode();
        } else if (modeMenuView.isPhotoItem(name)) {
            switchToShootMode();
        }
    }


    private void setupCameraTouch() {
        cameraView.setOnTouchListener(new View.OnTouchListener() {
            // Gesture state kept between touch events of this view only.
            private float downX;
            private long downTime;

            // pinchDistance is the finger distance at the last accepted zoom step; pinchScale is
            // the running zoom, kept between 1 and 8 and not reset between gestures.
            private float pinchDistance = 1;
            private float pinchScale = 1;
            private float[] matrixValues = new float[16];

            private long lastFocusTime = 0;


            // Set once a swipe fires, so one drag changes the effect or filter at most once and
            // the lift does not count as a tap.
            private boolean swiping = false;
            private long lastSwipeTime = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // A new touch resets the swipe state and records where and when it began.
                        downTime = System.currentTimeMillis();
                        downX = event.getX();
                        swiping = false;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // A second finger closes menus and panels and sets the base distance for
                        // zoom.
                        resetPanels();
                        pinchDistance = distance(event.getX(0), event.getY(0),
                                event.getX(1), event.getY(1));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Two or more fingers zoom; one finger may swipe until a swipe has fired.
                        if (event.getPointerCount() >= 2) {
                            handlePinch(event);
                        } else if (event.getPointerCount() == 1 && !swiping) {
                            swiping = handleSwipe(event);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A lift within 120 ms of the down, with no swipe, counts as a tap.
                        if (System.currentTimeMillis() - downTime < 120 && !swiping) {
                            resetPanels();
                            handleTap(event);
                        }
                        break;
                }
                // Returning true keeps this view receiving the rest of the gesture.
                return true;
            }

            private void resetPanels() {
                toggleRatioMenu(false);
                toggleMoreMenu(false);

                // With touch-to-shoot on, an open effect or filter panel stays open; otherwise its
                // own click handler closes it unless recording.
                if (!isTouchMenuSelected()) {
                    if (!recording && effectIv.isSelected()) {
                        effectIv.callOnClick();
                    } else if (!recording && filterIv.isSelected()) {
                        filterIv.callOnClick();
                    }
                }
            }

            private void handleTap(MotionEvent event) {
                // With touch-to-shoot on a tap fires the active shutter; otherwise it focuses.
                if (isTouchMenuSelected()) {
                    triggerShutter();
                } else {
                    long time = System.currentTimeMillis();
                    // Focus requests are limited to one per second.
                    if (time - lastFocusTime < 1000) {
                        return;
                    }
                    lastFocusTime = time;
                    // 点击屏幕聚焦
                    cameraView.focusAt((int) event.getRawX(), (int) event.getRawY());
                }
            }

            private void handlePinch(MotionEvent event) {
                float d = distance(
                        event.getX(0), event.getY(0),
                        event.getX(1), event.getY(1));
                // The factor is relative to the previous step. Example: 200 px growing to 220 px
                // gives 1.1; at a running scale of 7.5 that would reach 8.25 and is refused.
                float scaleFactor = d / pinchDistance;

                // A refused step leaves pinchDistance unchanged, so the next factor is measured
                // from the last accepted distance.
                if (pinchScale * scaleFactor < 1) {
                    return;
                }
                if (pinchScale * scaleFactor > 8) {
                    return;
                }
                // Only this step's factor goes to the camera view, not the running total.
                Matrix.setIdentityM(matrixValues, 0);
                Matrix.scaleM(matrixValues, 0, scaleFactor, scaleFactor, 0);
                cameraView.setTransformMatrix(matrixValues);

                pinchScale *= scaleFactor;
                pinchDistance = d;
            }

            private float distance(float x1, float y1, float x2, float y2) {
                float dx = x1 - x2;
                float dy = y1 - y2;
                return (float) Math.sqrt(dx * dx + dy * dy);
            }

            private boolean handleSwipe(MotionEvent event) {
                float dx = event.getX() - downX;
                long curTime = System.currentTimeMillis();
                // A swipe must cover 20% of the view width. Example: on a 1080 px view that is 216
                // px.
                float triggerDistance = cameraView.getWidth() * 0.2f;
                if (Math.abs(dx) < triggerDistance) {
                    return false;
                }

                // It must also happen within 400 ms of touch down and at least 80 ms after the
                // previous swipe.
                if (curTime - downTime > 400 || curTime - lastSwipeTime < 80) {
                    return false;
                }
                lastSwipeTime = curTime;

                // With the filter button selected a swipe moves through filters; in every other
                // case it moves through effects.
                if (filterIv.isSelected()) {
                    if (dx < 0) {
                        effectPanel.showPrevFilterTip();
                    } else {
                        effectPanel.showNextFilterTip();
                    }
                    return true;
                }

                if (dx < 0) {
                    effectPanel.showPrevEffectTip();
                } else {
                    effectPanel.showNextEffectTip();
                }
                return true;
            }
        });
    }

    void setupMaskClicks() {
        // A tap on either mask fires the active shutter and closes both second menus.
        cameraBottomMaskView.setOnClickListener(this::onBottomMaskClick);
        cameraTopMaskView.setOnClickListener(this::onTopMaskClick);
    }

    private void onBottomMaskClick(View v) {
        triggerShutter();
        toggleRatioMenu(false);
        toggleMoreMenu(false);
    }

    private void onTopMaskClick(View v) {
        triggerShutter();
        toggleRatioMenu(false);
        toggleMoreMenu(false);
    }


    /*------------------------场景特效------------------------*/
    @OnClick(R.id.iv_effect)
    void clickEffect() {
        // Toggles one panel; the two buttons are exclusive, so selecting one clears the other.
        if (effectIv.isSelected()) {
            // 隐藏面板
            effectPanel.hidePanel();
            recordShutterView.onPanelHidden();
            shootShutterView.onPanelHidden();
        } else {
            // 展示面板
            effectPanel.showFilterPanel();
            // Shutters are told a panel appeared only when none was open, so moving from the other
            // panel does not notify them twice.
            if (!filterIv.isSelected()) {
                recordShutterView.onPanelShown();
                shootShutterView.onPanelShown();
            }
        }
        filterIv.setSelected(false);
        effectIv.setSelected(!effectIv.isSelected());
    }

    /*------------------------滤镜------------------------*/
    @OnClick(R.id.iv_filter)
    void clickFilter() {
        if (filterIv.isSelected()) {
            // 隐藏面板
            effectPanel.hidePanel();
            recordShutterView.onPanelHidden();
            shootShutterView.onPanelHidden();
        } else {
            // 打开面板
            effectPanel.showEffectPanel();
            if (!effectIv.isSelected()) {
                recordShutterView.onPanelShown();
                shootShutterView.onPanelShown();
            }
        }
        effectIv.setSelected(false);
        filterIv.setSelected(!filterIv.isSelected());
    }
    /*-----------------------视频合成-----------------------*/

    @OnClick(R.id.iv_video_done)
    void clickVideoDone() {
        // Saving waits for the encoder and for any recording or pending start.
        if (!encodeIdle || recording) {
            ToastUtils.showShortToast(getString(R.string.wait_encode_finish));
            return;
        }

        // Statistics are logged before the merge starts; the finish event reads the progress ring
        // before it is reset below.
        logRecordStart();
        logRecordFinishAsync();

        // Controls stay disabled and loading shows until openSaved or onResume re-enables them.
        postControlsDisabled(true);
        recordShutterView.resetState();
        showLoading();

        mergeClipsAsync(result -> dispatchSaveResult(result));
    }

    private void dispatchSaveResult(Object result) {
        // The result is dropped if the activity is closing.
        if (isFinishingOrDestroyed()) {
            return;
        }
        runOnUiThread(() -> onSaveResult(result));
    }

    private void onSaveResult(Object result) {
        // A null result means the merge failed or there were no clips.
        openSaved(result == null ? null : (SavedMedia) result);
    }

    /**
     * Ensures the start statistics are logged only once per session; startRecordingFromIdle clears
     * it.
     */
    private boolean statsSent;

    private void logRecordStart() {
        if (statsSent) {
            return;
        }

        statsSent = true;

        AnalyticsHelper.logEvent("录像_点击拍摄");
        // These flags say whether any clip in the session used an effect or filter.
        if (effectPanel != null && effectPanel.effectHidden) {
            AnalyticsHelper.logEvent("录像_带特效拍摄");
        }
        if (effectPanel != null && effectPanel.filterHidden) {
            AnalyticsHelper.logEvent("录像_带滤镜拍摄");
        }
    }

    private void logRecordFinishAsync() {
        // The fraction of the 60 s bar is read on the UI thread before logging moves to a
        // background thread.
        final float progress = recordShutterView.getProgress() * 1.0f / recordShutterView.getMaxProgress();
        ThreadUtil.runBackground(() -> logRecordFinished(progress));
    }

    private void logRecordFinished(final float progress) {
        try {
            AnalyticsHelper.logEvent("录像_完成");

            if (effectPanel != null && effectPanel.currentEffect != null) {
                AnalyticsHelper.logEvent("录像_完成带特效");
                AnalyticsHelper.logEvent(
                        "照相机特效使用_" + effectPanel.getCurrentEffect().tag);
                AnalyticsHelper.logEventWithParam("资源中心",
                        String.format("照相机_特效_%s_保存", effectPanel.currentEffect.displayName));

                if (effectPanel.currentEffect.tag.equals("Trending")) {
                    AnalyticsHelper.logEventWithParam("资源中心",
                            String.format("camera_effects_T_save_%s", effectPanel.currentEffect.displayName));
                }
            }
            if (effectPanel != null && effectPanel.currentFilter != null) {
                AnalyticsHelper.logEvent("录像_完成带滤镜");
                AnalyticsHelper.logEvent(
                        "照相机滤镜使用_" + effectPanel.currentFilter.tag);
                AnalyticsHelper.logEventWithParam("资源中心",
                        String.format("照相机_滤镜_%s_保存", effectPanel.currentFilter.showName));

                if (effectPanel.currentFilter.tag.equals("Trending")) {
                    AnalyticsHelper.logEventWithParam("资源中心",
                            String.format("camera_filters_T_save_%s", effectPanel.currentFilter.showName));
                }
            }

            if (effectPanel != null && effectPanel.currentFilter != null && effectPanel.currentEffect != null) {
                AnalyticsHelper.logUserEvent("录像_完成带特效和滤镜", "1.9.5");
            }

            if (cameraView != null && cameraView.isFlashOn()) {
                AnalyticsHelper.logEvent("录像_完成带闪光灯");
            }

            if (touchMenuTv != null && touchMenuTv.isSelected()) {
                AnalyticsHelper.logEvent("录像_完成是触屏拍摄");
            }

            // Any timer value other than 0 and 3 is logged as the 7 s option.
            if (timerSeconds == 0) {
                AnalyticsHelper.logEvent("录像_无时延拍摄");
            } else if (timerSeconds == 3) {
                AnalyticsHelper.logEvent("录像_3s拍摄");
            } else {
                AnalyticsHelper.logEvent("录像_7s拍摄");
            }

            if (ratioAdapter != null) {
                float ratio = ratioAdapter.getSelectedRatio();
                // Exact float comparisons match the values the ratio adapter returns, such as
                // 0.5625 for 9:16; any other value is logged as full screen.
                if (ratio == 0.5625f) {
                    AnalyticsHelper.logEvent("录像_9_16完成");
                } else if (ratio == 0.75f) {
                    AnalyticsHelper.logEvent("录像_3_4完成");
                } else if (ratio == 1.3333334f) {
                    AnalyticsHelper.logEvent("录像_4_3完成");
                } else if (ratio == 1.0f) {
                    AnalyticsHelper.logEvent("录像_1_1完成");
                } else if (ratio == 1.7777778f) {
                    AnalyticsHelper.logEvent("录像_16_9完成");
                } else if (ratio == -2.0f) {
                    AnalyticsHelper.logEvent("录像_圆完成");
                } else {
                    AnalyticsHelper.logEvent("录像_全屏完成");
                    // A full-screen pick on a root that is exactly 9:16 is also counted as 9:16.
                    if (rootView != null && rootView.getWidth() * 1.0f / rootView.getHeight() == 0.5625f) {
                        AnalyticsHelper.logEvent("录像_9_16完成");
                    }
                }
            }

            // Converts the bar fraction back to microseconds. Example: 0.4 gives 24,000,000, which
            // falls in the 15 to 30 s bucket.
            long duration = (long) (progress * 6E07F);
            if (duration < 15000000) {
                AnalyticsHelper.logUserEvent("录像_小于15s完成", "1.9.5");
            } else if (duration < 30000000) {
                AnalyticsHelper.logUserEvent("录像_15s到30s完成", "1.9.5");
            } else if (duration < 59980000) {
                AnalyticsHelper.logUserEvent("录像_30s到60s完成", "1.9.5");
            } else if (duration >= 59980000) {
                AnalyticsHelper.logUserEvent("录像_60s完成", "1.9.5");
            }

            // Sessions with exactly two clips and those with more are reported separately, by
            // whether effects differed.
            int uniqueEffectCount = effectPanel.countUniqueEffects();
            if (uniqueEffectCount >= 2 && videoClips != null && videoClips.size() == 2) {
                // 不同特效2段完成
                AnalyticsHelper.logUserEvent("录像_不同特效2段完成", "2.0.0");
            } else if (uniqueEffectCount >= 2 && videoClips != null && (videoClips.size() > 2)) {
                // 不同特效2段以上完成
                AnalyticsHelper.logUserEvent("录像_不同特效2段以上完成", "2.0.0");
            } else if (uniqueEffectCount == 1 && videoClips != null && (videoClips.size() == 2)) {
                // 相同特效2段完成
                AnalyticsHelper.logUserEvent("录像_相同特效2段完成", "2.0.0");
            } else if (uniqueEffectCount == 1 && videoClips != null && (videoClips.size() > 2)) {
                // 相同特效2段以上完成
                AnalyticsHelper.logUserEvent("录像_相同特效2段以上完成", "2.0.0");
            }
        } catch (NullPointerException e) {
            // A missing effect or filter field only ends the logging early.
            e.printStackTrace();
        }
    }

    public void logShootFinishedAsync() {
        ThreadUtil.runBackground(this::logShootFinished);
    }

    private void logShootFinished() {
        try {
            if (effectPanel != null && effectPanel.currentEffect != null) {
                AnalyticsHelper.logEvent("拍照_完成带特效");
                AnalyticsHelper.logEventWithParam("资源中心",
                        String.format("照相机_特效_%s_保存", effectPanel.currentEffect.displayName));
                // Same effect, filter, flash, touch, timer and ratio reporting as for video, with
                // photo event names.
                if (effectPanel.getCurrentEffect().tag.equals("Trending")) {
                    AnalyticsHelper.logEventWithParam("资源中心",
                            String.format("camera_effects_T_save_%s", effectPanel.currentEffect.displayName));
                }
            }
            if (effectPanel != null && effectPanel.currentFilter != null) {
                AnalyticsHelper.logEvent("拍照_完成带滤镜");
                AnalyticsHelper.logEventWithParam("资源中心",
                        String.format("照相机_滤镜_%s_保存", effectPanel.currentFilter.showName));
                if (effectPanel.currentFilter.tag.equals("Trending")) {
                    AnalyticsHelper.logEventWithParam("资源中心",
                            String.format("camera_filters_T_save_%s", effectPanel.currentFilter.showName));
                }
            }
            if (cameraView != null && cameraView.isFlashOn()) {
                AnalyticsHelper.logEvent("拍照_完成带闪光灯");
            }
            if (touchMenuTv != null && touchMenuTv.isSelected()) {
                AnalyticsHelper.logEvent("拍照_完成是触屏拍摄");
            }
            if (timerSeconds == 0) {
                AnalyticsHelper.logEvent("拍照_无时延拍摄");
            } else if (timerSeconds == 3) {
                AnalyticsHelper.logEvent("拍照_3s拍摄");
            } else {
                AnalyticsHelper.logEvent("拍照_7s拍摄");
            }
            if (ratioAdapter != null) {
                float ratio = ratioAdapter.getSelectedRatio();
                if (ratio == 0.5625f) {
                    AnalyticsHelper.logEvent("拍照_9_16完成");
                } else if (ratio == 0.75f) {
                    AnalyticsHelper.logEvent("拍照_3_4完成");
                } else if (ratio == 1.3333334f) {
                    AnalyticsHelper.logEvent("拍照_4_3完成");
                } else if (ratio == 1.0f) {
                    AnalyticsHelper.logEvent("拍照_1_1完成");
                } else if (ratio == 1.7777778f) {
                    AnalyticsHelper.logEvent("拍照_16_9完成");
                } else if (ratio == -2.0f) {
                    AnalyticsHelper.logEvent("拍照_圆完成");
                } else {
                    AnalyticsHelper.logEvent("拍照_全屏完成");
                    if (rootView != null && rootView.getWidth() * 1.0f / rootView.getHeight() == 0.5625f) {
                        AnalyticsHelper.logEvent("拍照_9_16完成");
                    }
                }
            }
        } catch (NullPointerException e) {

        }
    }

    // 编码状态监听
    private void setupEncodeListener() {
        cameraView.setCameraEncodeListener(new CameraMuxer.CallbackAdapter() {
            @Override
            public void onEncodeStart() {
                // The encoder is busy; new recordings and merges are refused until finish.
                encodeIdle = false;
            }

            @Override
            public void onEncodeFinish() {
                // Finishing encoding also ends the loading shown by stopRecording.
                hideLoadingIfShowing();
                encodeIdle = true;
            }
        });
    }

    private void showLoading() {
        if (isFinishingOrDestroyed()) {
            return;
        }
        // One loading dialog is created lazily and reused.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    private void hideLoadingIfShowing() {
        // The showing check may run on a background thread; the dismiss itself is posted.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            runOnUiThread(this::hideLoading);
        }
    }

    private void hideLoading() {
        if (isFinishingOrDestroyed()) {
            return;
        }
        // 结束loading
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void postControlsDisabled(boolean disabled) {
        runOnUiThread(() -> applyControlsDisabled(disabled));
    }

    private void applyControlsDisabled(boolean disabled) {
        // Disables the record shutter and the done, delete, gallery and settings buttons together;
        // setClickable may be called from any thread through the post above.
        recordShutterView.setClickable(!disabled);
        videoDoneIv.setClickable(!disabled);
        videoDeleteIv.setClickable(!disabled);
        galleryIv.setClickable(!disabled);
        settingIv.setClickable(!disabled);
    }

    /*------------------------保存、使用------------------------*/
    // 相机录像拼接
    private void mergeClipsAsync(ResultCallback callback) {
        ThreadUtil.runBackground(() -> mergeClips(callback));
    }

    private void mergeClips(ResultCallback callback) {
        // No clips gives a null result with no file written.
        if (videoClips == null || videoClips.size() <= 0) {
            callback.result(null);
            return;
        }

        SavedMedia savedMedia = new SavedMedia();
        savedMedia.setVideo(true);
        // 视频
        String outputFilePath = MediaStorage.getTempVideoPath();
        if (outputFilePath == null || outputFilePath.trim().length() == 0) {
            ToastUtils.showShortToast("File create failed");
            callback.result(null);
            return;
        }
        // One clip is copied as is; two or more are joined by VideoMerger, and a failure there is
        // reported as a resolution mismatch.
        if (videoClips.size() == 1) {
            FileUtil.copyFile(videoClips.get(0).getPath(), outputFilePath);
        } else {
            try {
                VideoMerger.mergeVideos(outputFilePath, videoClips);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.showShortToast("Video merge failed because of resolution differs");
                callback.result(null);
                return;
            }
        }
        // Both watermark fields point to the same file.
        savedMedia.setNoWatermarkMedia(outputFilePath);
        savedMedia.setHasWatermarkMedia(outputFilePath);
        callback.result(savedMedia);
    }

    // 录像合成完成后打开编辑
    private void openSaved(SavedMedia savedMedia) {
        if (savedMedia == null) {
            postControlsDisabled(false);
            hideLoadingIfShowing();
            return;
        }

        // Action 1 opens the editor once metadata is read in the background.
        prepareMediaInfo(MediaType.VIDEO, savedMedia.noWatermarkMedia, 1);
        postControlsDisabled(false);
    }

    private void clearClips() {
        // Deletes every clip file, empties the list and its segment marks, and clears
        // currentVideo; an empty list is left as it is.
        if (videoClips != null && videoClips.size() > 0) {
            for (Video video : videoClips) {
                MediaStorage.deleteFile(video.getPath());
            }
            videoClips.clear();
            recordShutterView.clearSegments();
            refreshRecordProgress();
            currentVideo = null;
        }
    }

    public void openSaveActivity(SavedMedia media) {
        Intent intent = new Intent(this, SaveActivity.class);
        intent.putExtra("savedMedia", media);
        startActivity(intent);
        disableSamsungTransition();
    }

    private void disableSamsungTransition() {
        // On OS versions starting with 9, and for two manufacturers only, the transition animation
        // is turned off.
        if (!TextUtils.isEmpty(DeviceUtils.getOsVersion()) && (DeviceUtils.getOsVersion().startsWith("9"))) {
            if (("samsung".equalsIgnoreCase(DeviceUtils.getManufacturer()) ||
                    ("motorola".equalsIgnoreCase(DeviceUtils.getManufacturer())))) {
                overridePendingTransition(0, 0);
            }
        }
    }

    void onExtraHook() {
    }

    void onStoragePermissionDenied() {
        ToastUtils.showShortToast("没有读写权限，无法读取相册");
        hideLoadingIfShowing();
    }

    void onPermissionDenied() {
        // Which toast shows depends on the camera permission: if camera is granted the missing one
        // is audio.
        if (PermissionUtils2.hasCameraPermission()) {
            ToastUtils.showShortToast("没有录音权限");
        } else {
            ToastUtils.showShortToast("没有相机权限");
        }
    }

    /**
     * 相册
     */
    @OnClick(R.id.iv_menu_gallery)
    void clickGallery() {
        // loading
        postControlsDisabled(true);
        showLoading();
        // 检查存储权限
        if (PermissionUtils2.hasReadStoragePermission()) {
            openAlbum();
        } else if (!PermissionCache.getInstance().isReadPermissionGranted()) {
            MainActivityPermissions.requestStorage(this);
            PermissionCache.getInstance().setReadPermissionGranted();
        } else {
            onStoragePermissionDenied();
            postControlsDisabled(false);
        }
    }


    void openAlbum() {
        // The album opens for images and video, with no camera tile and a single pick per tap.
        AlbumBuilder.create()
                .setShowCamera(false)
                .setPickOnTap(true)
                .setReturnAsList(false)
                .setParams(com.prilaren.album.bean.MediaType.IMAGE_AND_VIDEO)
                .launch(this, AlbumActivity.class);
        AnalyticsHelper.logEvent("相册_进入");
        // Leaving for the album clears the current effects.
        hideEffectPanel();
    }

    /* ------------------------打开基础活动， 为编辑做准备------------------------ */

    public void prepareMediaInfo(MediaType mediaType, String path, int action) {
        // Metadata is read on a background thread; the result returns on the UI thread.
        ThreadUtil.runBackground(() -> extractMediaInfo(mediaType, path, action));
    }

    // 解析多媒体
    private void extractMediaInfo(MediaType mediaType, String path, int action) {
        MediaMetadataRetriever retriever = null;
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.mediaType = mediaType;
        mediaInfo.mediaPath = path;

        try {
            if (mediaType == MediaType.VIDEO) {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(path);
                // 基本信息
                mediaInfo.width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                mediaInfo.height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                String hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
                // 基本信息
                mediaInfo.durationUs = Long.parseLong(duration) * 1000;
                mediaInfo.endTimeUs = mediaInfo.durationUs;
                // Missing rotation counts as 0 and missing audio as no audio track.
                mediaInfo.rotation = rotation == null ? 0 : Integer.parseInt(rotation);
                mediaInfo.hasAudioTrack = hasAudio != null && hasAudio.equalsIgnoreCase("yes");
            } else {
                // Images get their size from the decoded bitmap and a fixed default duration, and
                // the bitmap is recycled once read.
                Bitmap bitmap = BitmapUtil.decodeFile(path);
                mediaInfo.width = bitmap.getWidth();
                mediaInfo.height = bitmap.getHeight();
                // 默认切片
                mediaInfo.startTimeUs = 0;
                mediaInfo.durationUs = MediaInfo.DURATION_US_IMAGE_VIDEO;
                mediaInfo.endTimeUs = mediaInfo.durationUs;
                mediaInfo.rotation = BitmapUtil.readRotation(path);
                bitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShortToast("Extract metadata fail");
            // On failure nothing is dispatched; the finally block still releases the retriever.
            return;
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }
        final MediaInfo finalMediaInfo = mediaInfo;
        runOnUiThread(() -> dispatchMediaInfo(action, finalMediaInfo));
    }

    private void dispatchMediaInfo(int action, MediaInfo mediaInfo) {
        // Action 0 opens the crop screen and 1 the editor; any other value does nothing.
        if (action == 0) {
            openVideoCrop(mediaInfo);
        } else if (action == 1) {
            openEditActivity(mediaInfo);
        }
    }

    /**
     * 清除当前特效
     */
    public void hideEffectPanel() {
        if (effectPanel != null) {
            effectPanel.clearEffects();
        }
    }

    public void openEditActivity(MediaInfo mediaInfo) {
        // The current effect's display name is read before hideEffectPanel clears the effects.
        String effectTag = effectPanel != null && effectPanel.getCurrentEffect() != null
                ? effectPanel.getCurrentEffect().displayName : null;
        hideEffectPanel();

        Intent intent = new Intent(this, EditActivity.class);
        intent.putExtra("mediaInfo", mediaInfo);
        intent.putExtra("effectName", effectTag);
        intent.putExtra("fromAlbum", false);
        startActivity(intent);
    }

    private void openVideoCrop(MediaInfo mediaInfo) {
        hideEffectPanel();
        Intent intent = new Intent(this, VideoCropActivity.class);
        intent.putExtra("mediaInfo", mediaInfo);
        startActivity(intent);
    }

    private long lastFeedbackTime;

    private void checkFeedback() {
        long nowTime = System.currentTimeMillis();
        // The unread count is queried at most once per minute, measured from the last query.
        if ((nowTime - lastFeedbackTime) < 1000 * 60) {
            return;
        }

        lastFeedbackTime = nowTime;
        FeedbackManager.getInstance().queryUnreadCount(unReadCount -> setUnreadCount(unReadCount));
    }

    private void setUnreadCount(int unread) {
        // The count is kept in AppState so the badge can be rebuilt on every resume.
        AppState.unreadFeedbackCount = unread;
        runOnUiThread(this::refreshUnreadBadge);
    }

    private void refreshUnreadBadge() {
        updateUnreadBadge();
    }

    private void updateUnreadBadge() {
        // Zero or a negative count hides the badge.
        if (AppState.unreadFeedbackCount <= 0) {
            unreadTv.setVisibility(View.GONE);
        } else {
            unreadTv.setVisibility(View.VISIBLE);
            unreadTv.setText(AppState.unreadFeedbackCount + "");
        }
    }

    @OnClick(R.id.iv_menu_setting)
    void clickSetting() {
        // Controls stay disabled until onResume re-enables them after settings closes.
        postControlsDisabled(true);
        startActivity(new Intent(MainActivity.this, SettingActivity.class));
    }

    @OnClick(R.id.iv_menu_vip)
    void clickVip() {
        VipActivity.start(MainActivity.this, 9);
        AnalyticsHelper.logUserEvent("内购_首页顶部icon进入", "1.9.4");
    }

    private void updateVipVisibility() {
        // Hidden for paid plans, otherwise shown; checked again on every resume.
        findViewById(R.id.iv_menu_vip).setVisibility(PurchaseManager.paidPlan ? View.GONE : View.VISIBLE);
    }

    private void animateVipIcon(boolean play) {
        // The icon drawable must be an AnimationDrawable for this cast; play starts it only if not
        // running, and stop always halts it.
        AnimationDrawable anim = (AnimationDrawable) vipIv.getDrawable();
        if (play && !anim.isRunning()) {
            anim.start();
        } else if (!play) {
            anim.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is cleared first, then all clips and the clip controls are removed.
        if (AppState.clearClipsOnReturn) {
            AppState.clearClipsOnReturn = false;
            clearClips();
            refreshRecordProgress();
            hideRecordControls();
        }

        updateUnreadBadge();
        updateVipVisibility();
        // Re-enables controls disabled before leaving for settings, the album or the editor.
        postControlsDisabled(false);

        animateVipIcon(true);

        hideLoadingIfShowing();

        // When the VIP state has changed, the effect lists refresh and the change flag is reset.
        if (WxBillingHelper.getInstance().isVipChanged()) {
            WxBillingHelper.getInstance().resetVipChanged();
            effectPanel.notifyAdaptersChanged();
        }

        cameraPanel.enableButtons();
        // 检查后台意见反馈
        checkFeedback();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A countdown still pending when the screen stops is abandoned. For a record start, the
        // clip created for it is dropped too.
        if (hasActiveCountdown()) {
            // Same rule as toggleRecording: a pending record start also drops its clip.
            if (recording) {
                abortRecording();
            } else {
                cancelCountdowns();
            }
        }
        toggleRatioMenu(false);
        toggleMoreMenu(false);

        animateVipIcon(false);
        hideLoadingIfShowing();
    }

    public void setBottomControlsVisible(boolean visible) {
        // Top menu, effect and filter buttons, mode menu and the active mode's shutter share one
        // visibility; the other shutter is always hidden.
        int visibility = visible ? View.VISIBLE : View.GONE;
        // 顶部菜单
        topMenuPanel.setVisibility(visibility);
        // 底部菜单
        effectIv.setVisibility(visibility);
        filterIv.setVisibility(visibility);
        // 模式切换
        modeMenuView.setVisibility(visibility);
        recordShutterView.setVisibility(captureMode == MODE_RECORD ? visibility : View.GONE);
        shootShutterView.setVisibility(captureMode == MODE_SHOOT ? visibility : View.GONE);

        if (!visible) {
            toggleRatioMenu(false);
            toggleMoreMenu(false);
        }

        // 视频
        if (videoClips.size() > 0 && visible) {
            showRecordControls();
        } else {
            hideRecordControls();
        }
    }

    private void showOperationPanel() {
        if (isFinishingOrDestroyed()) {
            return;
        }
        operationPanel.setVisibility(View.VISIBLE);
        // Opens the first panel on startup through the same handler a user tap would use.
        clickEffect();
        AnalyticsHelper.logEvent("录像_进入次数");
    }

    private void showGuideTip(final String thumbPath) {
        // Shown only on first launch; the flag is cleared before the 200 ms delay.
        if (!StatusStore.getInstance().isFirstLaunch()) {
            return;
        }
        StatusStore.getInstance().markFirstLaunchDone();
        ThreadUtil.postDelayed(() -> showPopupAt(thumbPath), 200);
    }

    private void showPopupAt(String thumbPath) {
        if (isFinishingOrDestroyed()) {
            return;
        }
        final int galleryWidth = galleryIv.getWidth();
        // The guide is placed at the centre of the gallery icon, using its layout position.
        final int galleryCenterX = (int) (galleryIv.getLeft() + galleryIv.getWidth() / 2.0f);
        final int galleryCenterY = (int) (galleryIv.getTop() + galleryIv.getHeight() / 2.0f);
        new GuideDialog(this)
                .setImagePath(thumbPath)
                .setPosition(galleryWidth, galleryCenterX, galleryCenterY)
                .show();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy and dropped so it is not reused.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        super.onDestroy();
        // 删除所有录像片段
        clearClips();

        if (cameraView != null) {
            cameraView.release();
        }

        if (cameraPanel != null) {
            cameraPanel.detachActivity();
        }

        if (effectPanel != null) {
            effectPanel.release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // MainActivityPermissions handles the result first; this method then opens the camera if
        // CAMERA was granted for request code 2 and the camera is not yet open.
        MainActivityPermissions.onRequestPermissionsResult(this, requestCode, grantResults);

        if (requestCode == 2 &&
                permissions.length == grantResults.length) {
            for (int i = 0; i < permissions.length; ++i) {
                if (TextUtils.equals(permissions[i], Manifest.permission.CAMERA)
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    if (cameraView != null) {
                        // 没开启就去开启相机
                        if (!cameraView.isCameraOpened()) {
                            startCamera();
                        }
                    }
                }
            }
        }
    }
}
