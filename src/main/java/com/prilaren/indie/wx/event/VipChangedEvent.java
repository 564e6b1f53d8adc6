/*
 * Posted by each applyVipState; -1 when the query failed and the cached state was used.
 */
package com.prilaren.indie.wx.event;

public class VipChangedEvent extends BaseEvent {
    public VipChangedEvent(int resultCode) {
        super();
        this.resultCode = resultCode;
    }
}
