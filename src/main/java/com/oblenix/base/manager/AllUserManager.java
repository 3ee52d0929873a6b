/*
 * Fetches every user for the configured school from the server and hands the result to an
 * OnAllUserBackAction. getAllUserInfoAction reads the user type and school id from PrefsHelper and
 * issues an OkGo GET adapted to an RxJava Observable. The request runs on the io scheduler and its
 * result is observed on the Android main thread. There the body is parsed into the newer response
 * shape, its card, student and teacher lists are copied into a ResponseAllUser, and the callback
 * gets either success or fail. The class is a lazily created singleton.
 */
package com.oblenix.base.manager;

import com.oblenix.base.BaseResponse;
import com.oblenix.base.CommenConstants;
import com.oblenix.base.bean.ResponseAllUser;
import com.oblenix.base.bean.ResponseAllUserNew;
import com.oblenix.base.bean.TerminalConfig;
import com.oblenix.base.inter.OnAllUserBackAction;
import com.oblenix.base.utils.PrefsHelper;
import com.oblenix.base.utils.ZmgLogUtil;
import com.oblenix.base.utils.ZmgNetUtil;
import com.oblenix.net.okgo.OkGo;
import com.oblenix.net.okgo.convert.StringConvert;
import com.oblenix.net.okgo.model.Response;
import com.oblenix.net.okrx2.adapter.ObservableResponse;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class AllUserManager {

    /**
     * volatile is needed for the double-checked locking below, so another thread never sees a
     * reference to a half-built instance.
     */
    private volatile static AllUserManager instance;

    public static AllUserManager getInstance() {
        if (instance == null) {
            synchronized (AllUserManager.class) {
                if (instance == null) {
                    instance = new AllUserManager();
                }
            }
        }
        return instance;
    }

    /**
     * Overwritten in onSubscribe by each call, so it only ever refers to the most recent request's
     * subscription.
     */
    private Disposable disposable;

    public void getAllUserInfoAction(final OnAllUserBackAction onAllUserBackAction) {
        ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"开始获取所有用户-getAllUserInfoAction");
        // Falls back to 2 when the key has never been stored.
        int type= PrefsHelper.getInstance().getValue("key_user_type",2);
        // Must not be null, since getSchoolId is called on it in the next log line, before any
        // request is built.
        TerminalConfig terminalConfig = PrefsHelper.getInstance().getTerminalConfig();
        ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"getAllUserInfoAction - type- "+type);
        ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"getAllUserInfoAction - schoolId- "+terminalConfig.getSchoolId());
        // The string converter leaves the body raw, and adapting to an Observable means the
        // request is only sent once subscribed below.
        Observable<Response<String>> observable = OkGo.<String>get(CommenConstants.URL_BASE_1 + CommenConstants.URL_FIDALLPADUSER_NEW)
                .params("schoolId", terminalConfig.getSchoolId())
                .params("type", type)
                .converter(new StringConvert())
                .adapt(new ObservableResponse<String>());
        // Network work happens on the io scheduler, while every observer callback, and therefore
        // success and fail, runs on the main thread.
        observable.subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<Response<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(Response<String> response) {
                        ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"获取成功- "+response.body());
                        ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"开始获取所有用户 - 从服务器获取 成功 = " );
                        // The anonymous TypeToken keeps the generic type
                        // BaseResponse<ResponseAllUserNew> for parsing; a null result or null data
                        // both end in fail with a fixed message.
                        BaseResponse<ResponseAllUserNew> baseResponse = ZmgNetUtil.parseBody(response.body(),new TypeToken<BaseResponse<ResponseAllUserNew>>(){}.getType());
                        if (baseResponse == null || baseResponse.getData()==null){
                            onAllUserBackAction.fail("服务器获取数据报错");
                            ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"获取成功- 但是服务器返回空 ");
                        }else {
                            // The lists are copied across as they are, including any null list;
                            // cardList comes from getCardVoLis, and nulls are only skipped for
                            // logging.
                            ResponseAllUser allUser = new ResponseAllUser();
                            allUser.setCardList(baseResponse.getData().getCardVoLis());
                            allUser.setStudentList(baseResponse.getData().getStudentList());
                            allUser.setTeacherList(baseResponse.getData().getTeacherList());
                            if (allUser.getStudentList() != null) {
                                ZmgLogUtil.d(CommenConstants.TAG_ALL_USER, "开始获取所有用户 - 从服务器获取 allUser.getStudentList().size() = " + allUser.getStudentList().size());
                            }
                            if (allUser.getTeacherList() != null) {
                                ZmgLogUtil.d(CommenConstants.TAG_ALL_USER, "开始获取所有用户 - 从服务器获取 allUser.getTeacherList().size() = " + allUser.getTeacherList().size());
                            }
                            if (allUser.getCardList() != null) {
                                ZmgLogUtil.d(CommenConstants.TAG_ALL_USER, "开始获取所有用户 - 从服务器获取 allUser.getCardList().size() = " + allUser.getCardList().size());
                            }
                            onAllUserBackAction.success(allUser);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // e.getMessage() may itself be null, in which case fail receives null
                        // rather than the fallback text.
                        ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"开始获取所有用户 - 从服务器获取 失败" );
                        if (e!=null){
                            ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"开始获取所有用户 - 从服务器获取 失败 "+e.getMessage());
                            onAllUserBackAction.fail(e.getMessage());
                        }else {
                            onAllUserBackAction.fail("服务器获取数据报错");
                        }
                    }

                    // Nothing is done on completion, because the result has already been delivered
                    // from onNext.
                    @Override
                    public void onComplete() {

                    }
                });
    }
}
