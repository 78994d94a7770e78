package com.valvatra.WorkAudioBook.text;

/**
 * Value filter to apply to list of items.
 */
public interface ValueFilter
{
	/**
	 * Checks if an item is accepted for the filter.
	 *
	 * @return True to accept item and false otherwise.
	 */
	boolean accept(Object item, double value);
}
