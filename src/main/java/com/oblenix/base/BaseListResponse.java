package com.oblenix.base;

/**
 * Envelope of the school server's list answers: T is the list type, code 200 means success.
 */
public class BaseListResponse<T> {
    private int code;
    private String msg;
    private T list;

    public int getCode() {
        return code;
    }

    public T getList() {
        return list;
    }
}
