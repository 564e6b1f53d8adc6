/*
 * A hook with no arguments; MessageTextHolder calls it when the refund button is tapped.
 */
package com.prilaren.feedback.message.callback;

public interface ActionCallback {
    void onAction();
}
