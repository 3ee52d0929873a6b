/*
 * Posts a batch of attendance records to the server and reports the result to a callback. upAtt
 * turns the whole list into one JSON array and sends it on the io scheduler. The reply is handled
 * on the Android main thread. A reply that parses with code 200 calls success with the same list
 * that was sent, so the caller knows which records were accepted. Any other code, a null parse
 * result or a network error calls fail, and nothing is retried or stored here.
 */
package com.oblenix.base.manager;

import com.oblenix.base.BaseResponse;
import com.oblenix.base.CommenConstants;
import com.oblenix.base.bean.db.AttendanceInfoBean;
import com.oblenix.base.inter.OnUpBackAction;
import com.oblenix.base.utils.ZmgLogUtil;
import com.oblenix.base.utils.ZmgNetUtil;
import com.oblenix.net.okgo.OkGo;
import com.oblenix.net.okgo.convert.StringConvert;
import com.oblenix.net.okgo.model.Response;
import com.oblenix.net.okrx2.adapter.ObservableResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class UpAttendanceManager {
    private static volatile UpAttendanceManager instance;
    /**
     * Holds only the subscription of the latest upAtt call; a new call replaces the earlier one
     * without disposing it.
     */
    private Disposable disposable;


    public static UpAttendanceManager getInstance(){
        if (instance == null){
            synchronized (UpAttendanceManager.class){
                if (instance == null){
                    instance = new UpAttendanceManager();
                }
            }
        }
        return instance;
    }

    public void upAtt(final List<AttendanceInfoBean> attendanceInfoBeans, final OnUpBackAction onUpBackAction){
        ZmgLogUtil.d(CommenConstants.TAG_TIMER_UP_ATT, " upAtt "+ new Gson().toJson(attendanceInfoBeans));
        OkGo.<String>post(CommenConstants.URL_BASE_1 + CommenConstants.URL_SEND_STUDENT_ATTENDANCE)
                .upJson(new Gson().toJson(attendanceInfoBeans))
                .converter(new StringConvert())
                .adapt(new ObservableResponse<String>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(Response<String> stringResponse) {
                        ZmgLogUtil.d(CommenConstants.TAG_TIMER_UP_ATT, "服务器返回- " + stringResponse.body());
                        BaseResponse<Boolean> baseResponse = ZmgNetUtil.parseBody(stringResponse.body(), new TypeToken<BaseResponse<Boolean>>() {
                        }.getType());
                        // Example: code 200 calls success with attendanceInfoBeans, while code 500
                        // calls fail with the same text a network error produces, so the caller
                        // cannot tell them apart.
                        if (baseResponse != null && baseResponse.getCode() == 200){
                            onUpBackAction.success(attendanceInfoBeans);
                        }else {
                            onUpBackAction.fail("上传失败");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The exception is not passed on; fail always gets the same fixed message.
                        onUpBackAction.fail("上传失败");
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

}
