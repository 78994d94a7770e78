/*
 * Maps an MPEG version code from 0 to 3 to a display name; any other code gets a placeholder.
 */
package com.valvatra.WorkAudioBook.mpeg;

/**
 * Contains the names of all MPEG versions.
 */
public final class MpegVersionNames {

    public static String describe(int version) {
        switch (version) {

            case 0:
                return "MPEG_2_5";
            // Code 1 sits between the valid codes but names no version.
            case 1:
                return "Incorrect";
            case 2:
                return "MPEG_2";
            case 3:
                return "MPEG_1";
            default:
                return "[Wrong Value]";
        }
    }
}
