/*
 * Shows a two-button prompt inside the given parent. The constructor inflates and attaches the
 * layout, setTexts fills the three labels, and setListener routes the two buttons to an
 * AskListener. Unlike the single-button prompt it never removes itself, so the caller must use
 * getRootView to hide or detach it.
 */
package com.prilaren.feedback.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilaren.feedback.R;

public class AskView {

    private View rootView;

    private TextView titleView;
    private TextView sureView;
    private TextView cancelView;

    public AskView(Context context, ViewGroup parent) {
        this.rootView = LayoutInflater.from(context)
                .inflate(R.layout.adlib_view_ask, parent, false);
        parent.addView(this.rootView);

        bindViews();
    }

    private void bindViews() {
        titleView = rootView.findViewById(R.id.tv_title);
        sureView = rootView.findViewById(R.id.tv_sure);
        cancelView = rootView.findViewById(R.id.tv_cancel);
    }

    public void setTexts(String title, String sure, String cancel) {
        titleView.setText(title);
        sureView.setText(sure);
        cancelView.setText(cancel);
    }

    public void setListener(AskListener listener) {
        // Each call replaces all three click listeners. The empty one on the root makes it consume
        // taps, so the background does not pass clicks to views below.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        sureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener both buttons stay tappable but do nothing.
                if (listener != null) {
                    listener.onSure();
                }
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    public View getRootView() {
        return rootView;
    }

    public interface AskListener {
        void onSure();

        void onCancel();
    }
}
