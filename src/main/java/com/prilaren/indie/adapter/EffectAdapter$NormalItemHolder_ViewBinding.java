/*
 * Binds the views of an effect list row holder to its fields by looking each one up by id in the
 * row's root view. The constructor fills seven holder fields and keeps the holder. unbind nulls
 * those fields and drops the holder, so a second unbind call throws.
 */
package com.prilaren.indie.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ryzenrise.indie.cn.R;

public class EffectAdapter$NormalItemHolder_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared on the first unbind; null means the bindings are already
   * cleared.
   */
  private EffectAdapter.NormalItemHolder target;

  public EffectAdapter$NormalItemHolder_ViewBinding(EffectAdapter.NormalItemHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType fails if the id is missing or the view has another type; the quoted
    // text names the field in that error.
    target.showIv = Utils.findRequiredViewAsType(source, R.id.iv_show, "field 'showIv'", ImageView.class);
    target.nameTv = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'nameTv'", TextView.class);
    target.downloadPb = Utils.findRequiredViewAsType(source, R.id.pb_download, "field 'downloadPb'", ProgressBar.class);
    target.maskView = Utils.findRequiredView(source, R.id.view_mask, "field 'maskView'");
    target.selectedIv = Utils.findRequiredViewAsType(source, R.id.iv_selected, "field 'selectedIv'", ImageView.class);
    target.vipIv = Utils.findRequiredViewAsType(source, R.id.iv_menu_vip, "field 'vipIv'", ImageView.class);
    target.newIv = Utils.findRequiredViewAsType(source, R.id.iv_new, "field 'newIv'", ImageView.class);
  }

  @Override
  public void unbind() {
    EffectAdapter.NormalItemHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.showIv = null;
    target.nameTv = null;
    target.downloadPb = null;
    target.maskView = null;
    target.selectedIv = null;
    target.vipIv = null;
    target.newIv = null;
  }
}
