/*
 * Holds one public mutable flag, enabled, which starts out false.
 */
package com.valvatra.WorkAudioBook.text;

public final class ToggleState {

    public boolean enabled = false;

}
