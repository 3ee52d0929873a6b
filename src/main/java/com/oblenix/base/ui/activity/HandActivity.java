/*
 * Lists the students of a school bus route, grouped by station, with today's latest clock-in time
 * for each, and lets the operator clock a student in by hand, with an optional camera snapshot.
 * initData takes the route list cached in preferences, or fetches it through initCarLines.
 * handCarLines picks the saved or first route, and findBusStations then fetches that route's
 * stations. initStudents fills in times from the local LitePal attendance table on an io thread
 * and builds the list with a header for switching routes. A student's hand button opens a confirm
 * dialog that takes over the shared camera view; confirming runs takePic and then handPic, which
 * passes the student id to OssAndAttendanceManager. A HandOkEvent arriving over EventBus stamps
 * the matching student's time in the list.
 */
package com.oblenix.base.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.oblenix.base.BaseActivity;
import com.oblenix.base.BaseApplication;
import com.oblenix.base.BaseListResponse;
import com.oblenix.base.BaseResponse;
import com.oblenix.base.CommenConstants;
import com.oblenix.base.R;
import com.oblenix.base.bean.BusStudent;
import com.oblenix.base.bean.CarLineBean;
import com.oblenix.base.bean.StudentParentTelBean;
import com.oblenix.base.bean.TerminalBusStudentVos;
import com.oblenix.base.bean.TerminalBusStudentVosParent;
import com.oblenix.base.bean.TerminalConfig;
import com.oblenix.base.bean.db.AttendanceInfoBean;
import com.oblenix.base.bean.event.HandOkEvent;
import com.oblenix.base.inter.OnCarSelectBack;
import com.oblenix.base.inter.OnMultiClickListener;
import com.oblenix.base.manager.OssAndAttendanceManager;
import com.oblenix.base.ui.view.HeaderView;
import com.oblenix.base.ui.view.cardcamera.CameraInterface;
import com.oblenix.base.ui.view.cardcamera.CameraView;
import com.oblenix.base.ui.view.dlg.CarLineSelectDialog;
import com.oblenix.base.ui.view.dlg.CustomComfirmDialog;
import com.oblenix.base.utils.DateUtils;
import com.oblenix.base.utils.PrefsHelper;
import com.oblenix.base.utils.TimeUtils;
import com.oblenix.base.utils.ZMGFileUtil;
import com.oblenix.base.utils.ZmgLogUtil;
import com.oblenix.base.utils.ZmgNetUtil;
import com.oblenix.net.okgo.OkGo;
import com.oblenix.net.okgo.convert.StringConvert;
import com.oblenix.net.okrx2.adapter.ObservableResponse;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.github.nukc.stateview.StateView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

/**
 * Route and student state lives in fields shared by the network callbacks and the adapter click
 * handlers, and every UI update runs on the main thread.
 */
public class HandActivity extends BaseActivity {

    /**
     * Both header views are inflated again each time initStudents shows a station list, so these
     * always point at the header of the current adapter.
     */
    private TextView tv_line, tv_time;

    /**
     * Holds the route picked in the header dialog until its students load. initStudents copies it
     * into currentCarLineBean only after a non-empty result with isInit false, so a failed or
     * empty switch keeps the old route.
     */
    private CarLineBean tempSelectCarLineBean;
    private FrameLayout fl_parent;

    /**
     * Replaced by the list stored in preferences in initData and initCarLines. The route dialog
     * receives this list for its choices.
     */
    List<CarLineBean> carLineBeans = new ArrayList<>();
    /**
     * Route whose students are shown. handCarLines sets it on the first load, and initStudents
     * updates it after a switch and saves its pathId under key_car_line_id.
     */
    private CarLineBean currentCarLineBean;

    /**
     * Recreated on every successful student load. onMainHandOkEvent walks its data to find the
     * student to update.
     */
    StudentAdapter studentAdapter;
    /**
     * Student whose hand button was tapped last. handPic reads its id, so it must be set before
     * takePic runs.
     */
    private BusStudent currentBusStudent;

    /**
     * Most recent confirm dialog. The snapshot callbacks in takePic dismiss it, and that dismissal
     * also moves cameraView back into fl_parent.
     */
    CustomComfirmDialog customComfirmDialog;
    /**
     * One camera preview moved between fl_parent and the confirm dialog. A View can have only one
     * parent, so it is removed from one before it is added to the other.
     */
    private CameraView cameraView;
    RecyclerView list_view;
    private static int CAMERA_PATH = 2;
    /**
     * Read from preference key_hand_tack and true when the key was never set. When false, no
     * snapshot is taken and handPic gets an empty path.
     */
    boolean isOpenHandTack;
    File newFile;

    private HeaderView commen_heder;


    private LinearLayout ll_parent;
    private StateView mStateView;
    private LinearLayout ll_error;
    /**
     * Set in initData from TerminalConfig.isOpenManualReport; MyAdapter reads it on every bind to
     * show or hide the hand button.
     */
    boolean showHandBtn = false;

    /**
     * Runs on the main thread and relies on studentAdapter having been built by initStudents. It
     * searches the stations in order for the first BusStudent whose id equals the event's user id
     * and sets that student's time in HH:mm form. The success toast shows even when no student
     * matches.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainHandOkEvent(HandOkEvent handOkEvent) {

        ZmgLogUtil.d(CommenConstants.TAG_HAND_LOG, " HandOkEvent  收到消息 = ");

        // Events that arrive while the activity is finishing are dropped, so the list and toasts
        // are not touched on a closing screen.
        if (this.isFinishing()) {
            return;
        }
        if (handOkEvent != null) {


            for (TerminalBusStudentVos terminalBusStudentVos : studentAdapter.getData()) {
                // The inner break only leaves the student loop. This flag lets the station loop
                // stop as well once a match is found.
                boolean isHas = false;
                for (BusStudent busStudent : terminalBusStudentVos.getBusStudent()) {
                    if (busStudent.getStudentId().equals(handOkEvent.getUserId())) {
                        isHas = true;
                        ZmgLogUtil.d(CommenConstants.TAG_HAND_LOG, " isHas  找到人了 = ");
                        busStudent.setTime(DateUtils.StringToDateToHHmm(handOkEvent.getTime()));
                        break;
                    }
                }
                if (isHas) {
                    break;
                }
            }
            // Rebinding every station makes convert build a fresh MyAdapter, which reads the
            // updated time from the same BusStudent object.
            studentAdapter.notifyDataSetChanged();
            ToastUtils.showShort("打卡成功");

        }
    }


    /**
     * Consumes every key event from an input device whose name contains "Bluetooth" by returning
     * true, so neither the activity nor its views receive it. For example, a device named
     * "Bluetooth Keyboard" is swallowed, while events with no device or from other devices go
     * through the normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getDevice() != null && event.getDevice().getName() != null && event.getDevice().getName().contains("Bluetooth")) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void initView() {

        // Read once per initView, so a changed preference takes effect the next time the screen is
        // created.
        isOpenHandTack = PrefsHelper.getInstance().getValue("key_hand_tack", true);
        cameraView = findViewById(R.id.cameraView);
        list_view = findViewById(R.id.list_view);
        fl_parent = findViewById(R.id.fl_parent);
        ll_error = findViewById(R.id.ll_error);


        commen_heder = findViewById(R.id.commen_heder);
        // The header's action closes the screen.
        commen_heder.setOnHeaderAction(() -> {
            finish();

        });


        ll_parent = findViewById(R.id.ll_parent);

    }

    @Override
    protected void initData() {
        // Without a connection only the error layout is shown. Loading, adapter setup and EventBus
        // registration are all skipped, so no HandOkEvent is handled in that case.
        if (!NetworkUtils.isConnected()) {
            ll_error.setVisibility(View.VISIBLE);
            return;
        }

        // A missing terminal config counts as manual clock-in disabled.
        if (PrefsHelper.getInstance().getTerminalConfig() != null && PrefsHelper.getInstance().getTerminalConfig().isOpenManualReport()) {
            showHandBtn = true;
        } else {
            showHandBtn = false;
        }
        carLineBeans.clear();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        list_view.setLayoutManager(layoutManager);


        // A null list from preferences means routes were never fetched, so they are requested from
        // the server. A stored empty list goes to handCarLines, which reports that there are no
        // routes.
        carLineBeans = PrefsHelper.getInstance().getCarLines();
        showLoading();
        // EventBus refuses to register the same subscriber twice, so any earlier registration is
        // cleared first to keep repeated initData calls safe.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        EventBus.getDefault().register(this);
        if (carLineBeans != null) {
            ZmgLogUtil.d(CommenConstants.TAG_HAND_LOG, "本地-carLineBeans " + carLineBeans.size());
            ZmgLogUtil.d(CommenConstants.TAG_HAND_LOG, "本地-carLineBeans " + new Gson().toJson(carLineBeans));
            handCarLines();
        } else {
            initCarLines();
        }

    }

    @Override
    protected void onDestroy() {
        // Unregistering here stops the bus from holding the destroyed activity and delivering
        // events to it.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Picks the route to show and starts the student load. It needs a non-empty carLineBeans; an
     * empty or null list ends with a toast and the spinner hidden.
     */
    private void handCarLines() {
        if (carLineBeans == null || carLineBeans.size() == 0) {

            ToastUtils.showShort("无线路信息");
            dismissLoading();
            return;
        }


        // -1 means no route was ever saved. If a saved id is no longer in the list and no route
        // has been chosen yet, the first route is used. For example, with saved id 7 and routes 3
        // and 5, route 3 is shown.
        int currentLineId = PrefsHelper.getInstance().getValue("key_car_line_id", -1);
        if (currentLineId != -1) {
            for (CarLineBean carLineBean : carLineBeans) {
                if (carLineBean.getPathId() == currentLineId) {
                    currentCarLineBean = carLineBean;
                    break;
                }
            }
            if (currentCarLineBean == null) {
                currentCarLineBean = carLineBeans.get(0);
            }
        } else {
            currentCarLineBean = carLineBeans.get(0);
        }
        // isInit is true, so initStudents keeps this route and does not rewrite the saved id.
        findBusStations(currentCarLineBean.getPathId(), true);
    }

    /**
     * Requests the stations and students of one route. The call runs on an io thread and results
     * come back on the main thread. Only a parsed response with code 200 reaches initStudents; any
     * other response, and onError, hides the spinner and shows a failure toast. isInit is false
     * when the call comes from the route-switch dialog, and initStudents uses it to decide whether
     * to commit tempSelectCarLineBean.
     */
    public void findBusStations(int busPathId, boolean isInit) {
        OkGo.<String>get(CommenConstants.URL_BASE_1 + CommenConstants.URL_FINDBUSSTATIONS)
                .params("busPathId", busPathId)
                .converter(new StringConvert())
                .adapt(new ObservableResponse<String>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<com.oblenix.net.okgo.model.Response<String>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(com.oblenix.net.okgo.model.Response<String> stringResponse) {

                ZmgLogUtil.d(CommenConstants.TAG_ALL_USER, "获取成功- " + stringResponse.body());
                BaseResponse<TerminalBusStudentVosParent> baseResponse = ZmgNetUtil.parseBody(stringResponse.body(),
                        new TypeToken<BaseResponse<TerminalBusStudentVosParent>>() {
                        }.getType());

                if (baseResponse != null && baseResponse.getCode() == 200) {
                    initStudents(baseResponse.getData(), isInit);
                } else {
                    dismissLoading();
                    ToastUtils.showShort("获取路学生失败");
                }

            }

            @Override
            public void onError(Throwable e) {
                dismissLoading();
                ToastUtils.showShort("获取路学生失败");
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Expects a non-null data object, since its station list is read right away. With a null or
     * empty station list, it only clears the rows of any existing adapter and leaves the header
     * and current route unchanged.
     */
    private void initStudents(TerminalBusStudentVosParent data, boolean isInit) {

        if (data.getTerminalBusStudentVos() != null && data.getTerminalBusStudentVos().size() != 0) {


            // The LitePal queries run on an io thread and the view work on the main thread. The
            // emitted object is the same one that was passed in, now with times filled in.
            Observable.create(new ObservableOnSubscribe<TerminalBusStudentVosParent>() {
                @Override
                public void subscribe(@NonNull ObservableEmitter<TerminalBusStudentVosParent> emitter) throws Exception {

                    // Loading the whole table only serves as a gate: with no attendance rows at
                    // all, the per-student queries are skipped.
                    List<AttendanceInfoBean> infoBeans = LitePal.findAll(AttendanceInfoBean.class);
                    if (infoBeans != null && infoBeans.size() > 0) {
                        String wordDay = DateUtils.nowDayFormat();
                        for (TerminalBusStudentVos terminalBusStudentVos : data.getTerminalBusStudentVos()) {
                            for (BusStudent busStudent : terminalBusStudentVos.getBusStudent()) {

                                // Matches one student and today's wordDay, sorted newest
                                // clock_time first, so element 0 is the latest clock-in. For
                                // example, records at 07:10 and 16:40 today put 16:40 in the row.
                                List<AttendanceInfoBean> attendanceInfoBeans = LitePal.where("member_id=? and wordDay=?", busStudent.getStudentId(), wordDay).order("clock_time desc").find(AttendanceInfoBean.class);
                                if (attendanceInfoBeans != null && attendanceInfoBeans.size() > 0) {
                                    ZmgLogUtil.d(CommenConstants.TAG_HAND_LOG, "本地-查询到打卡信息 数量 = " + attendanceInfoBeans.size());

                                    String clockTime = attendanceInfoBeans.get(0).getClock_time();
                                    ZmgLogUtil.d(CommenConstants.TAG_HAND_LOG, "本地-查询到打卡信息 ClockTime = " + clockTime);
                                    ZmgLogUtil.d(CommenConstants.TAG_HAND_LOG, "本地-查询到打卡信息 时间 = " + DateUtils.StringToDateToHHmm(clockTime));

                                    busStudent.setTime(DateUtils.StringToDateToHHmm(clockTime));
                                }
                            }
                        }
                    }
                    emitter.onNext(data);
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<TerminalBusStudentVosParent>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(TerminalBusStudentVosParent terminalBusStudentVosParent) {
                            // A new adapter replaces the old one on list_view each time, so old
                            // headers and rows are not carried over.
                            studentAdapter = new HandActivity.StudentAdapter(R.layout.lay_hand_item_test, terminalBusStudentVosParent.getTerminalBusStudentVos());

                            View headView = LayoutInflater.from(HandActivity.this).inflate(R.layout.lay_hand_header, null);

                            tv_line = headView.findViewById(R.id.tv_line);
                            tv_line.setOnClickListener(new OnMultiClickListener() {
                                @Override
                                public void onMultiClick(View v) {
                                    // The dialog opens with the current route preselected.
                                    // Choosing a route only records it and reloads, and the switch
                                    // is committed later in initStudents.
                                    new CarLineSelectDialog(HandActivity.this, carLineBeans, currentCarLineBean.getPathId()).setOnCarSelectBack(new OnCarSelectBack() {
                                        @Override
                                        public void onSelect(CarLineBean carLineBean) {
                                            tempSelectCarLineBean = carLineBean;
                                            showLoading();
                                            findBusStations(carLineBean.getPathId(), false);
                                        }
                                    }).show();
                                }
                            });
                            // The switch is committed and persisted only here, after the new
                            // route's students loaded, so handCarLines restores it on the next
                            // visit.
                            if (!isInit) {
                                currentCarLineBean = tempSelectCarLineBean;
                                PrefsHelper.getInstance().putValue("key_car_line_id", currentCarLineBean.getPathId());
                            }
                            tv_time = headView.findViewById(R.id.tv_time);

                            tv_line.setText("" + currentCarLineBean.getPathName());
                            // Start and end times of the current route are formatted by TimeUtils
                            // for the header.
                            tv_time.setText("行驶时间: " + TimeUtils.getHHMMHandTime(currentCarLineBean.getStartTime()) + " - " +
                                    TimeUtils.getHHMMHandTime(currentCarLineBean.getEndTime()));

                            // The header is attached before the adapter is set on the list, so it
                            // appears on the first layout pass.
                            studentAdapter.addHeaderView(headView);
                            list_view.setAdapter(studentAdapter);
                            dismissLoading();
                        }

                        @Override
                        public void onError(Throwable e) {
                            dismissLoading();
                            ToastUtils.showShort("处理本地数据库报错");
                        }

                        @Override
                        public void onComplete() {

                        }
                    });

        } else {
            dismissLoading();
            ToastUtils.showShort("线路学生信息为空");
            if (studentAdapter != null) {
                studentAdapter.getData().clear();
                studentAdapter.notifyDataSetChanged();
            }
        }


    }

    /**
     * Needs a stored TerminalConfig, whose schoolId selects the routes. On code 200 the list is
     * saved to preferences and read back, so carLineBeans holds the same list that initData would
     * find next time. Then handCarLines continues the load chain. Any other response, and onError,
     * ends with a failure toast and the spinner hidden.
     */
    private void initCarLines() {
        TerminalConfig terminalConfig = PrefsHelper.getInstance().getTerminalConfig();


        ZmgLogUtil.d(CommenConstants.TAG_CAR_LINES, "initCarLines - ");
        ZmgLogUtil.d(CommenConstants.TAG_CAR_LINES, "initCarLines - schoolId- " + terminalConfig.getSchoolId());

        OkGo.<String>get(CommenConstants.URL_BASE_1 + CommenConstants.URL_TERMINALBUSPATH)
                .params("schoolId", terminalConfig.getSchoolId())
                .converter(new StringConvert())
                .adapt(new ObservableResponse<String>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<com.oblenix.net.okgo.model.Response<String>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(com.oblenix.net.okgo.model.Response<String> stringResponse) {

                ZmgLogUtil.d(CommenConstants.TAG_CAR_LINES, "获取成功- " + stringResponse.body());
                BaseListResponse<List<CarLineBean>> response = ZmgNetUtil.parseBody(stringResponse.body(),
                        new TypeToken<BaseListResponse<List<CarLineBean>>>() {
                        }.getType());

                if (response != null && response.getCode() == 200) {
                    PrefsHelper.getInstance().setCarLines(response.getList());
                    carLineBeans = PrefsHelper.getInstance().getCarLines();
                    handCarLines();
                } else {
                    dismissLoading();
                    ToastUtils.showShort("获取线路失败");
                }
            }

            @Override
            public void onError(Throwable e) {
                dismissLoading();
                ToastUtils.showShort("获取线路失败");
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_hand;
    }


    /**
     * Fetches the parent contacts of one student when its phone area is tapped. The spinner is
     * hidden before the result is checked, so every success path clears it. A non-empty list opens
     * the contact sheet; an empty list or a failed request only shows a toast.
     */
    private void getParenInfo(BusStudent busStudent) {
        showLoading();
        OkGo.<String>get(CommenConstants.URL_BASE_1 + CommenConstants.URL_FINDPARENTS)
                .params("studentId", busStudent.getStudentId())
                .converter(new StringConvert())
                .adapt(new ObservableResponse<String>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<com.oblenix.net.okgo.model.Response<String>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(com.oblenix.net.okgo.model.Response<String> stringResponse) {

                ZmgLogUtil.d(CommenConstants.TAG_ALL_USER, "获取成功- " + stringResponse.body());
                BaseListResponse<List<StudentParentTelBean>> response = ZmgNetUtil.parseBody(stringResponse.body(),
                        new TypeToken<BaseListResponse<List<StudentParentTelBean>>>() {
                        }.getType());
                dismissLoading();

                if (response != null && response.getCode() == 200) {
                    if (response.getList() != null && response.getList().size() > 0) {
                        showParentDialog(response.getList());
                    } else {
                        ToastUtils.showShort("当前学生无联系人");
                    }


                } else {
                    ToastUtils.showShort("获取联系人失败");
                }
            }

            @Override
            public void onError(Throwable e) {
                dismissLoading();
                ToastUtils.showShort("获取联系人失败");
            }

            @Override
            public void onComplete() {

            }
        });
    }


    /**
     * Shows the contacts as a list in a bottom-anchored dialog that closes when touched outside.
     */
    private void showParentDialog(List<StudentParentTelBean> studentParentTelBeans) {
        Dialog dialog = new Dialog(this, R.style.BottomDialog);
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_content_normal, null);
        RecyclerView list_view = contentView.findViewById(R.id.list_parent_view);


        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        list_view.setLayoutManager(layoutManager);
        list_view.setAdapter(new HomeParentAdapter(R.layout.list_hand_student_parent_item, studentParentTelBeans));
        dialog.setContentView(contentView);

        //可以用以下方式改变布局属性，从而达到控制dialog大小等目的
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        // contentView gets layout params only once setContentView has attached it to the dialog,
        // so this resize must come after that call. The width is set to the full screen width in
        // pixels.
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;// 设置宽度
        contentView.setLayoutParams(layoutParams);

        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }


    /**
     * With snapshots off it calls handPic with an empty path at once. Otherwise a background task
     * takes the latest NV21 preview frame from CameraInterface at the camera's preview size and
     * writes it to a new file as JPEG at quality 50. It then decodes that file, rotates it 90
     * degrees and overwrites the same file, so a 640x480 frame ends as a 480x640 photo. On success
     * the path goes to handPic. On failure the partial file is deleted and handPic still runs with
     * an empty path, so a camera error never blocks the manual clock-in.
     */
    private void takePic() {

        ZmgLogUtil.d(CommenConstants.TAG_HAND_LOG, "开始抓拍 = ");
        ZmgLogUtil.d(CommenConstants.TAG_HAND_LOG, "isOpenHandTack = " + isOpenHandTack);
        if (!isOpenHandTack) {
            handPic("");
        } else {
            long start = System.currentTimeMillis();
            // The file lives under the snapshot root, with a name built by ZMGFileUtil.
            File newFile = new File(ZMGFileUtil.getTackPicRoot() + File.separator + ZMGFileUtil.getOkOrFailFileName());


            ThreadUtils.executeByCached(new ThreadUtils.SimpleTask<String>() {


                @Override
                public String doInBackground() throws Throwable {

                    Camera camera = CameraInterface.getInstance(BaseApplication.getMainApp()).getmCamera();
                    int previewWidth = camera.getParameters().getPreviewSize().width;
                    int previewHeight = camera.getParameters().getPreviewSize().height;
                    ZmgLogUtil.d(CommenConstants.TAG_HAND_LOG, " 抓拍  wwwww = " + previewWidth);
                    ZmgLogUtil.d(CommenConstants.TAG_HAND_LOG, " 抓拍  hhhhh = " + previewHeight);
                    YuvImage image = new YuvImage(CameraInterface.getInstance(BaseApplication.getMainApp()).getNv21Take(), ImageFormat.NV21, previewWidth, previewHeight, null);
                    FileOutputStream outputStream = new FileOutputStream(newFile);
                    // The Rect covers the whole frame, so nothing is cropped.
                    image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 50, outputStream);
                    outputStream.close();
                    Bitmap bitmap = BitmapFactory.decodeFile(newFile.getAbsolutePath());
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    Bitmap mCurrentBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                    FileOutputStream fileOutputStream = new FileOutputStream(newFile);
                    mCurrentBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream);
                    fileOutputStream.close();
                    mCurrentBitmap.recycle();


                    ZmgLogUtil.d(CommenConstants.TAG_HAND_LOG, " 抓拍花费时间  " + (System.currentTimeMillis() - start));
                    return newFile.getAbsolutePath();
                }

                @Override
                public void onSuccess(String result) {
                    // Dismissing first triggers the dialog's dismiss listener, which returns
                    // cameraView to fl_parent before the clock-in is sent.
                    customComfirmDialog.dismiss();
                    handPic(result);
                }

                @Override
                public void onFail(Throwable t) {
                    super.onFail(t);
                    customComfirmDialog.dismiss();
                    ZmgLogUtil.d(CommenConstants.TAG_HAND_LOG, " 抓拍失败  ");
                    if (t != null) {
                        ZmgLogUtil.d(CommenConstants.TAG_HAND_LOG, " 抓拍失败  " + t.getMessage());
                    }
                    // Only a file that was actually created is deleted.
                    if (!TextUtils.isEmpty(newFile.getAbsolutePath()) && newFile.exists()) {
                        FileUtils.delete(newFile);
                    }
                    handPic("");
                }
            });
        }

    }

    /**
     * Sends the clock-in for currentBusStudent. An empty path means no photo was taken.
     */
    private void handPic(String path) {
        OssAndAttendanceManager.getInstance().actionHand(currentBusStudent.getStudentId(), path);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


    }

    /**
     * Binds one parent contact per row. The label depends on isDefault, a missing name gets a
     * placeholder text, and tapping the row opens the dialer.
     */
    public class HomeParentAdapter extends BaseQuickAdapter<StudentParentTelBean, BaseViewHolder> {

        public HomeParentAdapter(int layoutResId, @Nullable List<StudentParentTelBean> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, StudentParentTelBean item) {

            TextView tv_default = helper.findView(R.id.tv_contact);
            LinearLayout ll_tel = helper.findView(R.id.ll_contact);
            if (item.isDefault()) {
                tv_default.setVisibility(View.VISIBLE);
                helper.setText(R.id.tv_contact, "第一联系人");
            } else {
                helper.setText(R.id.tv_contact, "其他联系人");
                tv_default.setVisibility(View.VISIBLE);
            }


            if (TextUtils.isEmpty(item.getParentName())) {
                helper.setText(R.id.tv_name, "无名称");
            } else {
                helper.setText(R.id.tv_name, "" + item.getParentName());
            }


            helper.setText(R.id.tv_tel, "" + item.getParentPhone());

            ll_tel.setOnClickListener(new OnMultiClickListener() {
                @Override
                public void onMultiClick(View v) {
                    if (TextUtils.isEmpty(item.getParentPhone())) {
                        ToastUtils.showShort("当前联系人电话为空");
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.DIAL");
                        // ACTION_DIAL with a tel: URI only fills in the number in the dialer, so
                        // the user still places the call.
                        intent.setData(Uri.parse("tel:" + item.getParentPhone()));
                        startActivity(intent);
                    }
                }
            });
        }


    }


    /**
     * One row per station, each with a ListView of its students. A new MyAdapter is built on every
     * bind, so refreshing this adapter re-reads the students' times.
     */
    public class StudentAdapter extends BaseQuickAdapter<TerminalBusStudentVos, BaseViewHolder> {

        public StudentAdapter(int layoutResId, @Nullable List<TerminalBusStudentVos> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, TerminalBusStudentVos item) {

            helper.setText(R.id.tv_location_name, "" + item.getStationName());

            ListView list_student = helper.findView(R.id.student_list);
            list_student.setAdapter(new HandActivity.MyAdapter(item.getBusStudent()));
        }


    }

    /**
     * Student rows inside one station. It keeps the station's own BusStudent list, so time changes
     * made on those objects show on the next getView.
     */
    public class MyAdapter extends BaseAdapter {

        private List<BusStudent> list = new ArrayList<>();

        public MyAdapter(List<BusStudent> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView carries its ViewHolder as its tag, so the findViewById
            // lookups run only when a view is first inflated.
            ViewHolder tag = null;
            if (convertView == null) {
                tag = new ViewHolder();
                convertView = LayoutInflater.from(HandActivity.this).inflate(R.layout.list_hand_student_item, null);
                tag.tv_student_time = (TextView) convertView.findViewById(R.id.tv_student_time);
                tag.tv_student_name = (TextView) convertView.findViewById(R.id.tv_student_name);
                tag.tv_student_class = (TextView) convertView.findViewById(R.id.tv_student_class);
                tag.tv_hand_card = (TextView) convertView.findViewById(R.id.tv_hand_card);
                tag.iv_tel = (ImageView) convertView.findViewById(R.id.iv_tel);

                tag.iv_logo = (ImageView) convertView.findViewById(R.id.iv_logo);

                tag.rl_student_parent = (RelativeLayout) convertView.findViewById(R.id.rl_student_parent);
                tag.ll_tel = convertView.findViewById(R.id.ll_tel);

                convertView.setTag(tag);
            } else {
                tag = (ViewHolder) convertView.getTag();
            }


            tag.tv_student_name.setText("" + list.get(position).getStudentName());
            // The alias comes first, then the class name, otherwise the text is blank. Setting the
            // blank text keeps a recycled row from showing the previous student's class.
            if (!TextUtils.isEmpty(list.get(position).getAliase())) {
                tag.tv_student_class.setText("" + list.get(position).getAliase());
            } else {
                if (!TextUtils.isEmpty(list.get(position).getClassName())) {
                    tag.tv_student_class.setText("" + list.get(position).getClassName());
                } else {
                    tag.tv_student_class.setText("");
                }
            }

            // "--" marks a student with no clock-in today.
            if (TextUtils.isEmpty(list.get(position).getTime())) {
                tag.tv_student_time.setText("--");
            } else {
                tag.tv_student_time.setText("" + list.get(position).getTime());
            }


            // The URL gets an OSS image style parameter, so a thumbnail is loaded. Both branches
            // crop to a circle, and the default drawable replaces any stale avatar in a recycled
            // row.
            if (!TextUtils.isEmpty(list.get(position).getFaceUrl())) {
                RequestOptions options = RequestOptions.circleCropTransform();
                Glide.with(BaseApplication.getMainApp()).load(list.get(position).getFaceUrl() + "?x-oss-process=style/thumbnail").dontAnimate().apply(options).into(tag.iv_logo);
            } else {
                RequestOptions options = RequestOptions.circleCropTransform();
                Glide.with(BaseApplication.getMainApp()).load(R.mipmap.hand_def_user).dontAnimate().apply(options).into(tag.iv_logo);
            }


            // Listeners are set again on every bind, so they use the row's current position and
            // not that of the view's earlier student.
            tag.iv_logo.setOnClickListener(new OnMultiClickListener() {
                @Override
                public void onMultiClick(View v) {


                    // Only a student with a face URL opens the full-size image screen, which gets
                    // the URL in the faceUrl extra.
                    if (TextUtils.isEmpty(list.get(position).getFaceUrl())) {
                        ToastUtils.showShort("用户头像为空");
                    } else {
                        Intent intent = new Intent(HandActivity.this, BigImgActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("faceUrl", "" + list.get(position).getFaceUrl());
                        intent.putExtras(bundle);
                        ActivityUtils.startActivity(intent);
                    }
                }
            });

            // Looks up and shows the parents of this row's student.
            tag.ll_tel.setOnClickListener(v -> getParenInfo(list.get(position)));


            // The button is hidden with GONE rather than INVISIBLE, so it takes no space when
            // manual clock-in is off.
            if (showHandBtn) {
                tag.tv_hand_card.setVisibility(View.VISIBLE);
            } else {

                tag.tv_hand_card.setVisibility(View.GONE);
            }
            // Records the student before anything else, because handPic reads currentBusStudent
            // later. With snapshots off, sure() closes the dialog and takePic clocks in at once.
            // With snapshots on, the dialog stays open showing the camera until the snapshot task
            // dismisses it.
            tag.tv_hand_card.setOnClickListener(v -> {
                currentBusStudent = list.get(position);
                customComfirmDialog = new CustomComfirmDialog(HandActivity.this).setOnCallBack(new CustomComfirmDialog.OnCallBack() {
                    @Override
                    public void sure() {

                        if (!isOpenHandTack) {
                            customComfirmDialog.dismiss();
                        }
                        takePic();
                    }

                    @Override
                    public void cancel() {

                    }
                });
                // With snapshots on, the camera view is taken out of the dialog and put back into
                // fl_parent. It must be detached from the dialog first because a View can have
                // only one parent.
                customComfirmDialog.setOnDismissListener(dialogInterface -> {

                    if (isOpenHandTack) {
                        customComfirmDialog.remove();
                        fl_parent.removeAllViews();
                        fl_parent.addView(cameraView);
                    }

                });
                // The name and camera view are set after show().
                customComfirmDialog.show();
                customComfirmDialog.initName("" + list.get(position).getStudentName());

                // cameraView is removed from fl_parent before the dialog takes it, for the same
                // single-parent reason.
                if (isOpenHandTack) {
                    fl_parent.removeAllViews();
                    customComfirmDialog.setVideoView(cameraView);
                }
            });


            return convertView;
        }

        /**
         * Caches the row's views so that rebinding does not look them up again.
         */
        public final class ViewHolder {
            public TextView tv_student_time;
            public TextView tv_student_name;
            public TextView tv_student_class;

            public TextView tv_hand_card;
            public ImageView iv_tel;
            public ImageView iv_logo;

            public RelativeLayout rl_student_parent;

            private LinearLayout ll_tel;
        }

    }
}
