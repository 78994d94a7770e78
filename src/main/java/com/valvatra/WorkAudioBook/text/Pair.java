/*
 * Generic mutable key and value holder with null-aware equality and a matching hash.
 * ByValueComparator orders pairs by their values alone and ignores the keys.
 */
package com.valvatra.WorkAudioBook.text;

import java.util.Comparator;

public  class Pair<K, V>
{
	public Pair(K key, V value)
	{
		this.key = key;
		this.value = value;
	}

	public K key;
	public V value;

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
		{
			return true;
		}
		if (!(other instanceof Pair))
		{
			return false;
		}
		// Generic types are not checked at run time, so the match rests on the elements' own
		// equals.
		Pair<K, V> p = (Pair<K, V>)other;
		return (key == null ? p.key == null : key.equals(p.key)) && 
			(value == null ? p.value == null : value.equals(p.value));
	}

	@Override
	public int hashCode()
	{
		// Agrees with equals, with null counted as 0; a pair and its key-value swap hash alike.
		return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
	}

	@Override
	public String toString()
	{
		return key + "=" + value;
	}

	/**
	 * Compares pairs by values. Values must implement Comparable interface. Nulls are not allowed.
	 */
	public static class ByValueComparator<K1, V1 extends Comparable<V1>> implements Comparator
	{
		@SuppressWarnings("unchecked")
		@Override
		public int compare(Object a, Object b)
		{
			// The comparator is raw, so it takes Object; passing anything other than a Pair throws
			// ClassCastException.
			return compareValues((Pair<K1, V1>)a, (Pair<K1, V1>)b);
		}

		public int compareValues(Pair<K1, V1> a, Pair<K1, V1> b)
		{
			// A null value in a throws NullPointerException.
			return a.value.compareTo(b.value);
		}
	}
}
