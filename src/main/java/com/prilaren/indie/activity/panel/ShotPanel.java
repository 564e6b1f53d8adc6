/*
 * Shows a captured photo full-size over a parent layout and lets the user discard it, save it, or
 * open it for editing. showPicture inflates the panel on first use, keeps the picture and an
 * optional watermarked copy as bitmaps owned by this panel, and attaches the panel. The delete
 * button only detaches it. Saving writes the bitmaps to temp files through saveShot, copies the
 * file that matches the purchase state to a fresh photo path, and hands the SavedMedia to the
 * activity. The edit and done buttons are locked during save or edit and stay locked until
 * enableButtons is called.
 */
package com.prilaren.indie.activity.panel;

import android.Manifest;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.prilaren.indie.activity.MainActivity;
import com.prilaren.indie.bean.SavedMedia;
import com.prilaren.indie.config.AnalyticsHelper;
import com.prilaren.indie.config.MediaStorage;
import com.prilaren.indie.config.PermissionCache;
import com.prilaren.indie.config.PurchaseManager;
import com.prilaren.indie.media.MediaType;
import com.prilaren.indie.util.BitmapUtil;
import com.prilaren.indie.util.PermissionUtils2;
import com.prilaren.indie.util.ToastUtils;
import com.prilaren.utils.FileUtil;
import com.ryzenrise.indie.cn.R;

import java.io.File;

public class ShotPanel {
    
    /**
     * Host layout; shotLayout is added to and removed from it rather than having its visibility
     * toggled.
     */
    private RelativeLayout parentLayout;
    private RelativeLayout shotLayout;
    private ImageView pictureView;
    private ImageView deleteButton;
    private ImageView doneButton;
    
    private ImageView editButton;
    
    public MainActivity activity;
    /**
     * Guards inflateView so the layout is inflated and the listeners are bound only once; every
     * view field is null until then.
     */
    private boolean inited;
    /**
     * Picture currently shown, owned by this panel. It is recycled when a different bitmap
     * replaces it or when recycleBitmaps runs.
     */
    private Bitmap bitmap;
    
    /**
     * Picture combined with the watermark, built in showPicture; saveShot writes it as a file only
     * when PurchaseManager.unlocked is false.
     */
    private Bitmap watermarkBitmap;
    
    public ShotPanel(MainActivity activity, RelativeLayout relativeLayout) {
        this.activity = activity;
        this.parentLayout = relativeLayout;
    }
    
    private void inflateView(){
        if(inited) {
            return;
        }
        inited = true;
        // Inflated with attachToRoot false, so the parent's layout params apply but attaching is
        // left to showShot.
        shotLayout = (RelativeLayout) LayoutInflater.from(parentLayout.getContext()).inflate(R.layout.panel_main_shot,parentLayout,false);
        pictureView = shotLayout.findViewById(R.id.iv_picture);
        deleteButton = shotLayout.findViewById(R.id.iv_photo_delete);
        doneButton = shotLayout.findViewById(R.id.iv_photo_done);
        
        editButton = shotLayout.findViewById(R.id.iv_shot_edit);
        
        bindDeleteClick();
        bindConfirmClick();
        bindEditClick();
    }
    
    private void showShot(){
        // Removing first means a repeated show never adds the view twice, and re-adding puts it
        // last, on top of its siblings. On the first show the removal does nothing because the
        // view is not yet a child.
        parentLayout.removeView(shotLayout);
        parentLayout.addView(shotLayout);

        AnalyticsHelper.logEvent("\u62cd\u7167_\u5b8c\u6210");
    }
    
    private void hideShot(){
        parentLayout.removeView(shotLayout);
    }
    
    /**
     * Does nothing when the picture is null or recycled, and the previous picture and watermark
     * then stay in place.
     */
    public void showPicture(Bitmap picture, Bitmap watermark) {
        inflateView();
        if (picture != null && !picture.isRecycled()) {
            // The old watermark is held aside so it is recycled only after the view has switched
            // to the new picture.
            Bitmap oldWatermark = watermarkBitmap;
            watermarkBitmap = null;
            if (watermark != null && !watermark.isRecycled()) {
                watermarkBitmap = BitmapUtil.addWatermark(picture, watermark);
            }
            // The view is pointed at the new picture before any old bitmap is recycled, so it
            // never draws a recycled bitmap.
            pictureView.setImageBitmap(picture);
            // An old bitmap is recycled only when it is not the bitmap being kept, so passing the
            // same picture again keeps it alive.
            if (bitmap != null && bitmap != picture) bitmap.recycle();
            if (oldWatermark != null && oldWatermark != watermarkBitmap && oldWatermark != picture) oldWatermark.recycle();
            bitmap = picture;
            showShot();
        }
    }
    
    private void bindDeleteClick() {
        deleteButton.setOnClickListener(this::onDeleteClick);
    }
    
    private void onDeleteClick(View v){
        // The bitmaps are kept here; confirmShot or the next showPicture recycles them.
        pictureView.setImageDrawable(null);
        hideShot();
        AnalyticsHelper.logUserEvent("\u62cd\u7167_\u4e2d\u95f4\u9875_\u8fd4\u56de", "1.9.4");
    }
    
    private void bindConfirmClick() {
        doneButton.setOnClickListener(this::onConfirmClick);
    }
    
    private void onConfirmClick(View v){
        // Without write access, the first tap requests both storage permissions. The cached flag
        // is set as soon as the request is sent, so later taps only show a toast and do not ask
        // again.
        if (!PermissionUtils2.hasWriteStoragePermission()) {
            if (PermissionCache.getInstance().isReadPermissionGranted()) {
                ToastUtils.showShortToast("没有读写权限，无法存储文件");
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
                PermissionCache.getInstance().setReadPermissionGranted();
            }
            return;
        }
        confirmShot();
    }
    
    /**
     * Order matters here. The view is cleared and detached before saving, so it no longer
     * references the bitmaps. saveAndReturn must read bitmap and watermarkBitmap before
     * recycleBitmaps frees them. The buttons are left locked.
     */
    public void confirmShot() {
        setButtonsLocked(true);
        pictureView.setImageDrawable(null);
        hideShot();
        saveAndReturn();
        recycleBitmaps();
    }
    
    /**
     * Stops silently when saveShot fails, since it shows its own toast, or when the activity has
     * been detached. Otherwise the temp file is copied to a permanent path before the save screen
     * opens.
     */
    private void saveAndReturn(){
        SavedMedia sm = saveShot();
        if (sm == null) {
            return;
        }
        if(activity == null) {
            return;
        }
        copyMediaFile(sm);
        activity.openSaveActivity(sm);
        activity.logShootFinishedAsync();
        AnalyticsHelper.logUserEvent("\u62cd\u7167_\u4e2d\u95f4\u9875_\u786e\u5b9a", "2.1.0");
    }
    
    /**
     * Copies only the file the user receives: the unwatermarked one when unlocked, otherwise the
     * watermarked one, and repoints that field to the copy. Because saveShot may store the same
     * temp path in both fields, the other field can still point at the temp file.
     */
    private void copyMediaFile(SavedMedia sm) {
        if (sm == null) {
            return;
        }
        
        String target = MediaStorage.newPhotoPath();
        String temp;
        if (PurchaseManager.unlocked) {
            temp = sm.noWatermarkMedia;
            sm.noWatermarkMedia = target;
        } else {
            temp = sm.hasWatermarkMedia;
            sm.hasWatermarkMedia = target;
        }
        
        FileUtil.copyFile(temp, target);
    }
    
    /**
     * Writes the plain picture to a new temp file and stores that path in both media fields. A
     * second temp file is written and set as the watermarked media only when the app is not
     * unlocked and a live watermark bitmap exists. Width and height come from the plain picture.
     */
    private SavedMedia saveShot() {
        if (bitmap == null || bitmap.isRecycled()) {
            ToastUtils.showShortToast(activity.getString(R.string.image_not_exsit));
            return null;
        }
        
        SavedMedia savedMedia = new SavedMedia();
        savedMedia.setVideo(false);
        
        String path = MediaStorage.newTempPhotoPath();
        if (path == null) {
            ToastUtils.showShortToast("File create failed");
            return null;
        }
        BitmapUtil.saveBitmap(bitmap, path);
        
        savedMedia.setNoWatermarkMedia(path);
        savedMedia.setHasWatermarkMedia(path);
        savedMedia.width = bitmap.getWidth();
        savedMedia.height = bitmap.getHeight();
        
        if (!PurchaseManager.unlocked) {
            if(watermarkBitmap != null && !watermarkBitmap.isRecycled()){
                path = MediaStorage.newTempPhotoPath();
                BitmapUtil.saveBitmap(watermarkBitmap, path);
                savedMedia.setHasWatermarkMedia(path);
            }
        }
        
        return savedMedia;
    }
    
    private void bindEditClick() {
        editButton.setOnClickListener(this::onEditClick);
    }
    
    /**
     * Saves to temp files as confirm does, but opens the editor with the unwatermarked path
     * whatever the purchase state. On any failure the buttons are unlocked again; on success they
     * stay locked.
     */
    private void onEditClick(View v){
        setButtonsLocked(true);
        
        SavedMedia sm = saveShot();
        if (sm == null) {
            setButtonsLocked(false);
            return;
        }
        String path = sm.noWatermarkMedia;
        boolean exists = new File(path).exists();
        if(!exists) {
            ToastUtils.showShortToast("The file is not exist");
            setButtonsLocked(false);
            return;
        }
        activity.logShootFinishedAsync();
        activity.prepareMediaInfo(MediaType.IMAGE, path, 1);
        AnalyticsHelper.logEvent("\u62cd\u7167_\u7f16\u8f91");
    }
    
    /**
     * Each bitmap is nulled only when it is recycled here. A bitmap already recycled elsewhere
     * stays referenced, and saveShot's isRecycled check handles that case.
     */
    public void recycleBitmaps(){
        if(bitmap != null && !bitmap.isRecycled()){
            bitmap.recycle();
            bitmap = null;
        }
        
        if(watermarkBitmap != null && !watermarkBitmap.isRecycled()){
            watermarkBitmap.recycle();
            watermarkBitmap = null;
        }
    }
    
    /**
     * editButton is null before inflation, so this does nothing then; the delete button is never
     * locked.
     */
    private void setButtonsLocked(boolean locked){
        if(editButton == null) return;
        editButton.setClickable(!locked);
        doneButton.setClickable(!locked);
    }
    
    public void enableButtons(){
        setButtonsLocked(false);
    }
    
    /**
     * After this, saveAndReturn skips the copy and the navigation, although saveShot still runs.
     */
    public void detachActivity(){
        activity = null;
    }
    
}
