/*
 * Static helpers for an Activity that size a floating window, copy text to the clipboard and fetch
 * system services. Each service getter casts getSystemService for its key and throws a
 * RuntimeException instead of returning null, so callers can use the result directly.
 * setDialogSize relies on DisplayHelper for its dp and pixel conversions.
 */
package com.valvatra.WorkAudioBook.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.view.Window;

import com.valvatra.WorkAudioBook.text.TextUtils2;

public final class ActivityUtils
{
	/**
	 * maxWidth and maxHeight are in dp, and zero or less means no limit on that axis.
	 */
	public static void setDialogSize( Activity activity, int maxWidth, int maxHeight )
	{
		Window window = activity.getWindow();
		// Only floating windows such as dialogs are resized, and a full-screen window is left
		// unchanged.
		if( !window.isFloating() )
			return;

		DisplayHelper dh = new DisplayHelper( activity );
		// An axis is capped only when the screen, measured in dp, is larger than the limit.
		// Example: a screen 800dp wide with maxWidth 600 at density 2 gets a width of 1200px,
		// while a 500dp screen keeps MATCH_PARENT.
		window.setLayout(
			maxWidth > 0 && dh.getScreenWidth() > maxWidth ? dh.dpToPx( maxWidth ) : ViewGroup.LayoutParams.MATCH_PARENT,
			maxHeight > 0 && dh.getScreenHeight() > maxHeight ? dh.dpToPx( maxHeight ) : ViewGroup.LayoutParams.MATCH_PARENT );
	}

	public static void copyToClipboard( Activity activity, String text )
	{
		ClipboardManager m = getClipboardManager( activity );
		// The clip label is the text shortened by TextUtils2.ellipsize with limit 40 and a ".."
		// marker, and the full text is the clip content.
		m.setPrimaryClip( ClipData.newPlainText( TextUtils2.ellipsize( text, 40, ".." ), text ) );
	}

	public static AudioManager getAudioManager( Activity activity )
	{
		AudioManager m = (AudioManager)activity.getSystemService( Context.AUDIO_SERVICE );
		if( m == null )
			throw new RuntimeException( "getSystemService( Context.AUDIO_SERVICE ) returned null" );
		return m;
	}

	public static ClipboardManager getClipboardManager( Activity activity )
	{
		ClipboardManager cm = (ClipboardManager)activity.getSystemService( Context.CLIPBOARD_SERVICE );
		if( cm == null )
			throw new RuntimeException( "getSystemService( Context.CLIPBOARD_SERVICE ) returned null" );
		return cm;
	}

	public static PowerManager getPowerManager( Activity activity )
	{
		PowerManager pm = (PowerManager)activity.getSystemService( Context.POWER_SERVICE );
		if( pm == null )
			throw new RuntimeException( "getSystemService( Context.POWER_SERVICE ) returned null" );
		return pm;
	}

	public static ConnectivityManager getConnectivityManager( Activity activity )
	{
		ConnectivityManager m = (ConnectivityManager)activity.getSystemService( Context.CONNECTIVITY_SERVICE );
		if( m == null )
			throw new RuntimeException( "getSystemService( Context.CONNECTIVITY_SERVICE ) returned null" );
		return m;
	}

	public static WifiManager getWifiManager( Activity activity )
	{
		// The Wi-Fi service is looked up through the application context rather than the activity.
		WifiManager wm = (WifiManager)activity.getApplicationContext().getSystemService( Context.WIFI_SERVICE );
		if( wm == null )
			throw new RuntimeException( "getSystemService( Context.WIFI_SERVICE ) returned null" );
		return wm;
	}
}
