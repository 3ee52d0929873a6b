package com.oblenix.base.bean.event;

/**
 * A hand punch was accepted for userId at time ("yyyy-MM-dd HH:mm:ss").
 */
public class HandOkEvent {
    private String userId;
    private String time;

    public HandOkEvent(String userId, String time) {
        this.userId = userId;
        this.time = time;
    }

    public String getUserId() {
        return userId;
    }

    public String getTime() {
        return time;
    }
}
