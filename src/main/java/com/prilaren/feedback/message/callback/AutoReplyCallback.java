/*
 * Delivers an auto-reply response with a flag saying whether it succeeded.
 */
package com.prilaren.feedback.message.callback;

import com.prilaren.feedback.http.response.AutoReplyResponse;

public interface AutoReplyCallback {
    void onAutoReply(boolean success, AutoReplyResponse response);
}
