/*
 * Connects SettingActivity's annotated fields and click methods to the views under a given root.
 * The constructor finds each view by id, casts it to the field's type and stores it in the target.
 * For clickable views it installs a debouncing listener that calls the matching activity method.
 * Three views, the avatar, the user name and the login row, all call clickLogin. Each clickable
 * view is also kept in a private field so unbind can detach its listener. unbind works once and
 * clears both the activity's fields and these references.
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

import com.ryzenrise.indie.cn.R;

public class SettingActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind. A non-null value means the bindings are live.
   */
  private SettingActivity target;

  /**
   * These views are kept only so their click listeners can be removed in unbind.
   */
  private View avatarView;

  private View userNameView;

  private View loginView;

  private View restoreView;

  private View deleteView;

  private View logoutView;

  private View purchaseView;

  private View serviceView;

  private View feedbackView;

  private View rateView;

  private View privacyView;

  private View subscriptionView;

  private View termView;

  private View backView;

  public SettingActivity_ViewBinding(final SettingActivity target, View source) {
    this.target = target;

    View view;
    // The lookup throws when the id is absent from the source. The quoted text names the field in
    // that error.
    target.rootView = Utils.findRequiredViewAsType(source, R.id.rl_root, "field 'rootView'", RelativeLayout.class);
    target.unreadText = Utils.findRequiredViewAsType(source, R.id.tv_unread, "field 'unreadText'", TextView.class);
    target.adBanner = Utils.findRequiredView(source, R.id.adBanner, "field 'adBanner'");
    // One view serves as both a field and a click source, so the description names both for the
    // error message.
    view = Utils.findRequiredView(source, R.id.iv_avatar, "field 'avatarIv' and method 'clickLogin'");
    target.avatarIv = Utils.castView(view, R.id.iv_avatar, "field 'avatarIv'", ImageView.class);
    avatarView = view;
    // DebouncingOnClickListener drops a click that follows another too closely, so a fast double
    // tap calls clickLogin once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickLogin();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_username, "field 'userNameTv' and method 'clickLogin'");
    target.userNameTv = Utils.castView(view, R.id.tv_username, "field 'userNameTv'", TextView.class);
    userNameView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickLogin();
      }
    });
    target.userLevelTv = Utils.findRequiredViewAsType(source, R.id.tv_level, "field 'userLevelTv'", TextView.class);
    target.vipTabRl = Utils.findRequiredViewAsType(source, R.id.rl_vip_tab, "field 'vipTabRl'", RelativeLayout.class);
    // The login row is the third entry point to clickLogin, alongside the avatar and the user
    // name.
    view = Utils.findRequiredView(source, R.id.ll_login, "field 'loginTabLl' and method 'clickLogin'");
    target.loginTabLl = Utils.castView(view, R.id.ll_login, "field 'loginTabLl'", LinearLayout.class);
    loginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickLogin();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_restore, "field 'restoreTabLl' and method 'clickRestore'");
    target.restoreTabLl = Utils.castView(view, R.id.ll_restore, "field 'restoreTabLl'", LinearLayout.class);
    restoreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickRestore();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_delete, "field 'deleteTabLl' and method 'clickDelete'");
    target.deleteTabLl = Utils.castView(view, R.id.ll_delete, "field 'deleteTabLl'", LinearLayout.class);
    deleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickDelete();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_logout, "field 'logoutTabLl' and method 'clickLogout'");
    target.logoutTabLl = Utils.castView(view, R.id.ll_logout, "field 'logoutTabLl'", LinearLayout.class);
    logoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickLogout();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_purchase, "field 'purchaseTabLl' and method 'clickPurchase'");
    target.purchaseTabLl = Utils.castView(view, R.id.ll_purchase, "field 'purchaseTabLl'", LinearLayout.class);
    purchaseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickPurchase();
      }
    });
    target.vipTabTimeTv = Utils.findRequiredViewAsType(source, R.id.tv_vip_time, "field 'vipTabTimeTv'", TextView.class);
    // Views bound only for clicks are not stored in the activity. Only this object keeps them, so
    // it can remove the listener later.
    view = Utils.findRequiredView(source, R.id.ll_service, "method 'clickService'");
    serviceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickService();
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_feedback, "method 'clickFeedback'");
    feedbackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickFeedback();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_rate, "method 'clickRateUs'");
    rateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickRateUs();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_subscription, "method 'clickSubscription'");
    subscriptionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickSubscription();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_privacy, "method 'clickPrivacy'");
    privacyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickPrivacy();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_term, "method 'clickTerm'");
    termView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickTerm();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_back, "method 'clickBack'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickBack();
      }
    });
  }

  @Override
  public void unbind() {
    SettingActivity target = this.target;
    // A second call throws, because target was set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields means a repeat call always reaches the check above.
    this.target = null;

    // After this, any activity code that reads these fields gets null.
    target.rootView = null;
    target.unreadText = null;
    target.adBanner = null;
    target.avatarIv = null;
    target.userNameTv = null;
    target.userLevelTv = null;
    target.vipTabRl = null;
    target.loginTabLl = null;
    target.restoreTabLl = null;
    target.deleteTabLl = null;
    target.logoutTabLl = null;
    target.purchaseTabLl = null;
    target.vipTabTimeTv = null;

    // Removing each listener breaks the link from the view back to the activity, so clicks after
    // unbind do nothing.
    avatarView.setOnClickListener(null);
    avatarView = null;
    userNameView.setOnClickListener(null);
    userNameView = null;
    loginView.setOnClickListener(null);
    loginView = null;
    restoreView.setOnClickListener(null);
    restoreView = null;
    deleteView.setOnClickListener(null);
    deleteView = null;
    logoutView.setOnClickListener(null);
    logoutView = null;
    purchaseView.setOnClickListener(null);
    purchaseView = null;
    serviceView.setOnClickListener(null);
    serviceView = null;
    feedbackView.setOnClickListener(null);
    feedbackView = null;
    rateView.setOnClickListener(null);
    rateView = null;
    subscriptionView.setOnClickListener(null);
    subscriptionView = null;
    privacyView.setOnClickListener(null);
    privacyView = null;
    termView.setOnClickListener(null);
    termView = null;
    backView.setOnClickListener(null);
    backView = null;
  }
}
