/*
 * Steers the robot to dodge enemy waves and learns from where those waves were aimed. Real waves
 * come from getKnowledge(); when there are none, move builds a fictive wave from the enemy's
 * position and average fire power. Bullet results (adapt) and enemy waves (onEnemyWave) feed
 * static guess-factor arrays shared by every instance. getBestGuessFactor, getWorstGuessFactor and
 * evaluateDanger read those arrays back through getGuessFactor. The nested ConfigurationHandler
 * counts hits against waves and cycles between the best-guess-factor and direction-danger methods
 * and the rolling factor for extra waves. nextHeading and nextDistance serve both the real move
 * and the forward simulations, so the simulations save and restore distanceControl, which
 * nextHeading writes.
 */
package mue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import robocode.AdvancedRobot;
import robocode.Bullet;

/**
 * The mue roboter's wave surfing movement.
 */
class WaveSurfingMovement extends MovementBase implements EnemyWaveListener {

	/** The number of guessfactor buckets we use. */
	private static final int GUESS_BUCKETS = 23;

	/** We segment on robot's velocity. */
	protected static final int[] VELOCITY_BUCKETS = new int[]{1, 3, 5, 7};
		
	/** We segment on distance between robots. */
	protected static final double[] DISTANCE_BUCKETS = new double[]{250, 600};

	/** We segment on distance from the next wall. Adding 0 by default. */
	protected static final double[] WALL_BUCKETS = new double[]{0.35};

	/** We segment on distance from the next reverse wall. Adding 0 by default. */
	protected static final double[] REVERSE_WALL_BUCKETS = new double[0];

	/** The distance needed to stop from each velocity. */
	protected static final double[] STOP_DISTANCE
		= {0, 0, 0, 1, 2, 4, 6, 9, 12, 16};

    /** The surfing method using the best guessfactor. */
	private static final int METHOD_BESTGUESSFACTOR = 0;
	
    /** The surfing method using the danger of each direction. */
	private static final int METHOD_DIRECTIONDANGER = 1;
	
    //////////////////////////////////////////////////////////////////////

	/** The movement direction: so called Orbiting. */
	private static final int DIRECTION_CLOCKWISE        = 1;
	private static final int DIRECTION_COUNTERCLOCKWISE = 2;

	//////////////////////////////////////////////////////////////////////

	/** Consecutive active ticks needed before hit statistics are recorded. */
	private static final long ACTIVITY_THRESHOLD = 5;


    //////////////////////////////////////////////////////////////////////

    /** The enemy we're currenly surfing. */
	private String opponent = null;

	/** Minimum distance to the enemy. */
    private double minDistance = 0;

	/** Maximum distance to the enemy. */
    private double maxDistance = getBattleFieldWidth() + getBattleFieldHeight();


    /** The current orbiting direction. */
    private int direction = DIRECTION_CLOCKWISE;

	/** The wave we're currently surfing, already know that one. */
	private BulletData incomingBullet = null;
	/**
	 * Pseudo wave used when no real enemy wave is known; move rebuilds it once it has passed us
	 * and clears it when the enemy is closer than 160.
	 */
	private BulletData fictiveBullet = null;
	
	/** The angle at which we're (theoretically) hit. */
	private double bulletAngle;

	/** Our orbiting center. */
	private Position center = null;

	/**
	 * Closing-in or backing-away state written by nextHeading; because it persists across calls,
	 * the distance bounds act with hysteresis.
	 */
	private int distanceControl = DISTCONTROL_KEEPING;

	/** Distance control states: keeping, closing in or backing away. */
	private static final int DISTCONTROL_KEEPING     = 0;
	private static final int DISTCONTROL_CLOSINGIN   = 1;
	private static final int DISTCONTROL_BACKINGAWAY = 2;

    //////////////////////////////////////////////////////////////////////
	
	/** The last tick in which we moved. */
	private long lastActivityTime = 0;
	/**
	 * Ticks of movement in a row; adapt and onEnemyWave pass hits and waves to
	 * configurationHandler only once this reaches ACTIVITY_THRESHOLD.
	 */
	private long consecutiveActivityTicks = 0;
	
	////////////////////////////////////////////////////////////////////// 

	/**
	 * The guessfactors over all waves.
	 */
	private static float[] unsegmentedGuessFactors;

	/**
	 * Per-segment guess-factor bins, indexed [velocity][acceleration + 1][distance][wall][reverse
	 * wall][bin]; static, so every instance reads and writes the same data.
	 */
	private static float[][][][][][] guessFactors = null;

	/**
	 * Samples per segment, counted only by adapt; getGuessFactor uses them to weigh segmented
	 * against unsegmented data.
	 */
	private static int[][][][][] guessFactorCount = null;

	
    ////////////////////////////////////////////////////////////////////// 

	/** Switches between the surfing configurations. */
	private static ConfigurationHandler configurationHandler
		= new ConfigurationHandler();

    //////////////////////////////////////////////////////////////////////

	// number of initial hits that are not recorded in the hit statistics
	private static int hitsToLiveWith = 5;

	protected static final int HITS_TO_LIVE_WITH = 5;
	
	/**
	 * Allocates the static statistics only while guessFactors is still null, so later instances
	 * keep what was learned. Each segment dimension is one larger than its bucket array, and
	 * acceleration is indexed as acceleration + 1, so -1, 0 and 1 fit. The unsegmented array is
	 * seeded with one sample at factor 0, so before any other update its centre bin 23 is the
	 * highest.
	 */
	public WaveSurfingMovement(AdvancedRobot robot, Knowledge knowledge) {
		super(robot, knowledge);

		if (guessFactors == null) {
			unsegmentedGuessFactors = new float[GUESS_BUCKETS * 2 + 1];
			guessFactors = new float[VELOCITY_BUCKETS.length + 1][3][DISTANCE_BUCKETS.length + 1][WALL_BUCKETS.length + 1][REVERSE_WALL_BUCKETS.length + 1][GUESS_BUCKETS * 2 + 1];
			guessFactorCount = new int[VELOCITY_BUCKETS.length + 1][3][DISTANCE_BUCKETS.length + 1][WALL_BUCKETS.length + 1][REVERSE_WALL_BUCKETS.length + 1];
			applyGuessFactor(0, unsegmentedGuessFactors,
                             configurationHandler.getRollingFactor());
		}
	}

	/**
	 * Only the named enemy is surfed; move returns false while this is null.
	 */
	public void setOpponent(String opponent) {
		this.opponent = opponent;
	}
	
	/**
	 * Together with setMaxDistance, this bounds the orbit radius that nextHeading holds; the
	 * default maximum is field width plus height.
	 */
	public void setMinDistance(double minDistance) {
		this.minDistance = minDistance;
	}

	public void setMaxDistance(double maxDistance) {
		this.maxDistance = maxDistance;
	}

	/**
	 * Drops only the surfed wave; fictiveBullet, center and all statistics stay, so the next move
	 * picks its wave again.
	 */
	public void reset() {
		incomingBullet = null;
	}
	
	/**
	 * Rates how close a wall is along the escape arc of a wave. The maximum escape angle asin(8 /
	 * (20 - 3 * power)) is in radians, for power 2 about 0.608. It is signed by the heading and
	 * the velocity sign so it leans the way the target travels. Each bucket is a fraction of that
	 * angle, and the point at that angle on the circle through the target is tested with
	 * isInsideField. The result is the index of the first point outside, or wallBuckets.length if
	 * all fit, so an empty array always gives 0.
	 */
	private int getWallIndex(double x, double y, int velocity, 
                             double heading, double firingX, double firingY, 
                             double power, double[] wallBuckets) {
		
        double bearing = Util.directionRadians(firingX, firingY, x, y);
		double distance = Util.distance(firingX, firingY, x, y);
		double escapeAngle = Math.asin(8 / (20 - power * 3));
		// bearing is in radians and heading in degrees, hence the conversion; a heading more than
		// 90 degrees from bearing + 90 means the target circles the shooter the other way.
		if (Math.abs(Util.relativeAngle(Math.toDegrees(bearing) + 90, heading)) > 90) {
			escapeAngle *= -1;
		}
		if (velocity < 0) {
			escapeAngle *= -1;
		}

		// With WALL_BUCKETS {0.35} the result is 0 when the point at 35% of the escape angle is
		// outside the field, else 1.
		int i = 0;
		while (i < wallBuckets.length) {
			if (!isInsideField
                (firingX + Math.sin(bearing + escapeAngle * wallBuckets[i]) * distance,
                 firingY + Math.cos(bearing + escapeAngle * wallBuckets[i]) * distance)) {
				break;
			}
			i++;
		}
		return i;
	}

    ////////////////////////////////////////////////////////////////////// 

	public boolean adapt(Bullet bullet, long currentTime, boolean hit) {
		// Looks up the wave recorded for this robocode Bullet; without one nothing is learned and
		// false is returned.
		BulletData bulletData = getKnowledge().getBullet(bullet, currentTime);
		if (bulletData == null) {
			return false;
        }

		// Clearing the surfed wave lets the next move choose a new one.
		if (incomingBullet == bulletData) {

            // The wave broke, we might want to enter guess factor mode now.
			incomingBullet = null;
		}
		
		// The bullet's actual heading gives the factor the enemy aimed at, so the statistics learn
		// from the bullet whether or not it hit.
		double guessFactor = bulletData.getGuessFactor(bullet.getHeading());
		
		int velocitySegment = Util.findSegmentationIndex
            (VELOCITY_BUCKETS, Math.abs(bulletData.getRobotVelocity()));

		int distanceSegment =
        Util.findSegmentationIndex(DISTANCE_BUCKETS, bulletData.getDistance());

		// Segments come from the situation stored when the wave was fired, the same inputs move
		// and evaluateDanger use when reading.
		int wallSegment =
			getWallIndex(bulletData.getRobotX(), bulletData.getRobotY(),
				bulletData.getRobotVelocity(),
				bulletData.getRobotHeading(), bulletData.getOriginX(),
				bulletData.getOriginY(), bulletData.getPower(),
				WALL_BUCKETS);

		int reverseWallSegment =
			getWallIndex(bulletData.getRobotX(), bulletData.getRobotY(),
				bulletData.getRobotVelocity(),
				bulletData.getRobotHeading(), bulletData.getOriginX(), 
                bulletData.getOriginY(), bulletData.getPower(),			
				REVERSE_WALL_BUCKETS);

		// count the sample
		guessFactorCount[velocitySegment][bulletData.getRobotAcceleration()
			+ 1][distanceSegment][wallSegment][reverseWallSegment]++;

		// full strength update of guess factor
		applyGuessFactor(guessFactor,
			guessFactors[velocitySegment][bulletData.getRobotAcceleration()
				+ 1][distanceSegment][wallSegment][reverseWallSegment],
			configurationHandler.getRollingFactor());
		
		// -- unsegmented update
		applyGuessFactor(guessFactor, unsegmentedGuessFactors,
			configurationHandler.getRollingFactor());

		// reduced strength update
		// -- smooth to wall segments
		if (wallSegment < WALL_BUCKETS.length)
			applyGuessFactor(guessFactor,
				guessFactors[velocitySegment][bulletData.getRobotAcceleration()
					+ 1][distanceSegment][wallSegment
					+ 1][reverseWallSegment],
				configurationHandler.getReducedRollingFactor());
		// -- smooth to velocity segments
		if (velocitySegment > 0
			&& Math.abs(bulletData.getRobotVelocity())
				- VELOCITY_BUCKETS[velocitySegment - 1]
				<= 1)
			applyGuessFactor(guessFactor,
				guessFactors[velocitySegment - 1][bulletData.getRobotAcceleration()
					+ 1][distanceSegment][wallSegment][reverseWallSegment],
				configurationHandler.getReducedRollingFactor());
		// Neighbouring velocity segments also get a weaker update when the speed lies near their
		// boundary; the lower test accepts a gap of exactly 1, this upper one requires less than
		// 1.
		if (velocitySegment < VELOCITY_BUCKETS.length
			&& VELOCITY_BUCKETS[velocitySegment]
				- Math.abs(bulletData.getRobotVelocity())
				< 1)
			applyGuessFactor(guessFactor,
				guessFactors[velocitySegment + 1][bulletData.getRobotAcceleration()
					+ 1][distanceSegment][wallSegment][reverseWallSegment],
				configurationHandler.getReducedRollingFactor());

		// The first hitsToLiveWith hits only count it down, and because it is static, instances
		// share it. Later hits reach configurationHandler only after at least ACTIVITY_THRESHOLD
		// consecutive moving ticks and a move less than 3 ticks ago, a gate like the one
		// onEnemyWave applies to waves.
		if (hit) {
			if (hitsToLiveWith > 0)
				hitsToLiveWith--;
			else if (
				consecutiveActivityTicks
					>= ACTIVITY_THRESHOLD
					&& currentTime - lastActivityTime < 3)
				configurationHandler.addHit(
					(int) Math.round(bulletData.getDistance()),
					bulletData.getPower(),
					currentTime - bulletData.getTime());
		}

		// True means the statistics were updated, even if the hit was not passed on.
		return true;
	}

	/**
	 * Picks a wave and an orbit centre, then sets this tick's turn and distance. Returns false
	 * without moving when no opponent is set or nothing is known about it.
	 */
	public boolean move() {
		if (opponent == null)
			return false;

		RobotData enemyData = getKnowledge().getRobotData(opponent);
			
		if (enemyData == null)
			return false;

		// The fictive branch runs only when nearestBullet finds no real wave.
		BulletData bulletData = getKnowledge().nearestBullet();

		// If there isn't a bullet, come up with a realistic bullet for melee movement.
		if (bulletData == null) {
			incomingBullet = null;
			
			// Don't keep it around once it has passed us.
			if
				(fictiveBullet != null
				&& fictiveBullet.getSpeed()
					* (getTime() - fictiveBullet.getTime())
					> distanceTo(
						fictiveBullet.getOriginX(),
						fictiveBullet.getOriginY())) {
				// A fictive wave whose travelled distance exceeds our distance from its origin has
				// passed. At speed 11, fired 30 ticks ago, it has covered 330, so it is dropped
				// once we are closer than 330 to its origin.
				fictiveBullet = null;
			}
			if (fictiveBullet == null) { // Get a new one!
				// Fired from the enemy's position one tick ago with its average fire power and our
				// previous state, so it can be segmented like a real wave.
				fictiveBullet =
					new BulletData(
						enemyData.getName(),
					enemyData.getX(), enemyData.getY(),
						enemyData.getAverageFirePower(),
					getKnowledge().getOldX(),
					getKnowledge().getOldY(),
					getKnowledge().getOldHeading(),
					getKnowledge().getOldVelocity(),
					getKnowledge().getOldAcceleration(),
					getTime() - 1);

				// A null center forces the target angle to be chosen again for the new wave.
				center = null;
			}
            
			// Original movement center ...
			if (center == null) {
				// The two reachable guess factors bound the bins scanned; getWorstGuessFactor
				// takes the one with the highest statistic between them.
				center =
					new Position(
						fictiveBullet.getOriginX(),
						fictiveBullet.getOriginY());

				double cclockwise =
					reachableGuessFactor(fictiveBullet, DIRECTION_COUNTERCLOCKWISE);
				double clockwise =
					reachableGuessFactor(fictiveBullet, DIRECTION_CLOCKWISE);
				int wallSegment =
					getWallIndex(
						fictiveBullet.getRobotX(), fictiveBullet.getRobotY(),
						fictiveBullet.getRobotVelocity(),
						fictiveBullet.getRobotHeading(),
						fictiveBullet.getOriginX(),
						fictiveBullet.getOriginY(),
						fictiveBullet.getPower(),
						WALL_BUCKETS);

				int reverseWallSegment =
					getWallIndex(
						fictiveBullet.getRobotX(), fictiveBullet.getRobotY(),
						fictiveBullet.getRobotVelocity(),
						fictiveBullet.getRobotHeading(),
						fictiveBullet.getOriginX(),
						fictiveBullet.getOriginY(),
						fictiveBullet.getPower(),
						REVERSE_WALL_BUCKETS);
				bulletAngle =
					getWorstGuessFactor(
						fictiveBullet.getRobotVelocity(),
						fictiveBullet.getRobotAcceleration(),
						fictiveBullet.getDistance(),
						wallSegment,
						reverseWallSegment,
						cclockwise,
						clockwise);
				// getHeading turns the factor into an absolute angle from the origin; adding 180
				// gives bulletAngle, whose sign relative to the centre direction sets the orbit
				// below.
				bulletAngle =
					fictiveBullet.getHeading(bulletAngle) + 180;
			}

			// We got a bullet! Let's reconsider the situation ...
		} else {
			// Best-guess-factor mode keeps its target until the nearest wave changes, so the
			// choice is not recomputed every tick.
			if (configurationHandler.getSurfMethod()
				== METHOD_BESTGUESSFACTOR) {

				// Maybe rechoose wave for optimization?
				if (incomingBullet != bulletData || center == null) {
					incomingBullet = bulletData;

					center =
						new Position(
							incomingBullet.getOriginX(),
							incomingBullet.getOriginY());

					double cclockwise =
						reachableGuessFactor(incomingBullet, DIRECTION_COUNTERCLOCKWISE);
					double clockwise =
						reachableGuessFactor(incomingBullet, DIRECTION_CLOCKWISE);
					int wallSegment =
						getWallIndex(
							incomingBullet.getRobotX(), incomingBullet.getRobotY(),
							incomingBullet.getRobotVelocity(),
							incomingBullet.getRobotHeading(),
							incomingBullet.getOriginX(),
							incomingBullet.getOriginY(),
							incomingBullet.getPower(),
							WALL_BUCKETS);

					int reverseWallSegment =
						getWallIndex(
							incomingBullet.getRobotX(), incomingBullet.getRobotY(),
							incomingBullet.getRobotVelocity(),
							incomingBullet.getRobotHeading(),
							incomingBullet.getOriginX(),
							incomingBullet.getOriginY(),
							incomingBullet.getPower(),
							REVERSE_WALL_BUCKETS);
					// Takes the lowest bin between the two reachable guess factors.
					bulletAngle =
						getBestGuessFactor(
							incomingBullet.getRobotVelocity(),
							incomingBullet.getRobotAcceleration(),
							incomingBullet.getDistance(),
							wallSegment,
							reverseWallSegment,
							cclockwise,
							clockwise);
					bulletAngle =
						incomingBullet.getHeading(bulletAngle) + 180;
				}
				
			} else { // if (surfMethod == METHOD_DIRECTIONDANGER)
				
				// A small simulation into the future ...
				center = enemyData.guessPosition();

				// Danger mode orbits the enemy's guessed position and compares both directions
				// again on every tick.
				if (incomingBullet != bulletData)
					incomingBullet = bulletData;

				double cclockwiseDanger =
					evaluateDanger(
						center.getX(), center.getY(),
						DIRECTION_COUNTERCLOCKWISE);
				double clockwiseDanger =
					evaluateDanger(
						center.getX(), center.getY(),
						DIRECTION_CLOCKWISE);

				// Choose the direction with a lower danger than 4% less for the other one.
				if (clockwiseDanger < 0.96 * cclockwiseDanger) {
					// A 4% margin keeps the current direction when the dangers are close: 0.90
					// against 1.00 switches to clockwise, while 0.97 against 1.00 keeps the old
					// direction.
					direction = DIRECTION_CLOCKWISE;
				} else if (cclockwiseDanger < 0.96 * clockwiseDanger) {
					direction = DIRECTION_COUNTERCLOCKWISE;
				} 
			}
		}

		// Movement ...
		double robotHeading =
        (getVelocity() < 0) ? getHeading() - 180 : getHeading();
		// Heading is flipped and speed made positive when moving backward, so nextHeading always
		// sees forward motion.
		double robotVelocity = Math.abs(getVelocity());
		double destinationAngle = 0;
		double centerDistance = 0;
		
		// Nothing found for wave surfing? Try orbital move for a while ...
		if (incomingBullet == null) {
			// Closer than 160 units the fictive wave is dropped and the robot orbits the enemy's
			// guessed position in the current direction.
			if (enemyData.getDistance() < 160) {
				center = enemyData.guessPosition();

                // avoid condition on bulletAngle
				fictiveBullet = null;
				destinationAngle = 
                    (direction == DIRECTION_CLOCKWISE) ? 90 : -90;
			} else {
				// A zero or positive angle between the direction to the centre and bulletAngle
				// means clockwise, otherwise counterclockwise.
				destinationAngle =
					Util.relativeAngle(
						Util.direction(
							getX(), getY(), center.getX(), center.getY()),
                         bulletAngle);
				
				if (destinationAngle >= 0) {
					direction = DIRECTION_CLOCKWISE;
				} else {
					direction = DIRECTION_COUNTERCLOCKWISE;
				}
			}
		} else {
			if (configurationHandler.getSurfMethod()
				== METHOD_BESTGUESSFACTOR) {
				destinationAngle =
					Util.relativeAngle(
						Util.direction(
							getX(), getY(), center.getX(), center.getY()),
						bulletAngle);

				if (destinationAngle >= 0) {
					direction = DIRECTION_CLOCKWISE;
				} else {
					direction = DIRECTION_COUNTERCLOCKWISE;
				}
			} else { // if (surfMethod == METHOD_DIRECTIONDANGER)
				// In danger mode direction was already decided above and only maps to a ±90 orbit.
				destinationAngle = (direction == DIRECTION_CLOCKWISE) ? 90 : -90;
			}
		}		
		
		// nextHeading may change distanceControl here, and this real move keeps that change.
		double heading =
			nextHeading(
				getX(), getY(), robotHeading, robotVelocity, center.getX(), center.getY(), 
                destinationAngle);

		// The step is capped at 20 and at the wall distance less 1.
		centerDistance =
			nextDistance(
				getX(), getY(), heading, center.getX(), center.getY(), destinationAngle);
		
		double backAngle =
			Util.relativeAngle(getHeading(), heading + 180);

		// Whichever of heading or its reverse is nearer the current heading decides ahead or back,
		// so the turn never exceeds 90 degrees.
		double frontAngle = Util.relativeAngle(getHeading(), heading);

		// Are we moving forward/backward?
		if (Math.abs(frontAngle) <= Math.abs(backAngle)) { // OK, we're going forward.
			setTurn(heading);
			setAhead(centerDistance);
		} else { // we're going backward.
			setTurn(heading + 180);
			setBack(centerDistance);
		}			

		// Count the consecutive ticks in which we moved.
		long currentTime = getTime();
		// A move one tick after the last raises the count, and a gap of more than 2 ticks restarts
		// it at 1. A gap of exactly 2 ticks, or a second call in one tick, leaves it unchanged.
		// Moves at 10, 11 and 12 give 3, a move at 14 keeps 3, and the next move at 17 resets it
		// to 1.
		if (lastActivityTime == currentTime - 1)
			consecutiveActivityTicks++;
		else if (lastActivityTime < currentTime - 2)
			consecutiveActivityTicks = 1;
			
		lastActivityTime = currentTime;

		return true;
	}

    ////////////////////////////////////////////////////////////////////// 

	private final void applyGuessFactor(double guessFactor, float[] segments, float rollingFactor) {

		// Adds one sample as a smoothed bump. Every bin first decays by (1 - rollingFactor), then
		// gains rollingFactor / (0.1 * d * d + 1), where d is its distance from the sample's bin.
		// The bin is round(23 * gf + 23) clamped to 0..46. With rollingFactor 0.25 and gf 0, bin
		// 23 gains 0.25, bin 24 about 0.227 and bin 26 about 0.132.
		int index = Util.confine((int) Math.round
				(GUESS_BUCKETS * guessFactor + GUESS_BUCKETS),
				 0, GUESS_BUCKETS * 2);

		for (int i = 0; i <= GUESS_BUCKETS * 2; i++) {
			segments[i] *= (1 - rollingFactor);
			segments[i] +=
				rollingFactor
					/ (float) (0.1 * (index - i) * (index - i) + 1);
		}
	}

	/**
	 * Returns the guess factor with the highest blended statistic among the bins reachable in
	 * either direction. The scan runs from max down to min and replaces only on a strictly greater
	 * value, so ties keep the higher bin. The index maps back as (index - 23) / 23, so bin 30
	 * gives 7/23, about 0.304.
	 */
	private final double getWorstGuessFactor(int velocity, int acceleration, double distance, 
                                             int wallSegment, int reverseWallSegment, 
                                             double cclockwise, double clockwise) {
		int min = Util.confine((int) Math.round
                               (GUESS_BUCKETS * cclockwise + GUESS_BUCKETS),
                               0, GUESS_BUCKETS * 2);

		int max = Util.confine((int) Math.round
                               (GUESS_BUCKETS * clockwise + GUESS_BUCKETS),
                               0, GUESS_BUCKETS * 2);

		// The counterclockwise factor need not be the smaller, so the bounds are ordered before
		// scanning.
		if (min > max) {
			int temp = min;
			min = max;
			max = temp;
		}

		int velocitySegment = Util.findSegmentationIndex(VELOCITY_BUCKETS, Math.abs(velocity));

		int distanceSegment = Util.findSegmentationIndex(DISTANCE_BUCKETS, distance);

		int worstIndex = max;
		double worstGuessFactor = getGuessFactor(velocitySegment,
			acceleration + 1, distanceSegment, wallSegment, reverseWallSegment, worstIndex);

		for (int i = max - 1; i >= min; i--) {
			double guessFactor = getGuessFactor(
				velocitySegment,
				acceleration + 1, distanceSegment, wallSegment, reverseWallSegment,
				i);
			if (guessFactor > worstGuessFactor) {
				worstIndex = i;
				worstGuessFactor = guessFactor;
			}
		}
		return ((worstIndex - GUESS_BUCKETS * 1.0) / GUESS_BUCKETS);
	}

	/**
	 * Mirror of getWorstGuessFactor that takes the lowest value, with ties again keeping the
	 * higher bin. When both reachable factors fall into one bin, that bin is returned.
	 */
	private final double getBestGuessFactor(int velocity, int acceleration, double distance,
                                            int wallSegment, int reverseWallSegment,
		                                    double cclockwise, double clockwise) {
		int min = Util.confine((int) Math.round
                               (GUESS_BUCKETS * cclockwise + GUESS_BUCKETS),
				 0, GUESS_BUCKETS * 2);

		int max = Util.confine((int) Math.round
                               (GUESS_BUCKETS * clockwise + GUESS_BUCKETS),
                               0, GUESS_BUCKETS * 2);

		if (min > max) {
			int temp = min;
			min = max;
			max = temp;
		}

		int velocitySegment = Util.findSegmentationIndex(VELOCITY_BUCKETS, Math.abs(velocity));

		int distanceSegment = Util.findSegmentationIndex(DISTANCE_BUCKETS, distance);

		int minIndex = max;
		double minGuessFactor = getGuessFactor(velocitySegment,
                                               acceleration + 1, distanceSegment, wallSegment, reverseWallSegment, minIndex);

		for (int i = max - 1; i >= min; i--) {
			double guessFactor = getGuessFactor(velocitySegment,
                                                acceleration + 1, distanceSegment, wallSegment, reverseWallSegment,
                                                i);
			if (guessFactor < minGuessFactor) {
				minIndex = i;
				minGuessFactor = guessFactor;
			}
		}

		return ((minIndex * 1.0 - GUESS_BUCKETS) / GUESS_BUCKETS);
	}

	/**
	 * Predicts where we would stand when the wave arrives if we orbited its origin in the given
	 * direction, and returns that spot's guess factor. The simulation starts from our present
	 * state and the wave's present radius. Each tick it uses nextHeading and nextDistance as move
	 * does, plus a simple velocity model, and it stops once the radius plus 20 reaches the
	 * simulated position.
	 */
	private final double reachableGuessFactor(BulletData bullet, int direction) {
		double x = getX();
		double y = getY();
		double robotHeading =
			(getVelocity() < 0) ? getHeading() - 180 : getHeading();			
		// Speed is rounded to a whole number so it can index STOP_DISTANCE.
		int robotVelocity = (int) Math.abs(Math.round(getVelocity()));
		double destinationAngle = (direction == DIRECTION_CLOCKWISE) ? 90 : -90;

		// Doesn't have to be too exact ...
		double waveRadius =
			20 + bullet.getSpeed() * (getTime() - bullet.getTime());

		// The simulation changes distanceControl through nextHeading; restoring it afterwards
		// leaves the real move's state untouched.
		int savedDistanceControl = distanceControl;
		// The extra 20 in waveRadius ends the simulation while the wave is still 20 units short
		// of our simulated position.
		while (waveRadius
			< Util.distance(
				bullet.getOriginX(), bullet.getOriginY(), x, y)) {
			double heading =
				nextHeading(
					x, y, robotHeading, robotVelocity, bullet.getOriginX(), bullet.getOriginY(),
					destinationAngle);
			// Velocity model: a reversal makes the speed negative, and a negative speed rises by
			// 2, or 1 from -1, toward 0. A positive speed brakes by 2 or 1 when the rest of the
			// step could not be stopped within STOP_DISTANCE, otherwise it grows by 1 up to 8. At
			// speed 8 with step 15, 15 - 7 = 8 is below STOP_DISTANCE[7] = 9, so speed drops to 6;
			// with step 20 it stays 8.
			double centerDistance =
				nextDistance(
					x, y, heading, bullet.getOriginX(), bullet.getOriginY(), destinationAngle);

			// Check if we're changing direction ...
			if (Math.abs(Util.relativeAngle(robotHeading, heading)) > 90)
				robotVelocity *= -1;

			// And maybe we're also changing velocity ...
			if (robotVelocity < -1)
				robotVelocity += 2;
			else if (robotVelocity < 0)
				robotVelocity++;
			else if (
				robotVelocity > 1
					&& centerDistance - (robotVelocity - 1)
						< STOP_DISTANCE[robotVelocity - 1])
				robotVelocity -= 2;
			else if (
				robotVelocity > 0
					&& centerDistance - robotVelocity
						< STOP_DISTANCE[robotVelocity])
				robotVelocity--;
			else if (
				robotVelocity < 8
					&& centerDistance - (robotVelocity + 1)
						>= STOP_DISTANCE[robotVelocity + 1])
				robotVelocity++;

			robotHeading = heading;
			// A negative speed moves the simulated robot backward along the new heading.
			x += Math.sin(Math.toRadians(robotHeading)) * robotVelocity;
			y += Math.cos(Math.toRadians(robotHeading)) * robotVelocity;
			waveRadius += bullet.getSpeed();
		}
		distanceControl = savedDistanceControl;

		// Converts the predicted end position into the factor the caller scans between.
		return bullet.getGuessFactor(x, y);
	}

	/**
	 * Scores one orbit direction around (centerX, centerY) by simulating our path through up to
	 * two waves. The surfed wave is followed in the given direction. From where it passes, the
	 * next wave to arrive is simulated once clockwise and once counterclockwise, and the smaller
	 * total is kept. Each wave adds 10 times its statistic at the predicted bin divided by 0.4 *
	 * ticksAhead + 1, so a wave 10 ticks ahead counts one fifth as much as one arriving now.
	 */
	private final double evaluateDanger(double centerX, double centerY, int direction) {
		// The first wave is removed from this list before the second is searched for.
		List bullets = getKnowledge().activeBullets();
		double x = getX();
		double y = getY();
		double robotHeading =
			(getVelocity() < 0) ? getHeading() - 180 : getHeading();
		int robotVelocity = (int) Math.abs(Math.round(getVelocity()));
		double destinationAngle = (direction == DIRECTION_CLOCKWISE) ? 90 : -90;
		long currentTime = getTime();

		double danger = 0;
		int bulletCount = 0;

		// danger after the first bullet and danger of the first alternative
		double dangerA = 0;
		// Infinity stands for no counterclockwise pass, so Math.min returns danger unchanged when
		// only one wave exists.
		double dangerB = Double.POSITIVE_INFINITY;

		double saveX = 0, saveY = 0, saveRobotHeading = 0;
		int saveRobotVelocity = 0;
		long saveCurrentTime = 0;

		// nextHeading changes distanceControl; it is restored after the simulation.
		int savedDistanceControl = distanceControl;

		// Starts with the wave move has just set; a null wave leaves danger at 0.
		BulletData bullet = incomingBullet;
		// for every bullet:
		while (bullet != null) {
			double waveRadius =
				bullet.getSpeed() * (currentTime - bullet.getTime());
			// waveRadius is how far the wave has travelled at currentTime. Each
			// simulated tick adds one bullet speed.
			while
				(waveRadius
					< Util.distance(
						bullet.getOriginX(), bullet.getOriginY(), x, y)) {
				double heading =
					nextHeading(
						x, y, robotHeading, robotVelocity, centerX, centerY, destinationAngle);
				double centerDistance =
					nextDistance(x, y, heading, centerX, centerY, destinationAngle);
				if (Math.abs(Util.relativeAngle(robotHeading, heading)) > 90)
					robotVelocity *= -1;
				if (robotVelocity < -1)
					robotVelocity += 2;
				else if (robotVelocity < 0)
					robotVelocity++;
				else if (
					robotVelocity > 1
						&& centerDistance - (robotVelocity - 1)
							< STOP_DISTANCE[robotVelocity - 1])
					robotVelocity -= 2;
				else if (
					robotVelocity > 0
						&& centerDistance - robotVelocity
							< STOP_DISTANCE[robotVelocity])
					robotVelocity--;
				else if (
					robotVelocity < 8
						&& centerDistance - (robotVelocity + 1)
							>= STOP_DISTANCE[robotVelocity + 1])
					robotVelocity++;

				robotHeading = heading;
				x += Math.sin(Math.toRadians(robotHeading)) * robotVelocity;
				y += Math.cos(Math.toRadians(robotHeading)) * robotVelocity;

				waveRadius += bullet.getSpeed();
				// currentTime follows the simulation, so the time weighting and the second wave's
				// search use the simulated tick.
				currentTime++;
			}

			int velocitySegment = Util.findSegmentationIndex(VELOCITY_BUCKETS,
				Math.abs(bullet.getRobotVelocity()));

			int distanceSegment = Util.findSegmentationIndex(DISTANCE_BUCKETS,
				bullet.getDistance());

			int wallSegment =
				getWallIndex(
					bullet.getRobotX(), bullet.getRobotY(),
					bullet.getRobotVelocity(),
					bullet.getRobotHeading(), bullet.getOriginX(),
					bullet.getOriginY(), bullet.getPower(),
					WALL_BUCKETS);

			int reverseWallSegment =
				getWallIndex(
					bullet.getRobotX(), bullet.getRobotY(),
					bullet.getRobotVelocity(),
					bullet.getRobotHeading(), bullet.getOriginX(),
					bullet.getOriginY(), bullet.getPower(),
					REVERSE_WALL_BUCKETS);
			double predictedGuessFactor =
				bullet.getGuessFactor(x, y);

			danger +=
				10
					* getGuessFactor(
						velocitySegment,
						bullet.getRobotAcceleration() + 1,
						distanceSegment,
						wallSegment,
						reverseWallSegment,
						(int) (predictedGuessFactor * GUESS_BUCKETS + GUESS_BUCKETS)) 
					/ (0.4 * (currentTime - getTime()) + 1);

			// Pass 1 saves the state where the first wave passes and picks the next wave to
			// simulate clockwise. Pass 2 stores that total in dangerB, rewinds to the saved state
			// and repeats the same wave counterclockwise. Pass 3 stops.
			bulletCount++;
			if (bulletCount == 3)
				break;
			
			else if (bulletCount == 1) {
				saveX = x;
				saveY = y;

				saveRobotHeading = robotHeading;
				saveRobotVelocity = robotVelocity;
				saveCurrentTime = currentTime;
				dangerA = danger;

				bullets.remove(bullet);

				// With no wave left, bullet becomes null and the loop ends after one wave.
				bullet = nearestBullet(bullets, x, y, currentTime);
				destinationAngle = 90;

			} else {
				// evaluate the second bullet again in the other direction
				dangerB = danger;
				danger = dangerA;

				x = saveX;
				y = saveY;

				robotHeading = saveRobotHeading;
				robotVelocity = saveRobotVelocity;
				currentTime = saveCurrentTime;				

				destinationAngle = -90;
			}
		}

		distanceControl = savedDistanceControl;

		// danger holds the first wave plus the counterclockwise second pass, dangerB the clockwise
		// one.
		return Math.min(danger, dangerB);
	}

	// Helper for evaluateDanger ...
	private final BulletData nearestBullet(List bullets, double x, double y, long currentTime) {
		// Among waves still at least 20 units short of (x, y) at currentTime, keeps the one with
		// the fewest ticks left, floor(distance / speed) minus ticks elapsed. Distance 300, speed
		// 14, fired 5 ticks ago gives 21 - 5 = 16. On ties the earlier list entry stays; null if
		// none qualifies.
		BulletData nearest = null;
		long hitsInTicks = Long.MAX_VALUE;
		for (
			Iterator i = bullets.iterator();
			i.hasNext();
			) {
			BulletData bd = (BulletData) i.next();

			double distance =
				Util.distance(x, y, bd.getOriginX(), bd.getOriginY());
			if
				(bd.getSpeed() * (currentTime - bd.getTime()) + 20
					<= distance) {

				long hitTicks =
					(long) Math.floor(distance / bd.getSpeed())
						- (currentTime - bd.getTime());

				if (hitTicks < hitsInTicks) {
					hitsInTicks = hitTicks;
					nearest = bd;
				}
			}
		}
		return nearest;
	}

	/**
	 * Computes one tick's heading for orbiting (centerX, centerY). The heading is offset lowRisk
	 * degrees from the direction to the centre, bent away from walls and limited to the turn rate.
	 * distanceControl is the only field it writes.
	 */
	private double nextHeading(double x, double y, double robotHeading, double robotVelocity,
                               double centerX, double centerY, double destinationAngle) {

		double matchAngle = Util.direction(x, y, centerX, centerY);
		double centerDistance = Util.distance(x, y, centerX, centerY);

		// Wall smoothing
		double lowRisk = 90;
		// A lowRisk below 90 spirals inward and above 90 outward. Once closing in, the state holds
		// until the distance falls to maxDistance minus 20% of the range: min 200 and max 600
		// start closing in past 600 and stop at 520. Backing away mirrors this above minDistance
		// plus 20%. Without a surfed wave the correction is stronger, 70 or 110 instead of 80 or
		// 100.
		double distance = maxDistance - minDistance;

		// Adjust the orbit angle to keep the distance within the bounds.
		if
			((distanceControl == DISTCONTROL_CLOSINGIN
				&& centerDistance > maxDistance - distance * 0.2)
				|| centerDistance > maxDistance) {
			lowRisk = (incomingBullet == null) ? 70 : 80;

			distanceControl = DISTCONTROL_CLOSINGIN;			
		} else
			if
			((distanceControl == DISTCONTROL_BACKINGAWAY
				&& centerDistance < minDistance + distance * 0.2)
				|| centerDistance < minDistance) {
			lowRisk = (incomingBullet == null) ? 110 : 100;

			distanceControl = DISTCONTROL_BACKINGAWAY;
		} else
			distanceControl = DISTCONTROL_KEEPING;

		// normal orbital traveling
		double direction = 0;
        
		// Only the sign of destinationAngle matters: zero or positive orbits clockwise.
		if (destinationAngle >= 0) {
			// We are going clockwise.
			direction = Util.relativeAngle(0, matchAngle - lowRisk);
		} else {
			// nope, we're moving counterclockwise.
			direction = Util.relativeAngle(0, matchAngle + lowRisk);
		}

        // wall smoothing
		
        // For side walls (low distance x)
		double save = direction;

		// When xDistanceToWall along the heading is under 120, the heading snaps to 0 or 180,
		// parallel to the side wall. The choice follows the heading's sign and the orbit
		// direction, and the snap is undone if it would point within 40 degrees of the centre.
		if (xDistanceToWall(x, direction) < 120) {
            
			if (direction < 0)
				direction = 
                    (destinationAngle >= 0) ? 0 : 180;

			else
				direction = 
                    (destinationAngle >= 0) ? 180 : 0;

			if (Math.abs(Util.relativeAngle(matchAngle, direction)) < 40)
				direction = save;
		}

		save = direction;

		// For top/bottom walls (low distance y)
		if (yDistanceToWall(y, direction) < 120) {
			// Top or bottom wall: the heading snaps to -90 or 90, parallel to that wall, with the
			// same 40 degree check.
			if (direction < -90 || direction > 90)
				direction = 
                    (destinationAngle >= 0) ? -90 : 90;

			else
				direction = 
                    (destinationAngle >= 0) ? 90 : -90;

			if (Math.abs(Util.relativeAngle(matchAngle, direction)) < 40)
				direction = save;

			// A snapped heading is tested against the side walls again, which handles corners.
			if (direction != save) {
				save = direction;

				if (xDistanceToWall(x, direction) < 120) {
					if (direction < 0) {
						direction =
							(destinationAngle >= 0) ? 0 : 180;

						if
							(Math.abs(Util.relativeAngle(matchAngle, direction))
								< 40)
							direction = save;
					} else {
						direction =
							(destinationAngle >= 0) ? 180 : 0;

						if
							(Math.abs(Util.relativeAngle(matchAngle, direction))
								< 40)
							direction = save;
					}
				}
			}
		}

		// Turn at most by the maximum turn rate, going ahead or back.
		double headingDelta = Util.relativeAngle(robotHeading, direction);
		// Ahead and back are compared so the limit applies to the smaller turn. The limit is the
		// Robocode turn rate 10 - 0.75 * speed degrees, 4 at speed 8 and 10 at rest. Driving back
		// returns the heading plus 180, the direction of travel.
		double headingDelta2 =
		Util.relativeAngle(robotHeading + 180, direction);
			
		if (Math.abs(headingDelta) <= Math.abs(headingDelta2)) {
			// Ahead.
			if (headingDelta > 10 - 0.75 * robotVelocity)
				headingDelta = 10 - 0.75 * robotVelocity;
			if (headingDelta < -10 + 0.75 * robotVelocity)
				headingDelta = -10 + 0.75 * robotVelocity;
			return robotHeading + headingDelta;
		} else {
			// Back.
			if (headingDelta2 > 10 - 0.75 * robotVelocity)
				headingDelta2 = 10 - 0.75 * robotVelocity;
			if (headingDelta2 < -10 + 0.75 * robotVelocity)
				headingDelta2 = -10 + 0.75 * robotVelocity;
			return robotHeading + 180 + headingDelta2;
		}
	}

	/**
	 * Limits the step to at most 20, to the wall distance along the heading minus 1, and to
	 * |destinationAngle| in radians times the distance to the centre. At ±90 and 400 from the
	 * centre the arc term is about 628, so 20 applies. 8 units from a wall the step is 7, and
	 * destinationAngle 0 gives 0.
	 */
	private double nextDistance(double x, double y, double robotHeading, 
                                double centerX, double centerY, double destinationAngle) {
		return Math.min(
            Math.min(20 + 1, 
                Math.min(xDistanceToWall(x, robotHeading), 
                         yDistanceToWall(y, robotHeading))) - 1,
			Math.abs(Math.toRadians(destinationAngle))
                * Util.distance(x, y, centerX, centerY));
	}
	
	/**
	 * Blends unsegmented and segmented bins with weight 1 / (1 + 0.5 * samples in the segment).
	 * With 0 samples only the unsegmented array counts, 2 samples give an even mix, and 18 give
	 * 90% segmented data.
	 */
	private final double getGuessFactor(int velocitySegment, int accelerationSegment,
                                        int distanceSegment, int wallSegment, int reverseWallSegment, 
                                        int guessFactorIndex) {

		// blend unsegmented and segmented data depending on the sample count
		double weight =
			1.0
				/ (1.0
					+ 0.5
						* guessFactorCount[velocitySegment][accelerationSegment][distanceSegment][wallSegment][reverseWallSegment]);

		return unsegmentedGuessFactors[guessFactorIndex] * weight
			+ guessFactors[velocitySegment][accelerationSegment][distanceSegment][wallSegment][reverseWallSegment][guessFactorIndex]
				* (1 - weight);
	}

	public void onEnemyWave(
        long fireTime, double originX, double originY, 
        double targetX, double targetY, double targetHeading, int targetVelocity, int targetAcceleration, 
		double power, boolean real) {

		// Only real waves are used. The rounded distance goes to recordWave.
		if (real) {
			// The rounded distance is taken before the statistics branch so recordWave gets it
			// even when no update runs.
			int distance = (int)
				Math.round(Util.distance(originX, originY, targetX, targetY));

			// minorRollingFactor is 0 until the first configuration switch, so until then waves
			// only count as shots. The factor uses our current position: the angle to us relative
			// to the target angle, divided by the escape angle in degrees, clamped to -1..1 and
			// signed as in getWallIndex.
			if (configurationHandler.getMinorRollingFactor()
				> 0.001) {

				int velocitySegment =
					Util.findSegmentationIndex(VELOCITY_BUCKETS, Math.abs(targetVelocity));

				int distanceSegment =
					Util.findSegmentationIndex(
					    DISTANCE_BUCKETS, Util.distance(originX, originY, targetX, targetY));

				double robotAngle = Util.direction(originX, originY, targetX, targetY);
				double angle = Util.direction(originX, originY, getX(), getY());
				double escapeAngle =
					Math.toDegrees(Math.asin(8 / (20 - power * 3)));
				double guessFactor =
					Util.confine(Util.relativeAngle(robotAngle, angle) / escapeAngle, -1, 1);
				if (Math.abs(Util.relativeAngle(targetHeading, robotAngle + 90)) > 90) {
					guessFactor *= -1;
				}
				if (targetVelocity < 0)
					guessFactor *= -1;

				int wallSegment =
					getWallIndex(
						targetX, targetY, targetVelocity, targetHeading,
						originX, originY, power, WALL_BUCKETS);

				int reverseWallSegment =
					getWallIndex(
						targetX, targetY, targetVelocity, targetHeading,
						originX, originY, power, REVERSE_WALL_BUCKETS);
				
				applyGuessFactor(guessFactor,
					guessFactors[velocitySegment][targetAcceleration + 1][distanceSegment][wallSegment][reverseWallSegment],
					configurationHandler.getMinorRollingFactor());

				applyGuessFactor(guessFactor, 
                     unsegmentedGuessFactors,
					 configurationHandler.getMinorRollingFactor());
			}

			// time control: only record waves in intervals
			// with a high activity level.
			if (consecutiveActivityTicks
					>= ACTIVITY_THRESHOLD
					&& fireTime - lastActivityTime < 3)

				configurationHandler.
                    recordWave(distance, power, getTime() - fireTime);
		}
	}

	/**
	 * Text summary from configurationHandler under a heading line.
	 */
	public String evaluation() {
		StringBuffer buffer
			= new StringBuffer("wave surfing movement evaluation: \n");
		buffer.append(configurationHandler.evaluation());
		return buffer.toString();
	}

	/**
	 * Merges saved result lines with this session's counts; the returned lines have the same
	 * format as the lines it reads.
	 */
	public List applyResults(List results) {
		return configurationHandler.applyResults(results);
	}

    //////////////////////////////////////////////////////////////////////

    private static class ConfigurationHandler {

        //////////////////////////////////////////////////////////////////////
        // Meta surfing data

        protected static final float METADATA_ROLLING_FACTOR = 0.05f;
        
        // How many advanced points have to be reached until we use advanced
        // wave statistics?
        protected static final int ADVANCED_BULLETCOUNT = 200;
        
        // The percentage of waves that have to hit before we switch
        // to the advanced movement configuration.
        protected static final float ADVANCED_HIT_RATIO = 0.105f;
        
        // The percentage of waves which have to hit before we consider switching
        // the algorithm.
        protected static final float INITIAL_SWITCH_HIT_RATIO = 0.30f;
        
        // The hit ratio for switching after the first switch.
        protected static final float SWITCH_HIT_RATIO = 0.27f;

        // Minimum bullet travel time for a hit to count.
        protected static final int MIN_TRAVELTIME = 8;

        //////////////////////////////////////////////////////////////////////
        // Danger segmentation

        protected static final int[] DISTANCE_BUCKETS = new int[0];
        
        /**
         * Starts in direction-danger mode with minorRollingFactor 0, recorded under statistic 0,
         * named dd_0.
         */
        private int surfMethod = METHOD_DIRECTIONDANGER;

        //////////////////////////////////////////////////////////////////////

        // Number of configuration switches so far.
        private int switchCount = 0;

        // Rolling factor to be used for smoothing of guessfactors.
        private float rollingFactor = 0.25f;
        
        // Minor rolling factor to be used for smoothing superfluous waves.
        private float minorRollingFactor = 0;
        
        ////////////////////////////////////////////////////////////////////// 
        // Metadata (counting the hits)

        // Hits against us since the last switch:
        private float hitRatio = 0;

        // Are we in advanced mode?
        private boolean advancedMode = false;

        // How many points did we have in advanced mode?
        private int advancedBullets = 0;

        ////////////////////////////////////////////////////////////////////// 
        // Hit statistics per configuration.

        private RealHitStatistic[] hitStatistics;
        /**
         * Entry of hitStatistics for the active configuration; addHit and recordWave update it.
         */
        private RealHitStatistic currentHitStatistic;

        // Keeps track of the overall movenent performance in advanced modes.
        private RealHitStatistic overallHitStatistic;

        /**
         * Index 0 is the starting configuration, and indexes 1 to 6 are the six configurations
         * switchConfiguration cycles through, in the order of the names in evaluation and
         * applyResults.
         */
        public ConfigurationHandler() {
            switchCount = 0;
            advancedMode = false;
            advancedBullets = 0;
            hitRatio = 0;
            
            overallHitStatistic = new RealHitStatistic(DISTANCE_BUCKETS);
                
            // The statistic for the 7 configurations.
            hitStatistics = new RealHitStatistic[7];
            for (int i = 0; i < hitStatistics.length; i++)
                hitStatistics[i] = new RealHitStatistic(DISTANCE_BUCKETS);
        
            currentHitStatistic = hitStatistics[0];
        }
        
        //////////////////////////////////////////////////////////////////////

        /** A bullet hit event has occurred. Record new metadata. */
        public void addHit(int distance, double power, long travelTime) {
            // record for the current configuration:
            currentHitStatistic.addHit(distance, power);

            // Only hits after at least MIN_TRAVELTIME ticks move hitRatio and the overall
            // statistic. hitRatio rolls 5% toward 1 per hit, so from 0, with no waves between, the
            // sixth hit reaches about 0.265 and the seventh about 0.302, above both switch
            // thresholds.
            if (travelTime >= MIN_TRAVELTIME) {
                hitRatio = (1 - METADATA_ROLLING_FACTOR) * hitRatio + METADATA_ROLLING_FACTOR;
                overallHitStatistic.addHit(distance, power);

                // Entering advanced mode switches only if no switch has happened yet; that switch
                // resets hitRatio, so the check below cannot switch again on the same hit.
                if (!advancedMode
                    && overallHitStatistic.hitRatio() > ADVANCED_HIT_RATIO) {
                    advancedMode = true;
                    if (switchCount == 0)
                        // first time triggering:
                        switchConfiguration();
                }

                if ((switchCount == 0 && hitRatio > INITIAL_SWITCH_HIT_RATIO)
                    || (switchCount > 0 && hitRatio > SWITCH_HIT_RATIO))

                    switchConfiguration();
            }
        }

        /** Record a new wave. */
        public void recordWave(int distance, double power, long travelTime) {
            // rolling:
            hitRatio *= 29f / 30;

            // Every wave counts for the current configuration after hitRatio has decayed to 29/30.
            // Only waves with at least 8 ticks of flight count overall.
            currentHitStatistic.addShot(distance, power);

            // Each wave first decays hitRatio by 29/30, so 30 waves without a hit leave about 36%
            // of it. advancedBullets counts waves recorded in advanced mode for the reports.
            if (advancedMode)
                advancedBullets++;

            // The overall statistic uses the same travel-time filter for shots as addHit uses for
            // hits.
            if (travelTime >= MIN_TRAVELTIME)
                overallHitStatistic.addShot(distance, power);
        }

        /** 
         * Cycle between different configurations after having reached the
         * 'switch hit ratio'. The pre-defined values probably need some
         * tweaking ... 
         */
        public void switchConfiguration() {
            // switchCount % 6 picks the next of six settings. They alternate best-guess-factor and
            // direction-danger, with minorRollingFactor set to rollingFactor / 10, / 7, / 7, / 15,
            // / 15 and / 10; at 0.25 that is 0.025, about 0.0357 and about 0.0167. The statistic
            // index is the case plus 1, matching the names list. switchCount starts at 0 and only
            // grows, so the remainder stays in 0..5.
            switch ((switchCount % 6)) {
            case 0:
                minorRollingFactor = rollingFactor / 10f;
                surfMethod = METHOD_BESTGUESSFACTOR;                    
                break;
            case 1:
                minorRollingFactor = rollingFactor / 7f;
                surfMethod = METHOD_DIRECTIONDANGER;
                break;
            case 2:
                minorRollingFactor = rollingFactor / 7f;
                surfMethod = METHOD_BESTGUESSFACTOR;
                break;
            case 3:
                minorRollingFactor = rollingFactor / 15f;
                surfMethod = METHOD_DIRECTIONDANGER;
                break;
            case 4:
                minorRollingFactor = rollingFactor / 15f;
                surfMethod = METHOD_BESTGUESSFACTOR;
                break;
            case 5:
                minorRollingFactor = rollingFactor / 10f;
                surfMethod = METHOD_DIRECTIONDANGER;
                break;
            default:
                // no different configuration.
                break;
            }

            // Just for the statistics ...
            currentHitStatistic = hitStatistics[(switchCount % 6) + 1];

            switchCount++;

            // Now we need to prove ourselves in each configuration again.
            hitRatio = 0;
        }

        //////////////////////////////////////////////////////////////////////
        // Results

        public final boolean isAdvancedMode() {
            return advancedMode;
        }

        public final int getSurfMethod() {
            return surfMethod;
        }

        public final float getRollingFactor() {
            return rollingFactor;
        }

        public final float getMinorRollingFactor() {
            return minorRollingFactor;
        }

        /**
         * Neighbouring segments in adapt are updated at 60% of the full rolling factor, 0.15 by
         * default.
         */
        public final float getReducedRollingFactor() {
            return 0.60f * rollingFactor;
        }

        //////////////////////////////////////////////////////////////////////

        public String evaluation() {
            // Names follow hitStatistics order: the method, then the divisor of
            // minorRollingFactor.
            String[] names =
            new String[]{"dd_0  ", "bgf_10", "dd_7  ", "bgf_7 ", "dd_15 ", "bgf_15", "dd_10 "};

            StringBuffer buffer = new StringBuffer();
            buffer.append("  switches between surfing methods: ").append(switchCount).append("\n");

            // overall shots for normalization of activity percentage
            int shots = 0;            
            // Activity is each configuration's share of the waves recorded across all
            // configurations.
            for (int i = 0; i < hitStatistics.length; i++)
                shots += hitStatistics[i].shots();

            // keep in mind the div by 0 ...
            if (shots > 0) {
                for (int i = 0; i < hitStatistics.length; i++) {
                    int activity = Math.round((float)(100 * hitStatistics[i].shots()) / shots);
                    buffer.append("  ").append(names[i]).append(": ");
                    buffer.append("[").append(activity).append("% activity] ");
                    buffer.append(hitStatistics[i].hitRatio())
                        .append(" (").append(hitStatistics[i].hits())
                        .append(" / ").append(hitStatistics[i].shots()).append(")\n");
                }

                // advanced bullet percentage:
                int activity = Math.round((float)(100 * advancedBullets) / shots);
                buffer.append("  advanced : ") 
                    .append(activity).append("% active: (")
                    .append(advancedBullets).append(" of ").append(shots).append(" bullets)\n");
            }

            return buffer.toString();
        }

        /**
         * Combines result lines from earlier sessions with the current counts and returns lines in
         * the same format. A configuration line reads name, activity, hit ratio, hits and shots.
         * The advanced line reads advanced, activity, advanced bullets and total shots. Stored
         * activity and ratio are ignored and recomputed.
         */
        public List applyResults(List results) {
            int[] wholeHits = new int[hitStatistics.length];
            int[] wholeShots = new int[hitStatistics.length];
            int wholeAdvancedBullets = 0;
            int totalShots = 0;

            // names of the configurations
            String[] names =
            new String[]{"dd_0", "bgf_10", "dd_7", "bgf_7", "dd_15", "bgf_15", "dd_10"};

            if (results != null) {
                for (int i = 0; i < results.size(); i++) {

                    // StringTokenizer splits on whitespace, so the padding after names vanishes. A
                    // short line makes nextToken throw NoSuchElementException, and a non-number
                    // makes parseInt throw NumberFormatException.
                    StringTokenizer tokens = new StringTokenizer((String)results.get(i));
                    String name = tokens.nextToken().trim();

                    if ("advanced".equals(name)) {
                        tokens.nextToken();
                        wholeAdvancedBullets = Integer.parseInt(tokens.nextToken());
                    } else {
                        int nameIndex = 0;
                        while (nameIndex < names.length && !name.equals(names[nameIndex])) nameIndex++;
                        // Unknown names are reported and skipped; a repeated name overwrites the
                        // earlier line's counts instead of adding to them.
                        if (nameIndex == names.length) {
                            Util.addWarning("Encountered unknown wave surfing mode " + name);
                        } else {
                            // skip activity and hit ratio
                            tokens.nextToken(); tokens.nextToken();
                            wholeHits[nameIndex] = Integer.parseInt(tokens.nextToken());
                            wholeShots[nameIndex] = Integer.parseInt(tokens.nextToken());
                        }
                    }
                }
            }

            // add own bullets
            for (int i = 0; i < hitStatistics.length; i++) {
                wholeHits[i] += hitStatistics[i].hits();
                wholeShots[i] += hitStatistics[i].shots();
                totalShots += wholeShots[i];
            }
            wholeAdvancedBullets += advancedBullets;
            
            // output
            List wholeResults = new ArrayList(hitStatistics.length);
            // report
            for (int i = 0; i < hitStatistics.length; i++) {
                
                // With no shots at all, 0.0 / 0 is NaN, and Math.round(NaN) gives 0.
                int activity = (int)Math.round((double)(100 * wholeShots[i]) / totalShots);

                float hitRatio = 0;
                if (wholeShots[i] > 0)
                    hitRatio = (float) wholeHits[i] / wholeShots[i];
                
                // pad the name to six characters
                String indName = names[i];
                while (indName.length() < 6) indName += " ";

                // Names padded to six characters plus four spaces give the same layout as the
                // evaluation output.
                wholeResults.add(indName + "    " + activity + "% "
                                 + hitRatio + " "
                                 + wholeHits[i] + " " + wholeShots[i]);
            }
            int advancedActivity = (int) Math.round((double)(100 * wholeAdvancedBullets) / totalShots);
            // The advanced share is taken against the merged total of all shots, like the
            // per-configuration activity.
            wholeResults.add("advanced  " + advancedActivity + "% " + wholeAdvancedBullets + " " + totalShots);

            return wholeResults;
        }
    }
}
