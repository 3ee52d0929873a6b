package com.oblenix.base.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.oblenix.base.manager.KeepLiveManager;

/**
 * One transparent pixel at the top-left, shown while the screen is off to keep the process in
 * the foreground. The AppCompat KeepLiveTheme only supplies translucency, so a plain Activity is
 * enough.
 */
public class KeepLiveActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setGravity(Gravity.START | Gravity.TOP);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 0;
        params.width = 1;
        params.height = 1;
        window.setAttributes(params);
        KeepLiveManager.getInstance().setKeepLiveActivity(this);
    }

    @Override
    protected void onDestroy() {
        KeepLiveManager.getInstance().clearKeepLiveActivity(this);
        super.onDestroy();
    }
}
