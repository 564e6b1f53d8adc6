/*
 * Holds a user profile bound from JSON by Jackson: @JsonProperty maps the keys openid and
 * headimgurl onto openId and avatar, and the other fields bind by their own names.
 */
package com.prilaren.wx.wechatpay1.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UserInfo {

    @JsonProperty("openid")
    public String openId;//用户的唯一标识

    public String nickname;//用户昵称

    public int sex;//用户的性别，值为1时是男性，值为2时是女性，值为0时是未知

    @JsonProperty("headimgurl")
    public String avatar; // 用户头像，最后一个数值代表正方形头像大小（有0、46、64、96、132数值可选，0代表640*640正方形头像），用户没有头像时该项为空

    public String unionid;
}
