package com.oblenix.base.ui.activity;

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

/**
 * Card-swipe screen. An external reader types the card number as key events, and Enter ends a
 * card. When capture is on, a camera frame is saved first. The number and photo path then go to
 * OssAndAttendanceManager, and the match result arrives back as ActionShowUserEvent.
 */
public class CardActivity extends BaseActivity {
    private HeaderView commen_heder;
    private LinearLayout ll_blu_setting;
    private TextView tv_blu_connect;
    private RelativeLayout rl_action_lay;
    private LinearLayout ll_notice_lay;
    private ImageView iv_notice_icon;
    private TextView tv_notice_1;
    private TextView btn_connect;
    private LinearLayout ll_boottom;
    private TextView tv_notice_2;
    private LinearLayout ll_waiting;
    private LinearLayout ll_success;
    private ImageView iv_user;
    private TextView tv_success_msg;
    private TextView tv_user_all;
    private TextView tv_up_record;

    private ImageView iv_status_new;
    private TextView tv_name_new;
    private TextView tv_car_number_new;
    private CameraView cameraView;
  private FrameLayout fl_camera;

    /**
     * Lets the first onResume keep the layout built in initData. Every later resume resets to the
     * waiting view.
     */
    private boolean hasInit = false;
    /**
     * Pending-upload count shown on tv_up_record. It is incremented locally on each recognised
     * card and overwritten with the stored count on every refresh.
     */
    private int recordCount = 0;
    /**
     * Set only by sysUser, so a SysStatusEvent is acted on only for a sync this screen started. It
     * is cleared on the first such event.
     */
    private boolean isSys = false;


    IntentFilter intentFilter;
    // 缓存Stringbuffer

    private StringBuffer mStringBufferResult = new StringBuffer();
    // 标记是否大小写

    private boolean mCaps;
    private ImageView iv_user_status;

    /**
     * Read once in initData. Controls both the camera preview's visibility and whether a photo is
     * taken on each swipe.
     */
    boolean isOpenCardTack;


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainHandAllUserFinishEvent(HandAllUserFinishEvent event) {
        if (isFinishing()) {
            return;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainUpStatusRefreshEvent(UpStatusRefreshEvent event) {
        if (isFinishing()) {
            return;
        }
        // Clears the flag set by the upload button before reporting the result.
        BaseApplication.getMainApp().isHandUpAtt = false;
        dismissLoading();
        if (event.isOk()) {
            ToastUtils.showShort("同步成功");
        } else {
            if (!TextUtils.isEmpty(event.getMsg())) {
                ToastUtils.showShort("" + event.getMsg());
            } else {
                ToastUtils.showShort("同步出现错误");
            }
        }

        refreshDb();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainUpOKEvent(UpOKEvent event) {
        if (isFinishing()) {
            return;
        }
        refreshDb();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainSysStatusEvent(SysStatusEvent event) {
        ZmgLogUtil.d(CommenConstants.TAG_FACE,"收到消息 isOk =  "+event.isOk());
        if (isFinishing()) {
            return;
        }
        // Ignore status events from syncs this screen did not start.
        if (!isSys) {
            return;
        }
        isSys = false;
        dismissLoading();
        if (!TextUtils.isEmpty(event.getMsg())) {
            ToastUtils.showShort("" + event.getMsg());
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainActionShowUserEvent(ActionShowUserEvent event) {
        if (isFinishing()) {
            return;
        }
        if (event != null) {
            ZmgLogUtil.d(CommenConstants.TAG_BLUETOOTH, "onMainActionShowUserEvent = " + event.toString());
            // A matched user shows the name and counts a record. An unmatched card shows
            // "unauthorised" with the raw card number.
            if (event.isOkUser()) {
                ll_waiting.setVisibility(View.GONE);
                ll_notice_lay.setVisibility(View.GONE);
                rl_action_lay.setVisibility(View.VISIBLE);
                ll_success.setVisibility(View.VISIBLE);
                String  name = "";
                // Type 1 shows the user name alone. Other types are prefixed with a class label,
                // preferring listen name, then alias, then class name; e.g. label "A1", user "Li"
                // gives "A1 Li".
                if (event.getUser().getType() == 1) {
                    name = name + event.getUser().getUserName();
                } else {
                    String   className = "";
                    if(!TextUtils.isEmpty(event.getUser().getOrgClassListenName())){
                        className = event.getUser().getOrgClassListenName();
                    }else  if (!TextUtils.isEmpty(event.getUser().getOrgClassAliase())) {
                        className = event.getUser().getOrgClassAliase();
                    } else if(!TextUtils.isEmpty(event.getUser().getOrgClassName())){
                        className = event.getUser().getOrgClassName();
                    }

                    if (!TextUtils.isEmpty(className)) {
                        name =  className + " " + name + event.getUser().getUserName();
                    } else {
                        name = name + event.getUser().getUserName();
                    }
                }
                iv_status_new.setImageResource(R.mipmap.card_ok_icon_new);
                tv_name_new.setText("" + name);
                tv_car_number_new.setVisibility(View.GONE);
                tv_success_msg.setText("" + name);
                iv_user_status.setImageResource(R.mipmap.icon_user_success);
                // Updates the label without a database query; the next refreshDb replaces it with
                // the stored count.
                recordCount++;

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

                tv_success_msg.setText("" + event.getCardNum());
                // Only the failure branch resets the avatar; the success branch leaves iv_user as
                // it was.
                iv_user.setImageResource(R.mipmap.hand_def_user);
                iv_user_status.setImageResource(R.mipmap.icon_user_fail);
                tv_up_record.setText("上传记录(" + recordCount + ")");
            }
        }

    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_card;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ZmgLogUtil.d(CommenConstants.TAG_BLUETOOTH, "  onResume = ");
        // Later resumes, e.g. returning from another screen, go back to the waiting view and hide
        // the previous result.
        if (!hasInit) {
            hasInit = true;
        } else {
            if(hasInit){
                showWaitingMain();
            }
        }
    }


    @Override
    protected void initView() {
        iv_status_new = findViewById(R.id.iv_status_new);
        tv_name_new = findViewById(R.id.tv_name_new);
        tv_car_number_new = findViewById(R.id.tv_car_number_new);
        cameraView = findViewById(R.id.cameraView);
        fl_camera = findViewById(R.id.fl_camera);

        tv_user_all = findViewById(R.id.tv_user_all);
        iv_user_status = findViewById(R.id.iv_user_status);
        tv_user_all.setOnClickListener(v -> {
            if (!NetworkUtils.isConnected()) {
                ToastUtils.showShort("当前无网络");
                return;
            }
            sysUser();
        });

        tv_up_record = findViewById(R.id.tv_up_record);
        tv_up_record.setOnClickListener(v -> {
            if (!NetworkUtils.isConnected()) {
                ToastUtils.showShort("当前无网络");
                return;
            }
            // isUpload=0 selects records not yet sent. An empty result stops here, before the
            // loading dialog is shown.
            List<AttendanceInfoBean> attendanceInfoBeans = LitePal.where("isUpload=0").find(AttendanceInfoBean.class);
            ZmgLogUtil.d(CommenConstants.TAG_UP_ATT, " 数据库数量 attendanceInfoBeanList.size() =  " + attendanceInfoBeans.size());
            if (attendanceInfoBeans != null) {
                if (attendanceInfoBeans.size() == 0) {
                    ToastUtils.showShort("没有待上传数据");
                    return;
                }
            }
            showLoading("上传中，请稍后...");
             // Set before posting the event. It is cleared when UpStatusRefreshEvent arrives or
             // when this activity is destroyed.
             BaseApplication.getMainApp().isHandUpAtt = true;
            EventBus.getDefault().post(new StartHandUpAttEvent());


        });


        ll_blu_setting = findViewById(R.id.ll_blu_setting);

        ll_blu_setting.setOnClickListener(v -> {
        });


        tv_blu_connect = findViewById(R.id.tv_blu_connect);


        // 头部
        commen_heder = findViewById(R.id.commen_heder);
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




        // Keeps the display awake while this screen waits for swipes.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


    }

    /**
     * Marks each record uploaded and saves it off the UI thread. Success and failure both end in
     * refreshDb, so the count is reloaded either way.
     */
    private void updateDB(List<AttendanceInfoBean> attendanceInfoBeans) {
        //更新回数据库
        ThreadUtils.executeByCached(new ThreadUtils.SimpleTask<Integer>() {
            @Override
            public Integer doInBackground() throws Throwable {
                for (AttendanceInfoBean beans : attendanceInfoBeans) {
                    beans.setUpload(true);
                    beans.save();
                }
                return -1;
            }

            @Override
            public void onFail(Throwable t) {
                super.onFail(t);
                ToastUtils.showShort("上传成功，同步数据库失败");
                ZmgLogUtil.d(CommenConstants.TAG_UP_ATT, " updateDB - onFail ");
                refreshDb();
            }

            @Override
            public void onSuccess(Integer result) {
                ToastUtils.showShort("上传成功");
                ZmgLogUtil.d(CommenConstants.TAG_UP_ATT, " updateDB - onSuccess ");
                refreshDb();
            }
        });


    }

    /**
     * Dismisses any loading dialog and reloads the pending count. The count arrives in a callback,
     * which may come after the activity has started finishing.
     */
    private void refreshDb() {
        dismissLoading();
        AttManager.getInstance().getAttCount(count -> {
            if (isFinishing()) {
                return;
            }
            recordCount = count;
            tv_up_record.setText("上传记录(" + count + ")");
        });
    }


    private void sysUser() {
        // A full user sync already running in the background blocks a second request.
        if(BaseApplication.getMainApp().isHandAllUserNow){
           ToastUtils.showShort("后台正在同步用户信息中...");
            return;
        }

        showLoading("下发中...");
        // Must be set before posting, or the resulting SysStatusEvent is ignored.
        isSys = true;
        EventBus.getDefault().post(new StartGetAllUserEvent());
    }



    @Override
    protected void initData() {
      // Photo capture is on unless the preference has been turned off.
      isOpenCardTack = PrefsHelper.getInstance().getValue("key_card_tack",true);
          if(isOpenCardTack){
            fl_camera.setVisibility(View.VISIBLE);
          }

        showWaitingMain();
        // EventBus throws if the same subscriber registers twice, so any earlier registration is
        // removed first.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        EventBus.getDefault().register(CardActivity.this);
        AttManager.getInstance().getAttCount(count -> {
            recordCount = count;
            tv_up_record.setText("上传记录(" + count + ")");
        });

        ZmgLogUtil.d(CommenConstants.TAG_BLUETOOTH, "  initData = ");
    }

    private void showWaitingMain() {
        ll_notice_lay.setVisibility(View.GONE);
        ll_success.setVisibility(View.GONE);
        rl_action_lay.setVisibility(View.VISIBLE);
        ll_waiting.setVisibility(View.VISIBLE);
        ll_boottom.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Clears the manual-upload flag so that closing the screen mid-upload does not leave it
        // set.
        BaseApplication.getMainApp().isHandUpAtt = false;
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 只处理外接读卡设备（RFID、USB、蓝牙）的按键，虚拟键盘交给系统

        if (event.getDevice() != null && !event.getDevice().getName().equals("Virtual") && (event.getDevice().getName().contains("RFID") || event.getDevice().getName().contains("USB") || event.getDevice().getName().contains("Bluetooth"))) {
            int keyCode = event.getKeyCode();
            // Only key-down adds a character, so each press counts once. Key-up is consumed but
            // does nothing.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {

                char aChar = getInputCode(event);
                if (aChar != '\0') {
                    // 避免出现null字符

                    mStringBufferResult.append(aChar);
                }
                // 判断是否回车键结尾，表示该次扫描结束

                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Enter itself maps to '\0' and is not buffered; e.g. keys 1, 2, 3, Enter
                    // yield "123".
                    showCardInfo(mStringBufferResult.toString());
                    // 清空，初始化mStringBufferResult,便于下次使用

                    mStringBufferResult.delete(0, mStringBufferResult.length());

                }

            }
            // Reader keys are consumed here and never reach focused views.
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }

    }

    /**
     * Maps letters, digits, '.', '/', backslash and minus to characters; any other key returns
     * '\0', which the caller drops. E.g. KEYCODE_C is KEYCODE_A + 2, giving 'a' + 2 = 'c', or 'C'
     * when mCaps is set.
     */
    private char getInputCode(KeyEvent event) {
        char aChar = 0;
        // 利用naturalOrder特性
        // A-->a_65-->97

        int keyCode = event.getKeyCode();
        mCaps = event.isShiftPressed();


        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            aChar = (char) ((mCaps ? 'A' : 'a') + keyCode - KeyEvent.KEYCODE_A);

        } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {

            aChar = (char) ('0' + keyCode - KeyEvent.KEYCODE_0);

        } else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_PERIOD:// 。46

                    // 46 is '.' and 47 is '/' in ASCII.
                    aChar = 46;
                    break;

                case KeyEvent.KEYCODE_SLASH:

                    aChar = 47;
                    break;

                case KeyEvent.KEYCODE_BACKSLASH:

                    aChar = mCaps ? '|' : '\\';

                    break;

                case KeyEvent.KEYCODE_MINUS:

                    aChar = mCaps ? '_' : '-';
                    break;

            }
        }
        return aChar;
    }

    /**
     * Replaces the action area with a notice icon and text, hiding the settings button and second
     * line.
     */
    private void showMsg(int ResIcon, String msg) {
        rl_action_lay.setVisibility(View.GONE);
        ll_notice_lay.setVisibility(View.VISIBLE);
        iv_notice_icon.setImageResource(ResIcon);
        tv_notice_1.setText(msg);
        btn_connect.setVisibility(View.GONE);
        tv_notice_2.setVisibility(View.GONE);
    }

    //回传 进行处理
    private void handCarAndPic(String cardNum, String pic) {
        // Runs on the UI thread and drops the card if the activity is finishing. An empty pic
        // means no photo.
        runOnUiThread(() -> {
            if (isFinishing()) {
                return;
            }
            OssAndAttendanceManager.getInstance().actionCardNum(cardNum, pic, false);
        });
    }


    private void showCardInfo(String cardNum) {
        ZmgLogUtil.d(CommenConstants.TAG_BLUETOOTH, "刷卡数据 cardNo = " + cardNum);
           if(isOpenCardTack){

               long stt = System.currentTimeMillis();
               // The file is created outside the task so that onFail can delete the same path.
               File file = new File(ZMGFileUtil.getTackPicRoot() + File.separator + ZMGFileUtil.getOkOrFailFileName());
               ThreadUtils.executeByCached(new ThreadUtils.SimpleTask<String>() {
                   @Override
                   public String doInBackground() throws Throwable {

                       // The preview size must match the NV21 buffer's layout for YuvImage to read
                       // it.
                       Camera  mCamera =CameraInterface.getInstance(BaseApplication.getMainApp()).getmCamera();
                       int width = mCamera.getParameters().getPreviewSize().width;
                       int  height =  mCamera.getParameters().getPreviewSize().height;

                       ZmgLogUtil.d(CommenConstants.TAG_FACE,  " 抓拍  wwwww = "+width);
                       ZmgLogUtil.d(CommenConstants.TAG_FACE,  " 抓拍  hhhhh = "+height);
                       YuvImage image = new YuvImage(CameraInterface.getInstance(BaseApplication.getMainApp()).getNv21Take(),
                               ImageFormat.NV21, width, height, null);

                       FileOutputStream os = new FileOutputStream(file);
                       image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 50, os);
                       os.close();
                       // The JPEG is decoded, rotated 90° and re-encoded over the same file at
                       // quality 50; e.g. a 640x480 preview becomes a 480x640 photo.
                       Bitmap bitmap =  BitmapFactory.decodeFile(file.getAbsolutePath());
                       Matrix matrix = new Matrix();
                       matrix.postRotate(90.0f);
                       Bitmap bitmap1 = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix, false);

                       FileOutputStream os1 = new FileOutputStream(file);
                       bitmap1.compress(Bitmap.CompressFormat.JPEG, 50, os1);
                       os1.close();
                       bitmap1.recycle();

                       ZmgLogUtil.d(CommenConstants.TAG_BLUETOOTH, " 抓拍花费时间  " + (System.currentTimeMillis() - stt));
                       return file.getAbsolutePath();
                   }
                   @Override
                   public void onSuccess(String result) {
                       handCarAndPic(cardNum, result);
                   }
                   @Override
                   public void onFail(Throwable t) {
                       super.onFail(t);
                       ZmgLogUtil.d(CommenConstants.TAG_BLUETOOTH, " 抓拍失败  ");
                       if (t != null) {
                           ZmgLogUtil.d(CommenConstants.TAG_BLUETOOTH, " 抓拍失败  " + t.getMessage());
                       }
                       // Removes a partial photo; the card is still processed, just without a
                       // picture.
                       if (!TextUtils.isEmpty(file.getAbsolutePath()) && file.exists()) {
                           FileUtils.delete(file);
                       }
                       handCarAndPic(cardNum, "");
                   }
               });

           }else {
               // Capture disabled: the card is sent with no photo.
               handCarAndPic(cardNum, "");
           }



    }

    /**
     * Shows the notice with a button that opens the system Bluetooth settings, hiding the action
     * area and bottom bar.
     */
    private void showBtn() {
        btn_connect.setVisibility(View.VISIBLE);
        tv_notice_2.setVisibility(View.VISIBLE);
        ll_notice_lay.setVisibility(View.VISIBLE);
        ll_boottom.setVisibility(View.GONE);
        rl_action_lay.setVisibility(View.GONE);
        btn_connect.setOnClickListener((view) ->
        {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(intent);
        });
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


    }
}
