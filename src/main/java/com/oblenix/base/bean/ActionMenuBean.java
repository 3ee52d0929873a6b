package com.oblenix.base.bean;

/**
 * One entry of the main screen's menu grid. type: 1 card, 2 face, 3 hand, 4 settings.
 */
public class ActionMenuBean {
    private String name;
    private int resId;
    private int type;

    public ActionMenuBean(String name, int resId, int type) {
        this.name = name;
        this.resId = resId;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getResId() {
        return resId;
    }

    public int getType() {
        return type;
    }
}
