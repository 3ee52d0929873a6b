package com.oblenix.base.bean.event;

/**
 * End of a manual attendance upload: ok tells whether it worked, msg says why not.
 */
public class UpStatusRefreshEvent {
    private boolean ok;
    private String msg;

    public UpStatusRefreshEvent(boolean ok) {
        this.ok = ok;
    }

    public UpStatusRefreshEvent(boolean ok, String msg) {
        this.ok = ok;
        this.msg = msg;
    }

    public boolean isOk() {
        return ok;
    }

    public String getMsg() {
        return msg;
    }
}
