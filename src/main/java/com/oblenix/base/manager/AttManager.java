/*
 * Counts locally stored attendance records that have not been uploaded and reports the number
 * through an OnGetAttCountBack. The LitePal query runs in doInBackground on ThreadUtils' cached
 * pool, so the database is not read on the caller's thread. ThreadUtils then passes the returned
 * Integer to onSuccess, which forwards it to the callback. The class is a lazily created
 * singleton.
 */
package com.oblenix.base.manager;

import android.util.Log;

import com.oblenix.base.bean.db.AttendanceInfoBean;
import com.oblenix.base.inter.OnGetAttCountBack;
import com.blankj.utilcode.util.ThreadUtils;

import java.util.List;

import org.litepal.LitePal;

public class AttManager {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private volatile static AttManager instance;

    public static AttManager getInstance() {
        if (instance == null) {
            synchronized (AttManager.class) {
                if (instance == null) {
                    instance = new AttManager();
                }
            }
        }
        return instance;
    }

    public void getAttCount(final OnGetAttCountBack onGetAttCountBack){
        ThreadUtils.executeByCached(new ThreadUtils.SimpleTask<Integer>() {
            @Override
            public Integer doInBackground() throws Throwable {
                // Selects only rows whose isUpload column is 0, i.e. rows still waiting to be
                // uploaded.
                List<AttendanceInfoBean> attendanceInfoBeanList = LitePal.where("isUpload=0").find(AttendanceInfoBean.class);
                Log.d("检查数据-","attendanceInfoBeanList = "+attendanceInfoBeanList.size());
                // An empty list yields 0, and otherwise the list size; for example, three pending
                // rows produce 3.
                if (attendanceInfoBeanList!=null&&attendanceInfoBeanList.size()>0){
                    return attendanceInfoBeanList.size();
                }else {
                    return 0;
                }
            }

            @Override
            public void onSuccess(Integer result) {
                Log.d("检查数据-","result = "+result);
                // The count arrives here from doInBackground's return value, so the callback
                // always receives a value of 0 or more.
                onGetAttCountBack.getAttCount(result);
            }
        });
    }
}
