package com.prilaren.feedback.http.response;

/**
 * Number of replies and refund updates the user has not seen yet.
 */
public class UnreadResponse {
    public int unreadCount;
}
