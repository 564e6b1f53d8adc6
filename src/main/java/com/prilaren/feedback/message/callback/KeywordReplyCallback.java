/*
 * Delivers a list of keyword replies together with a success flag.
 */
package com.prilaren.feedback.message.callback;

import com.prilaren.feedback.http.response.KeywordReply;

import java.util.List;

public interface KeywordReplyCallback {
    void onKeywordReplies(boolean success, List<KeywordReply> data);
}
