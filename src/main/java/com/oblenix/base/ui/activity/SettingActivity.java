/*
 * Settings screen for a terminal device: it shows the device id and app version, and lets the user
 * set camera, card, manual-report, user-type and bus-location options, each saved in PrefsHelper
 * and mirrored in its row's right-hand text. Eight count rows are filled from
 * baseGetStaute.getStatus when the screen opens, and again whenever a sync-result, face-count,
 * upload or bus-change event arrives over EventBus. A user sync is started by posting
 * StartGetAllUserEvent, and its outcome comes back as a SysStatusEvent. The isSys and isTypeChange
 * flags carry state from the start of the sync to that result. initData registers the activity
 * with EventBus so the @Subscribe handlers receive events.
 */
package com.oblenix.base.ui.activity;

import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblenix.base.BaseActivity;
import com.oblenix.base.BaseApplication;
import com.oblenix.base.CommenConstants;
import com.oblenix.base.R;
import com.oblenix.base.bean.BusCarBean;
import com.oblenix.base.bean.event.GetBusNewEvent;
import com.oblenix.base.bean.event.RefreshFaceCountEvent;
import com.oblenix.base.bean.event.StartGetAllUserEvent;
import com.oblenix.base.bean.event.SysStatusEvent;
import com.oblenix.base.bean.event.UpOKEvent;
import com.oblenix.base.inter.OnSettingCarSelectBack;
import com.oblenix.base.ui.view.CommenSettingView;
import com.oblenix.base.ui.view.HeaderView;
import com.oblenix.base.ui.view.dlg.BottomSelectDialog;
import com.oblenix.base.ui.view.dlg.CarSelectDialog;
import com.oblenix.base.ui.view.dlg.CarSelectNoticeDialog;
import com.oblenix.base.utils.DeviceIdUtil;
import com.oblenix.base.utils.PrefsHelper;
import com.oblenix.base.utils.ZmgLogUtil;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ToastUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingActivity extends BaseActivity {

    /**
     * Row views, all assigned by findViewById in initView; the event handlers below write their
     * titles, so they touch these fields directly.
     */
    CommenSettingView setting_device_no;
    HeaderView commen_heder;
    CommenSettingView setting_tack_card;
    TextView tv_version;
    CommenSettingView setting_camera_front_back;
    CommenSettingView setting_location;
    CommenSettingView setting_tack_hand;
    CommenSettingView setting_user;
    LinearLayout ll_user_all;
    CommenSettingView setting_student_at_school;
    CommenSettingView setting_teacher_on_job;
    CommenSettingView setting_student_car;
    CommenSettingView setting_user_card;
    CommenSettingView setting_need_sys_face;
    CommenSettingView setting_has_sys_face;
    CommenSettingView setting_fail_sys_face;
    CommenSettingView setting_unup_record;
    TextView tv_getAll;
    TextView tv_clear_getAll;


    /**
     * True only between sysUser posting StartGetAllUserEvent and the next SysStatusEvent being
     * handled here, so sync results this screen did not request are ignored and leave the loading
     * dialog alone.
     */
    private boolean isSys = false;
    // Whether the sync now running was started by changing the user type in the dialog.
    private boolean isTypeChange = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainSysStatusEvent(SysStatusEvent sysStatusEvent) {
        ZmgLogUtil.d(CommenConstants.TAG_ALL_USER, "设置界面收到消息 isOk =  " + sysStatusEvent.isOk());
        if (isFinishing()) {
            return;
        }
        if (!isSys) {
            return;
        }
        // Cleared before any UI work so a second SysStatusEvent for the same sync is dropped by
        // the check above.
        isSys = false;
        dismissLoading();
        if (!TextUtils.isEmpty(sysStatusEvent.getMsg())) {
            ToastUtils.showShort("" + sysStatusEvent.getMsg());
        }
        if (sysStatusEvent.isOk()) {
            // The status is delivered through a callback, so the activity may be finishing by the
            // time it runs; that is why the check is repeated inside.
            BaseApplication.getMainApp().baseGetStaute.getStatus(localInfoStatus -> {
                if (isFinishing()) {
                    return;
                }
                setting_student_at_school.setTitle("在读学生: " + localInfoStatus.getStudentInJobCount());
                setting_teacher_on_job.setTitle("在职教师: " + localInfoStatus.getTeacherInJobCount());
                setting_student_car.setTitle("校车学生: " + localInfoStatus.getStudentCarCount());
                setting_user_card.setTitle("有效接送卡: " + localInfoStatus.getCarInUseCount());
                setting_need_sys_face.setTitle("应同步人脸: " + localInfoStatus.getNeedSysFaceCount());
                setting_has_sys_face.setTitle("已同步人脸: " + localInfoStatus.getHasSysFaceCount());
                setting_fail_sys_face.setTitle("同步失败人脸: " + localInfoStatus.getFailSysFaceCount());
                setting_unup_record.setTitle("未上传记录: " + localInfoStatus.getNeedUpCount());
            });
        } else if (isTypeChange) {
            // Sync failed after a type change: switch the user type back to the other option
            if (PrefsHelper.getInstance().getValue("key_user_type", 2) == 1) {
                PrefsHelper.getInstance().putValue("key_user_type", 2);
                setting_user.setRightDesc("校车学生");
            } else {
                PrefsHelper.getInstance().putValue("key_user_type", 1);
                setting_user.setRightDesc("全校学生");
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainRefreshFaceCountEvent(RefreshFaceCountEvent refreshFaceCountEvent) {
        if (isFinishing()) {
            return;
        }
        BaseApplication.getMainApp().baseGetStaute.getStatus(localInfoStatus -> {
            if (isFinishing()) {
                return;
            }
            try {
                setting_student_at_school.setTitle("在读学生: " + localInfoStatus.getStudentInJobCount());
                setting_teacher_on_job.setTitle("在职教师: " + localInfoStatus.getTeacherInJobCount());
                setting_student_car.setTitle("校车学生: " + localInfoStatus.getStudentCarCount());
                setting_user_card.setTitle("有效接送卡: " + localInfoStatus.getCarInUseCount());
                setting_need_sys_face.setTitle("应同步人脸: " + localInfoStatus.getNeedSysFaceCount());
                setting_has_sys_face.setTitle("已同步人脸: " + localInfoStatus.getHasSysFaceCount());
                setting_fail_sys_face.setTitle("同步失败人脸: " + localInfoStatus.getFailSysFaceCount());
                setting_unup_record.setTitle("未上传记录: " + localInfoStatus.getNeedUpCount());
            } catch (Exception e) {

            }

        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainGetBusNewEvent(GetBusNewEvent getBusNewEvent) {
        if (isFinishing()) {
            return;
        }
        iniLocation();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainUpOKEvent(UpOKEvent upOKEvent) {
        if (isFinishing()) {
            return;
        }
        BaseApplication.getMainApp().baseGetStaute.getStatus(localInfoStatus -> {
            if (isFinishing()) {
                return;
            }
            setting_student_at_school.setTitle("在读学生: " + localInfoStatus.getStudentInJobCount());
            setting_teacher_on_job.setTitle("在职教师: " + localInfoStatus.getTeacherInJobCount());
            setting_student_car.setTitle("校车学生: " + localInfoStatus.getStudentCarCount());
            setting_user_card.setTitle("有效接送卡: " + localInfoStatus.getCarInUseCount());
            setting_need_sys_face.setTitle("应同步人脸: " + localInfoStatus.getNeedSysFaceCount());
            setting_has_sys_face.setTitle("已同步人脸: " + localInfoStatus.getHasSysFaceCount());
            setting_fail_sys_face.setTitle("同步失败人脸: " + localInfoStatus.getFailSysFaceCount());
            setting_unup_record.setTitle("未上传记录: " + localInfoStatus.getNeedUpCount());
        });
    }

    @Override
    protected void initView() {
        commen_heder = findViewById(R.id.commen_heder);
        commen_heder.setOnHeaderAction(() -> finish());
        setting_device_no = findViewById(R.id.setting_device_no);
        // Shows the device id; it is display-only, and no tap handler is set for this row.
        setting_device_no.setRightDesc(DeviceIdUtil.getDeviceId(BaseApplication.getMainApp()));
        setting_tack_card = findViewById(R.id.setting_tack_card);
        tv_version = findViewById(R.id.tv_version);
        tv_version.setText("3吖幼教校车接送 V" + AppUtils.getAppVersionName());
        // Stored true means the front camera; when nothing is saved the default false shows the
        // back camera.
        boolean pre_camera = PrefsHelper.getInstance().getValue("key_camera_front_back", false);
        setting_camera_front_back = findViewById(R.id.setting_camera_front_back);
        if (pre_camera) {
            setting_camera_front_back.setRightDesc("前置摄像头");
        } else {
            setting_camera_front_back.setRightDesc("后置摄像头");
        }
        setting_camera_front_back.setOnCallBack(() -> {
            new BottomSelectDialog(SettingActivity.this).setOnCallBack(new BottomSelectDialog.OnCallBack() {
                @Override
                public void onAction1() {
                    PrefsHelper.getInstance().putValue("key_camera_front_back", true);
                    setting_camera_front_back.setRightDesc("前置摄像头");
                }

                @Override
                public void onAction2() {
                    PrefsHelper.getInstance().putValue("key_camera_front_back", false);
                    setting_camera_front_back.setRightDesc("后置摄像头");
                }
            }).show("前置摄像头", "后置摄像头");
        });

        // Card handling defaults to on when nothing has been saved.
        boolean cardTack = PrefsHelper.getInstance().getValue("key_card_tack", true);
        setting_tack_card.setRightDesc(cardTack ? "打开" : "关闭");
        setting_tack_card.setOnCallBack(() -> {
            new BottomSelectDialog(SettingActivity.this).setOnCallBack(new BottomSelectDialog.OnCallBack() {
                @Override
                public void onAction1() {
                    PrefsHelper.getInstance().putValue("key_card_tack", true);
                    setting_tack_card.setRightDesc("打开");
                }

                @Override
                public void onAction2() {
                    PrefsHelper.getInstance().putValue("key_card_tack", false);
                    setting_tack_card.setRightDesc("关闭");
                }
            }).show("打开", "关闭");
        });

        setting_location = findViewById(R.id.setting_location);
        iniLocation();

        // Manual handling also defaults to on, but the row is shown only when a terminal config
        // exists and enables manual reporting.
        boolean hand_tack = PrefsHelper.getInstance().getValue("key_hand_tack", true);
        setting_tack_hand = findViewById(R.id.setting_tack_hand);
        setting_tack_hand.setRightDesc(hand_tack ? "打开" : "关闭");
        setting_tack_hand.setOnCallBack(() -> {
            new BottomSelectDialog(SettingActivity.this).setOnCallBack(new BottomSelectDialog.OnCallBack() {
                @Override
                public void onAction1() {
                    PrefsHelper.getInstance().putValue("key_hand_tack", true);
                    setting_tack_hand.setRightDesc("打开");
                }

                @Override
                public void onAction2() {
                    PrefsHelper.getInstance().putValue("key_hand_tack", false);
                    setting_tack_hand.setRightDesc("关闭");
                }
            }).show("打开", "关闭");
        });
        if (PrefsHelper.getInstance().getTerminalConfig() != null && PrefsHelper.getInstance().getTerminalConfig().isOpenManualReport()) {
            setting_tack_hand.setVisibility(View.VISIBLE);
        } else {
            setting_tack_hand.setVisibility(View.GONE);

        }
        setting_user = findViewById(R.id.setting_user);
        // User type 2 is the bus-students option and 1 the whole-school option; 2 is the default
        // when nothing is saved.
        int user_type = PrefsHelper.getInstance().getValue("key_user_type", 2);
        setting_user.setRightDesc(user_type == 2 ? "校车学生" : "全校学生");
        setting_user.setOnCallBack(() -> {
            // The network and background-sync checks run before the dialog opens, so no preference
            // is changed when a sync cannot start.
            if (!NetworkUtils.isConnected()) {
                ToastUtils.showShort("当前无网络");
                return;
            }
            if (BaseApplication.getMainApp().isHandAllUserNow) {
                ToastUtils.showShort("后台正在同步用户信息中...");
            } else {
                new BottomSelectDialog(SettingActivity.this).setOnCallBack(new BottomSelectDialog.OnCallBack() {
                    @Override
                    public void onAction1() {
                        // isTypeChange is true only if the stored type actually changes, so
                        // picking the option that is already active still syncs, but a failure
                        // then leaves the type as it is.
                        isTypeChange = PrefsHelper.getInstance().getValue("key_user_type", 2) != 2;
                        PrefsHelper.getInstance().putValue("key_user_type", 2);
                        setting_user.setRightDesc("校车学生");
                        sysUser();
                    }

                    @Override
                    public void onAction2() {
                        isTypeChange = PrefsHelper.getInstance().getValue("key_user_type", 2) != 1;
                        PrefsHelper.getInstance().putValue("key_user_type", 1);
                        setting_user.setRightDesc("全校学生");
                        sysUser();
                    }
                }).show("校车学生", "全校学生");
            }

        });

        ll_user_all = findViewById(R.id.ll_user_all);

        // Count rows show a placeholder title until the getStatus callback below replaces it.
        setting_student_at_school = findViewById(R.id.setting_student_at_school);
        setting_student_at_school.setTitle("在读学生: 统计中...");
        setting_teacher_on_job = findViewById(R.id.setting_teacher_on_job);
        setting_teacher_on_job.setTitle("在职教师: 统计中...");
        setting_student_car = findViewById(R.id.setting_student_car);
        setting_student_car.setTitle("校车学生: 统计中...");
        setting_user_card = findViewById(R.id.setting_user_card);
        setting_user_card.setTitle("有效接送卡: 统计中...");

        setting_need_sys_face = findViewById(R.id.setting_need_sys_face);
        setting_need_sys_face.setTitle("应同步人脸: 统计中...");
        setting_has_sys_face = findViewById(R.id.setting_has_sys_face);
        setting_has_sys_face.setTitle("已同步人脸: 统计中...");
        setting_fail_sys_face = findViewById(R.id.setting_fail_sys_face);
        setting_fail_sys_face.setTitle("同步失败人脸: 统计中...");
        setting_unup_record = findViewById(R.id.setting_unup_record);
        setting_unup_record.setTitle("未上传记录: 统计中...");
        tv_getAll = findViewById(R.id.tv_getAll);
        tv_getAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!NetworkUtils.isConnected()) {
                    ToastUtils.showShort("当前无网络");
                    return;
                }
                // A manual resync is never a type change, so a failure here must not trigger the
                // type rollback in onMainSysStatusEvent.
                isTypeChange = false;
                sysUser();
            }
        });
        tv_clear_getAll = findViewById(R.id.tv_clear_getAll);
        tv_clear_getAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!NetworkUtils.isConnected()) {
                    ToastUtils.showShort("当前无网络");
                    return;
                }
                // Takes the same path as tv_getAll: clears isTypeChange and calls sysUser.
                isTypeChange = false;
                sysUser();

            }
        });
        // The three face-sync rows are shown only on the face version of the app.
        if (BaseApplication.getMainApp().isFaceVersion) {
            showFaceLay();
        } else {
            showNoFaceLay();
        }
        // Initial fill of the counts; later refreshes come through the event handlers above.
        BaseApplication.getMainApp().baseGetStaute.getStatus(localInfoStatus -> {
            if (isFinishing()) {
                return;
            }
            Log.d("设置界面", "" + Thread.currentThread().getName());
            Log.d("设置界面", "" + localInfoStatus.toString());
            setting_student_at_school.setTitle("在读学生: " + localInfoStatus.getStudentInJobCount());
            setting_teacher_on_job.setTitle("在职教师: " + localInfoStatus.getTeacherInJobCount());
            setting_student_car.setTitle("校车学生: " + localInfoStatus.getStudentCarCount());
            setting_user_card.setTitle("有效接送卡: " + localInfoStatus.getCarInUseCount());
            setting_need_sys_face.setTitle("应同步人脸: " + localInfoStatus.getNeedSysFaceCount());
            setting_has_sys_face.setTitle("已同步人脸: " + localInfoStatus.getHasSysFaceCount());
            setting_fail_sys_face.setTitle("同步失败人脸: " + localInfoStatus.getFailSysFaceCount());
            setting_unup_record.setTitle("未上传记录: " + localInfoStatus.getNeedUpCount());
        });


    }

    /**
     * Starts a full user download unless the application flag says one is already running, in
     * which case only a toast is shown and no flags change.
     */
    private void sysUser() {
        if (BaseApplication.getMainApp().isHandAllUserNow) {
            ToastUtils.showShort("后台正在同步用户信息中...");
        } else {
            showLoading("下发中...");
            // isSys is set before posting; if the result event were delivered during the post and
            // isSys were still false, onMainSysStatusEvent would ignore it and the loading dialog
            // would stay up.
            isSys = true;
            EventBus.getDefault().post(new StartGetAllUserEvent());
        }
    }

    /**
     * Draws the bus-location row from the saved bus id, where -1 means no bus. It is called from
     * initView and again on each GetBusNewEvent, and each call sets a new tap handler on the row.
     */
    private void iniLocation() {
        if (PrefsHelper.getInstance().getTerminalConfig() != null && PrefsHelper.getInstance().getTerminalConfig().isOpenLocalhost()) {
            int car_beans_id = PrefsHelper.getInstance().getValue("key_car_beans_id", -1);
            if (car_beans_id == -1) {
                setting_location.setRightDesc("关闭");
                setting_location.hideLocationOk();
            } else {
                List<BusCarBean> busCarBeans = PrefsHelper.getInstance().getCarsByNew();
                if (busCarBeans == null || busCarBeans.size() == 0) {
                    // A saved id with no bus list is stale, so it is reset to -1 and the row shows
                    // as closed.
                    PrefsHelper.getInstance().putValue("key_car_beans_id", -1);
                    setting_location.setRightDesc("关闭");
                    setting_location.hideLocationOk();
                } else {
                    // Keep the saved bus only if it still exists and has a path
                    boolean isOk = false;
                    for (BusCarBean busCarBean : busCarBeans) {
                        // A bus counts only if its id matches and its path is non-null and
                        // non-empty. Example: saved id 7, and bus 7 exists but has an empty path;
                        // isOk stays false, so the id is reset to -1 below.
                        if (busCarBean.getBusId() == car_beans_id && busCarBean.getBusPath() != null && busCarBean.getBusPath().size() > 0) {
                            setting_location.showLocationOk();
                            setting_location.setRightDesc("" + busCarBean.getBusName());
                            isOk = true;
                            break;
                        }
                    }
                    if (!isOk) {
                        PrefsHelper.getInstance().putValue("key_car_beans_id", -1);
                        setting_location.setRightDesc("关闭");
                        setting_location.hideLocationOk();
                    }
                }
            }

            setting_location.setOnCallBack(() -> {
                // The bus list is read again at tap time rather than captured from the redraw
                // above, so the dialog uses whatever PrefsHelper holds now.
                List<BusCarBean> busCarBeans = PrefsHelper.getInstance().getCarsByNew();
                if (busCarBeans == null || busCarBeans.size() == 0) {
                    // With no buses, a notice dialog is shown instead of the selection list.
                    new CarSelectNoticeDialog(SettingActivity.this).showDlg(true, false, null);
                } else {
                    new CarSelectDialog(SettingActivity.this, busCarBeans).setOnSettingCarSelectBack(new OnSettingCarSelectBack() {
                        @Override
                        public void onSelect(BusCarBean busBean) {
                            // A bus whose getIsClose() is 1 acts as the off choice: it clears the
                            // saved id and turns the location switch off. Any other bus is saved
                            // and switches location on.
                            if (busBean.getIsClose() == 1) {
                                PrefsHelper.getInstance().putValue("key_car_beans_id", -1);
                                PrefsHelper.getInstance().putValue("key_car_location_switch", false);
                            } else {
                                PrefsHelper.getInstance().putValue("key_car_beans_id", busBean.getBusId());
                                PrefsHelper.getInstance().putValue("key_car_location_switch", true);
                            }
                            // Posting GetBusNewEvent also reaches this activity's
                            // onMainGetBusNewEvent, which redraws the row with the new selection.
                            EventBus.getDefault().post(new GetBusNewEvent());
                        }

                        @Override
                        public void onSelectUnInTime(BusCarBean busBean, boolean onOff) {
                            // This callback stores the bus id and uses the on/off value the dialog
                            // passes, without checking getIsClose().
                            PrefsHelper.getInstance().putValue("key_car_beans_id", busBean.getBusId());
                            PrefsHelper.getInstance().putValue("key_car_location_switch", onOff);

                            EventBus.getDefault().post(new GetBusNewEvent());
                        }
                    }).show();
                }
            });
        } else {
            // When the terminal config is missing or localhost is not enabled, the row shows its
            // no-location state.
            setting_location.showNoLocation();
            // The empty handler replaces any handler set by an earlier call, so taps on the row
            // now do nothing.
            setting_location.setOnCallBack(() -> {

            });
        }

    }

    // Key events from Bluetooth devices are swallowed here
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // getDevice() can return null, for example for key events not tied to an input device, and
        // a device name may also be null; both are checked before matching the name. Returning
        // true marks the event as consumed, so it never reaches the views.
        if (event.getDevice() != null && event.getDevice().getName() != null && event.getDevice().getName().contains("Bluetooth")) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Makes the three face-sync count rows visible; used on the face version.
     */
    private void showFaceLay() {
        setting_need_sys_face.setVisibility(View.VISIBLE);
        setting_has_sys_face.setVisibility(View.VISIBLE);
        setting_fail_sys_face.setVisibility(View.VISIBLE);


    }

    /**
     * Hides the three face-sync count rows when the app is not the face version.
     */
    private void showNoFaceLay() {
        setting_need_sys_face.setVisibility(View.GONE);
        setting_has_sys_face.setVisibility(View.GONE);
        setting_fail_sys_face.setVisibility(View.GONE);

    }

    @Override
    protected void initData() {
        // Starts with no sync pending, so a stale SysStatusEvent cannot close a loading dialog
        // this screen never opened.
        isSys = false;
        // EventBus throws if an already registered subscriber registers again, so any earlier
        // registration is removed first.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        EventBus.getDefault().register(this);
    }
}
