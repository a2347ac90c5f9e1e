/*
 * Each test names an opponent line-up. fight builds a Robocode home once per JVM, copying the
 * installed sample robots and the jar given by the robot.jar property. It runs an 800 by 600
 * battle with our robot first and caches the Battle listener under the line-up string. Tests that
 * share a line-up therefore share one battle, and the first call's rounds apply. Battle gathers
 * our robot's output, its per-tick radar aim and the final results, which the tests check for
 * wins, damage ratios, radar tracking and error text.
 */
package mue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.RobotSpecification;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;

/**
 * Battles of the packaged robot in Debian's Robocode, as battle.sh runs them.
 */
public class BattleIT extends TestCase {

    /**
     * Must equal the name and version the engine reports for the packaged jar, as fight checks.
     */
    private static final String ROBOT = "mue.Ascendant " + System.getProperty("robot.version");

    private static RobocodeEngine engine;

    // battles already fought, by opponents
    private static Map battles = new HashMap();

    /**
     * Records the results, the robot's output and how often its radar pointed at the nearest
     * living opponent, or else at the farthest.
     */
    static class Battle extends BattleAdaptor {
        BattleResults ours, theirs;
        StringBuffer output = new StringBuffer();
        /**
         * turns counts the ticks judged for radar; radarOnTarget counts those aimed at the nearest
         * living opponent, and radarOnFarthest those aimed instead at a different, farthest one.
         */
        int turns, radarOnTarget, radarOnFarthest;

        public void onTurnEnded(TurnEndedEvent event) {
            IRobotSnapshot[] robots = event.getTurnSnapshot().getRobots();
            IRobotSnapshot nearest = null, farthest = null;
            // Index 0 is our robot, listed first in the battle; the loop looks at opponents only
            // and skips the dead.
            for (int i = 1; i < robots.length; i++) {
                if (!robots[i].getState().isAlive())
                    continue;
                if (nearest == null || distance(robots[0], robots[i]) < distance(robots[0], nearest))
                    nearest = robots[i];
                if (farthest == null || distance(robots[0], robots[i]) > distance(robots[0], farthest))
                    farthest = robots[i];
            }
            // Output is gathered every tick, also after our death, so assertNoRobotException sees
            // all of it.
            output.append(robots[0].getOutputStreamSnapshot());
            // the first ticks of a round are spent finding the opponent
            if (nearest != null && robots[0].getState().isAlive() && event.getTurnSnapshot().getTurn() > 10) {
                turns++;
                // With one opponent, nearest and farthest are the same robot, so radarOnFarthest
                // stays 0; a tick aimed at both counts as on target.
                if (radarOn(robots[0], nearest))
                    radarOnTarget++;
                else if (farthest != nearest && radarOn(robots[0], farthest))
                    radarOnFarthest++;
            }
        }

        public void onBattleCompleted(BattleCompletedEvent event) {
            BattleResults[] results = event.getIndexedResults();
            // Results are indexed by robot, so theirs is the first opponent only, even in melee.
            ours = results[0];
            theirs = results[1];
        }

        private static boolean radarOn(IRobotSnapshot robot, IRobotSnapshot target) {
            double direction = Util.direction(robot.getX(), robot.getY(), target.getX(), target.getY());
            // Robocode gives the radar heading in radians; within 25 degrees either side counts as
            // aimed.
            return Math.abs(Util.relativeAngle(Math.toDegrees(robot.getRadarHeading()), direction)) < 25;
        }

        private static double distance(IRobotSnapshot a, IRobotSnapshot b) {
            return Util.distance(a.getX(), a.getY(), b.getX(), b.getY());
        }
    }

    static Battle fight(String opponents, int rounds) throws Exception {
        // A line-up fought before is returned as is, whatever rounds is asked for.
        Battle battle = (Battle) battles.get(opponents);
        if (battle != null)
            return battle;
        if (engine == null) {
            // a Robocode working folder holding the sample robots and the packaged robot
            File home = new File("target/robocode-it");
            File robots = new File(home, "robots");
            copy(new File("/usr/share/games/robocode/robots"), robots);
            File jar = new File(System.getProperty("robot.jar"));
            Files.copy(jar.toPath(), new File(robots, jar.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            engine = new RobocodeEngine(home);
        }
        // Comma-separated specifications; the count check fails if any robot is missing from the
        // working folder.
        RobotSpecification[] robots = engine.getLocalRepository(ROBOT + "," + opponents);
        assertEquals("robots found", opponents.split(",").length + 1, robots.length);
        assertEquals(ROBOT, robots[0].getNameAndVersion());
        battle = new Battle();
        engine.addBattleListener(battle);
        // true makes the call wait until the battle is over, so the listener is complete when it
        // is removed and cached.
        engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600), robots), true);
        engine.removeBattleListener(battle);
        battles.put(opponents, battle);
        return battle;
    }

    private static void copy(File from, File to) throws Exception {
        to.mkdirs();
        File[] files = from.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory())
                copy(files[i], new File(to, files[i].getName()));
            else
                Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void assertNoRobotException(Battle battle) {
        String output = battle.output.toString();
        // "rror" matches both "Error" and "error".
        assertTrue(output, output.indexOf("Exception") < 0 && output.indexOf("rror") < 0);
    }

    public void testLoadsAndWinsEveryRoundAgainstSittingDuck() throws Exception {
        Battle battle = fight("sample.SittingDuck", 5);
        // getFirsts counts rounds finished first, so all 5 must be won.
        assertEquals(5, battle.ours.getFirsts());
        assertNoRobotException(battle);
    }

    public void testRadarStaysOnTheOpponent() throws Exception {
        Battle battle = fight("sample.Walls", 6);
        // More than 90 percent of the judged ticks.
        assertTrue(battle.radarOnTarget + " of " + battle.turns, battle.radarOnTarget > 0.9 * battle.turns);
    }

    public void testSurfsShootersAndWins() throws Exception {
        String[] shooters = { "sample.TrackFire", "sample.Walls" };
        for (int i = 0; i < shooters.length; i++) {
            Battle battle = fight(shooters[i], 6);
            // At least 4 of 6 rounds must be won, and our bullet damage must exceed three times
            // theirs.
            assertTrue(shooters[i], battle.ours.getFirsts() >= 4);
            assertTrue(shooters[i], battle.theirs.getBulletDamage() * 3 < battle.ours.getBulletDamage());
            assertNoRobotException(battle);
        }
    }

    public void testEvadesRamFireAndWins() throws Exception {
        Battle battle = fight("sample.RamFire", 6);
        assertTrue(battle.ours.getFirsts() >= 4);
        assertNoRobotException(battle);
    }

    public void testGunArrayHitsACirclingTarget() throws Exception {
        Battle battle = fight("sample.SpinBot", 6);
        assertTrue(battle.ours.getFirsts() >= 4);
        assertTrue(battle.theirs.getBulletDamage() * 2 < battle.ours.getBulletDamage());
        assertNoRobotException(battle);
    }

    public void testMeleeFightsNearestToTheEnd() throws Exception {
        // its radar stays on the last one scanned, so the others' positions grow old and another
        // may come nearer unseen: the nearest must only be targeted well ahead of the farthest
        Battle battle = fight("sample.SpinBot,sample.Walls,sample.Crazy", 40);
        assertTrue(battle.radarOnTarget + " against " + battle.radarOnFarthest,
                battle.radarOnTarget > 2 * battle.radarOnFarthest);
        assertTrue(battle.ours.getBulletDamage() > 0);
        assertNoRobotException(battle);
    }
}
