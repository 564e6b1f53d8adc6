/*
 * Shows a non-cancelable text entry dialog whose cancel and done icons close it and report through
 * TextInputCallback. Views are bound in onCreate, so showWithText calls show before it touches the
 * field. Every close path goes through the overridden dismiss, which drops focus and hides the
 * keyboard before closing.
 */
package com.prilaren.indie.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.prilaren.indie.util.ViewUtils;
import com.ryzenrise.indie.cn.R;

public class TextInputDialog extends BaseDialog {


    private EditText input;
    private ImageView cancelIcon;
    private ImageView doneIcon;
    private TextInputCallback callback;


    public TextInputDialog setCallback(TextInputCallback callback) {
        this.callback = callback;
        return this;
    }

    public TextInputDialog(Context context) {
        super(context, R.style.Dialog);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_text_input);
        // Back press and outside touches do nothing, so the two icons are the only way the user
        // can close it.
        setCancelable(false);
        initViews();
    }

    private void initViews() {
        cancelIcon = findViewById(R.id.iv_cancel);
        doneIcon = findViewById(R.id.iv_done);
        input = findViewById(R.id.et_input);
        input.requestFocus();
        ViewUtils.showKeyboard(input);

        cancelIcon.setOnClickListener(this::onCancelClick);
        doneIcon.setOnClickListener(this::onDoneClick);
    }


    private void onCancelClick(View view) {
        dismiss();
        if (callback != null) {
            callback.onCancel();
        }
        // Cleared after the callback so that the next plain show starts with an empty field.
        input.setText("");
    }

    private void onDoneClick(View view) {
        dismiss();
        if (callback != null) {
            // Falls back to an empty string when the editable is null, so onDone never receives
            // null from here.
            callback.onDone(input.getText() != null ? input.getText().toString() : "");
        }
        input.setText("");
    }

    public void showWithText(String text) {

        super.show();
        if (input != null) {
            input.getText().clearSpans();
            input.setText(text);
            input.requestFocus();
            ViewUtils.showKeyboard(input);
        }
    }

    @Override
    public void dismiss() {
        input.clearFocus();
        ViewUtils.hideKeyboard(input);
        super.dismiss();
    }

    public interface TextInputCallback {
        void onCancel();

        void onDone(String inputText);
    }
}
