/*
 * Binds an image chat row. It takes the image URL and aspect ratio from the Message, sizes the
 * image view to the bubble mask for that ratio, and then loads the URL with Glide. Sizing runs
 * first, so Glide loads into a view that already has the mask's dimensions.
 */
package com.prilaren.feedback.message.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.prilaren.feedback.R;
import com.prilaren.feedback.message.Message;
import com.prilaren.feedback.view.BubbleMaskFrame;

public class MessageImageHolder extends MessageHolder {
    private ImageView contentImageView;
    private BubbleMaskFrame maskFrame;

    private String url;
    private String bigUrl;
    private double ratio;

    public MessageImageHolder(View itemView) {
        super(itemView);
        contentImageView = itemView.findViewById(R.id.chat_item_image);
        maskFrame = itemView.findViewById(R.id.chat_item_bubble_frame);
        contentImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    @Override
    public void resetWithData(Message message) {
        super.resetWithData(message);
        url = message.imageUrl;
        bigUrl = message.imageUrl;
        ratio = message.ratio;
        setMaskSize();
        Glide.with(contentImageView).load(url).into(contentImageView);
    }


    /**
     * Passes the ratio to the mask frame, then copies the frame's maskWidth and maskHeight into
     * the image view's layout params.
     */
    private void setMaskSize() {
        maskFrame.setRatio(ratio);
        ViewGroup.LayoutParams params = contentImageView.getLayoutParams();
        params.width = maskFrame.maskWidth;
        params.height = maskFrame.maskHeight;
        contentImageView.setLayoutParams(params);
    }
}
