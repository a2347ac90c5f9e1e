/*
 * Only forwards the borders; all counting and reporting are inherited unchanged.
 */
package mue;

/**
 * Hit statistic of real bullets, kept per wave surfing configuration; counts as HitStatistic.
 */
class RealHitStatistic extends HitStatistic
{
	public RealHitStatistic(int[] distanceBuckets)
	{
		super(distanceBuckets);
	}
}
