/*
 * Formats the current local date as an eight-digit year, month and day string.
 */
package com.valvatra.WorkAudioBook.text;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class DateStamp
{
	public static String formatToday()
	{
		Calendar calendar = GregorianCalendar.getInstance();
		// Calendar counts months from 0, hence the +1.
		return 
			String.format("%04d", calendar.get(Calendar.YEAR)) + 
			String.format("%02d", calendar.get(Calendar.MONTH) + 1) + 
			String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
	}
}
