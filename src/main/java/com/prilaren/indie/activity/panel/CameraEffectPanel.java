/*
 * Runs the camera screen's effect and filter strips and the slider panel used to adjust them. On
 * first show, the lists and a stubbed adjust panel are bound, and items are loaded from
 * RemoteConfigManager. A tap on an item applies it to the CameraView and the overlay layer.
 * applyEffect clears the previous effect, then sends each effect type to its own method, which
 * pushes LUT, blend, overlay-view and parameter settings using values from an AdjustCache. Tapping
 * the current item again opens the adjust panel: slider listeners write shared progress fields and
 * push them to the camera live, Done stores them in the cache, and Cancel reloads the cached
 * values. showFilterPanel or showEffectPanel must run before any adjust method, because the views
 * those methods touch stay null until ensureInflated has run.
 */
package com.prilaren.indie.activity.panel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prilaren.indie.activity.MainActivity;
import com.prilaren.indie.activity.VipActivity;
import com.prilaren.indie.adapter.EffectAdapter;
import com.prilaren.indie.adapter.FilterAdapter;
import com.prilaren.indie.bean.AdjustCache;
import com.prilaren.indie.bean.BlendImage;
import com.prilaren.indie.bean.Effect;
import com.prilaren.indie.bean.Filter;
import com.prilaren.indie.bean.LayerShader;
import com.prilaren.indie.bean.PrequelEffect;
import com.prilaren.indie.bean.PrismEffect;
import com.prilaren.indie.bean.StickerEffect;
import com.prilaren.indie.bean.VideoEffect;
import com.prilaren.indie.bean.ViewEffect;
import com.prilaren.indie.config.AnalyticsHelper;
import com.prilaren.indie.config.PurchaseManager;
import com.prilaren.indie.config.RemoteConfigManager;
import com.prilaren.indie.media.effectview.EffectLayerView;
import com.prilaren.indie.media.effectview.EffectViewFactory;
import com.prilaren.indie.media.fxsticker.FxSticker;
import com.prilaren.indie.media.fxsticker.FxStickerView;
import com.prilaren.indie.media.shader.adjust.LutFilter;
import com.prilaren.indie.media.view.CameraView;
import com.prilaren.indie.util.AnimUtils;
import com.prilaren.indie.util.ScreenUtils;
import com.prilaren.indie.util.ToastUtils;
import com.prilaren.indie.view.SmartRecyclerView;
import com.prilaren.indie.view.SmoothLinearLayoutManager;
import com.prilaren.utils.ThreadUtil;
import com.ryzenrise.indie.cn.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CameraEffectPanel {

    public boolean filterHidden;
    public boolean effectHidden;

    private EffectAdapter effectAdapter;
    private FilterAdapter filterAdapter;
    /**
     * Working copy of the filter strength slider, written only by its listener; saveFilterAdjust
     * copies it into the cache entry for the current filter on Done.
     */
    private int filterProgress;

    // 星光动画
    private int starSizeProgress;
    /**
     * Serves two effect kinds: star effects use it as star quantity, kira effects use it as
     * intensity divided by 100.
     */
    private int starQuantityProgress;

    /**
     * Working copy of the effect LUT strength slider, in percent; applied to the camera as extra
     * LUT opacity scaled to 0..1.
     */
    private int effectFilterProgress;
    // 纹理叠加强度
    private int textureOpacityProgress;
    /**
     * Working copy of the hazy slider; saveEffectAdjust stores it with the other four effect
     * values.
     */
    private int hazyProgress;

    private MainActivity activity;
    private RelativeLayout rootLayout;
    private CameraView cameraView;

    private RelativeLayout overlayLayer;// 特效层
    private EffectLayerView effectLayerView;// 特效层view
    /**
     * Guards ensureInflated so the stub is inflated and the listeners are attached once;
     * ViewStub.inflate cannot run a second time because the stub leaves the hierarchy after the
     * first.
     */
    private boolean inflated;

    /**
     * Both strips are null until ensureInflated runs, which is why the public methods below
     * null-check them or call ensureInflated first.
     */
    SmartRecyclerView effectsRecycler;
    SmartRecyclerView filtersRecycler;

    // 滤镜和特效的调节
    RelativeLayout adjustLayer;

    // 滤镜 或者 普通特效调节取消保存按钮
    ImageView adjustCancelButton;
    ImageView adjustDoneButton;

    // 滤镜强度调节
    SeekBar filterSeekBar;
    TextView filterProgressText;
    RelativeLayout filterAdjustLayer;
    LinearLayout adjustEffectLayout;


    RelativeLayout effectFilterLayer;
    SeekBar effectFilterSeekBar;
    TextView effectFilterProgressText;

    RelativeLayout textureOpacityLayer;
    SeekBar textureOpacitySeekBar;
    TextView textureOpacityProgressText;

    // 星光特效调节
    RelativeLayout starSizeLayer;
    SeekBar starSizeSeekBar;
    TextView starSizeProgressText;
    RelativeLayout starQuantityLayer;
    SeekBar starQuantitySeekBar;
    TextView starQuantityProgressText;
    RelativeLayout hazyLayer;
    SeekBar hazySeekBar;
    TextView hazyProgressText;

    /**
     * Target height, 88dp, for the expand and collapse animations of both strips; every reopen
     * path expands from 0 to this value.
     */
    private final int slideDistance = ScreenUtils.dp2px(88.0F);
    /**
     * Top of the effect strip captured shortly after inflation; 0 means it has not been captured
     * yet.
     */
    private int savedScrollTop = 0;

    // 调节面板状态  0 滤镜， 1 特效
    private int panelMode;

    /**
     * Selected filter and effect; the click handlers compare them by reference to tell a repeat
     * tap from a new choice.
     */
    public Filter currentFilter;
    public Effect currentEffect;

    /**
     * Saved slider values in one map, with effects keyed by fileName and filters by lutImage. The
     * map is created on the first save, so every lookup before the first Done falls back to the
     * AdjustCache defaults.
     */
    private Map<String, AdjustCache> adjustCaches;

    /**
     * Only keeps references; no view is looked up until ensureInflated.
     */
    public CameraEffectPanel(MainActivity activity, RelativeLayout rootLayout, CameraView cameraView) {
        this.activity = activity;
        this.rootLayout = rootLayout;
        this.cameraView = cameraView;
    }

    /**
     * Order matters: the two lists are bound before inflateAdjustViews, which posts work on
     * effectsRecycler and needs it to be non-null.
     */
    private void ensureInflated() {
        if (inflated) return;

        inflated = true;
        // The overlay layer holds the per-effect views; resetCameraEffect empties it on every
        // effect switch.
        overlayLayer = rootLayout.findViewById(R.id.rl_overlayer);

        initEffectList();
        initFilterList();
        inflateAdjustViews();
    }

    /**
     * Inflates the adjust stub, looks up every slider row, then attaches the slider listeners and
     * the two button listeners.
     */
    private void inflateAdjustViews() {
        ViewStub adjustStub = rootLayout.findViewById(R.id.stub_adjust);
        // After this call the stub is replaced by its layout, so every lookup below goes through
        // rootLayout.
        adjustStub.inflate();

        /**
         *  --------------------- 调节相关
         */
        adjustLayer = rootLayout.findViewById(R.id.rl_adjust);

        // 滤镜或者普通特效的取消按钮
        adjustCancelButton = rootLayout.findViewById(R.id.iv_adjust_cancel);
        adjustDoneButton = rootLayout.findViewById(R.id.iv_adjust_done);

        // 滤镜强度调节控件
        filterSeekBar = rootLayout.findViewById(R.id.seekbar_filter);
        filterProgressText = rootLayout.findViewById(R.id.tv_progress_filter);
        filterAdjustLayer = rootLayout.findViewById(R.id.rl_filter_adjust);
        adjustEffectLayout = rootLayout.findViewById(R.id.ll_adjust_effect);

        // 特效滤镜强度调节控件
        effectFilterLayer = rootLayout.findViewById(R.id.rl_adjust_effect_filter);
        effectFilterSeekBar = rootLayout.findViewById(R.id.seekbar_effect_filter);
        effectFilterProgressText = rootLayout.findViewById(R.id.tv_progress_effect_filter);

        // 特效纹理叠加强度调节
        textureOpacityLayer = rootLayout.findViewById(R.id.rl_adjust_texture_opacity);
        textureOpacitySeekBar = rootLayout.findViewById(R.id.seekbar_texture_opacity);
        textureOpacityProgressText = rootLayout.findViewById(R.id.tv_progress_texture_opacity);

        // 星光大小
        starSizeLayer = rootLayout.findViewById(R.id.rl_adjust_star_size);
        starSizeSeekBar = rootLayout.findViewById(R.id.seekbar_star_size);
        starSizeProgressText = rootLayout.findViewById(R.id.tv_progress_star_size);

        // 星光数量
        starQuantityLayer = rootLayout.findViewById(R.id.rl_adjust_star_quantity);
        starQuantitySeekBar = rootLayout.findViewById(R.id.seekbar_star_quantity);
        starQuantityProgressText = rootLayout.findViewById(R.id.tv_progress_star_quantity);

        // 星光雾化
        hazyLayer = rootLayout.findViewById(R.id.rl_adjust_hazy);
        hazySeekBar = rootLayout.findViewById(R.id.seekbar_hazy);
        hazyProgressText = rootLayout.findViewById(R.id.tv_progress_hazy);

        // Delayed by 50 ms so getTop is read after the list has had a chance to be laid out,
        // rather than during this call.
        effectsRecycler.postDelayed(() -> saveScrollTop(), 50);

        /**
         * 各种特效相关调节的回调以及初始化
         */
        initFilterSeekBar();
        // Seek bars are set up before the buttons. Their setProgress calls fire the new listeners
        // only when the value differs from the bar's current one, and a fired listener pushes the
        // value to the camera.
        initEffectSeekBars();

        // 特效调节界面 进入和返回按钮的监听
        initEffectCancel();
        initDoneButton();
    }

    /**
     * Records the strip's current top for getScrollTop.
     */
    private void saveScrollTop() {
        savedScrollTop = effectsRecycler.getTop();
    }

    /**
     * Prefers the captured top. Before capture it reads the live top, and before inflation it
     * returns 0. A captured top of exactly 0 is treated as not captured.
     */
    public int getScrollTop() {
        return savedScrollTop > 0 ? savedScrollTop : (effectsRecycler != null ? effectsRecycler.getTop() : 0);
    }

    // //////////////////////////////////////////////////////////////////

    public void updateSelectedState(boolean feedStream, boolean fullHeight) {
        // Both buttons are shown selected exactly when fullHeight is false. Before inflation the
        // buttons are null and nothing changes.
        if (adjustDoneButton != null) {
            adjustDoneButton.setSelected(!fullHeight);
        }
        if (adjustCancelButton != null) {
            adjustCancelButton.setSelected(!fullHeight);
        }
    }

    // 窗口大小改变之后重新加载当前特效
    public void onViewSizeChanged(int width, int height) {
        // Before inflation there is no overlay and no effect to rebuild.
        if (overlayLayer == null) return;
        // Posted so it runs after the overlay has its new size. Re-applying rebuilds the overlay
        // views with the new width and height, and frees the old filters (recycle true).
        overlayLayer.post(() -> applyCurrentEffect());
    }

    /**
     * applyEffect resets first, which sets currentEffect to null, and then assigns the same object
     * back, so the effect survives the rebuild.
     */
    private void applyCurrentEffect() {
        if (currentEffect != null) {
            applyEffect(currentEffect, true);
        }
    }

    // //////////////////////////////////////////////////////////////////

    private LinkedList<Effect> effectHistory;

    /**
     * With isPush true, it appends the current effect if one is set. With false, it drops the last
     * entry if the list is not empty. Only non-null effects are added, so peekLast returns null
     * only on an empty list.
     */
    public void pushEffectHistory(boolean isPush) {
        if (effectHistory == null)
            effectHistory = new LinkedList<>();

        if (isPush && currentEffect != null) {
            effectHistory.add(currentEffect);
        }

        if (!isPush && effectHistory.peekLast() != null) {
            effectHistory.removeLast();
        }
    }

    /**
     * Counts distinct fileName values in the history. For example, entries with names a, b, a give
     * 2. The map only ever stores true, so the test reduces to whether the name has been seen
     * before.
     */
    public int countUniqueEffects() {
        if (effectHistory == null || effectHistory.size() == 0) {
            return 0;
        }
        int count = 0;
        Map<String, Boolean> map = new HashMap<>();
        for (Effect effect : effectHistory) {
            if (map.get(effect.fileName) == null || !map.get(effect.fileName)) {
                count++;
                map.put(effect.fileName, true);
            }
        }
        return count;
    }

    // //////////////////////////////////////////////////////////////////
    // 500ms 内的重复调用会被忽略
    private long lastSwitchTime = 0;

    /**
     * Throttles refreshes to one per 500 ms window. Calls at 0, 300, 600 and 900 ms run only at 0
     * and 600, because the timestamp moves only when a call is accepted. The refresh itself is
     * sent to the UI thread.
     */
    public void scheduleClearEffectLayer() {
        long now = System.currentTimeMillis();
        if (now - lastSwitchTime < 500) {
            return;
        }
        lastSwitchTime = now;
        ThreadUtil.runOnUiThread(() -> clearEffectLayer());
    }

    /**
     * Refreshes only the overlay view built by the last applied effect; applyStickerEffect never
     * sets effectLayerView, so a sticker alone gets no refresh here.
     */
    private void clearEffectLayer() {
        if (effectLayerView != null) {
            effectLayerView.refresh();
        }
    }

    // //////////////////////////////////////////////////////////////////
    // 特效相关

    private void initEffectList() {
        // Sets up the horizontal effect strip. Change animations are turned off so that rebinding
        // a reselected item does not cross-fade.
        effectAdapter = new EffectAdapter();

        effectsRecycler = rootLayout.findViewById(R.id.rv_effects_list);
        effectsRecycler.setLayoutManager(new SmoothLinearLayoutManager(rootLayout.getContext(), LinearLayoutManager.HORIZONTAL, false));
        effectsRecycler.setHasFixedSize(true);
        ((SimpleItemAnimator) effectsRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        effectsRecycler.setAdapter(effectAdapter);

        // Items arrive later: the load runs on a background thread and the adapter starts empty
        // until setEffects is posted back.
        ThreadUtil.runBackground(this::loadEffectList);

        // Group changes smooth-scroll the strip; item taps go to onEffectClicked with the index
        // and the effect, or null for the none entry.
        effectAdapter.setGroupChangeListener(this::scrollEffectTo);
        effectAdapter.setOnEffectClickListener(this::onEffectClicked);
    }

    // io thread
    private void loadEffectList() {
        final List list = RemoteConfigManager.getInstance().getEffects();

        // The remote list is read off the UI thread, and the adapter is then updated through a
        // post on the recycler, which runs on the UI thread.
        if (effectsRecycler == null) return;
        effectsRecycler.post(() -> setEffects(list));
    }

    private void setEffects(List list) {
        effectAdapter.setEffects(list);
    }

    private void scrollEffectTo(int index) {
        effectsRecycler.scrollToPositionSmooth(index);
    }

    /**
     * Called with a null effect for the "none" entry. It clears the camera effect with recycle
     * on.
     */
    private void onEffectClicked(int newEffectIndex, Effect newEffect) {
        // Centres the tapped item first, for every outcome, including a locked effect that gets
        // rolled back.
        effectsRecycler.scrollToCenter(newEffectIndex);

        if (newEffect == null) {
            // 选择清除特效
            resetCameraEffect(true);
            currentEffect = null;

            return;
        }

        // 如果不是vip锁住, 或者vip锁住的但是pro用户, 正常选中; 否则启动vip页面
        if (newEffect.free || PurchaseManager.isVip) {
            // 当前特效再次选择, 不用选中， 但是要进去调节参数
            if (currentEffect == newEffect) {
                // A repeat tap opens the adjust panel only for adjustable effects. Otherwise it
                // does nothing, and the effect is never re-applied.
                if (newEffect.isCanAdjust()) {
                    showEffectAdjust(newEffect);
                }
                return;
            } else {
                // Passes recycle false here, while the none entry, clearEffects and the
                // size-change path pass true.
                applyEffect(newEffect, false);// 选中特效
                AnalyticsHelper.logEventWithParam("资源中心", String.format("照相机_特效_%s_点击", newEffect.displayName));
                // Trending items log a second analytics event in addition to the click event
                // above.
                if (newEffect.tag.equals("Trending")) {
                    AnalyticsHelper.logEventWithParam("资源中心", String.format("camera_effects_T_press_%s", newEffect.displayName));
                }
            }
        } else {
            // Locked effect and a non-VIP user: the VIP screen opens with argument 3 (filters use
            // 2), and the adapter falls back to its previous selection. currentEffect and the
            // camera stay as they were.
            VipActivity.start(activity, 3);
            effectAdapter.restorePrevious();
            AnalyticsHelper.logEvent("内购_照相机特效进入");
        }
    }

    /**
     * Every switch starts from a clean state. resetCameraEffect clears camera effects and overlay
     * views, then the per-type method adds only what the new effect needs. setOnlyDrawVideoFrame
     * is true while the settings change and false after.
     */
    private void applyEffect(Effect effect, boolean recycle) {// 换一个特效
        resetCameraEffect(recycle);
        currentEffect = effect;
        // A null effect leaves the camera cleared, with currentEffect null.
        if (effect == null) return;

        if (cameraView != null) {
            cameraView.setOnlyDrawVideoFrame(true);

            // Types that match no branch add no settings, so the camera stays cleared while
            // currentEffect still points at the effect.
            if (effect.type == Effect.TYPE_EFFECT || effect.type == Effect.TYPE_IEFFECT) {
                applySimpleEffect(effect);
            } else if (effect.type == Effect.TYPE_VIDEO) {
                applyVideoEffect(effect);
            } else if (effect.type == Effect.TYPE_STAR) {
                applyStarEffect(effect);
            } else if (effect.type == Effect.TYPE_IMG) {
                applyViewEffect(effect);
            } else if (effect.type == Effect.TYPE_STICKER) {
                applyStickerEffect(effect);
            } else if (effect.type == Effect.TYPE_KIRA) {
                applyKiraEffect(effect);
            } else if (effect.type == Effect.TYPE_PRISM) {
                applyPrismEffect(effect);
            } else if (effect.type == Effect.TYPE_MASHUP_S_V) {
                // 贴纸 + 视频
                applyStickerEffect(effect);
                // Mashup effects run the sticker method first and the video method second; both
                // write to the overlay layer and the LUT setters, and the video calls come last.
                applyVideoEffect(effect);
            } else if (effect.type == Effect.TYPE_PREQUEL) {
                applyPrequelEffect(effect);
            }

            cameraView.setOnlyDrawVideoFrame(false);
        }

    }

    /**
     * Full public clear. Unlike resetCameraEffect, it also clears the adapter selection, so the
     * strip shows nothing selected.
     */
    public void clearEffects() {
        if (overlayLayer != null) {
            overlayLayer.removeAllViews();
        }
        if (effectAdapter != null) {
            effectAdapter.setSelectedEffect((Effect) null);
        }
        resetCameraEffect(true);
    }

    /**
     * effectLayerView is dropped before the overlay children are removed, so scheduled refreshes
     * no longer reach a removed view. recycle is passed straight to CameraView.clearEffects.
     */
    private void resetCameraEffect(boolean recycle) {// 还原成无特效
        currentEffect = null;
        effectLayerView = null;

        if (cameraView != null) {
            cameraView.clearEffects(recycle);
        }
        if (overlayLayer != null) {
            overlayLayer.removeAllViews();
        }
    }

    /**
     * Calls selectNext on the effect adapter; a false return shows the last-item tip. Nothing
     * happens before inflation.
     */
    public void showPrevEffectTip() {
        if (effectAdapter == null || cameraView == null) return;
        if (!effectAdapter.selectNext()) {
            ToastUtils.showShortToast(activity.getString(R.string.switched_last_tip));
        }
    }

    /**
     * Calls selectPrevious on the effect adapter; a false return shows the first-item tip.
     */
    public void showNextEffectTip() {
        if (effectAdapter == null || cameraView == null) return;
        if (!effectAdapter.selectPrevious()) {
            ToastUtils.showShortToast(activity.getString(R.string.switched_first_tip));
        }
    }

    // //////////////////////////////////////////////////////////////////
    // 混合图层特效
    private void applyViewEffect(Effect effect) {
        // Blend-image effects. Each part is optional and applied only when the bean supplies it,
        // in this order: texture blend images, a single LUT, a layer shader, an overlay view, then
        // one layer-param preset plus grain.
        ViewEffect viewEffect = effect.viewEffect;
        if (viewEffect == null) return;

        // Cached slider values, or the effect defaults, are applied along with the effect, so a
        // saved adjustment comes back whenever the effect is reselected.
        AdjustCache adjustCache = getEffectCache(effect);

        // 纹理混合
        List<BlendImage> effectBlendImages = viewEffect.getEffectBlendImages();
        if (effectBlendImages != null && effectBlendImages.size() > 0) {
            cameraView.setBlendImages(effectBlendImages);
            // Extra opacity is the cached percent scaled to 0..1; for example, 40 gives 0.4.
            cameraView.setBlendImagesExtraOpacity(adjustCache.effectTextOpacityProgress / 100.f);
        }

        // filterMask
        List<BlendImage> lutBlendImages = viewEffect.getLutBlendImages();
        if (lutBlendImages != null && lutBlendImages.size() > 0) {
            cameraView.setEffectLutTexture(lutBlendImages.get(0).getImagePath());
            cameraView.setEffectLutOpacity(lutBlendImages.get(0).opacity);
            // 滤镜强度
            cameraView.setEffectLutExtraOpacity(adjustCache.effectFilterProgress / 100.f);
        }

        LayerShader layerShader = viewEffect.layerShader;
        if (layerShader != null) {
            // Shader type 3 goes to setIEffectFilter, 0 to setEffectWithFlag, and 8 to
            // setEffectResources with the first two multi-LUT images. Other types add nothing, and
            // type 8 with fewer than two images is skipped.
            if (layerShader.type == 3) {
                cameraView.setIEffectFilter(layerShader.shaderName);
            } else if (layerShader.type == 0) {
                cameraView.setEffectWithFlag(layerShader.shaderName, false);
            } else if (layerShader.type == 8) {
                List<BlendImage> blendImages = viewEffect.getMultiLutBlendImages();
                if (blendImages != null && blendImages.size() >= 2) {
                    cameraView.setEffectResources(layerShader.shaderName, blendImages.get(0).getImagePath(), blendImages.get(1).getImagePath());
                    cameraView.setEffectLutOpacity(blendImages.get(0).opacity);
                    cameraView.setEffectLutExtraOpacity(adjustCache.effectFilterProgress / 100.f);
                }
            }
        }

        if (viewEffect.haveEffectView()) {
            // When the factory returns null, no overlay is added and effectLayerView stays null.
            EffectLayerView fxLayerView = EffectViewFactory.create(rootLayout.getContext(), viewEffect);
            if (fxLayerView != null) {
                // Sized from the overlay's current width and height; onViewSizeChanged re-applies
                // the effect so a new overlay size reaches this call.
                fxLayerView.applyEffect(viewEffect, overlayLayer.getWidth(), overlayLayer.getHeight());
                overlayLayer.addView(fxLayerView, fxLayerView.getMatchParentParams());

                // Hands the overlay layer and its size to CameraView, then passes on the effect's
                // beAffected flag.
                cameraView.setOverlayView(overlayLayer, overlayLayer.getWidth(), overlayLayer.getHeight());
                cameraView.setAffectOverLayer(viewEffect.beAffected);

                effectLayerView = fxLayerView;
            }
        }

        // 其他属性混合
        if (viewEffect.hasEffectParam()) {
            // Only the first non-null preset in the order VHS, VHS2, radial blur, around blur,
            // film is applied. Grain is checked on its own and can combine with any of them.
            if (viewEffect.effectParam.VHSParams != null) {
                cameraView.setLayerParams(LutFilter.LayerParams.VHS, viewEffect.effectParam.getVHSParams());
            } else if (viewEffect.effectParam.VHS2Params != null) {
                cameraView.setLayerParams(LutFilter.LayerParams.VHS2, viewEffect.effectParam.getVHS2Params());
            } else if (viewEffect.effectParam.radialBlurParams != null) {
                cameraView.setLayerParams(LutFilter.LayerParams.RADIAL_BLUR, viewEffect.effectParam.getRadialBlurParams());
            } else if (viewEffect.effectParam.aroundBlurParams != null) {
                cameraView.setLayerParams(LutFilter.LayerParams.AROUND_BLUR, viewEffect.effectParam.getAroundBlurParams());
            } else if (viewEffect.effectParam.filmParams != null) {
                cameraView.setLayerParams(LutFilter.LayerParams.FILM, viewEffect.effectParam.getFilmParams());
            }

            // 颗粒
            if (viewEffect.effectParam.grainParams != null) {
                cameraView.setGrainParams(viewEffect.effectParam.getGrainParams());
            }
        }
    }

    // //////////////////////////////////////////////////////////////////
    // Prequel AR 特效

    private void applyPrequelEffect(Effect effect) {
        // Prequel effects set up to two LUT textures and an optional hazy parameter, both using
        // the cached slider values.
        if (effect == null || effect.prequelEffect == null) return;
        PrequelEffect prequelEffect = effect.prequelEffect;

        AdjustCache adjustCache = getEffectCache(effect);

        // filterMask
        List<BlendImage> lutBlendImages = prequelEffect.getLutBlendImages();
        if (lutBlendImages != null && lutBlendImages.size() > 0) {
            cameraView.setEffectLutTexture(lutBlendImages.get(0).getImagePath());
            cameraView.setEffectLutOpacity(lutBlendImages.get(0).opacity);
            cameraView.setEffectLutExtraOpacity(adjustCache.effectFilterProgress / 100.f);

            // A second LUT image, if present, becomes the second LUT texture; only the first
            // image's opacity is used.
            if (lutBlendImages.size() > 1) {
                cameraView.setEffectLutTexture2(lutBlendImages.get(1).getImagePath());
            }
        }

        // prequel 雾化
        if (prequelEffect.hasHazyParam()) {
            // Hazy strength is the cached hazy progress divided by the slider max; for example,
            // with a max of 100, a value of 60 gives 0.6. This reads hazySeekBar, so the adjust
            // views must already be inflated.
            cameraView.setHazyParams(prequelEffect.effectParam.getHazyParams(1.f * adjustCache.hazyProgress / hazySeekBar.getMax()));
        }

    }

    // 再次选中当前特效时进入调节界面
    private void showEffectAdjust(Effect effect) {
        // Routes by type to the panel showing the right slider rows; mashup effects reuse the
        // video panel and prequel effects the special one. Any other type gets no panel change but
        // still reaches the lines below.
        if (effect.type == Effect.TYPE_STAR) {
            setStarAdjustVisibility(effect, true);
        } else if (effect.type == Effect.TYPE_VIDEO) {
            showVideoAdjust(effect, true);
        } else if (effect.type == Effect.TYPE_IMG) {
            showBlendAdjust(effect, true);
        } else if (effect.type == Effect.TYPE_STICKER) {
            showStickerAdjust(effect, true);
        } else if (effect.type == Effect.TYPE_KIRA) {
            setKiraAdjustVisibility(effect, true);
        } else if (effect.type == Effect.TYPE_PRISM) {
            setPrismAdjustVisibility(effect, true);
        } else if (effect.type == Effect.TYPE_MASHUP_S_V) {
            showVideoAdjust(effect, true);
        } else if (effect.type == Effect.TYPE_PREQUEL) {
            setSpecialAdjustVisibility(effect, true);
        }

        // Loads cached values into the sliders after the panel is shown. Each setProgress that
        // changes a bar fires its listener, which updates the working field and the camera.
        restoreEffectProgress(effect);
        // Cancel and Done read panelMode to decide which panel to close and what to save.
        panelMode = 1;
        // The argument is false only when the camera is full height and the effect is special, so
        // the buttons are selected exactly in that case; for example, a Frame-tagged effect at
        // full height selects them.
        updateSelectedState(false, activity.isCameraFullHeight() && isSpecialEffect(effect) ? false : true);
    }

    /**
     * True for one fixed file name or for the Polaroid or Frame tags; a null effect is not
     * special.
     */
    private boolean isSpecialEffect(Effect effect) {
        if (effect == null) return false;
        return "nineties_4".equals(effect.fileName)
                || "Polaroid".equals(effect.tag)
                || "Frame".equals(effect.tag);
    }

    private void applyVideoEffect(Effect effect) {
        // A missing video bean, or one whose isExist returns false, gives a toast and adds
        // nothing, though applyEffect has already set currentEffect.
        if (effect == null || effect.videoEffect == null || !effect.videoEffect.isExist()) {
            ToastUtils.showShortToast("The effect is not exist");
            return;
        }
        AdjustCache adjustCache = getEffectCache(effect);

        VideoEffect videoEffect = effect.videoEffect;
        cameraView.setEffectVideo(videoEffect);
        // 纹理混合强度
        cameraView.setEffectVideoExtraOpacity(adjustCache.effectTextOpacityProgress / 100.f);


        // filterMask
        List<BlendImage> lutBlendImages = videoEffect.getLutBlendImages();
        if (lutBlendImages != null && lutBlendImages.size() > 0) {
            cameraView.setEffectLutTexture(lutBlendImages.get(0).getImagePath());
            cameraView.setEffectLutOpacity(lutBlendImages.get(0).opacity);
            // 滤镜强度
            cameraView.setEffectLutExtraOpacity(adjustCache.effectFilterProgress / 100.f);

            if (lutBlendImages != null && lutBlendImages.size() > 1) {
                cameraView.setEffectLutTexture2(lutBlendImages.get(1).getImagePath());
            }
        }

        // 其他属性混合
        if (videoEffect.hasEffectParam()) {
            // 雾化
            if (videoEffect.effectParam.hazyParams != null) {
                // Hazy here is always given full strength 1, not the cached hazy slider value.
                cameraView.setHazyParams(videoEffect.effectParam.getHazyParams(1f));
            }

            // 颗粒
            if (videoEffect.effectParam.grainParams != null) {
                cameraView.setGrainParams(videoEffect.effectParam.getGrainParams());
            }

            // 其他参数
            if (videoEffect.effectParam.VHSParams != null) {
                // Only the first non-null preset in the order VHS, VHS2, radial blur, around blur,
                // film is applied.
                cameraView.setLayerParams(LutFilter.LayerParams.VHS, videoEffect.effectParam.getVHSParams());
            } else if (videoEffect.effectParam.VHS2Params != null) {
                cameraView.setLayerParams(LutFilter.LayerParams.VHS2, videoEffect.effectParam.getVHS2Params());
            } else if (videoEffect.effectParam.radialBlurParams != null) {
                cameraView.setLayerParams(LutFilter.LayerParams.RADIAL_BLUR, videoEffect.effectParam.getRadialBlurParams());
            } else if (videoEffect.effectParam.aroundBlurParams != null) {
                cameraView.setLayerParams(LutFilter.LayerParams.AROUND_BLUR, videoEffect.effectParam.getAroundBlurParams());
            } else if (videoEffect.effectParam.filmParams != null) {
                cameraView.setLayerParams(LutFilter.LayerParams.FILM, videoEffect.effectParam.getFilmParams());
            }
        }

        // viewEffect
        ViewEffect viewEffect = videoEffect.viewEffect;
        // A nested view effect can add an overlay and a layer shader; its type 8 branch sets
        // resources but, unlike applyViewEffect, sets no LUT opacity.
        if (viewEffect != null) {
            if (viewEffect.haveEffectView()) {
                EffectLayerView fxLayerView = EffectViewFactory.create(rootLayout.getContext(), viewEffect);
                if (fxLayerView != null) {
                    fxLayerView.applyEffect(viewEffect, overlayLayer.getWidth(), overlayLayer.getHeight());
                    overlayLayer.addView(fxLayerView, fxLayerView.getMatchParentParams());

                    cameraView.setOverlayView(overlayLayer, overlayLayer.getWidth(), overlayLayer.getHeight());
                    cameraView.setAffectOverLayer(viewEffect.beAffected);

                    effectLayerView = fxLayerView;
                }
            }

            LayerShader layerShader = viewEffect.layerShader;
            if (layerShader != null) {
                if (layerShader.type == 3) {
                    cameraView.setIEffectFilter(layerShader.shaderName);
                } else if (layerShader.type == 0) {
                    cameraView.setEffectWithFlag(layerShader.shaderName, false);
                } else if (layerShader.type == 8) {
                    List<BlendImage> blendImages = viewEffect.getMultiLutBlendImages();
                    if (blendImages != null && blendImages.size() >= 2) {
                        cameraView.setEffectResources(layerShader.shaderName, blendImages.get(0).getImagePath(), blendImages.get(1).getImagePath()); // 使用resource
                    }
                }
            }
        }
        // The video bean's own layer shader is applied after the nested one, so where both call
        // the same CameraView setter, this call comes last.
        LayerShader layerShader = videoEffect.layerShader;
        if (layerShader != null) {
            if (layerShader.type == 3) {
                cameraView.setIEffectFilter(layerShader.shaderName);
            } else if (layerShader.type == 0) {
                cameraView.setEffectWithFlag(layerShader.shaderName, false);
            } else if (layerShader.type == 8) {
                List<BlendImage> blendImages = videoEffect.getMultiLutBlendImages();
                if (blendImages != null && blendImages.size() >= 2) {
                    cameraView.setEffectResources(layerShader.shaderName, blendImages.get(0).getImagePath(), blendImages.get(1).getImagePath()); // 使用resource
                }
            }
        }

    }

    // 直接切换特效
    private void applySimpleEffect(Effect effect) {
        // Both simple kinds use fileName directly as the shader name: TYPE_IEFFECT goes through
        // setIEffectFilter and TYPE_EFFECT through setEffect.
        if (effect.type == Effect.TYPE_IEFFECT) {
            cameraView.setIEffectFilter(effect.fileName);
        } else {
            cameraView.setEffect(effect.fileName);
        }
    }

    private void applyStarEffect(Effect effect) {
        if (effect == null || effect.starEffect == null) return;
        AdjustCache adjustCache = getEffectCache(effect);
        cameraView.setStarTexture(effect.starEffect.getStarSDPath());

        List<BlendImage> lutBlendImages = effect.starEffect.getLutBlendImages();
        // Star alpha maps opacity percent p to 1 + (100 - p) * 7 / 100, so 100 gives 1, 50 gives
        // 4.5 and 0 gives 8. It is set only when the star effect has a LUT image.
        if (lutBlendImages != null && lutBlendImages.size() > 0) {
            cameraView.setEffectLutTexture(lutBlendImages.get(0).getImagePath());
            // 将不透明强度的 0~100% 映射到 8 ~ 1
            cameraView.setStarAlpha(1.f + (100 - adjustCache.effectTextOpacityProgress) * 7 / 100.f);
            cameraView.setEffectLutOpacity(lutBlendImages.get(0).opacity);
            cameraView.setEffectLutExtraOpacity(adjustCache.effectFilterProgress / 100.f);
        }

        // Size and quantity take the raw slider values, not values scaled to 0..1.
        cameraView.setStarSize(adjustCache.starSizeProgress);
        cameraView.setStarQuantity(adjustCache.starQuantityProgress);
        if (effect.starEffect.hasEffectParam()) {
            // Hazy strength here divides by 100 directly, while the prequel path divides by the
            // seek bar max.
            cameraView.setHazyParams(effect.starEffect.effectParam.getHazyParams(adjustCache.hazyProgress / 100f));
        }

    }

    public void applyKiraEffect(Effect effect) {
        if (effect == null || effect.kiraEffect == null) return;
        AdjustCache adjustCache = getEffectCache(effect);

        // The colour values and the colour flag come from the kira bean and are handed to
        // CameraView together.
        float[] rgbs = effect.kiraEffect.getFloatRGB();
        boolean colour = effect.kiraEffect.isColour();
        // The colour transform is set before enableKira is called, and that order is kept here.
        cameraView.setKiraColor(rgbs, colour);

        cameraView.enableKira();
        // Kira intensity reuses the star quantity value scaled to 0..1; for example, 75 gives
        // 0.75.
        cameraView.setKiraTensity(adjustCache.starQuantityProgress / 100.f);

        List<BlendImage> lutBlendImages = effect.kiraEffect.getLutBlendImages();
        if (lutBlendImages != null && lutBlendImages.size() > 0) {
            cameraView.setEffectLutTexture(lutBlendImages.get(0).getImagePath());
            cameraView.setEffectLutOpacity(lutBlendImages.get(0).opacity);
            // 滤镜强度
            cameraView.setEffectLutExtraOpacity(adjustCache.effectFilterProgress / 100.f);
        }

        if (effect.kiraEffect.hasEffectParam()) {
            if (effect.kiraEffect.effectParam.hazyParams != null) {
                cameraView.setHazyParams(effect.kiraEffect.effectParam.getHazyParams(adjustCache.hazyProgress / 100f));
            }
        }

        // Overlay handling matches the view effect path, except that no beAffected flag is passed
        // on.
        if (effect.kiraEffect.viewEffect != null) {
            if (effect.kiraEffect.viewEffect.haveEffectView()) {
                EffectLayerView fxLayerView = EffectViewFactory.create(rootLayout.getContext(), effect.kiraEffect.viewEffect);
                if (fxLayerView != null) {
                    fxLayerView.applyEffect(effect.kiraEffect.viewEffect, overlayLayer.getWidth(), overlayLayer.getHeight());
                    overlayLayer.addView(fxLayerView, fxLayerView.getMatchParentParams());

                    cameraView.setOverlayView(overlayLayer, overlayLayer.getWidth(), overlayLayer.getHeight());

                    effectLayerView = fxLayerView;
                }
            }
        }
    }

    // //////////////////////////////////////////////////////////////////
    // 静态贴纸与DIY贴纸
    private void applyStickerEffect(Effect effect) {
        // Without a sticker bean it returns at once; for mashup effects the video part still runs
        // afterwards.
        if (effect.stickerEffect == null) return;
        StickerEffect stickerEffect = effect.stickerEffect;

        AdjustCache adjustCache = getEffectCache(effect);
        // The sticker is built from the bean using the effect id.
        FxSticker fxSticker = stickerEffect.generateFxSticker(effect.id);

        // A new sticker view is created on each apply; resetCameraEffect removes the previous one
        // along with the other overlay children.
        FxStickerView stickerView = new FxStickerView(overlayLayer.getContext());
        stickerView.setSticker(fxSticker, overlayLayer.getWidth(), overlayLayer.getHeight());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        overlayLayer.addView(stickerView, layoutParams);
        cameraView.setOverlayView(overlayLayer, overlayLayer.getWidth(), overlayLayer.getHeight());
        // Playback starts 100 ms after the view is added, through the overlay's message queue.
        overlayLayer.postDelayed(() -> playFxSticker(stickerView), 100);

        // 有lut特效
        List<BlendImage> lutBlendImages = stickerEffect.getLutBlendImages();
        if (lutBlendImages != null && lutBlendImages.size() > 0) {
            // The LUT strength uses the cached effect filter percent scaled to 0..1.
            cameraView.setEffectLutTexture(stickerEffect.getLutBlendImages().get(0).getImagePath());
            cameraView.setEffectLutOpacity(lutBlendImages.get(0).opacity);
            cameraView.setEffectLutExtraOpacity(adjustCache.effectFilterProgress / 100.f);
        }
    }

    /**
     * Static so the posted call keeps a reference only to the sticker view.
     */
    private static void playFxSticker(FxStickerView stickerView) {
        stickerView.play();
    }


    // //////////////////////////////////////////////////////////////////
    // 三棱镜
    public void applyPrismEffect(Effect effect) {
        // Prism effects set the prism itself, then texture blend strength, an optional LUT and an
        // optional overlay, all with cached slider values.
        if (effect == null || effect.prismEffect == null) return;
        AdjustCache adjustCache = getEffectCache(effect);
        PrismEffect prismEffect = effect.prismEffect;
        // Texture blend strength follows right after and uses the cached texture opacity percent
        // scaled to 0..1.
        cameraView.setPrismEffect(prismEffect);

        // 纹理混合强度
        cameraView.setPrismTexBlendStrength(adjustCache.effectTextOpacityProgress / 100.f);

        List<BlendImage> lutBlendImages = prismEffect.getLutBlendImages();
        if (lutBlendImages != null && lutBlendImages.size() > 0) {
            cameraView.setEffectLutTexture(prismEffect.getLutBlendImages().get(0).getImagePath());
            cameraView.setEffectLutOpacity(lutBlendImages.get(0).opacity);
            // 滤镜强度
            cameraView.setEffectLutExtraOpacity(adjustCache.effectFilterProgress / 100.f);
        }

        // Overlay handling matches the kira path: no beAffected flag is passed.
        if (effect.prismEffect.viewEffect != null) {
            if (effect.prismEffect.viewEffect.haveEffectView()) {
                EffectLayerView fxLayerView = EffectViewFactory.create(rootLayout.getContext(), effect.prismEffect.viewEffect);
                if (fxLayerView != null) {
                    fxLayerView.applyEffect(effect.prismEffect.viewEffect, overlayLayer.getWidth(), overlayLayer.getHeight());
                    overlayLayer.addView(fxLayerView, fxLayerView.getMatchParentParams());

                    cameraView.setOverlayView(overlayLayer, overlayLayer.getWidth(), overlayLayer.getHeight());

                    effectLayerView = fxLayerView;
                }
            }
        }
    }

    // //////////////////////////////////////////////////////////////////
    // 滤镜相关
    public void showPrevFilterTip() {
        // Same pattern as the effect tips: selectNext on the filter adapter, with a tip when it
        // returns false.
        if (filterAdapter == null || cameraView == null) return;

        if (!filterAdapter.selectNext()) {
            ToastUtils.showShortToast(activity.getString(R.string.switched_last_tip));
        }
    }

    public void showNextFilterTip() {
        if (filterAdapter == null || cameraView == null) return;
        if (!filterAdapter.selectPrevious()) {
            ToastUtils.showShortToast(activity.getString(R.string.switched_first_tip));
        }
    }

    private void initFilterList() {
        // Sets up the horizontal filter strip the same way as the effect strip.
        filterAdapter = new FilterAdapter();

        filtersRecycler = rootLayout.findViewById(R.id.rv_filters_list);
        filtersRecycler.setLayoutManager(new SmoothLinearLayoutManager(rootLayout.getContext(), LinearLayoutManager.HORIZONTAL, false));
        filtersRecycler.setHasFixedSize(true);
        ((SimpleItemAnimator) filtersRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        filtersRecycler.setAdapter(filterAdapter);

        // loadFilterList runs on a background thread but only posts setFilters, so the
        // remote-config read in setFilters happens on the UI thread.
        ThreadUtil.runBackground(this::loadFilterList);

        filterAdapter.setOnFilterClickListener(this::onFilterClicked);
        filterAdapter.setGroupChangeListener(this::scrollFilterTo);
    }

    private void loadFilterList() {
        filtersRecycler.post(this::setFilters);
    }

    private void setFilters() {
        filterAdapter.setFilters(RemoteConfigManager.getInstance().getFilters(0));
    }

    private void onFilterClicked(int newFilterIndex, Filter newFilter) {
        filtersRecycler.scrollToCenter(newFilterIndex);

        if (newFilter == null) {
            // The none entry clears the LUT texture; any strength saved in adjustCaches is kept
            // for the next time the filter is picked.
            cameraView.setLutTexture(null);
            currentFilter = null;
            return;
        }

        // 如果不是vip锁住, 或者vip锁住的但是pro用户, 正常选中
        if (newFilter.free || PurchaseManager.isVip) {
            // A repeat tap opens the filter adjust panel instead of re-applying the filter.
            if (currentFilter == newFilter) {
                // 当前滤镜第二次选择, 然后弹出修图二级菜单
                showFilterAdjust(true);
                return;
            }
            currentFilter = newFilter;
            // Cached strength keyed by lutImage, or the filter default; a cached 80 gives LUT
            // progress 0.8.
            AdjustCache cache = getFilterCache(newFilter);

            cameraView.setLutTexture(newFilter.getLutImageSDPath());
            cameraView.setLutProgress(cache.filterProgress / 100f);
            AnalyticsHelper.logEventWithParam("资源中心", String.format("照相机_滤镜_%s_点击", newFilter.showName));
            if (newFilter.tag.equals("Trending")) {
                AnalyticsHelper.logEventWithParam("资源中心", String.format("camera_filters_T_press_%s", newFilter.showName));
            }
        } else {
            // Same lock handling as effects: the VIP screen opens with argument 2 and the adapter
            // restores its previous choice.
            VipActivity.start(activity, 2);
            filterAdapter.restorePrevious();
            AnalyticsHelper.logEvent("内购_照相机滤镜进入");
        }
    }

    private void scrollFilterTo(int index) {
        filtersRecycler.scrollToPositionSmooth(index);
    }

    // //////////////////////////////////////////////////////////////////

    public void showFilterPanel() {
        // Inflates on first use, then hides the filter list and expands the effect list from 0 to
        // slideDistance; showEffectPanel does the reverse.
        ensureInflated();
        filtersRecycler.setVisibility(View.GONE);
        AnimUtils.expand(effectsRecycler, ScreenUtils.dp2px(0.0F), slideDistance);
    }

    public void showEffectPanel() {
        ensureInflated();
        effectsRecycler.setVisibility(View.GONE);
        AnimUtils.expand(filtersRecycler, ScreenUtils.dp2px(0.0F), slideDistance);
    }

    /**
     * Collapses whichever list is shown, checking effects first, so at most one collapses per
     * call. GONE is set only when the collapse ends, so the list keeps its space until then.
     */
    public void hidePanel() {
        // 隐藏特效面板
        if (effectsRecycler != null && effectsRecycler.isShown()) {
            AnimUtils.collapseWithListener(effectsRecycler, slideDistance, ScreenUtils.dp2px(0.0F), new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    effectsRecycler.setVisibility(View.GONE);
                }
            });
        }

        // 隐藏滤镜面板
        else if (filtersRecycler != null && filtersRecycler.isShown()) {
            AnimUtils.collapseWithListener(filtersRecycler, slideDistance, ScreenUtils.dp2px(0.0F), new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    filtersRecycler.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Fully rebinds both strips; an adapter that does not exist yet is skipped.
     */
    public void notifyAdaptersChanged() {
        if (filterAdapter != null) {
            filterAdapter.notifyDataSetChanged();
        }
        if (effectAdapter != null) {
            effectAdapter.notifyDataSetChanged();
        }
    }

    // //////////////////////////////////////////////////////////////////
    // 特效的调节相关

    private void initFilterSeekBar() {
        filterSeekBar.setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Updates the working value, the label and the camera live; the cache is written
                // only on Done.
                filterProgress = progress;

                filterProgressText.setText("" + progress);
                cameraView.setLutProgress(progress / 100f);
            }
        });
        // Syncs the bar with the working value once the listener is in place.
        filterSeekBar.setProgress(filterProgress);
    }

    /**
     * The cancel button is shared by the filter and effect panels; panelMode picks the branch.
     */
    private void initEffectCancel() {
        //返回按钮
        adjustCancelButton.setOnClickListener((v) -> onCancelClick(v));
    }

    /**
     * Cancel reloads the cache into the sliders, and the listeners push those values back to the
     * camera, undoing live changes made since the panel opened.
     */
    private void onCancelClick(View view) {
        if (panelMode == 0) {
            showFilterAdjust(false);// 恢复到滤镜选择的时候状态
            restoreFilterProgress(currentFilter);// 但是内部选择不变
        } else if (panelMode == 1) {
            // Restoring happens before the panels are hidden, and each listener uses
            // currentEffect's type to choose which camera setter to call.
            restoreEffectProgress(currentEffect);
            setStarAdjustVisibility(null, false);
            showVideoAdjust(null, false);
            showBlendAdjust(null, false);
            showStickerAdjust(null, false);
            setKiraAdjustVisibility(null, false);
            setPrismAdjustVisibility(null, false);
        }
    }

    private void initDoneButton() {
        // The done button is shared the same way; panelMode picks what gets saved.
        adjustDoneButton.setOnClickListener((v) -> onDoneClick(v));
    }

    /**
     * Done keeps the live values and stores them: the filter branch saves filterProgress, and the
     * effect branch hides all panels, then saves the five working effect values.
     */
    private void onDoneClick(View view) {
        // 恢复到滤镜选择的时候状态
        if (panelMode == 0) {
            // 特效和调节都不变
            showFilterAdjust(false);
            // 保存当前调节过滤镜的强度
            saveFilterAdjust(currentFilter);
        } else if (panelMode == 1) {
            // Each hide call also starts an effect-strip expand and shows the bottom controls, so
            // these run several times in a row.
            setStarAdjustVisibility(null, false);
            showVideoAdjust(null, false);
            showBlendAdjust(null, false);
            showStickerAdjust(null, false);
            setKiraAdjustVisibility(null, false);
            setPrismAdjustVisibility(null, false);

            saveEffectAdjust(currentEffect);
        }
    }

    /**
     * Copies all five working values, including ones the effect has no slider for, so a later
     * restore sets those sliders too. An existing entry is updated in place.
     */
    private void saveEffectAdjust(Effect effect) {
        if (effect == null) return;
        if (adjustCaches == null) {
            adjustCaches = new HashMap<>();
        }
        AdjustCache adjustCache = adjustCaches.get(effect.fileName);
        if (adjustCache == null) {
            adjustCache = new AdjustCache();
        }
        {
            adjustCache.effectTextOpacityProgress = textureOpacityProgress;
            adjustCache.effectFilterProgress = effectFilterProgress;
            adjustCache.starSizeProgress = starSizeProgress;
            adjustCache.starQuantityProgress = starQuantityProgress;
            adjustCache.hazyProgress = hazyProgress;
            adjustCaches.put(effect.fileName, adjustCache);
        }
    }

    /**
     * Never returns null: without a saved entry it returns AdjustCache.getEffectAdjustCache().
     * When an entry exists, the stored object itself is returned, so changing it changes the
     * cache.
     */
    public AdjustCache getEffectCache(Effect effect) {
        if (effect == null || adjustCaches == null) return AdjustCache.getEffectAdjustCache();

        AdjustCache adjustCache = adjustCaches.get(effect.fileName);
        if (adjustCache == null) {
            adjustCache = AdjustCache.getEffectAdjustCache();
        }

        return adjustCache;
    }

    /**
     * Only filterProgress is written; the other fields of an existing entry keep their values.
     */
    private void saveFilterAdjust(Filter filter) {
        if (filter == null) return;
        if (adjustCaches == null) {
            adjustCaches = new HashMap<>();
        }
        AdjustCache adjustCache = adjustCaches.get(filter.lutImage);
        if (adjustCache == null) {
            adjustCache = new AdjustCache();
        }
        {
            adjustCache.filterProgress = filterProgress;
            adjustCaches.put(filter.lutImage, adjustCache);
        }
    }

    /**
     * Never returns null: without a saved entry it returns AdjustCache.getFilterAdjustCache().
     */
    public AdjustCache getFilterCache(Filter filter) {
        if (filter == null || adjustCaches == null) return AdjustCache.getFilterAdjustCache();
        AdjustCache adjustCache = adjustCaches.get(filter.lutImage);
        if (adjustCache == null) {
            adjustCache = AdjustCache.getFilterAdjustCache();
        }

        return adjustCache;
    }

    /**
     * Toggles the filter adjust panel and hides the effect slider group either way. On show it
     * hides the filter list, restores the cached strength and sets panelMode 0; on hide it expands
     * the filter list again.
     */
    private void showFilterAdjust(boolean show) {
        adjustLayer.setVisibility(show ? View.VISIBLE : View.GONE);

        filterAdjustLayer.setVisibility(show ? View.VISIBLE : View.GONE);
        adjustEffectLayout.setVisibility(View.GONE);

        // Bottom controls are hidden while any adjust panel is open and shown again when it
        // closes.
        activity.setBottomControlsVisible(!show);

        if (show) {
            filtersRecycler.setVisibility(View.GONE);
            restoreFilterProgress(currentFilter);

            panelMode = 0;// 滤镜调节界面
            AnalyticsHelper.logEvent("照相机_滤镜调节");
        } else {
            AnimUtils.expand(filtersRecycler, ScreenUtils.dp2px(0.0F), slideDistance);
        }
    }

    /**
     * With show true, effect and its viewEffect must be non-null. With show false the effect is
     * not read, which is why Cancel and Done pass null.
     */
    public void showBlendAdjust(Effect effect, boolean show) {
        if (show) {
            textureOpacityLayer.setVisibility(effect.viewEffect.hasAdjustBlendImages() ? View.VISIBLE : View.GONE);
            effectFilterLayer.setVisibility(effect.viewEffect.hasAdjustLutBlendImages() ? View.VISIBLE : View.GONE);
            adjustLayer.setVisibility(View.VISIBLE);
            adjustEffectLayout.setVisibility(View.VISIBLE);

            starQuantityLayer.setVisibility(View.GONE);
            starSizeLayer.setVisibility(View.GONE);
            hazyLayer.setVisibility(View.GONE);
            effectsRecycler.setVisibility(View.GONE);

            activity.setBottomControlsVisible(!show);
        } else {
            adjustLayer.setVisibility(View.GONE);
            adjustEffectLayout.setVisibility(View.GONE);
            effectsRecycler.setVisibility(View.VISIBLE);
            AnimUtils.expand(effectsRecycler, ScreenUtils.dp2px(0.0F), slideDistance);

            activity.setBottomControlsVisible(!show);
        }
    }

    // video特效包的混合特效 允许调节纹理叠加强度
    public void showVideoAdjust(Effect effect, boolean show) {
        // The texture row follows videoEffect.canAdjust and the LUT row follows
        // hasAdjustLutBlendImages; with show true, effect.videoEffect is dereferenced.
        if (show) {
            textureOpacityLayer.setVisibility(effect.videoEffect.canAdjust ? View.VISIBLE : View.GONE);
            effectFilterLayer.setVisibility(effect.videoEffect.hasAdjustLutBlendImages() ? View.VISIBLE : View.GONE);

            starQuantityLayer.setVisibility(View.GONE);
            starSizeLayer.setVisibility(View.GONE);
            hazyLayer.setVisibility(View.GONE);

            adjustLayer.setVisibility(View.VISIBLE);
            effectsRecycler.setVisibility(View.GONE);
            adjustEffectLayout.setVisibility(View.VISIBLE);

            activity.setBottomControlsVisible(!show);
        } else {
            adjustLayer.setVisibility(View.GONE);
            adjustEffectLayout.setVisibility(View.GONE);
            AnimUtils.expand(effectsRecycler, ScreenUtils.dp2px(0.0F), slideDistance);

            activity.setBottomControlsVisible(!show);
        }
    }

    /**
     * With show true and a null effect it takes the hide branch; only the LUT row can appear,
     * depending on the sticker's LUT images.
     */
    public void showStickerAdjust(Effect effect, boolean show) {
        if (show && effect != null) {
            textureOpacityLayer.setVisibility(View.GONE);
            effectFilterLayer.setVisibility(effect.stickerEffect.hasLutBlendImages() ? View.VISIBLE : View.GONE);

            adjustLayer.setVisibility(View.VISIBLE);
            adjustEffectLayout.setVisibility(View.VISIBLE);

            starQuantityLayer.setVisibility(View.GONE);
            starSizeLayer.setVisibility(View.GONE);
            hazyLayer.setVisibility(View.GONE);
            effectsRecycler.setVisibility(View.GONE);

            activity.setBottomControlsVisible(!show);
        } else {
            adjustLayer.setVisibility(View.GONE);
            adjustEffectLayout.setVisibility(View.GONE);

            effectsRecycler.setVisibility(View.VISIBLE);
            AnimUtils.expand(effectsRecycler, ScreenUtils.dp2px(0.0F), slideDistance);

            activity.setBottomControlsVisible(!show);
        }
    }

    // 进入调节界面之后恢复 强度进度
    public void restoreFilterProgress(Filter filter) {
        // Sets the bar only; its listener pushes the strength to the camera when the value
        // changes.
        AdjustCache adjustCache = getFilterCache(filter);
        filterSeekBar.setProgress(adjustCache.filterProgress);
    }

    /**
     * Sets all five effect sliders from the cache whatever the effect type. Each changed bar fires
     * its listener, which routes by currentEffect's type.
     */
    public void restoreEffectProgress(Effect effect) {
        AdjustCache adjustCache = getEffectCache(effect);
        textureOpacitySeekBar.setProgress(adjustCache.effectTextOpacityProgress);
        effectFilterSeekBar.setProgress(adjustCache.effectFilterProgress);

        starSizeSeekBar.setProgress(adjustCache.starSizeProgress);
        starQuantitySeekBar.setProgress(adjustCache.starQuantityProgress);

        hazySeekBar.setProgress(adjustCache.hazyProgress);
    }

    // //////////////////////////////////////////////////////////////////
    // 各种特效的调节面板
    private void setStarAdjustVisibility(Effect effect, boolean show) {
        // Star panels always show the texture opacity, quantity and size rows. The LUT row appears
        // only with canAdjustLut and the hazy row only with hasHazyParam; hiding passes null, so
        // both of those turn GONE.
        int visibility = show ? View.VISIBLE : View.GONE;

        adjustLayer.setVisibility(visibility);
        adjustEffectLayout.setVisibility(visibility);

        // 有滤镜才能调节滤镜
        int lutVisibility = (effect != null && effect.starEffect != null
                && effect.starEffect.canAdjustLut()) ? visibility : View.GONE;
        effectFilterLayer.setVisibility(lutVisibility);
        textureOpacityLayer.setVisibility(visibility);

        starQuantityLayer.setVisibility(visibility);
        starSizeLayer.setVisibility(visibility);
        // 星星雾化
        int hazyVisibility = (effect == null || effect.starEffect == null || !effect.starEffect.hasHazyParam()) ? View.GONE : visibility;
        hazyLayer.setVisibility(hazyVisibility);

        filterAdjustLayer.setVisibility(View.GONE);
        activity.setBottomControlsVisible(!show);

        if (show) {
            effectsRecycler.setVisibility(View.GONE);
        } else {
            AnimUtils.expand(effectsRecycler, ScreenUtils.dp2px(0.0F), slideDistance);
        }
    }

    /**
     * Kira uses the quantity row as its intensity slider; the texture and size rows stay hidden.
     */
    private void setKiraAdjustVisibility(Effect effect, boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;

        adjustLayer.setVisibility(visibility);
        adjustEffectLayout.setVisibility(visibility);

        // 有滤镜才能调节滤镜
        int lutVisibility = (effect != null && effect.kiraEffect != null
                && effect.kiraEffect.canAdjustLut()) ? visibility : View.GONE;
        effectFilterLayer.setVisibility(lutVisibility);
        textureOpacityLayer.setVisibility(View.GONE);

        starQuantityLayer.setVisibility(visibility);
        starSizeLayer.setVisibility(View.GONE);
        // 星星雾化
        int hazyVisibility = (effect == null || effect.kiraEffect == null || !effect.kiraEffect.hasHazyParam()) ? View.GONE : visibility;
        hazyLayer.setVisibility(hazyVisibility);

        filterAdjustLayer.setVisibility(View.GONE);
        activity.setBottomControlsVisible(!show);

        if (show) {
            effectsRecycler.setVisibility(View.GONE);
        } else {
            AnimUtils.expand(effectsRecycler, ScreenUtils.dp2px(0.0F), slideDistance);
        }
    }

    /**
     * The texture row appears only when the prism has a video, and the LUT row only when
     * canAdjustLut is true.
     */
    private void setPrismAdjustVisibility(Effect effect, boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;

        adjustLayer.setVisibility(visibility);
        adjustEffectLayout.setVisibility(visibility);

        // 有滤镜才能调节滤镜
        int lutVisibility = (effect != null && effect.prismEffect != null
                && effect.prismEffect.canAdjustLut()) ? visibility : View.GONE;
        effectFilterLayer.setVisibility(lutVisibility);

        // 有视频的才可调节
        int videoVisibility = (effect != null && effect.prismEffect != null
                && effect.prismEffect.isExistVideo()) ? visibility : View.GONE;
        textureOpacityLayer.setVisibility(videoVisibility);

        starQuantityLayer.setVisibility(View.GONE);
        starSizeLayer.setVisibility(View.GONE);
        // 星星雾化
        hazyLayer.setVisibility(View.GONE);

        filterAdjustLayer.setVisibility(View.GONE);
        activity.setBottomControlsVisible(!show);

        if (show) {
            effectsRecycler.setVisibility(View.GONE);
        } else {
            AnimUtils.expand(effectsRecycler, ScreenUtils.dp2px(0.0F), slideDistance);
        }
    }


    /**
     * Shows the adjust container with every slider row hidden.
     */
    private void setSpecialAdjustVisibility(Effect effect, boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;

        adjustLayer.setVisibility(visibility);
        adjustEffectLayout.setVisibility(visibility);

        int lutVisibility = View.GONE;
        effectFilterLayer.setVisibility(lutVisibility);

        int videoVisibility = View.GONE;
        textureOpacityLayer.setVisibility(videoVisibility);

        starQuantityLayer.setVisibility(View.GONE);
        starSizeLayer.setVisibility(View.GONE);
        // 星星雾化
        hazyLayer.setVisibility(View.GONE);

        filterAdjustLayer.setVisibility(View.GONE);
        activity.setBottomControlsVisible(!show);

        if (show) {
            effectsRecycler.setVisibility(View.GONE);
        } else {
            AnimUtils.expand(effectsRecycler, ScreenUtils.dp2px(0.0F), slideDistance);
        }
    }


    /**
     * Each effect slider listener updates its working field and label, then pushes the value to
     * the camera according to the current effect.
     */
    private void initEffectSeekBars() {
        effectFilterSeekBar.setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                effectFilterProgress = progress;
                effectFilterProgressText.setText("" + progress);
                // LUT strength applies to every effect type, scaled to 0..1.
                cameraView.setEffectLutExtraOpacity(progress / 100.f);
            }
        });
        // Starts at 100; if the bar was at a different value, this fires the listener and sets LUT
        // extra opacity 1.
        effectFilterSeekBar.setProgress(100);

        textureOpacitySeekBar.setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textureOpacityProgress = progress;
                textureOpacityProgressText.setText("" + progress);

                // One texture slider serves four kinds, so the call is chosen by the current
                // effect's type; other types only update the label and the working value.
                if (currentEffect != null && currentEffect.type == Effect.TYPE_STAR) {
                    // 将不透明强度的 0~100% 映射到 8 ~ 1
                    cameraView.setStarAlpha(1.f + (100 - progress) * 7 / 100.f);
                } else if (currentEffect != null && currentEffect.type == Effect.TYPE_IMG) {
                    // blend 特效的纹理混合强度
                    cameraView.setBlendImagesExtraOpacity(progress / 100.f);
                } else if (currentEffect != null && (currentEffect.type == Effect.TYPE_VIDEO || currentEffect.type == Effect.TYPE_MASHUP_S_V)) {
                    // video 特效的纹理混合强度
                    cameraView.setEffectVideoExtraOpacity(progress / 100.f);
                } else if (currentEffect != null && currentEffect.type == Effect.TYPE_PRISM) {
                    // 三棱镜的纹理混合强度
                    cameraView.setPrismTexBlendStrength(progress / 100.f);
                }
            }
        });
        // Starts at 100, which for a star effect gives alpha 1 through the mapping above.
        textureOpacitySeekBar.setProgress(100);

        starSizeSeekBar.setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                starSizeProgress = progress;
                starSizeProgressText.setText("" + progress);
                // Star size takes the raw value, matching applyStarEffect.
                cameraView.setStarSize(progress);
            }
        });
        starSizeSeekBar.setProgress(starSizeProgress);
        starQuantitySeekBar.setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                starQuantityProgress = progress;
                starQuantityProgressText.setText("" + progress);
                // Star quantity for star effects, intensity over 100 for kira effects; other types
                // only update the label and the working value.
                if (currentEffect != null && currentEffect.type == Effect.TYPE_STAR) {
                    cameraView.setStarQuantity(progress);
                } else if (currentEffect != null && currentEffect.type == Effect.TYPE_KIRA) {
                    cameraView.setKiraTensity(progress / 100f);
                }
            }
        });
        starQuantitySeekBar.setProgress(starQuantityProgress);
        hazySeekBar.setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                hazyProgress = progress;
                hazyProgressText.setText("" + progress);

                // Any effect that reports hazy params receives them, scaled to 0..1.
                if (currentEffect != null && currentEffect.hasHazyParams()) {
                    cameraView.setHazyParams(currentEffect.getHazyParams(progress / 100f));
                }
            }
        });
        // Starts at 100, the full-strength hazy value.
        hazySeekBar.setProgress(100);
    }

    // //////////////////////////////////////////////////////////////////

    public Effect getCurrentEffect() {
        return currentEffect;
    }

    public Filter getCurrentFilter() {
        return currentFilter;
    }

    public void release() {

    }

    /**
     * Base listener with empty start and stop tracking callbacks, so the anonymous listeners above
     * implement only onProgressChanged.
     */
    public static abstract class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
