/*
 * Options handed to a CallAdapter; isAsync defaults to true.
 */
package com.oblenix.net.okgo.adapter;

public class AdapterParam {
    public boolean isAsync = true;
}
