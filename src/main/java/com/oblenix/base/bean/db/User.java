/*
 * LitePal-backed person row with getters only; its values come from deserialised sync data or from
 * reading the table back.
 */
package com.oblenix.base.bean.db;

import org.litepal.crud.LitePalSupport;

/**
 * A teacher (type 1) or a pupil row (one per parent, parentId set); isOnJob 2 is a teacher who left, studentStatus 1 an enrolled pupil.
 */
public class User extends LitePalSupport {
    private String userId;
    private String userName;
    private int type;
    /**
     * Because there is one pupil row per parent, the same pupil userId can appear on several rows,
     * each with a different parentId and parentName.
     */
    private String parentId;
    private String parentName;
    private String faceUrl;
    private String listenName;
    private String orgClassListenName;
    private String orgClassAliase;
    private String orgClassName;
    private String orgClassId;
    /**
     * When the server leaves out isOnJob or studentStatus, both stay 0, which matches neither the
     * value 2 (left) nor the value 1 (enrolled).
     */
    private int isOnJob;
    private int studentStatus;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public int getType() {
        return type;
    }

    public String getParentId() {
        return parentId;
    }

    public String getParentName() {
        return parentName;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public String getListenName() {
        return listenName;
    }

    public String getOrgClassListenName() {
        return orgClassListenName;
    }

    public String getOrgClassAliase() {
        return orgClassAliase;
    }

    public String getOrgClassName() {
        return orgClassName;
    }

    public String getOrgClassId() {
        return orgClassId;
    }

    public int getIsOnJob() {
        return isOnJob;
    }

    public int getStudentStatus() {
        return studentStatus;
    }
}
