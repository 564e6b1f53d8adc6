/*
 * Shows a one-button message dialog configured through chained setters that only store values.
 * onStart copies those values into the views, so settings made before show appear, and later
 * changes wait for the next start. Both the OK button and a cancel such as a back press end in the
 * same TipCallback.clickButton, so callers cannot tell the two apart.
 */
package com.prilaren.indie.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ryzenrise.indie.cn.R;

public class TipDialog extends BaseDialog {


    private TextView titleView;
    private TextView titlePostfixView;

    private TextView tipView;
    private TextView okView;
    private ImageView iconView;

    private SpannableString title = null;
    private String titlePostfix = "";
    private int iconRes = -1;

    private String tipText = "";

    private String okText = "Ok";

    private LinearLayout panel;
    private int width = 0, height = 0;


    public TipDialog(Context context) {
        this(context, 0);
    }

    public TipDialog(Context context, int themeResId) {
        super(context, R.style.Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tip);

        initViews();
    }

    private void initViews() {

        panel = findViewById(R.id.ll_panel);
        titleView = findViewById(R.id.tv_tip_title);
        titlePostfixView = findViewById(R.id.tv_title_postfix);
        tipView = findViewById(R.id.tv_tip);
        okView = findViewById(R.id.tv_ok);
        iconView = findViewById(R.id.iv_title_icon);

        // Cancel routes to the same callback as OK; the plain dismiss in onOkClick does not fire
        // this listener, so clickButton runs once per close.
        setOnCancelListener(this::onCancel);

        okView.setOnClickListener(this::onOkClick);
    }

    private void onCancel(DialogInterface dialog) {
        if (callback != null) {
            callback.clickButton();
        }
    }

    private void onOkClick(View view) {
        dismiss();
        if (callback != null) {
            callback.clickButton();
        }
    }

    private void bindData() {
        // A null title leaves whatever text the layout gives the title view.
        if (title != null) {
            titleView.setText(title);
        }
        tipView.setText(tipText);
        okView.setText(okText);
        titlePostfixView.setText(titlePostfix);

        // -1 marks no icon, and the icon view is then removed from layout with GONE.
        if (iconRes != -1) {
            iconView.setImageResource(iconRes);
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }

        // Applies a size only when both sides are positive: 600x400 passes, while -600x-400 gives
        // a positive product but fails the width check, and the default 0x0 keeps the layout's own
        // size.
        if (width * height > 0 && width > 0) {
            // The cast requires the panel's parent to be a LinearLayout.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) panel.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;


            panel.setLayoutParams(layoutParams);
        }

    }


    @Override
    protected void onStart() {
        super.onStart();
        bindData();
    }

    private TipCallback callback;


    public TipDialog setCallback(TipCallback callback) {
        this.callback = callback;
        return this;
    }

    public TipDialog setOkText(String okText) {
        this.okText = okText;
        return this;
    }


    /**
     * Wraps plain text so both title setters share one field.
     */
    public TipDialog setTitle(String title) {
        return setSpannableTitle(new SpannableString(title));
    }

    public TipDialog setSpannableTitle(SpannableString title) {
        this.title = title;
        return this;
    }

    public TipDialog setTipText(String tipText) {
        this.tipText = tipText;
        return this;
    }

    public TipDialog setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public interface TipCallback {
        void clickButton();
    }
}
