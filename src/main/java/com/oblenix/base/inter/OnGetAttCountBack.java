/*
 * Receives a count; AttManager passes rows whose isUpload equals 0.
 */
package com.oblenix.base.inter;

public interface OnGetAttCountBack {
    void getAttCount(int count);
}
