/*
 * Static helpers that check runtime permissions and request only the missing ones. Each helper
 * returns true when everything is already granted. Otherwise it fires a request and returns false,
 * and the outcome arrives later in the caller's onRequestPermissionsResult under the given request
 * ID. showSettingsDialog offers to open the permission settings or closes the activity.
 */
package com.renronix.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentCompat;

import com.renronix.R;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionUtils {

    /**
     * Collects only ungranted permissions so the system prompt lists just those; e.g. with CAMERA
     * granted but storage missing, only WRITE_EXTERNAL_STORAGE is requested.
     */
    private static boolean checkAndRequestPermissions(Activity context, int permissionRequestID, String[] permissions) {
        boolean checkIsSuccessful = true;
        List<String> permissionNeeded = new ArrayList<>();
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                permissionNeeded.add(permission);
        if (permissionNeeded.size() > 0) {
            ActivityCompat.requestPermissions(context, permissionNeeded.toArray(new String[permissionNeeded.size()]), permissionRequestID);
            checkIsSuccessful = false;
        }
        return checkIsSuccessful;
    }

    private static boolean checkAndRequestPermissions(Fragment fragment, int permissionRequestID, String[] permissions) {
        boolean checkIsSuccessful = true;
        List<String> permissionNeeded = new ArrayList<>();
        for (String permission : permissions)
            if (fragment.getActivity() != null && ContextCompat.checkSelfPermission(fragment.getActivity(), permission) != PackageManager.PERMISSION_GRANTED)
                permissionNeeded.add(permission);
        if (permissionNeeded.size() > 0) {
            FragmentCompat.requestPermissions(fragment, permissionNeeded.toArray(new String[permissionNeeded.size()]), permissionRequestID);
            checkIsSuccessful = false;
        }
        return checkIsSuccessful;
    }

    public static boolean checkAndRequestCameraAndStoragePermissions(Activity context, int permissionRequestID) {
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        return checkAndRequestPermissions(context, permissionRequestID, permissions);
    }

    public static boolean checkAndRequestStoragePermission(Activity context, int permissionRequestID) {
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        return checkAndRequestPermissions(context, permissionRequestID, permissions);
    }

    public static boolean checkAndRequestLocationPermissions(Activity context, int permissionRequestID) {
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        return checkAndRequestPermissions(context, permissionRequestID, permissions);
    }

    public static void showSettingsDialog(final Activity activity, String title, String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DarkThemeDialog);
        builder.setTitle(title);
        builder.setMessage(message);

        // Opens the app's permission settings through Utils.INSTANCE; cancelling finishes the
        // whole activity.
        builder.setPositiveButton("Go to Settings", (dialog, which) -> Utils.INSTANCE.openPermissionsSettings(activity));

        builder.setNegativeButton("Cancel", (dialog, which) -> activity.finish());
        builder.show();
    }
}
