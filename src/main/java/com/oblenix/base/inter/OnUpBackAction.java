/*
 * Success-or-failure callback: list of AttendanceInfoBean rows, or a failure message.
 */
package com.oblenix.base.inter;

import com.oblenix.base.bean.db.AttendanceInfoBean;

import java.util.List;

public interface OnUpBackAction {
    void success(List<AttendanceInfoBean> list);
    void fail(String msg);
}
