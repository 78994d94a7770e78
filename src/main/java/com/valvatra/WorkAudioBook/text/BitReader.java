package com.valvatra.WorkAudioBook.text;

public final class BitReader
{

	/**
	 * masks[i] keeps the low 16-i bits of a 16-bit window; the argument checks keep every index at
	 * 15 or below.
	 */
	private final static int[] masks =
	{
		0xFFFF,0x7FFF,0x3FFF,0x1FFF,0x0FFF,0x07FF,0x03FF,0x01FF,0x00FF,0x007F,0x003F,0x001F,0x000F,0x0007,0x0003,0x0001
	};

	/// <summary>
	/// Reads MSB-first encoded integer.
	/// </summary>
public static int readInt(byte[] array, int startIndex)
	{
		if (startIndex + 4 > array.length)
			throw new IllegalArgumentException("'array' parameter doesn't have enough bytes to parse. 'array.Length' = " + array.length + ", 'startIndex' = " + startIndex);
		// Bytes 01 02 03 04 give 0x01020304; a first byte of 0x80 or more gives a negative result.
		return (ByteMath.toUnsignedInt(array[startIndex]) << 24) + (ByteMath.toUnsignedInt(array[startIndex + 1]) << 16) + (ByteMath.toUnsignedInt(array[startIndex + 2]) << 8) + ByteMath.toUnsignedInt(array[startIndex + 3]);
	}

	/// <summary>
	/// Reads synchsafe integer. Synchsafe integer is MSB-first encoded integer with leftmost bit of each byte reserved for future use.
	/// </summary>
public static int readSynchsafeInt(byte[] array, int startIndex)
	{
		if (startIndex + 4 > array.length)
			throw new IllegalArgumentException("'array' parameter doesn't have enough bytes to parse. 'array.Length' = " + array.length + ", 'startIndex' = " + startIndex);
		// Each byte adds 7 bits: bytes 00 00 02 01 give 2*128 + 1 = 257.
		return (ByteMath.toUnsignedInt(array[startIndex]) << 21) + (ByteMath.toUnsignedInt(array[startIndex + 1]) << 14) + (ByteMath.toUnsignedInt(array[startIndex + 2]) << 7) + ByteMath.toUnsignedInt(array[startIndex + 3]);
	}

	/// <summary>
	/// Reads MSB-first encoded bit group.
	/// </summary>
	/// <param name="byteIndex">Index of source byte.</param>
	/// <param name="bitIndex">Index of bit to start reading.</param>
	/// <param name="numberOfBits">Number of bits to read.</param>
public static byte readBits(byte[] array, int byteIndex, int bitIndex, int numberOfBits)
	{
		if (bitIndex < 0 || bitIndex > 7)
			throw new IllegalArgumentException("'bitIndex' = " + bitIndex + ", but it should be between 0 and 7");
		if (numberOfBits < 1 || numberOfBits > 8)
			throw new IllegalArgumentException("'numberOfBits' = " + numberOfBits + ", but it should be between 1 and 8");
		// The next byte is required only when the bit group crosses into it.
		if (byteIndex >= array.length || (bitIndex + numberOfBits > 8 && byteIndex + 1 >= array.length))
			throw new IllegalArgumentException("'array' parameter doesn't have enough bytes to parse. 'array.Length' = " + array.length + ", 'byteIndex' = " + byteIndex + ", 'bitIndex' = " + bitIndex + ", 'numberOfBits' = " + numberOfBits);
		// The sign extension of the first byte is cleared by the mask below, which keeps only 16
		// bits.
		int raw = array[byteIndex] << 8;
		if (bitIndex + numberOfBits > 8)
		{
			raw |= ByteMath.toUnsignedInt(array[byteIndex + 1]);
		}
		raw &= masks[bitIndex]; //zero out left bits
		raw &= ~masks[bitIndex + numberOfBits]; //zero out right bits
		// With bitIndex 6 and 4 bits, the group spans both bytes and is shifted right by 16-6-4 =
		// 6. An 8-bit group with its top bit set comes back negative.
		return (byte)(raw >>> (16 - bitIndex - numberOfBits));
	}
	}
