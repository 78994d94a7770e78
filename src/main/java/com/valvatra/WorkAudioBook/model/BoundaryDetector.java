package com.valvatra.WorkAudioBook.model;

import com.valvatra.WorkAudioBook.layout.SubtitleBlock;
import com.valvatra.WorkAudioBook.layout.SubtitleFile;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Finds spans where the smoothed sample level stays at or below a floor level derived from the
 * histogram. These spans are scored as candidate cursor targets near a position given in seconds.
 */
public final class BoundaryDetector {
	public static double floorRatio = 0.5; // minimum for scoring
	public static double minGap = 1.5; // ignore regions closer than this to the cursor position
	public static double windowSize = 7.0;  // region scoring range
	/**
	 * Public static tunables are shared by every detector, and edgeMargin also sets Region's fade
	 * points.
	 */
	public static double edgeMargin = 0.4;
	public static double smoothWindow = 0.2;
	public static double noiseFloor = 0.05;  // share of samples allowed below the floor
	public static double quietThreshold = 0.15; // share of the counts above the floor that may be absorbed into it
	private final short[] samples;
	private final double sampleInterval;
	private double gainDecay;

	public BoundaryDetector(short[] samples, double sampleInterval) {
		this.samples = samples;
		this.sampleInterval = sampleInterval;
	}

	public DetectionResult findBoundary(double position, boolean movingForward, SubtitleFile subtitles) {
		DetectionResult r = new DetectionResult();

		// Scan an area around the new position of the cursor
		ArrayList<Region> regions;
		if (movingForward) {
			// The scan reaches 5 s past windowSize so that regions near the window edge get their
			// full length and following sound. Only minGap..windowSize feeds the histogram.
			regions = collectRegions(position , position + windowSize + 5.0, position + minGap, position + windowSize);
		} else {
			regions = collectRegions(position - windowSize - 5.0, position, position - windowSize, position - minGap);
		}

		// Update cursor start position to leading sound edge
		for (Region interval : regions) {
			if (movingForward) {
				// A region starting before, or within 0.2 s after, the cursor moves the cursor to
				// edgeMargin before its end, but never before its start. Example: position 10 and
				// region 9.9–11.0 give offset 0.6.
				if (((interval.start - position) < 0.2) && (interval.getEnd() - edgeMargin > position)) {
					r.offset = Math.max(interval.start, interval.getEnd() - edgeMargin) - position;
				}
			} else {
				if (((position - interval.getEnd()) < 0.2) && (interval.start + edgeMargin < position)) {
					r.offset = position - Math.min(interval.getEnd(), interval.start + edgeMargin);
					// Regions are in time order. Going back, the first match wins, while going
					// forward a later match overrides an earlier one.
					break;
				}
			}
		}
		// scan the given window from the leading sound edge
		if (r.offset > 0) {
			if (movingForward) {
				position += r.offset;
				regions = collectRegions(position , position + windowSize + 5.0, position + minGap, position + windowSize);
			} else {
				position -= r.offset;
				regions = collectRegions(position - windowSize - 5.0, position, position - windowSize, position - minGap);
			}
		}

		r.rawRegions = regions;

		// Keep only regions with the sound edge in the specified scanning window
		ArrayList<Region> auxList = new ArrayList<>(regions.size());
		for (Region interval : regions) {
			if (movingForward) {
				// Filtering uses the region edge nearer the cursor: its start going forward, its
				// end going back.
				if ((position + minGap < interval.start) && (interval.start < position + windowSize)) {
					auxList.add(interval);
				}
			} else {
				if ((position - windowSize < interval.getEnd()) && (interval.getEnd() < position - minGap)) {
					auxList.add(interval);
				}
			}
		}
		regions = auxList;

		// Mark regions containing subtitle edges
		if ((regions.size() > 0) && (subtitles != null)) {
			// markEdges needs a non-empty list in time order.
			markEdges(regions, subtitles);
		}

		// merge areas after/before neighbor regions if it's to small
		auxList = new ArrayList(regions.size());
		if (regions.size() == 1) {
			auxList.add(regions.get(0));
		} else if (regions.size() > 1) {
			// j is the region being carried, and i is the one compared with it.
			int i = 1;
			int j = 0;
			// **** merge regions

			while (i < regions.size()) {
				Region edge1 = regions.get(j);
				Region edge2 = regions.get(i);
				int action = 0;
				double gap;

				double value1Instant = edge1.length * (edge1.containsSubEdge ? 2 : 1); // length, doubled for a subtitle edge
				double value2Instant = edge2.length * (edge2.containsSubEdge ? 2 : 1);
				gap = edge2.start - edge1.getEnd();

				// Both values above 0.5 are never merged. Both above 0.3 merge only across a gap
				// under 0.4, and any other pair across a gap under 1.2. The lower value is
				// dropped, and on a tie the second is dropped. Example: lengths 0.2 and 0.8 with a
				// gap of 1.0 drop the first.
				if ((value1Instant > 0.5) && (value2Instant > 0.5)) {
					action = 0;
				} else if ((value1Instant > 0.3) && (value2Instant > 0.3)) {
					if (gap < 0.4) { // join if less than 0.4
						action = (value1Instant < value2Instant) ? 1 : 2;
					}
				} else if (gap < 1.2) { // join if less than 1.2
					action = (value1Instant < value2Instant) ? 1 : 2;
				} else {
					action = 0;
				}

				if (action == 0) { // don't merge
					auxList.add(edge1);
					j = i;
					i++;
				} else if (action == 1) { // merge first into second
					// The dropped region's surrounding areas are passed to its neighbours so the
					// scoring keeps them.
					if (auxList.size() > 0) { // add first region's area AFTER to last previous region
						auxList.get(auxList.size() - 1).areaAfter += edge1.areaAfter;
					}
					edge2.areaBefore += edge1.areaBefore; // add first region's area BEFORE to second region

					j = i;
					i++;
				} else if (action == 2) { // merge second into first
					// j stays put, so edge1 is compared with the next region.
					edge1.areaAfter += edge2.areaAfter; // add second region's area AFTER to first region

					i++;
					if (regions.size() > i) { // add second region's area BEFORE to the next region
						regions.get(i).areaBefore += edge2.areaBefore;
					}
				}
				// After the last pair, the carried region is the only one not yet added.
				if (i == regions.size()) {
					auxList.add(regions.get(j));
				}
			}
		}

		// **** apply weights to regions

		computeDecay();

		// Going back, the regions nearest the cursor come first, so the decay favours the nearest
		// subtitle edges.
		if (!movingForward) {
			Collections.reverse(auxList);
		}
		for (Region interval : auxList) {
			double valuePos = movingForward ? scaleForPosition(interval.start - position) : scaleForPosition(position - interval.getEnd());
			double valueLen = durationWeight(interval.length);
			double valueEdges = edgeWeight(interval.length, interval.areaBefore) + edgeWeight(interval.length, interval.areaAfter);
			double valueDecay = nextDecay(interval.containsSubEdge);

			// Example: pos 0.75, len 1.3, edges 2.0 and decay 1.0 give 1.95.
			interval.value = valuePos * valueLen * valueEdges * valueDecay;
		}

		// Ascending by value, then reversed, gives the highest value first.
		Collections.sort(auxList);
		Collections.reverse(auxList);

		// **** return result ****

		r.regions = auxList;
		return r;
	}

	// weight falling linearly from 1.0 at minGap to floorRatio at windowSize
	private double scaleForPosition(double distance) {
		// Example with the defaults: distance 4.25 gives 1 − 0.5 × 2.75 / 5.5 = 0.75.
		return 1 - (1 - floorRatio) * (distance - minGap) / (windowSize - minGap);
	}

	private void computeDecay() {
		// Reset on every call. With floorRatio 0.5 this is 2.5.
		gainDecay = 1.0 / floorRatio + 0.5;
	}

	private double nextDecay(boolean hasSubtitleEdge) {
		if (!hasSubtitleEdge) {
			return 1.0;
		} else {
			double value = gainDecay;
			// Successive subtitle-edge regions get 2.5, then about 1.58, then about 1.26, and so
			// on. Regions without one get 1.0.
			gainDecay = Math.sqrt(gainDecay);
			return value;
		}
	}

	private ArrayList<Region> collectRegions(double startSec, double endSec, double counterStartSec, double counterEndSec) {
		// create an array of smoothed values
		int startSample = (int) (startSec / sampleInterval);
		int endSample	= (int) (endSec / sampleInterval);
		int windowSamples = endSample - startSample;

		int counterStartSample = (int) (counterStartSec / sampleInterval);
		int counterEndSample = (int) (counterEndSec / sampleInterval);
		int counterWindowSamples = counterEndSample - counterStartSample;

		int smoothWindowSamples = (int) (smoothWindow / sampleInterval);
		int smoothOffset1 = smoothWindowSamples / 2;
		int smoothOffset2 = smoothWindowSamples - smoothOffset1;
		final int[] averages = new int[windowSamples];

		int i, k = 0;
		int pos;
		int sum = 0;

		for (i = startSample - smoothOffset1; i < startSample + smoothOffset2; i++) {
			sum += sampleAt(i);
		}

		for (pos = startSample; pos < endSample; pos++, k++) {
			averages[k] = sum / smoothWindowSamples;
			// Running sum: drop the oldest sample and add the next.
			sum = sum - sampleAt(pos - smoothOffset1) + sampleAt(pos + smoothOffset2);
		}

		// make histogram for averages in the range counterStartSec .. counterEndSec
		final int histogramSize = 1001;
		// Bins are indexed by the average itself, so averages must lie in 0..1000.
		final int[] avgHisto = new int[histogramSize];
		int avgBinNum;
		int avgBin;

		for (i = counterStartSample - startSample; i < counterEndSample - startSample; i++) {
			avgBinNum = averages[i];
			avgHisto[avgBinNum]++;
		}

		// convert to cumulative histogram
		for (i = histogramSize - 2; i >= 0; i--) {
			// From here on avgHisto[i] counts the averages that are at least i.
			avgHisto[i] += avgHisto[i + 1];
		}

		// find first histogram bin with more than noiseFloor of the samples below it
		int floor = (int) (noiseFloor * (double) counterWindowSamples);
		// Example: 550 counted samples with noiseFloor 0.05 give floor 27 and thresholdBin 523.
		int thresholdBin = counterWindowSamples - floor;
		i = 0;
		while ((i < histogramSize) && (thresholdBin <= avgHisto[i])) {
			i++;
		}

		// raise the floor through the following bins until their counts exceed quietThreshold of their total
		int totalBinCount = 0;
		for (k = i; k < histogramSize; k++) {
			totalBinCount += avgHisto[k];
		}

		int secondBinCount = (int) (quietThreshold * totalBinCount);
		int totalHistogram = 0;

		for (k = i; k < histogramSize; k++) {
			totalHistogram += avgHisto[k];
			if (totalHistogram > secondBinCount) {
				break;
			}
		}
		// If no bin qualified, avgBin is 1001. Nothing rises above it, so the whole window becomes
		// one region.
		avgBin = k;

		ArrayList<Region> regions = new ArrayList<>();

		int posAbove, posBelow;
		int areaAbove; // summed level above the noise floor
		int excess;

		if (windowSamples > 0) {
			// posBelow == -1 means the level is currently above avgBin. posAbove == -1 means the
			// window began below it.
			boolean isAbove = averages[0] > avgBin;

			areaAbove = isAbove ? averages[0] - avgBin : 0;
			posAbove = isAbove ? 0 : -1;
			posBelow = isAbove ? -1 : 0;

			for (i = 1; i < windowSamples; i++) {
				excess = averages[i] - avgBin;
				if (posBelow == -1) {
					if (excess > 0) {
						areaAbove += excess;
					} else {
						// The sound just ended. areaAbove keeps its summed excess until the level
						// rises again.
						posBelow = i;
					}
				} else {
					if (excess > 0) {
						// A rise closes the quiet span that began at posBelow.
						addRegion(regions, startSec, posAbove, areaAbove, posBelow, i);
						areaAbove = excess;
						posAbove = i;
						posBelow = -1;
					}
				}
			}
			// The last span runs to the window end whether or not the level rose again.
			addRegion(regions, startSec, posAbove, areaAbove, posBelow, windowSamples);
		}

		return regions;
	}

	private void addRegion(ArrayList<Region> regions, double startSec, int posAbove, int areaAbove, int posBelow, int posEnd) {
		boolean joinThis = true;
		// Integer division. Example: an area of 450 over 50 samples averages 9, so it is joined.
		if ((posBelow == -1) || (posAbove == -1) ||
				(areaAbove / (posBelow - posAbove)) >= 10) { // only a low average level above the floor is joined
			joinThis = false;
		}

		if (joinThis) {
			if (regions.size() == 0) {
				// A joined first region starts at the window start and covers the weak sound.
				regions.add(new Region(startSec, posEnd * sampleInterval, 0));
			} else {
				// Extends the previous region through the weak sound and this quiet span.
				regions.get(regions.size() - 1).length = startSec + posEnd * sampleInterval - regions.get(regions.size() - 1).start;
			}
		} else { // add last region to array, no join to next
			double areaBefore = (double) areaAbove * sampleInterval / 1000.0; // summed level above the floor times the sample interval, scaled by 1/1000
			// The same sound is the previous region's areaAfter and the new region's areaBefore.
			if (regions.size() > 0) {
				regions.get(regions.size() - 1).areaAfter = areaBefore;
			}
			// If the window ended during sound, only the previous region's areaAfter is set.
			if (posBelow != -1) {
				regions.add(new Region(startSec + posBelow * sampleInterval,
						(posEnd - posBelow) * sampleInterval, areaBefore));
			}
		}
	}

	private void markEdges(ArrayList<Region> regions, SubtitleFile subtitles) {
		int subIndex = subtitles.findBlockIndex(regions.get(0).start);
		int edgeIndex = 0;
		SubtitleBlock sub;
		double subEdge;
		Region edge;

		while (subIndex < subtitles.getBlockCount()) {
			sub = subtitles.blocks.get(subIndex);

			// Pass 0 checks the subtitle start and pass 1 its end.
			for (int pass = 0; pass < 2; pass++) {
				subEdge = (pass == 0) ? sub.startTime : sub.endTime;
				do {
					edge = regions.get(edgeIndex);
					if (subEdge < edge.getEnd()) {
						// edgeIndex is not advanced, so this region is checked again against the
						// next subtitle time. Both lists must be in ascending time.
						if (!(subEdge > edge.start)) {
							break;  // subtitle edge lies before this region
						}
						edge.containsSubEdge = true;
					}
					edgeIndex++;
				} while (edgeIndex < regions.size());

				if (edgeIndex == regions.size()) {
					return;  // no regions left
				}
			}
			subIndex++;
		}
	}

	private int sampleAt(int i) {
		// Indices outside the array read as 0, so areas before the start or past the end count as
		// quiet.
		return (i < 0) || (i >= samples.length) ? 0 : samples[i];
	}

	private double edgeWeight(double length, double leadingEdge) {
		if (length > 1.0) {
			return 1.0;
		} else if (leadingEdge < 0.15) {
			// Example: an area of 0.075 gives 0.75. The two edges summed range from 1.0 to 2.0.
			return 0.5 + (leadingEdge / 0.15) * 0.5;
		} else {
			return 1.0;
		}
	}

	private double durationWeight(double length) {
		/*	0 for length 0, 1.0 for length 0.4, rising to 1.6 at length 1.0 and above */
		if (length < 0.4) {
			return length / 0.4;
		} else if (length < 1.0) {
			// Example: length 0.7 gives 1.3.
			return 1.0 + ((length - 0.4) / 0.6) * 0.6;
		} else {
			return 1.6;
		}
	}
}
