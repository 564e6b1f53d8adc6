/*
 * Posted after the account-delete callback has cleared the login, the user and the VIP cache.
 */
package com.prilaren.indie.wx.event;

public class WxDeleteEvent extends BaseEvent {
    public WxDeleteEvent(int resultCode) {
        this.resultCode = resultCode;
    }
}
