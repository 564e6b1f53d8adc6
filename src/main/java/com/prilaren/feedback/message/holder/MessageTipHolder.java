/*
 * Binds a plain tip row by showing the message content in a single text view, after the base class
 * hides the time label.
 */
package com.prilaren.feedback.message.holder;

import android.view.View;
import android.widget.TextView;

import com.prilaren.feedback.R;
import com.prilaren.feedback.message.Message;

public class MessageTipHolder extends MessageHolder {
    private TextView tv;

    public MessageTipHolder(View itemView) {
        super(itemView);
        tv = itemView.findViewById(R.id.text_view);
    }

    @Override
    public void resetWithData(Message message) {
        super.resetWithData(message);
        tv.setText(message.getContent());
    }


}
