/*
 * Reports a single boolean enable value when something is toggled.
 */
package com.prilaren.feedback.message.callback;

public interface ToggleCallback {
    void onToggle(boolean enable);
}
