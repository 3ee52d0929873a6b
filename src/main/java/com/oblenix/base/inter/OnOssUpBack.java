/*
 * Upload outcome callback: the OSS SDK's PutObjectResult, otherwise a failure message.
 */
package com.oblenix.base.inter;

import com.alibaba.sdk.android.oss.model.PutObjectResult;

public interface OnOssUpBack {
    void success(PutObjectResult result);
    void fail(String msg);
}
