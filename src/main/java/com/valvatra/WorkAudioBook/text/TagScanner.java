package com.valvatra.WorkAudioBook.text;

public final class TagScanner
{
public static final char[] valueTerminators = new char[] { '"', '\'', '>' };
public static final char[] tagTerminators = new char[] { '/', '>' };

	/**
		* Scans a string for closing angle bracket excluding it from groups in double and single quotes.
		*
		* @param input String to scan.
		* @param startIndex Index in string to start scan from.
		* @param endIndex Index in string to stop scan at.
		* @return The index just past the closing angle bracket or -1 if there is no closing bracket in range.
		*/
public static int findTagEnd(String input, int startIndex, int endIndex)
	{
		char quoteChar;

		// Never scans past the end of the string.
		endIndex = Math.min(input.length(), endIndex);
		// A quoted value is skipped whole, so a '>' inside quotes does not end the tag.
		while ((startIndex = TextUtils2.indexOfAnyCharBounded(input, valueTerminators, startIndex, endIndex)) >= 0)
		{
			quoteChar = input.charAt(startIndex++);
			if (quoteChar == '>')
				return startIndex;
			// A quote with no closing match before endIndex ends the scan with -1.
			startIndex = TextUtils2.indexOfCharBounded(input, quoteChar, startIndex, endIndex);
			if (startIndex < 0)
				break;
			++startIndex;
		}
		return -1;
	}
	}
