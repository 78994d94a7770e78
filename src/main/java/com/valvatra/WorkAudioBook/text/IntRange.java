/*
 * Mutable pair of int start and end values with value equality, an XOR hash and an integer
 * midpoint.
 */
package com.valvatra.WorkAudioBook.text;

public final class IntRange
{
public IntRange(int start, int end)
	{
		this.start = start;
		this.end = end;
	}

	public boolean equals(Object other)
	{
		if (other != null && other instanceof IntRange)
		{
			IntRange range = (IntRange)other;
			return start == range.start && end == range.end;
		}
		else
		{
			return false; 
		}
	}

	@Override
	public int hashCode()
	{
		// Equal ranges hash alike, and swapped ends also give the same hash.
		return start ^ end;
	}

	public boolean isEmpty()
	{
		// Only 0 to 0 counts as empty; a range such as 4 to 4 does not.
		return start == 0 && end == 0;
	}
	public int start;
	public int end;
	public static IntRange zero()
	{
		return new IntRange(0, 0);
	}
	public int middle()
	{
		// Integer division truncates, e.g. 3 and 6 give 4.
		return (start + end) / 2;
	}
}
