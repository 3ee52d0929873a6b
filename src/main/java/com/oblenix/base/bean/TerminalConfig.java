/*
 * Holds the terminal's configuration: pad and school identity, binding state, device serial, token
 * and three feature switches for face recognition, local roll call and manual reporting.
 */
package com.oblenix.base.bean;

public class TerminalConfig {
    /**
     * The only field with an initial value, so getPadName returns an empty string rather than null
     * until setPadName is called, while the other strings start null.
     */
    private String padName = "";
    private String name;
    private String schoolId;//学校id
    private String fullName;//学校名字
    /**
     * The four booleans start false, so every feature is off and the terminal counts as unbound
     * until a setter turns them on.
     */
    private boolean bindFlag;//绑定标记
    private String deviceSn;//设备sn
    /**
     * Stored as given with no check; getToken returns null until setToken is called.
     */
    private String token;

    private boolean openFace;//人脸状态
    private boolean openLocalhost;//本地点名
    private boolean openManualReport;//手动设置打印空卡

    public boolean isOpenManualReport() {
        return openManualReport;
    }

    public void setOpenManualReport(boolean openManualReport) {
        this.openManualReport = openManualReport;
    }

    public boolean isOpenFace() {
        return openFace;
    }

    public void setOpenFace(boolean openFace) {
        this.openFace = openFace;
    }

    public boolean isOpenLocalhost() {
        return openLocalhost;
    }

    public void setOpenLocalhost(boolean openLocalhost) {
        this.openLocalhost = openLocalhost;
    }

    public void setPadName(String padName) {
        this.padName = padName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public boolean isBindFlag() {
        return bindFlag;
    }

    public void setBindFlag(boolean bindFlag) {
        this.bindFlag = bindFlag;
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
    public String getPadName() {
        return padName;
    }
}
