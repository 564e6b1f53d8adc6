/*
 * Runs a media picker screen: a loader builds media folders, the folder list fills a four-column
 * grid, and a horizontal strip collects picks until Done is tapped. In pickOnTap mode a single tap
 * finishes at once, and the Done button and strip are hidden. Folder loads and camera launches go
 * through PhotoListPermissions, which calls back into loadFolders and onCaptureTypeSelected once
 * permissions are held. After a camera result the new file is scanned, the folders reload, and the
 * captured path is selected in the grid; lifecycle flags decide whether a resume triggers a
 * reload. Results go back in a "medias" extra only when returnAsList is set, otherwise to
 * overridable hooks.
 */
package com.prilaren.album.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.prilaren.album.AlbumIds;
import com.prilaren.album.adapter.FolderAdapter;
import com.prilaren.album.adapter.MediaAdapter;
import com.prilaren.album.adapter.SelectedAdapter;
import com.prilaren.album.bean.AlbumConfig;
import com.prilaren.album.bean.GalleryMedia;
import com.prilaren.album.bean.MediaFolder;
import com.prilaren.album.bean.MediaType;
import com.prilaren.album.loading.LoadingDialog2;
import com.prilaren.album.util.AnimationUtil;
import com.prilaren.album.util.FileUtil;
import com.prilaren.album.util.MediaLoader;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.indie.view.SmoothLinearLayoutManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoListActivity extends AppCompatActivity {
    private AlbumConfig config;
    private MediaAdapter photoAdapter;
    private FolderAdapter folderAdapter;
    private SelectedAdapter selectedAdapter;
    private SmartRecyclerView photosRecycler;
    private SmartRecyclerView foldersRecycler;
    private SmartRecyclerView selectedRecycler;
    private TextView titleText;
    private TextView doneButton;
    private LinearLayout foldersPanel;
    /**
     * Name of the last selected folder, or null before the first selection; applyFolderData passes
     * it to selectFolder after every reload so the same folder stays open.
     */
    private String folderName;
    /**
     * Created lazily in loadFolders and reused across reloads; releaseFolderPopup quits and nulls
     * it, so a later load builds a fresh one.
     */
    private MediaLoader folderPopup;
    /**
     * onStop sets this and clears returnedFromCamera; onActivityResult runs before onResume, so
     * returning from the camera sets returnedFromCamera again and onResume skips its reload.
     */
    private boolean wasStopped = false;
    private boolean returnedFromCamera = false;
    /**
     * Blocks a second pickOnTap tap from returning a second result while the first is finishing;
     * onResume clears it.
     */
    private boolean pickInProgress = false;
    private LoadingDialog2 loadingDialog;
    /**
     * Path of the file handed to the camera as EXTRA_OUTPUT; scanned after capture and then
     * selected in the grid.
     */
    private String capturedPath;
    private boolean captureRequested;
    private LinearLayout cameraMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AlbumIds.LayoutIds.activity_photo_list);
        getWindow().setBackgroundDrawable(null);
        // A missing "albumConfig" extra falls back to AlbumConfig.defaults(), so config is never
        // null after this.
        config = getIntent().getParcelableExtra("albumConfig");
        if (config == null) {
            config = AlbumConfig.defaults();
        }
        bindViews();
        setupViews();
    }

    /**
     * 绑定视图引用。
     */
    private void bindViews() {
        titleText = findViewById(AlbumIds.ViewIds.tv_title);
        doneButton = findViewById(AlbumIds.ViewIds.tv_done);
        foldersPanel = findViewById(AlbumIds.ViewIds.ll_folders_panel);
        foldersRecycler = findViewById(AlbumIds.ViewIds.rv_folders);
        photosRecycler = findViewById(AlbumIds.ViewIds.rv_photos);
        selectedRecycler = findViewById(AlbumIds.ViewIds.rv_selected);
        cameraMenu = findViewById(AlbumIds.ViewIds.ll_camera_menu);
    }

    /**
     * 初始化界面和列表。
     */
    private void setupViews() {
        // A tap finishes the screen in pickOnTap mode, so the Done button and selection strip have
        // nothing to do and are hidden.
        doneButton.setVisibility(config.pickOnTap ? View.GONE : View.VISIBLE);
        selectedRecycler.setVisibility(config.pickOnTap ? View.GONE : View.VISIBLE);
        // 文件夹列表
        folderAdapter = new FolderAdapter();
        foldersRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        foldersRecycler.setHasFixedSize(true);
        // The cast expects each list to keep its default animator; turning off change animations
        // stops item updates from cross-fading.
        DefaultItemAnimator folderAnimator = (DefaultItemAnimator) foldersRecycler.getItemAnimator();
        folderAnimator.setSupportsChangeAnimations(false);
        foldersRecycler.setAdapter(folderAdapter);
        // 照片列表
        photoAdapter = new MediaAdapter();
        // The camera cell depends on showCamera. onFolderSelected further limits it to the first
        // folder.
        photoAdapter.setShowCamera(config.showCamera);
        // Four cells per row.
        photosRecycler.setLayoutManager(new GridLayoutManager(this, 4));
        photosRecycler.setHasFixedSize(true);
        DefaultItemAnimator photoAnimator = (DefaultItemAnimator) photosRecycler.getItemAnimator();
        photoAnimator.setSupportsChangeAnimations(false);
        photosRecycler.setAdapter(photoAdapter);
        // 已选列表
        selectedAdapter = new SelectedAdapter();
        selectedRecycler.setLayoutManager(new SmoothLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        selectedRecycler.setHasFixedSize(true);
        DefaultItemAnimator selectedAnimator = (DefaultItemAnimator) selectedRecycler.getItemAnimator();
        selectedAnimator.setSupportsChangeAnimations(false);
        selectedRecycler.setAdapter(selectedAdapter);
        // 点击事件
        findViewById(AlbumIds.ViewIds.iv_back).setOnClickListener(this::onBackClicked);
        setTitleListener();
        setFolderSelectListener();
        setPhotoListener();
        setSelectedListener();
        setDoneListener();
        setFoldersPanelListener();
        setupCameraMenu();
        // 加载相册数据
        PhotoListPermissions.loadFoldersWithPermission(this);
    }

    /**
     * 返回按钮点击。
     */
    private void onBackClicked(View view) {
        finish();
    }

    /**
     * 拉起文件夹列表数据。
     */
    void loadFolders() {
        // The dialog stays up until applyFolderData hides it after the async load.
        showLoading();
        if (folderPopup == null) {
            folderPopup = new MediaLoader();
            // The loader gets the localized "all" folder name once, on creation; later reloads
            // reuse it.
            folderPopup.setFolderName(getString(AlbumIds.StringIds.album_all));
        }
        folderPopup.load(this, config.mediaType, this::onFoldersLoaded);
    }

    /**
     * 文件夹数据回调。
     */
    private void onFoldersLoaded(List<MediaFolder> folders) {
        // The loader callback can arrive after the screen is gone. runOnUiThread runs the update
        // immediately on the main thread, or posts it there from any other thread.
        if (isDestroyed() || isFinishing()) {
            return;
        }
        runOnUiThread(() -> applyFolderData(folders));
    }

    /**
     * 应用文件夹数据。
     */
    private void applyFolderData(List<MediaFolder> folders) {
        if (folderAdapter != null) {
            // Marks the folder panel as open so that, if selectFolder reports through
            // onFolderSelected, the toggle there closes the panel rather than opening it.
            titleText.setSelected(true);
            folderAdapter.setFolders(folders);
            folderAdapter.selectFolder(folderName);
            if (returnedFromCamera) {
                // Posted so selection happens after the grid has taken the reloaded medias.
                photosRecycler.post(this::selectPhotoByPath);
            }
        }
        hideLoading();
    }

    /**
     * 选中刚拍摄的照片。
     */
    private void selectPhotoByPath() {
        photoAdapter.selectFirst(capturedPath);
    }

    /**
     * 文件夹标题点击。
     */
    private void onTitleClicked(View view) {
        toggleFolderPanel(true);
    }

    /**
     * 设置文件夹标题点击事件。
     */
    private void setTitleListener() {
        titleText.setOnClickListener(this::onTitleClicked);
    }

    /**
     * 切换文件夹面板。
     */
    private void toggleFolderPanel(boolean animate) {
        // The title's selected state records whether the panel is open: true means open, so this
        // branch closes it.
        if (titleText.isSelected()) {
            titleText.setSelected(false);
            if (animate) {
                // Slides the list up by its own height, from top margin 0 to -height, and hides
                // the panel only after the animation ends.
                AnimationUtil.animateTopMargin(foldersRecycler, 0, -foldersRecycler.getHeight(), new AnimationUtil.OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        foldersRecycler.clearAnimation();
                        foldersPanel.setVisibility(View.GONE);
                    }
                });
            } else {
                foldersPanel.setVisibility(View.GONE);
            }
        } else {
            titleText.setSelected(true);
            foldersPanel.setVisibility(View.VISIBLE);
            if (animate) {
                // The panel is made visible first, then the list slides down from -height to 0.
                AnimationUtil.animateTopMargin(foldersRecycler, -foldersRecycler.getHeight(), 0);
            }
        }
    }

    /**
     * 设置文件夹选中事件。
     */
    private void setFolderSelectListener() {
        folderAdapter.setOnFolderSelectListener(this::onFolderSelected);
    }

    /**
     * 文件夹选中回调。
     */
    private void onFolderSelected(int position, MediaFolder folder, boolean reselected) {
        // reselected doubles as the animate flag, so the panel closes with a slide only when
        // reselected is true and vanishes at once otherwise.
        toggleFolderPanel(reselected);
        folderName = folder.getName();
        titleText.setText(folder.getName());
        // Camera cell state is set before setMedias so the grid is rebuilt with the right first
        // cell.
        photoAdapter.setShowCamera(config.showCamera && folderAdapter.isFirstFolder(folder));
        photoAdapter.setMedias(folder.getMedias());
    }

    /**
     * 文件夹面板点击。
     */
    private void onFoldersPanelClicked(View view) {
        toggleFolderPanel(true);
    }

    /**
     * 设置文件夹面板点击事件。
     */
    private void setFoldersPanelListener() {
        foldersPanel.setOnClickListener(this::onFoldersPanelClicked);
    }

    /**
     * 设置媒体点击事件。
     */
    private void setPhotoListener() {
        photoAdapter.setListener(new MediaAdapter.OnMediaActionListener() {
            @Override
            public void onMediaClick(int position, GalleryMedia media) {
                // pickOnTap: the first tap sets the flag and finishes; further taps are ignored
                // until onResume resets it, as they are if the screen stays open.
                if (config.pickOnTap && (!pickInProgress)) {
                    pickInProgress = true;
                    finishWithMedia(media);
                } else if (!config.pickOnTap) {
                    // With minCount 3, taps with 0, 1 or 2 picked add the media; once 3 are picked
                    // each tap only calls onSelectionChanged and adds nothing.
                    if (config.minCount <= selectedAdapter.getItemCount()) {
                        onSelectionChanged();
                    } else {
                        selectedAdapter.add(media);
                        // Scrolls to the last index, where the media just added sits.
                        selectedRecycler.smoothScrollToPosition(selectedAdapter.getItemCount() - 1);
                    }
                }
            }

            @Override
            public void onCameraClick() {
                // The grid's camera cell uses the configured media type; IMAGE_AND_VIDEO opens the
                // chooser menu instead of the camera.
                PhotoListPermissions.launchCaptureWithPermission(PhotoListActivity.this, config.mediaType);
            }
        });
    }

    /**
     * 已选项移除回调。
     */
    private void onSelectedRemoved(int position, GalleryMedia media) {
        // Removal is by strip position, as reported by SelectedAdapter.
        selectedAdapter.removeAt(position);
    }

    /**
     * 设置已选项事件。
     */
    private void setSelectedListener() {
        selectedAdapter.setListener(this::onSelectedRemoved);
    }

    /**
     * 完成按钮点击。
     */
    private void onDoneClicked(View view) {
        // Returns whatever the strip holds, including an empty list when nothing was picked.
        finishWithMedias(selectedAdapter.getMedias());
    }

    /**
     * 设置完成按钮事件。
     */
    private void setDoneListener() {
        doneButton.setOnClickListener(this::onDoneClicked);
    }

    /**
     * 返回单个媒体结果。
     */
    private void finishWithMedia(GalleryMedia media) {
        // With returnAsList, even one media is returned as a one-element list. Otherwise it goes to
        // onMediaPicked, which does nothing in this class.
        if (config.returnAsList) {
            ArrayList<GalleryMedia> medias = new ArrayList<>();
            medias.add(media);
            returnResult(medias);
            return;
        }
        onMediaPicked(media);
    }

    /**
     * 返回多个媒体结果。
     */
    private void finishWithMedias(ArrayList<GalleryMedia> medias) {
        // Same rule as finishWithMedia: only returnAsList builds an activity result; otherwise the
        // list goes to onMediasPicked.
        if (config.returnAsList) {
            returnResult(medias);
            return;
        }
        onMediasPicked(medias);
    }

    /**
     * 组装返回结果并关闭页面。
     */
    private void returnResult(ArrayList<GalleryMedia> medias) {
        Intent intent = new Intent();
        // Callers read the picks from the "medias" extra of a RESULT_OK result.
        intent.putParcelableArrayListExtra("medias", medias);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 重置重复点击保护状态。
     */
    protected void resetPickState() {
        // Called from onResume; protected so a subclass can re-enable taps after handling a pick
        // in onMediaPicked.
        pickInProgress = false;
    }

    /**
     * 设置相机菜单显示状态。
     */
    private void setCameraMenuVisible(boolean visible) {
        cameraMenu.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * 绑定相机菜单事件。
     */
    private void setupCameraMenu() {
        // 拍照
        findViewById(AlbumIds.ViewIds.tv_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Menu choices go through the permission check again with a fixed type, so they
                // come back to onCaptureTypeSelected as IMAGE or VIDEO.
                PhotoListPermissions.launchCaptureWithPermission(PhotoListActivity.this, MediaType.IMAGE);
            }
        });
        // 录像
        findViewById(AlbumIds.ViewIds.tv_record_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoListPermissions.launchCaptureWithPermission(PhotoListActivity.this, MediaType.VIDEO);
            }
        });
        // 关闭菜单
        findViewById(AlbumIds.ViewIds.tv_menu_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCameraMenuVisible(false);
            }
        });
        // Tapping the menu's backdrop closes it, the same as the cancel item.
        cameraMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCameraMenuVisible(false);
            }
        });
    }

    /**
     * 处理相机选项点击。
     */
    void onCaptureTypeSelected(MediaType type) {
        // A null type does nothing. IMAGE and VIDEO launch the camera and close the menu;
        // IMAGE_AND_VIDEO only shows the menu, whose items come back here with a single type.
        if (type == null) {
            return;
        }
        switch (type) {
            case IMAGE:
            case VIDEO:
                launchCamera(type);
                setCameraMenuVisible(false);
                break;
            case IMAGE_AND_VIDEO:
                setCameraMenuVisible(true);
                break;
        }
    }

    /**
     * 启动相机拍摄。
     */
    public void launchCamera(MediaType mediaType) {
        // Any type other than IMAGE uses the video capture action.
        String actionCapture = mediaType == MediaType.IMAGE ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE;
        // The camera is looked up before any file is made, so no output file is created when no
        // camera app exists.
        ComponentName component = findCameraActivity(actionCapture);
        if (component == null) {
            Toast.makeText(PhotoListActivity.this, getString(AlbumIds.StringIds.album_camera_not_found), Toast.LENGTH_SHORT).show();
            return;
        }
        File file = null;
        if (mediaType == MediaType.IMAGE) {
            file = FileUtil.createImageFile();
        } else if (mediaType == MediaType.VIDEO) {
            file = FileUtil.createVideoFile();
        }
        // A null Uri stops the launch with a toast, so the camera never starts without an output
        // target.
        Uri fileUri = FileUtil.getUriForFile(this, file);
        if (fileUri == null) {
            Toast.makeText(this, getString(AlbumIds.StringIds.album_file_create_fail), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(actionCapture);
        intent.setComponent(component);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // Request code 1 is the one onActivityResult checks; capturedPath is set here, before any
        // result can be delivered.
        startActivityForResult(intent, 1);
        capturedPath = file.getPath();
    }

    /**
     * 查找可用相机应用。
     */
    private ComponentName findCameraActivity(String action) {
        // Returns the first matching activity whose app carries FLAG_SYSTEM, so installed
        // non-system camera apps are never chosen; returns null when no system app handles the
        // action.
        Intent dummy = new Intent(action);
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(dummy, 0);
        if (null != list && list.size() > 0) {
            for (ResolveInfo resolveInfo : list) {
                if ((resolveInfo.activityInfo.applicationInfo.flags
                        & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    String cls = resolveInfo.activityInfo.name;
                    String packet = resolveInfo.activityInfo.packageName;
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    return new ComponentName(packet, cls);
                }
            }
        }
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards results so PhotoListPermissions can continue a pending folder load or capture.
        PhotoListPermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful code-1 result counts; a cancelled capture leaves the flags and the
        // grid unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            returnedFromCamera = true;
            captureRequested = true;
            // The scan must finish before reloading, or the new file may not appear in the folder
            // list.
            FileUtil.scanFile(this, capturedPath, this::onCaptureSaved);
        }
    }

    /**
     * 拍摄内容保存完成回调。
     */
    private void onCaptureSaved() {
        // Same guard as onFoldersLoaded: the scan callback can outlive the screen.
        if (isDestroyed() || isFinishing()) {
            return;
        }
        runOnUiThread(this::reloadFoldersAfterCapture);
    }

    /**
     * 拍摄后重新加载文件夹。
     */
    private void reloadFoldersAfterCapture() {
        // Reload goes through the permission check; since returnedFromCamera is set,
        // applyFolderData then selects capturedPath.
        PhotoListPermissions.loadFoldersWithPermission(this);
    }

    /**
     * 展示加载弹窗。
     */
    protected void showLoading() {
        // One dialog is created and reused for every load.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog2(this);
        }
        loadingDialog.show();
    }

    /**
     * 关闭加载弹窗。
     */
    protected void hideLoading() {
        // Does nothing when no dialog exists or it is already hidden, so onDestroy can call it
        // without checking.
        if ((loadingDialog != null) && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 已选数量达到配置值时回调。
     */
    protected void onSelectionChanged() {
    }

    /**
     * 单项选择完成回调。
     */
    protected void onMediaPicked(GalleryMedia media) {
    }

    /**
     * 多项选择完成回调。
     */
    protected void onMediasPicked(ArrayList<GalleryMedia> medias) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        resetPickState();
        // API 19 is the first level with immersive sticky mode; older devices keep the bars.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        // After a visit to another app, wasStopped is true and returnedFromCamera false, so
        // folders reload to pick up media changes; after a capture the scan callback reloads
        // instead.
        if (wasStopped && !returnedFromCamera) {
            PhotoListPermissions.loadFoldersWithPermission(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The loader is released as soon as the screen is finishing; onDestroy calls again, and
        // the null check makes that a no-op.
        if (isFinishing()) {
            releaseFolderPopup();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        wasStopped = true;
        returnedFromCamera = false;
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog before the window is torn down in super.onDestroy.
        hideLoading();
        releaseFolderPopup();
        super.onDestroy();
    }

    /**
     * 释放文件夹加载器。
     */
    private void releaseFolderPopup() {
        if (folderPopup != null) {
            folderPopup.quit();
            folderPopup = null;
        }
    }
}
