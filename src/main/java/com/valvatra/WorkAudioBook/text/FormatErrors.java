/*
 * Creates a DataFormatException without throwing it; callers throw the returned value themselves.
 */
package com.valvatra.WorkAudioBook.text;

import java.util.zip.DataFormatException;

public final class FormatErrors
{

	public static Exception formatError(String message)
	{
		return new DataFormatException("Wrong format of " + message + ".");
	}

}
