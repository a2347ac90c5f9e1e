/*
 * Drives GunArray through a TestRobot. The tests set its fields directly (energy, gunHeat,
 * gunHeading, time), and its gunTurn and customEvents record what the array did. Targets are
 * placed by bearing and distance from the robot and registered in a knowledge. Waves are advanced
 * by setting time and calling their test. JUnit makes a new instance, and so a new robot, for each
 * test method.
 */
package mue;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;
import robocode.Condition;

/**
 * The gun array as Ascendant.init builds it: power, gun choice, scan waves and what the guns learn
 * from them.
 */
public class GunArrayTest extends TestCase {

    private TestRobot robot = new TestRobot();

    private GunArray gunArray(GuessFactorGun guessFactorGun, AntiSurfGun antiSurfGun) {
        GunArray gunArray = new GunArray(robot, false, false);
        gunArray.addGun(guessFactorGun, 1, Ascendant.ROLLING_FACTOR, Ascendant.ROLLING_FACTOR);
        gunArray.addGun(antiSurfGun, 0, Ascendant.ROLLING_FACTOR, Ascendant.ROLLING_FACTOR);
        return gunArray;
    }

    private GunArray gunArray() {
        return gunArray(new GuessFactorGun(robot), new AntiSurfGun(robot));
    }

    private RobotData target(String name, double bearing, double distance, double heading, double velocity,
            double energy) {
        // Robocode headings: the sine of the bearing gives the x offset and the cosine the y
        // offset, so bearing 270 at 300 puts the target 300 west.
        double x = robot.x + Math.sin(Math.toRadians(bearing)) * distance;
        double y = robot.y + Math.cos(Math.toRadians(bearing)) * distance;
        return robot.knowledge(name, x, y, heading, velocity, energy).getRobotData(name);
    }

    public void testBulletPowerProfile() {
        // distance, target energy, our energy, power
        double[][] cases = { { 100, 100, 100, 2.999 }, { 200, 100, 100, 1.92 }, { 200, 4, 100, 1.01 },
                { 200, 0.01, 100, 0.1 }, { 200, 100, 2, 1.57 }, { 100, 100, 2, 1.98 } };
        for (int i = 0; i < cases.length; i++) {
            // Each case builds a new array and a target with its own name, so no statistics carry
            // from one case to the next.
            robot.energy = cases[i][2];
            robot.gunHeading = 350;
            GunArray gunArray = gunArray();
            // 10 degrees to the right of north: the gun turns 20 degrees right, not 340 left
            gunArray.doGun(target("power" + i, 10, cases[i][0], 0, 0, cases[i][1]));
            assertEquals(20, robot.gunTurn, 1e-6);
            // firePower stays null when no shot is set, as the hot-gun case below checks.
            assertEquals("case " + i, cases[i][3], gunArray.firePower.doubleValue(), 1e-9);
        }
        // no shot while the gun is hot
        robot.energy = 100;
        robot.gunHeat = 0.5;
        GunArray gunArray = gunArray();
        gunArray.doGun(target("hot", 10, 200, 0, 0, 100));
        assertNull(gunArray.firePower);
    }

    public void testFiresNextTickAndReportsEachScanWaveOnce() {
        final List reports = new ArrayList();
        GunArray gunArray = gunArray();
        // Always aims north, and records only the real flag of each scan wave it hears of.
        gunArray.addGun(new GunBase(robot, "Recorder") {
            protected double getFireAngle(Position position, RobotData enemy, double power, long time) {
                return 0;
            }

            public void onScanWave(String enemy, FireSnapshot snapshot, double x, double y, boolean real) {
                reports.add(Boolean.valueOf(real));
            }
        });
        RobotData target = target("fired", 0, 250, 90, 0, 100);
        gunArray.doGun(target);
        // The shot is set at tick 0 but leaves only on the next call, so no wave exists yet.
        assertTrue(robot.customEvents.isEmpty());
        robot.time = 1;
        gunArray.doGun(target);
        // the bullet left: a statistic wave and a real scan wave
        assertEquals(2, robot.customEvents.size());
        assertEquals(1, gunArray.getTotalNumberOfShots());
        robot.time = 2;
        robot.energy = 1.9;
        gunArray.doGun(target);
        assertEquals(1, gunArray.getTotalNumberOfShots());
        // 39 ticks after the tick-1 wave, even the slowest bullet (speed 11 at power 3) covers
        // 429, past the target 250 away.
        robot.time = 40;
        // The second pass shows that a reached scan wave has removed itself and reports no more;
        // every wave's test returns false.
        for (int pass = 0; pass < 2; pass++) {
            Condition[] waves = (Condition[]) robot.customEvents.toArray(new Condition[0]);
            for (int i = 0; i < waves.length; i++)
                assertFalse(waves[i].test());
        }
        assertEquals("[true, false]", reports.toString());
        assertEquals(1, robot.customEvents.size());
        assertTrue(robot.customEvents.get(0) instanceof StatisticWave);
    }

    public void testGunChoiceAndFinalDecision() {
        GuessFactorGun guessFactorGun = new GuessFactorGun(robot);
        AntiSurfGun antiSurfGun = new AntiSurfGun(robot);
        GunArray gunArray = gunArray(guessFactorGun, antiSurfGun);
        RobotData target = target("chosen", 0, 250, 90, 0, 100);
        // null means no gun is currently selected.
        assertSame(guessFactorGun, gunArray.selectBestGun(target, null));
        // 340 pairs make the AntiSurfGun's rolling ratio the better one in the segment of 250.
        for (int i = 0; i < 340; i++) {
            gunArray.addMiss("chosen", guessFactorGun, 250, 2);
            gunArray.addHit("chosen", antiSurfGun, 250, 2);
        }
        // the current gun is kept; else the better rolling hit ratio wins
        assertSame(guessFactorGun, gunArray.selectBestGun(target, guessFactorGun));
        assertSame(antiSurfGun, gunArray.selectBestGun(target, null));
        // the segment within 120 keeps its own choice
        assertSame(guessFactorGun, gunArray.selectBestGun(target("chosen", 0, 100, 90, 0, 100), null));
        // compared at 300 shots and again at 350: a margin of 2 ratings fixes the gun for good
        assertTrue(gunArray.evaluate("chosen").startsWith("no final gun"));
        for (int i = 0; i < 10; i++) {
            gunArray.addMiss("chosen", guessFactorGun, 250, 2);
            gunArray.addHit("chosen", antiSurfGun, 250, 2);
        }
        assertTrue(gunArray.evaluate("chosen").startsWith("switched to AntiSurfGun"));
        for (int i = 0; i < 100; i++)
            gunArray.addHit("chosen", guessFactorGun, 250, 2);
        // next round: a new array keeps the decision
        AntiSurfGun nextAntiSurfGun = new AntiSurfGun(robot);
        GunArray nextGunArray = gunArray(new GuessFactorGun(robot), nextAntiSurfGun);
        // The decision follows the gun kind: the new array's own AntiSurfGun instance is returned,
        // and the 100 later GuessFactorGun hits did not undo it.
        assertSame(nextAntiSurfGun, nextGunArray.selectBestGun(target, null));
        // a disabled target is shot with the direct gun and gets no scan wave
        RobotData disabled = target("disabled", 90, 250, 0, 8, 0);
        assertSame(nextGunArray.directGun, nextGunArray.selectBestGun(disabled, null));
        nextGunArray.doGun(disabled);
        assertNull(nextGunArray.scanWave);
        // no gun is chosen while the gun is hot; the direct gun aims at the guessed position
        robot.gunHeat = 1;
        robot.time = 5;
        assertNull(nextGunArray.selectBestGun(target, null));
        robot.gunHeading = 0;
        nextGunArray.doGun(disabled);
        // moved 40 north since its scan
        assertEquals(Math.toDegrees(Math.atan2(250, 40)), robot.gunTurn, 1e-6);
    }

    public void testVirtualHitStatisticRollsPerDistanceSegment() {
        // The expected values follow from a rolling ratio that starts at 0.5 and moves a tenth of
        // the way toward 1 on a hit, or toward 0 on a miss.
        VirtualHitStatistic statistic = new VirtualHitStatistic(GunArray.DISTANCE_BUCKETS, 0.5f, 0.1f, 0.1f);
        assertEquals(0, statistic.hitRatio(), 0);
        statistic.addHit(119, 2);
        statistic.addMiss(120, 2);
        // 119 and 120 land in different segments: 0.5 + 0.1 * 0.5 = 0.55 after the hit, and 0.5 *
        // 0.9 = 0.45 after the miss.
        assertEquals(0.55f, statistic.rollingHitRatio(0), 1e-6);
        assertEquals(0.45f, statistic.rollingHitRatio(500), 1e-6);
        // The overall ratio sees both: 0.55 after the hit, then 0.55 * 0.9 = 0.495.
        assertEquals(0.495f, statistic.rollingHitRatio(), 1e-6);
        assertEquals(2, statistic.shots());
        assertEquals(0.5, statistic.hitRatio(), 1e-9);
    }

    public void testScanWaveTeachesTheGunsTheGuessFactor() {
        int[] orbits = { 1, -1 };
        for (int i = 0; i < orbits.length; i++) {
            String name = "orbiter" + orbits[i];
            robot.time = 10;
            // 300 west of us, heading north (clockwise around us) or south
            double heading = orbits[i] == 1 ? 0 : 180;
            Knowledge knowledge = robot.knowledge(name, 100, 300, heading, 8, 100);
            RobotData twin = target(name, 270, 300, heading, 8, 100);
            assertEquals(orbits[i], twin.getOrbitDirection());
            // fire stamps tick 10 and our position as origin, and adds the wave to customEvents.
            gunArray().prepareScanWave(knowledge.getRobotData(name), 2).fire(false);
            // reached at guess factor 0.5: half the escape angle of power 2 flying 22 ticks over
            // 300, to the side it orbits
            double bearing = 270 + orbits[i] * 0.5 * Math.toDegrees(Math.asin(8.0 * 22 / 300));
            // 22 ticks after firing, the wave has grown to 22 * 14 = 308, past the 300 it must
            // cover.
            robot.time = 32;
            // The scan puts the target 300 from the origin at the expected bearing, so the wave
            // reaches it now.
            robot.scan(knowledge, name, 400 + Math.sin(Math.toRadians(bearing)) * 300,
                    300 + Math.cos(Math.toRadians(bearing)) * 300, heading, 8, 100);
            ((Condition) robot.customEvents.get(0)).test();
            assertTrue(robot.customEvents.isEmpty());
            // the next round's guns aim there in the same situation
            robot.time = 10;
            assertEquals(0, Util.relativeAngle(bearing, new GuessFactorGun(robot).getFireAngle(twin, 2)), 1.5);
            assertEquals(0, Util.relativeAngle(bearing, new AntiSurfGun(robot).getFireAngle(twin, 2)), 1.5);
        }
    }
}
