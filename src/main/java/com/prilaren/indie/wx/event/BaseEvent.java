/*
 * Base of the EventBus payloads, carrying an int result code; the posting code uses 0 and -1.
 */
package com.prilaren.indie.wx.event;

public class BaseEvent {
    public int resultCode;

    public BaseEvent() {
    }

}
