/*
 * Turns location fixes for the selected bus into rows of a local LitePal table and sends pending
 * rows to the server. addToDB handles each fix. It accepts at most one every 20 seconds and checks
 * the terminal binding, the location switches and the chosen bus. It then saves a row with isUp 0
 * and, at most once every 30 seconds, calls upDbToServer. upDbToServer loads every row with isUp
 * 0, posts them as one JSON array and, when the reply has code 200, deletes those same rows on a
 * background thread. installCheck starts that upload without adding a fix, and lastToDb,
 * lastToServer and isHand carry state between calls on the single instance.
 */
package com.oblenix.base.manager;

import com.oblenix.base.BaseApplication;
import com.oblenix.base.BaseResponse;
import com.oblenix.base.CommenConstants;
import com.oblenix.base.bean.BusCarBean;
import com.oblenix.base.bean.TerminalConfig;
import com.oblenix.base.bean.db.LocationUpNewBean;
import com.oblenix.base.utils.DateUtils;
import com.oblenix.base.utils.DeviceIdUtil;
import com.oblenix.base.utils.PrefsHelper;
import com.oblenix.base.utils.ZmgLogUtil;
import com.oblenix.base.utils.ZmgNetUtil;
import com.oblenix.net.okgo.OkGo;
import com.oblenix.net.okgo.convert.StringConvert;
import com.oblenix.net.okgo.model.Response;
import com.oblenix.net.okrx2.adapter.ObservableResponse;
import com.blankj.utilcode.util.ThreadUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.litepal.LitePal;

public class LocationManager {
    private static volatile LocationManager instance;
    /**
     * Epoch milliseconds of the last fix that passed the 20 second gate; starting at 0 lets the
     * very first call through.
     */
    private long lastToDb = 0;
    private final long TIME_UP = 1000 * 20;
    /**
     * Gap between uploads started from addToDB; calls to upDbToServer from installCheck or the
     * switch-off path do not check it.
     */
    private final long TIME_UP_TO_SERVER = 1000 * 30;
    /**
     * Updated only when addToDB actually starts an upload, so the 30 second window counts from
     * that upload rather than from the last fix.
     */
    private long lastToServer = 0;

    /**
     * Lazy double-checked singleton; the volatile field lets threads that skip the lock see a
     * fully built object.
     */
    public static LocationManager getInstance(){
        if (instance == null){
            synchronized (LocationManager.class){
                if (instance == null){
                    instance = new LocationManager();
                }
            }
        }
        return instance;
    }


    /**
     * @功能描述: 判断时间是否在指定时间段内
     */
    public boolean isInDate(String strDateBegin, String strDateEnd) {
        // Now and both bounds are parsed with the same HH:mm:ss pattern, so they share one default
        // date and only the time of day is compared.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        String strDate;
        try {
            strDate = sdf.format(new Date());
            // An exact text match with either bound counts as inside, while the Calendar test
            // below is strict, so the range is inclusive at both ends.
            if (strDateBegin.equals(strDate) || strDateEnd.equals(strDate)) {
                return true;
            } else {
                Date now = sdf.parse(strDate);
                Date beginTime = sdf.parse(strDateBegin);
                Date endTime = sdf.parse(strDateEnd);
                Calendar date = Calendar.getInstance();
                date.setTime(now);
                Calendar begin = Calendar.getInstance();
                begin.setTime(beginTime);
                Calendar end = Calendar.getInstance();
                end.setTime(endTime);
                // Example: begin 07:00:00, end 08:30:00 and now 07:45:12 give true. A range such
                // as 22:00:00 to 06:00:00 has begin after end, so it matches only at its exact
                // bounds.
                if (date.before(end) && date.after(begin)) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (ParseException e) {
            // A bound that fails to parse is printed and the method reports the time as outside
            // the range.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Needs only binding and the location flag; unlike addToDB it ignores the chosen bus, the user
     * switch and the 30 second gate.
     */
    public void installCheck() {
        TerminalConfig terminalConfig = PrefsHelper.getInstance().getTerminalConfig();
        ZmgLogUtil.d(CommenConstants.TAG_LOCATION_UP, "installCheck 是否绑定 - " + terminalConfig.isBindFlag());
        if (!terminalConfig.isBindFlag()){
            return;
        }
        ZmgLogUtil.d(CommenConstants.TAG_LOCATION_UP, "installCheck 是否开启定位 - " + terminalConfig.isOpenLocalhost());
        if (!terminalConfig.isOpenLocalhost()){
            return;
        }
        upDbToServer();
    }

    /**
     * Set while addToDB runs its checks and cleared on every return after it is set, so an
     * overlapping call is turned away instead of writing a second row.
     */
    private boolean isHand = false;
    public void addToDB(double la, double ln) {
        if (isHand){
            return;
        }
        long nowTime = System.currentTimeMillis();
        // Example: lastToDb 100000 and now 115000 give 15000, below 20000, so the fix is dropped
        // without touching isHand; now 120000 passes.
        if (nowTime - lastToDb < TIME_UP){
            return;
        }
        isHand = true;
        ZmgLogUtil.d(CommenConstants.TAG_LOCATION_UP, "- 超过10秒了，开始判断是否收集定位信息");
        // Moved forward before the binding and bus checks, so a fix those checks reject still
        // opens a new 20 second window.
        lastToDb = nowTime;

        TerminalConfig terminalConfig = PrefsHelper.getInstance().getTerminalConfig();
        ZmgLogUtil.d(CommenConstants.TAG_LOCATION_UP, "addToDB 设备是否绑定 - " + terminalConfig.isBindFlag());
        if (!terminalConfig.isBindFlag()) {
            isHand = false;
            return;
        }
        ZmgLogUtil.d(CommenConstants.TAG_LOCATION_UP, "addToDB 设备是否开启定位 - " + terminalConfig.isOpenLocalhost());
        if (!terminalConfig.isOpenLocalhost()) {
            isHand = false;
            return;
        }


        int busId = PrefsHelper.getInstance().getValue(PrefsHelper.getInstance().key_car_beans_id, -1);
        ZmgLogUtil.d(CommenConstants.TAG_LOCATION_UP, "addToDB 设备选择的校车Id  =  " + busId);
        if (busId == -1){
            //设备还没有选择校车 - 服务中断在这里即可
            isHand = false;
            return;
        }
        // busCarBean stays null when no saved bus has the chosen id; that case is handled only
        // after the switch check, so a switched-off device still uploads.
        List<BusCarBean> busCarBeans = PrefsHelper.getInstance().getCarsByNew();
        BusCarBean busCarBean = null;

        for (BusCarBean carBean : busCarBeans) {
            if (carBean.getBusId() == busId) {
                busCarBean = carBean;
                break;
            }
        }

        boolean isOpen = PrefsHelper.getInstance().getValue(PrefsHelper.getInstance().key_car_location_switch, false);
        ZmgLogUtil.d(CommenConstants.TAG_LOCATION_UP, "addToDB 用户是否主动开启定位  =  " + isOpen);
        // This path ignores the 30 second gate and leaves lastToServer unchanged.
        if (!isOpen) {
            //用户没有主动开启定位 - 只上传本地已有的数据
            upDbToServer();
            isHand = false;
            return;
        }

        if (busCarBean == null) {
            //本地没有服务器返回的车辆列表
            ZmgLogUtil.d(CommenConstants.TAG_LOCATION_UP, "addToDB 设备选择的校车Id  =  " + busId + " 不存在服务器返回的数据中");
            isHand = false;
            return;
        }

        if (busCarBean.getBusPath() == null || busCarBean.getBusPath().size() == 0) {
            //所选校车没有线路信息
            ZmgLogUtil.d(CommenConstants.TAG_LOCATION_UP, "addToDB 设备选择的校车Id  =  " + busId + " 没有线路信息 无法判断时间");
            isHand = false;
            return;
        }

        ZmgLogUtil.d(CommenConstants.TAG_LOCATION_UP, "addToDB 一切正常  保存到数据库   ");

        // Coordinates, ids and names are stored as text; concatenating with an empty literal turns
        // a null name into the word null.
        LocationUpNewBean locationUpBean = new LocationUpNewBean();
        locationUpBean.setLatitude("" + la);
        locationUpBean.setLongitude("" + ln);
        locationUpBean.setCreateTime(DateUtils.nowFormat());
        locationUpBean.setTimeDay(DateUtils.nowDayFormat());
        // isUp 0 marks the row as pending, and upDbToServer selects on exactly this value.
        locationUpBean.setIsUp(0);
        locationUpBean.setBusId("" + busCarBean.getBusId());
        locationUpBean.setBusName("" + busCarBean.getBusName());
        locationUpBean.setDeviceNo(DeviceIdUtil.getDeviceId(BaseApplication.getMainApp()));
        locationUpBean.setDeviceName("" + terminalConfig.getName());

        ZmgLogUtil.d(CommenConstants.TAG_LOCATION_UP, "addToDB - 保存到数据库的 locationUpBean = " + new Gson().toJson(locationUpBean));

        // createTime is the match key, so a second fix whose createTime text equals an existing
        // row's updates that row instead of adding another.
        locationUpBean.saveOrUpdate("createTime=?", locationUpBean.getCreateTime());


        //每30秒做一次上传
        if (nowTime - lastToServer >= TIME_UP_TO_SERVER){
            lastToServer = nowTime;
            ZmgLogUtil.d(CommenConstants.TAG_LOCATION_UP, "addToDB - 到时间判断是否上传服务器");
            upDbToServer();
        }else {
            ZmgLogUtil.d(CommenConstants.TAG_LOCATION_UP, "addToDB - 还没到时间判断是否上传服务器");
        }
        isHand = false;
    }



    /**
     * Deletes the rows on a cached pool thread so the database work stays off the caller;
     * onSuccess only logs and the -1 result is not read.
     */
    private void deleteDb(final List<LocationUpNewBean> locationUpNewBeans){
        ThreadUtils.executeByCached(new ThreadUtils.SimpleTask<Integer>() {
            @Override
            public Integer doInBackground() throws Throwable {
                for (LocationUpNewBean locationUpNewBean : locationUpNewBeans) {
                    locationUpNewBean.delete();
                }
                return -1;
            }

            @Override
            public void onSuccess(Integer result) {
                ZmgLogUtil.d(CommenConstants.TAG_LOCATION_UP, "删除完毕-onSuccess ");
            }
        });
    }

    public void upDbToServer(){
        // The pending list is read on the calling thread and the same list object is later handed
        // to deleteDb, so rows saved while the request is in flight are not deleted and go out on
        // the next upload.
        final List<LocationUpNewBean> locationUpNewBeans = LitePal.where("isUp=?","0").find(LocationUpNewBean.class);
        if (locationUpNewBeans != null && locationUpNewBeans.size() > 0){
            ZmgLogUtil.d(CommenConstants.TAG_LOCATION_UP, "本地待上传的数据- 数量 = " + locationUpNewBeans.size());
            ZmgLogUtil.d(CommenConstants.TAG_LOCATION_UP, "本地待上传的数据- 具体JSON = " + new Gson().toJson(locationUpNewBeans));
            // The whole batch is one request; it runs on the io scheduler and its callbacks are
            // delivered on the Android main thread.
            OkGo.<String>post(CommenConstants.URL_BASE_1 + CommenConstants.URL_FINDBUSPOSITION)
                    .upJson(new Gson().toJson(locationUpNewBeans))
                    .converter(new StringConvert())
                    .adapt(new ObservableResponse<String>())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Response<String>>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(Response<String> stringResponse) {
                            ZmgLogUtil.d(CommenConstants.TAG_LOCATION_UP, "服务器返回- " + stringResponse.body());
                            BaseResponse<Boolean> baseResponse = ZmgNetUtil.parseBody(stringResponse.body(), new TypeToken<BaseResponse<Boolean>>() {
                            }.getType());
                            // Only a parsed reply with code 200 deletes rows; another code, a null
                            // parse result or onError leaves them at isUp 0, so the next call
                            // sends them again.
                            if (baseResponse != null && baseResponse.getCode() == 200){
                                ZmgLogUtil.d(CommenConstants.TAG_LOCATION_UP, "删除本地已上传的定位数据- " + locationUpNewBeans.size());
                                deleteDb(locationUpNewBeans);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (e != null) {
                                ZmgLogUtil.d(CommenConstants.TAG_LOCATION_UP, "网络请求 onError- " + e.getMessage());
                            }else {
                                ZmgLogUtil.d(CommenConstants.TAG_LOCATION_UP, "网络请求 onError- ");
                            }
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }else {
            ZmgLogUtil.d(CommenConstants.TAG_LOCATION_UP, "本地没有待上传的数据-");
        }
    }
}
