package com.prilaren.feedback.http.response;

/**
 * A quick question the user can pick instead of typing it.
 */
public class AppQuestion {
    public String content;

    public String getContent() {
        return content;
    }
}
