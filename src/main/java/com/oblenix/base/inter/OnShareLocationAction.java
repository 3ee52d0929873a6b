/*
 * Callback pair naming the BusCarBean that start or stop concerns.
 */
package com.oblenix.base.inter;

import com.oblenix.base.bean.BusCarBean;

public interface OnShareLocationAction {
    void stop(BusCarBean busCar);
    void start(BusCarBean busCar);
}
