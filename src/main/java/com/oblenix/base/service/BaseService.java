/*
 * Runs as a foreground background service for a terminal device. It fetches the device's
 * configuration from the server and, once the device is bound, starts the user and card sync and
 * the bus data fetches. It also runs a 15-second timer that uploads attendance records not yet
 * sent. Each record's photo path is copied into a separate queue table, and a loop uploads those
 * photos one at a time to object storage. The flags isUpNow and isUpLoadOssImage stop passes from
 * overlapping, and the app-level flags isHandUpAtt and isHandAllUserNow decide when status events
 * are posted. Location fixes are saved to a database as they arrive.
 */
package com.oblenix.base.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.oblenix.base.BaseApplication;
import com.oblenix.base.BaseListResponse;
import com.oblenix.base.BaseResponse;
import com.oblenix.base.CommenConstants;
import com.oblenix.base.R;
import com.oblenix.base.bean.BusCarBean;
import com.oblenix.base.bean.CarBean;
import com.oblenix.base.bean.CarLineBean;
import com.oblenix.base.bean.OssBeans;
import com.oblenix.base.bean.ResponseAllUser;
import com.oblenix.base.bean.TerminalConfig;
import com.oblenix.base.bean.db.AttendacePicBean;
import com.oblenix.base.bean.db.AttendanceInfoBean;
import com.oblenix.base.bean.db.CardUser;
import com.oblenix.base.bean.event.FaceMainCheckEvent;
import com.oblenix.base.bean.event.GetBusNewEvent;
import com.oblenix.base.bean.event.StartGetAllUserEvent;
import com.oblenix.base.bean.event.StartHandUpAttEvent;
import com.oblenix.base.bean.event.SysStatusEvent;
import com.oblenix.base.bean.event.UpOKEvent;
import com.oblenix.base.bean.event.UpStatusRefreshEvent;
import com.oblenix.base.inter.OnAllUserBackAction;
import com.oblenix.base.inter.OnOssBackAction;
import com.oblenix.base.inter.OnOssUpBack;
import com.oblenix.base.inter.OnUpBackAction;
import com.oblenix.base.manager.AllUserManager;
import com.oblenix.base.manager.LocationManager;
import com.oblenix.base.manager.OssAndAttendanceManager;
import com.oblenix.base.manager.OssManager;
import com.oblenix.base.manager.UpAttendanceManager;
import com.oblenix.base.ui.activity.MainActivity;
import com.oblenix.base.utils.DeviceIdUtil;
import com.oblenix.base.utils.PrefsHelper;
import com.oblenix.base.utils.ZMGFileUtil;
import com.oblenix.base.utils.ZmgLogUtil;
import com.oblenix.base.utils.ZmgNetUtil;
import com.oblenix.net.okgo.OkGo;
import com.oblenix.net.okgo.convert.StringConvert;
import com.oblenix.net.okgo.model.Response;
import com.oblenix.net.okgo.request.GetRequest;
import com.oblenix.net.okrx2.adapter.ObservableResponse;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

/**
 * Subclasses supply handAllUser to process fetched user data. The sync work begins in
 * onStartCommand, which registers this instance with EventBus and starts the upload timer, not in
 * onCreate.
 */
public class BaseService extends Service {

    /**
     * Id of the ongoing notification passed to startForeground. Reusing the same id on repeated
     * onStartCommand calls updates that one notification instead of adding another.
     */
    private static final int NOTIFICATION_FLAG = 0x11;
    /**
     * Channel id and name, used only on Android O and later, where a notification must belong to a
     * channel.
     */
    private static final String CHANNEL_ONE_ID = "NOTIFY_ID";
    private static final String CHANNEL_ONE_NAME = "PUSH_NOTIFY_NAME";

    /**
     * Protected so subclasses log under the same tag.
     */
    protected String TAG = "后台服务";

    /**
     * Built in onCreate. It stays null if the constructor throws there, which is why onDestroy
     * checks for null before cleanup.
     */
    public AMapLocationClient mLocationClient = null;
    /**
     * Kept as a field so onDestroy can unregister the same listener instance that was registered.
     */
    AMapLocationListener mAMapLocationListener;

    /**
     * Lets other components request a full user sync. getAllUser itself returns early if a sync is
     * already running or no configuration is stored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainStartGetAllUserEvent(StartGetAllUserEvent startGetAllUserEvent) {
        ZmgLogUtil.d(TAG,"-- onMainStartGetAllUserEvent --");
        getAllUser();
    }

    /**
     * Manual upload request. It is ignored while a timer-driven or earlier manual pass still has
     * isUpNow set, so two passes never upload the same unsent rows at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainStartHandUpAttEvent(StartHandUpAttEvent startHandAttEvent) {
        ZmgLogUtil.d(TAG,"-- onMainStartGetAllUserEvent --");
        if(!isUpNow){
            actionUp();
        }
    }


    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "BaseService  onUnbind ");
        return super.onUnbind(intent);
    }

    /**
     * Returning null means clients cannot bind. The service is driven only through start requests
     * and EventBus events.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "BaseService  onBind ");
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent mainIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);

        Notification.Builder builder = new Notification.Builder(getApplicationContext()); //获取Builder对象
        // Creating a channel whose id already exists does not make a duplicate, so repeating this
        // on every start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(mChannel);
            builder.setChannelId(CHANNEL_ONE_ID);
        }
        //设置下拉菜单中的图标
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_icon_setting))
                .setContentTitle(this.getResources().getString(R.string.app_name)) // 设置下拉菜单中的标题
                .setSmallIcon(R.drawable.ic_icon_setting) // 设置状态栏内的小图标
                .setContentText("正在后台运行") // 设置上下文内容
                .setContentIntent(pendingIntent) // 设置意图
                .setWhen(System.currentTimeMillis()) // 设置时间发生时间
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setPriority(Notification.PRIORITY_HIGH);// 设置该通知优先级
        Notification notification = builder.build();
        notification.defaults = Notification.DEFAULT_SOUND; // 设置为默认的声音
        notification.flags |= Notification.FLAG_AUTO_CANCEL; // 用户单击后，自动移除
        notification.flags |= Notification.FLAG_ONGOING_EVENT;  //标记为正在运行的通知
        notification.flags |= Notification.FLAG_NO_CLEAR;  //不可被清除

        // Promotes the service to the foreground with the notification built above. This has to
        // happen before the network work below begins.
        startForeground(NOTIFICATION_FLAG, notification);
        Log.d(TAG, "onStartCommand");
        // The fetch is asynchronous. Timer ticks that arrive before it succeeds see hasConfig as
        // false, or as the value stored earlier, and skip uploading.
        checkConfig();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        startUpTimer();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Set to true when an attendance upload pass begins. It goes back to false when the pass ends:
     * no pending rows, upload failure, no network, the updateDB result, or onDestroy. All reads
     * and writes happen on the main thread.
     */
    private boolean isUpNow = false;

    /**
     * Held so that startUpTimer can cancel an earlier timer before starting a new one, and so that
     * onDestroy can stop it.
     */
    private Disposable timerDisposable;
    private void startUpTimer(){
        if(timerDisposable != null && !timerDisposable.isDisposed()){
            timerDisposable.dispose();
        }
        // The first tick fires immediately and then every 15 seconds, at 0, 15, 30 s and so on.
        // Ticks are observed on the main thread, so isUpNow is only touched there.
        Observable.interval(0,  15, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        timerDisposable = d ;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        // Uploading waits until checkConfig has stored a bound configuration. A
                        // device with no config or an unbound device never uploads.
                        boolean hasConfig = PrefsHelper.getInstance().hasConfig();
                        ZmgLogUtil.d(CommenConstants.TAG_TIMER_UP_ATT,"-->后台同步  timer-onNext config = " + hasConfig);
                        if(hasConfig && !isUpNow){
                            actionUp();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Clears the flag so that manual StartHandUpAttEvent requests can still
                        // start a pass after the timer stream ends with an error.
                        isUpNow = false;
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Runs one upload pass. It loads all rows with isUpload=0, queues their photos, and sends the
     * records through UpAttendanceManager. On success, updateDB marks them uploaded and decides
     * whether the pass ends. The database query runs on the calling thread, which is the main
     * thread for both callers.
     */
    private void actionUp(){
        //上传网络打卡记录
        if(NetworkUtils.isConnected()){
            isUpNow = true;
            List<AttendanceInfoBean> attendanceInfoBeanList = LitePal.where("isUpload=0").find(AttendanceInfoBean.class);
            ZmgLogUtil.d(CommenConstants.TAG_TIMER_UP_ATT," 数据库数量 attendanceInfoBeanList.size() =  " + attendanceInfoBeanList.size());
            // Nothing to send. A manual sync is still told it succeeded, so the UI can finish its
            // refresh state.
            if(attendanceInfoBeanList != null && attendanceInfoBeanList.size() == 0){
                if(BaseApplication.getMainApp().isHandUpAtt){
                    EventBus.getDefault().post(new UpStatusRefreshEvent(true));
                }
                isUpNow = false ;
                return;
            }

            //把记录中的照片，转移到同步表中，方便异步上传
            addPicToDb(attendanceInfoBeanList);

            //保存刷卡记录
            UpAttendanceManager.getInstance().upAtt(attendanceInfoBeanList, new OnUpBackAction() {
                @Override
                public void success(List<AttendanceInfoBean> attendanceInfoBeans) {
                    ZmgLogUtil.d(CommenConstants.TAG_TIMER_UP_ATT," success ");
                    updateDB(attendanceInfoBeans);
                }

                @Override
                public void fail(String msg) {
                    ZmgLogUtil.d(CommenConstants.TAG_TIMER_UP_ATT," fail ");
                    isUpNow = false ;
                    if(BaseApplication.getMainApp().isHandUpAtt){
                        EventBus.getDefault().post(new UpStatusRefreshEvent(false,"服务器提交异常"));
                    }
                }
            });
        }else{
            //如果没有网络
            isUpNow = false ;
            if(BaseApplication.getMainApp().isHandUpAtt){
                EventBus.getDefault().post(new UpStatusRefreshEvent(false,"网络未连接"));
            }
        }
    }

    /**
     * Copies each record's photo path into the AttendacePicBean queue with status 0 and a retry
     * count of 0, skipping records with an empty path. saveOrUpdate with pic=? updates an existing
     * row that has the same path instead of adding a second one. A record re-sent after a failed
     * upload therefore resets its photo's retry count to 0.
     */
    public void addPicToDb(List<AttendanceInfoBean> attendanceInfoBeanList){
        if(attendanceInfoBeanList != null && attendanceInfoBeanList.size() > 0){
            for(AttendanceInfoBean r : attendanceInfoBeanList){
                if(TextUtils.isEmpty(r.getPic())){
                    continue;
                }
                AttendacePicBean attendacePicBean = new AttendacePicBean();
                attendacePicBean.setType(r.getType());
                attendacePicBean.setPic(r.getPic());
                attendacePicBean.setCreateTime(r.getCreate_time2());
                attendacePicBean.setStatus(0);
                attendacePicBean.setRetryCount(0);
                attendacePicBean.saveOrUpdate("pic=?" , r.getPic());
            }
        }

        //如果列表中有未上传的照片需要上传
        if(!isUpLoadOssImage){
            startUpOssImages();
        }

    }
    /**
     * True from the start of startUpOssImages until the loop ends: no pending photos, a failure to
     * get storage credentials, or a failed background query. It guards against two loops uploading
     * the same photo.
     */
    private boolean isUpLoadOssImage = false ;

    /**
     * Uploads one pending photo per round. A background task prunes and queries the queue, then
     * the main thread fetches storage credentials and uploads the first row. Every upload result
     * calls this method again, so the loop continues until nothing is left or a step fails.
     */
    public void startUpOssImages(){
        isUpLoadOssImage = true;
        ZmgLogUtil.d(CommenConstants.TAG_TIMER_UP_ATT,"--> startUpOssImages");
        //开始查询
        ThreadUtils.executeByCached(new ThreadUtils.SimpleTask<List<AttendacePicBean>>() {
            @Override
            public List<AttendacePicBean> doInBackground() throws Throwable {
                // Removes queue rows whose file no longer exists under the root path. Rows whose
                // path points to a directory are also removed, so the upload step only ever sees
                // real files.
                List<AttendacePicBean> attendancePicBeans = LitePal.where("status=0").find(AttendacePicBean.class);
                for(AttendacePicBean r : attendancePicBeans){
                    String mPath = ZMGFileUtil.getRootPath() + r.getPic();
                    File f = new File(mPath);
                    if(!f.exists() || !f.isFile()){
                        ZmgLogUtil.d(CommenConstants.TAG_TIMER_UP_ATT,"--> 不存在删除- - " + mPath);
                        r.delete();
                    }
                }
                //重试次数过多删除
                List<AttendacePicBean> pendingPics = LitePal.where("status=0").find(AttendacePicBean.class);
                for(AttendacePicBean picBean : pendingPics){
                    // Drops a photo after five failed attempts. Each failure adds 1, starting from
                    // 0, so the count reaches 5 after the fifth failure and the next round deletes
                    // the row. addPicToDb can reset the count if the same path is queued again.
                    if(picBean.getRetryCount() >= 5){
                        ZmgLogUtil.d(CommenConstants.TAG_TIMER_UP_ATT,"--> 重试次数太多删除- - " + picBean.getRetryCount());
                        picBean.delete();
                    }
                }

                // Returns what survives both pruning passes. onSuccess then runs on the main
                // thread with this list.
                return LitePal.where("status=0").find(AttendacePicBean.class);
            }

            @Override
            public void onSuccess(List<AttendacePicBean> result) {
                ZmgLogUtil.d(CommenConstants.TAG_TIMER_UP_ATT,"--> 本地获取图片查询数据库成功-onSuccess - ");
                //查到有可以上传的图片显示一下
                if (result != null) {
                    ZmgLogUtil.d(CommenConstants.TAG_TIMER_UP_ATT,"--> 本地获取图片查询数据库成功- 有几张可以上传 = " + result.size());
                    if(result.size() > 0){
                        ZmgLogUtil.d(CommenConstants.TAG_TIMER_UP_ATT,"--> 开始获取-getOssBean - ");
                        // Storage credentials are fetched again for every photo, before each
                        // single upload.
                        OssAndAttendanceManager.getInstance().getOssBean(new OnOssBackAction() {
                            @Override
                            public void success(OssBeans ossBeans) {
                                ZmgLogUtil.d(CommenConstants.TAG_TIMER_UP_ATT,"--> 开始获取-getOssBean 获取成功- " + new Gson().toJson(ossBeans));

                                //找到第一张图片开始上传
                                AttendacePicBean r = result.get(0);
                                String swipeImg = r.getPic();
                                // The object key is the stored path without its first character,
                                // while the local file is the root joined with the full path. For
                                // example, a stored path /att/1.jpg gives the key att/1.jpg and
                                // the file root + /att/1.jpg. Paths reach this table only through
                                // addPicToDb, which skips empty ones.
                                String ossPath = swipeImg.substring(1,swipeImg.length());
                                String filePath = ZMGFileUtil.getRootPath() + swipeImg  ;
                                File file = new File(filePath);

                                ZmgLogUtil.d(CommenConstants.TAG_TIMER_UP_ATT,"--> 开始获取-getOssBean 成功后 swipeImg- " + swipeImg);
                                ZmgLogUtil.d(CommenConstants.TAG_TIMER_UP_ATT,"--> 开始获取-getOssBean 成功后 ossPath- " + ossPath);
                                ZmgLogUtil.d(CommenConstants.TAG_TIMER_UP_ATT,"--> 开始获取-getOssBean 成功后 filePath- " + filePath);
                                ZmgLogUtil.d(CommenConstants.TAG_TIMER_UP_ATT,"--> 开始上传 图片存在吗  = " + file.exists());

                                OssManager.getInstance().uploadImg(ossPath, filePath , ossBeans, new OnOssUpBack() {
                                    @Override
                                    public void success(PutObjectResult result) {
                                        ZmgLogUtil.d(CommenConstants.TAG_TIMER_UP_ATT,"--> 上传OSS成功 打开试试 = https://files.example" + swipeImg);
                                        //删除本地图片
                                        file.delete();
                                        //删除数据库记录
                                        r.delete();
                                        //开始递归上传图片
                                        startUpOssImages();
                                    }

                                    @Override
                                    public void fail(String msg) {
                                        ZmgLogUtil.d(CommenConstants.TAG_TIMER_UP_ATT,"--> 上传OSS失败  重试第几次 = " + r.getRetryCount() );
                                        // The row stays at status 0 with its count increased and
                                        // saved under the same path. A later round retries it
                                        // until the limit check in doInBackground deletes it.
                                        r.setRetryCount(r.getRetryCount() + 1);
                                        r.saveOrUpdate("pic=?" , r.getPic());
                                        //开始递归上传图片
                                        startUpOssImages();
                                    }
                                });
                            }

                            @Override
                            public void fail(String msg) {
                                ZmgLogUtil.d(CommenConstants.TAG_TIMER_UP_ATT,"--> 开始获取-getOssBean 获取失败- " + msg);
                                // Without credentials the loop stops. The next addPicToDb call,
                                // made from the next upload pass, starts it again.
                                isUpLoadOssImage = false;
                            }
                        });
                    }else{
                        // The queue is empty, so the loop ends here and the next addPicToDb call
                        // can start it again.
                        isUpLoadOssImage = false;
                    }
                }else{
                    // A null result also ends the loop so the flag does not stay set.
                    isUpLoadOssImage = false;
                }

            }

            @Override
            public void onFail(Throwable t) {
                super.onFail(t);
                ZmgLogUtil.d(CommenConstants.TAG_TIMER_UP_ATT,"--> 本地获取图片是啊比- onFail = " );
                isUpLoadOssImage = false;
            }
        });

    }

    /**
     * Marks each uploaded record with isUpload set to true on a background thread, so the next
     * query skips it. For a manual sync it then checks for rows that arrived in the meantime and
     * runs actionUp again while isUpNow stays set. It ends the pass only when the table is
     * drained.
     */
    private void updateDB(List<AttendanceInfoBean> attendanceInfoBeans){
        ThreadUtils.executeByCached(new ThreadUtils.SimpleTask<Integer>() {
            @Override
            public Integer doInBackground() throws Throwable {
                for(AttendanceInfoBean attendanceInfoBean : attendanceInfoBeans){
                    attendanceInfoBean.setUpload(true);
                    attendanceInfoBean.save();
                }
                // The returned value is only a placeholder; onSuccess does not read it.
                return -1;
            }

            @Override
            public void onFail(Throwable t) {
                super.onFail(t);
                ZmgLogUtil.d(CommenConstants.TAG_TIMER_UP_ATT," updateDB - onFail ");
                // A failed save leaves the affected records with isUpload=0, so the next pass
                // sends them again.
                isUpNow = false ;
            }

            @Override
            public void onSuccess(Integer result) {
                ZmgLogUtil.d(CommenConstants.TAG_TIMER_UP_ATT," updateDB - onSuccess ");
                if(BaseApplication.getMainApp().isHandUpAtt){
                    //再去查一下是否 可以上传
                    List<AttendanceInfoBean> attendanceInfoBeanList = LitePal.where("isUpload=0").find(AttendanceInfoBean.class);
                    if(attendanceInfoBeanList != null && attendanceInfoBeanList.size() > 0){
                        actionUp();
                    }else{
                        isUpNow = false;
                        EventBus.getDefault().post(new UpStatusRefreshEvent(true));
                    }
                }else{
                    // Timer-driven passes send one batch per tick and leave newer rows for the
                    // next tick.
                    isUpNow = false;
                }
                // Posted after every successful save, whether or not another manual round follows.
                EventBus.getDefault().post(new UpOKEvent());
            }
        });
    }


    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (timerDisposable != null && !timerDisposable.isDisposed()) {
            timerDisposable.dispose();
        }
        if (mLocationClient != null) {
            mLocationClient.unRegisterLocationListener(mAMapLocationListener);
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        isUpNow = false;
        PrefsHelper.getInstance().putValue(PrefsHelper.getInstance().key_car_location_switch, false);
        super.onDestroy();

    }

    @Override
    public void onCreate() {
        // Sets up location tracking once per service instance. The two privacy calls come before
        // the client is built. Any exception in the block is only logged, so the service keeps
        // running without location updates.
        super.onCreate();
        Log.d(TAG, "FaceService  onCreate ");

        try {
            AMapLocationClient.updatePrivacyShow(this, true, true);
            AMapLocationClient.updatePrivacyAgree(this, true);
            Log.d("定位功能--", "---1---");
            mLocationClient = new AMapLocationClient(getApplicationContext());
            // Only fixes with error code 0 are stored, as latitude and longitude through
            // LocationManager. Failed fixes are dropped silently.
            mAMapLocationListener = amapLocation -> {
                if (amapLocation != null && amapLocation.getErrorCode() == 0) {
                    LocationManager.getInstance().addToDB(amapLocation.getLatitude(),amapLocation.getLongitude());
                }
            };
            mLocationClient.setLocationListener(mAMapLocationListener);
            mLocationClient.startLocation();
            Log.d("定位功能--", "---2---");
        }catch (Exception e){
            Log.d("定位功能--", "---Exception = " + e.getMessage());
        }
    }

    /**
     * Receives the config request's Disposable in onSubscribe. Nothing in this class disposes it.
     */
    Disposable disposableCheck;

    /**
     * Asks the server for this device's configuration, using its device id as the sn parameter.
     * The reply decides the key_has_config flag that gates both the upload timer and getAllUser. A
     * network error is only logged, and the flag keeps whatever value was stored before.
     */
    public void checkConfig() {
        ZmgLogUtil.d(CommenConstants.TAG_ALL_USER, "开始获取配置文件- 开始从服务器获取 getDeviceId = "
                + DeviceIdUtil.getDeviceId(BaseApplication.getMainApp()));
        GetRequest<String> getRequest = OkGo.<String>get(CommenConstants.URL_BASE_1 + CommenConstants.URL_FINDCONFIG)//
                .params("sn", DeviceIdUtil.getDeviceId(BaseApplication.getMainApp()))//
                .converter(new StringConvert());
        Observable<Response<String>> observable = getRequest.adapt(new ObservableResponse<String>());
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposableCheck = d;
                    }

                    @Override
                    public void onNext(Response<String> stringResponse) {
                        ZmgLogUtil.d(CommenConstants.TAG_ALL_USER, "获取成功- " + stringResponse.body());
                        try {
                            // Gson returns null for an empty body. r.getData() then throws, which
                            // lands in the catch below just as malformed JSON does.
                            BaseResponse<TerminalConfig> r = new Gson().fromJson(stringResponse.body(), new TypeToken<BaseResponse<TerminalConfig>>() {
                            }.getType());
                            // A reply without data means the device is treated as unconfigured.
                            if (r.getData() == null) {
                                PrefsHelper.getInstance().putValue(PrefsHelper.getInstance().key_has_config, false);
                            } else if (r.getData().isBindFlag()) {
                                // The config must be saved before the three calls below, because
                                // initCarLines and findBusByNew read schoolId back from
                                // PrefsHelper rather than from r.
                                PrefsHelper.getInstance().setTerminalConfig(r.getData());
                                PrefsHelper.getInstance().putValue(PrefsHelper.getInstance().key_has_config, true);
                                if(r.getData().isOpenFace()){
                                    BaseApplication.getMainApp().isFaceVersion = true ;
                                }else{
                                    BaseApplication.getMainApp().isFaceVersion = false ;
                                }
                                ZmgLogUtil.d(CommenConstants.TAG_ALL_USER, "isFaceVersion- " + BaseApplication.getMainApp().isFaceVersion);
                                ZmgLogUtil.d(CommenConstants.TAG_ALL_USER, "isMainPageActive- " + BaseApplication.getMainApp().isMainPageActive);
                                // Posts FaceMainCheckEvent only when face mode is on and the main
                                // page is not already active.
                                if(BaseApplication.getMainApp().isFaceVersion && !BaseApplication.getMainApp().isMainPageActive){
                                    EventBus.getDefault().post(new FaceMainCheckEvent());
                                }
                                getAllUser();
                                initCarLines();
                                findBusByNew();
                            } else {
                                // Data is present but the device is not bound, so it is treated as
                                // unconfigured just as with missing data.
                                PrefsHelper.getInstance().putValue(PrefsHelper.getInstance().key_has_config, false);
                            }
                        } catch (Exception e) {
                            ToastUtils.showShort("获取配置文件服务器报错解析错误");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ZmgLogUtil.d(CommenConstants.TAG_ALL_USER, "开始获取配置文件 获取失败- " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Fetches the bus lines for the configured school and stores them only when the reply parses
     * with code 200. Otherwise the lines stored earlier are kept. It relies on a TerminalConfig
     * having been saved, which checkConfig does before calling it.
     */
    private void initCarLines() {
        TerminalConfig terminalConfig = PrefsHelper.getInstance().getTerminalConfig();
        // 终端配置的学校ID
        ZmgLogUtil.d(CommenConstants.TAG_CAR_LINES, "initCarLines - ");
        ZmgLogUtil.d(CommenConstants.TAG_CAR_LINES, "initCarLines - schoolId- " + terminalConfig.getSchoolId());
        Observable<Response<String>> observable = OkGo.<String>get(CommenConstants.URL_BASE_1 + CommenConstants.URL_TERMINALBUSPATH)
                .params("schoolId", terminalConfig.getSchoolId())
                .converter(new StringConvert())
                .adapt(new ObservableResponse<String>());
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Response<String> stringResponse) {
                        ZmgLogUtil.d(CommenConstants.TAG_CAR_LINES, "获取成功- " + stringResponse.body());
                        BaseListResponse<List<CarLineBean>> r = ZmgNetUtil.parseBody(stringResponse.body(), new TypeToken<BaseListResponse<List<CarLineBean>>>() {
                        }.getType());
                        if (r != null && r.getCode() == 200) {
                            PrefsHelper.getInstance().setCarLines(r.getList());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ZmgLogUtil.d(CommenConstants.TAG_CAR_LINES, " - 从服务器获取 失败" );
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Fetches the vehicles for the configured school into PrefsHelper.setCars, keeping the earlier
     * value when parsing fails or the code is not 200. Errors are ignored without logging.
     */
    public void findBus() {
        TerminalConfig terminalConfig = PrefsHelper.getInstance().getTerminalConfig();
        Observable<Response<String>> observable = OkGo.<String>get(CommenConstants.URL_BASE_1 + CommenConstants.URL_FINDBUS)
                .params("schoolId", terminalConfig.getSchoolId())
                .converter(new StringConvert())
                .adapt(new ObservableResponse<String>());
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Response<String> stringResponse) {
                        ZmgLogUtil.d(CommenConstants.TAG_ALL_USER, "获取成功- " + stringResponse.body());
                        BaseListResponse<List<CarBean>> r = ZmgNetUtil.parseBody(stringResponse.body(), new TypeToken<BaseListResponse<List<CarBean>>>() {
                        }.getType());
                        if (r != null && r.getCode() == 200) {
                            PrefsHelper.getInstance().setCars(r.getList());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Fetches the bus positions for the configured school. On a code 200 reply it stores them and
     * then posts GetBusNewEvent, so subscribers read the new data from PrefsHelper. Errors are
     * ignored without logging.
     */
    public void findBusByNew() {
        TerminalConfig terminalConfig = PrefsHelper.getInstance().getTerminalConfig();
        Observable<Response<String>> observable = OkGo.<String>get(CommenConstants.URL_BASE_1 + CommenConstants.URL_FINDPOSITIONPATH)
                .params("schoolId", terminalConfig.getSchoolId())
                .converter(new StringConvert())
                .adapt(new ObservableResponse<String>());
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Response<String> stringResponse) {
                        ZmgLogUtil.d(CommenConstants.TAG_ALL_CAR, "获取成功- " + stringResponse.body());
                        BaseListResponse<List<BusCarBean>> r = ZmgNetUtil.parseBody(stringResponse.body(), new TypeToken<BaseListResponse<List<BusCarBean>>>() {
                        }.getType());
                        if (r != null && r.getCode() == 200) {
                            PrefsHelper.getInstance().setCarsByNew(r.getList());
                            // Posted only after the store, so a listener never reads the previous
                            // list in response to this event.
                            EventBus.getDefault().post(new GetBusNewEvent());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    //isHandAllUserNow 为 true 时正在同步，直接返回
    protected void getAllUser() {
        // isHandAllUserNow is shared across the app. This method sets it before the request but
        // clears it only on a null reply or a failure. The success path hands off to handAllCard
        // and handAllUser without clearing it here.
        ZmgLogUtil.d(CommenConstants.TAG_ALL_USER, "开始获取所有用户-BaseService-getAllUser-");
        ZmgLogUtil.d(CommenConstants.TAG_ALL_USER, "开始获取所有用户-BaseService-getAllUser isHandAllUserNow = " + BaseApplication.getMainApp().isHandAllUserNow);
        if (BaseApplication.getMainApp().isHandAllUserNow) {
            return;
        }
        // Without a stored configuration the request is not sent, and a failed status is posted
        // instead.
        if (!PrefsHelper.getInstance().hasConfig()) {
            EventBus.getDefault().post(new SysStatusEvent(false, "无配置信息"));
            return;
        }
        BaseApplication.getMainApp().isHandAllUserNow = true ;
        AllUserManager.getInstance().getAllUserInfoAction(new OnAllUserBackAction() {
            @Override
            public void success(ResponseAllUser r) {
                if(r != null){
                    ZmgLogUtil.d(CommenConstants.TAG_ALL_USER, "--开始处理数据--");
                    // handAllCard works on a background thread and returns at once. handAllUser
                    // may therefore run before the card table has been replaced.
                    handAllCard(r.getCardList());
                    handAllUser(r);
                }else {
                    EventBus.getDefault().post(new SysStatusEvent(false, "获取用户信息失败"));
                    BaseApplication.getMainApp().isHandAllUserNow = false;
                }
            }

            @Override
            public void fail(String msg) {
                BaseApplication.getMainApp().isHandAllUserNow = false;
                EventBus.getDefault().post(new SysStatusEvent(false, "获取用户信息失败"));
            }
        });

    }

    /**
     * Replaces the whole CardUser table with the server's list: the old rows are deleted, then the
     * new ones are saved. An empty list leaves the table empty. The work runs on a cached
     * background thread, and its timing is logged in milliseconds.
     */
    private void handAllCard(List<CardUser> cardUsers){
        ThreadUtils.executeByCached(new ThreadUtils.SimpleTask<Integer>() {
            @Override
            public Integer doInBackground() throws Throwable {
                long startTime = System.currentTimeMillis();
                List<CardUser> allCards = LitePal.findAll(CardUser.class);
                // The size check only controls the log line. Deleting an empty table would change
                // nothing anyway.
                if(allCards != null && allCards.size() > 0){
                    ZmgLogUtil.d(CommenConstants.TAG_ALL_USER, "--开始处理数据-卡信息处理 本地数据库有卡数量"+ allCards.size()+" 张");
                    //删除本地卡信息
                    LitePal.deleteAll(CardUser.class);
                }
                //插入新的卡记录
                LitePal.saveAll(cardUsers);
                ZmgLogUtil.d(CommenConstants.TAG_ALL_USER, "--开始处理数据-卡信息添加到数据库处理花费 "+ (System.currentTimeMillis()-startTime)+" 毫秒");
                return -1;
            }

            @Override
            public void onFail(Throwable t) {
                // A failure is only logged, and the table may then be left partly replaced.
                super.onFail(t);
                ZmgLogUtil.d(CommenConstants.TAG_ALL_USER, "--开始处理数据-卡信息处理 报错 " );
                if(t != null){
                    ZmgLogUtil.d(CommenConstants.TAG_ALL_USER, "--开始处理数据-卡信息处理 报错 " + t.getMessage());
                }
            }

            @Override
            public void onSuccess(Integer result) {

            }
        });
    }

    //由子类处理用户数据
    protected void handAllUser(ResponseAllUser r) {

    }
}
