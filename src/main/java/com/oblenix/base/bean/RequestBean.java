/*
 * Wraps a request as an exec string, a payload of any type T and a token.
 */
package com.oblenix.base.bean;

public class RequestBean<T> {

    private String exec;

    private T data;

    private String token;

    public RequestBean(String exec, T data, String token) {
        this.exec = exec;
        this.data = data;
        this.token = token;
    }
    /**
     * Leaves data null, for requests that carry only exec and token.
     */
    public RequestBean(String exec, String token) {
        this.exec = exec;
        this.token = token;
    }

    public String getExec() {
        return exec;
    }

    public void setExec(String exec) {
        this.exec = exec;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
