/*
 * Turns the two-bit channel mode of a frame header into a display name, with a marker for any
 * other value.
 */
package com.valvatra.WorkAudioBook.mpeg;

public final class ChannelMode {
    public static String describe(int mode) {
        if (mode == 0)
            return "Stereo";
        if (mode == 1)
            return "JointStereo";
        if (mode == 2)
            return "DualChannel";
        if (mode == 3)
            return "SingleChannel";
        return "[Wrong Value]";
    }
}
