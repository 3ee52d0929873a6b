/*
 * Result callback for AllUserManager's fetch: success gets repackaged lists, fail gets a message.
 */
package com.oblenix.base.inter;

import com.oblenix.base.bean.ResponseAllUser;

public interface OnAllUserBackAction {
    void success(ResponseAllUser allUser);
    void fail(String msg);
}
