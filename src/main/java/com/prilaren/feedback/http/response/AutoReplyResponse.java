package com.prilaren.feedback.http.response;

import com.prilaren.feedback.message.Message;

import java.util.List;

/**
 * The server's automatic answer to a sent message (or its greeting): the messages to show.
 */
public class AutoReplyResponse {
    public List<Message> messages;
}
