/*
 * Logout outcome: 0 for success, -1 for failure; the cache is cleared in both cases.
 */
package com.prilaren.indie.wx.event;

public class WxLogoutEvent extends BaseEvent {
    public WxLogoutEvent(int resultCode) {
        this.resultCode = resultCode;
    }
}
