/*
 * Abstract home screen that turns a subclass-supplied menu list into a grid of tiles and shows a
 * vehicle location-sharing row built from stored preferences. initView binds the views and
 * registers the keep-live receiver. initData then starts TTS, runs the subclass hooks, asks for
 * exemption from battery optimization, fills the grid and lays out the location row. Grid taps go
 * to card, face, hand or setting handlers by menu type; card, hand and setting first check that a
 * terminal config exists. The location row, the car dialog and the switch listener share the
 * preference keys key_car_beans_id and key_car_location_switch and the field currentCarBean, and
 * onDestroy undoes what initView and initData started.
 */
package com.oblenix.base.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.oblenix.base.BaseActivity;
import com.oblenix.base.BaseApplication;
import com.oblenix.base.R;
import com.oblenix.base.bean.ActionMenuBean;
import com.oblenix.base.bean.BusCarBean;
import com.oblenix.base.bean.TerminalConfig;
import com.oblenix.base.bean.event.GetBusNewEvent;
import com.oblenix.base.inter.OnMultiClickListener;
import com.oblenix.base.inter.OnSettingCarSelectBack;
import com.oblenix.base.manager.KeepLiveManager;
import com.oblenix.base.manager.LocationManager;
import com.oblenix.base.manager.OssAndAttendanceManager;
import com.oblenix.base.manager.TtsManager;
import com.oblenix.base.ui.view.CustomGridView;
import com.oblenix.base.ui.view.HeaderView;
import com.oblenix.base.ui.view.MenuView;
import com.oblenix.base.ui.view.dlg.CarSelectDialog;
import com.oblenix.base.ui.view.dlg.CarSelectNoticeDialog;
import com.oblenix.base.ui.view.dlg.UnRegisterDialog;
import com.oblenix.base.utils.PrefsHelper;
import com.blankj.utilcode.util.ActivityUtils;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * @description 主页
 */
public abstract class MainActivity extends BaseActivity {
    /**
     * Time in milliseconds of the last back press that showed the exit hint; starting at 0 makes
     * the first press fall outside the 3000 ms window.
     */
    private long touchTime = 0;
    private View v_padding_top;
    private LinearLayout ll_boottom_maion;
    private Switch sw_location_status;
    private TextView tv_location_status; // 位置共享状态

    protected CustomGridView grid;
    /**
     * Menu entries from getMenus(); assigned in initData before the adapter is attached, because
     * getCount reads this list directly.
     */
    private List<ActionMenuBean> datas;
    protected HeaderView headerView;
    private TextView tv_location;

    @Override
    protected void initView() {
        headerView = findViewById(R.id.commen_heder);
        grid = findViewById(R.id.grid);
        v_padding_top = findViewById(R.id.v_padding_top);
        tv_location = findViewById(R.id.tv_location);
        ll_boottom_maion = findViewById(R.id.ll_boottom_maion);
        sw_location_status = findViewById(R.id.sw_location_status);
        tv_location_status = findViewById(R.id.tv_location_status);

        // Registered here and unregistered in onDestroy, so each registration has a matching
        // release for this activity instance.
        KeepLiveManager.getInstance().registerKeepLiveReceiver(this);
    }

    /**
     * 双击返回事件
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key events from any input device whose name contains "Bluetooth" are consumed here, so
        // they neither count as back presses nor reach the default dispatch.
        if (event.getDevice() != null && event.getDevice().getName()!=null && event.getDevice().getName().contains("Bluetooth")){
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Two presses within 3000 ms exit: a press at 10000 ms with touchTime 0 shows the hint
            // and stores 10000, and a press at 12000 ms (2000 ms later) finishes. Only ACTION_DOWN
            // of the back key is handled here.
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
        // Order matters: TTS and the face hooks start before the grid is built, and the menu list
        // must be loaded before setAdapter because the adapter reads datas.
        TtsManager.getInstance().init();
        initFaceData();
        initNoFaceData();
        // The battery-optimization query exists only from API 23, so older devices skip both the
        // check and the system request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// Android 23
            boolean isIgnoring = isIgnoringBatteryOptimizations();
            if (!isIgnoring) {
                requestIgnoreBatteryOptimizations();
            }
        }
        datas = getMenus();
        grid.setAdapter(new TrainFilterAdapter());

        LocationManager.getInstance().installCheck();
        initStartLocationLay();
    }

    // 初始化位置共享的布局
    public void initStartLocationLay(){
        // Without a stored terminal config, or without a bound terminal below, the location text
        // is hidden and the top padding view takes its place.
        if (!PrefsHelper.getInstance().hasConfig()){
            tv_location.setVisibility(View.GONE);
            v_padding_top.setVisibility(View.VISIBLE);
            return;
        }
        TerminalConfig terminalConfig = PrefsHelper.getInstance().getTerminalConfig();
        if (!terminalConfig.isBindFlag()){
            tv_location.setVisibility(View.GONE);
            v_padding_top.setVisibility(View.VISIBLE);
            return;
        }
        if (terminalConfig.isOpenLocalhost()){
            // 注册有位置共享
            tv_location.setVisibility(View.VISIBLE);
            v_padding_top.setVisibility(View.GONE);
            // The value -1 marks "no car chosen"; it is also written back whenever the stored
            // choice can't be matched.
            int carId = PrefsHelper.getInstance().getValue("key_car_beans_id", -1);
            if (carId == -1){
                tv_location.setText("请选择车辆");
                ll_boottom_maion.setVisibility(View.GONE);
            }else {
                List<BusCarBean> list = PrefsHelper.getInstance().getCarsByNew();
                if (list==null || list.size() ==0){
                    // A stored id with an empty or missing car list is cleared so the next launch
                    // starts from "please choose a car".
                    PrefsHelper.getInstance().putValue("key_car_beans_id",-1);
                    tv_location.setText("请选择车辆");
                    ll_boottom_maion.setVisibility(View.GONE);
                }else {
                    boolean findCar = false;
                    for (BusCarBean bean : list) {
                        //有路径的车辆才展示
                        if (bean.getBusId() == carId && bean.getBusPath()!= null && bean.getBusPath().size() >0){
                            // 找到了  当前选择车辆
                            findCar = true;
                            tv_location.setText(bean.getBusName() + "");
                            // Kept so the switch listener and the status text can show this car's
                            // name later.
                            currentCarBean = bean;
                            break;
                        }
                    }
                    if (!findCar){
                        // 当前选择车辆在List 里 不在  重新选
                        PrefsHelper.getInstance().putValue("key_car_beans_id",-1);
                        tv_location.setText("请选择车辆");
                        ll_boottom_maion.setVisibility(View.GONE);
                    }else {
                        // 找到车辆  初始化设置
                        ll_boottom_maion.setVisibility(View.VISIBLE);
                        // The saved switch state is applied before the listener is attached, so
                        // restoring it doesn't fire the listener or rewrite the preference.
                        boolean isOpenSwitch = PrefsHelper.getInstance().getValue("key_car_location_switch", false);
                        sw_location_status.setChecked(isOpenSwitch);
                        sw_location_status.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                // The new state is persisted first; the status text changes only
                                // when a current car is known.
                                PrefsHelper.getInstance().putValue("key_car_location_switch",b);
                                if (currentCarBean != null) {
                                    if (b) {
                                        tv_location_status.setText("[ " + currentCarBean.getBusName() + " ] 位置共享中");
                                    } else {
                                        tv_location_status.setText("[ " + currentCarBean.getBusName() + " ] 位置共享已停止");
                                    }
                                }
                            }
                        });
                        // The initial status text is set here because setChecked above ran before
                        // any listener existed.
                        if (currentCarBean != null){
                            if (isOpenSwitch){
                                tv_location_status.setText("[ "+currentCarBean.getBusName()+" ] 位置共享中");
                            }else {
                                tv_location_status.setText("[ "+currentCarBean.getBusName()+" ] 位置共享已停止");
                            }
                        }
                    }
                }
            }

            // The car list is read again on each tap, so cars stored after this layout was built
            // are offered; with none, a notice dialog is shown instead of the picker.
            tv_location.setOnClickListener(new OnMultiClickListener() {
                @Override
                public void onMultiClick(View v) {
                    //看看有没有车
                    List<BusCarBean> list = PrefsHelper.getInstance().getCarsByNew();
                    if (list==null || list.size() ==0){
                        new CarSelectNoticeDialog(MainActivity.this).showDlg(true,false,null);
                    }else {
                        CarSelectDialog carSelectDialog = new CarSelectDialog(MainActivity.this,list);
                        carSelectDialog.setOnSettingCarSelectBack(new OnSettingCarSelectBack() {
                            @Override
                            public void onSelect(BusCarBean bean) {
                                // A bean with getIsClose() == 1 clears the selection and turns
                                // sharing off; any other bean is stored as the chosen car with
                                // sharing on. Both paths post GetBusNewEvent.
                                if (bean.getIsClose()==1){
                                    // 关闭 没车辆
                                    PrefsHelper.getInstance().putValue("key_car_beans_id",-1);
                                    PrefsHelper.getInstance().putValue("key_car_location_switch",false);
                                }else {
                                    PrefsHelper.getInstance().putValue("key_car_beans_id",bean.getBusId());
                                    PrefsHelper.getInstance().putValue("key_car_location_switch",true);
                                }
                                EventBus.getDefault().post(new GetBusNewEvent());
                            }

                            @Override
                            public void onSelectUnInTime(BusCarBean bean, boolean isChildSwitch) {
                                PrefsHelper.getInstance().putValue("key_car_beans_id",bean.getBusId());
                                PrefsHelper.getInstance().putValue("key_car_location_switch",isChildSwitch);
                                EventBus.getDefault().post(new GetBusNewEvent());
                            }
                        }).show();
                    }
                }
            });
        }else {
            // 注册没有位置共享
            tv_location.setVisibility(View.GONE);
            v_padding_top.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set only inside initStartLocationLay when the stored car id matches a car with a path; read
     * by the switch listener and the status text.
     */
    BusCarBean currentCarBean = null;


    /**
     * Maps datas one-to-one onto MenuView tiles. getItem and getItemId return fixed values, so
     * taps are handled by each tile's own listener, not by grid item lookups.
     */
    public class TrainFilterAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Standard holder reuse: a new row is inflated only when the grid has no view to
            // recycle, and the holder rides on the view's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(BaseApplication.getMainApp()).inflate(R.layout.lay_train_filter_item, parent, false);
                holder = new ViewHolder();
                holder.menu_aciont_item = convertView.findViewById(R.id.menu_aciont_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ActionMenuBean actionMenuBean = datas.get(position);
            holder.menu_aciont_item.init(actionMenuBean.getName(), actionMenuBean.getResId());
            holder.menu_aciont_item.setOnClickListener(new OnMultiClickListener() {
                @Override
                public void onMultiClick(View v) {
                    // Menu type 1 opens card, 2 face, 3 hand and 4 settings; any other type does
                    // nothing on tap.
                    if (actionMenuBean.getType() == 1) {
                        handCard();
                    } else if (actionMenuBean.getType() == 2) {
                        handFaceAction();
                    } else if (actionMenuBean.getType() == 3) {
                        handHand();
                    } else if (actionMenuBean.getType() == 4) {
                        handSetting();
                    }
                }
            });
            return convertView;
        }

        class ViewHolder {
            MenuView menu_aciont_item;
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_main_new;
    }

    /**
     * Supplies the grid's menu entries; called once from initData, and the returned list must be
     * non-null because getCount calls size() on it.
     */
    public abstract List<ActionMenuBean> getMenus();

    /**
     * Empty hooks that subclasses may override; initData calls the two init hooks before the
     * battery check, and menu type 2 calls handFaceAction.
     */
    public void initFaceData() {
    }

    public void initNoFaceData() {

    }

    public void handFaceAction() {
    }

    /**
     * Opens the system dialog that asks to exempt this package from battery optimization; any
     * exception while starting it is caught and only printed, so the home screen keeps running.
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
        // Returns false when the power service is unavailable or below API 23, which makes
        // initData ask for the exemption in those cases.
        boolean isIgnoring = false;
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(getPackageName());
        }
        return isIgnoring;
    }

    @Override
    protected void onDestroy() {
        // Releases what initView and initData started: the keep-live receiver, TTS and the
        // attendance manager, before the base class teardown.
        KeepLiveManager.getInstance().unregisterKeepLiveReceiver(this);
        TtsManager.getInstance().unInit();
        OssAndAttendanceManager.getInstance().release();
        super.onDestroy();
    }

    /**
     * Shows the unregistered dialog when no config is stored; otherwise asks for storage and
     * camera and opens HandActivity only if every permission was granted. A denial does nothing.
     */
    private void handHand() {
        if (!PrefsHelper.getInstance().hasConfig()) {
            new UnRegisterDialog(MainActivity.this).show();
            return;
        }
        XXPermissions.with(MainActivity.this).permission(Permission.Group.STORAGE).permission(Permission.CAMERA)
                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            ActivityUtils.startActivity(new Intent(MainActivity.this, HandActivity.class));
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                    }
                });
    }

    private void handSetting() {
        if (!PrefsHelper.getInstance().hasConfig()) {
            new UnRegisterDialog(MainActivity.this).show();
            return;
        }
        ActivityUtils.startActivity(new Intent(MainActivity.this, SettingActivity.class));
    }

    private void handCard() {
        if (!PrefsHelper.getInstance().hasConfig()) {
            new UnRegisterDialog(MainActivity.this).show();
            return;
        }
        // Needs phone state, storage, camera, both location levels and Bluetooth connect.
        // CardActivity opens only when all are granted; if some were denied permanently, the app's
        // permission settings page opens with the denied list.
        XXPermissions.with(MainActivity.this).permission(Permission.READ_PHONE_STATE).permission(Permission.Group.STORAGE).permission(Permission.CAMERA).permission(Permission.ACCESS_FINE_LOCATION).permission(Permission.ACCESS_COARSE_LOCATION).permission(Permission.BLUETOOTH_CONNECT)
                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            ActivityUtils.startActivity(new Intent(MainActivity.this, CardActivity.class));
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            XXPermissions.startPermissionActivity(MainActivity.this, permissions);
                        }
                    }
                });
    }
}
