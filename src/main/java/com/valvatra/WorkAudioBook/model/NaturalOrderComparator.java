package com.valvatra.WorkAudioBook.model;

import com.valvatra.WorkAudioBook.text.TextUtils2;

import java.util.Comparator;

/**
 * Comparator comparing strings according to Natural Sort Order ("2" will be smaller than "100").
 */
public final class NaturalOrderComparator implements Comparator {
	private boolean removeExtension;

	@Override public int compare(Object o1, Object o2) {
		return compareNames((String) o1, (String) o2);
	}

	public NaturalOrderComparator(boolean removeExtension) {
		this.removeExtension = removeExtension;
	}

	public int compareNames(String fileName1, String fileName2) {
		return compareNatural(fileName1, fileName2, removeExtension);
	}

	/**
	 * Digit runs are compared by value. Example: "track2.mp3" sorts before "track10.mp3", because
	 * "track" is equal and 2 < 10.
	 */
	public static int compareNatural(String fileName1, String fileName2, boolean removeExtension) {

		if (removeExtension) {
			int i;
			i = fileName1.lastIndexOf('.');
			// i > 0 keeps a name starting with a dot, such as ".mp3", whole.
			if (i > 0) {
				fileName1 = fileName1.substring(0, i);
			}
			i = fileName2.lastIndexOf('.');
			if (i > 0) {
				fileName2 = fileName2.substring(0, i);
			}
		}

		int i1 = 0;
		int i2 = 0;
		int start1;
		int start2;
		String substr1;
		String substr2;
		boolean canParseNum1;
		boolean canParseNum2;
		long num1;
		long num2;
		int result;

		while (true) {
			start1 = TextUtils2.indexOfDigit(fileName1, i1);
			start2 = TextUtils2.indexOfDigit(fileName2, i2);

			// Numbers are compared only when both digit runs begin at the same distance from where
			// the scan resumed. Otherwise the rest of each string goes to the collator. Example:
			// "a1" against "ab1".
			if ((start1 < 0) || (start2 < 0) || (start1 - i1 != start2 - i2)) {
				return TextUtils2.collator.compare(fileName1.substring(i1), fileName2.substring(i2));
			}

		/* Compare the text before the numbers */
			result = 0;
			if (start1 > i1) {
				result = TextUtils2.collator.compare(fileName1.substring(i1, start1), fileName2.substring(i2, start2));
			}
			if (result != 0) {
				return result;
			}

		/* Find end of the current number in both strings. */
			i1 = TextUtils2.indexOfNonDigit(fileName1, start1 + 1);
			i2 = TextUtils2.indexOfNonDigit(fileName2, start2 + 1);

			if (i1 < 0) {
				i1 = fileName1.length();
			}
			if (i2 < 0) {
				i2 = fileName2.length();
			}

		/* Extract the actual number */
			substr1 = fileName1.substring(start1, i1);
			substr2 = fileName2.substring(start2, i2);
			canParseNum1 = true;
			canParseNum2 = true;

			try {
				// A digit run beyond the long range fails to parse here.
				num1 = Long.parseLong(substr1);
			} catch (NumberFormatException ex) {
				num1 = 0;
				canParseNum1 = false;
			}
			try {
				num2 = Long.parseLong(substr2);
			} catch (NumberFormatException ex) {
				num2 = 0;
				canParseNum2 = false;
			}

			if (!canParseNum1 || !canParseNum2) {
				break;
			}

			// Leading zeros are ignored, so "007" equals "7" and the scan moves on to the next
			// digit run.
			result = (num1 < num2) ? -1 : (num1 > num2) ? 1 : 0;
			if (result != 0) {
				return result;
			}
		}

		// Reached only when a number could not be parsed. The collator then compares from the
		// start of that number.
		return TextUtils2.collator.compare(fileName1.substring(start1), fileName2.substring(start2));
	}
}
