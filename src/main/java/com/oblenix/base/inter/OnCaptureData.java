/*
 * Single callback reporting an outcome as a success flag plus a string.
 */
package com.oblenix.base.inter;

public interface OnCaptureData {
    void onCapture(boolean isSuccess, String resault);
}
