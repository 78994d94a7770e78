/*
 * Describes one stretch of sound, in seconds, found by BoundaryDetector. It also records the
 * summed level above the noise floor on either side and the region's score. Ordering by score lets
 * the detector rank candidates, and the fade points depend on BoundaryDetector.edgeMargin.
 */
package com.valvatra.WorkAudioBook.model;

import com.valvatra.WorkAudioBook.text.TextUtils2;

public final class Region implements Comparable { // sound interval
	public double start;
	public double length;
	public double areaBefore;
	public double areaAfter;
	public boolean containsSubEdge;
	public double value;

	@Override public int compareTo(Object o) {
		return compareByValue((Region) o);
	}

	public Region(double start, double length, double areaBefore) {
		this.start	= start;
		this.length	= length;
		this.areaBefore = areaBefore;
	}

	/**
	 * Ascending by value; BoundaryDetector reverses the list after sorting to put the highest
	 * first.
	 */
	public int compareByValue(Region other) {
		return Double.compare(this.value, other.value);
	}

	public double getEnd() {
		return start + length;
	}

	public double getFadeInEnd() {
		// Regions shorter than two edge margins use 60% of the length, so fade-in end and fade-out
		// start coincide; for example length 0.5 with margin 0.4 gives start + 0.3.
		if (length < (2.0 * BoundaryDetector.edgeMargin)) {
			return start + (length * 0.6);
		} else {
			return start + BoundaryDetector.edgeMargin;
		}
	}

	public double getFadeOutStart() {
		if (length < (2.0 * BoundaryDetector.edgeMargin)) {
			return start + (length * 0.6);
		} else {
			return start + length - BoundaryDetector.edgeMargin;
		}
	}

	@Override public String toString() {
		return TextUtils2.join("; ",
				"Start: " + String.format("%.2f", start),
				"Length: " + String.format("%.2f", length),
				"Area before: " + String.format("%.2f", areaBefore),
				"Area after: " + String.format("%.2f", areaAfter),
				"Contains sub's edge: " + containsSubEdge,
				"Value: " + String.format("%.4f", value)
		);
	}
}
