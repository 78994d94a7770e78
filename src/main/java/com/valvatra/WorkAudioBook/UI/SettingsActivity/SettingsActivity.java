/*
 * Settings screen built from R.xml.preferences. onCreate looks up each preference by key and fills
 * the lists whose options are computed at runtime: minimum phrase lengths from the current
 * maximum, storage folders, and charsets. It then writes every summary. While the activity is
 * resumed, each shared-preference change is dispatched by key to a refresh method that rewrites
 * that row's summary. A new maximum phrase length also rebuilds the minimum options and may lower
 * the stored minimum. The battery-optimization row exists only on Android 6.0 and later, and its
 * summary comes from PowerManager rather than from stored preferences.
 */
package com.valvatra.WorkAudioBook.UI.SettingsActivity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import com.valvatra.WorkAudioBook.AppSettings;
import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.text.Pair;
import com.valvatra.WorkAudioBook.util.ActivityUtils;
import com.valvatra.WorkAudioBook.util.FileUtils;
import com.valvatra.WorkAudioBook.util.PreferenceUtils;
import com.valvatra.WorkAudioBook.util.SupportedCharsets;

import java.util.ArrayList;
import java.util.Locale;

public final class SettingsActivity
		extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener,
				Preference.OnPreferenceChangeListener {

	/**
	 * API level 23 (Android 6.0). Below it the doze row is removed in onCreate and
	 * refreshDozeExclude returns early, because updateDozeSummary calls an API 23 method.
	 */
	private static final int SDK_Android6_0 = 23;
	private ListPreference weightOfMaxLengthPhrasePreference;
	private ListPreference maxPhraseLengthPreference;
	private ListPreference minPhraseLengthPreference;
	private ListPreference dictionaryAppPreference;
	private ListPreference downloadFolderPreference;
	/**
	 * Still holds the row after it is removed on older devices, but it is only touched behind the
	 * API 23 guard.
	 */
	private DozeExclude_DialogPreference dozeExcludePreference;
	private ListPreference wakeLockModePreference;

	private ListPreference playNonstopAutoRepeatPreference;

	private ListPreference playSelectedAutoRepeatPreference;
	private ListPreference playNonstopAutoRepeatFilePreference;
	private ListPreference playNonstopPauseBetweenPhrasesPreference;

	private ListPreference headsetButtonActionShortPreference;
	private ListPreference headsetButtonActionShort2Preference;
	private ListPreference headsetButtonActionShort3Preference;
	private ListPreference headsetButtonActionLongPreference;
	private ListPreference headsetButtonActionVeryLongPreference;

	private ListPreference subsAffectPhrasesPreference;
	private ListPreference subsIgnoreLineBreaksPreference;
	private ListPreference encodingAskForSubsPreference;
	private ListPreference encodingForSubsDefaultPreference;
	private ListPreference subsFontSizePreference;
	private ListPreference subsSelectByLettersPreference;

	private ListPreference encodingAskForSubs2Preference;
	private ListPreference encodingForSubs2DefaultPreference;
	private EditTextPreference subs2SuffixPreference;
	private ListPreference subs2FontSizePreference;
	private ListPreference subs2SelectByLettersPreference;

	private ListPreference notesFontSizePreference;
	private ListPreference notesSelectByLettersPreference;

	private ListPreference id3TagUserCharsetPreference;


	/**
	 * Opens this screen for a result, so the caller's onActivityResult receives the given
	 * requestCode when it closes.
	 */
	public static void start(
			Activity activity,
			int requestCode) {
		activity.startActivityForResult(new Intent(activity, SettingsActivity.class), requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before the lookups below. Each key must exist in that XML with the type it is
		// cast to, otherwise the field is null or the cast throws, and the refresh calls fail.
		addPreferencesFromResource(R.xml.preferences);

		this.weightOfMaxLengthPhrasePreference =
				(ListPreference) this.findPreference("WeightOfMaxLengthPhrase");
		this.maxPhraseLengthPreference =
				(ListPreference) this.findPreference("MaxPhraseLength");
		this.minPhraseLengthPreference =
				(ListPreference) this.findPreference("MinPhraseLength");
		this.dictionaryAppPreference =
				(ListPreference) this.findPreference("DictionaryApp");
		this.downloadFolderPreference =
				(ListPreference) this.findPreference("DownloadFolder");
		this.dozeExcludePreference =
				(DozeExclude_DialogPreference) this.findPreference("DozeExclude");
		this.wakeLockModePreference =
				(ListPreference) this.findPreference("WakeLockMode");
		this.playSelectedAutoRepeatPreference =
				(ListPreference) this.findPreference("PlaySelectedAutoRepeat");
		this.playNonstopAutoRepeatPreference =
				(ListPreference) this.findPreference("PlayNonstopAutoRepeat");
		this.playNonstopAutoRepeatFilePreference =
				(ListPreference) this.findPreference("PlayNonstopAutoRepeatFile");
		this.playNonstopPauseBetweenPhrasesPreference =
				(ListPreference) this.findPreference("PlayNonstopPauseBetweenPhrases");
		this.headsetButtonActionShortPreference =
				(ListPreference) this.findPreference("HeadsetButtonActionShort");
		this.headsetButtonActionShort2Preference =
				(ListPreference) this.findPreference("HeadsetButtonActionShort2");
		this.headsetButtonActionShort3Preference =
				(ListPreference) this.findPreference("HeadsetButtonActionShort3");
		this.headsetButtonActionLongPreference =
				(ListPreference) this.findPreference("HeadsetButtonActionLong");
		this.headsetButtonActionVeryLongPreference =
				(ListPreference) this.findPreference("HeadsetButtonActionVeryLong");

		this.subsAffectPhrasesPreference =
				(ListPreference) this.findPreference("SubsAffectPhrases");
		this.subsIgnoreLineBreaksPreference =
				(ListPreference) this.findPreference("SubsIgnoreLineBreaksInSRT");
		this.encodingAskForSubsPreference =
				(ListPreference) this.findPreference("EncodingAskForSubs");
		this.encodingForSubsDefaultPreference =
				(ListPreference) this.findPreference("EncodingForSubsDefault");
		this.subsFontSizePreference =
				(ListPreference) this.findPreference("SubsFontSize");
		this.subsSelectByLettersPreference =
				(ListPreference) this.findPreference("SubsSelectByLetters");

		this.encodingAskForSubs2Preference =
				(ListPreference) this.findPreference("EncodingAskForSubs2");
		this.encodingForSubs2DefaultPreference =
				(ListPreference) this.findPreference("EncodingForSubs2Default");
		this.subs2SuffixPreference =
				(EditTextPreference) this.findPreference("Subs2Suffix");
		this.subs2FontSizePreference =
				(ListPreference) this.findPreference("Subs2FontSize");
		this.subs2SelectByLettersPreference =
				(ListPreference) this.findPreference("Subs2SelectByLetters");

		this.notesFontSizePreference =
				(ListPreference) this.findPreference("NotesFontSize");
		this.notesSelectByLettersPreference =
				(ListPreference) this.findPreference("NotesSelectByLetters");

		this.id3TagUserCharsetPreference =
				(ListPreference) this.findPreference("ID3Tag_UserCharsetName");


		// On older devices the row is removed from its category, so users never see an option
		// whose system screen does not exist.
		if (Build.VERSION.SDK_INT < SDK_Android6_0) {
			PreferenceCategory category = (PreferenceCategory) findPreference("PlaybackCategory");
			category.removePreference(this.dozeExcludePreference);
		}

		// The runtime-built entry arrays are installed before the refresh calls below write
		// summaries for those same lists.
		populateMinPhraseLengthOptions();
		populateDownloadFolders();
		populateEncodingOptions();

		// These run before the change listener is registered in onResume, so values written here,
		// such as the clamped minimum in refreshMaxPhraseLength, trigger no callback.
		// refreshMinPhraseLength runs afterwards anyway.
		refreshWeightOfMaxLengthPhrase();
		refreshMaxPhraseLength();
		refreshMinPhraseLength();
		refreshDictionaryApp();
		refreshDownloadFolder();
		refreshDozeExclude();
		refreshWakeLockMode();
		refreshPlaySelectedAutoRepeat();
		refreshPlayNonstopAutoRepeat();
		refreshPlayNonstopAutoRepeatFile();
		refreshPlayNonstopPauseBetweenPhrases();
		refreshHeadsetButtonActionShort();
		refreshHeadsetButtonActionShort2();
		refreshHeadsetButtonActionShort3();
		refreshHeadsetButtonActionLong();
		refreshHeadsetButtonActionVeryLong();
		refreshSubsAffectPhrases();
		refreshSubsIgnoreLineBreaks();
		refreshEncodingAskForSubs();
		refreshEncodingForSubsDefault();
		refreshSubsFontSize();
		refreshSubsSelectByLetters();

		refreshEncodingAskForSubs2();
		refreshEncodingForSubs2Default();
		refreshSubs2Suffix();
		refreshSubs2FontSize();
		refreshSubs2SelectByLetters();

		refreshNotesFontSize();
		refreshNotesSelectByLetters();

		refreshId3TagUserCharset();

		// Only the suffix row gets the validating listener, so every other row accepts any chosen
		// value.
		this.subs2SuffixPreference.setOnPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is active only between onResume and onPause. refreshDozeExclude runs on
		// every resume so that the summary picks up a change made in the system screen the dialog
		// opened.
		this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		refreshDozeExclude();
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Builds half-step options from 0.5 up to half of the maximum phrase length. Example: a max of
	 * 5.0 gives (int)5.01 = 5 options, 0.5 to 2.5. A max of 4.5 gives 4 options ending at 2.0,
	 * below 2.25. A max under 1.0 yields no options.
	 */
	private void populateMinPhraseLengthOptions() {
		// Adding 0.01 before truncating keeps a stored value like 4.9999 from dropping to 4
		// options.
		int phrasesInMax = (int) (AppSettings.getMaxPhraseLength(this) + 0.01 /*double rounding*/);
		String[] phraseLengthStrings = new String[phrasesInMax];
		String[] phraseLengthValues = new String[phrasesInMax];
		for (int i = 1; i <= phrasesInMax; i++) {
			double value = i / 2.0 + 0.01 /*double rounding*/;
			// Stored values always use a dot (Locale.US), so they parse the same on any device.
			// The labels use the default locale and may show a comma, for example "1,5".
			phraseLengthValues[i - 1] = String.format(Locale.US, "%.1f", value);
			phraseLengthStrings[i - 1] = String.format("%.1f", value);
		}
		this.minPhraseLengthPreference.setEntryValues(phraseLengthValues);
		this.minPhraseLengthPreference.setEntries(phraseLengthStrings);
	}

	private void populateDownloadFolders() {
		// Each folder path serves as both the stored value and the label, so the preference stores
		// the full path.
		ArrayList<String> arrayList = FileUtils.getStorageDirsWithSubdir(this, "WorkAudioBook");
		String[] storageDirs = arrayList.toArray(new String[arrayList.size()]);
		this.downloadFolderPreference.setEntryValues(storageDirs);
		this.downloadFolderPreference.setEntries(storageDirs);
	}

	private void populateEncodingOptions() {
		// key holds the values to store and value holds the matching display labels. The same pair
		// is given to all three charset lists, so they offer identical choices.
		Pair<String[], String[]> supportedCharsets = SupportedCharsets.getSupportedCharsets(this);
		this.encodingForSubsDefaultPreference.setEntryValues(supportedCharsets.key);
		this.encodingForSubsDefaultPreference.setEntries(supportedCharsets.value);
		this.encodingForSubs2DefaultPreference.setEntryValues(supportedCharsets.key);
		this.encodingForSubs2DefaultPreference.setEntries(supportedCharsets.value);

		this.id3TagUserCharsetPreference.setEntryValues(supportedCharsets.key);
		this.id3TagUserCharsetPreference.setEntries(supportedCharsets.value);
	}

	/**
	 * Returning false rejects the edit, so nothing is stored and onSharedPreferenceChanged does
	 * not fire. Keys other than Subs2Suffix are always accepted.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		if (preference.getKey().equals("Subs2Suffix")) {

			return isValidSuffix(newValue);
		}

		return true;
	}

	private boolean isValidSuffix(Object newValue) {
		String newString = (String) newValue;

		// Rejects null and whitespace-only text. For example, "  " trims to "" and is refused,
		// while " x " is accepted and stored with its spaces.
		return newString != null && !newString.trim().equals("");
	}

	/**
	 * Maps each changed key to the refresh for its row. Keys not listed here are ignored.
	 */
	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences,
			String key) {

		if (key.equals("WeightOfMaxLengthPhrase")) {

			refreshWeightOfMaxLengthPhrase();
		} else if (key.equals("MaxPhraseLength")) {

			refreshMaxPhraseLength();
		} else if (key.equals("MinPhraseLength")) {

			refreshMinPhraseLength();
		} else if (key.equals("DozeExclude")) {

			refreshDozeExclude();
		} else if (key.equals("WakeLockMode")) {

			refreshWakeLockMode();
		} else if (key.equals("DictionaryApp")) {

			refreshDictionaryApp();
		} else if (key.equals("DownloadFolder")) {

			refreshDownloadFolder();
		} else if (key.equals("PlaySelectedAutoRepeat")) {

			refreshPlaySelectedAutoRepeat();
		} else if (key.equals("PlayNonstopAutoRepeat")) {

			refreshPlayNonstopAutoRepeat();
		} else if (key.equals("PlayNonstopAutoRepeatFile")) {

			refreshPlayNonstopAutoRepeatFile();
		} else if (key.equals("PlayNonstopPauseBetweenPhrases")) {

			refreshPlayNonstopPauseBetweenPhrases();
		} else if (key.equals("HeadsetButtonActionShort")) {

			refreshHeadsetButtonActionShort();
		} else if (key.equals("HeadsetButtonActionShort2")) {

			refreshHeadsetButtonActionShort2();
		} else if (key.equals("HeadsetButtonActionShort3")) {

			refreshHeadsetButtonActionShort3();
		} else if (key.equals("HeadsetButtonActionLong")) {

			refreshHeadsetButtonActionLong();
		} else if (key.equals("HeadsetButtonActionVeryLong")) {

			refreshHeadsetButtonActionVeryLong();
		}

		else if (key.equals("SubsAffectPhrases")) {
			refreshSubsAffectPhrases();
		} else if (key.equals("SubsIgnoreLineBreaksInSRT")) {
			refreshSubsIgnoreLineBreaks();
		} else if (key.equals("EncodingAskForSubs")) {
			refreshEncodingAskForSubs();
		} else if (key.equals("EncodingForSubsDefault")) {
			refreshEncodingForSubsDefault();
		} else if (key.equals("SubsFontSize")) {
			refreshSubsFontSize();
		} else if (key.equals("SubsSelectByLetters")) {
			refreshSubsSelectByLetters();
		}

		else if (key.equals("EncodingAskForSubs2")) {
			refreshEncodingAskForSubs2();
		} else if (key.equals("EncodingForSubs2Default")) {
			refreshEncodingForSubs2Default();
		} else if (key.equals("Subs2Suffix")) {
			refreshSubs2Suffix();
		} else if (key.equals("Subs2FontSize")) {
			refreshSubs2FontSize();
		} else if (key.equals("Subs2SelectByLetters")) {
			refreshSubs2SelectByLetters();
		}

		else if (key.equals("NotesFontSize")) {
			refreshNotesFontSize();
		} else if (key.equals("NotesSelectByLetters")) {
			refreshNotesSelectByLetters();
		}

		else if (key.equals("ID3Tag_UserCharsetName")) {
			refreshId3TagUserCharset();
		}
	}

	/**
	 * The other list refresh methods do the same for their own rows: they hand the preference to
	 * PreferenceUtils.setListSummary to rewrite its summary.
	 */
	private void refreshWeightOfMaxLengthPhrase() {
		PreferenceUtils.setListSummary(this, this.weightOfMaxLengthPhrasePreference);
	}

	private void refreshMaxPhraseLength() {
		PreferenceUtils.setListSummary(this, this.maxPhraseLengthPreference);

		// The options are rebuilt first, so that the last entry used below matches the new
		// maximum.
		populateMinPhraseLengthOptions();
		double maxPhraseLength = AppSettings.getMaxPhraseLength(this);
		// Clamps the minimum when twice its value exceeds the new maximum, with 0.01 of tolerance.
		// Example: the max drops from 6.0 to 3.0 while the min is 2.5. Since 5.0 > 3.01, the min
		// is set to 1.5 and the list selects index 2, which is 1.5. When the listener is
		// registered, that write fires MinPhraseLength and refreshes its summary.
		if (AppSettings.getMinPhraseLength(this) * 2.0 > maxPhraseLength + 0.01 /*double rounding*/) {
			AppSettings.setMinPhraseLength(this, maxPhraseLength / 2.0);
			// This also persists the selected entry's value string, so the stored setting and the
			// list's selection agree on the last option.
			this.minPhraseLengthPreference.setValueIndex(this.minPhraseLengthPreference.getEntryValues().length - 1);
		}
	}

	private void refreshMinPhraseLength() {
		PreferenceUtils.setListSummary(this, this.minPhraseLengthPreference);
	}

	/**
	 * The guard must stay in front of updateDozeSummary, which uses an API 23 method.
	 */
	private void refreshDozeExclude() {
		if (Build.VERSION.SDK_INT < SDK_Android6_0) {
			return;
		}
		this.updateDozeSummary();
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void updateDozeSummary() {
		PowerManager powerManager = ActivityUtils.getPowerManager(this);
		// Asked of the system each time, because the user can change the exemption outside this
		// app.
		boolean isIgnoring = powerManager.isIgnoringBatteryOptimizations(this.getPackageName());
		// When the app is exempt, the summary uses the "doze off" text; otherwise it uses "doze
		// on".
		this.dozeExcludePreference.setSummary(isIgnoring ? R.string.Settings_DozeExclude_DozeOff
				: R.string.Settings_DozeExclude_DozeOn);
	}

	private void refreshWakeLockMode() {
		PreferenceUtils.setListSummary(this, this.wakeLockModePreference);
	}

	private void refreshDictionaryApp() {
		PreferenceUtils.setListSummary(this, this.dictionaryAppPreference);
	}

	private void refreshDownloadFolder() {
		PreferenceUtils.setListSummary(this, this.downloadFolderPreference);
	}

	private void refreshPlaySelectedAutoRepeat() {
		PreferenceUtils.setListSummary(this, this.playSelectedAutoRepeatPreference);
	}

	private void refreshPlayNonstopAutoRepeat() {
		PreferenceUtils.setListSummary(this, this.playNonstopAutoRepeatPreference);
	}

	private void refreshPlayNonstopAutoRepeatFile() {
		PreferenceUtils.setListSummary(this, this.playNonstopAutoRepeatFilePreference);
	}

	private void refreshPlayNonstopPauseBetweenPhrases() {
		PreferenceUtils.setListSummary(this, this.playNonstopPauseBetweenPhrasesPreference);
	}

	private void refreshHeadsetButtonActionShort() {
		PreferenceUtils.setListSummary(this, this.headsetButtonActionShortPreference);
	}

	private void refreshHeadsetButtonActionShort2() {
		PreferenceUtils.setListSummary(this, this.headsetButtonActionShort2Preference);
	}

	private void refreshHeadsetButtonActionShort3() {
		PreferenceUtils.setListSummary(this, this.headsetButtonActionShort3Preference);
	}

	private void refreshHeadsetButtonActionLong() {
		PreferenceUtils.setListSummary(this, this.headsetButtonActionLongPreference);
	}

	private void refreshHeadsetButtonActionVeryLong() {
		PreferenceUtils.setListSummary(this, this.headsetButtonActionVeryLongPreference);
	}

	private void refreshSubsAffectPhrases() {
		PreferenceUtils.setListSummary(this, this.subsAffectPhrasesPreference);
	}

	private void refreshSubsIgnoreLineBreaks() {
		PreferenceUtils.setListSummary(this, this.subsIgnoreLineBreaksPreference);
	}

	private void refreshEncodingAskForSubs() {
		PreferenceUtils.setListSummary(this, this.encodingAskForSubsPreference);
	}

	private void refreshEncodingForSubsDefault() {
		PreferenceUtils.setListSummary(this, this.encodingForSubsDefaultPreference);
	}

	private void refreshSubsFontSize() {
		PreferenceUtils.setListSummary(this, this.subsFontSizePreference);
	}

	private void refreshSubsSelectByLetters() {
		PreferenceUtils.setListSummary(this, this.subsSelectByLettersPreference);
	}

	private void refreshEncodingAskForSubs2() {
		PreferenceUtils.setListSummary(this, this.encodingAskForSubs2Preference);
	}

	private void refreshEncodingForSubs2Default() {
		PreferenceUtils.setListSummary(this, this.encodingForSubs2DefaultPreference);
	}

	private void refreshSubs2Suffix() {
		// The suffix is free text rather than a list choice, so its summary is built with
		// setTextSummary from the Settings_Subs2Suffix_Summary string.
		PreferenceUtils.setTextSummary(this, this.subs2SuffixPreference, R.string.Settings_Subs2Suffix_Summary);
	}

	private void refreshSubs2FontSize() {
		PreferenceUtils.setListSummary(this, this.subs2FontSizePreference);
	}

	private void refreshSubs2SelectByLetters() {
		PreferenceUtils.setListSummary(this, this.subs2SelectByLettersPreference);
	}

	private void refreshNotesFontSize() {
		PreferenceUtils.setListSummary(this, this.notesFontSizePreference);
	}

	private void refreshNotesSelectByLetters() {
		PreferenceUtils.setListSummary(this, this.notesSelectByLettersPreference);
	}

	private void refreshId3TagUserCharset() {
		// The ID3 charset list shares its options with the subtitle encoding lists, because
		// populateEncodingOptions fills all three from the same pair.
		PreferenceUtils.setListSummary(this, this.id3TagUserCharsetPreference);
	}
}
