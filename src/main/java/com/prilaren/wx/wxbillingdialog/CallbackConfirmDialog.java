/*
 * Dialog built from dialog3 with a single OK button. The button dismisses the dialog and then
 * calls confirmListener if one is set.
 */
package com.prilaren.wx.wxbillingdialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilaren.res.R;

public class CallbackConfirmDialog extends LayoutDialog {

    private TextView okButton;
    private View.OnClickListener confirmListener;


    public CallbackConfirmDialog(Context context) {
        // Width is the screen width in pixels minus 60 dp. At 1080 px and density 3 that gives
        // 1080 - 180 = 900 px. Outside touches do not cancel the dialog.
        super(context, R.layout.dialog3, (int) (context.getResources().getDisplayMetrics().widthPixels - 60 * context.getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.WRAP_CONTENT, false, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        okButton = findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();

                if (confirmListener != null)
                    confirmListener.onClick(view);
            }
        });


    }

}
