/*
 * Login outcome: 0 for success, -1 for failure; it declares its own resultCode and is not a
 * BaseEvent.
 */
package com.prilaren.indie.wx.event;

public class WxLoginEvent {
    public int resultCode;

    public WxLoginEvent(int resultCode) {
        this.resultCode = resultCode;
    }
}
