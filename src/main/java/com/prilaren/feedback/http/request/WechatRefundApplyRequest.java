package com.prilaren.feedback.http.request;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of a WeChat refund application; the pictures are URLs returned by the upload.
 */
public class WechatRefundApplyRequest {
    public String appId;
    public String token;
    public String wxorderNum;
    public float wxorderMoney;
    public String refundReason;
    public String refundReasonDetail;
    public List<String> dealPics = new ArrayList<>();
    public List<String> otherPics = new ArrayList<>();
    public String wxid;
}
