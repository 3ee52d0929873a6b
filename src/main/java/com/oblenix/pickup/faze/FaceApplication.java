package com.oblenix.pickup.faze;

import com.oblenix.base.BaseApplication;
import com.oblenix.pickup.faze.manager.GetStatusManager;

/**
 * The app's Application: the base set-up plus this app's status counts.
 */
public class FaceApplication extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        baseGetStaute = new GetStatusManager();
    }
}
