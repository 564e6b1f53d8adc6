/*
 * Delivers a list of strings together with a success flag.
 */
package com.prilaren.feedback.message.callback;

import java.util.List;

public interface StringListCallback {
    void onStringList(boolean success, List<String> data);
}
