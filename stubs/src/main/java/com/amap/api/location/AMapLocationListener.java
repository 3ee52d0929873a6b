// Stand-in for the AMap location client, written for this project.
package com.amap.api.location;

/** Receives fixes on the main thread. */
public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
