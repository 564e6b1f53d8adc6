/*
 * Chat screen for the feedback module. onCreate wires the views, shows the refund-progress entry
 * when it is enabled, then asks FeedbackManager for the refund switch and only afterwards loads
 * the conversation. An empty conversation is replaced by the server's greeting. Sent texts and
 * pictures, plus taps on ask and option rows, all go through FeedbackManager, and every answer
 * ends in onReply. FeedbackManager callbacks arrive off the UI thread, so every change to messages
 * happens inside runOnUiThread. Picked pictures are copied, measured and compressed on a worker
 * thread before upload.
 */
package com.prilaren.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.feedback.http.response.AutoReplyResponse;
import com.prilaren.feedback.message.Message;
import com.prilaren.feedback.message.callback.AutoReplyCallback;
import com.prilaren.feedback.message.holder.MessageAskHolder;
import com.prilaren.feedback.message.holder.MessageHolder;
import com.prilaren.feedback.message.holder.MessageImageHolder;
import com.prilaren.feedback.message.holder.MessageOptionHolder;
import com.prilaren.feedback.message.holder.MessageTextHolder;
import com.prilaren.feedback.message.holder.MessageTipHolder;
import com.prilaren.feedback.refund.RefundManager;
import com.prilaren.feedback.util.BitmapUtil;
import com.prilaren.feedback.view.RefundEntryGuideView;
import com.prilaren.utils.FileCopyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The feedback chat: the conversation kept by the feedback server, a text and picture input, the
 * refund form from refund-flagged replies, and the refund progress once a refund was applied for.
 */
public class FeedbackActivity extends Activity {

    /**
     * Request codes that tell the two activity results apart in onActivityResult.
     */
    private static final int REQUEST_IMAGE_PICK = 0x2721;
    private static final int REQUEST_REFUND = 0x2722;

    /**
     * Backing list of the adapter; it is only changed inside runOnUiThread blocks, each of which
     * then notifies the adapter.
     */
    private final List<Message> messages = new ArrayList<>();
    private RecyclerView messageList;
    private EditText input;
    private TextView refundProgress;
    private final ChatAdapter adapter = new ChatAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        messageList = findViewById(R.id.rv_messages);
        input = findViewById(R.id.et_input);
        refundProgress = findViewById(R.id.tv_refund_progress);
        messageList.setLayoutManager(new LinearLayoutManager(this));
        messageList.setAdapter(adapter);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        // The text is trimmed here, so input made only of spaces becomes empty and sendText
        // ignores it.
        findViewById(R.id.tv_send).setOnClickListener(v -> sendText(input.getText().toString().trim()));
        findViewById(R.id.tv_pick_image).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_IMAGE_PICK);
        });
        // The progress entry stays hidden until showRefundEntry makes it visible, so this click
        // can only happen after that.
        refundProgress.setOnClickListener(v -> startActivity(new Intent(this, RefundProcessActivity.class)));
        // Runs before any network call, so a previously enabled entry appears at once.
        showRefundEntry();
        // The refund switch decides the rows' refund buttons, so the conversation is shown after it.
        FeedbackManager.getInstance().queryRefundSwitch(enable -> loadMessages());
    }

    private void loadMessages() {
        // The callback runs off the UI thread.
        FeedbackManager.getInstance().queryMessages((success, hasMore, list) -> {
            // A successful but empty conversation shows the greeting instead; onReply appends its
            // messages. A failed query also gives an empty list, but it takes the path below and
            // leaves the screen empty.
            if (success && list.isEmpty()) {
                FeedbackManager.getInstance().queryAutoReply(this::onReply);
                return;
            }
            runOnUiThread(() -> {
                // The list is replaced, not appended to, so loading again does not duplicate rows.
                messages.clear();
                messages.addAll(list);
                adapter.notifyDataSetChanged();
                scrollToEnd();
            });
        });
    }

    private void sendText(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // The box is cleared before the server answers.
        input.setText("");
        FeedbackManager.getInstance().sendText(text, this::onReply);
    }

    /** Shows the messages the server stored for what was sent, or the failure. */
    private void onReply(boolean success, AutoReplyResponse response) {
        runOnUiThread(() -> {
            // Skips toasts and list changes once the screen is closing.
            if (isFinishing()) {
                return;
            }
            // A null answer or a null message list counts as a failure just like success == false.
            if (!success || response == null || response.messages == null) {
                Toast.makeText(this, R.string.feedback_send_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            // Appended, because the answer carries only the new messages.
            messages.addAll(response.messages);
            adapter.notifyDataSetChanged();
            scrollToEnd();
        });
    }

    private void scrollToEnd() {
        // Guard against scrolling to position -1 on an empty list.
        if (!messages.isEmpty()) {
            messageList.scrollToPosition(messages.size() - 1);
        }
    }

    /** The progress entry appears once a refund was applied for; the first time with its guide. */
    private void showRefundEntry() {
        // The entry stays hidden until the flag SHOW_REFUND_ENTRY in this preferences file is
        // true.
        SharedPreferences prefs = getSharedPreferences("SP_NAME", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("SHOW_REFUND_ENTRY", false)) {
            return;
        }
        refundProgress.setVisibility(View.VISIBLE);
        if (!prefs.getBoolean("REFUND_ENTRY_GUIDED", false)) {
            // The flag is saved before the guide is shown, so the guide appears only once.
            prefs.edit().putBoolean("REFUND_ENTRY_GUIDED", true).apply();
            // post defers the guide to a later turn of the main loop, after the entry that just
            // became visible has been laid out.
            refundProgress.post(() -> RefundEntryGuideView.show(findViewById(R.id.root_view), refundProgress));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refund form that ends with RESULT_OK may have just enabled the entry, so it is checked
        // again.
        if (requestCode == REQUEST_REFUND && resultCode == RESULT_OK) {
            showRefundEntry();
        } else if (requestCode == REQUEST_IMAGE_PICK && resultCode == RESULT_OK && data != null && data.getData() != null) {
            final String uri = data.getData().toString();
            // Copying, decoding and compressing run on a new thread to keep file work off the UI
            // thread.
            new Thread(() -> {
                // Each pick gets its own file, named by the current time in milliseconds.
                String path = RefundManager.getMediaDir(this) + "/" + System.currentTimeMillis() + ".png";
                if (!FileCopyUtils.copyUriToFile(this, uri, path)) {
                    // A failed copy shows the same failure toast as a failed send.
                    onReply(false, null);
                    return;
                }
                BitmapFactory.Options bounds = BitmapUtil.decodeBounds(path);
                // Width over height; for example 1080×1920 gives 0.5625. An unknown height (0 or
                // less) falls back to 1.
                double ratio = bounds.outHeight > 0 ? bounds.outWidth / (double) bounds.outHeight : 1d;
                // The compressed copy is uploaded, not the file copied from the picker.
                File upload = new File(RefundManager.compressImage(this, path));
                FeedbackManager.getInstance().sendImage(upload, ratio, this::onReply);
            }).start();
        }
    }

    private void openRefundForm() {
        // FROM_TYPE 0 marks a form opened from the chat, while RefundProcessActivity passes 1.
        // REQUEST_REFUND routes the result back to onActivityResult.
        startActivityForResult(new Intent(this, RefundFormActivity.class).putExtra("FROM_TYPE", 0), REQUEST_REFUND);
    }

    /** One holder per message type; the user's text and pictures sit on the other side. */
    private class ChatAdapter extends RecyclerView.Adapter<MessageHolder> {

        @Override
        public int getItemViewType(int position) {
            Message message = messages.get(position);
            // Packs message type and side into one view type: type × 2, plus 1 for the user's own
            // messages. For example type 3 from the user gives 7.
            return message.type * 2 + (message.isUserMessage() ? 1 : 0);
        }

        @Override
        public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Unpacks the view type: 7 gives side 7 % 2 = 1 (user) and type 7 / 2 = 3.
            boolean user = viewType % 2 == 1;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (viewType / 2) {
                // Only image and text rows have a layout per side; tip, ask and option rows use
                // one layout each.
                case Message.TYPE_IMAGE:
                    return new MessageImageHolder(inflater.inflate(user ? R.layout.feedback_item_image_user : R.layout.feedback_item_image_other, parent, false));
                case Message.TYPE_TIP:
                    return new MessageTipHolder(inflater.inflate(R.layout.feedback_item_tip, parent, false));
                case Message.TYPE_ASK:
                    MessageAskHolder ask = new MessageAskHolder(inflater.inflate(R.layout.feedback_item_ask, parent, false));
                    // The yes or no answer is sent as an ordinary text message.
                    ask.setAskListenr(yes -> sendText(getString(yes ? R.string.feedback_yes : R.string.feedback_no)));
                    return ask;
                case Message.TYPE_OPTION:
                    MessageOptionHolder option = new MessageOptionHolder(inflater.inflate(R.layout.feedback_item_option, parent, false));
                    // A tapped quick question is sent as its own text.
                    option.setClickOptionListener(question -> sendText(question.getContent()));
                    return option;
                // Text and every type not listed above use the text row, which also carries the
                // refund button that opens the form.
                default:
                    MessageTextHolder text = new MessageTextHolder(inflater.inflate(user ? R.layout.feedback_item_text_user : R.layout.feedback_item_text_other, parent, false));
                    text.setRefundCb(FeedbackActivity.this::openRefundForm);
                    return text;
            }
        }

        @Override
        public void onBindViewHolder(MessageHolder holder, int position) {
            // Holders are recycled, so each bind resets the whole row from its message.
            holder.resetWithData(messages.get(position));
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }
}
