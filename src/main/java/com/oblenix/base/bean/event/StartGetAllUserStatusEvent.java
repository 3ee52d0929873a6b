/*
 * Value holder for two boolean flags, set together at construction and each independently
 * changeable afterwards through its setter.
 */
package com.oblenix.base.bean.event;

public class StartGetAllUserStatusEvent {
    private boolean isInitNow;
    private boolean isFinish;

    /**
     * There is no no-argument constructor, so both flags must be chosen explicitly.
     */
    public StartGetAllUserStatusEvent(boolean isInitNow, boolean isFinish) {
        this.isInitNow = isInitNow;
        this.isFinish = isFinish;
    }

    public boolean isInitNow() {
        return isInitNow;
    }

    public void setInitNow(boolean initNow) {
        isInitNow = initNow;
    }

    public boolean isFinish() {
        return isFinish;
    }

    public void setFinish(boolean finish) {
        isFinish = finish;
    }
}
