package com.oblenix.base.bean;

/**
 * One line (path) a bus runs; the times are "HH:mm:ss".
 */
public class BusCarChildBean {
    private String pathName;
    private String startTime;
    private String endTime;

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
