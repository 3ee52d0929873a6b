/*
 * Success-or-failure callback: OssBeans on success, a message string on failure.
 */
package com.oblenix.base.inter;

import com.oblenix.base.bean.OssBeans;

public interface OnOssBackAction {
    void success(OssBeans ossBeans);
    void fail(String msg);
}
