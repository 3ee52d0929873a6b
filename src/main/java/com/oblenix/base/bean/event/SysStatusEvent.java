package com.oblenix.base.bean.event;

/**
 * End of a user sync: ok tells whether it worked, msg is shown when not empty.
 */
public class SysStatusEvent {
    private boolean ok;
    private String msg;

    public SysStatusEvent(boolean ok, String msg) {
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
