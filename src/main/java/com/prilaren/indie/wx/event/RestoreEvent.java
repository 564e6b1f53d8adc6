/*
 * Adds an auto flag to the result code; the one-argument constructor leaves auto false.
 */
package com.prilaren.indie.wx.event;

public class RestoreEvent extends BaseEvent {
    public boolean auto;   //是自动还是手动执行

    public RestoreEvent(int resultCode) {
        super();
        this.resultCode = resultCode;
    }

    public RestoreEvent(int resultCode, boolean auto) {
        super();
        this.resultCode = resultCode;
        this.auto = auto;
    }
}
