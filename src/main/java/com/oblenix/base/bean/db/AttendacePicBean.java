/*
 * LitePal-backed row for one photo waiting for upload; each instance maps to a table row and each
 * private field to a column.
 */
package com.oblenix.base.bean.db;

import org.litepal.crud.LitePalSupport;

/**
 * A record's photo waiting for the object store; retryCount counts failed puts.
 */
public class AttendacePicBean extends LitePalSupport {
    /**
     * The type, createTime and status fields have setters only, so this class never reads them
     * back.
     */
    private int type;
    private String pic;
    private String createTime;
    private int status;
    /**
     * This class neither caps nor resets the count; callers change it through setRetryCount.
     */
    private int retryCount;

    public void setType(int type) {
        this.type = type;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
