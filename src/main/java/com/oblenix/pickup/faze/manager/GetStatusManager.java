/*
 * Builds a LocalInfoStatus snapshot from the local LitePal tables on a cached background thread
 * and hands it to the caller's OnBack. It counts on-job type-1 users, distinct students, cards
 * with status 1 and attendance rows not yet uploaded. It also compares the number of users
 * expected to have a face with the number FaceServer reports as registered.
 */
package com.oblenix.pickup.faze.manager;

import android.text.TextUtils;

import com.oblenix.base.BaseApplication;
import com.oblenix.base.bean.LocalInfoStatus;
import com.oblenix.base.bean.db.AttendanceInfoBean;
import com.oblenix.base.bean.db.CardUser;
import com.oblenix.base.bean.db.User;
import com.oblenix.base.inter.BaseGetStaute;
import com.oblenix.pickup.faze.faceserver.FaceServer;
import com.blankj.utilcode.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

public class GetStatusManager extends BaseGetStaute {
    @Override
    public void getStatus(OnBack onBack) {
        ThreadUtils.executeByCached(new ThreadUtils.SimpleTask<LocalInfoStatus>() {
            @Override
            public LocalInfoStatus doInBackground() throws Throwable {
                LocalInfoStatus localInfoStatus = new LocalInfoStatus();
                //在职老师数量
                int teacherInJobCount = 0;
                // Counts only CardUser rows whose status is 1; rows with any other status are
                // ignored.
                int busCardCount = 0;
                List<User> users = LitePal.findAll(User.class);
                List<CardUser> cardUserBeans = LitePal.findAll(CardUser.class);
                // Only attendance rows with isUpload=0, that is rows still waiting to be uploaded,
                // are loaded.
                List<AttendanceInfoBean> attendanceInfoBeans = LitePal.where("isUpload=0").find(AttendanceInfoBean.class);
                // studentIds holds distinct student ids with studentStatus 1. faceUserIds holds
                // distinct ids expected to have a face: parentId for type other than 1, userId for
                // on-job type 1, each only when faceUrl is not empty.
                List<String> studentIds = new ArrayList<>();
                List<String> faceUserIds = new ArrayList<>();
                // For example, three type-2 rows that share userId A, all with studentStatus 1,
                // add A to studentIds only once, so they count as one student.
                for (int i = 0; i < users.size(); i++) {
                    if (users.get(i).getType() != 1) {
                        if (!studentIds.contains(users.get(i).getUserId()) && users.get(i).getStudentStatus() == 1) {
                            studentIds.add(users.get(i).getUserId());
                        }
                        // For non-type-1 rows the face is keyed by parentId, so two rows with the
                        // same parentId and a face URL give one entry.
                        if (!faceUserIds.contains(users.get(i).getParentId())&&!TextUtils.isEmpty(users.get(i).getFaceUrl())) {
                            faceUserIds.add(users.get(i).getParentId());
                        }
                    } else {
                        // Type-1 rows that are not on job are skipped entirely, even when they
                        // have a face URL.
                        if (users.get(i).getIsOnJob() == 1) {
                            teacherInJobCount++;
                            if (!faceUserIds.contains(users.get(i).getUserId())&&!TextUtils.isEmpty(users.get(i).getFaceUrl())) {
                                faceUserIds.add(users.get(i).getUserId());
                            }
                        }
                    }
                }
                for (int i = 0; i < cardUserBeans.size(); i++) {
                    if(cardUserBeans.get(i).getStatus()==1) {
                        busCardCount++;
                    }
                }
                localInfoStatus.setTeacherInJobCount(teacherInJobCount);
                localInfoStatus.setStudentInJobCount(studentIds.size());
                // The student count and the car count are filled from the same distinct-student
                // list, so the two values are always equal.
                localInfoStatus.setStudentCarCount(studentIds.size());
                localInfoStatus.setCarInUseCount(busCardCount);
                localInfoStatus.setNeedSysFaceCount(faceUserIds.size());
                localInfoStatus.setHasSysFaceCount(FaceServer.getInstance().getFaceNumber(BaseApplication.getMainApp()));
                // The fail count is the expected count minus the registered count; for example, 10
                // expected and 7 registered gives 3.
                localInfoStatus.setFailSysFaceCount(faceUserIds.size()-FaceServer.getInstance().getFaceNumber(BaseApplication.getMainApp()));
                // When the query gives null, setNeedUpCount is not called, so needUpCount keeps
                // whatever default LocalInfoStatus has.
                if (attendanceInfoBeans != null) {
                    localInfoStatus.setNeedUpCount(attendanceInfoBeans.size());
                }
                return localInfoStatus;
            }

            @Override
            public void onSuccess(LocalInfoStatus result) {
                onBack.callBack(result);
            }
        });
    }
}
