/*
 * Builds the version text shown to users. It takes a fixed version number, adds a localized
 * paid-edition suffix when BuildFlags reports a paid build, and prefixes a localized label. It
 * also returns constant answers for the minimum API level and the unlock state.
 */
package com.valvatra.WorkAudioBook;

import android.app.Activity;

public final class AppVersion {

    private static final String VERSION_NUMBER = "4.4.3";

    public static String getVersionName(Activity activity) {
        String versionName = VERSION_NUMBER;
        if (BuildFlags.isPaidBuild()) {
            versionName += " (" + activity.getString(R.string.common_PaidEdition) + ")";
        }
        return versionName;
    }

    public static String getVersionLabel(Activity activity) {
        return activity.getString(R.string.common_Version) + ": " + getVersionName(activity);
    }

    public static int getMinimumApiLevel() {
        return 21;
    }

    public static boolean isUnlocked() {
        return true;
    }
}
