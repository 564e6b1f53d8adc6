/*
 * JSON-serialised list of PurchaseItems that WxLocalCache stores; its helpers answer whether an
 * item with a given name is still valid and format its expiry date.
 */
package com.prilaren.indie.wx.bean;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.prilaren.indie.util.TimeUtils;
import com.ryzenrise.indie.cn.R;

import java.util.ArrayList;
import java.util.List;

public class VipState {
    public List<PurchaseItem> purchaseItems;

    /**
     * True when any item has a non-empty name and has not expired.
     */
    @JsonIgnore
    public boolean hasPurchaseItems() {
        if (purchaseItems != null &&  purchaseItems.size() > 0) {
            for (PurchaseItem item : purchaseItems) {
                if (!TextUtils.isEmpty(item.itemName) && !item.isExpires()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The first item with a matching name decides: a yyyy/MM/dd date, or the forever string for -1
     * or 0; no match or a null list gives "".
     */
    @JsonIgnore
    public String getItemExpiresFormatTime(Context context, String wantItemName) {
        if (purchaseItems == null) {
            return "";
        }
        for (PurchaseItem item : purchaseItems) {
            if (item.itemName != null && item.itemName.equals(wantItemName)) {
                return (item.expireTimestamp != -1 && item.expireTimestamp != 0) ?
                        TimeUtils.formatDate("yyyy/MM/dd", item.expireTimestamp) : context.getString(R.string.forever);
            }
        }
        return "";
    }

    /**
     * True unless at least one item with exactly this name is unexpired, so an expired duplicate
     * does not hide a valid one; an empty name gives true.
     */
    @JsonIgnore
    public boolean isItemExpire(String wantItemName) {
        boolean itemExpires = true;
        if (TextUtils.isEmpty(wantItemName)) {
            return itemExpires;
        }
        for (PurchaseItem item : purchaseItems) {
            if (wantItemName.equals(item.itemName) && !item.isExpires()) {
                itemExpires = false;
                break;
            }
        }
        return itemExpires;
    }

    /**
     * Null items are ignored, the list is created on first add, and duplicates are appended.
     */
    @JsonIgnore
    public void addPurchaseItem(PurchaseItem purchaseItem) {
        if (purchaseItem == null) {
            return;
        }
        if (this.purchaseItems == null) {
            this.purchaseItems = new ArrayList<>(5);
        }
        this.purchaseItems.add(purchaseItem);
    }
}
