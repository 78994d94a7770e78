/*
 * Checks that PermissionUtils.isStorageGranted reads a permission request's grant results, giving
 * false for a single denial and true for a single grant.
 */
package com.valvatra.WorkAudioBook.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.valvatra.WorkAudioBook.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {
    @Test public void aStorageRequestCountsAsGrantedOnlyWhenGranted() {
        Activity activity = Screens.host();
        // Only one-element result arrays are tried here.
        assertFalse("denied for good", PermissionUtils.isStorageGranted(activity, new int[] {PackageManager.PERMISSION_DENIED}));
        assertTrue(PermissionUtils.isStorageGranted(activity, new int[] {PackageManager.PERMISSION_GRANTED}));
    }
}
