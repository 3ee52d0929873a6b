/*
 * Records attendance on the device from three sources (a card read, a manual entry by user id and
 * a face match) and fetches temporary OSS credentials. Each action looks users up in the local
 * LitePal database, posts an EventBus event so the screen can react, and queues a greeting or an
 * error message on TtsManager. It then places the captured photo in an ok folder and saves an
 * AttendanceInfoBean with upload set to false. Card and face actions run on a cached background
 * pool and clear BaseApplication's isHandSaveNow flag when they finish or fail, while the manual
 * action runs on the caller's thread. Credentials are reused from PrefsHelper while more than 20
 * minutes remain, otherwise requested from the server and cached, and a 15 second timer calls
 * actionUp until release disposes it.
 */
package com.oblenix.base.manager;

import android.text.TextUtils;
import android.util.Log;

import com.oblenix.base.BaseApplication;
import com.oblenix.base.CommenConstants;
import com.oblenix.base.bean.OssBeans;
import com.oblenix.base.bean.RequestBean;
import com.oblenix.base.bean.TerminalConfig;
import com.oblenix.base.bean.UpdateTimeUser;
import com.oblenix.base.bean.db.AttendanceInfoBean;
import com.oblenix.base.bean.db.CardUser;
import com.oblenix.base.bean.db.User;
import com.oblenix.base.bean.event.ActionShowUserEvent;
import com.oblenix.base.bean.event.HandOkEvent;
import com.oblenix.base.inter.OnOssBackAction;
import com.oblenix.base.utils.DateUtils;
import com.oblenix.base.utils.DeviceIdUtil;
import com.oblenix.base.utils.PrefsHelper;
import com.oblenix.base.utils.ZMGFileUtil;
import com.oblenix.base.utils.ZmgLogUtil;
import com.oblenix.base.utils.ZmgNetUtil;
import com.oblenix.net.okgo.OkGo;
import com.oblenix.net.okgo.convert.StringConvert;
import com.oblenix.net.okgo.model.Response;
import com.oblenix.net.okrx2.adapter.ObservableResponse;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

/**
 * Used as a process-wide singleton through getInstance, so its flags and timer handle are shared
 * by every caller.
 */
public class OssAndAttendanceManager {

    /**
     * Volatile so that a thread seeing a non-null value in the unlocked first check of getInstance
     * also sees the fully constructed object.
     */
    private static volatile OssAndAttendanceManager instance = null;

    /**
     * Double-checked locking: the lock is taken only while instance is still null, and the second
     * check inside it stops two racing threads from each creating an instance.
     */
    public static OssAndAttendanceManager getInstance() {
        if (instance == null) {
            synchronized (OssAndAttendanceManager.class) {
                if (instance == null) {
                    instance = new OssAndAttendanceManager();
                }
            }
        }
        return instance;
    }


    /**
     * While true, timer ticks skip actionUp; the timer reads it on the main thread.
     */
    private boolean isUpNow = false;
    /**
     * Set by release and not cleared anywhere in this class, so after release every actionUp call
     * returns at once.
     */
    private boolean isRelase = false;
    /**
     * Handle of the interval started by startUploadAttendanceTask, kept so release can dispose it.
     */
    private Disposable timerDisposable;

    Map<String, List<UpdateTimeUser>> currentUpAtt = new HashMap<>();


    /**
     * 获取OSS参数
     *
     * @param onOssBackAction
     */
    public void getOssBean(OnOssBackAction onOssBackAction) {


        // The callback is reached in one of three ways: success with the cached bean, the result
        // of getOssBeanByServer, or fail when the stored expiration can't be parsed.
        ZmgLogUtil.d(CommenConstants.TAG_OSS, "开始获取OSS");

        OssBeans ossBean = PrefsHelper.getInstance().getOssBean();

        // An empty expiration means nothing was cached yet, so the server is asked directly.
        if (!TextUtils.isEmpty(ossBean.getExpiration())) {//本地有 先比对过期时间

            String expiration = ossBean.getExpiration();

            // The pattern is parsed in the device's default time zone, so the stored expiration is
            // read as local time.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            ZmgLogUtil.d(CommenConstants.TAG_OSS, "开始获取OSS - 本地有 expiration = " + expiration);

            try {

                //计算剩余多少分钟
                int minute = (int) ((simpleDateFormat.parse(expiration).getTime() - new Date().getTime()) / (1000 * 60));

                // Minutes left are truncated by integer division. An expiration 30 minutes ahead
                // gives 30 and the cached bean is returned. At 20 minutes 59 seconds ahead,
                // 1,259,000 ms / 60,000 gives 20, which is not above 20, so a fresh bean is
                // fetched. A past expiration gives a negative count and also refetches.
                if (minute > 20) {//还剩余20分钟 则本地直接返回

                    ZmgLogUtil.d(CommenConstants.TAG_OSS, "开始获取OSS - 本地有 剩余大于20分钟，就直接返回 ");

                    onOssBackAction.success(ossBean);

                } else {//本地数据少于20分钟，则从服务器获取

                    ZmgLogUtil.d(CommenConstants.TAG_OSS, "开始获取OSS - 本地有 剩余少于20分钟，再从服务器获取 ");
                    getOssBeanByServer(onOssBackAction);

                }


            } catch (ParseException e) {
                e.printStackTrace();

                // A malformed stored expiration is reported as a failure; no server request is
                // made on this path.
                onOssBackAction.fail("时间格式解析失败");
            }


        } else {//没有数据 则本地从服务器获取
            ZmgLogUtil.d(CommenConstants.TAG_OSS, "开始获取OSS - 本地为空 去服务器获取");
            getOssBeanByServer(onOssBackAction);
        }

    }

    /**
     * 服务器获取AccessKey
     *
     * @param onOssBackAction
     */
    private void getOssBeanByServer(OnOssBackAction onOssBackAction) {

        // Sends the STS command with an empty parameter map as JSON, runs the request on an io
        // thread and delivers the result on the main thread, so the callback runs on the main
        // thread.
        ZmgLogUtil.d(CommenConstants.TAG_OSS, "开始获取OSS - 开始从服务器获取 ");

        Map<String, String> map = new HashMap<>();
        RequestBean requestBean = new RequestBean(CommenConstants.Oss_STS_EXEC, map, "0");
        String requestBeanString = new Gson().toJson(requestBean);
        Log.d("获取oss", "" + requestBeanString);
        ZmgLogUtil.d(CommenConstants.TAG_OSS, "开始获取OSS - 开始从服务器获取 json = " + requestBeanString);

        OkGo.<String>post(CommenConstants.URL_BASE_2 + CommenConstants.URL_GETACCREDIT).upJson(requestBeanString)
                .converter(new StringConvert())
                .adapt(new ObservableResponse<String>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Response<String> response) {

                        ZmgLogUtil.d(CommenConstants.TAG_OSS, "开始获取OSS - 从服务器获取 成功");

                        // A body that ZmgNetUtil can't turn into OssBeans is routed through
                        // onError(null), which is why onError checks e for null before logging it.
                        OssBeans ossBeans = ZmgNetUtil.parseBody(response.body(), OssBeans.class);
                        if (ossBeans == null) {
                            onError(null);
                            return;
                        }

                        // Cached before the callback so the next getOssBean call can reuse these
                        // credentials while more than 20 minutes remain.
                        PrefsHelper.getInstance().setOssBean(ossBeans);

                        onOssBackAction.success(ossBeans);
                    }

                    @Override
                    public void onError(Throwable e) {

                        ZmgLogUtil.d(CommenConstants.TAG_OSS, "开始获取OSS - 从服务器获取 失败 = ");

                        if (e != null) {
                            ZmgLogUtil.d(CommenConstants.TAG_OSS, "开始获取OSS - 从服务器获取 失败原因 = " + e.getMessage());
                        }

                        // The throwable's detail is only logged; the caller always receives the
                        // same fixed failure message.
                        onOssBackAction.fail("网络请求失败");
                    }

                    @Override
                    public void onComplete() {


                    }
                });
    }

    /**
     * 释放
     */
    public void release() {

        ZmgLogUtil.d(CommenConstants.TAG_OSS, "--> 释放请求");

        // Set first, so any later actionUp call returns without touching isUpNow, including calls
        // not made by the timer.
        isRelase = true;

        // Disposes only a started, live timer; when startUploadAttendanceTask was never called
        // timerDisposable is null and nothing happens.
        if (timerDisposable != null && !timerDisposable.isDisposed()) {
            timerDisposable.dispose();
        }
    }

    /**
     * 开启上传考勤 数据
     */
    public void startUploadAttendanceTask() {

        // The first tick fires at once, then one every 15 seconds; ticks are observed on the main
        // thread, so the timer's reads and writes of isUpNow happen there.
        Observable.interval(0, 15, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored so release can stop the ticks.
                        timerDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {

                        ZmgLogUtil.d(CommenConstants.TAG_OSS, "--> 开始OSS上传 间隔15秒");
                        ZmgLogUtil.d(CommenConstants.TAG_OSS, "--> 开始OSS上传 是否在上传 = " + isUpNow);

                        // A tick calls actionUp only while no upload is marked as running.
                        if(!isUpNow){

                            ZmgLogUtil.d(CommenConstants.TAG_OSS, "--> 开始OSS上传 没有在上传  ");

                            actionUp();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Clears the flag if the interval errors; an Observable delivers no more
                        // ticks after onError.
                        isUpNow = false;
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Marks an upload as running unless release has been called; once isUpNow is true the timer's
     * ticks stop calling this method.
     */
    public void actionUp() {

        if(isRelase){
            return;
        }

        isUpNow = true;
    }

    /**
     * Records a successful card read: builds a greeting, queues it for speech and saves a
     * card-type AttendanceInfoBean stamped with the current time and the physical card number.
     */
    public void saveCardAttendance(User user, String cpuNo, String pic) {

        TerminalConfig terminalConfig = PrefsHelper.getInstance().getTerminalConfig();

        String cardNum = "";//物理卡

        // The given number is matched against both the cpuNo and cardNum columns, so either kind
        // of number finds the card row; only cardNum is loaded, the first match wins, and cardNum
        // stays empty when nothing matches.
        List<CardUser> cardUser = LitePal.where("cpuNo=? or cardNum=?", cpuNo, cpuNo).select("cardNum").find(CardUser.class);

        if (cardUser != null && cardUser.size() > 0) {
            cardNum = cardUser.get(0).getCardNum();
        }

        String spResult = "";
        // Type 1 gets the listen name, or else the user name, followed by the greeting. Other
        // types get the name prefixed by the class listen name, else the class alias, else the
        // class name. A student named A with no listen names, no alias and class C1 gives "C1 A".
        if (user.getType() == 1) {//老师

            if (!TextUtils.isEmpty(user.getListenName())) {//有语音 播报语音

                spResult += user.getListenName() + " 您好";

            } else {//没有则 显示姓名

                spResult += user.getUserName() + " 您好";
            }

        } else {//学生

            if (!TextUtils.isEmpty(user.getListenName())) {
                spResult += user.getListenName();
            } else {
                spResult += user.getUserName();
            }

            if (!TextUtils.isEmpty(user.getOrgClassListenName())) {//有班级语音 播报班级名和孩子姓名
                spResult = user.getOrgClassListenName() + " " + spResult;
            } else {//没有则 显示姓名
                String className = "";
                if (!TextUtils.isEmpty(user.getOrgClassAliase())) {
                    className = user.getOrgClassAliase();
                } else if (!TextUtils.isEmpty(user.getOrgClassName())) {
                    className = user.getOrgClassName();
                }

                if (!TextUtils.isEmpty(className)) {
                    spResult = className + " " + spResult;
                }
            }
        }

        ZmgLogUtil.d(CommenConstants.TAG_BLUETOOTH, "报读语音 speakWords= " + spResult);

        // The text is always queued first; if nothing is being spoken the head of the queue is
        // spoken at once, otherwise the text waits its turn.
        TtsManager.getInstance().queue.add(spResult);
        if (!TtsManager.getInstance().isSpeeking()) {
            TtsManager.getInstance().speak(TtsManager.getInstance().queue.poll());
        }

        AttendanceInfoBean bean = new AttendanceInfoBean();
        bean.setUpload(false);
        bean.setWordDay(DateUtils.nowDayFormat()/*word_day*/);
        bean.setType(CommenConstants.Read_Card_Type);
        // A non-empty photo path gets a leading slash, so "a/b.jpg" is stored as "/a/b.jpg"; no
        // photo stores an empty string.
        bean.setPic(TextUtils.isEmpty(pic) ? "" : "/" + pic);
        bean.setCardNo(cardNum);//物理卡
        bean.setCpuNo(cpuNo);
        bean.setMember_id(user.getUserId());
        bean.setMemberName(user.getUserName());
        bean.setCard_member_id(TextUtils.isEmpty(user.getParentId()) ? "" : user.getParentId());
        bean.setCard_member_name(TextUtils.isEmpty(user.getParentName()) ? "" : user.getParentName());
        bean.setClass_id(TextUtils.isEmpty(user.getOrgClassId()) ? "" : user.getOrgClassId());
        bean.setImei(DeviceIdUtil.getDeviceId(BaseApplication.getMainApp()));
        bean.setVersion(AppUtils.getAppVersionName());
        bean.setCreate_time2(DateUtils.nowFormat());
        bean.setStatus("0");
        // 1 for type 1 users, 0 for every other type.
        bean.setSfType(user.getType() == 1 ? 1 : 0);
        bean.setClock_time(DateUtils.nowFormat());//抓拍时间 用扫描成功的时间
        bean.setSchool_id(terminalConfig.getSchoolId());
        bean.setSchoolName(terminalConfig.getFullName());
        // With an alias the class name is the alias followed by the class name in parentheses, so
        // alias Sun and class C1 give "Sun(C1)"; otherwise it is the plain class name or an empty
        // string.
        if (!TextUtils.isEmpty(user.getOrgClassAliase())) {
            bean.setClass_name(user.getOrgClassAliase() + "(" + user.getOrgClassName() + ")");
        } else {
            bean.setClass_name(TextUtils.isEmpty(user.getOrgClassName()) ? "" : user.getOrgClassName());
        }
        //平板名称
        bean.setPadName(terminalConfig.getName());
        //添加标记
        bean.setPadType(4);

        ZmgLogUtil.d(CommenConstants.TAG_BLUETOOTH, "添加一次刷卡记录 成功的= " + new Gson().toJson(bean));

        // save reports success as a boolean, and here the result is only logged.
        boolean b = bean.save();//保存
        ZmgLogUtil.d(CommenConstants.TAG_BLUETOOTH, "添加一次刷卡记录 保存是否成功= " + b);

    }


    /**
     * Saves a manual-entry record. The caller passes nowFormat so the create and clock times match
     * the timestamp sent in the HandOkEvent, and the card and CPU numbers are empty because no
     * card was read.
     */
    public void saveHandAttendance(User user, String nowFormat, String pic) {
        TerminalConfig terminalConfig = PrefsHelper.getInstance().getTerminalConfig();


        AttendanceInfoBean bean = new AttendanceInfoBean();

        bean.setUpload(false);
        bean.setWordDay(DateUtils.nowDayFormat()/*word_day*/);
        bean.setType(CommenConstants.Read_HADN_Type);
        bean.setPic(TextUtils.isEmpty(pic) ? "" : "/" + pic);
        bean.setCardNo("");//物理卡

        bean.setCpuNo("");
        bean.setMember_id(user.getUserId());
        bean.setMemberName(user.getUserName());
        bean.setCard_member_id(TextUtils.isEmpty(user.getParentId()) ? "" : user.getParentId());
        bean.setCard_member_name(TextUtils.isEmpty(user.getParentName()) ? "" : user.getParentName());

        bean.setClass_id(TextUtils.isEmpty(user.getOrgClassId()) ? "" : user.getOrgClassId());
        bean.setImei(DeviceIdUtil.getDeviceId(BaseApplication.getMainApp()));
        bean.setVersion(AppUtils.getAppVersionName());
        bean.setCreate_time2(nowFormat);
        bean.setStatus("0");
        bean.setSfType(user.getType() == 1 ? 1 : 0);
        bean.setClock_time(nowFormat);//抓拍时间 用扫描成功的时间
        bean.setSchool_id(terminalConfig.getSchoolId());
        bean.setSchoolName(terminalConfig.getFullName());
        if (!TextUtils.isEmpty(user.getOrgClassAliase())) {
            bean.setClass_name(user.getOrgClassAliase() + "(" + user.getOrgClassName() + ")");
        } else {
            bean.setClass_name(TextUtils.isEmpty(user.getOrgClassName()) ? "" : user.getOrgClassName());
        }

        bean.setPadName(terminalConfig.getName());

        bean.setPadType(4);

        ZmgLogUtil.d(CommenConstants.TAG_HAND_LOG, "添加一次刷卡记录 成功的= " + new Gson().toJson(bean));

        boolean b = bean.save();//保存
        ZmgLogUtil.d(CommenConstants.TAG_HAND_LOG, "添加一次刷卡记录 保存是否成功= " + b);

    }

    /**
     * Saves a face-match record stamped with the current time; unlike the card and manual
     * versions, the save result is not logged.
     */
    public void saveFaceAttendance(User user, String pic) {
        TerminalConfig terminalConfig = PrefsHelper.getInstance().getTerminalConfig();
        AttendanceInfoBean bean = new AttendanceInfoBean();

        bean.setUpload(false);
        bean.setWordDay(DateUtils.nowDayFormat()/*word_day*/);
        bean.setType(CommenConstants.Read_Face_Type);
        bean.setPic(TextUtils.isEmpty(pic) ? "" : "/" + pic);
        bean.setCardNo("");//物理卡
        bean.setCpuNo("");
        bean.setMember_id(user.getUserId());
        bean.setMemberName(user.getUserName());
        bean.setCard_member_id(TextUtils.isEmpty(user.getParentId()) ? "" : user.getParentId());
        bean.setCard_member_name(TextUtils.isEmpty(user.getParentName()) ? "" : user.getParentName());
        bean.setClass_id(TextUtils.isEmpty(user.getOrgClassId()) ? "" : user.getOrgClassId());
        bean.setImei(DeviceIdUtil.getDeviceId(BaseApplication.getMainApp()));
        bean.setVersion(AppUtils.getAppVersionName());
        bean.setCreate_time2(DateUtils.nowFormat());
        bean.setStatus("0");
        bean.setSfType(user.getType() == 1 ? 1 : 0);
        bean.setClock_time(DateUtils.nowFormat());//抓拍时间 用扫描成功的时间
        bean.setSchool_id(terminalConfig.getSchoolId());
        bean.setSchoolName(terminalConfig.getFullName());
        if (!TextUtils.isEmpty(user.getOrgClassAliase())) {
            bean.setClass_name(user.getOrgClassAliase() + "(" + user.getOrgClassName() + ")");
        } else {
            bean.setClass_name(TextUtils.isEmpty(user.getOrgClassName()) ? "" : user.getOrgClassName());
        }

        bean.setPadName(terminalConfig.getName());

        bean.setPadType(4);

        ZmgLogUtil.d(CommenConstants.TAG_FACE, "添加一次刷卡记录 成功的= " + new Gson().toJson(bean));
        bean.save();//保存
    }


    /**
     * Returns true when the newest record for this member was created less than 60 seconds from
     * now, letting callers treat a repeated scan as a duplicate; a member with no record gives
     * false.
     */
    public boolean checkSqlTime(String idStr) {

        //判断此前是否保存过
        List<AttendanceInfoBean> dbDataBeans = LitePal.where("member_id=?", idStr)
                .order("create_time2 desc").find(AttendanceInfoBean.class);
        long nowTime = new Date().getTime();

        if (dbDataBeans != null && dbDataBeans.size() > 0) {

            //查询到刚扫描了一次 算是防抖
            long cacheTime = Math.abs(nowTime - DateUtils.StringToDate(dbDataBeans.get(0).getCreate_time2()).getTime());

            // The difference is absolute, so a stored time ahead of the clock also counts. Newest
            // at 10:00:00 and now 10:00:45 gives 45,000 ms, under 60,000, so true.
            if (cacheTime < 60 * 1000) {

                return true;

            }

        }

        return false;
    }

    /**
     * Saves a record for a card that matched no user: member id and name are "0", type and sfType
     * are 3, and status is "1", whereas the success records above use status "0".
     */
    public void saveFaileAttendance(String cpu, String pic) {
        TerminalConfig terminalConfig = PrefsHelper.getInstance().getTerminalConfig();
        AttendanceInfoBean bean = new AttendanceInfoBean();

        bean.setUpload(false);
        bean.setWordDay(DateUtils.nowDayFormat()/*word_day*/);
        bean.setType(3);
        bean.setPic(TextUtils.isEmpty(pic) ? "" : "/" + pic);
        bean.setCardNo("");//物理卡
        bean.setCpuNo(cpu);
        bean.setMember_id("0");
        bean.setMemberName("0");
        bean.setCard_member_id("");
        bean.setCard_member_name("");
        bean.setClass_id("");
        bean.setImei(DeviceIdUtil.getDeviceId(BaseApplication.getMainApp()));
        bean.setVersion(AppUtils.getAppVersionName());
        bean.setCreate_time2(DateUtils.nowFormat());
        bean.setStatus("1");
        bean.setSfType(3);
        bean.setClock_time(DateUtils.nowFormat());//抓拍时间 用扫描成功的时间
        bean.setSchool_id(terminalConfig.getSchoolId());
        bean.setSchoolName(terminalConfig.getFullName());
        bean.setClass_name("");

        bean.setPadName(terminalConfig.getName());

        bean.setPadType(4);


        ZmgLogUtil.d(CommenConstants.TAG_BLUETOOTH, "添加一次刷卡记录 失败= " + new Gson().toJson(bean));

        bean.save();//保存
    }

    /**
     * 人脸识别场景 的命令资源
     */
    public void actionFace(String userId, String pic) {
        // Runs on a cached background thread, so the database queries, file moves and two second
        // pauses stay off the caller's thread.
        ThreadUtils.executeByCached(new ThreadUtils.SimpleTask<Integer>() {

            @Override
            public Integer doInBackground() throws Throwable {

                // Collects the user with this id (only if isOnJob is 1) plus every child whose
                // parentId is that id and whose studentStatus is 1; each collected user gets its
                // own event, greeting, photo and record.
                List<User> userList = new ArrayList<>();

                //查操作用户
                List<User> dbDataBeans = LitePal.where("userId=? and isOnJob=1", userId).find(User.class);

                if (dbDataBeans != null && dbDataBeans.size() > 0) {//老师
                    userList.addAll(dbDataBeans);
                }

                //查操作用户 孩子
                List<User> users = LitePal.where("parentId=? and studentStatus=1", userId).find(User.class);

                //查到多个孩子
                if (users != null && users.size() > 0) {
                    userList.addAll(users);
                }

                ZmgLogUtil.d(CommenConstants.TAG_FACE, "查询到的user数量 size = " + users.size());


                //根据成员获取姓名
                for (int d = 0; d < userList.size(); d++) {
                    User user = userList.get(d);

                    // Posted once per user, before the speech and the save, so the screen shows
                    // each user in turn.
                    EventBus.getDefault().post(new ActionShowUserEvent(true, user, CommenConstants.Read_Face_Type, ""));//通知界面更新


                    //获取OSS存储的路径
                    String ossPhotoPath = ZMGFileUtil.getOkOSSPhotoFolderStr(user);

                    //抓拍图片的文件名
                    String randomString = new File(pic).getName();

                    // Same greeting rules as in saveCardAttendance.
                    String spResult = "";
                    if (user.getType() == 1) {//老师

                        if (!TextUtils.isEmpty(user.getListenName())) {//有语音 播报语音

                            spResult += user.getListenName() + " 您好";

                        } else {//没有则 显示姓名

                            spResult += user.getUserName() + " 您好";
                        }

                    } else {//学生

                        if (!TextUtils.isEmpty(user.getListenName())) {
                            spResult += user.getListenName();
                        } else {
                            spResult += user.getUserName();
                        }

                        if (!TextUtils.isEmpty(user.getOrgClassListenName())) {//有班级语音 播报班级名和孩子姓名
                            spResult = user.getOrgClassListenName() + " " + spResult;
                        } else {//没有则 显示姓名
                            String className = "";
                            if (!TextUtils.isEmpty(user.getOrgClassAliase())) {
                                className = user.getOrgClassAliase();
                            } else if (!TextUtils.isEmpty(user.getOrgClassName())) {
                                className = user.getOrgClassName();
                            }

                            if (!TextUtils.isEmpty(className)) {
                                spResult = className + " " + spResult;
                            }
                        }
                    }


                    TtsManager.getInstance().queue.add(spResult);//播报
                    if (!TtsManager.getInstance().isSpeeking()) {
                        TtsManager.getInstance().speak(TtsManager.getInstance().queue.poll());
                    }

                    String okMoveFilePath = "";

                    // The same file name is placed under each user's own OSS folder. Every user
                    // except the last gets a copy and the last gets a move, so the source file
                    // stays available until the final user; with a parent and two children, the
                    // first two copy and the third moves.
                    if (!TextUtils.isEmpty(pic)) { //可能是不存在
                        //设备默认存储的地址
                        okMoveFilePath = ZMGFileUtil.getOkPhotoFolder(ossPhotoPath) + randomString;

                        if (d == userList.size() - 1) {//最后一个  移动到ok的文件夹

                            boolean copyOK = FileUtils.move(pic, okMoveFilePath);

                            ZmgLogUtil.d(CommenConstants.TAG_FACE, "把抓拍的图片移动到ok的目录 isoK = " + copyOK);
                            ZmgLogUtil.d(CommenConstants.TAG_FACE, "把抓拍的图片移动到ok的目录 路径 = " + okMoveFilePath);

                        } else {
                            boolean copyOK = FileUtils.copy(pic, okMoveFilePath);

                            ZmgLogUtil.d(CommenConstants.TAG_FACE, "把抓拍的图片移动到ok的目录 isoK = " + copyOK);
                            ZmgLogUtil.d(CommenConstants.TAG_FACE, "把抓拍的图片移动到ok的目录 路径 = " + okMoveFilePath);
                        }


                    }


                    String path;

                    // The record stores the OSS-style path (the folder from getOkOSSPhotoFolderStr
                    // plus the file name), not the local ok-folder path.
                    if (TextUtils.isEmpty(pic)) {//为空时 考勤成功 但是没有图片
                        path = "";
                    } else {//返回了图片 才替换图片地址
                        path = ossPhotoPath + randomString;

                    }

                    saveFaceAttendance(user, path);


                    // With several users the loop pauses two seconds after each one, the last
                    // included, so three users add six seconds before the flag below is cleared.
                    if (userList.size() > 1) {
                        Thread.sleep(2000);
                    }
                }


                // Reached only after every matched user was handled without throwing; onFail
                // clears the flag when handling throws.
                BaseApplication.getMainApp().isHandSaveNow = false;

                return null;
            }

            @Override
            public void onSuccess(Integer result) {

                ZmgLogUtil.d(CommenConstants.TAG_FACE, " 处理识别完毕 - onSuccess ");

            }

            @Override
            public void onFail(Throwable t) {
                super.onFail(t);
                // Clears the flag when anything in doInBackground throws, so a failed run does not
                // leave it set.
                BaseApplication.getMainApp().isHandSaveNow = false;
                ZmgLogUtil.d(CommenConstants.TAG_FACE, " 处理识别完毕 - onFail ");
            }
        });
    }

    /**
     * 手动 场景 处理
     *
     * @param idStr
     * @param pic
     */
    public void actionHand(String idStr, String pic) {

        // Handles a manual entry by user id on the caller's thread, including the database query
        // and the file move; start and end bracket the whole run for the timing log.
        long start = System.currentTimeMillis();

        User unique = null;

        ZmgLogUtil.d(CommenConstants.TAG_HAND_LOG, " onStart  actionHand = ");

        List<User> userList = LitePal.where("userId=?", idStr).find(User.class);

        if (userList != null && userList.size() > 0) {

            // Only the first row for this id is used.
            unique = userList.get(0);//userId查询
            String nowFormat = DateUtils.nowFormat();

            // Type 1 is blocked when isOnJob is 2, and other types pass only when studentStatus is
            // 1. Blocked users get a toast; allowed users get a HandOkEvent carrying the same
            // nowFormat that is later stored in the record.
            if (unique.getType() == 1) {//教师

                if (unique.getIsOnJob() == 2) {//已经离职的 不让插入
                    ToastUtils.showShort("该老师已离职");
                } else {
                    EventBus.getDefault().post(new HandOkEvent(idStr, nowFormat));//通知界面更新
                }
            } else {//学生

                if (unique.getStudentStatus() == 1) {//在读
                    EventBus.getDefault().post(new HandOkEvent(idStr, nowFormat));//通知界面更新
                } else {
                    ToastUtils.showShort("该学生未在读");
                }
            }



            // Repeats the eligibility check above so that only users who got a HandOkEvent are
            // saved; both conditions have to change together.
            if ((unique.getType() == 1 && unique.getIsOnJob() != 2) || (unique.getType() != 1 && unique.getStudentStatus() == 1)) {//老师没离职 或者学生在读

                if (TextUtils.isEmpty(pic)) {//为空时 考勤成功 但是没有图片
                    saveHandAttendance(unique, nowFormat, "");
                } else {
                    //获取OSS存储的路径
                    String ossPhotoPath = ZMGFileUtil.getOkOSSPhotoFolderStr(unique);
                    //抓拍图片的文件名
                    String randomString = new File(pic).getName();

                    //设备默认存储的地址
                    String okMoveFilePath = ZMGFileUtil.getOkPhotoFolder(ossPhotoPath) + randomString;

                    // The photo is moved rather than copied, so the capture path no longer exists
                    // afterwards; the record stores the OSS-style path, not okMoveFilePath.
                    boolean copyOK = FileUtils.move(pic, okMoveFilePath);

                    ZmgLogUtil.d(CommenConstants.TAG_HAND_LOG, "把抓拍的图片移动到ok的目录 isoK = " + copyOK);
                    ZmgLogUtil.d(CommenConstants.TAG_HAND_LOG, "把抓拍的图片移动到ok的目录 路径 = " + ZMGFileUtil.getFailPhotoFolder(ossPhotoPath) + randomString);


                    String path = ossPhotoPath + randomString;
                    saveHandAttendance(unique, nowFormat, path);
                }
            }


        } else {

            // An unknown id discards the captured photo before the toast.
            if (!TextUtils.isEmpty(pic)) {//存在就删除

                FileUtils.delete(pic);

            }

            ToastUtils.showShort("本地数据库查无此人");
        }

        long end = System.currentTimeMillis();

        ZmgLogUtil.d(CommenConstants.TAG_HAND_LOG, "整体处理耗费时间 = " + (end - start));
    }


    /**
     * 执行卡处理场景
     *
     * @param isFacePage 是人脸页面 否则主页手动采集
     */
    public void actionCardNum(String cardNo, String pic, boolean isFacePage) {

        // Taken on the caller's thread before the task is queued, so the logged duration includes
        // any wait for a pool thread.
        long startactionCardNum = System.currentTimeMillis();
        ZmgLogUtil.d(CommenConstants.TAG_BLUETOOTH, " onStart  isFacePage = " + isFacePage);
        ThreadUtils.executeByCached(new ThreadUtils.SimpleTask<Integer>() {
            @Override
            public Integer doInBackground() throws Throwable {


                //查询卡 是否存在
                CardUser cardUser = LitePal.where("(cpuNo=? or cardNum=?)  and status=1", cardNo, cardNo).select("userId").findFirst(CardUser.class);

                List<User> userList = new ArrayList<>();

                if (cardUser != null) {
                    //根据userID获取用户
                    userList = LitePal.where("userId=?", cardUser.getUserId()).find(User.class);
                }

                User unique = null;

                // The error branch is taken when no active card matches or the card's userId has
                // no user row.
                if (cardUser == null || userList == null || userList.size() == 0) {

                    ZmgLogUtil.d(CommenConstants.TAG_BLUETOOTH, "处理刷卡逻辑  找不到用户 = cardUser == null " + Thread.currentThread().getName());


                    String errorMsg = "该卡未授权";//默认没有就是未授权的

                    // The message comes from a second query that ignores status. More than one
                    // matching row gives the duplicate message, a single row with status 2 gives
                    // the disabled message, and anything else keeps the default; one row with
                    // status 1 whose user is missing keeps the unauthorized text.
                    List<CardUser> cardUsers = LitePal.where("cpuNo=? or cardNum=?", cardNo, cardNo).select("userId", "status").find(CardUser.class);

                    //有卡的情况
                    if (cardUsers != null && cardUsers.size() > 0) {

                        if (cardUsers.size() > 1) {//出现重复
                            errorMsg = "卡号有重复";
                        } else if (cardUsers.get(0).getStatus() == 2) {
                            errorMsg = "该卡已停用";
                        }
                    }

                    // The failure event carries the raw card number; this branch writes no
                    // attendance record and deletes the photo.
                    EventBus.getDefault().post(new ActionShowUserEvent(false, null, CommenConstants.Read_Card_Type, cardNo));//通知界面更新

                    ZmgLogUtil.d(CommenConstants.TAG_BLUETOOTH, "开始语音播报  = " + Thread.currentThread().getName());
                    TtsManager.getInstance().queue.add(errorMsg);//播报

                    if (!TtsManager.getInstance().isSpeeking()) {
                        TtsManager.getInstance().speak(TtsManager.getInstance().queue.poll());
                    }


                    if (!TextUtils.isEmpty(pic)) {
                        FileUtils.delete(pic);
                    }

                } else {//存在用户

                    //优先取有人脸的用户 没有的话取第一个
                    unique = userList.get(0);

                    // A user with a non-empty face URL is preferred; if none has one, the first
                    // row stays chosen.
                    for (User userTemp : userList) {
                        if (!TextUtils.isEmpty(userTemp.getFaceUrl())) {
                            unique = userTemp;
                            break;
                        }
                    }


                    // A teacher with isOnJob 2 or a student whose studentStatus isn't 1 gets the
                    // failure event. The message is spoken directly only when TTS is idle and is
                    // not added to the queue.
                    if (unique.getType() == 1) {//教师

                        if (unique.getIsOnJob() == 2) {//已经离职的 不让插入

                            EventBus.getDefault().post(new ActionShowUserEvent(false, null, CommenConstants.Read_Card_Type, cardNo));//通知界面更新

                            if (!TtsManager.getInstance().isSpeeking()) {
                                TtsManager.getInstance().speak("该卡未授权");
                            }

                        } else {

                            EventBus.getDefault().post(new ActionShowUserEvent(true, unique, CommenConstants.Read_Card_Type, cardNo));//通知界面更新
                        }
                    } else {//学生

                        if (unique.getStudentStatus() == 1) {//在读
                            EventBus.getDefault().post(new ActionShowUserEvent(true, unique, CommenConstants.Read_Card_Type, cardNo));//通知界面更新
                        } else {

                            EventBus.getDefault().post(new ActionShowUserEvent(false, null, CommenConstants.Read_Card_Type, cardNo));//通知界面更新

                            if (!TtsManager.getInstance().isSpeeking()) {
                                TtsManager.getInstance().speak("该卡未授权");
                            }
                        }
                    }


                    // Same eligibility test as the events above, so only users shown as successful
                    // are saved.
                    if ((unique.getType() == 1 && unique.getIsOnJob() != 2) || (unique.getType() != 1 && unique.getStudentStatus() == 1)) {


                        if (TextUtils.isEmpty(pic)) {//为空时 考勤成功 但是没有图片
                            saveCardAttendance(unique, cardNo, "");

                        } else {
                            //获取OSS存储的路径
                            String ossPhotoPath = ZMGFileUtil.getOkOSSPhotoFolderStr(unique);
                            //抓拍图片的文件名
                            String randomString = new File(pic).getName();

                            //设备默认存储的地址
                            String okMoveFilePath;

                            boolean copyOK;
                            // Both branches move the photo to the same ok-folder path, so
                            // isFacePage does not change the result here; it only appears in the
                            // start log.
                            if (isFacePage) {//在人脸页面刷卡
                                okMoveFilePath = ZMGFileUtil.getOkPhotoFolder(ossPhotoPath) + randomString;

                                copyOK = FileUtils.move(pic, okMoveFilePath);

                                ZmgLogUtil.d(CommenConstants.TAG_BLUETOOTH, "把抓拍的图片移动到ok的目录 isoK = " + copyOK);
                                ZmgLogUtil.d(CommenConstants.TAG_BLUETOOTH, "把抓拍的图片移动到ok的目录 路径 = " + ZMGFileUtil.getFailPhotoFolder(ossPhotoPath) + randomString);
                            } else {
                                okMoveFilePath = ZMGFileUtil.getOkPhotoFolder(ossPhotoPath) + randomString;
                                copyOK = FileUtils.move(pic, okMoveFilePath);

                                ZmgLogUtil.d(CommenConstants.TAG_BLUETOOTH, "把抓拍的图片移动到ok的目录 isoK = " + copyOK);
                                ZmgLogUtil.d(CommenConstants.TAG_BLUETOOTH, "把抓拍的图片移动到ok的目录 路径 = " + ZMGFileUtil.getFailPhotoFolder(ossPhotoPath) + randomString);

                            }

                            // As in the other flows, the record stores the OSS-style path built
                            // from the folder and the file name.
                            String path = ossPhotoPath + randomString;

                            saveCardAttendance(unique, cardNo, path);

                        }


                    }

                }

                long endActionCardNum = System.currentTimeMillis();
                ZmgLogUtil.d(CommenConstants.TAG_BLUETOOTH, "整体处理耗费时间 = " + (endActionCardNum - startactionCardNum));

                // onSuccess does not read the returned value.
                return -1;
            }

            @Override
            public void onSuccess(Integer result) {
                // The flag is cleared here and in onFail, so it drops however the background work
                // ends.
                BaseApplication.getMainApp().isHandSaveNow = false;

            }

            @Override
            public void onFail(Throwable t) {
                super.onFail(t);

                BaseApplication.getMainApp().isHandSaveNow = false;
                ZmgLogUtil.d(CommenConstants.TAG_BLUETOOTH, "处理出错 onFail ");

            }
        });
    }
}
