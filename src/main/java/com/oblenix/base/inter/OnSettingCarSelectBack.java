package com.oblenix.base.inter;

import com.oblenix.base.bean.BusCarBean;

/**
 * The second method also passes whether sharing was switched on for the car.
 */
public interface OnSettingCarSelectBack {
    void onSelect(BusCarBean busCar);
    void onSelectUnInTime(BusCarBean busCar, boolean shareOn);
}
