/*
 * LitePal-backed row for one attendance punch, filled through setters, with only a few getters for
 * reading it back. The field names, in mixed camel and snake case, become the table's column
 * names.
 */
package com.oblenix.base.bean.db;

import org.litepal.crud.LitePalSupport;

/**
 * One attendance record (card, face or hand punch); isUpload marks it sent to the server.
 */
public class AttendanceInfoBean extends LitePalSupport {
    /**
     * A boolean starts as false, so a new record counts as not sent until setUpload(true) is
     * called.
     */
    private boolean isUpload;
    private String wordDay;
    private int type;
    private String pic;
    private String cardNo;
    private String cpuNo;
    private String member_id;
    private String memberName;
    private String card_member_id;
    private String card_member_name;
    private String class_id;
    private String imei;
    private String version;
    private String create_time2;
    /**
     * The status is held as a String here, unlike the int status of the other stored beans.
     */
    private String status;
    private int sfType;
    private String clock_time;
    private String school_id;
    private String schoolName;
    private String class_name;
    private String padName;
    private int padType;

    /**
     * The setter is named setUpload, not setIsUpload. It changes only the object, and LitePal
     * writes the change to the table on the next save or update.
     */
    public void setUpload(boolean isUpload) {
        this.isUpload = isUpload;
    }

    public String getWordDay() {
        return wordDay;
    }

    public void setWordDay(String wordDay) {
        this.wordDay = wordDay;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public void setCpuNo(String cpuNo) {
        this.cpuNo = cpuNo;
    }

    public void setMember_id(String member_id) {
        this.member_id = member_id;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public void setCard_member_id(String card_member_id) {
        this.card_member_id = card_member_id;
    }

    public void setCard_member_name(String card_member_name) {
        this.card_member_name = card_member_name;
    }

    public void setClass_id(String class_id) {
        this.class_id = class_id;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * The create_time2 and clock_time fields are separate string fields, each with its own getter
     * and setter; nothing here keeps them consistent with each other.
     */
    public String getCreate_time2() {
        return create_time2;
    }

    public void setCreate_time2(String create_time2) {
        this.create_time2 = create_time2;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSfType(int sfType) {
        this.sfType = sfType;
    }

    public String getClock_time() {
        return clock_time;
    }

    public void setClock_time(String clock_time) {
        this.clock_time = clock_time;
    }

    public void setSchool_id(String school_id) {
        this.school_id = school_id;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public void setClass_name(String class_name) {
        this.class_name = class_name;
    }

    public void setPadName(String padName) {
        this.padName = padName;
    }

    public void setPadType(int padType) {
        this.padType = padType;
    }
}
