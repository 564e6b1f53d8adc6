/*
 * Wires SaveActivity's views and click handlers from a root view, matching its @BindView and
 * @OnClick annotations. The constructor looks up each required view by id and fails if one is
 * missing or has the wrong type. It then attaches debouncing listeners for save, share, home and
 * back that call the activity's methods. The clicked views are kept so unbind can detach their
 * listeners, and unbind clears every field and may run only once.
 */
package com.prilaren.indie.activity;

import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prilaren.indie.view.SwitchButton;
import com.ryzenrise.indie.cn.R;

public class SaveActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a second unbind is detected.
   */
  private SaveActivity target;

  private View saveView;

  private View shareView;

  private View homeView;

  private View backView;

  public SaveActivity_ViewBinding(SaveActivity target, View source) {
    this.target = target;

    // The string names the field in the error raised when the view is missing or has another type.
    target.rootView = Utils.findRequiredViewAsType(source, R.id.rl_root, "field 'rootView'", RelativeLayout.class);
    target.showPanel = Utils.findRequiredViewAsType(source, R.id.rl_show, "field 'showPanel'", RelativeLayout.class);
    target.pictureIv = Utils.findRequiredViewAsType(source, R.id.iv_picture, "field 'pictureIv'", ImageView.class);
    target.surfaceView = Utils.findRequiredViewAsType(source, R.id.surface_view, "field 'surfaceView'", SurfaceView.class);
    target.watermarkBtn = Utils.findRequiredViewAsType(source, R.id.btn_watermark, "field 'watermarkBtn'", SwitchButton.class);
    target.saveTipTv = Utils.findRequiredViewAsType(source, R.id.tv_save_tip, "field 'saveTipTv'", TextView.class);
    target.adBanner = Utils.findRequiredViewAsType(source, R.id.adBanner, "field 'adBanner'", RelativeLayout.class);
    // A single local is reused for each clickable view; the fields keep each one for unbind.
    View view;
    view = Utils.findRequiredView(source, R.id.iv_save, "method 'clickSave'");
    saveView = view;
    // DebouncingOnClickListener drops clicks that arrive while an earlier one is still pending, so
    // a double tap does not start two saves.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickSave();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_share, "method 'clickShare'");
    shareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickShare();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_home, "method 'clickHome'");
    homeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickHome();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_back, "method 'clickBack'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBack();
      }
    });
  }

  @Override
  public void unbind() {
    SaveActivity target = this.target;
    // A second unbind throws instead of running silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.showPanel = null;
    target.pictureIv = null;
    target.surfaceView = null;
    target.watermarkBtn = null;
    target.saveTipTv = null;
    target.adBanner = null;

    // Listeners are detached so the views no longer hold a reference to the activity through them.
    saveView.setOnClickListener(null);
    saveView = null;
    shareView.setOnClickListener(null);
    shareView = null;
    homeView.setOnClickListener(null);
    homeView = null;
    backView.setOnClickListener(null);
    backView = null;
  }
}
