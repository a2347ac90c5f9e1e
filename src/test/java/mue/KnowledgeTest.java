/*
 * Checks how Knowledge turns scans and hit events into enemy shots, matches those shots to real
 * bullets, and extrapolates enemy positions. Each test sets robot.time and then feeds a scan or
 * event through TestRobot, so the order of time changes and updates is part of every scenario. A
 * shot is read from the energy an enemy loses between two consecutive scans, once losses from our
 * hits and rams are accounted for.
 */
package mue;

import junit.framework.TestCase;
import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;

/**
 * Enemy-shot detection and position guessing, fed as RobotBase feeds the knowledge.
 */
public class KnowledgeTest extends TestCase {

    /**
     * JUnit 3 creates a new instance for each test method, so every test starts from a fresh
     * robot.
     */
    private TestRobot robot = new TestRobot();

    public void testEnergyDropBetweenScansIsAShotReportedOnce() {
        robot.time = 10;
        Knowledge knowledge = robot.knowledge("shooter", 400, 500, 90, 8, 100);
        BulletFiredCondition condition = new BulletFiredCondition(knowledge, 0);
        // There is only one scan so far, so no energy drop exists to read a shot from.
        assertFalse(condition.test());
        robot.time = 11;
        robot.scan(knowledge, "shooter", 408, 500, 90, 8, 98);
        // Energy falls from 100 to 98 between ticks 10 and 11, a drop of 2, which is read as a
        // power 2 shot dated at the earlier scan.
        assertTrue(condition.test());
        BulletData shot = condition.getBulletData();
        assertEquals(2.0, shot.getPower(), 1e-9);
        assertEquals(10, shot.getTime());
        // fired from where the enemy stood before
        assertEquals(400, shot.getOriginX(), 1e-9);
        // The same shot is not reported a second time.
        assertFalse(condition.test());
        robot.time = 12;
        robot.scan(knowledge, "shooter", 416, 500, 90, 8, 97.9);
        // A drop of 0.1, the smallest bullet power, also counts as a shot here.
        assertTrue(condition.test());
        assertEquals(0.1, condition.getBulletData().getPower(), 1e-9);
    }

    public void testDropsThatAreNoShot() {
        robot.time = 10;
        Knowledge knowledge = robot.knowledge("target", 400, 500, 90, 0, 100);
        // our power 2 bullet took 10
        BulletHitEvent hit = new BulletHitEvent("target", 90,
                new Bullet(0, 400, 482, 2, robot.getName(), "target", false, 1));
        hit.setTime(11);
        // Damage for power 2 is 4*2 + 2*(2-1) = 10, leaving 90, so this loss must not be read as a
        // shot.
        knowledge.update(hit);
        // a ram took 0.6
        HitRobotEvent ram = new HitRobotEvent("target", 0, 89.4, false);
        ram.setTime(12);
        knowledge.update(ram);
        robot.time = 13;
        // The hit and the ram already explain the scanned 89.4, so no unexplained drop remains.
        robot.scan(knowledge, "target", 400, 500, 90, 0, 89.4);
        // a drop over 3 is no shot either
        robot.time = 14;
        robot.scan(knowledge, "target", 400, 500, 90, 0, 80);
        assertNull(knowledge.lastBulletFired());
        // once the inactivity timer has run out, a drop of 0.1 is the drain
        robot.time = 300;
        robot.scan(knowledge, "target", 400, 500, 90, 0, 79.9);
        assertNull(knowledge.lastBulletFired());
        robot.time = 301;
        robot.scan(knowledge, "target", 400, 500, 90, 0, 79.8);
        assertNull(knowledge.lastBulletFired());
        robot.time = 302;
        robot.scan(knowledge, "target", 400, 500, 90, 0, 78.8);
        // After two ticks of drain, a drop of 1.0 stands out again and is read as a power 1 shot.
        assertEquals(1.0, knowledge.lastBulletFired().getPower(), 1e-9);
    }

    public void testHitBulletIsMatchedToItsShotAndDeactivated() {
        robot.time = 10;
        Knowledge knowledge = robot.knowledge("shooter", 400, 500, 90, 0, 100);
        robot.time = 11;
        // A drop of 3 gives a power 3 shot, fired at tick 10 from (400, 500).
        robot.scan(knowledge, "shooter", 400, 500, 90, 0, 97);
        BulletData shot = knowledge.lastBulletFired();
        assertSame(shot, knowledge.nearestBullet());
        // power 3 flies 11 a tick: after 10 ticks it is 110 below the origin
        Bullet bullet = new Bullet(Math.PI, 400, 390, 3, "shooter", robot.getName(), false, 7);
        // The power does not match, so the shot is not matched even though the position is right.
        assertNull(knowledge.getBullet(new Bullet(Math.PI, 400, 390, 1, "shooter", null, false, 8), 20));
        // The power matches, but the bullet is 190 beyond where a tick 20 bullet could be.
        assertNull(knowledge.getBullet(new Bullet(Math.PI, 400, 200, 3, "shooter", null, false, 8), 20));
        assertSame(shot, knowledge.getBullet(bullet, 20));
        HitByBulletEvent event = new HitByBulletEvent(0, bullet);
        event.setTime(20);
        robot.time = 20;
        knowledge.update(event);
        // The hit closes the shot, so it leaves both the active list and the nearest-bullet
        // lookup.
        assertFalse(shot.isActive());
        assertTrue(knowledge.activeBullets().isEmpty());
        assertNull(knowledge.nearestBullet());
    }

    public void testGuessFactorFollowsTheOrbitSense() {
        // we stood 300 north of the shooter; clockwise around it is east
        double[][] cases = { { 90, 8, 1 }, { 340, 8, -1 }, { 200, 8, -1 }, { 90, -8, -1 } };
        for (int i = 0; i < cases.length; i++) {
            // Power 2 bullets fly 20 - 3*2 = 14 a tick, and with our top speed of 8 this gives the
            // asin(8/14) escape angle.
            BulletData shot = new BulletData("shooter", 400, 100, 2, 400, 400, cases[i][0], (int) cases[i][1], 0, 5);
            double heading = shot.getHeading(1);
            // an escape angle of asin(8 / 14) to the orbit side
            assertEquals(cases[i][2] * Math.toDegrees(Math.asin(8 / 14.0)), Util.relativeAngle(0, heading), 1e-9);
            // A point 300 out along the factor 1 heading, at our distance, maps back to factor 1.
            double x = 400 + Math.sin(Math.toRadians(heading)) * 300;
            double y = 100 + Math.cos(Math.toRadians(heading)) * 300;
            assertEquals(1, shot.getGuessFactor(x, y), 1e-9);
            assertEquals(-0.5, shot.getGuessFactor(shot.getHeading(-0.5)), 1e-9);
            // confined beyond the escape angle
            assertEquals(-1, shot.getGuessFactor(shot.getHeading(-1.5)), 1e-9);
        }
    }

    public void testGuessedPositionIsExtrapolatedInsideTheField() {
        robot.time = 10;
        Knowledge knowledge = robot.knowledge("mover", 400, 500, 270, 8, 100);
        // Two ticks at 8 toward heading 270 (west) move the guess 16 to the left, to x 384.
        Position position = knowledge.getRobotData("mover").guessPosition(12);
        assertEquals(384, position.getX(), 1e-6);
        assertEquals(500, position.getY(), 1e-6);
        // heading north-east for 20 ticks runs into the top wall
        robot.scan(knowledge, "mover", 400, 500, 45, 8, 100);
        robot.time = 11;
        robot.scan(knowledge, "mover", 400, 500, 45, 8, 100);
        // Twenty ticks at 8 cover 160 along 45 degrees. x moves freely by 160*sqrt(0.5), about
        // 113, but y would reach about 613 and stops at 582, 18 short of the 600 field height.
        position = knowledge.getRobotData("mover").guessPosition(31);
        assertEquals(400 + 160 * Math.sqrt(0.5), position.getX(), 1e-6);
        assertEquals(582, position.getY(), 1e-6);
    }
}
