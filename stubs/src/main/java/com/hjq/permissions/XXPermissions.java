// Stand-in for the XXPermissions runtime permission library, written for this project.
package com.hjq.permissions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Checks and requests runtime permissions for an activity.
 *
 * <p>Permissions already granted need no request; when all are, {@code onGranted(all, true)} is
 * called at once. Otherwise the missing ones are asked from the system through a headless fragment
 * added to the activity (the app's screens are FragmentActivities), which reports {@code onGranted(granted, all)} if any are granted and
 * {@code onDenied(denied, never)} if any are denied, then removes itself. {@code never} is true when
 * the system will not ask again for a denied permission. A permission that does not exist on the
 * device's API level counts as granted.
 */
public final class XXPermissions {
    private static final String TAG = "XXPermissions";
    private static final String FRAGMENT_TAG = "com.hjq.permissions.request.";
    private static final String ARG_ALL = "all";
    private static final String ARG_MISSING = "missing";
    private static int nextTag;

    private final Activity activity;
    private final LinkedHashSet<String> permissions = new LinkedHashSet<>();

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String permission) {
        if (permission != null) permissions.add(permission);
        return this;
    }

    public XXPermissions permission(String[] permissions) {
        if (permissions != null) {
            for (String p : permissions) permission(p);
        }
        return this;
    }

    @SuppressWarnings("deprecation")
    public void request(OnPermissionCallback callback) {
        if (permissions.isEmpty()) throw new IllegalArgumentException("no permission to request");
        if (activity == null || activity.isFinishing()
                || (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed())) {
            Log.w(TAG, "activity is gone; permission request dropped");
            return;
        }
        ArrayList<String> all = new ArrayList<>(permissions);
        ArrayList<String> missing = new ArrayList<>();
        for (String p : all) {
            if (!isGranted(activity, p)) missing.add(p);
        }
        if (missing.isEmpty()) {
            if (callback != null) callback.onGranted(all, true);
            return;
        }
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_ALL, all);
        args.putStringArrayList(ARG_MISSING, missing);
        String tag = FRAGMENT_TAG + (nextTag++);
        SupportRequestFragment fragment = new SupportRequestFragment();
        fragment.setArguments(args);
        fragment.callback = callback;
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        try {
            fm.beginTransaction().add(fragment, tag).commitNowAllowingStateLoss();
        } catch (IllegalStateException busy) {
            if (fragment.isAdded()) throw busy;
            // The manager is in the middle of its own transactions: queue it instead.
            fm.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
        }
    }

    /** Opens this app's details page in the system settings, where permissions can be switched on. */
    public static void startPermissionActivity(Activity activity, List<String> permissions) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (ActivityNotFoundException ignored) {
                Log.w(TAG, "no settings screen to open", ignored);
            }
        }
    }

    static boolean isGranted(Context context, String permission) {
        if (Build.VERSION.SDK_INT < minSdk(permission)) return true;
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    private static int minSdk(String permission) {
        if (Permission.BLUETOOTH_CONNECT.equals(permission)) return 31;
        return 1;
    }

    /** Reports a finished request; {@code results} holds the system's answer for the missing ones. */
    static void report(Activity activity, List<String> all, List<String> missing,
                       Map<String, Boolean> results, OnPermissionCallback callback) {
        if (callback == null) return;
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String p : all) {
            boolean ok = missing.contains(p) ? Boolean.TRUE.equals(results.get(p)) : true;
            (ok ? granted : denied).add(p);
        }
        // Only an actual denial counts: a request cancelled without an answer is not "never".
        boolean never = false;
        if (activity != null && Build.VERSION.SDK_INT >= 23) {
            for (String p : denied) {
                if (results.containsKey(p) && !activity.shouldShowRequestPermissionRationale(p)) {
                    never = true;
                    break;
                }
            }
        }
        if (!granted.isEmpty()) callback.onGranted(granted, denied.isEmpty());
        if (!denied.isEmpty()) callback.onDenied(denied, never);
    }

    private static List<String> list(Bundle args, String key) {
        List<String> l = args == null ? null : args.getStringArrayList(key);
        return l == null ? Collections.emptyList() : l;
    }

    /** Headless androidx fragment that asks for the missing permissions once, then removes itself. */
    public static final class SupportRequestFragment extends androidx.fragment.app.Fragment {
        OnPermissionCallback callback;
        private final ActivityResultLauncher<String[]> launcher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), this::onResult);

        public SupportRequestFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null || callback == null) {
                // Recreated by the system: the caller's callback is gone, so nothing can be reported.
                remove();
                return;
            }
            List<String> missing = list(getArguments(), ARG_MISSING);
            launcher.launch(missing.toArray(new String[0]));
        }

        private void onResult(Map<String, Boolean> results) {
            Activity activity = getActivity();
            OnPermissionCallback cb = callback;
            callback = null;
            remove();
            report(activity, list(getArguments(), ARG_ALL), list(getArguments(), ARG_MISSING), results, cb);
        }

        private void remove() {
            if (isAdded()) getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
