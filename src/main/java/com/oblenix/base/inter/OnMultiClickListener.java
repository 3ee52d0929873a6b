package com.oblenix.base.inter;

import android.view.View;

/**
 * Click listener that forwards a click to onMultiClick only if 500 ms have passed since the last
 * forwarded click.
 */
public abstract class OnMultiClickListener implements View.OnClickListener {

    private static final int MIN_CLICK_DELAY_TIME = 500;
    /**
     * Static, so the interval is shared by all instances: after an accepted click at 1000 ms on
     * any view, a click at 1400 ms on another view is dropped (400 < 500), while one at 1500 ms is
     * forwarded.
     */
    private static long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastClickTime) >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime;
            onMultiClick(v);
        }
    }

    public abstract void onMultiClick(View v);
}
