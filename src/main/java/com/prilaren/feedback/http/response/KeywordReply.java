package com.prilaren.feedback.http.response;

/**
 * A reply the server gives to a message that contains the keyword.
 */
public class KeywordReply {
    public String keyword;
    public String reply;
}
