/*
 * Keeps an overall rolling hit ratio, and one for each distance segment, next to the inherited
 * shot and hit counts. Each outcome first updates the base counts, then moves both the segment's
 * ratio and the overall ratio: a hit pulls them toward 1, a miss shrinks them toward 0.
 */
package mue;

import java.util.Arrays;

class VirtualHitStatistic extends HitStatistic
{
	private float rollingHitRatio;
	private float[] rollingHitRatios;
	private float hitRollingFactor, missRollingFactor;

	public VirtualHitStatistic(int[] distanceSegmentBorders, float initialRollingHitRatio,
		float hitRollingFactor, float missRollingFactor)
	{
		super(distanceSegmentBorders);
		this.hitRollingFactor = hitRollingFactor;
		this.missRollingFactor = missRollingFactor;
		this.rollingHitRatio = initialRollingHitRatio;
		// n borders split distances into n+1 segments, hence one extra slot.
		this.rollingHitRatios = new float[distanceSegmentBorders.length + 1];
		Arrays.fill(this.rollingHitRatios, initialRollingHitRatio);
	}
		
	public void addHit(int distance, double power)
	{
		// A hit also counts as a shot, so callers report each outcome once.
		super.addShot(distance, power);
		super.addHit(distance, power);

		// update rolling hit-ratio if hit
		int index = Util.findSegmentationIndex(buckets, distance);
		// With a factor of 0.1, a ratio of 0.5 becomes 0.1 + 0.9 * 0.5 = 0.55.
		rollingHitRatios[index] = hitRollingFactor + (1.0f - hitRollingFactor) * rollingHitRatios[index];
		rollingHitRatio = hitRollingFactor + (1.0f - hitRollingFactor) * rollingHitRatio;
	}

	public void addMiss(int distance, double power)
	{
		super.addShot(distance, power);

		// update rolling hit-ratio if miss
		rollingHitRatios[Util.findSegmentationIndex(buckets, distance)] *= (1.0f - missRollingFactor);
		// With a factor of 0.1, a ratio of 0.5 drops to 0.45.
		rollingHitRatio *= (1.0f - missRollingFactor);
	}
	
	// rolling hit-ratio for distance
	public final float rollingHitRatio(int distance)
	{
		return rollingHitRatios[Util.findSegmentationIndex(buckets, distance)];
	}

	// overall rolling hit-ratio
	public final float rollingHitRatio()
	{
		return rollingHitRatio;
	}

	public final void resetRollingHitRatios(float rollingHitRatio)
	{
		this.rollingHitRatio = rollingHitRatio;
		Arrays.fill(this.rollingHitRatios, rollingHitRatio);
	}
	
}
