/*
 * Declares an empty bean with no fields or methods.
 */
package com.oblenix.base.bean;

public class StationBean {
}
