/*
 * Runs the crop panel of the edit screen. The panel's views are inflated on first show, and three
 * menu buttons switch between a ratio list, a rotate/flip menu and a background-color list; the
 * ratio and color lists share one recycler view. Each choice is forwarded to the EffectRenderer.
 * Opening the panel snapshots the renderer matrices and UI state into a CropSetting: cancel
 * restores that snapshot and done takes a new one. The shared fields rotation, transformed,
 * colorChanged and blurProgress decide whether the blur slider is usable, and mediaInfo and
 * videoRenderer must be set before the first show because initViews and setupBlurListener read
 * them without null checks.
 */
package com.prilaren.indie.activity.panel;

import android.graphics.Color;
import android.opengl.Matrix;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.prilaren.indie.activity.EditActivity;
import com.prilaren.indie.adapter.AnimTextColorAdapter;
import com.prilaren.indie.adapter.RatioAdapter;
import com.prilaren.indie.bean.AnimTextColor;
import com.prilaren.indie.bean.CropSetting;
import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.config.AnalyticsHelper;
import com.prilaren.indie.config.RemoteConfigManager;
import com.prilaren.indie.media.model.VideoSize;
import com.prilaren.indie.media.render.EffectRenderer;
import com.prilaren.indie.util.AnimUtils;
import com.prilaren.indie.util.ScreenUtils;
import com.prilaren.indie.view.SmartRecyclerView;
import com.prilaren.indie.view.SmoothLinearLayoutManager;
import com.prilaren.indie.view.TransformView;
import com.prilaren.utils.ThreadUtil;
import com.ryzenrise.indie.cn.R;

import java.util.List;

public class CropPanel {
    /**
     * Height the panel expands to, converted once from 135 dp to pixels at class load.
     */
    private static final int panelHeight = ScreenUtils.dp2px(135.0F);

    private EditActivity editActivity;
    private RelativeLayout rootLayout;

    private ConstraintLayout cropPanelLayout;
    private TransformView touchView;
    private ImageView cropCancelButton;
    private ImageView cropDoneButton;
    private ImageView ratioMenuButton;
    private ImageView transposeMenuButton;
    private ImageView bgColorMenuButton;
    private RelativeLayout blurLayout;
    private ConstraintLayout transposeLayout;
    private SeekBar blurSeekBar;
    private TextView rotateText;
    private TextView flipHorizontalText;
    private TextView flipVerticalText;
    private SmartRecyclerView itemListView;

    private RatioAdapter ratioAdapter;
    private AnimTextColorAdapter colorAdapter;

    public MediaInfo mediaInfo;
    public EffectRenderer videoRenderer;
    private VideoSize videoSize;
    /**
     * A 4x4 OpenGL matrix that is reused and rebuilt on every gesture event, so no array is
     * allocated per touch.
     */
    private float[] transformMatrix = new float[16];
    /**
     * Rotation in degrees, stepped by 90 by the rotate button and kept within 0..270.
     */
    private int rotation;

    /**
     * Set by any gesture and by picking a ratio other than the first; it is one of the conditions
     * that enable the blur slider.
     */
    private boolean transformed;
    public boolean colorChanged;
    /**
     * Remembered slider value; while the slider is disabled it shows 0, and this value is put back
     * when it is enabled again.
     */
    private int blurProgress = 50;

    /**
     * Null until the panel is first shown, and restoreCropSetting does nothing while it is null.
     */
    private CropSetting cropSetting;

    public CropPanel(EditActivity editActivity, RelativeLayout rootLayout) {
        this.editActivity = editActivity;
        this.rootLayout = rootLayout;
    }

    private void initViews() {
        // Lookups run only once; without this check the ViewStub, which can be inflated only once,
        // would be inflated again.
        if (cropPanelLayout != null) {
            return;
        }

        ViewStub stubCropPanel = rootLayout.findViewById(R.id.stub_panel_crop);
        stubCropPanel.inflate();
        cropPanelLayout = rootLayout.findViewById(R.id.cl_crop_panel);
        touchView = rootLayout.findViewById(R.id.touch_view);

        cropCancelButton = rootLayout.findViewById(R.id.iv_crop_cancel);
        cropDoneButton = rootLayout.findViewById(R.id.iv_crop_done);
        ratioMenuButton = rootLayout.findViewById(R.id.iv_ratio_menu);
        transposeMenuButton = rootLayout.findViewById(R.id.iv_transpose_menu);
        bgColorMenuButton = rootLayout.findViewById(R.id.iv_bgcolor_menu);

        blurLayout = rootLayout.findViewById(R.id.rl_blur);
        transposeLayout = rootLayout.findViewById(R.id.cl_transpose);

        this.blurSeekBar = rootLayout.findViewById(R.id.seekbar_bg_blur);
        this.rotateText = rootLayout.findViewById(R.id.tv_transpose_rotate);
        this.flipHorizontalText = rootLayout.findViewById(R.id.tv_transpose_flip_horizontal);
        this.flipVerticalText = rootLayout.findViewById(R.id.tv_transpose_flip_vertical);

        itemListView = rootLayout.findViewById(R.id.rv_list_crop);
        // One horizontal list serves both adapters; change animations are turned off on the next
        // line, so selection updates rebind items without the default crossfade.
        itemListView.setLayoutManager(new SmoothLinearLayoutManager(editActivity, LinearLayoutManager.HORIZONTAL, false));
        ((DefaultItemAnimator) itemListView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Seeded with the media's own aspect ratio and index 0 selected; applyRatio treats
        // position 0 as the untouched framing.
        ratioAdapter = new RatioAdapter(mediaInfo.getSizeRatio());
        ratioAdapter.setSelectedIndex(0);

        colorAdapter = new AnimTextColorAdapter();
        List<AnimTextColor> animTextColors = RemoteConfigManager.getInstance().getAnimTextColors();
        colorAdapter.setColors(animTextColors);

        // Listeners are attached only after both adapters exist, because the ratio and color
        // listeners register on them.
        setupCancelListener();
        setupDoneListener();
        setupRatioListener();
        setupTransposeListener();
        setupBgColorListener();

        setupRatioChangeListener();
        setupColorListener();

        setupTransformListener();
        setupBlurListener();
        setupRotateListener();
        setupFlipVerticalListener();
        setupFlipHorizontalListener();
    }

    public void setPanelShown(boolean shown) {
        initViews();

        if (shown) {
            AnimUtils.expand(cropPanelLayout, 0, panelHeight);
            // Selects the ratio menu and shows its list; if the menu is still selected from an
            // earlier session, the handler returns early and the current list stays as it was.
            ratioMenuButton.callOnClick();
            touchView.setVisibility(View.VISIBLE);

            // The snapshot is taken on entry, so cancel rolls back to exactly what was showing
            // when the panel opened.
            saveCropSetting();

            // Rotation 90 with no gesture gives 90 % 180 = 90 and enables blur; rotation 180 alone
            // gives 0, so blur stays off unless a gesture set transformed. A chosen color always
            // forces it off.
            setBlurEnabled((transformed || rotation % 180 != 0) && !colorChanged);

            AnalyticsHelper.logEvent("功能完成_裁剪进入");
        } else {
            // Hiding skips any animation and just sets GONE.
            cropPanelLayout.setVisibility(View.GONE);
            touchView.setVisibility(View.GONE);
        }
    }

    /**
     * Each show(true) hides the other two sections first, while show(false) calls nothing further,
     * so these mutual calls always end.
     */
    private void showRatioList(boolean show) {
        if (show) {
            showTransposeMenu(false);
            showColorList(false);

            itemListView.setAdapter(ratioAdapter);
            itemListView.scrollToPosition(ratioAdapter.getSelectedIndex());

            setBlurEnabled((transformed || rotation % 180 != 0) && !colorChanged);
        }

        // When show is true this makes the blur row VISIBLE even if setBlurEnabled just made it
        // INVISIBLE; the slider then stays visible but disabled.
        blurLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        itemListView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showTransposeMenu(boolean show) {
        if (show) {
            showRatioList(false);
            showColorList(false);
        }

        transposeLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showColorList(boolean show) {
        if (show) {
            showRatioList(false);
            showTransposeMenu(false);

            // The color list takes over the shared recycler view by swapping the adapter and
            // scrolling to the current choice.
            itemListView.setAdapter(colorAdapter);
            itemListView.scrollToPosition(colorAdapter.getSelectedIndex());
        }

        itemListView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Clearing all three before one is selected keeps exactly one menu button highlighted.
     */
    private void clearMenuSelection() {
        ratioMenuButton.setSelected(false);
        transposeMenuButton.setSelected(false);
        bgColorMenuButton.setSelected(false);
    }

    private void setupRatioListener() {
        ratioMenuButton.setOnClickListener(v -> {
            // Clicking the active menu again does nothing, so the adapter is not swapped and the
            // list position is not reset.
            if (ratioMenuButton.isSelected()) {
                return;
            }
            clearMenuSelection();
            ratioMenuButton.setSelected(true);
            showRatioList(true);
        });
    }

    private void setupTransposeListener() {
        transposeMenuButton.setOnClickListener(v -> {
            if (transposeMenuButton.isSelected()) {
                return;
            }
            clearMenuSelection();
            transposeMenuButton.setSelected(true);
            showTransposeMenu(true);
        });
    }

    private void setupBgColorListener() {
        bgColorMenuButton.setOnClickListener(v -> {
            if (bgColorMenuButton.isSelected()) {
                return;
            }
            clearMenuSelection();
            bgColorMenuButton.setSelected(true);
            showColorList(true);
        });
    }

    private void saveCropSetting() {
        cropSetting = new CropSetting();
        // The matrices are null without a renderer; restore returns early in that case, so they
        // are never applied.
        cropSetting.lastVideoVertexMatrix = videoRenderer != null ? videoRenderer.getVertexMatrix() : null;
        cropSetting.lastVideoFormatMatrix = videoRenderer != null ? videoRenderer.getFormatMatrix() : null;
        cropSetting.lastRatio = editActivity.getVideoAspectRatio();
        // Both the slider's displayed value (0 while disabled) and the remembered blurProgress are
        // stored.
        cropSetting.lastBlurProgress = blurSeekBar.getProgress();
        cropSetting.lastColor = colorAdapter.getSelectedColor();
        cropSetting.rotateSelected = rotateText.isSelected();
        cropSetting.verticalFlipSelected = flipVerticalText.isSelected();
        cropSetting.horizontalFlipSelected = flipHorizontalText.isSelected();
        cropSetting.rotation = rotation;
        cropSetting.colorChanged = colorChanged;
        cropSetting.blurProgress = blurProgress;
    }

    public void restoreCropSetting() {
        // Restore is skipped while the activity is busy or before any snapshot exists, leaving the
        // current state untouched.
        if (editActivity == null || editActivity.isUiBusy()) {
            return;
        }

        if (videoRenderer == null
                || mediaInfo == null
                || cropSetting == null) {
            return;
        }

        videoRenderer.setVertexMatrix(cropSetting.lastVideoVertexMatrix);
        videoRenderer.setFormatMatrix(cropSetting.lastVideoFormatMatrix);
        rotation = cropSetting.rotation;
        colorChanged = cropSetting.colorChanged;
        blurProgress = cropSetting.blurProgress;

        int videoRendererColor;
        if (cropSetting.lastColor != null) {
            // The saved color string is parsed; when no color was saved, black is used.
            videoRendererColor = Color.parseColor(cropSetting.lastColor.colorStr);
        } else {
            videoRendererColor = Color.BLACK;
        }
        videoRenderer.setUseBackgroundBlur(!colorChanged);
        // Passes 1 when a color was chosen and 0 otherwise, the same values the color listener and
        // applyRatio use.
        videoRenderer.setBackgroundColor(videoRendererColor,
                this.colorChanged ? 1 : 0);

        // Progress 0..100 maps to strength 0..1 with a floor of 0.2: progress 10 gives 0.2, 75
        // gives 0.75, and a saved 0 from a disabled slider still gives 0.2.
        videoRenderer.setBlurStrength(Math.max(0.2f, cropSetting.lastBlurProgress / 100f));

        blurSeekBar.setProgress(cropSetting.lastBlurProgress);
        ratioAdapter.setRatio(cropSetting.lastRatio, 0.01f);
        colorAdapter.setSelectedColor(cropSetting.lastColor);

        rotateText.setSelected(cropSetting.rotateSelected);
        flipVerticalText.setSelected(cropSetting.verticalFlipSelected);
        flipHorizontalText.setSelected(cropSetting.horizontalFlipSelected);

        // Surface layout runs last, so it uses the restored ratio.
        editActivity.layoutVideoSurface(cropSetting.lastRatio, mediaInfo.getSizeRatio());
    }

    private void setupCancelListener() {
        cropCancelButton.setOnClickListener(v -> {
            // Restoring before hiding returns the renderer and controls to their state on entry.
            restoreCropSetting();

            setPanelShown(false);
            editActivity.setControlsVisible(true);
        });
    }

    private void setupDoneListener() {
        cropDoneButton.setOnClickListener(v -> {
            // This snapshot is what restoreCropSetting returns to if it is called before the panel
            // is opened again.
            setPanelShown(false);
            editActivity.setControlsVisible(true);

            saveCropSetting();

            AnalyticsHelper.logEvent("功能完成_裁剪完成");
        });
    }

    private void setupRatioChangeListener() {
        ratioAdapter.setOnRatioClickListener((position, newRatio) -> {
                    // Returning false rejects the click, for example while the surface masks are
                    // still animating; true accepts it.
                    if (editActivity == null || blurSeekBar == null
                            || videoRenderer == null || editActivity.surfaceMaskAnimating) {
                        return false;
                    }

                    itemListView.scrollToCenter(position);

                    editActivity.layoutSurfaceMasks(newRatio);

                    // The surface is resized 50 ms after the masks are laid out; applyRatio checks
                    // the busy state again because it may have changed in the meantime.
                    ThreadUtil.postDelayed(() -> applyRatio(newRatio, position), 50L);
                    return true;
                }
        );
    }

    private void applyRatio(float newRatio, int position) {
        if (editActivity.isUiBusy()) {
            return;
        }

        editActivity.layoutVideoSurface(newRatio, mediaInfo.getSizeRatio());

        // Position 0 counts as the original ratio, so blur stays off there unless the video is
        // rotated.
        videoRenderer.setUseBackgroundBlur(position != 0 || rotation != 0);
        videoRenderer.setBlurStrength(Math.max(0.2f, blurProgress / 100f));
        // Picking a ratio clears any custom color: the background is reset to 0 with mix 0, the
        // color selection is cleared and colorChanged becomes false.
        videoRenderer.setBackgroundColor(0, 0);

        colorAdapter.setSelectedIndex(-1);
        setBlurEnabled(position != 0 || rotation != 0);

        colorChanged = false;
        // This overwrites transformed, so a ratio pick at position 0 clears a flag that an earlier
        // gesture set.
        transformed = position != 0;
    }

    private void setupColorListener() {
        colorAdapter.setOnItemSelectedListener((position, color) -> {
            // The list scrolls to the tapped color even when no renderer is attached.
            itemListView.scrollToCenter(position);

            if (videoRenderer == null) {
                return;
            }

            videoRenderer.setUseBackgroundBlur(false);
            videoRenderer.setBackgroundColor(Color.parseColor(color.colorStr), 1);

            // Once set, rotation and gestures keep blur off until a ratio is picked or a snapshot
            // is restored.
            colorChanged = true;
        });
    }

    private void setupRotateListener() {
        rotateText.setOnClickListener(v -> {
            if (videoRenderer == null) {
                return;
            }

            clearTransformSelection();
            rotateText.setSelected(true);

            // Steps 0→90→180→270→0; for example, (270 + 90) % 360 = 0. The slider state is not
            // updated here; showRatioList recomputes it later.
            rotation = (rotation + 90) % 360;
            videoRenderer.setRotation(rotation);
            videoRenderer.setUseBackgroundBlur(!colorChanged);
        });
    }

    private void setupFlipVerticalListener() {
        flipVerticalText.setOnClickListener(v -> {
            if (videoRenderer == null) {
                return;
            }

            videoRenderer.flipVertical();

            // The old highlight is read before clearing, so this button toggles while the other
            // two are cleared; rotate, by contrast, always ends selected.
            boolean verticalSelected = !flipVerticalText.isSelected();
            clearTransformSelection();
            flipVerticalText.setSelected(verticalSelected);
        });
    }

    private void setupFlipHorizontalListener() {
        flipHorizontalText.setOnClickListener(v -> {
            if (videoRenderer == null) {
                return;
            }

            videoRenderer.flipHorizontal();

            boolean horizontalSelected = !flipHorizontalText.isSelected();
            clearTransformSelection();
            flipHorizontalText.setSelected(horizontalSelected);
        });
    }

    private void clearTransformSelection() {
        flipHorizontalText.setSelected(false);
        flipVerticalText.setSelected(false);
        rotateText.setSelected(false);
    }

    private void setupTransformListener() {
        touchView.setChangeListener((offsetX, offsetY, scale, degree) -> {
            if (videoRenderer == null) {
                return;
            }

            // The size is fetched again on each event, and a null size skips the event.
            videoSize = videoRenderer.getVideoSize();
            if (videoSize == null) {
                return;
            }

            // Turn the touch gesture into a translate/scale matrix for the renderer
            offsetX = offsetX * 1.6f / videoSize.width;
            // Offsets become fractions scaled by 1.6 of the video size: 100 px on a 1000-px-wide
            // video gives 0.16. Y is negated because screen y grows downward while GL y grows
            // upward.
            offsetY = -offsetY * 1.6f / videoSize.height;
            // A gesture scale of 0 gives 1.0 and 0.5 gives 1.3.
            scale = scale * 0.6f + 1;

            // Translating and then scaling post-multiplies the matrix, so vertices are scaled
            // about the video origin first and then shifted.
            Matrix.setIdentityM(transformMatrix, 0);
            Matrix.translateM(transformMatrix, 0, offsetX, offsetY, 0);
            Matrix.scaleM(transformMatrix, 0, scale, scale, 1);
            videoRenderer.setTransformMatrix(transformMatrix);

            transformed = true;
            if (!colorChanged) {
                // Blur is enabled only on the first event that finds the slider disabled;
                // otherwise each move would reset the slider progress.
                if (!blurSeekBar.isEnabled()) {
                    setBlurEnabled(true);
                    videoRenderer.setUseBackgroundBlur(!colorChanged);
                }
            }
        });
    }

    private void setupBlurListener() {
        // Starts at 50 and strength 0.5, matching blurProgress's default; this needs videoRenderer
        // to be set already.
        blurSeekBar.setProgress(50);
        videoRenderer.setBlurStrength(0.5f);
        blurSeekBar.setOnSeekBarChangeListener(new CameraEffectPanel.SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (videoRenderer == null) {
                    return;
                }

                // Only user drags update blurProgress, so programmatic setProgress calls, such as
                // the 0 set on disable, never overwrite the remembered value.
                if (fromUser) {
                    videoRenderer.setBlurStrength(Math.max(0.2f, progress / 100f));
                    blurProgress = progress;
                }
            }
        });
    }

    private void setBlurEnabled(boolean enabled) {
        if (rootLayout == null) {
            return;
        }

        // Checking isEnabled stops a second disable from saving the displayed 0 over the
        // remembered value.
        if (!enabled && blurSeekBar.isEnabled()) {
            blurProgress = blurSeekBar.getProgress();
            blurSeekBar.setProgress(0);
        } else if (enabled) {
            blurSeekBar.setProgress(blurProgress);
        }

        // INVISIBLE rather than GONE keeps the row's space, so the layout does not shift.
        blurLayout.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);

        blurSeekBar.setEnabled(enabled);

        rootLayout.findViewById(R.id.iv_blur_icon_left).setEnabled(enabled);
        rootLayout.findViewById(R.id.iv_blur_icon_right).setEnabled(enabled);
    }

}
