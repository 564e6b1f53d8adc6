/*
 * Message dialog built from dialog6 with a title, body text, a close button and a login button.
 * Callers chain setTitle, setContent and the two listener setters, then call show(). onCreate
 * copies the title and content into the views. Each button dismisses the dialog before calling its
 * listener, if one is set.
 */
package com.prilaren.wx.wxbillingdialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaren.res.R;

public class MessageDialog extends LayoutDialog {

    private TextView closeButton;
    private LinearLayout wxLoginButton;
    private TextView titleView;
    private TextView contentText;

    /**
     * Empty by default, so text that is never set shows as blank.
     */
    private String title = "";
    private String content = "";

    private View.OnClickListener closeListener;
    private View.OnClickListener wxLoginListener;


    public MessageDialog(Context context) {
        super(context, R.layout.dialog6, (int) (context.getResources().getDisplayMetrics().widthPixels - 60 * context.getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.WRAP_CONTENT, false, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        closeButton = findViewById(R.id.btn_close);
        wxLoginButton = findViewById(R.id.btn_wxlogin);
        titleView = findViewById(R.id.tv_title);
        contentText = findViewById(R.id.tv_content);

        // Text is applied only here, and onCreate runs once per dialog, so setTitle or setContent
        // after the first show() leaves the views unchanged.
        titleView.setText(title);
        contentText.setText(content);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();

                if (closeListener != null)
                    closeListener.onClick(view);
            }
        });
        wxLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons dismiss first, so the listener runs while this dialog is already
                // closing.
                dismiss();

                if (wxLoginListener != null)
                    wxLoginListener.onClick(view);
            }
        });
    }

    /**
     * Each setter returns this so that calls can be chained before show().
     */
    public MessageDialog setCloseListener(View.OnClickListener closeListener) {
        this.closeListener = closeListener;
        return this;
    }

    public MessageDialog setWxLoginListener(View.OnClickListener wxLoginListener) {
        this.wxLoginListener = wxLoginListener;
        return this;
    }

    public MessageDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public MessageDialog setContent(String content) {
        this.content = content;
        return this;
    }

    @Override
    public void show() {
        super.show();
    }
}
