/*
 * Wires NoneItemHolder's two mask fields to their views in the cell layout on construction,
 * failing if either view is missing; unbind() clears both fields and the held target.
 */
package com.prilaren.indie.adapter;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ryzenrise.indie.cn.R;

public class AnimTextAdapter$NoneItemHolder_ViewBinding implements Unbinder {
  private AnimTextAdapter.NoneItemHolder target;

  public AnimTextAdapter$NoneItemHolder_ViewBinding(AnimTextAdapter.NoneItemHolder target,
      View source) {
    this.target = target;

    target.maskView = Utils.findRequiredViewAsType(source, R.id.view_mask, "field 'maskView'", ImageView.class);
    target.maskBgView = Utils.findRequiredView(source, R.id.view_mask_bg, "field 'maskBgView'");
  }

  @Override
  public void unbind() {
    AnimTextAdapter.NoneItemHolder target = this.target;
    // A second unbind throws, because the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.maskView = null;
    target.maskBgView = null;
  }
}
