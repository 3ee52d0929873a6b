/*
 * Pairs a time string with a path string in two public fields, with no accessors.
 */
package com.oblenix.base.bean;

public class UpdateTimeUser {
    public String time;
    public String path;
}
