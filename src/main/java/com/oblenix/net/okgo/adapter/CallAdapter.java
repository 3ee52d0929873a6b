/*
 * Turns a Call into another result type R, guided by AdapterParam.
 */
package com.oblenix.net.okgo.adapter;

public interface CallAdapter<T, R> {

    R adapt(Call<T> call, AdapterParam param);
}
