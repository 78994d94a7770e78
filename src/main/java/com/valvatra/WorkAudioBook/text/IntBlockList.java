/*
 * Stores ints in a list of fixed-size arrays, so growing allocates one new block instead of
 * copying everything. Only the last block, current, can be partly filled, and size and toArray
 * both depend on that. toArray flattens the blocks into one new array.
 */
package com.valvatra.WorkAudioBook.text;

import java.util.ArrayList;

/**
 * Optimized array-like structure to store integer values with block allocation.
 */
public final class IntBlockList
{
	public IntBlockList(int initialValueCapacity, int blockSize)
	{
		this.blockSize = blockSize;
		// The capacity only sizes the list of blocks; a blockSize of 0 throws ArithmeticException
		// here.
		blocks = new ArrayList<int[]>(initialValueCapacity / this.blockSize + 1);
		current = new int[this.blockSize];
		blocks.add(current);
		currentSize = 0;
	}

	public void add(int value)
	{
		// A new block is allocated only when a value arrives and the current one is full.
		if (currentSize >= blockSize)
		{
			current = new int[blockSize];
			blocks.add(current);
			currentSize = 0;
		}
		current[currentSize++] = value;
	}

	public int size()
	{
		// Every block but the last is full, e.g. blockSize 4, three blocks and currentSize 2 give
		// 2*4+2 = 10.
		return (blocks.size() - 1) * blockSize + currentSize;
	}

	public int[] toArray()
	{
		int[] a = new int[size()];
		int x = 0;
		for (int i = 0; i < blocks.size() - 1; i++)
		{
			System.arraycopy(blocks.get(i), 0, a, x, blockSize);
			x += blockSize;
		}
		System.arraycopy(current, 0, a, x, currentSize);
		return a;
	}

	private ArrayList<int[]> blocks;
	private int[] current;
	private int blockSize;
	private int currentSize;
}
