/*
 * Checks and requests the runtime permissions used for Bluetooth printer access, with a different
 * permission set for each range of Android versions. checkBluetoothPermissions only reports
 * whether every permission in its set is granted, while checkPermissions asks the user for its set
 * when any one of them is missing. The request is asynchronous, so the outcome arrives in the
 * activity's onRequestPermissionsResult under REQUEST_BLUETOOTH_PERMISSIONS after checkPermissions
 * has returned.
 */
package com.melrinex.software.sfrphone.scanprinter;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class BluetoothPermissionHelper {
    /**
     * The activity must compare this code in onRequestPermissionsResult to tell the results of
     * this request from those of others.
     */
    public static final int REQUEST_BLUETOOTH_PERMISSIONS = 100;

    /**
     * Branches go from the newest API level down, so each device takes only the first matching
     * set: API 31 and up needs all five permissions, 28 to 30 needs three, and 23 to 27 needs the
     * two legacy Bluetooth ones.
     */
    public static boolean checkBluetoothPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
                    PackageManager.PERMISSION_GRANTED &&
                    activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) ==
                            PackageManager.PERMISSION_GRANTED&&
                    activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED
                    &&
                     activity.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) ==
                            PackageManager.PERMISSION_GRANTED
                    &&
                    activity.checkSelfPermission(Manifest.permission.BLUETOOTH) ==
                            PackageManager.PERMISSION_GRANTED;

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return  activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED &&
                    activity.checkSelfPermission(Manifest.permission.BLUETOOTH) ==
                            PackageManager.PERMISSION_GRANTED
                    && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) ==
                    PackageManager.PERMISSION_GRANTED;

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activity.checkSelfPermission(Manifest.permission.BLUETOOTH) ==
                    PackageManager.PERMISSION_GRANTED &&
                    activity.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) ==
                            PackageManager.PERMISSION_GRANTED;
        }

        // Below API 23 permissions are granted at install time and Activity.checkSelfPermission
        // does not exist, which is why every call above sits behind an SDK check.
        return true; // Pentru versiuni mai vechi
    }

    /**
     * Unlike the check method, devices below API 23 also land in the last branch here;
     * ContextCompat handles those levels.
     */
    public static void checkPermissions(Activity activity) {
        String[] permissions;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[]{
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };

        } else    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            permissions = new String[]{
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        } else  {
            permissions = new String[]{
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN
            };
        }

        boolean shouldRequest = false;
        // Stops at the first missing permission, since one gap is enough to trigger a request.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                shouldRequest = true;
                break;
            }
        }

        if (shouldRequest) {
            // The whole array is passed, including permissions that are already granted.
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_BLUETOOTH_PERMISSIONS);
        }
    }
}
