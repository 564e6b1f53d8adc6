package com.prilaren.feedback.refund.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One refund application as the form fills it in, saved as a draft and returned with its progress.
 */
public class WechatRefund implements Serializable {
    public String refundReason;
    public String refundReasonDetail;
    public List<String> otherPics = new ArrayList<>();
    public List<String> dealPics = new ArrayList<>();
    public String wxorderNum;
    public float wxorderMoney;
    public String wxid;
}
