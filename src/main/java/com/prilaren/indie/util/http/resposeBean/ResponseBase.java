/*
 * Fixed result beans that pair a numeric code with a label; HttpUtil reports failures with the
 * code of ERROR, 101.
 */
package com.prilaren.indie.util.http.resposeBean;

/**
 * description: 响应基类
 */
public final class ResponseBase {
    /**
     * 响应结果
     */
    public static final ResponseBean SUCCESS = new ResponseBean(100, "SUCCESS");
    public static final ResponseBean ERROR = new ResponseBean(101, "ERROR");
    public static final ResponseBean SUCCESS1 = new ResponseBean(0, "SUCCESS");

}
