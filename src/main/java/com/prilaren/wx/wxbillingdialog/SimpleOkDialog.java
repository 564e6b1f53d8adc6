/*
 * Shows layout dialog8 with an OK button that only dismisses it. BaseBillingActivity shows it
 * after a purchase when a union id is already stored, and clears dialogShowing when it is
 * dismissed.
 */
package com.prilaren.wx.wxbillingdialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilaren.res.R;

public class SimpleOkDialog extends LayoutDialog {

    private TextView okButton;

    public SimpleOkDialog(Context context) {
        super(context, R.layout.dialog8, (int) (context.getResources().getDisplayMetrics().widthPixels - 60 * context.getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.WRAP_CONTENT, false, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        okButton = findViewById(R.id.btn_ok);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
