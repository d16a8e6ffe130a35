// Stands in for com.hjq.permissions.OnPermissionCallback (XXPermissions library): the outcome of
// a permission request.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    void onGranted(List<String> permissions, boolean allGranted);

    default void onDenied(List<String> permissions, boolean doNotAskAgain) {}
}
