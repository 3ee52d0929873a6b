/*
 * Turns keystrokes from a Bluetooth card reader into card numbers, can attach a camera snapshot,
 * and passes each card number and photo path to OssAndAttendanceManager. dispatchKeyEvent collects
 * mapped characters until Enter and then calls showCardInfo. showCardInfo takes the photo on a
 * background task when capture is enabled, then calls handCarAndPic, which calls actionCardNum on
 * the UI thread. Swipe results, upload replies and user-sync replies come back as EventBus events
 * that switch the layouts and update recordCount. initData registers the Bluetooth receiver and
 * the EventBus subscription, onDestroy removes both, and initData relies on views that initView
 * looks up.
 */
package com.oblenix.base.ui.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblenix.base.BaseActivity;
import com.oblenix.base.BaseApplication;
import com.oblenix.base.CommenConstants;
import com.oblenix.base.R;
import com.oblenix.base.bean.db.AttendanceInfoBean;
import com.oblenix.base.bean.event.ActionShowUserEvent;
import com.oblenix.base.bean.event.HandAllUserFinishEvent;
import com.oblenix.base.bean.event.StartGetAllUserEvent;
import com.oblenix.base.bean.event.StartHandUpAttEvent;
import com.oblenix.base.bean.event.SysStatusEvent;
import com.oblenix.base.bean.event.UpOKEvent;
import com.oblenix.base.bean.event.UpStatusRefreshEvent;
import com.oblenix.base.manager.AttManager;
import com.oblenix.base.manager.OssAndAttendanceManager;
import com.oblenix.base.manager.ZmgBlueToothManager;
import com.oblenix.base.ui.view.HeaderView;
import com.oblenix.base.ui.view.cardcamera.CameraInterface;
import com.oblenix.base.ui.view.cardcamera.CameraView;
import com.oblenix.base.utils.PrefsHelper;
import com.oblenix.base.utils.ZMGFileUtil;
import com.oblenix.base.utils.ZmgLogUtil;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

public class CardCacheActivity extends BaseActivity {

  /**
   * The page switches between a notice layout (ll_notice_lay, with an optional connect button) and
   * an action layout (rl_action_lay), which shows either ll_waiting or ll_success.
   */
  private HeaderView commen_heder;
  private ImageView iv_notice_icon;
  private TextView tv_notice_1;
  private TextView btn_connect;
  private TextView tv_notice_2;
  private LinearLayout ll_notice_lay;
  private RelativeLayout rl_action_lay;
  private TextView tv_user_all;
  private TextView tv_up_record;

  private ImageView iv_user_status;
  private TextView tv_name_new;
  private TextView tv_car_number_new;
  private LinearLayout ll_waiting;
  private LinearLayout ll_success;
  private TextView tv_success_msg;
  private ImageView iv_status_new;
  private ImageView iv_user;
  /**
   * Read in initData from the "key_card_tack" preference, with true as the default; it shows the
   * camera frame and makes showCardInfo capture a photo for each swipe.
   */
  boolean isOpenCardTack;

  /**
   * The first onResume only sets this to true, so the Bluetooth check that initData already ran is
   * not repeated; each later resume checks again.
   */
  private boolean hasInit = false;

  private LinearLayout ll_blu_setting;
  private CameraView cameraView;
  private FrameLayout fl_camera;
  private LinearLayout ll_boottom;
  /**
   * Kept in a field so onDestroy can unregister the same receiver instance that registBtReceiver
   * registered.
   */
  MyBtReceiver btReceiver;
  IntentFilter intentFilter;

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMainHandAllUserFinishEvent(HandAllUserFinishEvent event) {
    if (isFinishing()){
      return;
    }
  }

  /**
   * This is the reply to the manual upload started from tv_up_record; it clears the isHandUpAtt
   * flag set there, closes the loading dialog, and rereads the pending count.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMainUpStatusRefreshEvent(UpStatusRefreshEvent event) {
    if (isFinishing()){
      return;
    }
    BaseApplication.getMainApp().isHandUpAtt = false;
    dismissLoading();
    if (event.isOk()){
      ToastUtils.showShort("同步成功");
    }else{
      // An empty message falls back to the generic sync-error toast.
      if (!TextUtils.isEmpty(event.getMsg())){
        ToastUtils.showShort(""+event.getMsg());
      }else{
        ToastUtils.showShort("同步出现错误");
      }
    }
    refreshDb();
  }

  /**
   * Another part of the program reports an upload, so the record label is reloaded from
   * AttManager.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMainUpOKEvent(UpOKEvent event) {
    if (isFinishing()){
      return;
    }
    refreshDb();
  }

  /**
   * Set only by sysUser; a SysStatusEvent is acted on only while this is true, so status events
   * not started from this page are logged and ignored.
   */
  private boolean isSys = false;

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMainSysStatusEvent(SysStatusEvent event) {
    ZmgLogUtil.d(CommenConstants.TAG_FACE,"收到消息 isOk =  "+event.isOk());
    if (isFinishing()){
      return;
    }
    if (!isSys){
      return;
    }
    // Cleared before the toast so a second status event for the same sync does nothing.
    isSys = false;
    dismissLoading();
    if (!TextUtils.isEmpty(event.getMsg())){
      ToastUtils.showShort(""+event.getMsg());
    }


  }

  /**
   * Shows the result of one swipe: an accepted card shows the user's name and a success icon, and
   * an unauthorised card shows its card number and a failure icon.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMainActionShowUserEvent(ActionShowUserEvent event) {
    if (isFinishing()){
      return;
    }
    if (event != null) {
      ZmgLogUtil.d(CommenConstants.TAG_BLUETOOTH, "onMainActionShowUserEvent = " + event.toString());
      if (event.isOkUser()) {
        ll_waiting.setVisibility(View.GONE);
        ll_notice_lay.setVisibility(View.GONE);
        rl_action_lay.setVisibility(View.VISIBLE);
        ll_success.setVisibility(View.VISIBLE);

        String userName = "";
        // Type 1 shows the bare name; other users get a class label prefix, taken from the first
        // non-empty of listen name, alias or class name. For example, an empty listen name, alias
        // "3B" and name "Li" give "3B Li".
        if (event.getUser().getType() == 1) {
          userName = userName + event.getUser().getUserName();
        } else {
          String classAliase = "";
          String studentName = event.getUser().getUserName() + "";
          if (!TextUtils.isEmpty(event.getUser().getOrgClassListenName())) {
            classAliase = event.getUser().getOrgClassListenName();
          } else if (!TextUtils.isEmpty(event.getUser().getOrgClassAliase())) {
            classAliase = event.getUser().getOrgClassAliase();
          } else if (!TextUtils.isEmpty(event.getUser().getOrgClassName())) {
            classAliase = event.getUser().getOrgClassName() + "";
          }
          if (!TextUtils.isEmpty(classAliase)) {
            userName = classAliase + " " + studentName;
          } else {
            userName = userName + studentName;
          }
        }
        iv_status_new.setImageResource(R.mipmap.card_ok_icon_new);
        tv_name_new.setText("" + userName);
        tv_car_number_new.setVisibility(View.GONE);
        tv_success_msg.setText(""+userName);
        iv_user_status.setImageResource(R.mipmap.icon_user_success);

        // Counted locally for each accepted swipe; the next refreshDb replaces it with the count
        // reported by AttManager.
        recordCount ++;
        tv_up_record.setText("上传记录(" + recordCount + ")");
      } else {
        ll_waiting.setVisibility(View.GONE);
        ll_notice_lay.setVisibility(View.GONE);
        rl_action_lay.setVisibility(View.VISIBLE);
        ll_success.setVisibility(View.VISIBLE);
        iv_status_new.setImageResource(R.mipmap.card_error_icon_new);
        tv_name_new.setText("该卡未授权");
        tv_car_number_new.setVisibility(View.VISIBLE);
        tv_car_number_new.setText("" + event.getCardNum());
        tv_success_msg.setText(""+event.getCardNum());
        iv_user.setImageResource(R.mipmap.hand_def_user);

        iv_user_status.setImageResource(R.mipmap.icon_user_fail);
        // A rejected card leaves the count unchanged and only rewrites the label.
        tv_up_record.setText("上传记录(" + recordCount + ")");
      }
    }

  }

  @Override
  protected void onResume() {
    super.onResume();
    ZmgLogUtil.d(CommenConstants.TAG_BLUETOOTH, "  onResume = ");
    if (!hasInit) {
      hasInit = true;
      return;
    }
    if (!hasInit) return;
    // Request code 11 is matched in onActivityResult, where refusing to enable Bluetooth closes
    // the page.
    if (!ZmgBlueToothManager.getInstance().isBlueToothOpen()) {
      showMsg(R.mipmap.icon_tips, "蓝牙尚未打开");
      Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      startActivityForResult(enableBtIntent, 11);
      return;
    }
    // When a reader is already connected, go straight to the waiting screen; otherwise show the
    // connect button.
    if (ZmgBlueToothManager.getInstance().hasRightConnect()){
      showWaitingMain();
    }else{
      showMsg(R.mipmap.icon_tips, "尚未连接蓝牙刷卡设备");
      showBtn();
    }

  }

  private int recordCount = 0;

  @Override
  protected void initView() {

    iv_status_new = findViewById(R.id.iv_status_new);
    tv_name_new = findViewById(R.id.tv_name_new);
    tv_car_number_new = findViewById(R.id.tv_car_number_new);
    cameraView = findViewById(R.id.cameraView);
    fl_camera = findViewById(R.id.fl_camera);
    tv_user_all = findViewById(R.id.tv_user_all);
    iv_user_status = findViewById(R.id.iv_user_status);
    // Syncing users needs a network connection; without one, only a toast is shown.
    tv_user_all.setOnClickListener(v->{
      if (!NetworkUtils.isConnected()) {
        ToastUtils.showShort("当前无网络");
        return;
      }
      sysUser();
    });
    tv_up_record = findViewById(R.id.tv_up_record);
    tv_up_record.setOnClickListener(v->{
      if (!NetworkUtils.isConnected()) {
        ToastUtils.showShort("当前无网络");
        return;
      }

      // Rows with isUpload=0 are the attendance records not yet uploaded.
      List<AttendanceInfoBean> attendanceInfoBeanList = LitePal
          .where("isUpload=0").find(AttendanceInfoBean.class);
      ZmgLogUtil.d(CommenConstants.TAG_UP_ATT," 数据库数量 attendanceInfoBeanList.size() =  "+attendanceInfoBeanList.size());
      // With nothing pending, only a toast is shown and no upload event is posted.
      if (attendanceInfoBeanList != null && attendanceInfoBeanList.size() == 0) {
        ToastUtils.showShort("没有待上传数据");
        return;
      }
      showLoading("上传中，请稍后...");
      // The flag stays true until UpStatusRefreshEvent or onDestroy clears it.
      BaseApplication.getMainApp().isHandUpAtt = true;
      EventBus.getDefault().post(new StartHandUpAttEvent());
    });
    ll_blu_setting = findViewById(R.id.ll_blu_setting);
    ll_blu_setting.setOnClickListener(v->{
    });
    commen_heder = (HeaderView) findViewById(R.id.commen_heder);
    // The header action simply closes this page.
    commen_heder.setOnHeaderAction(() -> finish());
    rl_action_lay = findViewById(R.id.rl_action_lay);

    ll_notice_lay = findViewById(R.id.ll_notice_lay);
    iv_notice_icon = findViewById(R.id.iv_notice_icon);
    tv_notice_1 = findViewById(R.id.tv_notice_1);
    btn_connect = findViewById(R.id.btn_connect);
    ll_boottom = findViewById(R.id.ll_boottom);
    tv_notice_2 = findViewById(R.id.tv_notice_2);
    ll_waiting = findViewById(R.id.ll_waiting);
    ll_success = findViewById(R.id.ll_success);
    tv_success_msg = findViewById(R.id.tv_success_msg);
    iv_user = findViewById(R.id.iv_user);

    // Keeps the screen on while the page is open so the waiting screen stays visible between
    // swipes.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

  }

  /**
   * On a cached background thread, marks each record as uploaded and saves it. An exception from
   * save stops the loop, so earlier records stay marked and later ones do not. Both outcomes show
   * a toast and call refreshDb.
   */
  private void updateDB(List<AttendanceInfoBean> attendanceInfoBeans) {
    ThreadUtils.executeByCached(new ThreadUtils.SimpleTask<Integer>() {
      @Override
      public Integer doInBackground() throws Throwable {
        for (AttendanceInfoBean bean : attendanceInfoBeans) {
          bean.setUpload(true);
          bean.save();
        }
        return -1;
      }

      @Override
      public void onFail(Throwable t) {
        super.onFail(t);
        ToastUtils.showShort("上传成功，同步数据库失败");
        ZmgLogUtil.d(CommenConstants.TAG_UP_ATT," updateDB - onFail ");
        refreshDb();
      }

      @Override
      public void onSuccess(Integer result ) {
        ToastUtils.showShort("上传成功");
        ZmgLogUtil.d(CommenConstants.TAG_UP_ATT," updateDB - onSuccess ");
        refreshDb();
      }
    });
  }

  /**
   * Closes any loading dialog first, then asks AttManager for the count asynchronously; the
   * callback checks isFinishing because it may arrive after the page has closed.
   */
  private void refreshDb(){
    dismissLoading();
    AttManager.getInstance().getAttCount(attCount -> {
      if (isFinishing()){
        return;
      }
      recordCount = attCount;
      tv_up_record.setText("上传记录(" + attCount + ")");
    });
  }

  private void sysUser(){
    // While the application is already syncing all users, a second request only shows a toast and
    // leaves isSys false.
    if (BaseApplication.getMainApp().isHandAllUserNow){
      ToastUtils.showShort("后台正在同步用户信息中...");
      return;
    }
    showLoading("下发中...");
    // Set before posting so that the SysStatusEvent answering this request is allowed to close the
    // loading dialog.
    isSys = true;
    EventBus.getDefault().post(new StartGetAllUserEvent());
  }

  @Override
  protected void initData() {

    isOpenCardTack =
        PrefsHelper.getInstance().getValue("key_card_tack", true);
    if (isOpenCardTack){
      fl_camera.setVisibility(View.VISIBLE);
    }

    // The same three-way check runs again in onResume and getBondDivide: Bluetooth off, reader
    // connected, or not connected.
    if (!ZmgBlueToothManager.getInstance().isBlueToothOpen()) {
      showMsg(R.mipmap.icon_tips, "蓝牙尚未打开");
      Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      startActivityForResult(enableBtIntent, 11);
    } else if (ZmgBlueToothManager.getInstance().hasRightConnect()){
      showWaitingMain();
    }else{
      showMsg(R.mipmap.icon_tips, "尚未连接蓝牙刷卡设备");
      showBtn();
    }
    registBtReceiver();
    // Unregistering first avoids EventBus throwing when the same subscriber is registered twice.
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this);
    }
    EventBus.getDefault().register(this);
    // The initial count callback has no isFinishing check, unlike the one in refreshDb.
    AttManager.getInstance().getAttCount(attCount -> {
      recordCount = attCount;
      tv_up_record.setText("上传记录(" + attCount + ")");
    });
    ZmgLogUtil.d(CommenConstants.TAG_BLUETOOTH, "  initData = ");
  }

  /**
   * Waiting screen: the action layout and the bottom bar are shown, and the notice and last result
   * are hidden.
   */
  private void showWaitingMain(){
    ll_notice_lay.setVisibility(View.GONE);
    ll_success.setVisibility(View.GONE);
    rl_action_lay.setVisibility(View.VISIBLE);
    ll_waiting.setVisibility(View.VISIBLE);
    ll_boottom.setVisibility(View.VISIBLE);
  }


  /**
   * Builds a new filter and receiver each time it is called; initData calls it once, matching the
   * single unregisterReceiver in onDestroy.
   */
  private void registBtReceiver() {
    intentFilter = new IntentFilter();
    btReceiver = new MyBtReceiver();
    intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
    intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
    intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    registerReceiver(btReceiver,intentFilter);
  }


  /**
   * Only logs Bluetooth state, discovery and bond changes; none of them change the UI.
   */
  private class MyBtReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (null == action) {
        return;
      }
      // Adapter-level actions such as state changes carry no device, so device is null there and
      // is checked before use.
      BluetoothDevice device=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      switch (action){
        case BluetoothAdapter.ACTION_STATE_CHANGED://蓝牙状态变化
          Log.d("蓝牙逻辑-", "ACTION_STATE_CHANGED 状态变化 = "
              + ZmgBlueToothManager.getInstance().getBluetoothAdapter().getState());

          break;
        case BluetoothAdapter.ACTION_DISCOVERY_STARTED://开始发现
          Log.d("蓝牙逻辑-", "ACTION_DISCOVERY_STARTED 开始发现");
          break;
        case BluetoothAdapter.ACTION_DISCOVERY_FINISHED://结束发现
          Log.d("蓝牙逻辑-", "ACTION_DISCOVERY_FINISHED 结束发现");
          break;
        case BluetoothDevice.ACTION_FOUND://发现设备
          Log.d("蓝牙逻辑-", "ACTION_FOUND 发现设备");
          if (device!=null){
            Log.d("蓝牙逻辑-", "ACTION_FOUND 发现设备 device.getName() =  "+device.getName());
          }

          break;
        case BluetoothDevice.ACTION_BOND_STATE_CHANGED://设备状态变化
          Log.d("蓝牙逻辑-", "ACTION_BOND_STATE_CHANGED 绑定状态变化 ");
          if (device!=null){
            // -1 is used when the intent has no bond-state extra.
            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            Log.d("蓝牙逻辑-", "ACTION_BOND_STATE_CHANGED 绑定状态变化 device = "+device.getName());
            Log.d("蓝牙逻辑-", "ACTION_BOND_STATE_CHANGED 绑定状态变化 bondState = "+bondState);

          }
          break;

        default:
          break;
      }
    }
  }

  @Override
  protected void onDestroy() {
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this);
    }

    unregisterReceiver(btReceiver);
    // Cleared here so a pending manual upload does not leave the application flag set after the
    // page is gone.
    BaseApplication.getMainApp().isHandUpAtt = false;
    super.onDestroy();
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_card;
  }

  private boolean mCaps;
  /**
   * Holds the card number across key events until Enter arrives; it is shared by every swipe and
   * cleared after each one.
   */
  private StringBuffer mStringBufferResult = new StringBuffer();

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Only events from an input device whose name contains "Bluetooth" and is not "Virtual" are
    // read as card data; all other events go to the normal dispatch.
    if (event.getDevice() != null && !event.getDevice().getName().equals("Virtual") && event.getDevice().getName().contains(
        "Bluetooth")) {//进来的话是属于自定义键盘监听
      int keyCode = event.getKeyCode();
      if (event.getAction() == KeyEvent.ACTION_DOWN) {//按键按下时
        char aChar = getInputCode(event);
        // Enter and any other unmapped key map to 0 and are dropped, so the terminating Enter
        // never becomes part of the card number.
        if (aChar != '\0') {
          mStringBufferResult.append(aChar);
        }
        if (keyCode == KeyEvent.KEYCODE_ENTER) { //这个是结束键
          // Keys 1, 2, A and Enter pass "12a" here. If Enter arrives with an empty buffer, an
          // empty string is passed.
          showCardInfo(mStringBufferResult.toString());
          // Clearing after each Enter makes the next swipe start from an empty buffer.
          mStringBufferResult.delete(0, mStringBufferResult.length());
        }
      }
    } else {//属于其他的事件
      return super.dispatchKeyEvent(event);
    }
    // Reader events, including key-up events, are consumed so they never reach focused views.
    return true;
  }

  /**
   * Maps one key to a character of the card number, or 0 for keys that are not mapped; the caller
   * drops 0. mCaps follows the event's shift state, so a shifted letter is upper case. For
   * KEYCODE_C the result is 97 + (KEYCODE_C - KEYCODE_A) = 97 + 2 = 99, which is 'c'. For
   * KEYCODE_7 it is '0' + 7, which is '7'.
   */
  private char getInputCode(KeyEvent event) {
    int keyCode = event.getKeyCode();
    mCaps = event.isShiftPressed();
    char aChar;
    if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
      int base = mCaps ? 'A' : 'a';
      aChar = (char) (base + keyCode - KeyEvent.KEYCODE_A);

    } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
      aChar = (char) ('0' + keyCode - KeyEvent.KEYCODE_0);

    } else {
      switch (keyCode) {
        case KeyEvent.KEYCODE_PERIOD:
          aChar = '.';
          break;
        case KeyEvent.KEYCODE_MINUS:
          // Shift selects the upper symbol on the same key, so Shift+minus gives '_' and
          // Shift+backslash gives '|'.
          aChar = mCaps ? '_' : '-';
          break;
        case KeyEvent.KEYCODE_BACKSLASH:
          aChar = mCaps ? '|' : '\\';
          break;
        case KeyEvent.KEYCODE_SLASH:
          aChar = '/';
          break;
        default:
          aChar = 0;
          break;
      }
    }
    return aChar;
  }

  /**
   * Shows a notice with the given icon and text, hiding the action layout, the connect button and
   * the second line; showBtn can follow to bring the button back.
   */
  private void showMsg(int ResIcon, String msg) {
    rl_action_lay.setVisibility(View.GONE);
    ll_notice_lay.setVisibility(View.VISIBLE);
    iv_notice_icon.setImageResource(ResIcon);
    tv_notice_1.setText(msg);
    btn_connect.setVisibility(View.GONE);
    tv_notice_2.setVisibility(View.GONE);
  }


  /**
   * Runs actionCardNum on the UI thread whatever thread calls this, and skips it once the page is
   * finishing. An empty path means the swipe has no photo.
   */
  private void handCarAndPic(String cardNo,String path){
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (isFinishing()){
          return;
        }
        OssAndAttendanceManager.getInstance()
            .actionCardNum(cardNo,path, false);

      }
    });
  }

  private void showCardInfo(String cardNo) {
    ZmgLogUtil.d(CommenConstants.TAG_BLUETOOTH, "刷卡数据 cardNo = " + cardNo);


    if (isOpenCardTack){
      long startTime = System.currentTimeMillis();
      // The target path is built before the task starts so that onFail can delete the same file.
      File targetFile = new File(ZMGFileUtil.getTackPicRoot() + File.separator
          + ZMGFileUtil.getOkOrFailFileName());

      ThreadUtils.executeByCached(new ThreadUtils.SimpleTask<String>() {
        @Override
        public String doInBackground() throws Throwable {
          // The preview frame comes from the shared CameraInterface. A null camera or frame throws
          // inside the task, which ends in onFail, and the card is still processed without a
          // photo.
          Camera camera = CameraInterface.getInstance(BaseApplication.getMainApp()).getmCamera();
          int previewWidth = camera.getParameters().getPreviewSize().width;
          int previewHeight = camera.getParameters().getPreviewSize().height;
          ZmgLogUtil.d(CommenConstants.TAG_FACE," 抓拍  wwwww = "+previewWidth);
          ZmgLogUtil.d(CommenConstants.TAG_FACE," 抓拍  hhhhh = "+previewHeight);

          // The NV21 preview frame is compressed to JPEG at quality 50, using the full preview
          // size as the crop rectangle.
          YuvImage newImg = new YuvImage(CameraInterface.getInstance(BaseApplication.getMainApp())
              .getNv21Take(), ImageFormat.NV21, previewWidth, previewHeight, null);
          FileOutputStream fos = new FileOutputStream(targetFile);
          newImg.compressToJpeg(new Rect(0, 0, newImg.getWidth(), newImg.getHeight()), 50, fos);
          fos.close();
          // The saved JPEG is decoded, rotated 90 degrees and written back to the same file, which
          // swaps width and height: a 640x480 preview becomes a 480x640 photo.
          Bitmap bitmap = BitmapFactory.decodeFile(targetFile.getAbsolutePath());
          Matrix matrix = new Matrix();
          matrix.postRotate(90);
          bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
              false);
          FileOutputStream fos2 = new FileOutputStream(targetFile);
          bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos2);
          fos2.close();
          bitmap.recycle();

          ZmgLogUtil.d(CommenConstants.TAG_BLUETOOTH, " 抓拍花费时间  " + (System.currentTimeMillis() - startTime ));

          return targetFile.getAbsolutePath();
        }

        @Override
        public void onSuccess(String filePath ) {
          handCarAndPic(cardNo,filePath);
        }

        @Override
        public void onFail(Throwable t) {
          super.onFail(t);
          ZmgLogUtil.d(CommenConstants.TAG_BLUETOOTH," 抓拍失败  ");
          if (t!=null){
            ZmgLogUtil.d(CommenConstants.TAG_BLUETOOTH," 抓拍失败  "+t.getMessage());
          }
          // A partly written file is deleted before the card is processed with an empty path.
          if (!TextUtils.isEmpty(targetFile.getAbsolutePath()) && targetFile.exists()){
            FileUtils.delete(targetFile);
          }
          handCarAndPic(cardNo,"");
        }
      });
    }else{
      // With capture turned off, the card is processed at once with no photo.
      handCarAndPic(cardNo,"");
    }


  }

  /**
   * Shows the notice layout with the connect button, which opens the system Bluetooth settings;
   * each call replaces the earlier click listener.
   */
  private void showBtn() {

    btn_connect.setVisibility(View.VISIBLE);
    tv_notice_2.setVisibility(View.VISIBLE);
    ll_notice_lay.setVisibility(View.VISIBLE);
    ll_boottom.setVisibility(View.GONE);
    rl_action_lay.setVisibility(View.GONE);

    btn_connect.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivity(intent);
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Handles the result of the enable-Bluetooth request made with code 11: on success the
    // connection is checked again, and otherwise the page closes.
    if (requestCode == 11) {
      if (resultCode == Activity.RESULT_OK) {
        ToastUtils.showShort("打开蓝牙成功");
        getBondDivide();
      } else {
        this.finish();
      }
    }
  }

  /**
   * Repeats the connected-or-not branch used in initData and onResume once Bluetooth has been
   * turned on.
   */
  private void getBondDivide() {
    if (ZmgBlueToothManager.getInstance().hasRightConnect()){
      showWaitingMain();
    }else{
      showMsg(R.mipmap.icon_tips, "尚未连接蓝牙刷卡设备");
      showBtn();
    }
  }

}
