/*
 * Binds a chat row that asks a yes/no question and forwards the tap to an AskClickListener,
 * passing true for yes and false for no. The listener is read when the tap happens, so
 * setAskListenr may be called before or after resetWithData.
 */
package com.prilaren.feedback.message.holder;

import android.view.View;
import android.widget.TextView;

import com.prilaren.feedback.R;
import com.prilaren.feedback.message.Message;

public class MessageAskHolder extends MessageHolder {
    private TextView yesBtn;
    private TextView noBtn;

    private AskClickListener listener;

    public interface AskClickListener {
        void onClick(boolean askSuccess);
    }

    public MessageAskHolder(View itemView) {
        super(itemView);
        yesBtn = itemView.findViewById(R.id.tv_yes);
        noBtn = itemView.findViewById(R.id.tv_no);
    }

    public void setAskListenr(AskClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void resetWithData(Message message) {
        super.resetWithData(message);
        // Both handlers are set again on each bind, and a tap made while no listener is set does
        // nothing.
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClick(true);
                }
            }
        });
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClick(false);
                }
            }
        });
    }
}
