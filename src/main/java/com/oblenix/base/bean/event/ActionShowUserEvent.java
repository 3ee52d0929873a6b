package com.oblenix.base.bean.event;

import com.oblenix.base.bean.db.User;

/**
 * Result of one card, face or hand action for the screen: okUser false means refused, user is then
 * null; type is one of the CommenConstants read types.
 */
public class ActionShowUserEvent {
    private boolean okUser;
    private User user;
    private int type;
    private String cardNum;

    public ActionShowUserEvent(boolean okUser, User user, int type, String cardNum) {
        this.okUser = okUser;
        this.user = user;
        this.type = type;
        this.cardNum = cardNum;
    }

    public boolean isOkUser() {
        return okUser;
    }

    public User getUser() {
        return user;
    }

    public String getCardNum() {
        return cardNum;
    }
}
