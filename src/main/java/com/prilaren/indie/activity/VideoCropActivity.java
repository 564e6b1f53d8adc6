/*
 * Lets the user trim and rotate a video passed in through the intent's "mediaInfo" extra, then
 * hands the result to EditActivity. An EffectRenderer is prepared on a background thread and
 * reports back through PlaybackListener callbacks. Once it is ready, a strip of thumbnails is
 * filled and two draggable poles over that strip set the start and end written into mediaInfo.
 * Done either opens the editor at once or, on devices in a remote-config model list, first exports
 * the segment with VideoExporter to a temp file at three-quarter size. The volatile decoderReady
 * flag gates the touch, rotate and Done handlers, and the released flag makes the decoder release
 * happen at most once.
 */
package com.prilaren.indie.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.bean.PhoneModel;
import com.prilaren.indie.config.AnalyticsHelper;
import com.prilaren.indie.config.MediaStorage;
import com.prilaren.indie.config.RemoteConfigManager;
import com.prilaren.indie.dialog.ProgressDialog;
import com.prilaren.indie.media.render.EffectRenderer;
import com.prilaren.indie.media.render.PlaybackListener;
import com.prilaren.indie.media.render.VideoExporter;
import com.prilaren.indie.media.view.SimpleSurfaceView;
import com.prilaren.indie.util.Size;
import com.prilaren.indie.util.ScreenUtils;
import com.prilaren.indie.util.ToastUtils;
import com.prilaren.utils.ThreadUtil;
import com.ryzenrise.indie.cn.R;

import java.util.List;

/**
 * Video crop activity: playback, segment selection, rotation, and export.
 */
public class VideoCropActivity extends BaseActivity implements PlaybackListener {

    @BindView(R.id.sv_video)
    SimpleSurfaceView videoSurfaceView;

    @BindView(R.id.rl_bottom)
    RelativeLayout bottomPanel;

    @BindView(R.id.iv_rotate)
    ImageView rotateIv;

    @BindView(R.id.iv_play)
    ImageView playIv;

    @BindView(R.id.iv_done)
    ImageView doneIv;

    @BindView(R.id.view_segment)
    View segmentView;

    @BindView(R.id.iv_pole_left)
    ImageView leftPoleIv;

    @BindView(R.id.view_pole_left1)
    View leftPoleIv1;

    @BindView(R.id.iv_pole_right)
    ImageView rightPoleIv;

    @BindView(R.id.view_pole_right1)
    View rightPoleIv1;

    @BindView(R.id.iv_pole_play)
    ImageView playPoleIv;

    @BindView(R.id.view_mask_left)
    View leftMaskView;

    @BindView(R.id.view_mask_right)
    View rightMaskView;

    @BindView(R.id.tv_time)
    TextView timeTv;

    @BindView(R.id.ll_frames)
    LinearLayout framesPanel;

    private EffectRenderer decoder;
    /**
     * Written both from the renderer callback onPrepared and on the UI thread in applyPlayerReady;
     * volatile makes the write visible to the UI-thread handlers that read it.
     */
    private volatile boolean decoderReady;

    private ProgressDialog progressDialog;
    private List<PhoneModel> phoneModels;
    /**
     * Degrees of rotation shown on screen, starting from mediaInfo.rotation; clickRotate advances
     * it by 90 modulo 360, and width and height are swapped whenever it is 90 or 270.
     */
    private int rotation = 0;
    /**
     * Set by pausePlayback and cleared by startSegmentPlayback; while it is true, progress
     * callbacks are dropped so the play pole stays where the user placed it.
     */
    private boolean userPaused = false;
    /**
     * Set in onDestroy and polled by the background extractFrames loop so it stops early.
     */
    private boolean destroyed = false;
    /**
     * One dp of overlap between a pole image and the segment view, subtracted again when positions
     * are turned back into times.
     */
    private int poleOverlap = ScreenUtils.dp2px(1.0F);
    /**
     * Counts progress callbacks so that onPlaybackProgress can drop some of them.
     */
    private int frameCounter = 0;
    private MediaInfo mediaInfo;
    /**
     * Full clip length reported by the renderer and the denominator of every pixel-to-time
     * mapping; it stays zero until applyPlayerReady runs.
     */
    private long durationUs;
    /**
     * The last time picked by dragging on the frame strip, kept so that ACTION_UP can seek to it
     * again.
     */
    private long seekTimeUs;
    /**
     * Size as reported by the renderer; read by clickRotate, isDeviceInList and getExportSize.
     */
    private int videoWidth;
    private int videoHeight;
    private long segmentStartUs;
    private long segmentEndUs;
    /**
     * Raw X recorded only on ACTION_DOWN, so the drag direction is always measured from where the
     * touch began.
     */
    private float lastTouchRawX;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_crop);
        getWindow().setBackgroundDrawable(null);
        ButterKnife.bind(this);
        // Without this extra, setup is skipped and decoder stays null, so each handler that checks
        // decoder returns early.
        mediaInfo = getIntent().getParcelableExtra("mediaInfo");
        if (mediaInfo == null) {
            ToastUtils.showShortToast("Exception");
            return;
        }

        // Views get their touch listeners first; the listeners ignore touches until decoderReady
        // is set.
        setupViews();
        initDecoder();
        loadPhoneModels();
        AnalyticsHelper.logEvent("相册_视频裁剪进入");
    }

    private void loadPhoneModels() {
        phoneModels = RemoteConfigManager.getInstance().getSamsungJSeriesModels();
    }

    private void setupViews() {
        setupFramesTouch();
        setupLeftPole();
        setupRightPole();
    }

    /**
     * Fits the video's aspect ratio into 70 percent of the screen along its dominant axis, then
     * clamps it to the screen. For example, 1080x1920 on a 1080x2340 screen gives ratio 0.5625,
     * height 1638 and width about 921.
     */
    private void layoutVideoSurface(int width, int height) {
        float ratio = width * 1f / height;
        int screenHeight = ScreenUtils.getScreenHeight();
        int screenWidth = ScreenUtils.getScreenWidth();

        float designWidth, designHeight;
        if (ratio < 1f) {
            designHeight = screenHeight * 0.7f;
            designWidth = ratio * designHeight;
        } else {
            designWidth = screenWidth * 0.7f;
            designHeight = designWidth / ratio;
        }

        // For example, ratio 0.9 gives height 1638 and width 1474, which is wider than a 1080 px
        // screen, so the width becomes 1080 and the height 1080/0.9 = 1200.
        if (designWidth > screenWidth) {
            designHeight = screenWidth / ratio;
            designWidth = (float) screenWidth;
        } else if (designHeight > screenHeight) {
            designWidth = screenHeight * ratio;
            designHeight = (float) screenHeight;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoSurfaceView.getLayoutParams();
        layoutParams.width = Math.round(designWidth);
        layoutParams.height = Math.round(designHeight);
        // Portrait video sits a quarter of the spare height from the top and landscape video sits
        // 40 percent down; both are centred horizontally. For the 921x1638 case above, topMargin
        // is (int)(0.25*702) = 175.
        if (ratio < 1f) {
            layoutParams.topMargin = (int) (0.25f * (screenHeight - designHeight));
            layoutParams.leftMargin = (int) (0.5f * (screenWidth - designWidth));
        } else {
            layoutParams.topMargin = (int) (0.4f * (screenHeight - designHeight));
            layoutParams.leftMargin = (int) (0.5f * (screenWidth - designWidth));
        }
        videoSurfaceView.setLayoutParams(layoutParams);
    }

    /**
     * The renderer is created only once, with autoplay off; prepare runs on a background thread
     * and its outcome comes back to the UI thread through openDecoder.
     */
    private void initDecoder() {
        if (decoder == null) {
            decoder = new EffectRenderer();
            decoder.setAutoPlay(false);
        }
        ThreadUtil.runBackground(this::openDecoder);
    }

    private void openDecoder() {
        try {
            if (decoder == null) return;
            // Any exception while preparing ends the screen through onDecoderFailed.
            decoder.prepare(mediaInfo, false);
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(this::onDecoderFailed);
            return;
        }
        // If the activity closed while preparing, the surface and layout steps are skipped.
        if (isDestroyed() || isFinishing()) {
            return;
        }
        runOnUiThread(this::onDecoderOpened);
    }

    private void onDecoderFailed() {
        ToastUtils.showShortToast("Decoder create failed");
        finish();
    }

    private void onDecoderOpened() {
        if (decoder == null || isFinishing() || isDestroyed()) return;

        decoder.setSurface(videoSurfaceView);
        decoder.setPlaybackListener(this);
        decoder.setRotation(mediaInfo.rotation);

        // These locals shadow the fields of the same name; the fields are only filled later, in
        // applyPlayerReady.
        int videoWidth = mediaInfo.width;
        int videoHeight = mediaInfo.height;
        rotation = mediaInfo.rotation;
        // A 90 or 270 rotation swaps the displayed width and height, so the layout uses the
        // on-screen orientation.
        if (rotation == 90 || rotation == 270) {
            videoWidth = mediaInfo.height;
            videoHeight = mediaInfo.width;
        }

        // Hands the surface from the view's holder to the renderer's output, in addition to the
        // setSurface call above.
        decoder.getOutput().setSurface(videoSurfaceView.getHolder().getSurface());
        layoutVideoSurface(videoWidth, videoHeight);
    }

    @Override
    public void onPlayerReady() {
        runOnUiThread(this::applyPlayerReady);
    }

    /**
     * Runs on the UI thread. It first marks the whole clip as the range and then starts playback,
     * which reads the actual bounds back from the pole views.
     */
    private void applyPlayerReady() {
        if (decoder == null || isDestroyed() || isFinishing()) return;

        decoderReady = true;
        videoWidth = decoder.getVideoWidth();
        videoHeight = decoder.getVideoHeight();
        durationUs = decoder.getDurationUs();
        segmentEndUs = durationUs;
        mediaInfo.startTimeUs = 0;
        mediaInfo.endTimeUs = durationUs;
        mediaInfo.durationUs = durationUs;
        loadFramesIfNeeded();
        // Playback is started only if the renderer is not already playing.
        if (!decoder.isPlaying()) {
            startSegmentPlayback();
        }
    }

    @Override
    public void onPrepared() {
        // Only sets the flag; the rest of the setup waits for onPlayerReady.
        decoderReady = true;
    }

    @Override
    public void onPlaybackStopped() {
    }

    @Override
    public void onRenderStarted() {
    }

    @Override
    public void onPlaybackProgress(long positionUs, long durationUs, long rangeStartUs, long rangeEndUs) {
        // The counter values 0, 4, 8 and so on return early, so three of every four callbacks
        // reach the UI.
        if (userPaused) return;
        if (frameCounter++ % 4 == 0) return;
        postPlaybackProgress(positionUs, durationUs);
    }

    @Override
    public void onLoopRestart() {
        // The renderer stays ready at the end of the range: play, trim, rotate and Done go on.
        runOnUiThread(this::pausePlaybackUi);
    }

    @Override
    public void onVideoEnd() {
    }

    /**
     * Wrapper that runs on the UI thread for the loop-restart callback.
     */
    private void pausePlaybackUi() {
        pausePlayback();
    }

    @Override
    public void onPlayerReset() {
    }

    @Override
    public void onSeekStart() {
    }

    /**
     * marginLeft is in pixels from the panel's left edge. The mask is 5 px wider to cover the area
     * under the pole, and the segment begins right after the pole, less the overlap. For example,
     * margin 100, pole width 30 and overlap 3 give a segment leftMargin of 127.
     */
    private void setLeftPolePosition(int marginLeft) {
        RelativeLayout.LayoutParams polePlayParams = (RelativeLayout.LayoutParams) leftPoleIv.getLayoutParams();
        polePlayParams.leftMargin = marginLeft;
        leftPoleIv.setLayoutParams(polePlayParams);

        RelativeLayout.LayoutParams leftMaskParams = (RelativeLayout.LayoutParams) leftMaskView.getLayoutParams();
        leftMaskParams.width = marginLeft + 5;
        leftMaskView.setLayoutParams(leftMaskParams);

        RelativeLayout.LayoutParams segmentParams = (RelativeLayout.LayoutParams) segmentView.getLayoutParams();
        segmentParams.leftMargin = Math.max(0, marginLeft + leftPoleIv.getWidth() - poleOverlap);
        segmentView.setLayoutParams(segmentParams);
    }

    /**
     * Mirror of setLeftPolePosition, measured from the right edge. For example, margin 150, pole
     * width 30 and overlap 3 give a segment rightMargin of 177.
     */
    private void setRightPolePosition(int marginRight) {
        RelativeLayout.LayoutParams poleParams = (RelativeLayout.LayoutParams) rightPoleIv.getLayoutParams();
        poleParams.rightMargin = marginRight;
        rightPoleIv.setLayoutParams(poleParams);

        RelativeLayout.LayoutParams maskParams = (RelativeLayout.LayoutParams) rightMaskView.getLayoutParams();
        maskParams.width = marginRight + 5;
        rightMaskView.setLayoutParams(maskParams);

        RelativeLayout.LayoutParams segmentParams = (RelativeLayout.LayoutParams) segmentView.getLayoutParams();
        segmentParams.rightMargin = Math.max(0, marginRight + rightPoleIv.getWidth() - poleOverlap);
        segmentView.setLayoutParams(segmentParams);
    }

    /**
     * Linear map over the strip width, with no offset for the strip's left edge. For example, a
     * 900 px strip, a 30 s clip and pixel 300 give 10,000,000 µs.
     */
    private long pixelToTimeUs(int pixelX) {
        float ratio = pixelX * 1f / framesPanel.getWidth();
        return (long) (ratio * durationUs);
    }

    private void setupLeftPole() {
        leftPoleIv.setOnTouchListener(leftPoleTouchListener);
        leftPoleIv1.setOnTouchListener(leftPoleTouchListener);
    }

    private View.OnTouchListener leftPoleTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Returning false leaves the gesture unconsumed, so its later events do not reach this
            // listener.
            if (decoder == null || !decoderReady) return false;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    pausePlayback();
                    lastTouchRawX = event.getRawX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The raw screen X is used directly as the new left margin.
                    int left = (int) event.getRawX();
                    boolean isRightDirection = event.getRawX() - lastTouchRawX > 0;
                    long newRightMargin = pixelToTimeUs(rightPoleIv.getLeft());
                    long newLeftMargin = pixelToTimeUs(left + leftPoleIv.getWidth());
                    // A rightward move that would leave less than one second between the poles is
                    // ignored, while leftward moves are always allowed. The new start is then read
                    // from the segment view's laid-out position and previewed.
                    if (isRightDirection && (newRightMargin - newLeftMargin) < 1000000) break;
                    left = Math.max(0, left);
                    setLeftPolePosition(left);
                    mediaInfo.startTimeUs = getSegmentStartUs();
                    if (decoder != null) decoder.previewStartTime(mediaInfo.startTimeUs);
                    break;
            }
            return true;
        }
    };

    private void setupRightPole() {
        rightPoleIv.setOnTouchListener(rightPoleTouchListener);
        rightPoleIv1.setOnTouchListener(rightPoleTouchListener);
    }

    private View.OnTouchListener rightPoleTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (decoder == null || !decoderReady) return false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    pausePlayback();
                    lastTouchRawX = event.getRawX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Converts the finger position into a right margin. For example, a panel 1080
                    // px wide, raw X 900 and pole width 30 give a right margin of 150.
                    int right = (int) (bottomPanel.getWidth() - event.getRawX() - rightPoleIv.getWidth());
                    boolean isLeftDirection = event.getRawX() - lastTouchRawX < 0;
                    long newRightMargin = pixelToTimeUs((int) event.getRawX());
                    long newLeftMargin = pixelToTimeUs(leftPoleIv.getLeft() + leftPoleIv.getWidth());
                    // A leftward move that would leave less than one second between the poles is
                    // ignored.
                    if (isLeftDirection && (newRightMargin - newLeftMargin) < 1000000) break;
                    right = Math.max(0, right);
                    setRightPolePosition(right);
                    mediaInfo.endTimeUs = getSegmentEndUs();
                    if (decoder != null) decoder.previewEndTime(mediaInfo.endTimeUs);
                    break;
            }
            return true;
        }
    };

    /**
     * Progress arrives from the renderer, so the view changes are posted to the UI thread.
     */
    private void postPlaybackProgress(long positionUs, long durationUs) {
        runOnUiThread(() -> updatePlayPole(positionUs, durationUs));
    }

    /**
     * Places the play pole and the time label by fraction of the clip. For example, 5 s of 20 s on
     * an 800 px strip starting at x=40 gives 0.25*800+40 = 240. The label truncates to whole
     * seconds, so 5,999,999 µs shows "5s".
     */
    private void updatePlayPole(long positionUs, long durationUs) {
        float percent = positionUs * 1f / durationUs;
        int marginLeft = (int) (percent * framesPanel.getWidth()) + framesPanel.getLeft();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) playPoleIv.getLayoutParams();
        layoutParams.leftMargin = marginLeft;
        playPoleIv.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams timeParams = (RelativeLayout.LayoutParams) timeTv.getLayoutParams();
        timeParams.leftMargin = Math.max(0, marginLeft - 3);
        timeTv.setLayoutParams(timeParams);
        timeTv.setText(positionUs / 1000000L + "s");
    }

    private void setupFramesTouch() {
        framesPanel.setOnTouchListener((view, event) -> {
            if (decoder == null || !decoderReady) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    pausePlayback();
                    // Time comes from the X inside the strip over the strip width. ACTION_DOWN
                    // only moves the play pole, it does not seek.
                    seekTimeUs = (long) (event.getX() * 1f / framesPanel.getWidth() * durationUs);
                    postPlaybackProgress(seekTimeUs, durationUs);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The X position is not clamped, so dragging past the strip gives a time
                    // outside 0..durationUs.
                    seekTimeUs = (long) (event.getX() * 1f / framesPanel.getWidth() * durationUs);
                    decoder.seekPreview(seekTimeUs);
                    postPlaybackProgress(seekTimeUs, durationUs);
                    break;
                case MotionEvent.ACTION_UP:
                    // On release the seek mode ends and the last dragged time is sought once more
                    // so the preview settles there.
                    decoder.stopSeeking();
                    decoder.seekPreview(seekTimeUs);
                    break;
            }
            return true;
        });
    }

    /**
     * Maps the segment view's left edge, relative to the strip, back to a time. For example,
     * segment left 130, strip left 30, overlap 3, width 900 and a 30 s clip give 97/900 of 30 s,
     * about 3.23 s, floored at 0.
     */
    private long getSegmentStartUs() {
        return Math.max((long) ((segmentView.getLeft() - framesPanel.getLeft() - poleOverlap) * 1f / framesPanel.getWidth() * durationUs), 0);
    }

    /**
     * Measures the unselected tail on the right as a fraction of the strip and subtracts it from
     * the clip. For example, strip right 930, segment right 840 and overlap 3 give 87/900, so the
     * end is 30 s minus 2.9 s, which is 27.1 s.
     */
    private long getSegmentEndUs() {
        float tailRatio = (framesPanel.getRight() - segmentView.getRight() - poleOverlap) * 1f / framesPanel.getWidth();
        return Math.min((long) (durationUs - tailRatio * durationUs), durationUs);
    }

    /**
     * Reads the bounds from the views on each call, so pole edits take effect on the next play. It
     * seeks to the start only when the current time is at or before the start, or at or past the
     * end; otherwise playback resumes where it was.
     */
    private void startSegmentPlayback() {
        if (!decoderReady || decoder == null || isFinishing() || isDestroyed()) {
            return;
        }
        segmentStartUs = getSegmentStartUs();
        segmentEndUs = getSegmentEndUs();
        mediaInfo.startTimeUs = segmentStartUs;
        mediaInfo.endTimeUs = segmentEndUs;
        decoder.setSegment(segmentStartUs, segmentEndUs);
        if (decoder.getCurrentTimeUs() <= segmentStartUs || decoder.getCurrentTimeUs() >= segmentEndUs) {
            decoder.seekTo(segmentStartUs);
        }
        decoder.play();
        userPaused = false;
        playIv.setImageResource(R.drawable.bottom_play2);
    }

    /**
     * userPaused is set before pausing so progress callbacks already in flight are ignored.
     */
    private void pausePlayback() {
        if (decoder == null) return;
        userPaused = true;
        decoder.pause();
        playIv.setImageResource(R.drawable.bottom_play1);
    }

    private long lastClickTime = 0L;

    /**
     * Taps less than 200 ms after the previous accepted tap are dropped, and the rest toggle
     * between pause and segment playback.
     */
    @OnClick(R.id.iv_play)
    void clickPlay() {
        long time = System.currentTimeMillis();
        if (time - lastClickTime < 200 || decoder == null) return;

        lastClickTime = time;
        if (decoder.isPlaying()) {
            pausePlayback();
        } else {
            startSegmentPlayback();
        }
    }

    /**
     * Each tap turns the video 90 degrees. For example, 1920x1080 going from 0 to 90 is laid out
     * as 1080x1920, and the new angle is written into mediaInfo for the editor and export.
     */
    @OnClick(R.id.iv_rotate)
    void clickRotate() {
        if (decoder == null || !decoderReady) return;

        rotation = (rotation + 90) % 360;
        int rotatedWidth = videoWidth;
        int rotatedHeight = videoHeight;
        if (rotation == 90 || rotation == 270) {
            rotatedWidth = videoHeight;
            rotatedHeight = videoWidth;
        }
        layoutVideoSurface(rotatedWidth, rotatedHeight);
        decoder.setRotation(rotation);
        mediaInfo.rotation = rotation;
        // While paused, and only when mediaInfo.getSizeRatio() returns 1, the current frame is
        // redrawn explicitly.
        if (!decoder.isPlaying() && mediaInfo.getSizeRatio() == 1) {
            decoder.refreshFrame();
        }
        AnalyticsHelper.logUserEvent("相册_裁剪点击旋转", "1.9.4");
    }

    /**
     * If the strip already has children, a repeated ready callback does not extract the frames
     * again.
     */
    private void loadFramesIfNeeded() {
        if (framesPanel.getChildCount() > 0) return;
        ThreadUtil.runBackground(this::extractFrames);
    }

    /**
     * Runs on a background thread. It cuts the strip into 15 slots and samples at (i+1)/16 of the
     * clip, so the very start and end are skipped. For example, a 32 s clip has a 2 s step and
     * frames at 2, 4 and so on up to 30 s. The loop stops at the first null frame or once the
     * activity is closing.
     */
    private void extractFrames() {
        float frameWidth = framesPanel.getWidth() * 1f / 15;
        float step = durationUs * 1f / 16;
        int targetWidth = (int) Math.ceil(frameWidth);
        int targetHeight = framesPanel.getHeight();

        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(mediaInfo.mediaPath);
        } catch (Exception e) {
            e.printStackTrace();
            if (retriever != null) {
                releaseRetriever(retriever);
            }
            return;
        }
        for (int i = 0; i < 16 - 1; i++) {
            if (destroyed) break;

            long frameTimeUs = (long) (0 + (i + 1) * step);
            Bitmap bitmap = retriever.getFrameAtTime(frameTimeUs, 0);
            if (bitmap == null || isDestroyed() || isFinishing() || bitmap.isRecycled()) {
                break;
            }

            // The 60x80 floor keeps createBitmap from receiving a zero size if the strip has not
            // been laid out yet; each frame is stretched into this RGB_565 bitmap.
            Bitmap scaledBitmap = Bitmap.createBitmap(Math.max(60, targetWidth), Math.max(80, targetHeight), Bitmap.Config.RGB_565);
            if (scaledBitmap.isRecycled()) break;

            Canvas canvas = new Canvas(scaledBitmap);
            if (bitmap.isRecycled()) break;

            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, Math.max(60, targetWidth), Math.max(80, targetHeight)), null);
            // The source frame is recycled once it is drawn; only the scaled copy goes to the UI
            // thread.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }

            runOnUiThread(() -> addFrameUi(scaledBitmap, frameWidth));
        }
        releaseRetriever(retriever);
    }

    /**
     * Static, so it holds no reference to the activity; any failure is only logged.
     */
    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        // release() declares IOException from API 29.
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addFrameUi(Bitmap scaledBitmap, float frameWidth) {
        addFrameView(scaledBitmap, frameWidth);
    }

    /**
     * The slot width is truncated to whole pixels and the height matches the parent (-1). The view
     * is added before the bitmap check, so an unusable bitmap leaves an empty slot.
     */
    private void addFrameView(Bitmap bitmap, float frameWidth) {
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (framesPanel == null) return;

        framesPanel.addView(imageView, new LinearLayout.LayoutParams((int) frameWidth, -1));
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        imageView.setImageBitmap(bitmap);
    }

    @OnClick(R.id.iv_done)
    void clickDone() {
        // Done locks the button first and unlocks it on every path that stays on this screen.
        // Segments shorter than one second are rejected.
        if (!decoderReady) return;

        setUiBusy(true);
        if (mediaInfo.endTimeUs - mediaInfo.startTimeUs < 1000000L) {
            ToastUtils.showShortToast(getString(R.string.segment_too_short));
            setUiBusy(false);
            return;
        }
        // Listed devices export the segment before opening the editor; all others pass the
        // original file with its start, end and rotation.
        if (isDeviceInList()) {
            exportSegmentDelayed();
        } else {
            openEditScreen();
            AnalyticsHelper.logEvent("相册_视频裁剪完成");
            if (mediaInfo.isCut()) AnalyticsHelper.logUserEvent("相册_视频进行了裁剪", "1.9.4");
            if (mediaInfo.rotation != 0) AnalyticsHelper.logUserEvent("相册_裁剪旋转完成", "1.9.4");
        }
    }

    /**
     * The decoder release is requested first. A RuntimeException from startActivity is swallowed,
     * and the activity finishes either way.
     */
    private void openEditScreen() {
        releaseDecoderAsync();
        Intent intent = new Intent(this, EditActivity.class);
        intent.putExtra("mediaInfo", mediaInfo);
        intent.putExtra("fromAlbum", true);
        try {
            startActivity(intent);
        } catch (RuntimeException ignored) {
        }
        finish();
    }

    /**
     * Matches only when the width is 720 or 1080 or the height is 1080, and a listed model name
     * begins with Build.MODEL. For example, a listed "ABC-1234" matches a device reporting
     * "ABC-12".
     */
    private boolean isDeviceInList() {
        if (phoneModels == null) return false;
        if (videoWidth == 720 || videoWidth == 1080 || videoHeight == 1080) {
            for (PhoneModel phoneModel : phoneModels) {
                if (phoneModel.deviceModel.startsWith(Build.MODEL)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Three quarters of each side, using integer maths. For example, 1080x1920 becomes 810x1440.
     */
    public Size getExportSize() {
        int lowWidth = videoWidth * 3 / 4;
        int lowHeight = videoHeight * 3 / 4;
        return new Size(lowWidth, lowHeight);
    }

    /**
     * Pauses, then waits 200 ms on the segment view's handler before exporting; if the view is
     * missing, it only unlocks the button.
     */
    private void exportSegmentDelayed() {
        if (segmentView == null) {
            setUiBusy(false);
            return;
        }
        pausePlayback();
        segmentView.postDelayed(this::exportSegment, 200);
    }

    private void exportSegment() {
        if (isActivityDestroyed()) return;
        doExport();
    }

    /**
     * For 90 or 270 the export size is swapped and the source rotation set to 0. segmentMedia
     * describes the output file: it starts at 0, runs end minus start, has no rotation and takes
     * the export size. For example, a 4 s to 14 s selection gives endTimeUs 10,000,000.
     */
    private void doExport() {
        String destPath = MediaStorage.createTempVideoFile();
        mediaInfo = mediaInfo.instanceCopy();

        Size size = getExportSize();
        if (rotation == 90 || rotation == 270) {
            int temp = size.width;
            size.width = size.height;
            size.height = temp;
            mediaInfo.rotation = 0;
        }

        MediaInfo segmentMedia = mediaInfo.instanceCopy();
        segmentMedia.mediaPath = destPath;
        segmentMedia.startTimeUs = 0;
        segmentMedia.endTimeUs = mediaInfo.endTimeUs - mediaInfo.startTimeUs;
        segmentMedia.durationUs = segmentMedia.endTimeUs;
        segmentMedia.rotation = 0;
        segmentMedia.width = size.width;
        segmentMedia.height = size.height;

        VideoExporter exporter = new VideoExporter(decoder);
        exporter.configure(mediaInfo, destPath, size.width, size.height, 1);
        exporter.setListener(new VideoExporter.ExportListener() {
            @Override
            public void onReady() {
            }

            @Override
            public void onFormatReady() {
            }

            @Override
            public void onProgress(long currentUs, long durationUs, long startUs, long endUs) {
                // Percent of the selected range. For example, start 4 s, end 14 s and current 9 s
                // give 50; only multiples of 5 are shown.
                int percent = (int) ((currentUs - startUs) * 1f / (endUs - startUs) * 100f);
                if (percent % 5 == 0) {
                    showProgress(percent);
                }
            }

            // The dialog is hidden before the destroyed check, and the editor opens with
            // segmentMedia in place of the source info.
            @Override
            public void onSuccess() {
                hideProgress();
                if (isActivityDestroyed()) return;

                runOnUiThread(() -> finishWithInfo(segmentMedia));
            }

            private void finishWithInfo(MediaInfo info) {
                mediaInfo = info;
                openEditScreen();
            }

            @Override
            public void onFailure() {
                hideProgress();
                setUiBusy(false);
                if (isActivityDestroyed()) return;

                runOnUiThread(this::onCodecError);
            }

            // Restores the renderer's surface size and restarts playback of the current segment.
            private void onCodecError() {
                resetDecoderSize();
                startSegmentPlayback();
                ToastUtils.showShortToast("Codec create failed");
            }

            @Override
            public void onCancelled() {
                hideProgress();
                setUiBusy(false);
                resetDecoderSize();
                if (isActivityDestroyed()) return;

                runOnUiThread(this::resumeSegment);
            }

            private void resumeSegment() {
                startSegmentPlayback();
            }
        });
        // The first showProgress call creates progressDialog, which the next line needs before the
        // exporter starts reporting.
        showProgress(0);
        progressDialog.setOnCancelListener(dialog -> onExportCancelled(exporter, dialog));
        exporter.start();
    }

    /**
     * Cancels the running export and unlocks Done; the exporter's onCancelled then restores
     * playback.
     */
    private void onExportCancelled(VideoExporter exporter, DialogInterface dialog) {
        if (exporter == null) return;
        exporter.cancel();
        setUiBusy(false);
    }

    /**
     * Resets the renderer and gives it the surface view's current size at scale 1.0.
     */
    private void resetDecoderSize() {
        if (decoder != null) {
            decoder.reset();
            decoder.setSurfaceSize(videoSurfaceView.getWidth(), videoSurfaceView.getHeight(), 1.0f);
        }
    }

    /**
     * The dialog is created on the first call, with the cancel and tip views hidden; showing it
     * and setting progress are posted to the UI thread because exporter callbacks also call this.
     */
    private void showProgress(int progress) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setShowCancel(false);
            progressDialog.setShowTip(false);
        }
        runOnUiThread(() -> updateProgress(progress));
    }

    private void updateProgress(int progress) {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        progressDialog.setProgress(progress);
    }

    public void hideProgress() {
        runOnUiThread(this::hideProgressUi);
    }

    private void hideProgressUi() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Posted to the UI thread because exporter callbacks call it too.
     */
    private void setUiBusy(boolean busy) {
        runOnUiThread(() -> setDoneLocked(busy));
    }

    private void setDoneLocked(boolean locked) {
        doneIv.setClickable(!locked);
    }

    @OnClick(R.id.iv_back)
    void clickBack() {
        finish();
        AnalyticsHelper.logUserEvent("相册_裁剪页面返回", "1.9.4");
    }

    @Override
    public void onBackPressed() {
        if (!isFinishing() && !isDestroyed()) {
            finish();
        }
    }

    /**
     * The destroyed flag stops any frame extraction still running, and the decoder is released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        releaseDecoderAsync();
    }

    private boolean released = false;

    /**
     * Both openEditScreen and onDestroy call this, and the released flag lets only the first call
     * schedule the release.
     */
    private void releaseDecoderAsync() {
        if (released) return;

        released = true;
        ThreadUtil.runBackground(this::releaseDecoder);
    }

    /**
     * Runs on a background thread. Nulling decoder makes the null checks in the handlers return
     * early from then on.
     */
    private void releaseDecoder() {
        if (decoder != null) {
            decoder.pause();
            decoder.release();
            decoder = null;
        }
    }
}
