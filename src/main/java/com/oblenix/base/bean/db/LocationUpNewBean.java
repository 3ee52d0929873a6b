/*
 * LitePal-backed row for one bus position fix waiting for upload. createTime is the only field
 * with a getter; every other field has a setter only.
 */
package com.oblenix.base.bean.db;

import org.litepal.crud.LitePalSupport;

/**
 * A bus position waiting for upload (isUp 0).
 */
public class LocationUpNewBean extends LitePalSupport {
    /**
     * Latitude and longitude are stored as strings, so nothing here checks their precision or
     * range.
     */
    private String latitude;
    private String longitude;
    private String createTime;
    private String timeDay;
    /**
     * An int starts as 0, so a new row counts as waiting unless setIsUp gives it another value.
     */
    private int isUp;
    private String busId;
    private String busName;
    private String deviceNo;
    private String deviceName;

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setTimeDay(String timeDay) {
        this.timeDay = timeDay;
    }

    public void setIsUp(int isUp) {
        this.isUp = isUp;
    }

    public void setBusId(String busId) {
        this.busId = busId;
    }

    public void setBusName(String busName) {
        this.busName = busName;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
