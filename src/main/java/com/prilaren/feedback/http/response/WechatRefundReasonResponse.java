package com.prilaren.feedback.http.response;

import java.util.List;

/**
 * The refund reasons offered by the server, also cached as reason.json.
 */
public class WechatRefundReasonResponse {
    public List<WechatRefundReasonConfig> reasons;

    public static class WechatRefundReasonConfig {
        public String shortText;

        public WechatRefundReasonConfig() {
        }

        public WechatRefundReasonConfig(String shortText) {
            this.shortText = shortText;
        }
    }
}
