/*
 * Exercises WaveSurfingMovement through TestRobot: a short surfing run whose results are merged
 * into a movement file, plus two non-public geometry helpers reached by reflection. The merge test
 * depends on order: warnings are cleared first, time advances one tick per move, and the wave is
 * registered before applyResults runs. Warnings are collected by the robot and read through
 * printWarnings, and reading them empties them.
 */
package mue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

/**
 * The movement files and the wall probes of the wave surfing movement.
 */
public class WaveSurfingMovementTest extends TestCase {

    private TestRobot robot = new TestRobot();

    /**
     * The merge test replaces this instance; the reflection tests only need some instance to call
     * on.
     */
    private WaveSurfingMovement movement = new WaveSurfingMovement(robot, new Knowledge(robot));

    private String printWarnings() {
        // Collects whatever the robot prints into a string so the test can compare it.
        StringWriter text = new StringWriter();
        robot.printWarnings(new PrintWriter(text, true));
        return text.toString();
    }

    public void testMovementFileIsMergedAndReadBack() {
        // Discards any earlier warnings, so only this test's warnings are checked at the end.
        printWarnings();
        // one wave passes us after five ticks of surfing
        robot.time = 1;
        // The enemy is seen at tick 1, 260 north of our position at (400, 300).
        movement = new WaveSurfingMovement(robot, robot.knowledge("surfed", 400, 560, 90, 8, 100));
        movement.setOpponent("surfed");
        for (int i = 0; i < 5; i++) {
            robot.time = i + 1;
            assertTrue(movement.move());
        }
        movement.onEnemyWave(4, 400, 560, 400, 300, 0, 0, 0, 2, true);
        List file = new ArrayList();
        // The input mixes a known mode, an unknown one and a separate advanced line.
        file.add("dd_0      50% 0.25 3 12");
        file.add("xx_1      0% 0.0 0 0");
        file.add("bgf_7     50% 0.0 0 12");
        file.add("advanced  40% 10 24");
        List merged = movement.applyResults(file);
        // The unknown line is dropped and entries absent from the file, such as bgf_10, appear
        // with zeros, giving eight lines.
        assertEquals(8, merged.size());
        // The last column goes from 12 to 13, and 0.25 becomes 3/13 = 0.23076923, so the third
        // field stays 3 over that count.
        assertEquals("dd_0      52% 0.23076923 3 13", merged.get(0));
        assertEquals("bgf_10    0% 0.0 0 0", merged.get(1));
        assertEquals("bgf_7     48% 0.0 0 12", merged.get(3));
        assertEquals("advanced  40% 10 25", merged.get(7));
        // read back, the wave is counted again
        merged = movement.applyResults(merged);
        // Merged again, the count reaches 14 and the third field becomes 3/14 = 0.21428572.
        assertEquals("dd_0      54% 0.21428572 3 14", merged.get(0));
        assertEquals("advanced  38% 10 26", merged.get(7));
        // the unknown mode was skipped with a warning, printed once
        String nl = System.getProperty("line.separator");
        assertEquals("warnings: " + nl + "  Encountered unknown wave surfing mode xx_1" + nl, printWarnings());
        // The first read emptied the warnings.
        assertEquals("", printWarnings());
    }

    public void testWallProbeLeansToTheOrbitSide() throws Exception {
        // The helper is looked up by its exact parameter types and opened with setAccessible so
        // the test can call it regardless of its access.
        Method getWallIndex = WaveSurfingMovement.class.getDeclaredMethod("getWallIndex", new Class[] {
                double.class, double.class, int.class, double.class, double.class, double.class, double.class,
                double[].class });
        getWallIndex.setAccessible(true);
        // 400 north of a shooter near the west wall: the counterclockwise probe (west) leaves the
        // field, the clockwise one (east) does not
        double[][] cases = { { 20, 8, 1 }, { 160, 8, 1 }, { 340, 8, 0 }, { 200, 8, 0 }, { 340, -8, 1 } };
        for (int i = 0; i < cases.length; i++) {
            Object index = getWallIndex.invoke(movement, new Object[] { new Double(100), new Double(500),
                    new Integer((int) cases[i][1]), new Double(cases[i][0]), new Double(100), new Double(100),
                    new Double(3), WaveSurfingMovement.WALL_BUCKETS });
            assertEquals("heading " + cases[i][0], (int) cases[i][2], ((Integer) index).intValue());
        }
    }

    public void testWallSmoothingTurnsSouthAlongTheWestWallInTheTopLeftCorner() throws Exception {
        Method nextHeading = WaveSurfingMovement.class.getDeclaredMethod("nextHeading", new Class[] {
                double.class, double.class, double.class, double.class, double.class, double.class,
                double.class });
        nextHeading.setAccessible(true);
        // counterclockwise around a center to the north-west: the top wall turns the orbit west,
        // into the side wall, so the robot, already heading south, keeps going south
        Object heading = nextHeading.invoke(movement, new Object[] { new Double(130), new Double(540),
                new Double(180), new Double(0), new Double(90), new Double(580), new Double(-90) });
        // The expected heading stays 180: the robot keeps going south.
        assertEquals(180, ((Double) heading).doubleValue(), 1e-9);
    }
}
