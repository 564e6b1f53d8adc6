/*
 * Runs the edit screen's bottom list of effects and filters and the slider panels that tune them,
 * turning each choice into calls on an EffectRenderTarget plus overlay views placed in the shared
 * overLayerPanel. A tap on a list row goes through onEffectItemClicked or onFilterItemClicked,
 * which gate paid items, track the current selection and call applyEffect or applyFilter; tapping
 * the already selected row opens its adjust panel instead. Slider values live in progress fields
 * and are pushed live to effectRenderer. On Done they are stored in adjustCaches, keyed by effect
 * file name or filter LUT name, and every apply method reads them back through getEffectCache or
 * getFilterCache. The host must assign mediaInfo and effectRenderer before anything is applied,
 * and playback callbacks keep sticker and layer overlays in step with the video position on the UI
 * thread.
 */
package com.prilaren.indie.activity.panel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prilaren.indie.activity.EditActivity;
import com.prilaren.indie.activity.VipActivity;
import com.prilaren.indie.adapter.EffectAdapter;
import com.prilaren.indie.adapter.FilterAdapter;
import com.prilaren.indie.bean.AdjustCache;
import com.prilaren.indie.bean.BlendImage;
import com.prilaren.indie.bean.Effect;
import com.prilaren.indie.bean.Filter;
import com.prilaren.indie.bean.LayerShader;
import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.bean.PrequelEffect;
import com.prilaren.indie.bean.PrismEffect;
import com.prilaren.indie.bean.StickerEffect;
import com.prilaren.indie.bean.VideoEffect;
import com.prilaren.indie.bean.ViewEffect;
import com.prilaren.indie.config.AnalyticsHelper;
import com.prilaren.indie.config.PurchaseManager;
import com.prilaren.indie.config.RemoteConfigManager;
import com.prilaren.indie.media.MediaType;
import com.prilaren.indie.media.effectview.EffectLayerView;
import com.prilaren.indie.media.effectview.EffectViewFactory;
import com.prilaren.indie.media.fxsticker.FxSticker;
import com.prilaren.indie.media.fxsticker.FxStickerView;
import com.prilaren.indie.media.render.EffectRenderTarget;
import com.prilaren.indie.media.render.EffectRenderer;
import com.prilaren.indie.media.shader.adjust.LutFilter;
import com.prilaren.indie.util.AnimUtils;
import com.prilaren.indie.util.ScreenUtils;
import com.prilaren.indie.util.ToastUtils;
import com.prilaren.indie.view.SmartRecyclerView;
import com.prilaren.indie.view.SmoothLinearLayoutManager;
import com.prilaren.indie.view.WatermarkView;
import com.prilaren.utils.ThreadUtil;
import com.ryzenrise.indie.cn.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Built once per edit screen with the activity and the root layout whose children hold every bound
 * view; all state below belongs to that one screen.
 */
public class EditListPanel {

    /**
     * Height in pixels to which listPanel is expanded and from which it collapses; the 135 dp
     * conversion runs once, when the class is loaded.
     */
    private static final int SLIDE_DISTANCE = ScreenUtils.dp2px(135);

    @BindView(R.id.seekbar_filter)
    SeekBar filterProSeekBar;
    @BindView(R.id.rl_filter_adjust)
    RelativeLayout filterAdjustPanel;
    @BindView(R.id.tv_progress_filter)
    TextView progressTv;
    @BindView(R.id.cl_list)
    ConstraintLayout listPanel;
    @BindView(R.id.tv_list_title)
    TextView titleTv;
    @BindView(R.id.rv_effects_list)
    SmartRecyclerView listRv;

    /**
     * Both adapters share the single listRv; whichever show method ran last decides which one is
     * attached.
     */
    private EffectAdapter effectAdapter;
    private FilterAdapter filterAdapter;

    /**
     * Last value reported by the filter slider, kept in step by its listener; saveFilterAdjust
     * copies it into the cache on Done.
     */
    private int filterProgress;
    /**
     * Null means no filter; the code compares selections by reference, so a second tap on the same
     * row is detected by identity.
     */
    public Filter selectedFilter;
    /**
     * Snapshot taken when the filter list opens, so clickCancel can roll back to the selection
     * that was active before browsing.
     */
    private Filter filterBackup;

    /**
     * Null means no effect; the slider listeners read its type to decide which renderer call a
     * slider change maps to.
     */
    public Effect selectedEffect;
    /**
     * Snapshot taken in showEffectList and restored by clickCancel, mirroring filterBackup.
     */
    private Effect effectBackup;

    /**
     * Set to 10 by showFilterList and 11 by showEffectList; clickCancel branches on it. It starts
     * at 0, so a cancel before any list was shown rolls back nothing.
     */
    private int listMode;

    private EditActivity activity;
    private RelativeLayout rootView;

    @BindView(R.id.rl_overlayer)
    RelativeLayout overLayerPanel;
    /**
     * Most recent overlay views, used only for playback sync; clearEffectLayer nulls both so sync
     * skips them until a new effect provides replacements.
     */
    private EffectLayerView effectLayerView;
    private FxStickerView fxStickerView;

    /**
     * Assigned by the host after construction. The slider listeners skip it while null, but
     * clearEffectLayer, clearFilter and the item click paths call it directly, so it must be set
     * before the lists are used.
     */
    public EffectRenderer effectRenderer;

    @BindView(R.id.rl_adjust)
    RelativeLayout adjustPanel;
    @BindView(R.id.ll_adjust_effect)
    LinearLayout effectAdjustPanel;
    @BindView(R.id.iv_adjust_cancel)
    ImageView adjustCancelIv;
    @BindView(R.id.iv_adjust_done)
    ImageView adjustDoneIv;
    /**
     * effect特效名/filter滤镜名
     */
    private Map<String, AdjustCache> adjustCaches;
    /**
     * Chooses what the adjust Cancel and Done buttons act on: setAdjustVisible(true) sets 0 for
     * the filter slider and showAdjustPanel sets 1 for effect sliders. It starts at 0.
     */
    private int adjustMode;//0: filter, 1: effect

    @BindView(R.id.rl_adjust_texture_opacity)
    RelativeLayout effectTextureOpacityRl;
    @BindView(R.id.seekbar_texture_opacity)
    SeekBar effectTextureOpacitySeekBar;
    @BindView(R.id.tv_progress_texture_opacity)
    TextView effectTextureOpacityTv;
    /**
     * This and the other effect progress fields mirror their sliders' current values;
     * saveEffectAdjust copies all five into the cache together.
     */
    private int effectTextureOpacityProgress;

    @BindView(R.id.rl_adjust_effect_filter)
    RelativeLayout effectFilterRl;
    @BindView(R.id.seekbar_effect_filter)
    SeekBar effectFilterSeekBar;
    @BindView(R.id.tv_progress_effect_filter)
    TextView effectFilterTv;
    private int effectFilterProgress;

    @BindView(R.id.rl_adjust_star_size)
    RelativeLayout starSizeRl;
    @BindView(R.id.seekbar_star_size)
    SeekBar starSizeSeekBar;
    @BindView(R.id.tv_progress_star_size)
    TextView starSizeTv;
    private int starSizeProgress;

    @BindView(R.id.rl_adjust_star_quantity)
    RelativeLayout starQuantityRl;
    @BindView(R.id.seekbar_star_quantity)
    SeekBar starQuantitySeekBar;
    @BindView(R.id.tv_progress_star_quantity)
    TextView starQuantityTv;
    private int starQuantityProgress;

    @BindView(R.id.rl_adjust_hazy)
    RelativeLayout hazyAdjustRl;
    @BindView(R.id.seekbar_hazy)
    SeekBar hazySeekBar;
    @BindView(R.id.tv_progress_hazy)
    TextView hazyProgressTv;
    private int hazyProgress;

    @BindView(R.id.rl_adjust_effect_video_time)
    RelativeLayout effectVideoTimeAdjustRl;

    @BindView(R.id.seekbar_effect_video_time)
    SeekBar effectVideoTimeSeekBar;

    @BindView(R.id.tv_progress_effect_video_time)
    TextView effectVideoTimeTv;


    /**
     * Must be assigned before any effect is applied or playback sync runs, because its mediaType
     * is read without a null check to choose between image and video handling.
     */
    public MediaInfo mediaInfo;
    public WatermarkView watermarkView;

    /**
     * ButterKnife must bind the views before init, since every init step touches bound views.
     */
    public EditListPanel(EditActivity activity, RelativeLayout rootView) {
        this.activity = activity;
        this.rootView = rootView;
        ButterKnife.bind(this, rootView);
        init();
    }

    /**
     * Order matters: the adapters are created first because the listener setup calls methods on
     * them. The slider setup runs last; its setProgress calls fire the listeners, which at that
     * point only fill the progress fields and labels, because effectRenderer is still null.
     */
    private void init() {
        initRecyclerViews();
        initEffectListeners();
        initFilterListeners();
        initFilterSeekBar();
        initEffectSeekBars();
    }

    private void initRecyclerViews() {
        // Horizontal list, not reversed; the custom manager supplies the scrollToCenter and
        // scrollToStart used by the click and group listeners.
        listRv.setLayoutManager(new SmoothLinearLayoutManager(
                rootView.getContext(),
                RecyclerView.HORIZONTAL,
                false)
        );
        listRv.setHasFixedSize(true);
        ((SimpleItemAnimator) listRv.getItemAnimator()).setSupportsChangeAnimations(false);


        effectAdapter = new EffectAdapter();
        // Both lists are filled once from RemoteConfigManager; refreshAdapters only rebinds them
        // and does not reload the data.
        effectAdapter.setEffects(RemoteConfigManager.getInstance().getEffects());
        filterAdapter = new FilterAdapter();
        filterAdapter.setFilters(RemoteConfigManager.getInstance().getFilters(1));
    }

    /**
     * The backup is taken before anything changes, so Cancel can return to the selection that was
     * active when the list opened.
     */
    public void showEffectList() {
        effectBackup = selectedEffect;
        AnimUtils.expand(listPanel, ScreenUtils.dp2px(0), SLIDE_DISTANCE);
        listRv.setAdapter(effectAdapter);
        titleTv.setText(activity.getString(R.string.effects));
        effectAdapter.setSelectedEffect(selectedEffect);
        // Asks to bring a row three places before the selection into view, so the selection is not
        // pinned at the edge; for example, a selection at 10 requests position 7.
        listRv.scrollToPosition(effectAdapter.getSelectedPosition() - 3);
        listMode = 11;
        AnalyticsHelper.logEvent("功能完成_特效进入");
    }

    /**
     * Filter counterpart of showEffectList: it takes the backup, swaps in filterAdapter and marks
     * listMode 10.
     */
    public void showFilterList() {
        filterBackup = selectedFilter;
        AnimUtils.expand(listPanel, ScreenUtils.dp2px(0), SLIDE_DISTANCE);
        listRv.setAdapter(filterAdapter);
        titleTv.setText(activity.getString(R.string.filters));
        filterAdapter.setSelectedFilter(selectedFilter);
        listRv.scrollToPosition(filterAdapter.getSelectedPosition() - 3);
        listMode = 10;
        AnalyticsHelper.logEvent("功能完成_滤镜进入");
    }

    /**
     * The panel is set to GONE only when the collapse animation ends, so it stays visible while it
     * shrinks.
     */
    public void hideList() {
        AnimUtils.collapseWithListener(listPanel, SLIDE_DISTANCE, 0,
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        listPanel.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Playback reports arrive through this method and are posted to the UI thread, because syncing
     * touches views.
     */
    public void onPlaybackProgress(long value, long duration, long rangeStart, long rangeEnd) {
        ThreadUtil.runOnUiThread(() -> {
            syncOverlayTime(value, rangeStart);
        });
    }
    /**
     * Loops the sticker over its own length, measured from the start of the playback range. For
     * example, with rangeStart 2,000,000, currentTime 7,500,000 and a sticker duration of
     * 3,000,000, the elapsed 5,500,000 % 3,000,000 gives 2,500,000. Images skip this because their
     * sticker is static. The layer view is refreshed in every case.
     */
    private void syncOverlayTime(long currentTime, long rangeStart) {
        if (mediaInfo.mediaType != MediaType.IMAGE && fxStickerView != null) {
            long duration = fxStickerView.getDurationUs();
            long overlayTime = (currentTime - rangeStart) % duration;
            fxStickerView.setCurrentTime(overlayTime);
        }
        if (effectLayerView != null) {
            effectLayerView.refresh();
        }
    }

    /**
     * Same behaviour as onPlaybackProgress, for the host's second playback callback.
     */
    public void onPlaybackTick(long value, long duration, long rangeStart, long rangeEnd) {
        ThreadUtil.runOnUiThread(() -> {
            syncOverlayTimeOffset(value, rangeStart);
        });
    }
    /**
     * Identical computation to syncOverlayTime: it wraps the range-relative time by the sticker
     * duration, then refreshes the layer view.
     */
    private void syncOverlayTimeOffset(long currentTime, long rangeStart) {
        if (mediaInfo.mediaType != MediaType.IMAGE && fxStickerView != null) {
            long duration = fxStickerView.getDurationUs();
            long overlayTime = (currentTime - rangeStart) % duration;
            fxStickerView.setCurrentTime(overlayTime);
        }
        if (effectLayerView != null) {
            effectLayerView.refresh();
        }
    }

    //=======================================================================================
    //                ************** effect specific ***************
    //=======================================================================================
    private void initEffectListeners() {
        // Row taps and group changes from the effect adapter are routed here; a group change
        // scrolls the chosen group's first row to the list start.
        effectAdapter.setOnItemSelectedListener((pos, effect) -> {
            onEffectItemClicked(pos, effect);
        });
        effectAdapter.setGroupChangeListener(pos -> scrollEffectList(pos));
    }
    /**
     * Handles four cases in order: a null effect (the "none" row) clears everything; a locked paid
     * effect opens the purchase screen; a repeat tap on the current effect opens its adjust panel;
     * any other effect replaces the current one. Analytics events are logged only after the render
     * state has changed.
     */
    private void onEffectItemClicked(int pos, Effect effect) {
        listRv.scrollToCenter(pos);
        if (effect == null) {
            clearEffectLayer();
            selectedEffect = null;
            AnalyticsHelper.logEventWithParam("资源中心",
                    String.format("编辑主页_%s_旧特效_none",
                            mediaInfo.mediaType == MediaType.VIDEO ? "video" : "photo"));
            return;
        }
        // restorePrevious moves the adapter highlight back, and selectedEffect is left untouched,
        // so a locked effect is never rendered.
        if (!effect.free && !PurchaseManager.proUnlocked) {
            VipActivity.start(activity, 4);
            effectAdapter.restorePrevious();
            AnalyticsHelper.logEvent("内购_编辑页特效进入");
            return;
        }
        // A second tap on the current effect does not rebuild it; it opens the sliders only when
        // the effect reports it can be adjusted.
        if (selectedEffect == effect) {
            if (effect.isCanAdjust()) {
                showAdjustPanel(effect);
            }
            return;
        }
        selectedEffect = effect;
        // The old overlays and renderer effects must go first, because the apply methods add views
        // to overLayerPanel without removing existing ones.
        clearEffectLayer();
        applyEffect(effectRenderer, effect);
        AnalyticsHelper.logEventWithParam("资源中心",
                String.format("编辑主页_特效_%s_点击", effect.displayName));
        if (effect.tag.equals("Trending")) {
            AnalyticsHelper.logEventWithParam("资源中心", String.format("editpage_effects_T_press_%s", effect.displayName));
        }
        // These extra events are sent only when the activity was opened for a named effect.
        if (activity != null && !TextUtils.isEmpty(activity.effectName)) {
            String type = mediaInfo.mediaType == MediaType.VIDEO ? "video" : "photo";
            AnalyticsHelper.logEventWithParam("资源中心", String.format("编辑主页_%s_%s_%s", type, activity.effectName, effect.displayName));
            AnalyticsHelper.logEventWithParam("资源中心", String.format("编辑主页_%s_旧特效_特效", type));
        }
        if (activity != null && activity.fromAlbum) {
            AnalyticsHelper.logEventWithParam("资源中心",
                    String.format("相册_%s_特效_%s_点击",
                            mediaInfo.mediaType == MediaType.VIDEO ? "video" : "photo", effect.displayName));
        }
    }

    /**
     * 移动位置
     */
    private void scrollEffectList(int pos) {
        listRv.scrollToStart(pos);
    }


    /**
     * Rebuilds the current effect from scratch on effectRenderer with its cached slider values;
     * when nothing is selected it only clears.
     */
    public void reapplyEffect() {
        Effect effect = this.selectedEffect;
        clearEffectLayer();
        applyEffect(effectRenderer, effect);
    }
    /**
     * Every setter for one effect runs between setEffectUpdating(true) and
     * setEffectUpdating(false). The target is a parameter, but overlay views always go into
     * overLayerPanel and the overlay fields here. A type matching no branch changes nothing
     * between the two flags.
     */
    public void applyEffect(EffectRenderTarget target, Effect effect) {
        if (effect == null || target == null) return;

        target.setEffectUpdating(true);
        // 0/3: shader file, 2: video, 1: star, 4: view, 5: sticker, 6: kira, 7: prism, 9: sticker + video, 10: prequel
        if (effect.type == Effect.TYPE_EFFECT || effect.type == Effect.TYPE_IEFFECT) {
            applyFileEffect(target, effect);
        } else if (effect.type == Effect.TYPE_VIDEO) {
            applyVideoEffect(target, effect);
        } else if (effect.type == Effect.TYPE_STAR) {
            applyStarEffect(target, effect);
        } else if (effect.type == Effect.TYPE_IMG) {
            applyViewEffect(target, effect);
        } else if (effect.type == Effect.TYPE_STICKER) {
            applyStickerEffect(target, effect);
        } else if (effect.type == Effect.TYPE_KIRA) {
            applyKiraEffect(target, effect);
        } else if (effect.type == Effect.TYPE_PRISM) {
            applyPrismEffect(target, effect);
        } else if (effect.type == Effect.TYPE_MASHUP_S_V) {
            applyStickerEffect(target, effect);
            applyVideoEffect(target, effect);
        } else if (effect.type == Effect.TYPE_PREQUEL) {
            applyPrequelEffect(target, effect);
        }
        target.setEffectUpdating(false);
    }

    private void applyFileEffect(EffectRenderTarget target, Effect effect) {
        // Static shaders are used as they are; the animated shader is told there is audio for any
        // non-image media and is given a fixed 0.5 value.
        if (effect.type == Effect.TYPE_IEFFECT) {
            target.setStaticShader(effect.fileName);
        } else {
            boolean hasAudio = mediaInfo.mediaType != MediaType.IMAGE;
            target.setShader(effect.fileName, hasAudio, 0.5f);
        }
    }
    private void applyVideoEffect(EffectRenderTarget target, Effect effect) {

        // A missing video asset shows a toast and skips every later step, so no LUT, parameters or
        // overlay from this effect are applied.
        if (effect == null || effect.videoEffect == null || !effect.videoEffect.isExist()) {
            ToastUtils.showShortToast("The effect is not exist");
            return ;
        }
        AdjustCache cache = getEffectCache(effect);
        VideoEffect videoEffect = effect.videoEffect;

        // 镜头特效
        if (mediaInfo.mediaType != MediaType.IMAGE) {
            target.setVideoEffect(videoEffect);
        } else {
            long frameTimestamp = videoEffect.staticFrameTime == -1 ?
                    -1 : (long) (videoEffect.staticFrameTime * 1000_000);
            target.setVideoEffectFrame(videoEffect, frameTimestamp);
        }

        // Slider range 0 to 100 maps to 0 to 1; for example, a cached 80 becomes 0.8.
        target.setVideoEffectOpacity(cache.effectTextOpacityProgress / 100.0f);

        // Only the first LUT image is used, and its intensity comes from the effect filter slider.
        List<BlendImage> images = videoEffect.getLutBlendImages();
        if (images != null && images.size() > 0) {
            target.setEffectLut(images.get(0).getImagePath());
            target.setEffectLutOpacity(images.get(0).opacity);
            target.setEffectLutIntensity(cache.effectFilterProgress / 100.0f);
        }

        // Only the first non-null block of VHS, VHS2, radial blur, around blur and film is
        // applied. Hazy and grain are checked separately, and hazy runs at full strength 1 here,
        // not scaled by the hazy slider as star and kira are.
        if (videoEffect.hasEffectParam()) {
            if (videoEffect.effectParam.VHSParams != null) {
                target.setShaderParams(LutFilter.LayerParams.VHS, videoEffect.effectParam.getVHSParams());
            } else if (videoEffect.effectParam.VHS2Params != null) {
                target.setShaderParams(LutFilter.LayerParams.VHS2, videoEffect.effectParam.getVHS2Params());
            } else if (videoEffect.effectParam.radialBlurParams != null) {
                target.setShaderParams(LutFilter.LayerParams.RADIAL_BLUR, videoEffect.effectParam.getRadialBlurParams());
            } else if (videoEffect.effectParam.aroundBlurParams != null) {
                target.setShaderParams(LutFilter.LayerParams.AROUND_BLUR, videoEffect.effectParam.getAroundBlurParams());
            }else if (videoEffect.effectParam.filmParams != null) {
                target.setShaderParams(LutFilter.LayerParams.FILM, videoEffect.effectParam.getFilmParams());
            }
            if (videoEffect.effectParam.hazyParams != null) {
                target.setHazyParams(videoEffect.effectParam.getHazyParams(1f));
            }
            if (videoEffect.effectParam.grainParams != null) {
                target.setGrainParams(videoEffect.effectParam.getGrainParams());
            }
        }
        if (videoEffect.viewEffect != null) {
            if (videoEffect.viewEffect.haveEffectView()) {
                // The factory can return null, in which case no overlay is added. The size passed
                // is overLayerPanel's current width and height, which are 0 until the panel has
                // been laid out.
                EffectLayerView layerView = EffectViewFactory.create(rootView.getContext(), videoEffect.viewEffect);
                if (layerView != null) {
                    layerView.applyEffect(videoEffect.viewEffect, overLayerPanel.getWidth(), overLayerPanel.getHeight());
                    overLayerPanel.addView(layerView, layerView.getMatchParentParams());
                    // The whole panel is handed to the target, so it captures every child the
                    // panel holds, including a sticker added earlier for the same effect.
                    target.setOverlayView(overLayerPanel, overLayerPanel.getWidth(), overLayerPanel.getHeight());
                    target.setOverlayAffected(videoEffect.viewEffect.beAffected);
                    effectLayerView = layerView;
                }
            }

            if (videoEffect.viewEffect.layerShader != null) {
                LayerShader layerShader = videoEffect.viewEffect.layerShader;
                // Layer shader type 3 is loaded as a static shader; any other type goes through
                // setShader with no audio and a value of 0.
                if (layerShader.type == 3) {
                    target.setStaticShader(layerShader.shaderName);
                } else {
                    target.setShader(layerShader.shaderName, false, 0);
                }
            }
        }

        if (videoEffect.layerShader != null) {
            LayerShader layerShader = videoEffect.layerShader;
            if (layerShader.type == 3) {
                target.setStaticShader(layerShader.shaderName);
            } else if (layerShader.type == 0) {
                target.setShader(layerShader.shaderName, false, 0);
            } else if (layerShader.type == 8) {
                // Type 8 needs at least two multi-LUT images; with fewer, the method returns,
                // which is safe only because this is its last step.
                List<BlendImage> lutImages = videoEffect.getMultiLutBlendImages();
                if (lutImages == null || lutImages.size() < 2) return;
                target.setMultiLutShader(layerShader.shaderName, lutImages.get(0).getImagePath(), lutImages.get(1).getImagePath());
            }
        }
    }
    /**
     * Star effect: star data plus a LUT whose texture factor, size, quantity and haze all come
     * from the cached slider values. The image flag tells the target to render a still.
     */
    private void applyStarEffect(EffectRenderTarget target, Effect effect) {
        if (effect == null || effect.starEffect == null) return;

        AdjustCache cache = getEffectCache(effect);

        target.setStarEffect(effect.starEffect.getStarSDPath(), mediaInfo.mediaType == MediaType.IMAGE);
        List<BlendImage> images = effect.starEffect.getLutBlendImages();
        if (images != null && images.size() > 0) {
            target.setEffectLut(images.get(0).getImagePath());
            // opacity 100..0 maps to 1..8
            target.setStarTextureFactor((100 - cache.effectTextOpacityProgress) * 7 / 100.0f + 1.0f);
            target.setEffectLutOpacity(images.get(0).opacity);
            target.setEffectLutIntensity(cache.effectFilterProgress / 100.0f);
        }

        // Size and quantity are passed as raw slider values, unlike kira, whose quantity is
        // divided by 100.
        target.setStarSize(cache.starSizeProgress);


        target.setStarQuantity(cache.starQuantityProgress);

        if (effect.starEffect.hasEffectParam()) {
            // Haze strength follows the hazy slider; for example, 50 becomes 0.5.
            target.setHazyParams(effect.starEffect.effectParam.getHazyParams(cache.hazyProgress / 100.0f));
        }
    }
    /**
     * True only when the current selection is a star-type effect.
     */
    public boolean isStarSelected() {
        return selectedEffect != null && selectedEffect.type == Effect.TYPE_STAR;
    }
    /**
     * Kira effect: animation is enabled only for video, and quantity is normalised, so a cached 50
     * becomes 0.5. Its overlay view is wired like the video effect's, except that no affected flag
     * is passed to the target.
     */
    public void applyKiraEffect(EffectRenderTarget target, Effect effect) {
        if (effect == null || effect.kiraEffect == null) return;

        AdjustCache cache = getEffectCache(effect);

        target.setKiraColor(effect.kiraEffect.getFloatRGB(), effect.kiraEffect.isColour());
        target.setKiraAnimated(mediaInfo.mediaType != MediaType.IMAGE);
        target.setKiraQuantity(cache.starQuantityProgress / 100.0f);
        List<BlendImage> images = effect.kiraEffect.getLutBlendImages();
        if (images != null && images.size() > 0) {
            target.setEffectLut(images.get(0).getImagePath());
            target.setEffectLutOpacity(images.get(0).opacity);
            target.setEffectLutIntensity(cache.effectFilterProgress / 100.0f);
        }

        if (effect.kiraEffect.hasEffectParam() && effect.kiraEffect.effectParam.hazyParams != null) {
            target.setHazyParams(effect.kiraEffect.effectParam.getHazyParams(cache.hazyProgress / 100.0f));
        }

        if (effect.kiraEffect.viewEffect != null) {
            if (effect.kiraEffect.viewEffect.haveEffectView()) {
                EffectLayerView layerView = EffectViewFactory.create(rootView.getContext(), effect.kiraEffect.viewEffect);
                if (layerView != null) {
                    layerView.applyEffect(effect.kiraEffect.viewEffect, overLayerPanel.getWidth(), overLayerPanel.getHeight());
                    overLayerPanel.addView(layerView, layerView.getMatchParentParams());
                    target.setOverlayView(overLayerPanel, overLayerPanel.getWidth(), overLayerPanel.getHeight());
                    effectLayerView = layerView;
                }
            }
        }
    }

    /**
     * View effect: the steps run in order (blend images, first LUT, layer shader, overlay view,
     * then shader parameters). Its blend images take their opacity from the texture slider, so a
     * cached 30 gives 0.3.
     */
    private void applyViewEffect(EffectRenderTarget target, Effect effect) {
        if (effect == null || effect.viewEffect == null || target == null) return;

        ViewEffect viewEffect = effect.viewEffect;
        AdjustCache cache = getEffectCache(effect);


        List<BlendImage> effects = viewEffect.getEffectBlendImages();
        if (effects != null) {
            target.setEffectBlendImages(effects);
            target.setEffectBlendOpacity(cache.effectTextOpacityProgress / 100.0f);
        }


        List<BlendImage> lutBlendImages = viewEffect.getLutBlendImages();
        if (lutBlendImages != null && lutBlendImages.size() > 0) {
            target.setEffectLut(lutBlendImages.get(0).getImagePath());
            target.setEffectLutOpacity(lutBlendImages.get(0).opacity);
            target.setEffectLutIntensity(cache.effectFilterProgress / 100.0f);
        }

        if (viewEffect.layerShader != null) {
            LayerShader layerShader = viewEffect.layerShader;
            if (layerShader.type == 3) {
                target.setStaticShader(layerShader.shaderName);
            } else if (layerShader.type == 0) {
                // Unlike the video path, an animated layer shader here gets a value of 0.5, not 0.
                target.setShader(layerShader.shaderName, false, 0.5f);
            } else if (layerShader.type == 8) {
                List<BlendImage> lutImages = viewEffect.getMultiLutBlendImages();
                // The multi-LUT shader is set only when at least two images exist; otherwise it is
                // skipped and the steps after it still run.
                if (lutImages != null && lutImages.size() >= 2) {
                    target.setMultiLutShader(layerShader.shaderName, lutImages.get(0).getImagePath(), lutImages.get(1).getImagePath());
                }
            }
        }
        if (viewEffect.haveEffectView()) {
            EffectLayerView layerView = EffectViewFactory.create(rootView.getContext(), viewEffect);
            if (layerView != null) {
                layerView.applyEffect(viewEffect, overLayerPanel.getWidth(), overLayerPanel.getHeight());
                overLayerPanel.addView(layerView, layerView.getMatchParentParams());
                target.setOverlayView(overLayerPanel, overLayerPanel.getWidth(), overLayerPanel.getHeight());
                target.setOverlayAffected(viewEffect.beAffected);
                effectLayerView = layerView;
            }
        }

        // Same rule as for video effects: only the first present shader parameter block is used,
        // and hazy and grain are independent at full strength.
        if (viewEffect.hasEffectParam()) {
            if (viewEffect.effectParam.VHSParams != null) {
                target.setShaderParams(LutFilter.LayerParams.VHS, viewEffect.effectParam.getVHSParams());
            } else if (viewEffect.effectParam.VHS2Params != null) {
                target.setShaderParams(LutFilter.LayerParams.VHS2, viewEffect.effectParam.getVHS2Params());
            } else if (viewEffect.effectParam.radialBlurParams != null) {
                target.setShaderParams(LutFilter.LayerParams.RADIAL_BLUR, viewEffect.effectParam.getRadialBlurParams());
            } else if (viewEffect.effectParam.aroundBlurParams != null) {
                target.setShaderParams(LutFilter.LayerParams.AROUND_BLUR, viewEffect.effectParam.getAroundBlurParams());
            }else if (viewEffect.effectParam.filmParams != null) {
                target.setShaderParams(LutFilter.LayerParams.FILM, viewEffect.effectParam.getFilmParams());
            }
            if (viewEffect.effectParam.hazyParams != null) {
                target.setHazyParams(viewEffect.effectParam.getHazyParams(1f));
            }
            if (viewEffect.effectParam.grainParams != null) {
                target.setGrainParams(viewEffect.effectParam.getGrainParams());
            }
        }
    }

    /**
     * Has no null check on effect itself; it is reached only through applyEffect, which has
     * already rejected a null effect.
     */
    private void applyStickerEffect(EffectRenderTarget target, Effect effect) {
        if (effect.stickerEffect == null) return;

        StickerEffect stickerEffect = effect.stickerEffect;
        AdjustCache cache = getEffectCache(effect);

        // A new sticker view is built on every apply. Photos get a still sticker and video gets a
        // timed one, sized to the panel's current dimensions.
        FxSticker sticker = stickerEffect.generateFxSticker(effect.id);
        FxStickerView fxStickerView = new FxStickerView(overLayerPanel.getContext());
        if (mediaInfo.mediaType == MediaType.IMAGE) {
            fxStickerView.setImageSticker(sticker, overLayerPanel.getWidth(), overLayerPanel.getHeight());
        } else {
            fxStickerView.setVideoSticker(sticker, overLayerPanel.getWidth(), overLayerPanel.getHeight());
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        overLayerPanel.addView(fxStickerView, lp);

        target.setOverlayView(overLayerPanel, overLayerPanel.getWidth(), overLayerPanel.getHeight());

        // The field is assigned only after the view's queued message runs, so playback sync sees
        // the new sticker from the next UI loop onward, not during this apply.
        fxStickerView.post(() -> {
            setFxStickerView(fxStickerView);
        });

        // Only the first LUT image is used, at the effect filter slider's intensity.
        List<BlendImage> lutBlendImages = stickerEffect.getLutBlendImages();
        if (lutBlendImages != null && lutBlendImages.size() > 0) {
            target.setEffectLut(lutBlendImages.get(0).getImagePath());
            target.setEffectLutOpacity(lutBlendImages.get(0).opacity);
            target.setEffectLutIntensity(cache.effectFilterProgress / 100.0f);
        }
    }

    private void setFxStickerView(FxStickerView fxStickerView) {
        this.fxStickerView = fxStickerView;
    }

    /**
     * Prism effect: its opacity comes from the texture slider and its LUT intensity from the
     * effect filter slider; the image flag marks a photo.
     */
    public void applyPrismEffect(EffectRenderTarget target, Effect effect) {
        if (effect == null || effect.prismEffect == null) return;
        AdjustCache cache = getEffectCache(effect);

        PrismEffect prismEffect = effect.prismEffect;
        target.setPrismEffect(prismEffect, mediaInfo.mediaType == MediaType.IMAGE);
        target.setPrismOpacity(cache.effectTextOpacityProgress / 100.0f);

        List<BlendImage> lutBlendImages = prismEffect.getLutBlendImages();
        if (lutBlendImages != null && lutBlendImages.size() > 0) {
            target.setEffectLut(prismEffect.getLutBlendImages().get(0).getImagePath());
            target.setEffectLutOpacity(lutBlendImages.get(0).opacity);
            target.setEffectLutIntensity(cache.effectFilterProgress / 100.0f);
        }
    }

    /**
     * Prequel effect: it takes up to two LUT images, with the second loaded only when more than
     * one exists, plus optional haze.
     */
    private void applyPrequelEffect(EffectRenderTarget target, Effect effect) {
        if (effect == null || effect.prequelEffect == null) return;
        PrequelEffect prequelEffect = effect.prequelEffect;
        AdjustCache cache = getEffectCache(effect);

        List<BlendImage> lutBlendImages = prequelEffect.getLutBlendImages();
        if (lutBlendImages != null && lutBlendImages.size() > 0) {
            target.setEffectLut(lutBlendImages.get(0).getImagePath());
            target.setEffectLutOpacity(lutBlendImages.get(0).opacity);
            target.setEffectLutIntensity(cache.effectFilterProgress / 100.0f);
            if (lutBlendImages.size() > 1) {
                target.setSecondEffectLut(lutBlendImages.get(1).getImagePath());
            }
        }
        if (prequelEffect.hasHazyParam()) {
            // Haze is normalised against the hazy slider's maximum, not a fixed 100; with a
            // maximum of 100, a cached 40 gives 0.4.
            target.setHazyParams(prequelEffect.effectParam.getHazyParams(cache.hazyProgress * 1.0f / hazySeekBar.getMax()));
        }
    }
    /**
     * The overlay fields are nulled first, so playback sync stops touching these views. Renderer
     * effects are then cleared, and the views are removed from the panel that apply methods add
     * to.
     */
    public void clearEffectLayer() {
        fxStickerView = null;
        effectLayerView = null;
        effectRenderer.clearEffects();
        overLayerPanel.removeAllViews();
    }

    //=======================================================================================
    //                  ************** filter specific ***************
    //=======================================================================================
    private void initFilterListeners() {
        // Row taps and group changes from the filter adapter follow the same routing as effects.
        filterAdapter.setOnFilterClickListener((pos, filter) -> {
            onFilterItemClicked(pos, filter);
        });
        filterAdapter.setGroupChangeListener(pos -> scrollFilterList(pos));
    }
    /**
     * Same case order as effects: null clears, locked opens the purchase screen and restores the
     * highlight, a repeat tap opens the filter slider, and anything else is applied as the new
     * filter.
     */
    private void onFilterItemClicked(int position, Filter filter) {
        listRv.scrollToCenter(position);
        if (filter == null) {
            clearFilter();
            selectedFilter = null;
            return;
        }
        if (!filter.free && !PurchaseManager.proUnlocked) {
            VipActivity.start(activity, 5);
            filterAdapter.restorePrevious();
            AnalyticsHelper.logEvent("内购_编辑页滤镜进入");
            return;
        }
        if (selectedFilter == filter) {
            // A repeat tap opens the intensity slider, which loads this filter's cached value.
            setAdjustVisible(true);
            return;
        }
        selectedFilter = filter;
        applyFilter(effectRenderer, selectedFilter);
        AnalyticsHelper.logEventWithParam("资源中心",
                String.format("编辑主页_滤镜_%s_点击", filter.showName));
        if (filter.tag.equals("Trending")) {
            AnalyticsHelper.logEventWithParam("资源中心", String.format("editpage_filters_T_press_%s", filter.showName));
        }
    }
    private void scrollFilterList(int pos) {
        listRv.scrollToStart(pos);
    }

    /**
     * The cast picks the String overload of setFilterLut, so passing null removes the filter LUT.
     */
    public void clearFilter() {
        effectRenderer.setFilterLut((String) null);
    }
    /**
     * The LUT comes from the filter and the intensity from its cached slider value; a filter never
     * adjusted gets the default from AdjustCache.getFilterAdjustCache, for example 75 becomes
     * 0.75.
     */
    public void applyFilter(EffectRenderTarget target, Filter filter) {
        if (filter == null || target == null) return;

        AdjustCache cache = getFilterCache(filter);
        target.setFilterLut(filter.getLutImageSDPath());
        target.setFilterIntensity(cache.filterProgress / 100.0f);
    }


    /**
     * 刷新特效/滤镜列表
     */
    public void refreshAdapters() {
        if (filterAdapter != null) {
            filterAdapter.notifyDataSetChanged();
        }
        if (effectAdapter != null) {
            effectAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rolls back to the selection saved when the list opened, then closes the list and shows the
     * activity controls. If the backup matches the current selection, nothing is re-rendered; if
     * the backup is null, the layer is cleared.
     */
    @OnClick(R.id.iv_cancel)
    void clickCancel() {
        if (listMode == 10) {
            if (filterBackup == null) {
                clearFilter();
            } else if (filterBackup != selectedFilter) {
                // Reapplying the backup reads its cached intensity, so the filter returns with the
                // value saved for it.
                applyFilter(effectRenderer, filterBackup);
            }
            selectedFilter = filterBackup;
            filterAdapter.setSelectedFilter(selectedFilter);
        } else if (listMode == 11) {
            if (effectBackup == null) {
                clearEffectLayer();
            } else if (effectBackup != selectedEffect) {
                // Clearing before applying keeps the overlays of the abandoned effect from staying
                // on top of the restored one.
                clearEffectLayer();
                applyEffect(effectRenderer, effectBackup);
            }
            selectedEffect = effectBackup;
            effectAdapter.setSelectedEffect(selectedEffect);
        }
        hideList();
        activity.setControlsVisible(true);
    }

    /**
     * Keeps whatever is selected; the backups stay until the next show method replaces them.
     */
    @OnClick(R.id.iv_done)
    void clickDone() {
        hideList();
        activity.setControlsVisible(true);
        if (selectedEffect != null) {
            AnalyticsHelper.logEvent("功能完成_特效完成");
        }
        if (selectedFilter != null) {
            AnalyticsHelper.logEvent("功能完成_滤镜完成");
        }
    }

    //=======================================================================================
    //                          ***************** 滤镜调节
    //=======================================================================================

    private void initFilterSeekBar() {
        // Records the value and label every time, and drives the renderer only once it exists; for
        // example, 75 becomes an intensity of 0.75.
        filterProSeekBar.setOnSeekBarChangeListener(new CameraEffectPanel.SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                filterProgress = progress;
                progressTv.setText(progress + "");
                if (effectRenderer == null) return;
                float p = progress / 100.0f;
                effectRenderer.setFilterIntensity(p);
            }
        });
        // Fires the listener above when the value changes, so the default starting point is 100.
        filterProSeekBar.setProgress(100);
    }
    /**
     * Filter mode hides the slider, and the showFilterList inside setAdjustVisible retakes
     * filterBackup as the current selection. The slider is then reset to the cached value, and its
     * listener pushes that value back to the renderer, undoing any live change. Effect mode hides
     * every type's rows and resets the sliders the same way.
     */
    @OnClick(R.id.iv_adjust_cancel)
    void clickAdjustCancel() {
        if (adjustMode == 0) {
            setAdjustVisible(false);
            restoreFilterProgress(selectedFilter);
        } else if (adjustMode == 1) {
            setStarAdjustVisibility(null, false);
            setVideoAdjustVisibility(null, false);
            setViewAdjustVisibility(null, false);
            setStickerAdjustVisibility(null, false);
            setKiraAdjustVisibility(null, false);
            setPrismAdjustVisibility(null, false);
            restoreEffectProgress(selectedEffect);
        }
    }
    /**
     * Same panel hiding as Cancel, but the live slider values are written to the cache, so later
     * applies and the restore calls use them.
     */
    @OnClick(R.id.iv_adjust_done)
    void clickAdjustDone() {
        if (adjustMode == 0) {
            setAdjustVisible(false);
            saveFilterAdjust(selectedFilter);
        } else if (adjustMode == 1) {
            setStarAdjustVisibility(null, false);
            setVideoAdjustVisibility(null, false);
            setViewAdjustVisibility(null, false);
            setStickerAdjustVisibility(null, false);
            setKiraAdjustVisibility(null, false);
            setPrismAdjustVisibility(null, false);
            saveEffectAdjust(selectedEffect);
        }
    }

    /**
     * The map is created on the first save. An existing entry is reused, and all five effect
     * slider values are overwritten, while fields for other sliders keep their old values. The key
     * is the effect's fileName, so effects sharing a file name share their settings.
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
        adjustCache.effectTextOpacityProgress = effectTextureOpacityProgress;
        adjustCache.effectFilterProgress = effectFilterProgress;
        adjustCache.starSizeProgress = starSizeProgress;
        adjustCache.starQuantityProgress = starQuantityProgress;
        adjustCache.hazyProgress = hazyProgress;
        adjustCaches.put(effect.fileName, adjustCache);
    }

    /**
     * A missing entry, a null effect or an empty cache gives the default object from
     * AdjustCache.getEffectAdjustCache; that default is not stored, so unsaved effects always read
     * defaults.
     */
    public AdjustCache getEffectCache(Effect effect) {
        AdjustCache cache = null;
        if (effect != null && adjustCaches != null) {
            cache = adjustCaches.get(effect.fileName);
        }
        return cache != null ? cache : AdjustCache.getEffectAdjustCache();
    }
    /**
     * Filters share the same map, keyed by their LUT image name; only filterProgress is written.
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
        adjustCache.filterProgress = filterProgress;
        adjustCaches.put(filter.lutImage, adjustCache);
    }

    public AdjustCache getFilterCache(Filter filter) {
        AdjustCache cache = null;
        if (filter != null && adjustCaches != null) {
            cache = adjustCaches.get(filter.lutImage);
        }
        return cache != null ? cache : AdjustCache.getFilterAdjustCache();
    }
    /**
     * Swaps between the list and the filter slider. Showing loads the cached value and sets
     * adjustMode 0. Hiding re-runs showFilterList, which re-expands the list, retakes the backup
     * and sets listMode 10.
     */
    private void setAdjustVisible(boolean visible) {
        adjustPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        filterAdjustPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        listPanel.setVisibility(visible ? View.GONE : View.VISIBLE);
        listRv.setVisibility(visible ? View.GONE : View.VISIBLE);
        if (visible) {
            restoreFilterProgress(selectedFilter);
            adjustMode = 0;
        } else {
            filterProSeekBar.setProgress(filterProgress);
            showFilterList();
        }
    }


    //=======================================================================================
    //                          ***************** 特效调节
    //=======================================================================================
    private void initEffectSeekBars() {
        effectFilterSeekBar.setOnSeekBarChangeListener(new CameraEffectPanel.SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                effectFilterProgress = progress;
                float p = progress / 100.0f;
                effectFilterTv.setText(progress + "");
                if (effectRenderer == null) return;
                effectRenderer.setEffectLutIntensity(p);
            }
        });
        effectFilterSeekBar.setProgress(100);

        // The same slider means different things per type: a star texture factor, a view blend
        // opacity, a video opacity for video and mixed effects, or a prism opacity. For example,
        // 30 gives a star factor of 70*7/100+1 = 5.9, or 0.3 for the other three types.
        effectTextureOpacitySeekBar.setOnSeekBarChangeListener(new CameraEffectPanel.SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                effectTextureOpacityProgress = progress;
                effectTextureOpacityTv.setText(progress + "");
                if (effectRenderer == null) return;
                effectRenderer.setStarTextureFactor((100 - progress) * 7 / 100.0f + 1.0f);
                if (selectedEffect != null && selectedEffect.type == Effect.TYPE_STAR) {
                    effectRenderer.setStarTextureFactor((100 - progress) * 7 / 100.0f + 1.0f);
                } else if (selectedEffect != null && selectedEffect.type == Effect.TYPE_IMG) {
                    effectRenderer.setEffectBlendOpacity(progress / 100.0f);
                } else if (selectedEffect != null && (selectedEffect.type == Effect.TYPE_VIDEO || selectedEffect.type == Effect.TYPE_MASHUP_S_V)) {
                    effectRenderer.setVideoEffectOpacity(progress / 100.0f);
                } else if (selectedEffect != null && selectedEffect.type == Effect.TYPE_PRISM) {
                    effectRenderer.setPrismOpacity(progress / 100.0f);
                }
            }
        });
        effectTextureOpacitySeekBar.setProgress(100);

        starSizeSeekBar.setOnSeekBarChangeListener(new CameraEffectPanel.SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                starSizeProgress = progress;
                starSizeTv.setText(progress + "");
                if (effectRenderer == null) return;
                effectRenderer.setStarSize(progress);
            }
        });
        starSizeSeekBar.setProgress(20);

        // Star quantity takes the raw value, while kira takes it divided by 100, so 50 becomes 50
        // or 0.5; other types ignore this slider.
        starQuantitySeekBar.setOnSeekBarChangeListener(new CameraEffectPanel.SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                starQuantityProgress = progress;
                starQuantityTv.setText(progress + "");
                if (effectRenderer == null) return;
                if (selectedEffect == null) return;
                if (selectedEffect.type == Effect.TYPE_STAR) {
                    effectRenderer.setStarQuantity(progress);
                } else if (selectedEffect.type == Effect.TYPE_KIRA) {
                    effectRenderer.setKiraQuantity(progress / 100f);
                }
            }
        });
        starQuantitySeekBar.setProgress(50);

        // Applied only when the selected effect has haze parameters; the value is scaled so 100
        // gives full strength 1.
        hazySeekBar.setOnSeekBarChangeListener(new CameraEffectPanel.SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                hazyProgress = progress;
                hazyProgressTv.setText(progress + "");
                if (effectRenderer == null) return;
                if (selectedEffect != null && selectedEffect.hasHazyParams()) {
                    effectRenderer.setHazyParams(selectedEffect.getHazyParams(progress / 100f));
                }
            }
        });
        hazySeekBar.setProgress(100);
    }
    /**
     * Shows the rows that fit the effect's type; the mixed sticker-video type uses the video
     * layout. The cached values are then loaded into the sliders, whose listeners push them back
     * to the renderer. adjustMode 1 routes the Cancel and Done buttons to effect handling.
     */
    private void showAdjustPanel(Effect effect) {
        if (effect.type == Effect.TYPE_STAR) {
            setStarAdjustVisibility(effect, true);
        } else if (effect.type == Effect.TYPE_VIDEO) {
            setVideoAdjustVisibility(effect, true);
        } else if (effect.type == Effect.TYPE_IMG) {
            setViewAdjustVisibility(effect, true);
        } else if (effect.type == Effect.TYPE_STICKER) {
            setStickerAdjustVisibility(effect, true);
        } else if (effect.type == Effect.TYPE_KIRA) {
            setKiraAdjustVisibility(effect, true);
        } else if (effect.type == Effect.TYPE_PRISM) {
            setPrismAdjustVisibility(effect, true);
        } else if (effect.type == Effect.TYPE_MASHUP_S_V) {
            setVideoAdjustVisibility(effect, true);
        }else if (effect.type == Effect.TYPE_PREQUEL) {
            setPrequelAdjustVisibility(effect, true);
        }
        restoreEffectProgress(effect);
        adjustMode = 1;
    }
    /**
     * Setting the slider fires its listener, which applies the cached intensity to the renderer.
     */
    public void restoreFilterProgress(Filter filter) {
        AdjustCache filterCache = getFilterCache(filter);
        filterProSeekBar.setProgress(filterCache.filterProgress);
    }
    /**
     * Each setProgress fires its listener only if the value changes, so sliders already at the
     * cached value cause no renderer call.
     */
    public void restoreEffectProgress(Effect effect) {
        AdjustCache effectCache = getEffectCache(effect);
        effectTextureOpacitySeekBar.setProgress(effectCache.effectTextOpacityProgress);
        effectFilterSeekBar.setProgress(effectCache.effectFilterProgress);
        starSizeSeekBar.setProgress(effectCache.starSizeProgress);
        starQuantitySeekBar.setProgress(effectCache.starQuantityProgress);
        hazySeekBar.setProgress(effectCache.hazyProgress);
        effectVideoTimeSeekBar.setProgress(effectCache.effectVideoProgress);
    }
    /**
     * The visible branch reads effect.videoEffect, so it needs a non-null effect; hiding accepts
     * null and re-expands the list with the slide animation.
     */
    public void setVideoAdjustVisibility(Effect effect, boolean visible) {
        if (visible) {
            // The opacity row appears only when the video effect allows adjusting, and the filter
            // row only when it has adjustable LUT images.
            effectTextureOpacityRl.setVisibility(effect.videoEffect.canAdjust ? View.VISIBLE : View.GONE);
            effectFilterRl.setVisibility(effect.videoEffect.hasAdjustLutBlendImages() ? View.VISIBLE : View.GONE);
            adjustPanel.setVisibility(View.VISIBLE);
            effectAdjustPanel.setVisibility(View.VISIBLE);
            starQuantityRl.setVisibility(View.GONE);
            starSizeRl.setVisibility(View.GONE);
            hazyAdjustRl.setVisibility(View.GONE);
            listPanel.setVisibility(View.GONE);
            effectVideoTimeAdjustRl.setVisibility(View.GONE);
        } else {
            effectVideoTimeAdjustRl.setVisibility(View.GONE);
            adjustPanel.setVisibility(View.GONE);
            effectAdjustPanel.setVisibility(View.GONE);
            AnimUtils.expand(listPanel, ScreenUtils.dp2px(0), SLIDE_DISTANCE);
        }
    }
    /**
     * The view effect counterpart of the video layout: the opacity row follows adjustable blend
     * images and the filter row follows adjustable LUT images.
     */
    public void setViewAdjustVisibility(Effect effect, boolean visible) {
        if (visible) {
            effectTextureOpacityRl.setVisibility(effect.viewEffect.hasAdjustBlendImages() ? View.VISIBLE : View.GONE);
            effectFilterRl.setVisibility(effect.viewEffect.hasAdjustLutBlendImages() ? View.VISIBLE : View.GONE);
            adjustPanel.setVisibility(View.VISIBLE);
            effectAdjustPanel.setVisibility(View.VISIBLE);
            starQuantityRl.setVisibility(View.GONE);
            starSizeRl.setVisibility(View.GONE);
            hazyAdjustRl.setVisibility(View.GONE);
            listPanel.setVisibility(View.GONE);
        } else {
            adjustPanel.setVisibility(View.GONE);
            effectAdjustPanel.setVisibility(View.GONE);

            AnimUtils.expand(listPanel, ScreenUtils.dp2px(0), SLIDE_DISTANCE);
        }
    }

    /**
     * Star或火花
     */
    private void setStarAdjustVisibility(Effect effect, boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        adjustPanel.setVisibility(visibility);
        effectAdjustPanel.setVisibility(visibility);
        effectFilterRl.setVisibility(effect == null || effect.starEffect == null || !effect.starEffect.canAdjustLut() ?
                View.GONE : visibility);
        starQuantityRl.setVisibility(visibility);
        starSizeRl.setVisibility(visibility);
        hazyAdjustRl.setVisibility(effect == null || effect.starEffect == null || !effect.starEffect.hasHazyParam() ?
                View.GONE : visibility);
        filterAdjustPanel.setVisibility(View.GONE);
        if (visible) {
            listPanel.setVisibility(View.GONE);
        } else {
            AnimUtils.expand(listPanel, ScreenUtils.dp2px(0), SLIDE_DISTANCE);
        }
    }

    /**
     * 星爆
     */
    private void setKiraAdjustVisibility(Effect effect, boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        adjustPanel.setVisibility(visibility);
        effectAdjustPanel.setVisibility(visibility);
        effectFilterRl.setVisibility(effect == null || effect.kiraEffect == null || !effect.kiraEffect.canAdjustLut() ?
                View.GONE : visibility);
        effectTextureOpacityRl.setVisibility(View.GONE);
        starQuantityRl.setVisibility(visibility);
        starSizeRl.setVisibility(View.GONE);
        hazyAdjustRl.setVisibility(View.GONE);
        filterAdjustPanel.setVisibility(View.GONE);
        hazyAdjustRl.setVisibility(effect == null || effect.kiraEffect == null || !effect.kiraEffect.hasHazyParam() ?
                View.GONE : visibility);
        if (visible) {
            listPanel.setVisibility(View.GONE);
        } else {
            AnimUtils.expand(listPanel, ScreenUtils.dp2px(0), SLIDE_DISTANCE);
        }
    }


    /**
     * The setup branch runs only with a non-null effect; a null effect takes the hide path even
     * when visible is true. Only the LUT intensity row can appear for stickers.
     */
    public void setStickerAdjustVisibility(Effect effect, boolean visible) {
        if (visible && effect != null) {
            effectTextureOpacityRl.setVisibility(View.GONE);
            effectFilterRl.setVisibility(effect.stickerEffect.hasLutBlendImages() ? View.VISIBLE : View.GONE);
            adjustPanel.setVisibility(View.VISIBLE);
            effectAdjustPanel.setVisibility(View.VISIBLE);
            starQuantityRl.setVisibility(View.GONE);
            starSizeRl.setVisibility(View.GONE);
            filterAdjustPanel.setVisibility(View.GONE);
            listPanel.setVisibility(View.GONE);
        } else {
            adjustPanel.setVisibility(View.GONE);
            effectAdjustPanel.setVisibility(View.GONE);
            AnimUtils.expand(listPanel, ScreenUtils.dp2px(0), SLIDE_DISTANCE);

        }
    }

    /**
     * 镭射
     */
    private void setPrismAdjustVisibility(Effect effect, boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        adjustPanel.setVisibility(visibility);
        effectAdjustPanel.setVisibility(visibility);
        effectFilterRl.setVisibility(effect == null || effect.prismEffect == null || !effect.prismEffect.canAdjustLut() ?
                View.GONE : visibility);
        effectTextureOpacityRl.setVisibility(effect == null || effect.prismEffect == null || !effect.prismEffect.isExistVideo() ?
                View.GONE : visibility);
        starQuantityRl.setVisibility(View.GONE);
        starSizeRl.setVisibility(View.GONE);
        hazyAdjustRl.setVisibility(View.GONE);
        filterAdjustPanel.setVisibility(View.GONE);
        hazyAdjustRl.setVisibility(View.GONE);
        if (visible) {
            listPanel.setVisibility(View.GONE);
        } else {
            AnimUtils.expand(listPanel, ScreenUtils.dp2px(0), SLIDE_DISTANCE);
        }
    }

    /**
     * Prequel shows the adjust panels with every slider row hidden, and it hides the activity
     * controls while visible, restoring them when the panel closes.
     */
    private void setPrequelAdjustVisibility(Effect effect, boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        adjustPanel.setVisibility(visibility);
        effectAdjustPanel.setVisibility(visibility);
        effectFilterRl.setVisibility(View.GONE);
        effectTextureOpacityRl.setVisibility(View.GONE);
        starQuantityRl.setVisibility(View.GONE);
        starSizeRl.setVisibility(View.GONE);
        hazyAdjustRl.setVisibility(View.GONE);
        filterAdjustPanel.setVisibility(View.GONE);
        activity.setControlsVisible(!visible);
        if (visible) {
            listPanel.setVisibility(View.GONE);
        } else {
            AnimUtils.expand(listPanel, ScreenUtils.dp2px(0), SLIDE_DISTANCE);
        }
    }
}
