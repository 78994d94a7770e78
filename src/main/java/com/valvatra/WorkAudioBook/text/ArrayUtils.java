/*
 * Static helpers that move array contents by an offset. rotateInto copies into a second array with
 * wraparound, while shiftFill moves a boolean array in place and fills the vacated slots with a
 * value.
 */
package com.valvatra.WorkAudioBook.text;

import java.util.Arrays;

public final class ArrayUtils
{
/**
* Copies 'source' contents into 'dest' rotated by specified 'offset'.
*/
public static void rotateInto(Object[] source, Object[] dest, int offset)
{
	// Java's % keeps the sign, so offset -7 on length 5 becomes -2 and takes the leftward branch;
	// offset 2 sends element i to (i+2)%5. A zero offset copies nothing and leaves dest untouched,
	// and an empty source throws ArithmeticException here.
	offset = offset % source.length;
	if (offset > 0)
	{
		System.arraycopy(source, 0, dest, offset, source.length - offset);
		System.arraycopy(source, source.length - offset, dest, 0, offset);
	}
	else
	if (offset < 0)
	{
		offset = -offset;
		System.arraycopy(source, offset, dest, 0, source.length - offset);
		System.arraycopy(source, 0, dest, source.length - offset, offset);
	}
}

/**
	* Shifts array contents to specified 'offset' and fills all other items with 'value'.
	*/
public static void shiftFill(boolean[] array, int offset, boolean value)
{
	// An offset of at least the length in either direction keeps no element, so the whole array is
	// filled.
	if (offset >= array.length || offset <= -array.length)
	{
		Arrays.fill(array, value);
		return;
	}
	if (offset > 0)
	{
		// System.arraycopy copies overlapping ranges as if through a temporary copy, so shifting
		// within one array is correct.
		System.arraycopy(array, 0, array, offset, array.length - offset);
		Arrays.fill(array, 0, offset, value);
	}
	else
	if (offset < 0)
	{
		offset = -offset;
		System.arraycopy(array, offset, array, 0, array.length - offset);
		Arrays.fill(array, array.length - offset, array.length, value);
	}
}

}
