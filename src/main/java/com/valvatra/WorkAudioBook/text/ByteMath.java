/*
 * Small numeric helpers: the largest of a varargs list, and byte-to-unsigned conversions that mask
 * with 0xFF, so byte -1 becomes 255.
 */
package com.valvatra.WorkAudioBook.text;

public final class ByteMath
{

public static int max(int... list)
	{
		// An empty argument list throws ArrayIndexOutOfBoundsException here.
		int max = list[0];
		for (int i = 1; i < list.length; i++)
		{
			if (list[i] > max)
			{
				max = list[i];
			}
		}
		return max;
	}

public static short toUnsignedShort(byte b)
	{
		return (short)(b & 0xFF);
	}

	public static int toUnsignedInt(byte b)
	{
		return b & 0xFF;
	}

}
