package com.oblenix.base;

/**
 * Envelope of the school server's single-object answers: code 200 means success.
 */
public class BaseResponse<T> {
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
