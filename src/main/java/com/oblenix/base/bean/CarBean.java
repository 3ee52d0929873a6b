package com.oblenix.base.bean;

/**
 * A bus as the findBus answer lists it; it is only cached.
 */
public class CarBean {
}
