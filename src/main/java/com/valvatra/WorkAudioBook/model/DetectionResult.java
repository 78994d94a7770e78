package com.valvatra.WorkAudioBook.model;

import java.util.ArrayList;

/**
 * Filled by BoundaryDetector.findBoundary. offset stays 0 when the cursor was not moved.
 */
public final class DetectionResult {
	public ArrayList<Region> regions;      // merged regions in the scoring window, sorted by value, highest first
	/**
	 * Taken before window filtering and merging, and from the rescan when offset > 0.
	 */
	public ArrayList<Region> rawRegions;   // all regions from scan
	public double offset;                  // shift of the position to the leading sound edge, in seconds
}
