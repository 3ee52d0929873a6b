package com.oblenix.base.bean;

/**
 * A bus line of the school; the times are "HH:mm:ss".
 */
public class CarLineBean {
    private int pathId;
    private String pathName;
    private String startTime;
    private String endTime;

    public int getPathId() {
        return pathId;
    }

    public String getPathName() {
        return pathName;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
