// Plain stand-in for the face engine SDK, written for this project from its callers.
// It is not the vendor's code.
package com.arcsoft.face;

import android.graphics.Rect;

/**
 * One face found by FaceEngine.detectFaces: its rectangle in image pixels.
 */
public class FaceInfo {
    private final Rect rect;

    public FaceInfo(Rect rect) {
        this.rect = new Rect(rect);
    }

    public Rect getRect() {
        return new Rect(rect);
    }
}
