/*
 * One purchased item: a name and an expiry time in epoch milliseconds, where -1 or 0 means it
 * never expires.
 */
package com.prilaren.indie.wx.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class PurchaseItem {
    public String itemName;
    public long expireTimestamp;  //-1表示永久有效

    public PurchaseItem() {
    }

    public PurchaseItem(String itemName, long expireTimestamp) {
        this.itemName = itemName;
        this.expireTimestamp = expireTimestamp;
    }

    /**
     * Left out of JSON. Example: expiry 1000 at time 2000 is expired; 0 or -1 never expires.
     */
    @JsonIgnore
    public boolean isExpires() {
        return expireTimestamp != -1 && expireTimestamp != 0 && System.currentTimeMillis() > expireTimestamp;
    }
}
