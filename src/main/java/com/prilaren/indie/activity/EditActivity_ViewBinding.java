/*
 * Binds EditActivity's layout views into its fields and attaches debounced click listeners that
 * call the activity's click methods. The constructor looks up each view by id and fails if a
 * required one is missing or has the wrong type. Views that carry a listener are also kept in this
 * object so unbind can detach them. unbind clears every bound field and removes each listener, and
 * it may be called only once.
 */
package com.prilaren.indie.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prilaren.indie.media.view.SimpleSurfaceView;
import com.prilaren.indie.view.TransformView;
import com.prilaren.indie.view.WatermarkView;
import com.ryzenrise.indie.cn.R;

public class EditActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind and checked there to detect a second call.
   */
  private EditActivity target;

  /**
   * Listener views are held here because effect, filter, text and crop have no target field, so
   * unbind could not reach them otherwise.
   */
  private View backView;

  private View doneView;

  private View musicMenuView;

  private View effectMenuView;

  private View cropMenuView;

  private View filterMenuView;

  private View textMenuView;

  public EditActivity_ViewBinding(final EditActivity target, View source) {
    this.target = target;

    // Reused for each clickable view: found as a plain View, cast into its target field where one
    // exists, saved here, then given a listener.
    View view;
    // The description string names the field in the exception thrown when the id is missing or the
    // view has another type.
    target.rootView = Utils.findRequiredViewAsType(source, R.id.rl_root, "field 'rootView'", RelativeLayout.class);
    target.bottomPanel = Utils.findRequiredViewAsType(source, R.id.cl_bottom, "field 'bottomPanel'", ConstraintLayout.class);
    target.videoSurfaceView = Utils.findRequiredViewAsType(source, R.id.sv_video, "field 'videoSurfaceView'", SimpleSurfaceView.class);
    view = Utils.findRequiredView(source, R.id.iv_back, "field 'backIv' and method 'clickBack'");
    target.backIv = Utils.castView(view, R.id.iv_back, "field 'backIv'", ImageView.class);
    backView = view;
    // The debouncing listener drops a rapid second click, so a double tap does not call clickBack
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_done, "field 'doneIv' and method 'clickDone'");
    target.doneIv = Utils.castView(view, R.id.iv_done, "field 'doneIv'", ImageView.class);
    doneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickDone();
      }
    });
    target.watermarkView = Utils.findRequiredViewAsType(source, R.id.view_watermark, "field 'watermarkView'", WatermarkView.class);
    target.overLayerView = Utils.findRequiredViewAsType(source, R.id.rl_overlayer, "field 'overLayerView'", RelativeLayout.class);
    target.overTextView = Utils.findRequiredViewAsType(source, R.id.fl_text, "field 'overTextView'", FrameLayout.class);
    target.transformView = Utils.findRequiredViewAsType(source, R.id.touch_view, "field 'transformView'", TransformView.class);
    view = Utils.findRequiredView(source, R.id.tv_menu_music, "field 'musicMenuTv' and method 'clickMusic'");
    target.musicMenuTv = Utils.castView(view, R.id.tv_menu_music, "field 'musicMenuTv'", TextView.class);
    musicMenuView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickMusic();
      }
    });
    target.surfaceTopMaskIv = Utils.findRequiredViewAsType(source, R.id.iv_mask_top, "field 'surfaceTopMaskIv'", ImageView.class);
    target.surfaceBottomMaskIv = Utils.findRequiredViewAsType(source, R.id.iv_mask_bottom, "field 'surfaceBottomMaskIv'", ImageView.class);
    // Effect, filter, text and crop menu items bind only a click method, with no field on the
    // activity.
    view = Utils.findRequiredView(source, R.id.tv_menu_effect, "method 'clickEffects'");
    effectMenuView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickEffects();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_menu_filter, "method 'clickFilters'");
    filterMenuView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickFilters();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_menu_text, "method 'clickText'");
    textMenuView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickText();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_menu_crop, "method 'clickCrop'");
    cropMenuView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickCrop();
      }
    });
  }

  @Override
  public void unbind() {
    EditActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to its views.
    target.rootView = null;
    target.bottomPanel = null;
    target.videoSurfaceView = null;
    target.backIv = null;
    target.doneIv = null;
    target.watermarkView = null;
    target.overLayerView = null;
    target.overTextView = null;
    target.transformView = null;
    target.musicMenuTv = null;
    target.surfaceTopMaskIv = null;
    target.surfaceBottomMaskIv = null;

    // Each listener captures target, so removing it drops that reference from the view.
    backView.setOnClickListener(null);
    backView = null;
    doneView.setOnClickListener(null);
    doneView = null;
    musicMenuView.setOnClickListener(null);
    musicMenuView = null;
    effectMenuView.setOnClickListener(null);
    effectMenuView = null;
    filterMenuView.setOnClickListener(null);
    filterMenuView = null;
    textMenuView.setOnClickListener(null);
    textMenuView = null;
    cropMenuView.setOnClickListener(null);
    cropMenuView = null;
  }
}
