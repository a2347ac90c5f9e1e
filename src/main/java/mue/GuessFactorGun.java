/*
 * Aims the gun from per-enemy histograms of where earlier waves found the enemy. Each histogram
 * has 47 guess-factor bins and is kept in two segmented tables, a fine one and a coarse "fast"
 * one. onScanWave takes a wave's firing snapshot and the enemy's position when the wave reached
 * it. It turns the span around that bearing into a lower and an upper guess factor and feeds them
 * to adapt for the snapshot's segments. getFireAngle looks up the same two segments for the
 * current situation, picks the peak of their normalised sum and scales it by an escape angle. The
 * per-enemy data sits in a static map shared by every instance.
 */
package mue;

import java.util.HashMap;
import java.util.Map;

import robocode.AdvancedRobot;

//---------------------------------------------------------------------------
// GuessFactorGun uses segmented GuessFactors.
//---------------------------------------------------------------------------
class GuessFactorGun extends GunBase {

    /**
     * Every segment holds 2 * 23 + 1 = 47 bins: index 0 is guess factor -1, index 23 is 0 and
     * index 46 is +1.
     */
    protected static final int GUESS_BUCKETS = 23;
    /**
     * The tables are sized one larger than each bucket list, so a value is expected to fall into
     * one of length + 1 segments.
     */
    protected static final int[] DISTANCE_BUCKETS = { 180, 360, 540, 720 };
    protected static final int[] FAST_DISTANCE_BUCKETS = { 250, 600 };
    protected static final int[] VELOCITY_BUCKETS = { 1, 3, 5, 7 };
    protected static final int[] FAST_VELOCITY_BUCKETS = { 2, 5 };
    /**
     * Buckets over the part of the bullet flight time since the last speed change. For example, 10
     * ticks at power 2 (bullet speed 14) over a distance of 400 gives 10 * 14 / 400 = 0.35.
     */
    protected static final double[] VELCHANGED_BUCKETS = { 0.0001,
            0.1, 0.3, 0.6, 1.0 };
    protected static final double[] FAST_VELCHANGED_BUCKETS = { 0.1, 0.4,
            0.8 };
    /**
     * Fractions of the maximum escape angle, each tested for whether the enemy could reach that
     * bearing without leaving the field. Negative reverse fractions test the side opposite the
     * orbit direction.
     */
    protected static final double[] WALL_BUCKETS = { 0.2, 0.5, 0.8, 1.2 };
    protected static final double[] FAST_WALL_BUCKETS = { 0.4, 0.9 };
    protected static final double[] REVERSE_WALL_BUCKETS = { -0.35, -0.8 };
    /**
     * Index values for the third table dimension, which has size 3.
     */
    protected static final int CONSTANTSPEED = 0;
    protected static final int ACCELERATION = 1;
    protected static final int DECELERATION = 2;
    /**
     * Each adapt shrinks every bin of a segment by (1 - factor) and adds up to the factor. Real
     * waves learn three times faster than virtual ones, and the fast table learns faster than the
     * fine one.
     */
    protected static final float ROLLING_FACTOR = 0.006f;
    protected static final float FAST_ROLLING_FACTOR = 0.008f;
    protected static final float VIRTUAL_ROLLING_FACTOR = 0.002f;
    protected static final float FAST_VIRTUAL_ROLLING_FACTOR = FAST_ROLLING_FACTOR / 3;
    /**
     * Keyed by enemy name and created only once, so all guns built later read and extend the same
     * statistics.
     */
    protected static Map targetDatas = null;

    //-----------------------------------------------------------------------
    // Constructor.
    public GuessFactorGun(AdvancedRobot robot) {
        super(robot, "GuessFactorGun");
        if (targetDatas == null)
            targetDatas = new HashMap(10);
    }

    //-----------------------------------------------------------------------
    // Returns the angle to fire to.
    protected double getFireAngle(Position myPosition, RobotData target,
            double firePower, long time) {
        // All geometry uses the guessed target position, not the last scanned one.
        Position targetPosition = target.guessPosition();
        double headingToTarget = Util.direction(myPosition.getX(),
                myPosition.getY(), targetPosition.getX(), targetPosition.getY());
        TargetData targetData = (TargetData) targetDatas.get(target.getName());
        // Until the first wave of this enemy has been learned, the gun aims straight at it.
        if (targetData == null)
            return headingToTarget;

        /* The fire angle is the heading to the target, corrected by the
        guess factor and the maximum escape angle. */
        double guessFactor = targetData.getGuessFactor(myPosition.getX(),
                myPosition.getY(), targetPosition.getX(), targetPosition.getY(),
                target.getVelocity(), target.getOrbitDirection(),
                target.getTimeSinceLastAcceleration(),
                target.getTimeSinceLastDeceleration(), firePower);
        double distanceToTarget = Util.distance(myPosition.getX(),
                myPosition.getY(), targetPosition.getX(), targetPosition.getY());
        // The escape angle here is asin(8 * flight ticks / distance), with the flight time rounded
        // up. For example, at distance 400 and power 2 the bullet speed is 14, ceil(28.57) = 29
        // ticks, and asin(8 * 29 / 400) = asin(0.58) ≈ 35.5°, so guess factor 0.5 turns the gun
        // about 17.7°.
        double fireAngle = guessFactor
                * Math.toDegrees(Math
                        .asin(8.0
                                * Math.ceil(distanceToTarget
                                        / (20.0 - 3.0 * firePower))
                                / distanceToTarget));
        // Positive guess factors are stored relative to the orbit direction, so the offset is
        // mirrored for an enemy orbiting the other way.
        if (target.getOrbitDirection() == -1)
            fireAngle *= -1.0;
        return headingToTarget + fireAngle;
    }

    //-----------------------------------------------------------------------
    // Collects position information to detect correlations between the enemy
    // positions along its basic course and the bullet flight time.
    public void onScanWave(String targetName, FireSnapshot fireSnapshot,
            double targetX, double targetY, boolean isRealWave) {
        // Calculate upper and lower escape limit, and the GuessFactor.
        double alpha = Util.direction(fireSnapshot.getOriginX(),
                fireSnapshot.getOriginY(), targetX, targetY);
        // Despite its name, this is the half-width of a window of 20 units on each side of bearing
        // alpha, seen from the wave origin. At distance 400 it is atan(0.05) ≈ 2.9°.
        double maximumEscapeAngle = Math.toDegrees(Math.atan(20.0
                / fireSnapshot.getDistance()));
        // The snapshot converts each edge bearing into a guess factor relative to its own firing
        // situation.
        double guessFactor1 = fireSnapshot.getGuessFactor(alpha
                - maximumEscapeAngle);
        double guessFactor2 = fireSnapshot.getGuessFactor(alpha
                + maximumEscapeAngle);
        // The conversion can reverse the order of the two edges, and adapt walks bins from the
        // second index down to the first, so they must be ordered low to high.
        if (guessFactor2 < guessFactor1) {
            double temp = guessFactor1;
            guessFactor1 = guessFactor2;
            guessFactor2 = temp;
        }
        // Notify the target data.
        TargetData targetData = (TargetData) targetDatas.get(targetName);
        // Only arriving waves create an enemy's data, which is why getFireAngle must handle a
        // missing entry.
        if (targetData == null) {
            targetData = new TargetData(getBattleFieldWidth(),
                    getBattleFieldHeight());
            targetDatas.put(targetName, targetData);
        }
        // Segments are chosen from the situation at firing time, the same inputs getFireAngle uses
        // when it aims.
        targetData.adapt(fireSnapshot.getOriginX(), fireSnapshot.getOriginY(),
                fireSnapshot.getTargetX(), fireSnapshot.getTargetY(),
                fireSnapshot.getVelocity(), fireSnapshot.getOrbitDirection(),
                fireSnapshot.getTimeSinceLastAcceleration(),
                fireSnapshot.getTimeSinceLastDeceleration(),
                fireSnapshot.getPower(), guessFactor1, guessFactor2, isRealWave);
    }

    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    // TargetData contains GuessFactors for a specific target.
    protected static final class TargetData {

        /**
         * Dimensions: distance, velocity, movement state, wall, reverse wall, time since speed
         * change, then 47 bins. That gives 5 * 5 * 3 * 5 * 3 * 6 = 6750 segments.
         */
        private float[][][][][][][] guessFactors = new float[DISTANCE_BUCKETS.length +
                                                                1][VELOCITY_BUCKETS.length +
                1][3][WALL_BUCKETS.length +
                1][REVERSE_WALL_BUCKETS.length +
                1][VELCHANGED_BUCKETS.length +
                1][GUESS_BUCKETS * 2 +
                1];
        /**
         * The coarse table has no reverse-wall dimension and only 3 * 3 * 3 * 3 * 4 = 324
         * segments, so each of them fills with data far sooner than a fine segment.
         */
        private float[][][][][][] fastGuessFactors = new float[FAST_DISTANCE_BUCKETS.length +
                                                                  1][FAST_VELOCITY_BUCKETS.length +
                  1][3][FAST_WALL_BUCKETS.length +
                  1][FAST_VELCHANGED_BUCKETS.length +
                  1][GUESS_BUCKETS * 2 +
                  1];
        private double battleFieldWidth;
        private double battleFieldHeight;

        public TargetData(double battleFieldWidth, double battleFieldHeight) {
            this.battleFieldWidth = battleFieldWidth;
            this.battleFieldHeight = battleFieldHeight;
        }

        //-------------------------------------------------------------------
        // Checks if a point is inside the battlefield using a battlefield
        // margin.
        private boolean isInsideField(double x, double y) {
            // Keeps a margin of 18 on every side of the field.
            return x >= 18.0 && x <= battleFieldWidth - 18.0 && y >= 18.0
                    && y <= battleFieldHeight - 18.0;
        }

        //-------------------------------------------------------------------
        // Returns the segment to which the parameters belong.
        private float[] getSegment(double originX, double originY,
                double targetX, double targetY, double velocity,
                int orbitDirection, int timeSinceAcceleration,
                int timeSinceDeceleration, double firePower) {
            // Get the segment indices.
            int distance = (int) Math.round(Util.distance(originX, originY,
                    targetX, targetY));
            // Rounded and made absolute, so forward and backward motion at the same speed share a
            // bucket.
            int absVelocity = Math.abs((int) Math.round(velocity));
            int distanceIndex = Util.findSegmentationIndex(DISTANCE_BUCKETS,
                    distance);
            int velocityIndex = Util.findSegmentationIndex(VELOCITY_BUCKETS,
                    absVelocity);
            // Calculate acceleration state.
            int movementState = CONSTANTSPEED;
            // The more recent event decides the state. Equal times, for example when neither has
            // happened, leave constant speed.
            if (timeSinceAcceleration < timeSinceDeceleration)
                movementState = ACCELERATION;
            if (timeSinceAcceleration > timeSinceDeceleration)
                movementState = DECELERATION;
            // Get the wall index by simulating the max and reverse wall smooth.
            double headingToTarget = Util.directionRadians(originX, originY,
                    targetX, targetY);
            // Measured in radians from bullet speed alone: power 3 gives speed 11 and asin(8 / 11)
            // ≈ 0.81 rad. The sign follows the orbit direction so that positive fractions point
            // the way the enemy travels.
            double maximumEscapeAngle = Math.asin(8.0 / (20.0 - 3.0 * firePower));
            if (orbitDirection == -1)
                maximumEscapeAngle *= -1.0;
            // Test the max wall smooth.
            int wallIndex = 0;
            // Counts how many fractions in a row keep the projected point, at the same distance
            // from the origin, inside the field. It stops at the first point outside. If 0.2 fits
            // but 0.5 does not, the index is 1; in open field it reaches 4.
            while (wallIndex < WALL_BUCKETS.length) {
                if ((isInsideField(originX
                        + Math.sin(headingToTarget
                                + maximumEscapeAngle
                                * WALL_BUCKETS[wallIndex])
                                * distance, originY
                                + Math.cos(headingToTarget
                                        + maximumEscapeAngle
                                        * WALL_BUCKETS[wallIndex])
                                * distance) == false))
                    break;
                ++wallIndex;
            }
            // Test the reverse wall smooth.
            int reverseWallIndex = 0;
            // The same test against the orbit direction, giving index 0, 1 or 2.
            while (reverseWallIndex < REVERSE_WALL_BUCKETS.length) {
                if ((isInsideField(originX
                        + Math
                                .sin(headingToTarget
                                        + maximumEscapeAngle
                                        * REVERSE_WALL_BUCKETS[reverseWallIndex])
                                * distance, originY
                        + Math
                                .cos(headingToTarget
                                        + maximumEscapeAngle
                                        * REVERSE_WALL_BUCKETS[reverseWallIndex])
                        * distance) == false))
                    break;
                ++reverseWallIndex;
            }
            // Uses whichever speed change happened most recently.
            int ticksSinceVelocityChange = Math.min(timeSinceAcceleration,
                    timeSinceDeceleration);
            int velChangedIndex = Util.findSegmentationIndex(
                    VELCHANGED_BUCKETS, ticksSinceVelocityChange
                            * (20.0 - 3 * firePower) / distance);
            // Returns the stored array itself, so the increments in adapt update the table in
            // place.
            return guessFactors[distanceIndex][velocityIndex][movementState][wallIndex][reverseWallIndex][velChangedIndex];
        }

        /**
         * Repeats getSegment with the coarse buckets and without the reverse-wall test.
         */
        private float[] getFastSegment(double originX, double originY,
                double targetX, double targetY, double velocity,
                int orbitDirection, int timeSinceAcceleration,
                int timeSinceDeceleration, double firePower) {
            // Calculate segment indices.
            int distance = (int) Math.round(Util.distance(originX, originY,
                    targetX, targetY));
            int absVelocity = Math.abs((int) Math.round(velocity));
            int distanceIndex = Util.findSegmentationIndex(FAST_DISTANCE_BUCKETS,
                    distance);
            int velocityIndex = Util.findSegmentationIndex(
                    FAST_VELOCITY_BUCKETS, absVelocity);
            // Acceleration state
            int movementState = CONSTANTSPEED;
            if (timeSinceAcceleration < timeSinceDeceleration)
                movementState = ACCELERATION;
            if (timeSinceAcceleration > timeSinceDeceleration)
                movementState = DECELERATION;
            // Get the wall index by simulating the max wall smooth.
            double headingToTarget = Util.directionRadians(originX, originY,
                    targetX, targetY);
            double maximumEscapeAngle = Math.asin(8.0 / (20.0 - 3.0 * firePower));
            if (orbitDirection == -1)
                maximumEscapeAngle *= -1.0;
            // Test the max wall smooth.
            int wallIndex = 0;
            while (wallIndex < FAST_WALL_BUCKETS.length) {
                if ((isInsideField(originX
                        + Math.sin(headingToTarget
                                + maximumEscapeAngle
                                * FAST_WALL_BUCKETS[wallIndex])
                                * distance, originY
                                + Math.cos(headingToTarget
                                        + maximumEscapeAngle
                                        * FAST_WALL_BUCKETS[wallIndex])
                                * distance) == false))
                    break;
                ++wallIndex;
            }
            int ticksSinceVelocityChange = Math.min(timeSinceAcceleration,
                    timeSinceDeceleration);
            int velChangedIndex = Util.findSegmentationIndex(
                    FAST_VELCHANGED_BUCKETS, ticksSinceVelocityChange
                            * (20.0 - 3 * firePower) / distance);
            return fastGuessFactors[distanceIndex][velocityIndex][movementState][wallIndex][velChangedIndex];
        }

        //-------------------------------------------------------------------
        // Returns a GuessFactor for the parameters: normalizes the normal and
        // the fast segment, sums them up and returns the GuessFactor with the
        // highest value.
        public double getGuessFactor(double originX, double originY,
                double targetX, double targetY, double velocity,
                int orbitDirection, int timeSinceAcceleration,
                int timeSinceDeceleration, double firePower) {
            // Both lookups must use identical inputs so that the fine and coarse bins describe the
            // same situation.
            float[] segment = getSegment(originX, originY, targetX, targetY,
                    velocity, orbitDirection, timeSinceAcceleration,
                    timeSinceDeceleration, firePower);
            float[] fastSegment = getFastSegment(originX, originY, targetX,
                    targetY, velocity, orbitDirection, timeSinceAcceleration,
                    timeSinceDeceleration, firePower);
            // The floor of 0.001 keeps the division below finite when a segment is still empty.
            float segmentWeight = 0.001f;
            float fastWeight = 0.001f;
            for (int i = GUESS_BUCKETS * 2; i >= 0; --i) {
                if (segment[i] > segmentWeight)
                    segmentWeight = segment[i];
                if (fastSegment[i] > fastWeight)
                    fastWeight = fastSegment[i];
            }
            // Scales each segment so that its peak becomes 0.5, so both tables weigh equally
            // however much data each holds, and their sum peaks at no more than 1.0.
            segmentWeight = 0.5f / segmentWeight;
            fastWeight = 0.5f / fastWeight;
            // If every combined value is zero, no bin beats 0.0 and guess factor 0 is returned.
            // The loop runs downward with a strict comparison, so on a tie the higher index is
            // kept.
            int bestIndex = GUESS_BUCKETS;
            float bestValue = 0.0f;
            for (int i = GUESS_BUCKETS * 2; i >= 0; --i) {
                float value = segmentWeight * segment[i] + fastWeight
                        * fastSegment[i];
                if (value > bestValue) {
                    bestValue = value;
                    bestIndex = i;
                }
            }
            // Converts the bin back into a guess factor; for example, bin 30 gives (30 - 23) / 23
            // ≈ 0.30.
            return (bestIndex - GUESS_BUCKETS)
                    / ((double) GUESS_BUCKETS);
        }

        //-------------------------------------------------------------------
        // Adapts the segments according to the data.
        public void adapt(double originX, double originY, double targetX,
                double targetY, double velocity, int orbitDirection,
                int timeSinceAcceleration, int timeSinceDeceleration,
                double firePower, double guessFactor1, double guessFactor2,
                boolean isRealWave) {
            // Maps a guess factor in -1..1 onto bins 0..46, clamping anything outside. For
            // example, 0.5 gives round(34.5) = 35.
            int guessFactorIndex1 = Util.confine((int) Math.round(guessFactor1
                    * GUESS_BUCKETS + GUESS_BUCKETS), 0, GUESS_BUCKETS * 2);
            int guessFactorIndex2 = Util.confine((int) Math.round(guessFactor2
                    * GUESS_BUCKETS + GUESS_BUCKETS), 0, GUESS_BUCKETS * 2);
            // Get the segments.
            float[] segment = getSegment(originX, originY, targetX, targetY,
                    velocity, orbitDirection, timeSinceAcceleration,
                    timeSinceDeceleration, firePower);
            float[] fastSegment = getFastSegment(originX, originY, targetX,
                    targetY, velocity, orbitDirection, timeSinceAcceleration,
                    timeSinceDeceleration, firePower);
            // Distinguish between real and virtual waves.
            float rollingFactor = ROLLING_FACTOR;
            float fastRollingFactor = FAST_ROLLING_FACTOR;
            if (isRealWave == false) {
                rollingFactor = VIRTUAL_ROLLING_FACTOR;
                fastRollingFactor = FAST_VIRTUAL_ROLLING_FACTOR;
            }
            // Decaying before adding makes older waves fade geometrically, and it keeps each
            // segment's bin sum bounded.
            for (int i = 0; i <= GUESS_BUCKETS * 2; ++i) {
                segment[i] *= 1.0f - rollingFactor;
                fastSegment[i] *= 1.0f - fastRollingFactor;
            }
            // When both edges land in the same bin, that bin receives the full increment.
            if (guessFactorIndex1 == guessFactorIndex2) {
                segment[guessFactorIndex1] += rollingFactor;
                fastSegment[guessFactorIndex1] += fastRollingFactor;
            } else {
                // Adds a parabolic bump between the two edges: the middle bin gets the full factor
                // and both edge bins get 1 - 1.5876 / 4 ≈ 0.60 of it. For bins 30 to 34 the centre
                // is 32 and the smoothing is 1.5876 / 16 ≈ 0.099, so bin 31 gets about 0.90 of the
                // factor and bin 30 about 0.60.
                float smoothingFactor = 1.5876f / ((guessFactorIndex2
                        - guessFactorIndex1) * (guessFactorIndex2
                        - guessFactorIndex1));
                float mean = (guessFactorIndex1 + guessFactorIndex2) / 2.0f;

                for (int i = guessFactorIndex2; i >= guessFactorIndex1; --i) {
                    segment[i] += rollingFactor
                            * (1.0f - smoothingFactor * (i - mean) * (i - mean));
                    fastSegment[i] += fastRollingFactor
                            * (1.0f - smoothingFactor * (i - mean) * (i - mean));
                }
            }
        }
    }
}
