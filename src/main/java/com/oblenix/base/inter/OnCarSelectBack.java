/*
 * Callback handing over one selected CarLineBean to its implementer.
 */
package com.oblenix.base.inter;

import com.oblenix.base.bean.CarLineBean;

public interface OnCarSelectBack {
    void onSelect(CarLineBean carLineBean);
}
