package com.prilaren.feedback.refund.model;

import java.util.List;

/**
 * A refund with its steps, newest first; the last step is the submission.
 */
public class WechatRefundProgressDto {
    public WechatRefund refund;
    public List<WechatRefundProgress> refundProgressList;
}
