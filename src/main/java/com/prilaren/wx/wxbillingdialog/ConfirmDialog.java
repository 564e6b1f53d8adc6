/*
 * Shows layout dialog2 with an OK button that only dismisses it. BaseBillingActivity shows it when
 * the purchase check reports an error.
 */
package com.prilaren.wx.wxbillingdialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilaren.res.R;

public class ConfirmDialog extends LayoutDialog {

    private TextView okButton;

    public ConfirmDialog(Context context) {
        // Width is the screen width less a 60 dp margin converted to pixels and cast to int;
        // height wraps the content.
        super(context, R.layout.dialog2, (int) (context.getResources().getDisplayMetrics().widthPixels - 60 * context.getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.WRAP_CONTENT, false, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        okButton = findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
