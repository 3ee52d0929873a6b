// Plain stand-in for the face engine SDK, written for this project from its callers.
// It is not the vendor's code.
package com.arcsoft.face;

/**
 * Holder filled by FaceEngine.getActiveFileInfo. The stand-in never activates, so the fields stay
 * null.
 */
public class ActiveFileInfo {
    public String appId;
    public String startTime;
    public String endTime;

    @Override
    public String toString() {
        return "ActiveFileInfo{appId=" + appId + ", startTime=" + startTime + ", endTime=" + endTime + "}";
    }
}
