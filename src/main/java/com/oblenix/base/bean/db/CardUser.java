package com.oblenix.base.bean.db;

import org.litepal.crud.LitePalSupport;

/**
 * A card issued to a user; status 1 is active, 2 stopped.
 */
public class CardUser extends LitePalSupport {
    private String cpuNo;
    private String cardNum;
    private String userId;
    private int status;

    public String getCardNum() {
        return cardNum;
    }

    public String getUserId() {
        return userId;
    }

    public int getStatus() {
        return status;
    }
}
