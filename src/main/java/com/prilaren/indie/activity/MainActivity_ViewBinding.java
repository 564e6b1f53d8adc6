/*
 * Looks up every view the main camera screen needs in the inflated layout, stores each in its
 * MainActivity field, and wires taps on twelve of them to the matching MainActivity click method
 * through Butter Knife's debouncing listener. The constructor does all binding in one pass, and
 * unbind undoes it by nulling the activity's fields and detaching the listeners. unbind may be
 * called only once. The private View fields exist so unbind can still reach the clickable views
 * after the activity's own fields have been cleared.
 */
package com.prilaren.indie.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prilaren.indie.media.view.CameraView;
import com.prilaren.indie.view.ModeMenuView;
import com.prilaren.indie.view.ShutterView;
import com.prilaren.indie.view.WatermarkView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.ryzenrise.indie.cn.R;

public class MainActivity_ViewBinding implements Unbinder {
    /**
     * Activity whose fields are filled in; unbind sets this to null, which is how a repeated
     * unbind is detected.
     */
    private MainActivity target;

    /**
     * Each clickable view is kept here as well as in the activity, because unbind nulls the
     * activity's fields before it removes the listeners and needs its own references for that
     * step.
     */
    private View switchView;
    private View recordView;
    private View galleryView;
    private View ratioView;
    private View effectView;
    private View settingView;

    private View filterView;

    private View moreView;

    private View videoDeleteView;
    private View shootView;

    private View videoDoneView;

    private View vipView;

    /**
     * Every lookup throws if source has no view with that id or the view is of another class, so a
     * layout that drifts from these fields fails here at bind time rather than later with a null
     * field. The quoted strings serve only as the description in that error.
     */
    public MainActivity_ViewBinding(final MainActivity target, View source) {
        this.target = target;

        // rootView is looked up by id like every other view, so rl_root must be a RelativeLayout
        // inside source.
        target.rootView = Utils.findRequiredViewAsType(source, R.id.rl_root, "field 'rootView'", RelativeLayout.class);
        target.cameraFl = Utils.findRequiredViewAsType(source, R.id.fl_camera, "field 'cameraFl'", FrameLayout.class);
        target.cameraView = Utils.findRequiredViewAsType(source, R.id.view_camera, "field 'cameraView'", CameraView.class);
        // The two camera mask views are found without a type, so any View class is accepted for
        // them.
        target.cameraTopMaskView = Utils.findRequiredView(source, R.id.view_camera_mask_top, "field 'cameraTopMaskView'");
        target.cameraBottomMaskView = Utils.findRequiredView(source, R.id.view_camera_mask_bottom, "field 'cameraBottomMaskView'");
        // One local is reused for every clickable view: it is found once as a plain View, cast
        // into the typed activity field, remembered in this binding's field, then given a
        // listener.
        View view;
        view = Utils.findRequiredView(source, R.id.view_record, "field 'recordShutterView' and method 'clickRecord'");
        target.recordShutterView = Utils.castView(view, R.id.view_record, "field 'recordShutterView'", ShutterView.class);
        recordView = view;
        // The debouncing listener drops taps that arrive before it re-enables itself after a
        // previous tap, so overlapping taps on the shutter do not call clickRecord twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickRecord();
            }
        });
        view = Utils.findRequiredView(source, R.id.view_shoot, "field 'shootShutterView' and method 'clickShoot'");
        // Both shutters must be ShutterView in the layout; castView throws otherwise.
        target.shootShutterView = Utils.castView(view, R.id.view_shoot, "field 'shootShutterView'", ShutterView.class);
        shootView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickShoot();
            }
        });
        // Views bound with a field but no handler, like recordedTimeTv, are only nulled in unbind
        // and need no listener cleanup.
        target.recordedTimeTv = Utils.findRequiredViewAsType(source, R.id.tv_recorded_time, "field 'recordedTimeTv'", TextView.class);
        view = Utils.findRequiredView(source, R.id.iv_video_done, "field 'videoDoneIv' and method 'clickVideoDone'");
        target.videoDoneIv = Utils.castView(view, R.id.iv_video_done, "field 'videoDoneIv'", ImageView.class);
        videoDoneView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickVideoDone();
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_video_delete, "field 'videoDeleteIv' and method 'clickVideoDelete'");
        target.videoDeleteIv = Utils.castView(view, R.id.iv_video_delete, "field 'videoDeleteIv'", ImageView.class);
        videoDeleteView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickVideoDelete();
            }
        });
        target.operationPanel = Utils.findRequiredViewAsType(source, R.id.ll_operation, "field 'operationPanel'", LinearLayout.class);
        target.modeMenuView = Utils.findRequiredViewAsType(source, R.id.view_mode_menu, "field 'modeMenuView'", ModeMenuView.class);
        view = Utils.findRequiredView(source, R.id.iv_effect, "field 'effectIv' and method 'clickEffect'");
        target.effectIv = Utils.castView(view, R.id.iv_effect, "field 'effectIv'", ImageView.class);
        effectView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickEffect();
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_filter, "field 'filterIv' and method 'clickFilter'");
        target.filterIv = Utils.castView(view, R.id.iv_filter, "field 'filterIv'", ImageView.class);
        filterView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickFilter();
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_menu_setting, "field 'settingIv' and method 'clickSetting'");
        target.settingIv = Utils.castView(view, R.id.iv_menu_setting, "field 'settingIv'", ImageView.class);
        settingView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickSetting();
            }
        });
        target.unreadTv = Utils.findRequiredViewAsType(source, R.id.tv_unread, "field 'unreadTv'", TextView.class);
        view = Utils.findRequiredView(source, R.id.iv_menu_switch, "field 'switchCameraIv' and method 'clickSwitch'");
        target.switchCameraIv = Utils.castView(view, R.id.iv_menu_switch, "field 'switchCameraIv'", ImageView.class);
        switchView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickSwitch();
            }
        });
        target.watermarkView = Utils.findRequiredViewAsType(source, R.id.view_watermark, "field 'watermarkView'", WatermarkView.class);
        view = Utils.findRequiredView(source, R.id.iv_menu_gallery, "field 'galleryIv' and method 'clickGallery'");
        // galleryIv is cast to RoundedImageView rather than ImageView, so the layout must declare
        // that class for iv_menu_gallery.
        target.galleryIv = Utils.castView(view, R.id.iv_menu_gallery, "field 'galleryIv'", RoundedImageView.class);
        galleryView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickGallery();
            }
        });
        target.topMenuPanel = Utils.findRequiredViewAsType(source, R.id.cl_top_menu, "field 'topMenuPanel'", ConstraintLayout.class);
        target.shootingTimeTv = Utils.findRequiredViewAsType(source, R.id.tv_shooting_time, "field 'shootingTimeTv'", TextView.class);
        view = Utils.findRequiredView(source, R.id.iv_menu_more, "field 'moreMenuIv' and method 'clickMenuMore'");
        target.moreMenuIv = Utils.castView(view, R.id.iv_menu_more, "field 'moreMenuIv'", ImageView.class);
        moreView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickMenuMore();
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_menu_ratio, "field 'ratioMenuIv' and method 'clickRatio'");
        target.ratioMenuIv = Utils.castView(view, R.id.iv_menu_ratio, "field 'ratioMenuIv'", ImageView.class);
        ratioView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickRatio();
            }
        });
        // Every field assigned in this constructor has a matching null in unbind, and every
        // listener view a matching setOnClickListener(null), so a new binding needs an entry in
        // both places.
        view = Utils.findRequiredView(source, R.id.iv_menu_vip, "field 'vipIv' and method 'clickVip'");
        target.vipIv = Utils.castView(view, R.id.iv_menu_vip, "field 'vipIv'", ImageView.class);
        vipView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickVip();
            }
        });
    }

    @Override
    public void unbind() {
        // Reading target into a local and clearing the field first means a second call hits the
        // null check and throws instead of clearing again.
        MainActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the activity's fields lets the view tree be collected even if the activity
        // object outlives its layout.
        target.rootView = null;
        target.cameraFl = null;
        target.cameraView = null;
        target.cameraTopMaskView = null;
        target.cameraBottomMaskView = null;
        target.recordShutterView = null;
        target.shootShutterView = null;
        target.recordedTimeTv = null;
        target.videoDoneIv = null;
        target.videoDeleteIv = null;
        target.operationPanel = null;
        target.modeMenuView = null;
        target.effectIv = null;
        target.filterIv = null;
        target.settingIv = null;
        target.unreadTv = null;
        target.switchCameraIv = null;
        target.watermarkView = null;
        target.galleryIv = null;
        target.topMenuPanel = null;
        target.shootingTimeTv = null;
        target.moreMenuIv = null;
        target.ratioMenuIv = null;
        target.vipIv = null;

        // Each anonymous listener captures target, so removing it stops the views from holding the
        // activity; the view reference itself is then dropped from this binding.
        recordView.setOnClickListener(null);
        recordView = null;
        shootView.setOnClickListener(null);
        shootView = null;
        videoDoneView.setOnClickListener(null);
        videoDoneView = null;
        videoDeleteView.setOnClickListener(null);
        videoDeleteView = null;
        effectView.setOnClickListener(null);
        effectView = null;
        filterView.setOnClickListener(null);
        filterView = null;
        settingView.setOnClickListener(null);
        settingView = null;
        switchView.setOnClickListener(null);
        switchView = null;
        galleryView.setOnClickListener(null);
        galleryView = null;
        moreView.setOnClickListener(null);
        moreView = null;
        ratioView.setOnClickListener(null);
        ratioView = null;
        vipView.setOnClickListener(null);
        vipView = null;
    }
}
