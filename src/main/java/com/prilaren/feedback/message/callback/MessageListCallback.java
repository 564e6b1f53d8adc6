/*
 * Delivers a list of messages with a success flag and a hasMore flag.
 */
package com.prilaren.feedback.message.callback;

import com.prilaren.feedback.message.Message;

import java.util.List;

public interface MessageListCallback {
    void onMessages(boolean success,boolean hasMore, List<Message> messages);
}
