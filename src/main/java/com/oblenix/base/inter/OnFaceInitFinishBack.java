/*
 * No-argument completion callback; implementers receive no result data at all.
 */
package com.oblenix.base.inter;

public interface OnFaceInitFinishBack {
    void finish();
}
