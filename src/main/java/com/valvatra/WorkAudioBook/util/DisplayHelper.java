/*
 * Reads the default display's metrics once, at construction, and converts between dp and pixels
 * using their density factor.
 */
package com.valvatra.WorkAudioBook.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

@SuppressWarnings( "deprecation" )
public final class DisplayHelper
{
	public DisplayMetrics metrics;
	public int density;
	public int densityRounded;

	//region Initialization
	public DisplayHelper( Activity activity )
	{
		Display display = activity.getWindowManager().getDefaultDisplay();

		metrics = new DisplayMetrics();
		display.getMetrics( metrics );

		// Density should be non-zero
		density = (int)metrics.density;
		// Truncation turns a density below 1, such as 0.75, into 0, so 1 is used instead.
		if( density == 0 )
			density = 1;

		// Round density up
		densityRounded = (int)( metrics.density + 0.99 );
	}
	//endregion

	//region Properties
	public int getScreenWidth()
	{
		return pxToDp( metrics.widthPixels );
	}

	public int getScreenHeight()
	{
		return pxToDp( metrics.heightPixels );
	}
	//endregion

	//region Conversion
	public int dpToPx( int dp )
	{
		int px = (int)( (float)dp * metrics.density );
		// Any positive dp gives at least one pixel. Example: dp 1 at density 0.75 gives 0.75,
		// which truncates to 0 and is then raised to 1.
		if( px == 0 && dp > 0 )
			px = 1;
		return px;
	}

	public int dpToPxRounded( int dp )
	{
		return (int)( ( (float)dp * metrics.density ) + 0.5 );
	}

	public int pxToDp( int px )
	{
		return (int)( (float)px / metrics.density );
	}
	//endregion
}
