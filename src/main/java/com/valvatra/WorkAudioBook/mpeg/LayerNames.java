/*
 * Maps a layer code from 0 to 3 to a display name; codes 1 to 3 run in reverse, so 1 gives Layer3.
 */
package com.valvatra.WorkAudioBook.mpeg;

/**
 * Contains the names of layers.
 */
public final class LayerNames {

    public static String describe(int layer) {
        switch (layer) {

            case 0:
                return "Incorrect";
            case 1:
                return "Layer3";
            case 2:
                return "Layer2";
            case 3:
                return "Layer1";
            // Codes outside 0 to 3 get this placeholder rather than an exception.
            default:
                return "[Wrong Value]";
        }
    }
}
