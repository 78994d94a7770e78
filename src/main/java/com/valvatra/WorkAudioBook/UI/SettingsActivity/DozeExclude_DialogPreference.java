/*
 * Dialog preference whose positive button opens the system screen listing apps exempt from battery
 * optimization, and every button closes the dialog. The constructors only forward to the matching
 * DialogPreference constructors.
 */
package com.valvatra.WorkAudioBook.UI.SettingsActivity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.preference.DialogPreference;
import android.provider.Settings;
import android.util.AttributeSet;

public class DozeExclude_DialogPreference extends DialogPreference implements DialogInterface.OnClickListener {

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public DozeExclude_DialogPreference (
			Context context) {
		super(context);
	}
	public DozeExclude_DialogPreference (
			Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}
	public DozeExclude_DialogPreference (
			Context context,
			AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public DozeExclude_DialogPreference (
			Context context,
			AttributeSet attrs,
			int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}


	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onClick(
			DialogInterface dialog,
			int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
			// Started from the dialog's own context. The change the user makes there bypasses
			// shared preferences, so SettingsActivity re-reads the exemption state in its
			// onResume.
			getDialog().getContext().startActivity(i);
		}
		getDialog().dismiss();
	}
}
