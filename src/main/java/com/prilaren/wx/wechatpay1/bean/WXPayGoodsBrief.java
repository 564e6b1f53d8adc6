package com.prilaren.wx.wechatpay1.bean;

/**
 * One product as the goods query answers it.
 */
public class WXPayGoodsBrief {

    public String goodsId;

    public String name;

    public String price;
}
