/*
 * Stores shorts in a list of fixed-size arrays, so growing allocates one new block instead of
 * copying everything. Only the last block, current, can be partly filled, and size and toArray
 * both depend on that. toArray copies the full blocks and then the used part of current into one
 * new array.
 */
package com.valvatra.WorkAudioBook.text;

import java.util.ArrayList;

/**
 * Optimized array-like structure to store short values with block allocation.
 */
public final class ShortBlockList
{
	public ShortBlockList(int initialValueCapacity, int blockSize)
	{
		this.blockSize = blockSize;
		// The capacity only sizes the list of blocks, e.g. 100 values in blocks of 32 reserve 4
		// slots; a blockSize of 0 throws ArithmeticException.
		blocks = new ArrayList<short[]>(initialValueCapacity / this.blockSize + 1);
		current = new short[this.blockSize];
		blocks.add(current);
		currentSize = 0;
	}

	public void add(short value)
	{
		// A fresh block starts only when a value arrives and the current one is full, so current
		// is never empty after the first add.
		if (currentSize >= blockSize)
		{
			current = new short[blockSize];
			blocks.add(current);
			currentSize = 0;
		}
		current[currentSize++] = value;
	}

	public int size()
	{
		// Every block except the last is full, e.g. blockSize 8, two blocks and currentSize 3 give
		// 11.
		return (blocks.size() - 1) * blockSize + currentSize;
	}

	public short[] toArray()
	{
		short[] a = new short[size()];
		int x = 0;
		for (int i = 0; i < blocks.size() - 1; i++)
		{
			System.arraycopy(blocks.get(i), 0, a, x, blockSize);
			x += blockSize;
		}
		System.arraycopy(current, 0, a, x, currentSize);
		return a;
	}

	private ArrayList<short[]> blocks;
	private short[] current;
	private int blockSize;
	private int currentSize;
}
