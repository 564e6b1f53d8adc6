/*
 * Binds VipActivity's purchase screen views and click handlers to the activity's fields and
 * methods. The constructor looks up each view by id in source, stores the typed views on the
 * target, and attaches debounced click listeners that call the target's click methods. unbind
 * reverses this once: it clears the target's fields and removes every listener, so the views no
 * longer keep the activity reachable.
 */
package com.prilaren.indie.activity;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prilaren.indie.view.SmartRecyclerView;
import com.ryzenrise.indie.cn.R;

public class VipActivity_ViewBinding implements Unbinder {
  /**
   * Holds the activity until unbind; null afterwards, which also marks the binding as cleared.
   */
  private VipActivity target;

  /**
   * The six clickable views are kept here only so unbind can remove their listeners; they are not
   * part of the activity's fields.
   */
  private View subMonthlyView;

  private View subYearlyView;

  private View purOneTimeView;

  private View confirmView;

  private View restoreView;

  private View backView;

  /**
   * The target parameter is final because the anonymous listeners below capture it. Each required
   * lookup fails with the quoted field or method description if its id is missing or has the wrong
   * type.
   */
  public VipActivity_ViewBinding(final VipActivity target, View source) {
    this.target = target;

    View view;
    target.imagesRv = Utils.findRequiredViewAsType(source, R.id.rv_images, "field 'imagesRv'", SmartRecyclerView.class);
    view = Utils.findRequiredView(source, R.id.cl_sub_monthly, "field 'subMonthlyCl' and method 'clickSubMonthly'");
    target.subMonthlyCl = Utils.castView(view, R.id.cl_sub_monthly, "field 'subMonthlyCl'", ConstraintLayout.class);
    subMonthlyView = view;
    // DebouncingOnClickListener drops clicks that arrive in quick succession, so a fast double tap
    // starts one subscription flow rather than two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickSubMonthly();
      }
    });
    view = Utils.findRequiredView(source, R.id.cl_sub_yearly, "field 'subYearlyCl' and method 'clickSubYearly'");
    target.subYearlyCl = Utils.castView(view, R.id.cl_sub_yearly, "field 'subYearlyCl'", ConstraintLayout.class);
    subYearlyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickSubYearly();
      }
    });
    view = Utils.findRequiredView(source, R.id.cl_sub_onetime, "field 'purOneTimeCl' and method 'clickPurOneTime'");
    target.purOneTimeCl = Utils.castView(view, R.id.cl_sub_onetime, "field 'purOneTimeCl'", ConstraintLayout.class);
    purOneTimeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickPurOneTime();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_confirm, "field 'confirmTv' and method 'clickConfirm'");
    target.confirmTv = Utils.castView(view, R.id.tv_confirm, "field 'confirmTv'", TextView.class);
    confirmView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickConfirm();
      }
    });
    // Restore and back need only a click method, so they are looked up without casting and never
    // stored on the activity.
    view = Utils.findRequiredView(source, R.id.tv_restore, "method 'clickRestore'");
    restoreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickRestore();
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

  /**
   * Must be called at most once, typically when the activity is destroyed.
   */
  @Override
  public void unbind() {
    VipActivity target = this.target;
    // A second call finds target already null and throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imagesRv = null;
    target.subMonthlyCl = null;
    target.subYearlyCl = null;
    target.purOneTimeCl = null;
    target.confirmTv = null;

    // The listeners hold the activity through the captured target, so they are removed before the
    // view references are dropped.
    subMonthlyView.setOnClickListener(null);
    subMonthlyView = null;
    subYearlyView.setOnClickListener(null);
    subYearlyView = null;
    purOneTimeView.setOnClickListener(null);
    purOneTimeView = null;
    confirmView.setOnClickListener(null);
    confirmView = null;
    restoreView.setOnClickListener(null);
    restoreView = null;
    backView.setOnClickListener(null);
    backView = null;
  }
}
