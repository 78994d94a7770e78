/*
 * Defines three plain constants, None, First and Second, with no fields or methods.
 */
package com.valvatra.WorkAudioBook.text;

public enum SelectionSlot {
    None,
    First,
    Second
}
