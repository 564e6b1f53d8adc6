package com.prilaren.wx.wechatpay1.bean;

/**
 * One VIP record of the WeChat account: the item name ("vip" grants pro) and its expiry in ms,
 * where -1 or 0 means it never expires.
 */
public class WxVipItem {

    public String item;

    public long expiredTime;
}
