// Plain stand-in for the face engine SDK, written for this project from its callers.
// It is not the vendor's code; the values below are this project's own.
package com.arcsoft.face;

/**
 * Result codes of the stand-in engine. MOK is success, every other value is an error.
 */
public class ErrorInfo {
    public static final int MOK = 0;
    // Bad arguments: null data, wrong sizes, a rectangle outside the frame.
    public static final int MERR_INVALID_PARAM = 1;
    // The engine was not initialised before the call.
    public static final int MERR_BAD_STATE = 2;
    // Never returned by the stand-in; callers treat it like MOK.
    public static final int MERR_ASF_ALREADY_ACTIVATED = 100;
    // Online activation refused: the stand-in cannot reach a licence server.
    public static final int MERR_ASF_ACTIVATION_FAIL = 101;
    // No activation file on this device.
    public static final int MERR_ASF_NOT_ACTIVATED = 102;
}
