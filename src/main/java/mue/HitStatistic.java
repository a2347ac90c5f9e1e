/*
 * addShot and addHit each raise a total and the counter of the shot's distance segment. The counts
 * only grow, and power does not enter them. hitRatio and evaluate derive ratios from those
 * counters.
 */
package mue;

/**
 * Counts shots and hits, overall and per distance segment.
 */
class HitStatistic
{
	protected int[] buckets; // distance segment borders
	private int shots, hits;
	private int[] segmentShots, segmentHits;

	public HitStatistic(int[] distanceBuckets)
	{
		this.buckets = distanceBuckets;
		// The borders split distances into one more segment than there are borders.
		this.segmentShots = new int[distanceBuckets.length + 1];
		this.segmentHits = new int[distanceBuckets.length + 1];
	}

	public void addShot(int distance, double power)
	{
		shots++;
		// With borders {100, 300}, distance 250 is counted in segment 1 and distance 300 in
		// segment 2.
		segmentShots[Util.findSegmentationIndex(buckets, distance)]++;
	}

	// counts the hit only; the shot is counted by addShot
	public void addHit(int distance, double power)
	{
		hits++;
		segmentHits[Util.findSegmentationIndex(buckets, distance)]++;
	}

	public final int shots()
	{
		return shots;
	}

	public final int hits()
	{
		return hits;
	}

	// 0 with no shots
	public final double hitRatio()
	{
		return shots > 0 ? (double) hits / shots : 0;
	}

	// overall figures, then one line per distance segment
	public String evaluate()
	{
		StringBuffer result = new StringBuffer();
		result.append("  overall: ").append(hitRatio()).append(" (").append(hits).append(" / ").append(shots).append(")\n");
		for (int i = 0; i < segmentShots.length; i++)
		{
			// Labels run from the previous border, or 0, to the next; the last segment is open,
			// for example "300..: ".
			result.append("  ").append(i == 0 ? 0 : buckets[i - 1]).append("..");
			result.append(i < buckets.length ? String.valueOf(buckets[i]) : "").append(": ");
			// An empty segment shows 0 instead of dividing by zero.
			result.append(segmentShots[i] > 0 ? (double) segmentHits[i] / segmentShots[i] : 0);
			result.append(" (").append(segmentHits[i]).append(" / ").append(segmentShots[i]).append(")\n");
		}
		return result.toString();
	}
}
