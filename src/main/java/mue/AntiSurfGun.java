/*
 * Aims a guess-factor gun and learns from enemy waves. onScanWave receives each wave's result,
 * turns the enemy's position into a range of guess factors and rolls it into a per-target
 * histogram. getFireAngle reads the most visited bin of the matching segment and scales it by the
 * escape angle. The histograms live in a static map keyed by enemy name, which the constructor
 * creates only while it is null, so they outlive individual gun instances. Segments split the data
 * by distance, speed, acceleration state and how much room the walls leave along and against the
 * orbit.
 */
package mue;

import java.util.HashMap;
import java.util.Map;

import robocode.AdvancedRobot;

class AntiSurfGun extends GunBase {

	/**
	 * Number of bins on each side of the centre; a segment holds 2 * 17 + 1 = 35 bins, with bin 17
	 * meaning guess factor 0.
	 */
	protected static final int GUESS_BUCKETS = 17;
	protected static final int DISTANCE_BUCKETS[] = { 200, 400, 600 };
	protected static final int VELOCITY_BUCKETS[] = { 1, 3, 5, 7 };
	/**
	 * Fractions of the escape angle probed for walls in the orbit direction; the negative reverse
	 * fractions probe the opposite direction.
	 */
	protected static final double WALL_BUCKETS[] = { 0.2, 0.5, 0.8, 1.2 };
	protected static final double REVERSE_WALL_BUCKETS[] = { -0.35, -0.8 };

	protected static final int CONSTANTSPEED = 0;
	protected static final int ACCELERATION = 1;
	protected static final int DECELERATION = 2;

	/**
	 * Share of new data per update: 0.25 for real bullets, a third of that (about 0.083) for
	 * virtual ones.
	 */
	protected static final float ROLLING_FACTOR = 0.25f;
	protected static final float VIRTUAL_ROLLING_FACTOR = ROLLING_FACTOR / 3;

	protected static Map targetDatas = null;

	public AntiSurfGun(AdvancedRobot robot) {
		super(robot, "AntiSurfGun");
		if (targetDatas == null) {
			targetDatas = new HashMap(10);
		}
	}

	protected double getFireAngle(Position ownPosition, RobotData enemyData, double power, long time) {
		Position enemyPosition = enemyData.guessPosition();
		double angle = Util.direction(ownPosition.getX(), ownPosition.getY(), enemyPosition.getX(), enemyPosition
				.getY());
		// With no recorded waves for this enemy the gun fires straight at the guessed position.
		TargetData targetData = (TargetData) targetDatas.get(enemyData.getName());
		if (targetData == null) {
			return angle;
		}
		double guessFactor = targetData.getGuessFactor(ownPosition.getX(), ownPosition.getY(), enemyPosition.getX(),
				enemyPosition.getY(), enemyData.getVelocity(), enemyData.getOrbitDirection(), enemyData
						.getTimeSinceLastAcceleration(), enemyData.getTimeSinceLastDeceleration(), power);
		double distance = Util.distance(ownPosition.getX(), ownPosition.getY(), enemyPosition.getX(), enemyPosition
				.getY());
		// Escape angle in degrees from the bullet's flight time, rounded up to whole ticks, at 8
		// units per tick; e.g. power 2 gives speed 14, and at distance 420 that is 30 ticks,
		// asin(240 / 420) ≈ 34.8°.
		double maxEscapeAngle = Math.toDegrees(Math.asin(8 * Math.ceil(distance / (20 - 3 * power)) / distance));
		// Flipping the sign makes positive guess factors point along the enemy's orbit.
		if (enemyData.getOrbitDirection() == -1) {
			maxEscapeAngle *= -1;
		}
		return angle + guessFactor * maxEscapeAngle;
	}

	public void onScanWave(String targetName, FireSnapshot snapshot, double x, double y, boolean hit) {
		double angle = Util.direction(snapshot.getOriginX(), snapshot.getOriginY(), x, y);
		// Widens the observed bearing by atan(20 / distance) on each side, so the update covers a
		// band rather than a single angle.
		double maxEscapeAngle = Math.toDegrees(Math.atan(20.0 / snapshot.getDistance()));
		double min = snapshot.getGuessFactor(angle - maxEscapeAngle);
		double max = snapshot.getGuessFactor(angle + maxEscapeAngle);
		// Mapping through the snapshot can reverse the order when the orbit direction is negative,
		// so the two ends are sorted here.
		if (max < min) {
			double temp = min;
			min = max;
			max = temp;
		}
		TargetData targetData = (TargetData) targetDatas.get(targetName);
		if (targetData == null) {
			targetData = new TargetData(getBattleFieldWidth(), getBattleFieldHeight());
			targetDatas.put(targetName, targetData);
		}
		targetData.adapt(snapshot.getOriginX(), snapshot.getOriginY(), snapshot.getTargetX(), snapshot.getTargetY(),
				snapshot.getVelocity(), snapshot.getOrbitDirection(), snapshot.getTimeSinceLastAcceleration(), snapshot
						.getTimeSinceLastDeceleration(), snapshot.getPower(), min, max, hit);
	}

	protected static final class TargetData {

		/**
		 * Indices: distance bucket, velocity bucket, acceleration state, wall bucket, reverse wall
		 * bucket, guess bin.
		 */
		private float guessFactors[][][][][][] = new float[DISTANCE_BUCKETS.length + 1][VELOCITY_BUCKETS.length + 1][3][WALL_BUCKETS.length + 1][REVERSE_WALL_BUCKETS.length + 1][GUESS_BUCKETS * 2 + 1];

		private double battleFieldWidth;

		private double battleFieldHeight;

		public TargetData(double battleFieldWidth, double battleFieldHeight) {
			this.battleFieldWidth = battleFieldWidth;
			this.battleFieldHeight = battleFieldHeight;
		}

		private boolean isInsideField(double x, double y) {
			// Keeps 18 units of margin to every wall, half of a robot's 36-unit width.
			return x >= 18.0 && x <= battleFieldWidth - 18.0
					&& y >= 18.0 && y <= battleFieldHeight - 18.0;
		}

		private float[] getSegment(double originX, double originY, double targetX, double targetY,
				double enemyVelocity, int orbitDirection, int timeSinceLastAcceleration, int timeSinceLastDeceleration,
				double power) {
			int distance = (int) Math.round(Util.distance(originX, originY, targetX, targetY));
			int velocity = Math.abs((int) Math.round(enemyVelocity));
			int distanceIndex = Util.findSegmentationIndex(DISTANCE_BUCKETS, distance);
			int velocityIndex = Util.findSegmentationIndex(VELOCITY_BUCKETS, velocity);
			int accelerationIndex = CONSTANTSPEED;
			// Counts as accelerating only when the speed-up came within the last tick and after
			// the last slow-down; equal counters leave the state at constant speed.
			if (timeSinceLastAcceleration < 2 && timeSinceLastAcceleration < timeSinceLastDeceleration) {
				accelerationIndex = ACCELERATION;
			}
			if (timeSinceLastDeceleration < 2 && timeSinceLastAcceleration > timeSinceLastDeceleration) {
				accelerationIndex = DECELERATION;
			}
			double absBearing = Util.directionRadians(originX, originY, targetX, targetY);
			// Uses the full asin(8 / bullet speed) in radians, e.g. power 3 gives asin(8 / 11) ≈
			// 0.815; unlike getFireAngle it ignores distance.
			double maxEscapeAngle = Math.asin(8 / (20 - 3 * power));
			if (orbitDirection == -1) {
				maxEscapeAngle *= -1;
			}
			int wallIndex = 0;
			// Counts the leading fractions whose probe point, at the enemy's distance, stays
			// inside the field; it stops at the first point outside, so the index runs from 0 to
			// 4.
			for (wallIndex = 0; wallIndex < WALL_BUCKETS.length; wallIndex++) {
				if (!isInsideField(originX + Math.sin(absBearing + maxEscapeAngle * WALL_BUCKETS[wallIndex]) * distance,
						originY + Math.cos(absBearing + maxEscapeAngle * WALL_BUCKETS[wallIndex]) * distance)) {
					break;
				}
			}
			int reverseWallIndex = 0;
			for (reverseWallIndex = 0; reverseWallIndex < REVERSE_WALL_BUCKETS.length; reverseWallIndex++) {
				if (!isInsideField(originX + Math.sin(absBearing + maxEscapeAngle * REVERSE_WALL_BUCKETS[reverseWallIndex])
						* distance, originY + Math.cos(absBearing + maxEscapeAngle * REVERSE_WALL_BUCKETS[reverseWallIndex])
						* distance)) {
					break;
				}
			}
			return guessFactors[distanceIndex][velocityIndex][accelerationIndex][wallIndex][reverseWallIndex];
		}

		public double getGuessFactor(double originX, double originY, double targetX, double targetY,
				double enemyVelocity, int orbitDirection, int timeSinceLastAcceleration, int timeSinceLastDeceleration,
				double power) {
			float segment[] = getSegment(originX, originY, targetX, targetY, enemyVelocity, orbitDirection,
					timeSinceLastAcceleration, timeSinceLastDeceleration, power);
			// Starts from the centre bin, so an empty segment yields factor 0; scanning down from
			// bin 34 with a strict comparison keeps the centre on a tie with it and otherwise
			// picks the highest of the tied bins.
			int maxIndex = GUESS_BUCKETS;
			for (int index = GUESS_BUCKETS * 2; index >= 0; index--) {
				if (segment[index] > segment[maxIndex]) {
					maxIndex = index;
				}
			}
			// E.g. bin 26 gives (26 - 17) / 17 ≈ 0.53.
			return (maxIndex - GUESS_BUCKETS) / ((double) GUESS_BUCKETS);
		}

		public void adapt(double originX, double originY, double targetX, double targetY, double enemyVelocity,
				int orbitDirection, int timeSinceLastAcceleration, int timeSinceLastDeceleration, double power,
				double min, double max, boolean real) {
			// Maps factors to bins and clamps them to 0..34; e.g. min -0.2 gives round(13.6) = 14,
			// and max 0.1 gives round(18.7) = 19.
			int minIndex = Util.confine((int) Math.round(min * GUESS_BUCKETS + GUESS_BUCKETS), 0, GUESS_BUCKETS * 2);
			int maxIndex = Util.confine((int) Math.round(max * GUESS_BUCKETS + GUESS_BUCKETS), 0, GUESS_BUCKETS * 2);
			float segment[] = getSegment(originX, originY, targetX, targetY, enemyVelocity, orbitDirection,
					timeSinceLastAcceleration, timeSinceLastDeceleration, power);
			float rollingFactor = real ? ROLLING_FACTOR : VIRTUAL_ROLLING_FACTOR;
			// Decays every bin first, so the segment stays a rolling average in which old data
			// fades.
			for (int index = 0; index <= GUESS_BUCKETS * 2; index++) {
				segment[index] *= 1 - rollingFactor;
			}
			if (minIndex == maxIndex) {
				segment[minIndex] += rollingFactor;
			} else {
				// Adds a parabola that peaks at rollingFactor in the middle and falls to 1 -
				// 1.5876 / 4 ≈ 0.60 of it at both ends; for bins 14 to 19 the multiplier is 0.0635
				// around a middle of 16.5.
				float multiplier = 1.5876f / ((maxIndex - minIndex) * (maxIndex - minIndex));
				float middle = (minIndex + maxIndex) / 2f;
				for (int index = maxIndex; index >= minIndex; index--) {
					segment[index] += rollingFactor * (1 - multiplier * (index - middle) * (index - middle));
				}
			}
		}

	}

}
