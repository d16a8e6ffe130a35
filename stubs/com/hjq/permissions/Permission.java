// Stands in for com.hjq.permissions.Permission (XXPermissions library): the permission names
// the app asks for, the same strings as android.Manifest.permission.
package com.hjq.permissions;

import android.Manifest;

public final class Permission {
    private Permission() {}

    public static final String ACCESS_FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    public static final String ACCESS_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    public static final String ACCESS_BACKGROUND_LOCATION = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
    public static final String POST_NOTIFICATIONS = Manifest.permission.POST_NOTIFICATIONS;
}
