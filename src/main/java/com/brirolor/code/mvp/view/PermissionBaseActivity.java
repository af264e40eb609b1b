package com.brirolor.code.mvp.view;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that asks for runtime permissions and reports the outcome to a listener.
 */
public class PermissionBaseActivity extends Activity {

    private static final int REQUEST_PERMISSIONS = 0x7A01;
    private OnPermissionResultListener permissionListener;

    /** Asks only for the permissions not yet granted; when none is missing onAllow runs at once. */
    public void checkPermissions(String[] permissions, OnPermissionResultListener listener) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onAllow();
            return;
        }
        permissionListener = listener;
        requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS || permissionListener == null) {
            return;
        }
        OnPermissionResultListener listener = permissionListener;
        permissionListener = null;
        // An empty result means the request was interrupted: treated as rejected.
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            allGranted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (allGranted) {
            listener.onAllow();
        } else {
            listener.onReject();
        }
    }

    public interface OnPermissionResultListener {
        void onAllow();

        void onReject();
    }
}
