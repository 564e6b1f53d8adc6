/*
 * Loading dialog built from dialog1. It spins loading_view with loading_animation and reveals its
 * cancel button 3 seconds after each show(). The cancel button only dismisses the dialog.
 */
package com.prilaren.wx.wxbillingdialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilaren.res.R;

public class LoadingDialog2 extends LayoutDialog {

    private Context context;

    private ImageView loadingView;
    private TextView cancelButton;
    /**
     * The cancel button's visibility in the layout, recorded in onCreate and restored on each
     * show() so the button starts in its layout state again.
     */
    private int cancelButtonHiddenVisibility;

    public LoadingDialog2(Context context) {
        super(context, R.layout.dialog1, (int) (context.getResources().getDisplayMetrics().widthPixels - 60 * context.getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.WRAP_CONTENT, false, true);

        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cancelButton = findViewById(R.id.btn_cancel);
        cancelButtonHiddenVisibility = cancelButton.getVisibility();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        loadingView = findViewById(R.id.loading_view);
        Animation loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        loadingView.startAnimation(loadingAnimation);
    }

    @Override
    public void show() {
        super.show();
        // On first display, super.show() runs onCreate, so cancelButton has already been found at
        // this point.
        if (cancelButton != null) {
            cancelButton.setVisibility(cancelButtonHiddenVisibility);
            // Each show() posts a new 3000 ms runnable. One posted by an earlier show() may still
            // fire and reveal the button sooner.
            cancelButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (cancelButton != null)
                        cancelButton.setVisibility(View.VISIBLE);
                }
            }, 3000);
        }
    }

}
