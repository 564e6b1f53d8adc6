/*
 * Single-method, no-argument callback for a click on a VIP item.
 */
package com.prilaren.indie.adapter;

public interface VipItemListener {
    void onClickVipItem();
}
