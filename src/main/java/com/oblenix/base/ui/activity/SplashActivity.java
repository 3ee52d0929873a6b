/*
 * Shows the splash layout full-screen: the title bar is removed, and on Lollipop and later the
 * window is set up so the content draws under a transparent status bar and beside a black
 * navigation bar.
 */
package com.oblenix.base.ui.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.oblenix.base.R;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is added, so this call comes
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The window flags are applied before the layout is set, so the content is laid out under
        // the status bar from its first layout pass.
        setStatusBarTranslucent(this);
        setContentView(R.layout.activity_splash);
    }

    public void setStatusBarTranslucent(Activity activity) {
        // Below API 21 the window is left unchanged, because the system bar color methods used
        // here do not exist there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            //底部导航栏
            window.setNavigationBarColor(Color.BLACK);
            //全透明实现
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // LAYOUT_FULLSCREEN lets the content extend under the status bar, and LAYOUT_STABLE
            // keeps the reported insets constant.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // Transparency shows only because FLAG_TRANSLUCENT_STATUS was cleared and
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS was added above.
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

}
