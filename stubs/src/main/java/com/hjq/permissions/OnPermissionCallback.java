// Stand-in for the XXPermissions runtime permission library, written for this project.
package com.hjq.permissions;

import java.util.List;

/** Result of one request, delivered on the main thread. */
public interface OnPermissionCallback {
    /**
     * @param permissions the requested permissions that are granted
     * @param all whether every requested permission is granted
     */
    void onGranted(List<String> permissions, boolean all);

    /**
     * @param permissions the requested permissions that are denied
     * @param never whether the system will no longer ask for at least one of them
     */
    void onDenied(List<String> permissions, boolean never);
}
