/*
 * Rating prompt with a looping star animation: the five-star button reports click(true) to the
 * RateListener, while the close icon, the unlike button and cancellation report click(false). The
 * star's AnimationDrawable starts in onStart and stops in dismiss, and every path dismisses before
 * notifying.
 */
package com.prilaren.indie.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ryzenrise.indie.cn.R;

public class RateDialog extends BaseDialog {
    private ImageView closeView;
    private Button    fiveStarButton;
    private Button    unlikeButton;
    private RateListener listener;
    private ImageView starImage;
    private AnimationDrawable starAnimation;

    public RateDialog(Context context) {
        super(context, R.style.Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rate);
        closeView = findViewById(R.id.iv_close);
        fiveStarButton = findViewById(R.id.fivestar);
        unlikeButton = findViewById(R.id.unlike);
        closeView.setOnClickListener(this::onCloseClick);
        unlikeButton.setOnClickListener(this::onUnlikeClick);
        setOnCancelListener(this::onCancel);
        fiveStarButton.setOnClickListener(this::onFiveStarClick);
        initStarAnimation();
    }

    private void onCloseClick(View view) {
        dismiss();
        if (listener != null) listener.click(false);
    }

    private void onUnlikeClick(View view) {
        dismiss();
        if (listener != null) listener.click(false);
    }

    private void onCancel(DialogInterface dialog) {
        // cancel() has already dismissed the dialog by now, so this dismiss returns early on the
        // isShowing check.
        dismiss();
        if (listener != null) listener.click(false);
    }

    private void onFiveStarClick(View view) {
        dismiss();
        if (listener != null) listener.click(true);
    }

    private void initStarAnimation() {
        starImage = findViewById(R.id.star);
        // The star view's background must be an AnimationDrawable, or this cast throws.
        starAnimation = (AnimationDrawable) starImage.getBackground();
    }

    /**
     * May be null; each callback checks it before use.
     */
    public void setListener(RateListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (starAnimation != null) {
            starAnimation.start();
        }
    }

    @Override
    public void dismiss() {
        // Returns when not showing, so the animation stop and super.dismiss run at most once per
        // show.
        if (!isShowing()) return;
        if (starAnimation != null) {
            starAnimation.stop();
        }
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Back cancels, which routes through onCancel and reports click(false).
        cancel();
    }

    public interface RateListener {
        void click(boolean fiveStar);
    }
}
