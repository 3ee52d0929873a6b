// Stand-in for the AMap location client, written for this project.
package com.amap.api.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands on position fixes from Android's own {@link LocationManager} (GPS and network providers,
 * updates on the main looper) to the registered listeners, each as an {@link AMapLocation} with
 * error code 0.
 *
 * <p>A provider the device lacks is skipped. A provider refused for a missing location permission
 * gives no fixes and no crash; it is tried again every {@value #RETRY_MS} ms while the client is
 * started, so fixes begin once the permission is granted. The privacy calls only record their
 * flags.
 */
public class AMapLocationClient {
    private static final String TAG = "AMapLocationClient";
    private static final long INTERVAL_MS = 2000;
    private static final long RETRY_MS = 5000;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private static volatile boolean privacyContains;
    private static volatile boolean privacyShown;
    private static volatile boolean privacyAgreed;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AMapLocationListener> listeners = new CopyOnWriteArrayList<>();
    private final boolean[] registered = new boolean[PROVIDERS.length];
    private boolean started;

    private final Runnable retry = this::registerProviders;

    private final LocationListener systemListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location == null) return;
            AMapLocation fix = new AMapLocation(0, location.getLatitude(), location.getLongitude());
            for (AMapLocationListener l : listeners) l.onLocationChanged(fix);
        }

        // Declared because they are abstract on devices before API 30.
        @Override
        @SuppressWarnings("deprecation")
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) throws Exception {
        if (context == null) throw new Exception("context is null");
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    /** Records whether the privacy terms contain location use and were shown. */
    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyContains = isContains;
        privacyShown = isShow;
    }

    /** Records whether the user agreed to the privacy terms. */
    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }

    public void setLocationListener(AMapLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        listeners.remove(listener);
    }

    public void startLocation() {
        runOnMain(() -> {
            if (started) return;
            started = true;
            registerProviders();
        });
    }

    public void stopLocation() {
        runOnMain(() -> {
            started = false;
            mainHandler.removeCallbacks(retry);
            LocationManager lm = locationManager();
            if (lm != null) {
                try {
                    lm.removeUpdates(systemListener);
                } catch (RuntimeException e) {
                    Log.w(TAG, "removeUpdates failed", e);
                }
            }
            for (int i = 0; i < registered.length; i++) registered[i] = false;
        });
    }

    public void onDestroy() {
        stopLocation();
        listeners.clear();
    }

    private void registerProviders() {
        if (!started) return;
        LocationManager lm = locationManager();
        if (lm == null) {
            Log.w(TAG, "no location service: no fixes");
            return;
        }
        List<String> present = lm.getAllProviders();
        boolean retryLater = false;
        for (int i = 0; i < PROVIDERS.length; i++) {
            if (registered[i] || present == null || !present.contains(PROVIDERS[i])) continue;
            if (!permitted(PROVIDERS[i])) {
                retryLater = true;
                continue;
            }
            try {
                lm.requestLocationUpdates(PROVIDERS[i], INTERVAL_MS, 0f, systemListener, Looper.getMainLooper());
                registered[i] = true;
            } catch (SecurityException e) {
                Log.w(TAG, "no permission for " + PROVIDERS[i] + " yet: no fixes from it");
                retryLater = true;
            } catch (IllegalArgumentException e) {
                Log.w(TAG, PROVIDERS[i] + " unavailable: " + e.getMessage());
            }
        }
        mainHandler.removeCallbacks(retry);
        if (retryLater) mainHandler.postDelayed(retry, RETRY_MS);
    }

    /** Checked up front too, since not every LocationManager (a test host's) enforces it. */
    private boolean permitted(String provider) {
        if (granted("android.permission.ACCESS_FINE_LOCATION")) return true;
        return granted("android.permission.ACCESS_COARSE_LOCATION")
                && (LocationManager.NETWORK_PROVIDER.equals(provider) || Build.VERSION.SDK_INT >= 31);
    }

    private boolean granted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else mainHandler.post(r);
    }
}
