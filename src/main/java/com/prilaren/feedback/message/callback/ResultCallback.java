/*
 * Reports the outcome of an operation as an integer error code.
 */
package com.prilaren.feedback.message.callback;

public interface ResultCallback {
    void onResult(int errorCode);
}
