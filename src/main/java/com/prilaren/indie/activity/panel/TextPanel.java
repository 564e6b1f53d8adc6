/*
 * Drives the text-sticker panel of the edit screen: a movable sticker in a frame container holds
 * an animated text view, and the user picks its text, font, colour and animation. The views come
 * from a ViewStub inflated on first show. A single horizontal list swaps between the font, colour
 * and animation adapters as the tabs are tapped. Text arrives through a reused input dialog, each
 * list pick updates the selection fields and the text view, and playback callbacks turn player
 * time into animation progress on the UI thread. clearText resets the selection fields and swaps
 * in a fresh empty sticker, and cancel, delete and dialog cancel all rely on it.
 */
package com.prilaren.indie.activity.panel;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.indie.activity.EditActivity;
import com.prilaren.indie.activity.VipActivity;
import com.prilaren.indie.adapter.AnimTextAdapter;
import com.prilaren.indie.adapter.AnimTextColorAdapter;
import com.prilaren.indie.adapter.AnimTextFontAdapter;
import com.prilaren.indie.bean.AnimTextBean;
import com.prilaren.indie.bean.AnimTextColor;
import com.prilaren.indie.bean.AnimTextFont;
import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.config.AnalyticsHelper;
import com.prilaren.indie.config.RemoteConfigManager;
import com.prilaren.indie.dialog.TextInputDialog;
import com.prilaren.indie.media.MediaType;
import com.prilaren.indie.media.animtext.AnimTextViewLoader;
import com.prilaren.indie.media.animtext.AnimateTextView;
import com.prilaren.indie.media.render.EffectRenderer;
import com.prilaren.indie.util.FontUtils;
import com.prilaren.indie.util.ScreenUtils;
import com.prilaren.indie.util.ViewUtils;
import com.prilaren.indie.view.OkStickerView;
import com.prilaren.indie.view.SmartRecyclerView;
import com.prilaren.indie.view.SmoothLinearLayoutManager;
import com.prilaren.utils.ThreadUtil;
import com.ryzenrise.indie.cn.R;

// text panel
public class TextPanel {
    private static final String TAG = TextPanel.class.getSimpleName();
    
    private EditActivity activity;
    public EffectRenderer player;
    private RelativeLayout parentLayout;
    
    private ConstraintLayout panelLayout;
    
    private OkStickerView stickerView; // sticker
    /**
     * Frame that holds the sticker; its size is used to centre the sticker and to bound its moves.
     */
    public FrameLayout container;
    
    private SmartRecyclerView recyclerView;
    
    private ImageView cancelButton;
    private ImageView doneButton;
    
    private ImageView fontButton;
    private ImageView colorButton;
    private ImageView animButton;
    
    private TextInputDialog inputDialog;
    
    /**
     * Must be set before setPanelVisible(true), which reads its mediaType to decide whether the
     * animation tab is shown.
     */
    public MediaInfo mediaInfo;
    /**
     * Current selections, null after clearText until the user picks again. trackDone logs one
     * event for each of them that is non-null.
     */
    public AnimTextFont font;
    public AnimTextColor color;
    public AnimTextBean animBean;
    /**
     * Text view inside the sticker. It is null until applyText or an animation pick creates it,
     * and each animation pick replaces it.
     */
    public AnimateTextView animateTextView;
    
    private AnimTextFontAdapter fontAdapter;
    private AnimTextColorAdapter colorAdapter;
    private AnimTextAdapter animAdapter;
    
    
    private boolean inited = false;
    
    public TextPanel(EditActivity editActivity, RelativeLayout layout) {
        activity = editActivity;
        parentLayout = layout;
    }
    
    /**
     * Runs once, because a ViewStub can be inflated only a single time and is then gone from the
     * hierarchy; that is why the views are looked up on parentLayout. container must be found
     * before createSticker, and the adapters must exist before the tab listeners can show them.
     */
    private void inflateViews(){
        if(inited) {
            return;
        }
        inited = true;
        ViewStub viewStub = parentLayout.findViewById(R.id.stub_panel_text);
        viewStub.inflate();
        
        panelLayout = parentLayout.findViewById(R.id.cl_text_panel);
        
        recyclerView = parentLayout.findViewById(R.id.rv_text_list);
        
        cancelButton = parentLayout.findViewById(R.id.iv_text_cancel);
        doneButton = parentLayout.findViewById(R.id.iv_text_done);
        
        fontButton = parentLayout.findViewById(R.id.iv_text_font);
        colorButton = parentLayout.findViewById(R.id.iv_text_color);
        animButton = parentLayout.findViewById(R.id.iv_anim_text);
        
        container = parentLayout.findViewById(R.id.fl_text);
        
        createSticker();
        
        initAdapters();
       
        bindCancelClick();
        bindDoneClick();
        bindFontClick();
        bindColorClick();
        bindAnimClick();
    }
    
    /**
     * Each adapter starts at index 0. The font and colour fields are seeded from that selection,
     * while animBean stays null until an animation item is picked.
     */
    private void initAdapters() {
        fontAdapter = new AnimTextFontAdapter();
        fontAdapter.setFonts(RemoteConfigManager.getInstance().getAnimTextFonts());
        fontAdapter.setSelectedIndex(0);
        font = fontAdapter.getSelectedFont();
        fontAdapter.setVipListener(this::showFontVip);
        
        colorAdapter = new AnimTextColorAdapter();
        colorAdapter.setColors(RemoteConfigManager.getInstance().getAnimTextColors());
        colorAdapter.setSelectedIndex(0);
        color = colorAdapter.getSelectedColor();
        
        animAdapter = new AnimTextAdapter();
        animAdapter.setBeans(RemoteConfigManager.getInstance().getAnimTextBeans());
        animAdapter.setSelectedIndex(0);
        animAdapter.setVipClickListener(this::showAnimVip);
        
        
        recyclerView.setLayoutManager(new SmoothLinearLayoutManager(parentLayout.getContext(), RecyclerView.HORIZONTAL,false));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(fontAdapter);
      
        
        bindFontSelect();
        bindColorSelect();
        bindAnimSelect();
    }
    
    private void showFontVip() {
        VipActivity.start(activity,7);
        AnalyticsHelper.logEvent("\u5185\u8d2d_\u6587\u5b57\u7ec6\u8282\u8c03\u6574\u9875\u5b57\u4f53\u8fdb\u5165");
    }
    
    private void showAnimVip() {
        VipActivity.start(activity,8);
        AnalyticsHelper.logEvent("\u5185\u8d2d_\u6587\u5b57\u7ec6\u8282\u8c03\u6574\u9875\u52a8\u6548\u8fdb\u5165");
    }
    
    /**
     * Showing opens the text dialog, hides the animation tab for still images, and clicks the font
     * tab so the list starts on fonts. Hiding only changes visibility and keeps the sticker and
     * the selections.
     */
    public void setPanelVisible(boolean visible) {
        if(visible) {
            inflateViews();
            showEditDialog();
            panelLayout.setVisibility(View.VISIBLE);
            animButton.setVisibility(mediaInfo.mediaType != MediaType.IMAGE ? View.VISIBLE : View.GONE);
            fontButton.callOnClick();
            AnalyticsHelper.logEvent("\u529f\u80fd\u5b8c\u6210_\u6587\u5b57\u8fdb\u5165");
        }else {
            panelLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * The dialog is created once and reused. The callback is set again on each show, and the
     * dialog is filled with the current text, or left empty when no text view exists.
     */
    private void showEditDialog(){
        if (inputDialog == null) {
            inputDialog = new TextInputDialog(parentLayout.getContext());
        }
        inputDialog.setCallback(new TextInputDialog.TextInputCallback() {
            @Override
            public void onDone(String text) {
                applyText(text);
                
                ViewUtils.hideSoftKeyboard(activity);
            }
            
            // Dialog cancel discards the whole sticker as the panel's cancel button does, but
            // leaves the adapters' selected indices as they were.
            @Override
            public void onCancel() {
                // delete sticker
                clearText();
                setPanelVisible(false);
                
                activity.setControlsVisible(true);
                
                ViewUtils.hideSoftKeyboard(activity);
            }
        }).showWithText((animateTextView != null) ? animateTextView.getText() : "");
    }
    
    private void bindFontClick() {
        fontButton.setOnClickListener(this::onFontClick);
    }
    
    /**
     * The item views of the previous adapter are removed before the swap, then the list scrolls so
     * the stored selection is visible.
     */
    private void onFontClick(View v) {
        resetTabs();
        fontButton.setSelected(true);
        recyclerView.removeAllViews();
        recyclerView.setAdapter(fontAdapter);
        recyclerView.scrollToPosition(fontAdapter.getSelectedIndex());
    }
    
    private void bindColorClick() {
        colorButton.setOnClickListener(this::onColorClick);
    }
    
    private void onColorClick(View v) {
        resetTabs();
        colorButton.setSelected(true);
        recyclerView.removeAllViews();
        recyclerView.setAdapter(colorAdapter);
        recyclerView.scrollToPosition(colorAdapter.getSelectedIndex());
    }
    
    private void bindAnimClick() {
        animButton.setOnClickListener(this::onAnimClick);
    }
    
    /**
     * The animation tab has no selected state; switching it to its static icon instead of the
     * looping one marks it as active.
     */
    private void onAnimClick(View v) {
        resetTabs();
        
        setAnimIconPlaying(true);
        recyclerView.removeAllViews();
        recyclerView.setAdapter(animAdapter);
        recyclerView.scrollToPosition(animAdapter.getSelectedIndex());
        
    }
    
    private void resetTabs(){
        colorButton.setSelected(false);
        fontButton.setSelected(false);
        
        setAnimIconPlaying(false);
    }
    
    /**
     * true stops any running frame animation and sets the static icon. false makes sure the
     * looping drawable is set and starts it unless it is already running. The cast relies on
     * anim_anim_text_icon being an animation-list drawable.
     */
    private void setAnimIconPlaying(boolean playing){
        if (playing) {
            if (animButton.getDrawable() instanceof AnimationDrawable) {
                AnimationDrawable animationDrawable = (AnimationDrawable) animButton.getDrawable();
                animationDrawable.stop();
            }
            animButton.setImageResource(R.drawable.btn_motion);
        } else {
            if (!(animButton.getDrawable() instanceof AnimationDrawable)) {
                animButton.setImageResource(R.drawable.anim_anim_text_icon);
            }
            AnimationDrawable animationDrawable = (AnimationDrawable) animButton.getDrawable();
            if (animationDrawable.isRunning()) {
                return;
            }
            
            animationDrawable.start();
        }
    }
    
    private void bindCancelClick() {
        cancelButton.setOnClickListener(this::onCancelClick);
    }
    
    /**
     * Clears the text and sets every list back to index 0. The selection fields stay null from
     * clearText until new picks are made.
     */
    private void onCancelClick(View v){
        // delete data
        clearText();
        resetAdapters();
        setPanelVisible(false);
        // true hides the border and icons; see setStickerDeselected.
        setStickerDeselected(true);
        activity.setControlsVisible(true);
    }
    
    private void bindDoneClick() {
        doneButton.setOnClickListener(this::onDoneClick);
    }
    
    /**
     * Keeps the sticker and its content, and only hides its border and controls before logging.
     */
    private void onDoneClick(View v){
        setPanelVisible(false);
        setStickerDeselected(true);
        activity.setControlsVisible(true);
        trackDone();
    }
    
    /**
     * Logs the base event, then one more event for each selection that is non-null.
     */
    private void trackDone() {
        AnalyticsHelper.logEvent("\u529f\u80fd\u5b8c\u6210_\u6587\u5b57\u5b8c\u6210");
        if (animBean != null) {
            AnalyticsHelper.logUserEvent("\u529f\u80fd\u5b8c\u6210_\u6587\u5b57\u52a8\u753b\u5b8c\u6210", "1.9.4");
        }
        if (font != null) {
            AnalyticsHelper.logUserEvent("\u529f\u80fd\u5b8c\u6210_\u6587\u5b57\u5b57\u4f53\u5b8c\u6210", "1.9.4");
        }
        if (color != null) {
            AnalyticsHelper.logUserEvent("\u529f\u80fd\u5b8c\u6210_\u6587\u5b57\u989c\u8272\u5b8c\u6210", "1.9.4");
        }
    }
    
    /**
     * The check here avoids posting work when there is no text view. seekAnimToTime checks again
     * because clearText may null the view before the posted task runs.
     */
    public void onPlaybackProgress(long player, long total, long start, long end){
        if(animateTextView == null) return;
        
        ThreadUtil.runOnUiThread(() -> {
            seekAnimToTime(player, start);
        });
    }
    
    /**
     * The animation length is the scaled duration multiplied by 1000, and the offset from start
     * wraps around it. With a scaled duration of 2000 and an offset of 5,000,000, the remainder is
     * 1,000,000, which gives 0.5. An offset before start stays negative under Java's %, and a zero
     * duration makes the long modulo throw ArithmeticException.
     */
    private void seekAnimToTime(long playerTime, long start){
        if(animateTextView == null) return;
        long anim = animateTextView.getScaledDuration() * 1000L;
        float progress = ((playerTime - start) % anim) * 1.0f / anim;
        
        animateTextView.setProgress(progress);
    }
    
    /**
     * Re-centres the sticker on the UI thread, for example once the container has its real size.
     */
    public void refreshAnim(){
        refreshAnimAsync();
    }
    
    private void refreshAnimAsync(){
        ThreadUtil.runOnUiThread(() -> {
            layoutSticker();
        });
    }
    
    /**
     * panelLayout is null before inflation. The sticker is square, so its width serves for both
     * axes: in a 1080 by 1500 container, a 540 sticker goes to (270, 480).
     */
    private void layoutSticker(){
        if(stickerView == null || panelLayout == null) {
            return;
        }
        int stickerSize = stickerView.getWidth();
        stickerView.setPosition((container.getWidth() - stickerSize) / 2f,(container.getHeight() - stickerSize) / 2f);
    }
    
    /**
     * The sticker is a square half the screen width. If the container has not been laid out yet,
     * its size reads 0 and the first position is negative; layoutSticker applies the same centring
     * later.
     */
    private void createSticker() {
        stickerView = new OkStickerView(container.getContext());
        
        int width = (int) (ScreenUtils.getScreenWidth() / 2f);
        int height = width;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width,height);
        
        container.addView(stickerView, layoutParams);
        stickerView.setPosition((container.getWidth() - width) / 2f,(container.getHeight() - height) / 2f);
        
        stickerView.setShowBorderAndIcon(false);
        stickerView.setOperationListener(new OkStickerView.OperationListener() {
            // Smallest part of the sticker, in pixels, that must stay inside the container.
            private int margin = ScreenUtils.dp2px(30f);
            
            @Override
            public void onDelete(OkStickerView view) {
                clearText();
                resetAdapters();
                
                setPanelVisible(false);
                activity.setControlsVisible(true);
            }
            
            @Override
            public void onEdit(OkStickerView view) {
                showEditDialog();
            }
            
            @Override
            public boolean canMove(OkStickerView view, float x, float y) {
                if (view.getWidth() + x < margin) {
                    return false;
                }
                
                if (view.getHeight() + y < margin) {
                    return false;
                }
                
                if (y > container.getHeight() - margin - 10) {
                    return false;
                }
                
                return !(x > (container.getWidth() - margin));
            }
        });
    }
    
    /**
     * Only the adapters' highlighted indices are reset; the font, colour and animBean fields are
     * not touched.
     */
    private void resetAdapters(){
        fontAdapter.setSelectedIndex(0);
        colorAdapter.setSelectedIndex(0);
        animAdapter.setSelectedIndex(0);
    }
   
    public void deselectSticker(){
        setStickerDeselected(true);
    }
    
    /**
     * true hides the border and controls and unselects the sticker; false shows them and selects
     * it.
     */
    private void setStickerDeselected(boolean deselected) {
        if (stickerView == null) {
            return;
        }
        stickerView.setShowBorderAndIcon(!deselected);
        stickerView.setSelect(!deselected);
    }
    
    /**
     * Removes the old sticker and adds a fresh empty one, so after inflation the container holds a
     * single sticker from this panel.
     */
    private void clearText(){
        // clear sticker
        color = null;
        animBean = null;
        font = null;
        animateTextView = null;
        
        if(stickerView != null) {
            container.removeView(stickerView);
        }
        createSticker();
    }
    
    
    /**
     * Creates a plain text view on first use. Empty text falls back to the placeholder string, and
     * the sticker is selected so its border and controls show.
     */
    private void applyText(String text) {
        if (animateTextView == null) {
            createAnimView(null);
        }
        if (TextUtils.isEmpty(text)) {
            text = activity.getResources().getString(R.string.click_edit_text);
        }
        animateTextView.setText(text);
        stickerView.refreshContent();
        
        setStickerDeselected(false);
    }
    
    /**
     * A replacement view inherits the text, colour and font of the view it replaces, which is
     * stopped first; a first view starts with the placeholder text in white. 0xffffffff equals -1
     * as an int, so the colour falls back to the colour adapter's selection both for a first view
     * and when the old view was opaque white.
     */
    private void createAnimView(AnimTextBean animTextBean) {
        String text = activity.getResources().getString(R.string.click_edit_text);
        int textColor = 0xffffffff;
        Typeface font = null;
        if (animateTextView != null) {
            animateTextView.stop();
            
            text = animateTextView.getText();
            textColor = animateTextView.getTextColor();
            font = animateTextView.getFont();
        }
        
        // fall back to the adapters' current selection
        if (textColor == -1) {
            AnimTextColor selectedColor = colorAdapter.getSelectedColor();
            if (selectedColor != null) {
                textColor = Color.parseColor(selectedColor.colorStr);
            }
        }
        
        // When no font is carried over, the font adapter's current selection is loaded.
        if (font == null) {
            AnimTextFont selectedFont = fontAdapter.getSelectedFont();
            if (selectedFont != null) {
                font = FontUtils.loadTypeface(selectedFont.getFontPath());
            }
        }
        // The animation bean decides which view is created. The new view becomes the sticker's
        // content and the sticker is selected.
        animateTextView = AnimTextViewLoader.createView(container.getContext(), animTextBean);
        animateTextView.setText(text);
        animateTextView.setTextColor(textColor);
        animateTextView.setFont(font);
        stickerView.setContentView(animateTextView);
        setStickerDeselected(false);
    }
    
    private void bindFontSelect(){
        fontAdapter.setOnItemSelectedListener((index, font) -> {
            onFontSelected(index, font);
        });
    }
    
    /**
     * The field updates even when there is no text view yet. createAnimView later reads the
     * adapter's selection, not this field.
     */
    private void onFontSelected(int index, AnimTextFont font){
        this.font = font;
        recyclerView.smoothScrollToCenter(index);
        
        if(animateTextView != null) {
            animateTextView.setFont(FontUtils.loadTypeface(font.getFontPath()));
            stickerView.refreshContent();
        }
    }
    
    private void bindAnimSelect(){
        animAdapter.setOnItemSelectedListener((index, bean) -> {
            onAnimSelected(index, bean);
        });
    }
    
    /**
     * Every animation pick rebuilds the text view, which keeps its text, colour and font.
     */
    private void onAnimSelected(int index, AnimTextBean bean){
        animBean = bean;
        recyclerView.smoothScrollToCenter(index);
        
        createAnimView(bean);
    }
    
    private void bindColorSelect(){
        colorAdapter.setOnItemSelectedListener((index, color) -> {
            onColorSelected(index, color);
        });
    }
    
    /**
     * Color.parseColor throws IllegalArgumentException for a colour string it cannot parse.
     */
    private void onColorSelected(int index, AnimTextColor color){
        this.color = color;
        recyclerView.smoothScrollToCenter(index);
        
        if(animateTextView != null) {
            animateTextView.setTextColor(Color.parseColor(color.colorStr));
        }
    }
    
    public void release(){
        
    }
    
    /**
     * Same mapping as onPlaybackProgress: when a text view exists, it posts seekAnimTime to the UI
     * thread.
     */
    public void onPlaybackTick(long time, long total, long start, long end){
        if(animateTextView == null) {
            return;
        }
        ThreadUtil.runOnUiThread(() -> {
            seekAnimTime(time, start);
        });
    }
    
    /**
     * Same looping progress as seekAnimToTime; for times after start, the result lies in [0, 1).
     */
    private void seekAnimTime(long playerTime, long start){
        if(animateTextView == null) return;
        long duration = animateTextView.getScaledDuration() * 1000L;
        float progress = ((playerTime - start) % duration) * 1.0f / duration;
        
        animateTextView.setProgress(progress);
    }
    
    /**
     * True after applyText or an animation pick; false after clearText or before any text is
     * applied.
     */
    public boolean hasAnimText(){
        return animateTextView != null;
    }
}
