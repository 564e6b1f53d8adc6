/*
 * Base holder for chat rows that keeps the bound Message for subclasses and hides the time label
 * on every bind.
 */
package com.prilaren.feedback.message.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.feedback.R;
import com.prilaren.feedback.message.Message;

public abstract class MessageHolder extends RecyclerView.ViewHolder {
    protected Message message;

    private TextView timeLabel;

    public MessageHolder(View itemView) {
        super(itemView);
        timeLabel = itemView.findViewById(R.id.time_label);
    }

    /**
     * Subclasses call this first, because MessageOptionHolder reads the stored message right after
     * it.
     */
    public void resetWithData(Message message) {
        this.message = message;
        // A layout without a time_label view leaves this null.
        if(timeLabel != null)
            timeLabel.setVisibility(View.GONE);
    }
}
