package com.oblenix.base.bean;

/**
 * A pupil listed at a station; time is today's last punch as "HH:mm", set on the device.
 */
public class BusStudent {
    private String studentId;
    private String studentName;
    private String aliase;
    private String className;
    private String faceUrl;
    private String time;

    public String getStudentId() {
        return studentId;
    }

    public String getStudentName() {
        return studentName;
    }

    public String getAliase() {
        return aliase;
    }

    public String getClassName() {
        return className;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
