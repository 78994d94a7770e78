/*
 * Wraps runtime permission checks and requests so that callers need no API-level checks of their
 * own. Below API 23, checks report granted and requests do nothing. From 23 on, the calls go to
 * checkSelfPermission and Activity.requestPermissions. The result helpers read the grantResults
 * array delivered to the activity's permission callback and look only at its first entry.
 */
package com.valvatra.WorkAudioBook.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class PermissionUtils {

    public static boolean hasStoragePermission(Context context) {
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean hasPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return checkPermission(context, permission);
    }

    @TargetApi(23)
    private static boolean checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestStoragePermission(Activity activity, int requestId) {
        requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
    }

    /**
     * Below API 23 nothing is requested, so no permission result callback follows.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestId) {
        if (Build.VERSION.SDK_INT >= 23)
            doRequestPermissions(activity, permissions, requestId);
    }

    @TargetApi(23)
    private static void doRequestPermissions(Activity activity, String[] permissions, int requestId) {
        activity.requestPermissions(permissions, requestId);
    }

    /**
     * Only the first result is checked, which suits requests for a single permission; a null or
     * empty array, as from a cancelled request, gives false.
     */
    public static boolean isGranted(int[] grantResults) {
        return grantResults != null
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isStorageGranted(Activity activity, int[] grantResults) {
        return isPermissionGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, grantResults);
    }

    public static boolean isPermissionGranted(Activity activity, String permission, int[] grantResults) {
        // Below API 23 this returns false, whereas hasPermission returns true at those levels.
        if (Build.VERSION.SDK_INT < 23)
            return false;
        return hasPermissionResult(activity, permission, grantResults);
    }

    @TargetApi(23)
    public static boolean hasPermissionResult(Activity activity, String permission, int[] grantResults) {
        if (activity.shouldShowRequestPermissionRationale(permission))
            return false; // User denied WITHOUT never ask again

        // A false rationale flag does not prove a grant, so the result array is still checked.
        if (grantResults == null || grantResults.length == 0)
            return false;

        return grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

}
