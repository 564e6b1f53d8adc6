/*
 * Configurable message dialog: builder-style setters store text, title, icon, panel size and mode,
 * and refreshViews copies that state into the views on every onStart, so changes made after a show
 * appear on the next show. It runs either with a single confirm button or, in option mode, with an
 * active and inactive pair, and each button dismisses the dialog before reporting to the
 * InteractListener. The title is an image, a text line, or hidden.
 */
package com.prilaren.indie.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ryzenrise.indie.cn.R;

public class InteractDialog extends BaseDialog {


    private InteractListener listener;
    private TextView         confirmView;
    private TextView         contentView;
    private TextView         inactiveView;
    private TextView         activeView;
    private ImageView        titleImage;
    private TextView         titleView;
    private ImageView titleIcon;
    private ConstraintLayout panel;

    /**
     * Values of zero or below mean no icon resource is applied.
     */
    private int      iconRes    = -1;
    private int      gravity    = Gravity.LEFT;
    private String   titleText;
    private String   confirmText;
    private String   activeText;
    private String   inactiveText;
    private boolean  optionMode;
    private boolean  imageTitle;
    private int      titleImageRes;
    private SpannableString content;

    /**
     * Zero in either leaves the panel at its layout size; see the check in refreshViews.
     */
    private int      panelWidth, panelHeight;

    public InteractDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_interact);
        bindViews();
    }

    private void bindViews() {
        contentView = findViewById(R.id.tv_tip_content);
        confirmView = findViewById(R.id.tv_done);
        // Lets clickable spans in the content, such as those passed through
        // setContent(SpannableString), react to taps.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        inactiveView = findViewById(R.id.tv_inactive);
        activeView = findViewById(R.id.tv_active);
        titleImage = findViewById(R.id.iv_image_title);
        titleView = findViewById(R.id.tv_title);
        titleIcon = findViewById(R.id.iv_text_title_icon);
        panel = findViewById(R.id.cl_panel);
        // Back and outside touches no longer cancel, so a button is the usual way out; an explicit
        // cancel() still reaches onCancel.
        setCancelable(false);
        bindListeners();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, after bindViews has filled the view fields in onCreate.
        refreshViews();
    }

    private void refreshViews() {
        contentView.setText(content);
        contentView.setGravity(gravity);
        if (optionMode) {
            confirmView.setVisibility(View.GONE);
            // Option mode hides the confirm button and its background; the active and inactive
            // views keep the visibility set by the layout.
            findViewById(R.id.done_bg).setVisibility(View.GONE);
            inactiveView.setText(inactiveText);
            activeView.setText(activeText);
        } else {
            confirmView.setVisibility(View.VISIBLE);
            // A null confirmText keeps the label from the layout.
            if (confirmText != null) confirmView.setText(confirmText);
            findViewById(R.id.done_bg).setVisibility(View.VISIBLE);
        }

        if (iconRes > 0) {
            titleIcon.setVisibility(View.VISIBLE);
            titleIcon.setImageResource(iconRes);
        } else {
            titleIcon.setVisibility(View.GONE);
        }


        // An image title takes precedence over titleText; with neither, the title image, text and
        // icon are all hidden.
        if (imageTitle) {
            titleView.setVisibility(View.GONE);
            titleIcon.setVisibility(View.GONE);
            titleImage.setVisibility(View.VISIBLE);
            titleImage.setImageResource(titleImageRes);
        } else if (!TextUtils.isEmpty(titleText)) {
            titleView.setVisibility(View.VISIBLE);
            titleIcon.setVisibility(View.VISIBLE);
            titleImage.setVisibility(View.GONE);
            titleView.setText(titleText);
        } else {
            titleView.setVisibility(View.GONE);
            titleIcon.setVisibility(View.GONE);
            titleImage.setVisibility(View.GONE);
        }

        // Applies only when the product is positive: 600 by 400 applies, 0 by 400 is skipped, and
        // two negative layout constants such as MATCH_PARENT (-1) and WRAP_CONTENT (-2) give 2 and
        // also apply.
        if (panelWidth * panelHeight > 0) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) panel.getLayoutParams();
            layoutParams.width = panelWidth;
            layoutParams.height = panelHeight;
            panel.setLayoutParams(layoutParams);
        }
    }

    public InteractDialog setImageTitle(boolean imageTitle) {
        this.imageTitle = imageTitle;
        return this;
    }

    public InteractDialog setPanelSize(int width, int height) {
        this.panelWidth = width;
        this.panelHeight = height;
        return this;
    }
    public InteractDialog setOptionMode(boolean optionMode) {
        this.optionMode = optionMode;
        return this;
    }

    /**
     * Wraps plain text that carries no spans, so nothing in it becomes clickable.
     */
    public InteractDialog setContent(String content) {
        this.content = new SpannableString(content);
        return this;
    }

    public InteractDialog setContent(SpannableString spannableString) {
        this.content = spannableString;
        return this;
    }

    public InteractDialog setTitleText(String titleText) {
        this.titleText = titleText;
        return this;
    }

    public InteractDialog setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    private void bindListeners() {
        confirmView.setOnClickListener(this::onConfirmClick);
        inactiveView.setOnClickListener(this::onInactiveClick);
        activeView.setOnClickListener(this::onActiveClick);
        setOnCancelListener(this::onCancel);
    }

    private void onConfirmClick(View view) {
        // Dismisses before notifying, so the listener sees the dialog already closed.
        dismiss();
        if (listener != null)
            listener.onConfirm();
    }

    private void onInactiveClick(View view) {
        dismiss();
        if (listener != null)
            listener.onInactive();
    }

    private void onActiveClick(View view) {
        dismiss();
        if (listener != null)
            listener.onActive();
    }


    private void onCancel(DialogInterface dialog) {
        // No dismiss here because Dialog.cancel() itself dismisses the dialog.
        if (listener != null) listener.onCancel();
    }

    public InteractDialog setIconRes(int iconRes) {
        this.iconRes = iconRes;
        return  this;
    }

    public InteractDialog setActiveText(String activeText) {
        this.activeText = activeText;
        return this;
    }

    public InteractDialog setInactiveText(String inactiveText) {
        this.inactiveText = inactiveText;
        return this;
    }

    public InteractDialog setListener(InteractListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Callbacks for the dialog's exits; onConfirm comes only from the confirm view, which option
     * mode hides.
     */
    public interface InteractListener {
        void onConfirm();
        void onInactive();
        void onActive();
        void onCancel();
    }
}
