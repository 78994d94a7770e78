/*
 * Callback receiving a chosen action code and an extra integer parameter.
 */
package com.valvatra.WorkAudioBook.util;

public interface ChoiceCallback {
    void onAction(int code, int param);
}
