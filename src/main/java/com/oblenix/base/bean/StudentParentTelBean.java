package com.oblenix.base.bean;

/**
 * A pupil's contact; isDefault marks the first contact.
 */
public class StudentParentTelBean {
    private String parentName;
    private String parentPhone;
    private boolean isDefault;

    public String getParentName() {
        return parentName;
    }

    public String getParentPhone() {
        return parentPhone;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
