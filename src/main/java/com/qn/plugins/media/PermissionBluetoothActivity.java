/*
 * Requests Bluetooth and location runtime permissions on behalf of a caller and reports one result
 * code back through a static callback. The caller stores an IPermission in the static field and
 * then starts this activity. onCreate asks for seven permissions on Android 12 (S) and above and
 * four below it. onRequestPermissionsResult turns the grant array into 1, 0 or -1, calls the
 * stored callback once, clears it and finishes.
 */
package com.qn.plugins.media;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

public class PermissionBluetoothActivity extends FragmentActivity {

    /**
     * The result is handled only when its request code equals this value; for any other code
     * nothing is reported and finish is not called.
     */
    private static final int REQUEST_CODE = 999;
    /**
     * Static hand-off shared with the caller, which must assign it before starting the activity;
     * it is read once in onRequestPermissionsResult and then reset to null.
     */
    public static IPermission permission = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On S (API 31) and above the scan, connect and advertise permissions are requested as
        // well; the array order fixes which index of grantResults each permission lands on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.BLUETOOTH,
                            Manifest.permission.BLUETOOTH_ADVERTISE,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_ADMIN,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                    },
                    REQUEST_CODE
            );
        }else {
            // Below S only the legacy Bluetooth pair and the two location permissions are
            // requested, so only four results come back.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.BLUETOOTH,
                            Manifest.permission.BLUETOOTH_ADMIN,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                    },
                    REQUEST_CODE
            );
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Indices follow the request array in onCreate: 0 BLUETOOTH, 1 ADVERTISE, 2
                // CONNECT, 3 SCAN, 4 ADMIN, 5 COARSE, 6 FINE, and all seven must be granted for
                // code 1. An empty grantResults array fails the length check and goes to the
                // denial branch.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED
                        && grantResults[3] == PackageManager.PERMISSION_GRANTED
                        && grantResults[4] == PackageManager.PERMISSION_GRANTED
                        && grantResults[5] == PackageManager.PERMISSION_GRANTED
                        && grantResults[6] == PackageManager.PERMISSION_GRANTED

                ) {
                    // When no callback is registered the result is dropped, but the activity still
                    // finishes below.
                    if (permission != null) {
                        permission.permissionCallback(1);
                    }
                } else {
                    // Callback codes are 1 when all are granted, 0 when denied but a rationale may
                    // still be shown for each denied permission, and -1 when one of them has none
                    // (typically "don't ask again"), where only app settings can grant it.
                    if (!mayAskAgain(permissions, grantResults)) {
                        // Example: if BLUETOOTH_SCAN at index 3 is denied and its rationale check
                        // returns false, mayAskAgain returns false and the caller receives -1.
                        if (permission != null) {
                            permission.permissionCallback(-1);
                        }
                    } else {
                        if (permission != null) {
                            permission.permissionCallback(0);
                        }
                    }
                }
            }else {
                // Below S the indices are 0 BLUETOOTH, 1 BLUETOOTH_ADMIN, 2 COARSE and 3 FINE,
                // matching the four-entry request array.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED
                        && grantResults[3] == PackageManager.PERMISSION_GRANTED
                ) {
                    if (permission != null) {
                        permission.permissionCallback(1);
                    }
                } else {
                    if (!mayAskAgain(permissions, grantResults)) {
                        if (permission != null) {
                            permission.permissionCallback(-1);
                        }
                    } else {
                        if (permission != null) {
                            permission.permissionCallback(0);
                        }
                    }
                }
            }

            // Clearing the field means the next request must register a fresh callback, so an
            // earlier caller is not invoked again by a later result.
            permission = null;
            finish();
        }
    }

    /**
     * True when a rationale may still be shown for every denied permission. BLUETOOTH and
     * BLUETOOTH_ADMIN are granted at install and never have one, so only the runtime ones count.
     */
    private boolean mayAskAgain(String[] permissions, int[] grantResults) {
        // grantResults and permissions share indices. An empty array, as when the request is
        // cancelled, skips the loop and returns true, so the caller receives 0.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                return false;
            }
        }
        return true;
    }
}
