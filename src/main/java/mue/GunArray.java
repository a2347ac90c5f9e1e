package mue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import robocode.AdvancedRobot;

//---------------------------------------------------------------------------
// GunArray combines and chooses a gun from an array of guns.
//---------------------------------------------------------------------------
class GunArray extends GunArrayBase {

    // Distance segments for gun selection and bullet power.
    protected static final int[] DISTANCE_BUCKETS = { 120 };

    // The bullet power profile is used to save energy in close range.
    protected static final double[] BULLETPOWER_PROFILE = { 2.999, 1.920 };

    // The rolling hit ratio another gun must exceed the active gun by to be
    // selected.
    protected static final float CHANGE_DIFF = 0.06f;

    // The minimum number of shots before the guns are compared.
    protected static final int EVALUATION_SHOTS = 300;

    // Extend the decision by these many shots after each comparison.
    protected static final int EVALUATION_SHOT_STEP = 50;

    // Static array of target data for all enemies.
    private static Map targetData = null;

    // Cumulative age of the target data in ticks.
    protected static int oldTargetData = 0;

    // Number of ticks where the gun was ready and enough energy was left,
    // but no bullet was fired.
    protected static int noFireTicks = 0;

    /**
     * Fallback gun: it aims whenever no gun is selected and shoots at disabled targets.
     */
    protected DirectGun directGun;
    protected Gun currentGun;
    protected StatisticWave statisticWave;
    protected ScanWave scanWave;
    /**
     * Power chosen on the previous tick; non-null means a bullet is due now. Firing one tick later
     * lets the gun finish the turn set together with the decision.
     */
    protected Double firePower;

    // Rating margin a gun needs before it is selected for good.
    protected int switchRatingMargin;

    // Keep collecting virtual hit statistics after a gun has been selected
    // for good.
    protected boolean monitorVirtualHitRatio;

    // Targeting challenge
    protected boolean targetingChallenge;

    //-----------------------------------------------------------------------
    // Constructor.
    public GunArray(AdvancedRobot robot, boolean monitorVirtualHitRatio,
            boolean targetingChallenge) {
        super(robot, DISTANCE_BUCKETS);
        // The margin grows with the logarithm of the round count. 35 rounds give floor(ln 35) = 3
        // and 10 give 2. Fewer than 8 give 1, since the floor is 0 for one or two rounds.
        this.switchRatingMargin = Math.max(1, (int) Math.round(Math.floor(Math
                .log(robot.getNumRounds()))));
        this.monitorVirtualHitRatio = monitorVirtualHitRatio;
        this.targetingChallenge = targetingChallenge;
        // Static, so every instance shares the per-target decisions; created once.
        if (targetData == null)
            targetData = new HashMap(20);
        directGun = new DirectGun(robot);
        currentGun = null;
        statisticWave = null;
        scanWave = null;
        firePower = null;

        addGun(directGun);
    }

    //-----------------------------------------------------------------------
    // Returns the target data to a given target.
    private final TargetData getTargetData(String targetName) {
        TargetData targetDataSegment = (TargetData) targetData.get(targetName);
        if (targetDataSegment == null) {
            targetDataSegment = new TargetData(switchRatingMargin);
            targetData.put(targetName, targetDataSegment);
        }
        return targetDataSegment;
    }

    //-----------------------------------------------------------------------
    // Decides what gun to use, sets the gun turn angle, and prepares a scan
    // wave and a statistics wave.
    public void doGun(RobotData target) {

        // Ignore a dead enemy.
        if (target == null || target.isAlive() == false) {
            return;
        }

        // Increase old target data time counter.
        oldTargetData += (int) (getTime() - target.getTime());

        // Fire if we decided to fire last tick and still have enough energy.
        if (firePower != null
                && (targetingChallenge || firePower < getEnergy() - 0.01)) {
            // The targeting challenge always fires 3.0 and skips the energy check. The scan wave
            // is fired as real and cleared only when setFire reports a bullet, so it is not dumped
            // below. The power is cleared with it; a failed shot is counted and dropped below, so
            // it is not retried next tick.
            if (setFire(targetingChallenge ? 3.0 : firePower.doubleValue(),
                    target, currentGun, statisticWave) != null) {
                firePower = null;
                if (scanWave != null) {
                    scanWave.fire(true);
                    scanWave = null;
                }
            }
        }

        // Dump unfired statistics wave.
        statisticWave = null;

        // Dump unfired scan wave.
        if (scanWave != null) {
            // A scan wave that was not matched by a bullet is still fired, marked as not real.
            scanWave.fire(false);
            scanWave = null;
        }

        // Dump an unfired bullet.
        if (firePower != null) {
            // Counts a tick where a shot was planned and energy allowed it, but no bullet left.
            if (targetingChallenge || firePower < getEnergy() - 0.01)
                ++noFireTicks;
            firePower = null;
        }

        // Get the bullet power using a power profile and limit it to save
        // energy.
        double power;
        if (targetingChallenge) {
            power = Math.min(getEnergy(), 3.0);
        } else {
            int distanceIndex = Util.findSegmentationIndex(DISTANCE_BUCKETS,
                    (int) Math.round(target.getDistance()));
            // Power profile: 2.999 within 120 units, otherwise 1.920.
            power = BULLETPOWER_PROFILE[distanceIndex];
            // Do not use more power than needed to kill the target.
            double powerForDamage = getPowerForDamage(target.getEnergy());
            // The checks below run in order, and later ones override earlier ones: cap at the kill
            // amount, keep a reserve, never leave less than 0.02.
            if (power > powerForDamage + 0.01) {
                power = Math.max(powerForDamage + 0.01, 0.1);
            }
            // Keep some energy beyond the first segment.
            if (getEnergy() - power < 0.43 && distanceIndex > 0) {
                // Beyond 120 units, keep 0.43 energy but fire at least 0.2. With 2.0 energy and
                // 1.92 power, the shot drops to 1.57.
                power = Math.max(getEnergy() - 0.43, 0.2);
            }
            // Never use up all of our remaining energy.
            if (power > getEnergy() - 0.02) {
                // With 0.15 energy this gives max(0.13, 0.1) = 0.1.
                power = Math.max(getEnergy() - 0.02, 0.1);
            }
        }

        // Select the gun to fire.
        currentGun = selectBestGun(target, currentGun);

        // Set the gun turn angle.
        double fireAngle = setTurnGun(currentGun == null ? directGun
                .getFireAngle(target, power) : currentGun.getFireAngle(target,
                power));

        // Prepare the scan wave.
        if (target.getEnergy() > 0.0001) {
            // No scan wave is prepared against a disabled target, which selectBestGun shoots with
            // the direct gun.
            scanWave = prepareScanWave(target, power);
        }

        // Fire only if the gun is ready, the gun is aimed at the enemy, and
        // we have enough energy.
        if (getCoolingTime() <= 1
                && (fireAngle < 0.9 * Math.toDegrees(Math.atan(18.0
                        / target.getDistance())))
                && (targetingChallenge || power < getEnergy() - 0.01)) {
            // The bullet is stored and fired on the next tick. Firing needs the gun cool by then
            // and the returned angle within 90% of atan(18 / distance), the target's half width;
            // at distance 400 that is about 2.3 degrees.
            firePower = new Double(power);
            // Skip if there is already a final gun.
            if (getTargetData(target.getName()).isDecided() == false
                    || monitorVirtualHitRatio) {
                // Once a gun is final, statistic waves are prepared only when monitoring is
                // enabled.
                statisticWave = prepareStatisticWave(target, power);
            }
        } else if (getCoolingTime() <= 1
                && (targetingChallenge || power < getEnergy() - 0.01)) {
            // The gun is ready and energy allows a shot, but the aim is not close enough.
            ++noFireTicks;
        }
    }

    //-----------------------------------------------------------------------
    // Selects the gun to use: the final gun if one has been decided, else
    // the gun with the best rolling hit ratio for the target's distance.
    protected Gun selectBestGun(RobotData target, Gun newGun) {
        // We cannot shoot at all.
        if (getCoolingTime() > 4) {
            // A null result makes doGun aim with the direct gun. It also forces a fresh comparison
            // next time, since the current gun is then null.
            return null;
        }
        // No need for the best gun if the enemy is disabled.
        if (target.getEnergy() < 0.0001) {
            return directGun;
        }
        TargetData targetDataSegment = getTargetData(target.getName());
        // We are already working with a final gun.
        if (targetDataSegment.isDecided()) {
            // A decided target always uses its preferred gun. If that name is not registered, a
            // warning is logged and normal selection continues.
            newGun = getGun(targetDataSegment.getPreferredGun());
            if (newGun != null)
                return newGun;
            Util.addWarning(new StringBuffer().append(
                    "GunArray.selectBestGun: preferred gun ").append(
                    targetDataSegment.getPreferredGun()).append(" is unknown.")
                    .toString());
        }
        // Keep the current gun if it has a virtual statistic.
        if (newGun != null
                && getVirtualStatistic(target.getName(), newGun.getName()) != null) {
            // A current gun with a virtual statistic is kept. The rolling comparison below
            // therefore runs only when there is no current gun or it has no statistic.
            return newGun;
        }
        // getActiveGun and setActiveGun segment the rounded distance themselves.
        int distance = (int) Math.round(target.getDistance());
        // -1 lets any gun with a statistic win when this segment has no active gun yet.
        double bestHitRatio = -1.0;
        // Initialize the best rolling hit ratio.
        String newGunName = targetDataSegment.getActiveGun(distance);
        if (newGunName != null) {
            // Check if the gun exists at all.
            if (getGun(newGunName) == null) {
                Util.addWarning(new StringBuffer().append(
                        "GunArray.selectBestGun: active gun ").append(
                        newGunName).append(" is unknown.").toString());
                newGunName = null;
            } else {
                VirtualHitStatistic virtualStatistic = getVirtualStatistic(
                        target.getName(), newGunName);
                // Hysteresis: a challenger must beat the active gun's rolling ratio by more than
                // CHANGE_DIFF, e.g. more than 0.26 against 0.20. The active gun cannot beat its
                // own raised bar, so it stays unless beaten.
                bestHitRatio = virtualStatistic
                        .rollingHitRatio(distance)
                        + CHANGE_DIFF;
            }
        }
        // Search for the gun with the best rolling hit ratio.
        Iterator iterator = getGunNames().iterator();
        while (iterator.hasNext()) {
            String gunName = (String) iterator.next();
            VirtualHitStatistic virtualStatistic = getVirtualStatistic(target
                    .getName(), gunName);
            if (virtualStatistic == null)
                continue;
            double hitRatio = virtualStatistic.rollingHitRatio(distance);
            if (hitRatio > bestHitRatio) {
                newGunName = gunName;
                bestHitRatio = hitRatio;
            }
        }
        // We did not find a gun at all.
        if (newGunName == null) {
            Util.addWarning("GunArray.selectBestGun: failed to select a gun.");
        }
        // Stores null when no gun was found.
        targetDataSegment.setActiveGun(distance, newGunName);
        return getGun(newGunName);
    }

    //-----------------------------------------------------------------------
    // After the minimum number of bullets has been reached for this enemy,
    // checks if the hit ratios of the guns suggest a future gun selection
    // for this enemy.
    public void addHit(String targetName, Gun gun, int distance,
            double power) {

        // Recorded first, so the shot counts below include this shot.
        super.addHit(targetName, gun, distance, power);
        TargetData targetDataSegment = getTargetData(targetName);
        // Skip if there is already a final gun.
        if (targetDataSegment.isDecided())
            return;
        // Check the guns only when every gun has reached the minimum number
        // of shots.
        boolean allMinimumShotsReached = true;
        Iterator iterator = getGunNames().iterator();
        while (iterator.hasNext()) {
            String gunName = (String) iterator.next();
            VirtualHitStatistic virtualStatistic = getVirtualStatistic(
                    targetName, gunName);
            if (virtualStatistic == null)
                continue;
            // Guns without a statistic for this target do not hold back the comparison.
            if (virtualStatistic.shots() < targetDataSegment.getMinimumShots()) {
                allMinimumShotsReached = false;
                break;
            }
        }
        if (allMinimumShotsReached) {
            // Raising the threshold first means the next comparison waits until every gun has 50
            // more shots: at 300, 350, 400 and so on.
            targetDataSegment.incMinimumShots();
            checkGuns(targetName);
        }
    }

    //-----------------------------------------------------------------------
    // Actually looks for the guns with the highest hit ratio.
    protected void checkGuns(String targetName) {
        // Find the highest and second highest hit ratios.
        String bestGunName = null;
        // Starting at 0 means a gun only wins with a ratio above 0.01, so incRating never gets a
        // null name.
        double bestHitRatio = 0.0;
        double secondBestHitRatio = 0.0;
        Iterator iterator = getGunNames().iterator();
        while (iterator.hasNext()) {
            String gunName = (String) iterator.next();
            VirtualHitStatistic virtualStatistic = getVirtualStatistic(
                    targetName, gunName);
            if (virtualStatistic == null)
                continue;
            double hitRatio = virtualStatistic.hitRatio();
            // A ratio equal to the best becomes the second best, and then the 0.01 margin fails,
            // so ties rate no gun.
            if (hitRatio > bestHitRatio) {
                secondBestHitRatio = bestHitRatio;
                bestHitRatio = hitRatio;
                bestGunName = gunName;
            } else if (hitRatio > secondBestHitRatio)
                secondBestHitRatio = hitRatio;
        }
        // The best rating exceeds the second best by margin.
        if (bestHitRatio > secondBestHitRatio + 0.01) {
            // One rating point per comparison in which a gun leads clearly.
            getTargetData(targetName).incRating(bestGunName, getRound());
        }
    }

    //-----------------------------------------------------------------------
    // Returns an evaluation.
    public String evaluate() {
        StringBuffer evaluation = new StringBuffer();
        evaluation.append("old target data: ").append(oldTargetData).append(
                "\n");
        float noFireRate = 0.0f;
        int totalNumberOfShots = getTotalNumberOfShots();
        // Guards the division when no shot has been recorded.
        if (totalNumberOfShots > 0) {
            noFireRate = (float) noFireTicks / totalNumberOfShots;
        }
        evaluation.append("no fire ticks ").append(noFireTicks).append(" (")
                .append(noFireRate).append(" per shot)");
        evaluation.append("\n\n").append(super.evaluate());
        return evaluation.toString();
    }

    //-----------------------------------------------------------------------
    // evaluates the gun array.
    public String evaluate(String targetName) {
        return new StringBuffer().append(
                getTargetData(targetName).evaluate()).append(
                super.evaluate(targetName)).toString();
    }

    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    // TargetData contains the active gun for each distance segment and the
    // gun ratings. When the system has settled on one gun, the switch round
    // is >0 and the gun is stored in the preferredGun.
    private static final class TargetData {

        // Active gun for each segment
        private String[] activeGuns;

        // All gun ratings
        private Map gunRatings;

        // Preferred Gun
        private String preferredGun;

        // The minimum number of shots every gun must have before the guns
        // are compared. It is increased after each comparison.
        private int minimumShots;

        // The rating margin for the preferred gun.
        private int ratingMargin;

        // The switch round is set when we decided for one gun for good.
        private int switchRound;

        // Rating margin needed to decide for a gun for good.
        private int switchRatingMargin;

        //-------------------------------------------------------------------
        // Constructor.
        public TargetData(int switchRatingMargin) {
            // One slot per distance segment: two, with the single boundary at 120.
            activeGuns = new String[DISTANCE_BUCKETS.length + 1];
            gunRatings = new HashMap(10);
            preferredGun = null;
            // The first comparison comes at 300 shots per gun.
            minimumShots = EVALUATION_SHOTS;
            ratingMargin = 0;
            switchRound = 0;
            this.switchRatingMargin = switchRatingMargin;
        }

        //-------------------------------------------------------------------
        // Has a gun been selected for an enemy?
        public boolean isDecided() {
            // switchRound holds round + 1, so a decision in round 0 also counts.
            return (switchRound > 0);
        }

        //-------------------------------------------------------------------
        // Returns the preferred gun or null if the system has not been
        // decided.
        public String getPreferredGun() {
            return (switchRound == 0 ? null : preferredGun);
        }

        //-------------------------------------------------------------------
        // Returns the active gun for the distance segment.
        public String getActiveGun(int distance) {
            return activeGuns[Util.findSegmentationIndex(DISTANCE_BUCKETS,
                    distance)];
        }

        //-------------------------------------------------------------------
        // Sets the active gun for the distance segment.
        public void setActiveGun(int distance, String gunName) {
            activeGuns[Util.findSegmentationIndex(DISTANCE_BUCKETS, distance)] = gunName;
        }

        //-------------------------------------------------------------------
        // Returns the minimum number of shots to check for a final gun.
        public int getMinimumShots() {
            return minimumShots;
        }

        //-------------------------------------------------------------------
        // Increases minumum shots.
        public void incMinimumShots() {
            minimumShots += EVALUATION_SHOT_STEP;
        }

        //-------------------------------------------------------------------
        // Increments the rating of the given gun and updates the preferred
        // gun and its rating margin. When the margin is large enough, the
        // preferred gun is selected for good.
        public void incRating(String preferredGun, int round) {
            // Get the gun rating for the specified gun and increment it.
            GunRating gunRating = (GunRating) gunRatings.get(preferredGun);
            if (gunRating == null) {
                gunRating = new GunRating();
                gunRatings.put(preferredGun, gunRating);
            }
            gunRating.incRating();
            // No preferred gun yet.
            if (this.preferredGun == null) {
                // Set preferred gun to the gun and set rating margin.
                this.preferredGun = preferredGun;
                // Ratings only grow here, so the first gun ever rated starts with margin 1. With a
                // switch margin of 1 it is decided at once.
                ratingMargin = gunRating.getRating();
            }
            // the preferred gun was incremented.
            else if (preferredGun.equals(this.preferredGun)) {
                ++ratingMargin;
            }
            // Another gun was the best so far.
            else {
                // Get the current best gun rating.
                GunRating bestGunRating = (GunRating) gunRatings
                        .get(this.preferredGun);
                // The new gun is better by margin.
                if (gunRating.getRating() > bestGunRating.getRating()) {
                    // Takes over only when strictly ahead, and the margin becomes the lead; 5
                    // against 4 gives 1.
                    this.preferredGun = preferredGun;
                    // keep the current difference.
                    ratingMargin = gunRating.getRating()
                            - bestGunRating.getRating();
                }
                // The current gun is still better.
                else {
                    // shrink the margin to the current difference.
                    ratingMargin = Math.min(ratingMargin, bestGunRating
                            .getRating()
                            - gunRating.getRating());
                }
            }
            // If the rating margin reaches the switch margin, switch for good.
            if (ratingMargin >= switchRatingMargin) {
                // Stored as round + 1 so that 0 can mean undecided; evaluate reports this value.
                switchRound = round + 1;
            }
        }

        //-------------------------------------------------------------------
        // Returns an evaluation.
        public String evaluate() {
            // We have no final gun.
            if (switchRound == 0) {
                return "no final gun decision\n";
            }
            return new StringBuffer().append("switched to ").append(
                    preferredGun).append(" in round ").append(switchRound)
                    .append("\n").toString();
        }
    }

    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    // The GunRating counts how often a gun has been rated the best.
    protected static final class GunRating {

        // Number of times the gun has been rated the best
        private int rating;

        //-------------------------------------------------------------------
        // Constructor.
        public GunRating() {
            rating = 0;
        }

        //-------------------------------------------------------------------
        // Increases the rating.
        public void incRating() {
            ++rating;
        }

        //-------------------------------------------------------------------
        // Returns the gun rating.
        public int getRating() {
            return rating;
        }
    }
}
