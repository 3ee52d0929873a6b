/*
 * Sets up process-wide services when the app starts and gives the rest of the program the running
 * instance plus a set of public status flags. onCreate first records the instance for getMainApp
 * and resets several flags. It then configures the HTTP client, the MMKV key-value store, LitePal
 * and crash reporting, and finally starts a background pass over the attendance database. The
 * flags are plain public fields with no locking, so any class holding the instance can read or
 * change them.
 */
package com.oblenix.base;

import android.content.pm.ApplicationInfo;
import android.os.Build;

import androidx.multidex.MultiDexApplication;

import com.oblenix.base.bean.db.AttendanceInfoBean;
import com.oblenix.base.inter.BaseGetStaute;
import com.oblenix.base.utils.DateUtils;
import com.oblenix.base.utils.ZmgLogUtil;
import com.oblenix.net.okgo.OkGo;
import com.oblenix.net.okgo.cache.CacheMode;
import com.oblenix.net.okgo.cookie.CookieJarImpl;
import com.oblenix.net.okgo.cookie.store.SPCookieStore;

import com.oblenix.net.okgo.interceptor.HttpLoggingInterceptor;
import com.blankj.utilcode.util.ThreadUtils;
import com.getkeepsafe.relinker.ReLinker;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mmkv.MMKV;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import okhttp3.OkHttpClient;

import org.litepal.LitePal;

public class BaseApplication extends MultiDexApplication {

    /**
     * Null until onCreate runs, so getMainApp returns null to any caller that runs before the
     * application object is created.
     */
    private static BaseApplication myApplication;
    //不能让外界更改的 使用get方法
    public static BaseApplication getMainApp() {
        return myApplication;
    }

    private final String TAG = "ZMG-JOE-";
    public BaseGetStaute baseGetStaute;
    public boolean needCheckSameOnew = true;
    //是否是人脸识别版本
    public boolean isFaceVersion = false;

    //人脸识别是否存活
    public boolean isFaceActive = false;
    public boolean isFaceInit = false;

    /**
     * Reset to false in onCreate along with isHandUpAtt, isFaceActive and isMainPageActive;
     * isHandAllUserNow and isFaceInit keep their false default because onCreate does not touch
     * them.
     */
    public boolean isHandSaveNow = false;
    public boolean isHandAllUserNow = false;
    public boolean isHandUpAtt = false;
    public boolean isMainPageActive = false;

    @Override
    public void onCreate() {
        super.onCreate();
        myApplication = this;
        isHandSaveNow = false;
        isHandUpAtt = false;
        isFaceActive = false;//确保
        isMainPageActive = false;//确保
        initOkGo();
        initMMKV();
        initLitePal();
        initBugly();
        // Runs last because its query needs LitePal, which is initialized just above; the work is
        // handed to a cached thread pool, so onCreate returns without waiting for it.
        checkAttDB();
    }


    // 校验，删除本地考勤数据库中非今日的已上传记录
    private void checkAttDB() {
        ThreadUtils.executeByCached(new ThreadUtils.SimpleTask<Integer>() {
            @Override
            public Integer doInBackground() throws Throwable {
                // Only uploaded records are loaded, and each one whose day string differs from
                // today's formatted date is deleted, so today's uploaded rows and every row not
                // yet uploaded stay. A record whose getWordDay returns null throws on equals,
                // which ends the pass and reports through onFail.
                List<AttendanceInfoBean>attendanceInfoBeans =  LitePal.where("isUpload=1").find(AttendanceInfoBean.class);
                ZmgLogUtil.d("数据库校验","已上传数量 1= "+attendanceInfoBeans.size());
                ZmgLogUtil.d("数据库校验","今日日期 = "+DateUtils.nowDayFormat());
                for(AttendanceInfoBean attendanceInfoBean:attendanceInfoBeans){
                    if(!attendanceInfoBean.getWordDay().equals(DateUtils.nowDayFormat())){
                        ZmgLogUtil.d("数据库校验","需要删除日期 = "+attendanceInfoBean.getWordDay());
                        attendanceInfoBean.delete();
                    }
                }
                // The result is not read anywhere; onSuccess only logs.
                return -1;
            }

            @Override
            public void onSuccess(Integer result) {
                ZmgLogUtil.d("数据库校验","onSuccess = ");
            }

            @Override
            public void onFail(Throwable t) {
                super.onFail(t);
                ZmgLogUtil.d("数据库校验","onFail = ");
                if(t!=null){
                    ZmgLogUtil.d("数据库校验","onFail = "+t.getMessage());
                }
            }
        });



    }

    private void initBugly() {
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    private void initLitePal() {
        LitePal.initialize(this);
    }

    private void initOkGo() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpLoggingInterceptor loggingInterceptor =new HttpLoggingInterceptor(TAG);
        // Bodies carry tokens and personal data, so they are logged only in debuggable builds.
        loggingInterceptor.setPrintLevel((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        loggingInterceptor.setColorLevel(Level.INFO);
        builder.addInterceptor(loggingInterceptor);
        // Read, write and connect each time out after 15000 ms, that is 15 seconds.
        builder.readTimeout(15000L, TimeUnit.MILLISECONDS);
        builder.writeTimeout(15000L, TimeUnit.MILLISECONDS);
        builder.connectTimeout(15000L, TimeUnit.MILLISECONDS);

        // Cookies from responses are kept in an SPCookieStore built on this application context
        // and sent on later requests.
        builder.cookieJar(new CookieJarImpl(new SPCookieStore(this)));

        OkGo.getInstance().init(this)         // 必须调用初始化
                .setOkHttpClient(builder.build())
                .setCacheMode(CacheMode.NO_CACHE)               // 全局统一缓存模式
                .setCacheTime(-1)            // 全局统一缓存时间
                .setRetryCount(3);                              // 全局统一超时重连次数
    }

    private void initMMKV() {
        // Only this branch gives MMKV an explicit root (the files directory plus /mmkv) and a
        // loader that goes through ReLinker; every other version uses MMKV's default
        // initialization.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {//4.4 通过 ReLinker 加载 so
            MMKV.initialize(getFilesDir().getAbsolutePath() + "/mmkv", libName -> ReLinker.loadLibrary(BaseApplication.this, libName));
        }else{
            MMKV.initialize(BaseApplication.this);
        }
    }

}
