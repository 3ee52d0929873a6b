// Plain stand-in for the face engine SDK, written for this project from its callers.
// It is not the vendor's code.
package com.arcsoft.face;

/**
 * Feature bytes of one face, filled by FaceEngine.extractFaceFeature.
 */
public class FaceFeature {
    private byte[] featureData;

    public byte[] getFeatureData() {
        return featureData;
    }

    public void setFeatureData(byte[] featureData) {
        this.featureData = featureData;
    }
}
