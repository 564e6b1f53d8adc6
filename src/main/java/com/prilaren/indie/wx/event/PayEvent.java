/*
 * Posted with 0 on purchase success and -1 on failure or cancel.
 */
package com.prilaren.indie.wx.event;

public class PayEvent extends BaseEvent {

    public PayEvent(int resultCode) {
        super();
        this.resultCode = resultCode;
    }
}
