/*
 * Holds counters for the device's local state: pending uploads, people on site, students on buses,
 * cars in use and face sync progress. Each is an int that starts at 0 and has a plain getter and
 * setter.
 */
package com.oblenix.base.bean;

public class LocalInfoStatus {
    private int needUpCount = 0;//待上传数量

    public int getNeedUpCount() {
        return needUpCount;
    }

    /**
     * No check is made, so a negative or any other int is stored as given; each count is set
     * separately by whoever fills this object.
     */
    public void setNeedUpCount(int needUpCount) {
        this.needUpCount = needUpCount;
    }

    private int studentInJobCount = 0;//在校学生人数
    private int teacherInJobCount = 0;//在校教师人数
    private int studentCarCount = 0;//上车学生人数
    private int carInUseCount = 0;//待命车-在用车
    /**
     * The three face counts are independent fields, and nothing here keeps needSysFaceCount,
     * hasSysFaceCount and failSysFaceCount consistent with each other, so a caller that needs them
     * to add up must set all three.
     */
    private int needSysFaceCount = 0;//待同条人脸数量
    private int hasSysFaceCount = 0;//已同条人脸数量
    private int failSysFaceCount = 0;//人脸同条失败数量

    public int getStudentInJobCount() {
        return studentInJobCount;
    }

    public void setStudentInJobCount(int studentInJobCount) {
        this.studentInJobCount = studentInJobCount;
    }

    public int getTeacherInJobCount() {
        return teacherInJobCount;
    }

    public void setTeacherInJobCount(int teacherInJobCount) {
        this.teacherInJobCount = teacherInJobCount;
    }

    public int getStudentCarCount() {
        return studentCarCount;
    }

    public void setStudentCarCount(int studentCarCount) {
        this.studentCarCount = studentCarCount;
    }

    public int getCarInUseCount() {
        return carInUseCount;
    }

    public void setCarInUseCount(int carInUseCount) {
        this.carInUseCount = carInUseCount;
    }

    public int getNeedSysFaceCount() {
        return needSysFaceCount;
    }

    public void setNeedSysFaceCount(int needSysFaceCount) {
        this.needSysFaceCount = needSysFaceCount;
    }

    public int getHasSysFaceCount() {
        return hasSysFaceCount;
    }

    public void setHasSysFaceCount(int hasSysFaceCount) {
        this.hasSysFaceCount = hasSysFaceCount;
    }

    public int getFailSysFaceCount() {
        return failSysFaceCount;
    }

    public void setFailSysFaceCount(int failSysFaceCount) {
        this.failSysFaceCount = failSysFaceCount;
    }

    /**
     * Lists every counter except needUpCount, so a logged value of this object does not show the
     * pending upload count.
     */
    @Override
    public String toString() {
        return "LocalInfoStatus{" +
                "studentInJobCount=" + studentInJobCount +
                ", teacherInJobCount=" + teacherInJobCount +
                ", studentCarCount=" + studentCarCount +
                ", carInUseCount=" + carInUseCount +
                ", needSysFaceCount=" + needSysFaceCount +
                ", hasSysFaceCount=" + hasSysFaceCount +
                ", failSysFaceCount=" + failSysFaceCount +
                '}';
    }
}
