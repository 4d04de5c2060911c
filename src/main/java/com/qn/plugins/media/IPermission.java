package com.qn.plugins.media;

/**
 * The static permission hook of PermissionActivity and PermissionBluetoothActivity, answered once
 * with the outcome of their request.
 */
public interface IPermission {
    void permissionCallback(int code);
}
