/*
 * Adds one tappable reason row to a list container. Once bound, tapping the row hands the row's
 * own text back through the callback.
 */
package com.prilaren.feedback.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaren.crash.ResultCallback;
import com.prilaren.feedback.R;

public class ReasonItemView {

    private View rootView;
    private TextView itemText;

    public ReasonItemView(Context context, ViewGroup parent) {
        this.rootView = LayoutInflater.from(context)
                .inflate(R.layout.adlib_view_reason_item, parent, false);
        parent.addView(this.rootView);

        itemText = rootView.findViewById(R.id.tv_item);
    }

    public void bind(String text, boolean adjustVertical, ResultCallback<String> callback) {
        if (adjustVertical) {
            // The layout params come from inflating against the parent, so this cast requires the
            // parent to be a LinearLayout. Copying the top margin to the bottom makes the vertical
            // spacing symmetric.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rootView.getLayoutParams();
            layoutParams.bottomMargin = layoutParams.topMargin;
            rootView.requestLayout();
        }

        itemText.setText(text);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onResult(text);
                }
            }
        });
    }
}
