/*
 * Singleton entry point to the feedback server. init stores the app id and service variant and
 * also gives the app id to RefundManager. Every request goes through post, which adds appId, the
 * user token and the version name before sending JSON to RefundManager's host. Answers are parsed
 * with JsonUtils and delivered to the caller's callback. Network and parse failures become a false
 * result or an empty list instead of an exception. The last refund-switch answer is cached in
 * refundEnabled.
 */
package com.prilaren.feedback;

import android.app.Activity;
import android.content.Intent;

import com.prilaren.crash.ResultCallback;
import com.prilaren.feedback.http.ErrorCode;
import com.prilaren.feedback.http.HttpClient;
import com.prilaren.feedback.http.response.AutoReplyResponse;
import com.prilaren.feedback.http.response.UploadResponse;
import com.prilaren.feedback.message.FeedbackUser;
import com.prilaren.feedback.message.Message;
import com.prilaren.feedback.message.callback.AutoReplyCallback;
import com.prilaren.feedback.message.callback.MessageListCallback;
import com.prilaren.feedback.message.callback.ToggleCallback;
import com.prilaren.feedback.refund.RefundManager;
import com.prilaren.utils.JsonUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Entry point of the feedback module: opens the chat page and talks to the feedback server for it.
 * Callbacks arrive off the UI thread.
 */
public class FeedbackManager {

    /**
     * volatile makes the double-checked creation in getInstance publish a fully built object.
     */
    private static volatile FeedbackManager instance;

    private String appId;
    /**
     * Requests before init send VERSION_CN and a null appId.
     */
    private AppVersion appVersion = AppVersion.VERSION_CN;
    /**
     * Written on the HTTP callback thread and read from others, hence volatile.
     */
    private volatile boolean refundEnabled;

    public static FeedbackManager getInstance() {
        if (instance == null) {
            synchronized (FeedbackManager.class) {
                if (instance == null) {
                    instance = new FeedbackManager();
                }
            }
        }
        return instance;
    }

    /**
     * appId names this app on the feedback server; the refund requests send it too.
     */
    public void init(String appId, AppVersion appVersion) {
        this.appId = appId;
        this.appVersion = appVersion;
        // The refund requests then name the same app as the feedback requests.
        RefundManager.getInstance().setAppId(appId);
    }

    /**
     * Whether the server offers WeChat refunds, as last answered by queryRefundSwitch.
     */
    public boolean isRefundEnabled() {
        return refundEnabled;
    }

    public void showFeedbackPage(Activity activity) {
        activity.startActivity(new Intent(activity, FeedbackActivity.class));
    }

    /**
     * Same as showFeedbackPage.
     */
    public void showFeedback(Activity activity) {
        showFeedbackPage(activity);
    }

    /**
     * Replies and refund updates not seen yet; 0 when the server cannot be reached.
     */
    public void queryUnreadCount(ResultCallback<Integer> callback) {
        // Answered entirely by RefundManager.
        RefundManager.getInstance().fetchUnreadCount(callback);
    }

    public void queryRefundSwitch(final ToggleCallback callback) {
        // An empty but mutable map; post fills in the common fields.
        post("guest/refund/switch", new HashMap<>(), new HttpClient.ApplyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    // A missing "enable" gives false, and a parse error keeps the previous value.
                    refundEnabled = new JSONObject(result).optBoolean("enable");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The callback always fires, on failure with the cached value, which is false if
                // no answer ever arrived.
                callback.onToggle(refundEnabled);
            }

            @Override
            public void onFailure(ErrorCode errorCode, String message) {
                callback.onToggle(refundEnabled);
            }
        });
    }

    /**
     * The user's conversation, oldest first. The server counts what it returns as read.
     */
    public void queryMessages(final MessageListCallback callback) {
        post("guest/list/message", new HashMap<>(), new HttpClient.ApplyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    MessageList list = JsonUtils.fromJson(result, MessageList.class);
                    // A null list becomes an empty one, so callers can test isEmpty safely.
                    callback.onMessages(true, list.hasMore, list.messages == null ? new ArrayList<>() : list.messages);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse failure is reported as a failure with an empty list.
                    callback.onMessages(false, false, new ArrayList<>());
                }
            }

            @Override
            public void onFailure(ErrorCode errorCode, String message) {
                callback.onMessages(false, false, new ArrayList<>());
            }
        });
    }

    /**
     * The greeting with its quick questions, for a conversation that has no messages yet.
     */
    public void queryAutoReply(AutoReplyCallback callback) {
        // Uses the same answer handling as sendText.
        post("guest/auto/reply", new HashMap<>(), autoReply(callback));
    }

    /**
     * Sends a text; the answer holds the stored message and the server's automatic or keyword
     * reply.
     */
    public void sendText(String content, AutoReplyCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", Message.TYPE_TEXT);
        params.put("content", content);
        post("guest/c/message", params, autoReply(callback));
    }

    /**
     * Uploads the picture, then sends it as an image message; ratio is its width over height.
     */
    public void sendImage(File file, final double ratio, final AutoReplyCallback callback) {
        RefundManager.getInstance().uploadFile(file, new RefundManager.UploadCallback() {
            @Override
            public void onSuccess(UploadResponse response) {
                // An upload without a URL is treated as a failure, and no message is sent.
                if (response == null || response.imgUrl == null) {
                    callback.onAutoReply(false, null);
                    return;
                }
                Map<String, Object> params = new HashMap<>();
                params.put("type", Message.TYPE_IMAGE);
                params.put("imageUrl", response.imgUrl);
                // The ratio travels as a Double next to the image URL.
                params.put("ratio", ratio);
                post("guest/c/message", params, autoReply(callback));
            }

            @Override
            public void onFailure(ErrorCode errorCode) {
                callback.onAutoReply(false, null);
            }
        });
    }

    /**
     * Shared handling for message sends: the answer becomes an AutoReplyResponse, and a parse
     * error or HTTP failure becomes (false, null).
     */
    private HttpClient.ApplyCallback autoReply(final AutoReplyCallback callback) {
        return new HttpClient.ApplyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    callback.onAutoReply(true, JsonUtils.fromJson(result, AutoReplyResponse.class));
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onAutoReply(false, null);
                }
            }

            @Override
            public void onFailure(ErrorCode errorCode, String message) {
                callback.onAutoReply(false, null);
            }
        };
    }

    private void post(String path, Map<String, Object> params, HttpClient.ApplyCallback callback) {
        // The common fields are put into the caller's map and override any keys of the same name,
        // so the map must be mutable.
        params.put("appId", appId);
        params.put("token", FeedbackUser.getUserId());
        // The enum's constant name, for example "VERSION_CN".
        params.put("version", appVersion.name());
        // The URL is RefundManager.host() followed directly by path, with no separator added.
        HttpClient.getInstance().postJson(RefundManager.host() + path, params, callback);
    }

    /** Answer of guest/list/message. */
    public static class MessageList {
        /**
         * Filled by JsonUtils from the server's JSON.
         */
        public boolean hasMore;
        public List<Message> messages;
    }
}
