/*
 * Reports whether this is a paid build; it always returns false, so no edition suffix is added.
 */
package com.valvatra.WorkAudioBook;

public final class BuildFlags {

    public static boolean isPaidBuild() {
        return false;
    }
}
