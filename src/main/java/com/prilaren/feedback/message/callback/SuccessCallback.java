/*
 * Reports only whether an operation succeeded, as a boolean.
 */
package com.prilaren.feedback.message.callback;

public interface SuccessCallback {
    void onSuccess(boolean success);
}
