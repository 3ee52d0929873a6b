package com.oblenix.base.inter;

import com.oblenix.base.bean.BusCarBean;

/**
 * The second method also passes the isUn flag with the car.
 */
public interface OnSettingCarSelectBack {
    void onSelect(BusCarBean carLineBean);
    void onSelectUnInTime(BusCarBean carLineBean, boolean isUn);
}
