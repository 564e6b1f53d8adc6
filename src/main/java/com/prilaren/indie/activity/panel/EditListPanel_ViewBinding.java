/*
 * Binds EditListPanel's edit-list and adjustment views to the panel's fields, and its four button
 * clicks to the panel's methods. The constructor looks up each view by id inside source: the list
 * area and its recycler, the overlay and adjust containers, and slider-and-label pairs for each
 * adjustable value. It then attaches debounced click listeners for adjust cancel, adjust done,
 * list cancel and list done. unbind clears every bound field and listener, once; a second call
 * throws.
 */
package com.prilaren.indie.activity.panel;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prilaren.indie.view.SmartRecyclerView;
import com.ryzenrise.indie.cn.R;

public class EditListPanel_ViewBinding implements Unbinder {
  /**
   * Held until unbind sets it to null; a null value is how unbind detects an earlier clearing.
   */
  private EditListPanel target;

  /**
   * The four clickable views are remembered only so unbind can detach their listeners.
   */
  private View adjustCancelView;

  private View adjustDoneView;

  private View listCancelView;

  private View listDoneView;

  /**
   * target is captured by the anonymous listeners, so it is never reassigned in this constructor.
   * Any id missing from source or bound to the wrong view type makes the lookup throw, naming the
   * field or method.
   */
  public EditListPanel_ViewBinding(EditListPanel target, View source) {
    this.target = target;

    View view;
    target.listPanel = Utils.findRequiredViewAsType(source, R.id.cl_list, "field 'listPanel'", ConstraintLayout.class);
    target.listRv = Utils.findRequiredViewAsType(source, R.id.rv_effects_list, "field 'listRv'", SmartRecyclerView.class);
    target.titleTv = Utils.findRequiredViewAsType(source, R.id.tv_list_title, "field 'titleTv'", TextView.class);
    // Overlay and adjust containers are bound as RelativeLayout, so their layout tags must be
    // RelativeLayout or the cast fails.
    target.overLayerPanel = Utils.findRequiredViewAsType(source, R.id.rl_overlayer, "field 'overLayerPanel'", RelativeLayout.class);
    target.adjustPanel = Utils.findRequiredViewAsType(source, R.id.rl_adjust, "field 'adjustPanel'", RelativeLayout.class);
    // The adjust cancel and done icons are both stored as ImageView fields and clickable, so one
    // lookup serves both the field and the listener.
    view = Utils.findRequiredView(source, R.id.iv_adjust_cancel, "field 'adjustCancelIv' and method 'clickAdjustCancel'");
    target.adjustCancelIv = Utils.castView(view, R.id.iv_adjust_cancel, "field 'adjustCancelIv'", ImageView.class);
    adjustCancelView = view;
    // Debouncing ignores taps that follow too closely, so one cancel runs even on a quick double
    // tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickAdjustCancel();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_adjust_done, "field 'adjustDoneIv' and method 'clickAdjustDone'");
    target.adjustDoneIv = Utils.castView(view, R.id.iv_adjust_done, "field 'adjustDoneIv'", ImageView.class);
    adjustDoneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickAdjustDone();
      }
    });
    // Each adjustable value is bound as a SeekBar with the TextView beside it, for example
    // seekbar_filter with tv_progress_filter.
    target.filterProSeekBar = Utils.findRequiredViewAsType(source, R.id.seekbar_filter, "field 'filterProSeekBar'", SeekBar.class);
    target.progressTv = Utils.findRequiredViewAsType(source, R.id.tv_progress_filter, "field 'progressTv'", TextView.class);
    target.filterAdjustPanel = Utils.findRequiredViewAsType(source, R.id.rl_filter_adjust, "field 'filterAdjustPanel'", RelativeLayout.class);
    // effectAdjustPanel is the only container bound as LinearLayout; the rows inside it are
    // RelativeLayouts.
    target.effectAdjustPanel = Utils.findRequiredViewAsType(source, R.id.ll_adjust_effect, "field 'effectAdjustPanel'", LinearLayout.class);
    target.effectFilterRl = Utils.findRequiredViewAsType(source, R.id.rl_adjust_effect_filter, "field 'effectFilterRl'", RelativeLayout.class);
    target.effectTextureOpacityRl = Utils.findRequiredViewAsType(source, R.id.rl_adjust_texture_opacity, "field 'effectTextureOpacityRl'", RelativeLayout.class);
    target.starQuantityRl = Utils.findRequiredViewAsType(source, R.id.rl_adjust_star_quantity, "field 'starQuantityRl'", RelativeLayout.class);
    target.starSizeRl = Utils.findRequiredViewAsType(source, R.id.rl_adjust_star_size, "field 'starSizeRl'", RelativeLayout.class);
    target.effectFilterSeekBar = Utils.findRequiredViewAsType(source, R.id.seekbar_effect_filter, "field 'effectFilterSeekBar'", SeekBar.class);
    target.effectFilterTv = Utils.findRequiredViewAsType(source, R.id.tv_progress_effect_filter, "field 'effectFilterTv'", TextView.class);
    target.effectTextureOpacitySeekBar = Utils.findRequiredViewAsType(source, R.id.seekbar_texture_opacity, "field 'effectTextureOpacitySeekBar'", SeekBar.class);
    target.effectTextureOpacityTv = Utils.findRequiredViewAsType(source, R.id.tv_progress_texture_opacity, "field 'effectTextureOpacityTv'", TextView.class);
    target.starSizeSeekBar = Utils.findRequiredViewAsType(source, R.id.seekbar_star_size, "field 'starSizeSeekBar'", SeekBar.class);
    target.starSizeTv = Utils.findRequiredViewAsType(source, R.id.tv_progress_star_size, "field 'starSizeTv'", TextView.class);
    target.starQuantitySeekBar = Utils.findRequiredViewAsType(source, R.id.seekbar_star_quantity, "field 'starQuantitySeekBar'", SeekBar.class);
    target.starQuantityTv = Utils.findRequiredViewAsType(source, R.id.tv_progress_star_quantity, "field 'starQuantityTv'", TextView.class);
    // The hazy and effect video time rows follow the same pattern: a container, a SeekBar and its
    // progress text.
    target.hazyAdjustRl = Utils.findRequiredViewAsType(source, R.id.rl_adjust_hazy, "field 'hazyAdjustRl'", RelativeLayout.class);
    target.hazySeekBar = Utils.findRequiredViewAsType(source, R.id.seekbar_hazy, "field 'hazySeekBar'", SeekBar.class);
    target.hazyProgressTv = Utils.findRequiredViewAsType(source, R.id.tv_progress_hazy, "field 'hazyProgressTv'", TextView.class);
    target.effectVideoTimeAdjustRl = Utils.findRequiredViewAsType(source, R.id.rl_adjust_effect_video_time, "field 'effectVideoTimeAdjustRl'", RelativeLayout.class);
    target.effectVideoTimeSeekBar = Utils.findRequiredViewAsType(source, R.id.seekbar_effect_video_time, "field 'effectVideoTimeSeekBar'", SeekBar.class);
    target.effectVideoTimeTv = Utils.findRequiredViewAsType(source, R.id.tv_progress_effect_video_time, "field 'effectVideoTimeTv'", TextView.class);
    // List cancel and done need only click methods, so they are never stored on the panel.
    view = Utils.findRequiredView(source, R.id.iv_list_cancel, "method 'clickCancel'");
    listCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickCancel();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_list_done, "method 'clickDone'");
    listDoneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickDone();
      }
    });
  }

  /**
   * Call once when the panel's views are released; the panel's view fields are null afterwards.
   */
  @Override
  public void unbind() {
    EditListPanel target = this.target;
    // Guards against a double unbind, which would otherwise clear a panel already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field set in the constructor is nulled here. Any view field added to the binding also
    // has to be cleared here, or it keeps the view alive.
    target.listPanel = null;
    target.listRv = null;
    target.titleTv = null;
    target.overLayerPanel = null;
    target.adjustPanel = null;
    target.adjustCancelIv = null;
    target.adjustDoneIv = null;
    target.filterProSeekBar = null;
    target.progressTv = null;
    target.filterAdjustPanel = null;
    target.effectAdjustPanel = null;
    target.effectFilterRl = null;
    target.effectTextureOpacityRl = null;
    target.starQuantityRl = null;
    target.starSizeRl = null;
    target.effectFilterSeekBar = null;
    target.effectFilterTv = null;
    target.effectTextureOpacitySeekBar = null;
    target.effectTextureOpacityTv = null;
    target.starSizeSeekBar = null;
    target.starSizeTv = null;
    target.starQuantitySeekBar = null;
    target.starQuantityTv = null;
    target.hazyAdjustRl = null;
    target.hazySeekBar = null;
    target.hazyProgressTv = null;
    target.effectVideoTimeAdjustRl = null;
    target.effectVideoTimeSeekBar = null;
    target.effectVideoTimeTv = null;

    // Each listener captures the panel, so it is detached before its view reference is dropped,
    // leaving the views without a path back to the panel.
    adjustCancelView.setOnClickListener(null);
    adjustCancelView = null;
    adjustDoneView.setOnClickListener(null);
    adjustDoneView = null;
    listCancelView.setOnClickListener(null);
    listCancelView = null;
    listDoneView.setOnClickListener(null);
    listDoneView = null;
  }
}
