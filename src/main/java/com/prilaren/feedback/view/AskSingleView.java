/*
 * Shows a one-button prompt. The constructor inflates the layout and attaches it to the given
 * parent at once, and bind fills in the title and button text and wires the clicks. Tapping the
 * button detaches the prompt from whatever parent holds it and then notifies the listener, while
 * taps elsewhere on the prompt are swallowed.
 */
package com.prilaren.feedback.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.prilaren.feedback.R;

public class AskSingleView {

    private View rootView;

    private TextView titleView;
    private TextView sureView;

    public AskSingleView(Context context, ViewGroup parent) {
        this.rootView = LayoutInflater.from(context)
                .inflate(R.layout.adlib_view_ask_single, parent, false);
        parent.addView(this.rootView);

        bindViews();
    }

    private void bindViews() {
        titleView = rootView.findViewById(R.id.tv_title);
        sureView = rootView.findViewById(R.id.tv_sure);
    }

    public void bind(String title, String sure, final ConfirmListener listener) {
        titleView.setText(title);
        sureView.setText(sure);

        // A click listener on the root makes it consume taps, so touches on the prompt's
        // background never reach views underneath.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        sureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal comes before the callback, so the listener already sees the prompt gone.
                // If the prompt has no parent, dismiss does nothing.
                dismiss();

                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
    }

    private void dismiss() {
        ViewParent parent = rootView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(rootView);
        }
    }

    public interface ConfirmListener {
        void onConfirm();
    }
}
