/*
 * Mutable pair of double start and end values with value equality, a hash that agrees with it, and
 * a length.
 */
package com.valvatra.WorkAudioBook.text;

public final class DoubleRange
{
public DoubleRange(double start, double end)
{
	this.start = start;
	this.end = end;
}

public DoubleRange(DoubleRange range)
{
	this.start = range.start;
	this.end = range.end;
}

public boolean sameAs(DoubleRange range)
{
	// Same test as equals, but typed and returning false for null.
	return (range != null && start == range.start && end == range.end);
}

@Override
public boolean equals(Object other)
{
	if (other != null && other instanceof DoubleRange)
	{
		DoubleRange range = (DoubleRange)other;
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
	// hashDouble maps -0.0 to 0.0 so ranges that compare equal hash alike; the XOR also gives
	// swapped ends the same hash.
	return 
		DoubleUtils.hashDouble(start) ^
		DoubleUtils.hashDouble(end);
}

public boolean isEmpty()
{
	// Only 0 to 0 counts as empty; a range such as 5 to 5 does not.
	return start == 0 && end == 0;
}

public double start;
public double end;

public static DoubleRange zero()
{
	return new DoubleRange(0, 0);
}

public double length()
{
	// No order is enforced, so this is negative when end is before start.
	return end - start;
}

}
