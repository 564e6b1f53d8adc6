package com.prilaren.feedback.message;

import com.prilaren.feedback.refund.RefundManager;

/**
 * The per-install id under which the feedback service keeps this user's messages and refunds.
 */
public class FeedbackUser {

    /**
     * The same id that the refund requests send as their token.
     */
    public static String getUserId() {
        return RefundManager.getInstance().getDeviceUuid();
    }
}
