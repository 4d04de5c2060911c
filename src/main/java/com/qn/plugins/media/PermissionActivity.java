/*
 * The static permission field is read only when the result arrives, so it must be set before that;
 * each result with this request code answers it at most once, clears it and closes the activity.
 */
package com.qn.plugins.media;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

/**
 * Runs one RECORD_AUDIO permission request, reports the outcome through the static permission
 * hook, then finishes itself.
 */
public class PermissionActivity extends FragmentActivity {

    /**
     * Results carrying any other request code are ignored and leave the activity open.
     */
    private static final int REQUEST_CODE = 998;
    public static IPermission permission = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE) {
            // Callback codes are 0 when granted and -1 when denied.
            if (permission != null) {
                // An empty grantResults, as when the request is interrupted, counts as denied and
                // gives -1.
                permission.permissionCallback(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ? 0 : -1);
            }
            permission = null;
            finish();
        }
    }
}
