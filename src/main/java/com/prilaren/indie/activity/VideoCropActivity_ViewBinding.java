/*
 * Looks up the crop screen's views by ID in a given root view, stores them in the activity's
 * fields, and attaches debounced click listeners that forward to the activity's play, rotate, done
 * and back handlers. The constructor does all of the binding in one pass, and unbind undoes it by
 * clearing the fields and detaching the four listeners. The four view fields here exist only so
 * that unbind can still reach the clickable views, and unbind succeeds once per binding.
 */
package com.prilaren.indie.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prilaren.indie.media.view.SimpleSurfaceView;
import com.ryzenrise.indie.cn.R;

public class VideoCropActivity_ViewBinding implements Unbinder {
  private VideoCropActivity target;

  /**
   * Holds the play button separately from the target's playIv field so that unbind can remove its
   * listener after the target fields are cleared; rotateView and doneView follow the same pattern.
   */
  private View playView;

  private View rotateView;

  private View doneView;

  private View backView;

  /**
   * Every lookup here is a required one, so a layout that lacks any of these IDs makes binding
   * fail at this point rather than leaving a null field. The quoted description strings are only
   * used to build that failure message.
   */
  public VideoCropActivity_ViewBinding(final VideoCropActivity target, View source) {
    this.target = target;

    View view;
    target.videoSurfaceView = Utils.findRequiredViewAsType(source, R.id.sv_video, "field 'videoSurfaceView'", SimpleSurfaceView.class);
    view = Utils.findRequiredView(source, R.id.iv_play, "field 'playIv' and method 'clickPlay'");
    target.playIv = Utils.castView(view, R.id.iv_play, "field 'playIv'", ImageView.class);
    playView = view;
    // The debouncing listener drops further clicks until the main thread has run the re-enable
    // step it posts, so rapid repeat taps reach clickPlay only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickPlay();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_rotate, "field 'rotateIv' and method 'clickRotate'");
    target.rotateIv = Utils.castView(view, R.id.iv_rotate, "field 'rotateIv'", ImageView.class);
    rotateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickRotate();
      }
    });
    target.bottomPanel = Utils.findRequiredViewAsType(source, R.id.rl_bottom, "field 'bottomPanel'", RelativeLayout.class);
    target.framesPanel = Utils.findRequiredViewAsType(source, R.id.ll_frames, "field 'framesPanel'", LinearLayout.class);
    target.timeTv = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'timeTv'", TextView.class);
    target.playPoleIv = Utils.findRequiredViewAsType(source, R.id.iv_pole_play, "field 'playPoleIv'", ImageView.class);
    target.leftPoleIv = Utils.findRequiredViewAsType(source, R.id.iv_pole_left, "field 'leftPoleIv'", ImageView.class);
    // The two "1" pole views and the mask and segment views are bound as plain View, with no cast
    // to ImageView.
    target.leftPoleIv1 = Utils.findRequiredView(source, R.id.view_pole_left1, "field 'leftPoleIv1'");
    target.rightPoleIv = Utils.findRequiredViewAsType(source, R.id.iv_pole_right, "field 'rightPoleIv'", ImageView.class);
    target.rightPoleIv1 = Utils.findRequiredView(source, R.id.view_pole_right1, "field 'rightPoleIv1'");
    target.leftMaskView = Utils.findRequiredView(source, R.id.view_mask_left, "field 'leftMaskView'");
    target.rightMaskView = Utils.findRequiredView(source, R.id.view_mask_right, "field 'rightMaskView'");
    target.segmentView = Utils.findRequiredView(source, R.id.view_segment, "field 'segmentView'");
    view = Utils.findRequiredView(source, R.id.iv_done, "field 'doneIv' and method 'clickDone'");
    target.doneIv = Utils.castView(view, R.id.iv_done, "field 'doneIv'", ImageView.class);
    doneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickDone();
      }
    });
    // The back button binds only a method, so no target field is set and backView is its sole
    // reference.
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
    VideoCropActivity target = this.target;
    // Copying target to a local and nulling the field first makes a second unbind throw instead of
    // clearing the same binding twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.videoSurfaceView = null;
    target.playIv = null;
    target.rotateIv = null;
    target.bottomPanel = null;
    target.framesPanel = null;
    target.timeTv = null;
    target.playPoleIv = null;
    target.leftPoleIv = null;
    target.leftPoleIv1 = null;
    target.rightPoleIv = null;
    target.rightPoleIv1 = null;
    target.leftMaskView = null;
    target.rightMaskView = null;
    target.segmentView = null;
    target.doneIv = null;

    // Detaching the listeners drops the anonymous listeners, which reach the activity through the
    // captured target.
    playView.setOnClickListener(null);
    playView = null;
    rotateView.setOnClickListener(null);
    rotateView = null;
    doneView.setOnClickListener(null);
    doneView = null;
    backView.setOnClickListener(null);
    backView = null;
  }
}
