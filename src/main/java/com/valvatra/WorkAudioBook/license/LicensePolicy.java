package com.valvatra.WorkAudioBook.license;

/**
 * The app's licence flags, as the free version starts: the limitation enforced, nothing owned.
 * Only the billing answers set pauseAdjusted, when the full version is owned or bought.
 */
public final class LicensePolicy {
    /** The full version is owned or was just bought. */
    public static boolean pauseAdjusted;
    /** Reported to the book server in the User-Agent: the full version against the trial. */
    public static boolean isFullVersion;
    /** Lets the recent-files screen ask free users to rate the app. */
    public static boolean enforcePauseAdjustedLimitation = true;
}
