/*
 * Sets preference summaries from values stored in the default SharedPreferences and leaves a
 * summary unchanged when nothing is stored.
 */
package com.valvatra.WorkAudioBook.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

public final class PreferenceUtils {

    public static void setListSummary(Context context, ListPreference preference) {
        CharSequence[] values = preference.getEntryValues();
        CharSequence[] entries = preference.getEntries();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String currentValue = sp.getString(preference.getKey(), null);
        if (currentValue == null)
            return;

        int valueIdx = 0;
        // A linear search for the stored value among the entry values; the matching index selects
        // the readable entry, and no match leaves the summary as it was.
        while (valueIdx < values.length && !values[valueIdx].equals(currentValue))
            valueIdx++;

        // ListPreference treats its summary as a format string, so "50%" is set as "50%%" and
        // displays as "50%".
        if (valueIdx < values.length)
            preference.setSummary( // escape '%' in the summary text
                    entries[valueIdx].toString()
                            .replace("%", "%%")
            );
    }

    public static void setTextSummary(Context context, EditTextPreference preference, int formatId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String currentValue = sp.getString(preference.getKey(), null);
        if (currentValue == null) {
            return;
        }
        // formatId must name a string resource with one placeholder, which is filled with the
        // trimmed value.
        preference.setSummary(
                context.getString(formatId, currentValue.trim())
        );
    }
}
