/*
 * Home screen with four fixed MenuView tiles instead of a generated grid. initView binds the
 * tiles: the card tile gets its own click listener, hand and settings go through this class's
 * onClick by view id, and no listener is set on the face tile here. Card, hand and settings first
 * check that a terminal config exists and show the unregistered dialog if not. Double-back exit,
 * Bluetooth key filtering, TTS startup, the battery-optimization request and keep-live
 * registration follow the same steps as MainActivity, with the same release in onDestroy.
 */
package com.oblenix.base.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.oblenix.base.BaseActivity;
import com.oblenix.base.R;
import com.oblenix.base.inter.OnHeaderAction;
import com.oblenix.base.inter.OnMultiClickListener;
import com.oblenix.base.manager.KeepLiveManager;
import com.oblenix.base.manager.OssAndAttendanceManager;
import com.oblenix.base.manager.TtsManager;
import com.oblenix.base.ui.view.HeaderView;
import com.oblenix.base.ui.view.MenuView;
import com.oblenix.base.ui.view.dlg.UnRegisterDialog;
import com.oblenix.base.utils.PrefsHelper;
import com.blankj.utilcode.util.ActivityUtils;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import java.util.List;

/**
 * @description 主页
 */
public class MainNewActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Time of the last back press that showed the exit hint; starting at 0 makes the first press
     * only show the hint.
     */
    private long touchTime = 0;

    protected MenuView menu_aciont_card, menu_aciont_face, menu_aciont_setting, menu_aciont_hand;
    protected HeaderView headerView;

    @Override
    protected void initView() {
        headerView = findViewById(R.id.commen_heder);
        menu_aciont_card = findViewById(R.id.menu_aciont_card);
        menu_aciont_face = findViewById(R.id.menu_aciont_face);
        menu_aciont_hand = findViewById(R.id.menu_aciont_hand);
        menu_aciont_setting = findViewById(R.id.menu_aciont_setting);

        // The header's back action closes this screen at once, without the double-press check used
        // for the back key.
        headerView.setOnHeaderAction(new OnHeaderAction() {
            @Override
            public void back() {
                finish();
            }
        });
        menu_aciont_card.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // Without a stored terminal config, the card flow stops here and shows the
                // unregistered dialog.
                if (!PrefsHelper.getInstance().hasConfig()) {
                    new UnRegisterDialog(MainNewActivity.this).show();
                    return;
                }
                // Card needs phone state, storage, camera, both location levels and Bluetooth
                // connect; CardActivity opens only when all are granted.
                XXPermissions.with(MainNewActivity.this).permission(Permission.READ_PHONE_STATE).permission(Permission.Group.STORAGE).permission(Permission.CAMERA).permission(Permission.ACCESS_FINE_LOCATION).permission(Permission.ACCESS_COARSE_LOCATION).permission(Permission.BLUETOOTH_CONNECT)
                        .request(new OnPermissionCallback() {

                            @Override
                            public void onGranted(List<String> permissions, boolean all) {
                                if (all) {
                                    ActivityUtils.startActivity(new Intent(MainNewActivity.this, CardActivity.class));
                                }
                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean never) {
                                // When some permissions were denied permanently, the app's
                                // permission settings page opens with the denied list.
                                if (never) {
                                    XXPermissions.startPermissionActivity(MainNewActivity.this, permissions);
                                }
                            }
                        });
            }
        });
        // Hand and settings share onClick below, which tells them apart by view id.
        menu_aciont_hand.setOnClickListener(this);
        menu_aciont_setting.setOnClickListener(this);

        KeepLiveManager.getInstance().registerKeepLiveReceiver(this);
    }

    /**
     * 双击返回事件
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key events from input devices named with "Bluetooth" are consumed, so they never count
        // as back presses.
        if (event.getDevice() != null && event.getDevice().getName()!=null && event.getDevice().getName().contains("Bluetooth")){
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // A second back press within 3000 ms finishes; for example, presses at 5000 ms and
            // 7500 ms exit, while presses at 5000 ms and 9000 ms show the hint twice.
            if ((System.currentTimeMillis() - touchTime) > 3000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                touchTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void initData() {
        // TTS is started here and released in onDestroy; the battery check runs only from API 23,
        // where the query exists.
        TtsManager.getInstance().init();
        initFaceData();
        initNoFaceData();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// Android 23
            boolean isIgnoring = isIgnoringBatteryOptimizations();
            if (!isIgnoring) {
                requestIgnoreBatteryOptimizations();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    /**
     * Empty hook left for subclasses; nothing in this class calls it.
     */
    protected void showUnRegisterDlg() {
    }

    public void initFaceData() {
    }

    public void initNoFaceData() {

    }

    @Override
    public void onClick(View v) {
        // The header id branch does nothing; the header's back action is handled through
        // setOnHeaderAction instead.
        int id = v.getId();
        if (id == R.id.commen_heder) {
        } else if (id == R.id.menu_aciont_hand) {
            // Hand needs a stored config, then storage and camera; a denial leaves the user on
            // this screen.
            if (!PrefsHelper.getInstance().hasConfig()) {
                new UnRegisterDialog(MainNewActivity.this).show();
                return;
            }

            XXPermissions.with(MainNewActivity.this).permission(Permission.Group.STORAGE).permission(Permission.CAMERA)
                    .request(new OnPermissionCallback() {

                        @Override
                        public void onGranted(List<String> permissions, boolean all) {
                            if (all) {
                                ActivityUtils.startActivity(new Intent(MainNewActivity.this, HandActivity.class));
                            }
                        }

                        @Override
                        public void onDenied(List<String> permissions, boolean never) {
                        }
                    });

        } else if (id == R.id.menu_aciont_setting) {
            if (!PrefsHelper.getInstance().hasConfig()) {
                new UnRegisterDialog(MainNewActivity.this).show();
                return;
            }
            // Settings opens only when a terminal config is stored.
            ActivityUtils.startActivity(new Intent(this, SettingActivity.class));
        }
    }

    /**
     * Asks the system to exempt this package from battery optimization; any failure to start the
     * request is caught and printed.
     */
    public void requestIgnoreBatteryOptimizations() {
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 0x01);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断是否为忽略电池优化
     */
    private boolean isIgnoringBatteryOptimizations() {
        // Returns false without a power service or below API 23, which leads initData to request
        // the exemption.
        boolean isIgnoring = false;
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(getPackageName());
        }
        return isIgnoring;
    }

    @Override
    protected void onDestroy() {
        // Undoes the keep-live registration from initView and the TTS start from initData, and
        // releases the attendance manager before the base teardown.
        KeepLiveManager.getInstance().unregisterKeepLiveReceiver(this);
        TtsManager.getInstance().unInit();
        OssAndAttendanceManager.getInstance().release();
        super.onDestroy();
    }

}
