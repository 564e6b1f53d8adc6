/*
 * Immutable pair of an int result code and a message string, both set once in the constructor and
 * only read through the getters.
 */
package com.prilaren.indie.util.http.resposeBean;

/**
 * A result code with its message.
 */
public class ResponseBean {
    private final int resultCode;
    private final String message;

    public ResponseBean(int resultCode, String message) {
        this.resultCode = resultCode;
        this.message = message;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }
}
