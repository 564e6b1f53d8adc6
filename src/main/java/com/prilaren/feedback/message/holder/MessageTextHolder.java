/*
 * Binds a text chat row and adds two optional actions under the text. If a message not sent by the
 * user contains an email, a copy row puts that email on the system clipboard and shows a toast.
 * Otherwise a refund button may appear, which calls the ActionCallback set by setRefundCb. The two
 * actions never show together, because the refund check requires the copy row to be hidden.
 */
package com.prilaren.feedback.message.holder;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prilaren.feedback.FeedbackManager;
import com.prilaren.feedback.R;
import com.prilaren.feedback.message.Message;
import com.prilaren.feedback.message.callback.ActionCallback;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageTextHolder extends MessageHolder {
    private RelativeLayout contentRl;
    private TextView contentTv;

    private LinearLayout copyEmailLl;
    private TextView tvRefund;
    private ActionCallback refundCb;

    public MessageTextHolder(View itemView) {
        super(itemView);

        contentRl = itemView.findViewById(R.id.chat_item_layout_content);
        contentTv = itemView.findViewById(R.id.chat_item_content_text);
        copyEmailLl = itemView.findViewById(R.id.ll_copy);
        tvRefund =  itemView.findViewById(R.id.tv_refund);
    }

    @Override
    public void resetWithData(Message message) {
        super.resetWithData(message);
        contentTv.setText(message.getContent());
        String email = findEmail(message.getContent());
        if(!TextUtils.isEmpty(email) && !this.message.isUserMessage()){
            copyEmailLl.setVisibility(View.VISIBLE);
        }else{
            copyEmailLl.setVisibility(View.GONE);
        }
        copyEmailLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //获取剪贴板管理器：
                ClipboardManager cm = (ClipboardManager) itemView.getContext().getSystemService(itemView.getContext().CLIPBOARD_SERVICE);
                // 创建普通字符型ClipData
                ClipData mClipData = ClipData.newPlainText("Label", email);
                // 将ClipData内容放到系统剪贴板里。
                cm.setPrimaryClip(mClipData);
                Toast.makeText(itemView.getContext(),itemView.getContext().getString(R.string.copy_tip),Toast.LENGTH_SHORT).show();
            }
        });
        // The refund button needs the refund flag, a tv_refund view in this layout, refund enabled
        // in FeedbackManager and no visible copy row.
        if(message.isWithRefund() && tvRefund != null && FeedbackManager.getInstance().isRefundEnabled() && copyEmailLl.getVisibility() != View.VISIBLE){
            tvRefund.setVisibility(View.VISIBLE);
        }else if(tvRefund != null){
            tvRefund.setVisibility(View.GONE);
        }

        if(tvRefund != null){
            tvRefund.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checked again on tap, so a refund that was turned off after binding does
                    // nothing.
                    if(refundCb != null && FeedbackManager.getInstance().isRefundEnabled()){
                        refundCb.onAction();
                    }
                }
            });
        }
    }

    /**
     * Returns the first email ending in .com.cn, .com or .cn, or null when the content is null or
     * nothing matches.
     */
    public static String findEmail(String content) {
        if (content == null) {
            return null;
        }
        String regexEmail = "\\w+@\\w+\\.(com\\.cn)|\\w+@\\w+\\.(com|cn)";

        String email = null;
        Pattern mPattern = Pattern.compile(regexEmail);
        Matcher mMatcher = mPattern.matcher(content);//需要被匹配的字符串

        // 取第一个匹配到的邮箱
        if (mMatcher.find()) {
            email = mMatcher.group();
        }

        return email;
    }

    public void setRefundCb(ActionCallback cb){
        refundCb = cb;
    }
}
