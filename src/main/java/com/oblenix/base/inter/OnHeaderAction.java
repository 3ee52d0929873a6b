/*
 * Callback interface with one no-argument back method and no data.
 */
package com.oblenix.base.inter;

public interface OnHeaderAction {
    void back();
}
