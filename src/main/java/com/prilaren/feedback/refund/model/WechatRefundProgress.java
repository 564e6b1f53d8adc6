package com.prilaren.feedback.refund.model;

/**
 * One step of a refund: 0 pending, 1 refunded, 2 refused or other; gmtCreate in epoch ms.
 */
public class WechatRefundProgress {
    public int progressStatus;
    public String shortText;
    public String detailText;
    public long gmtCreate;
}
