/**
 * Stand-in for the one-click phone sign-in service's error: a numeric code as a string, a short
 * message for the user and a detail for the log.
 */
package com.ixrenix.jiyansdk.utils;

public class JiYanException extends Exception {

    private final String mCode;
    private final String mMsg;
    private final String mDetail;

    public JiYanException(String code, String msg, String detail) {
        super(code + ": " + msg);
        mCode = code;
        mMsg = msg;
        mDetail = detail;
    }

    public String getCode() {
        return mCode;
    }

    public String getMsg() {
        return mMsg;
    }

    public String getDetail() {
        return mDetail;
    }
}
