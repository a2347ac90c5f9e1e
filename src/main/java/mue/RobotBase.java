/*
 * Keeps a shared Knowledge object up to date for a team robot and reports per-battle statistics.
 * run sets the gun and radar adjust flags, creates a fresh Knowledge, then hands control to the
 * subclass's action. Each execute call refreshes that knowledge before the turn proceeds, and the
 * scan, hit and death events are forwarded to it. Static counters of skipped turns, elapsed turns
 * and finished rounds accumulate across rounds and are reported when the final round ends.
 * Warnings collected in Util are drained into a per-class log file on a runtime failure or at
 * battle end, and small helpers read and write line-based data files.
 */
package mue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.DeathEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.RobocodeFileWriter;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.SkippedTurnEvent;
import robocode.TeamRobot;
import robocode.WinEvent;

abstract class RobotBase extends TeamRobot {

    /**
     * Counted by onSkippedTurn. It is static, so init never resets it and it keeps growing across
     * rounds.
     */
    private static long skippedTurns = 0;

    /**
     * Sum of the round end times added in onEndOfRound. Starting at 1 keeps the skipped-turn
     * percentage from dividing by zero even if no round end was seen.
     */
    private static long turns = 1;

    /**
     * Rounds finished so far, compared with getNumRounds in onEndOfBattle to detect rounds whose
     * end was never seen.
     */
    private static int rounds = 0;

    private Knowledge knowledge;

    /**
     * When true, print and println drop their messages. Writing to the log file is not affected.
     */
    private boolean silent = false;

    /**
     * Set once onEndOfRound has run in this round, so onWin and onDeath together trigger it at
     * most once; init clears it for the next round.
     */
    private boolean endOfRound;

    public RobotBase() {
    }

    /**
     * Must run before action: it lets gun and radar turn independently of the body and of each
     * other, and creates the Knowledge that execute and every forwarded event use.
     */
    protected void init() {
        setAdjustGunForRobotTurn(true);
        setAdjustRadarForGunTurn(true);
        setAdjustRadarForRobotTurn(true);
        knowledge = new Knowledge(this);
        endOfRound = false;
    }

    /**
     * Runs init and then the subclass's action. A RuntimeException from either is logged and still
     * propagated, so the robot fails as it would without this handler.
     */
    public void run() {
        try {
            init();
            action();
        } catch (RuntimeException e) {
            // A runtime failure is appended to the log with any pending warnings and then
            // rethrown. If the log cannot be opened, the IOException is printed first.
            try {
                PrintWriter out = new PrintWriter(new RobocodeFileWriter(
                        getLogFile().getAbsolutePath(), true));
                printWarnings(out);
                out.println("encountered exception: " + e.getMessage());
                e.printStackTrace(out);
                out.close();
                if (out.checkError())
                    System.out.println("run: could not write to file.");
            } catch (IOException ex) {
                System.out
                        .println("run: error while writing to file: " + ex.getMessage());
            }
            throw e;
        }
    }

    /**
     * Subclass main loop, called after init; calling this class's execute there keeps the
     * knowledge refreshed every turn.
     */
    protected abstract void action();

    /**
     * Update this robot.
     */
    public void execute() {
        // The knowledge is updated before super.execute ends the turn, so its per-turn bookkeeping
        // runs once for every turn played through this method.
        knowledge.execute();
        super.execute();
    }

    /**
     * Turns the robot to a given heading using the shortest possible way.
     * 
     * @param newHeading
     *            the heading the robot should head for.
     * @return Amount of turning the robot will perform.
     */
    protected double setTurn(double newHeading) {
        // Util.relativeAngle gives the signed difference from the current heading; positive turns
        // right, negative left, e.g. from 350 to 10 the shortest way is a right turn of 20.
        double delta = Util.relativeAngle(getHeading(), newHeading);
        setTurnRight(delta);
        return delta;
    }

    /**
     * Same scheme as setTurn, here for the gun and below for the radar; the radian variants
     * further down use Util.relativeAngleRadians and the radian turn commands instead.
     */
    protected double setTurnGun(double newHeading) {
        double delta = Util.relativeAngle(getGunHeading(), newHeading);
        setTurnGunRight(delta);
        return delta;
    }

    protected double setTurnRadar(double newHeading) {
        double delta = Util.relativeAngle(getRadarHeading(), newHeading);
        setTurnRadarRight(delta);
        return delta;
    }

    protected double setTurnRadians(double newHeading) {
        double delta = Util.relativeAngleRadians(getHeadingRadians(),
                newHeading);
        setTurnRightRadians(delta);
        return delta;
    }

    protected double setTurnGunRadians(double newHeading) {
        double delta = Util.relativeAngleRadians(getGunHeadingRadians(),
                newHeading);
        setTurnGunRightRadians(delta);
        return delta;
    }

    protected double setTurnRadarRadians(double newHeading) {
        double delta = Util.relativeAngleRadians(getRadarHeadingRadians(),
                newHeading);
        setTurnRadarRightRadians(delta);
        return delta;
    }

    /**
     * Determines, if the given location is inside the battle field.
     * 
     * @param x
     *            X-coordinate of the position to test.
     * @param y
     *            Y-coordinate of the position to test.
     * @return true, if coordinates are inside the battle field.
     */
    protected final boolean isInsideField(double x, double y) {
        // Accepts points at least 18 units from every wall, bounds included; on an 800 by 600
        // field x must lie in 18..782 and y in 18..582.
        return x >= 18.0 && y >= 18.0
                && x <= getBattleFieldWidth() - 18.0
                && y <= getBattleFieldHeight() - 18.0;
    }

    protected final void setSilent(boolean s) {
        silent = s;
    }

    protected final boolean isSilent() {
        return silent;
    }

    /**
     * Writes to the robot's own output stream unless setSilent(true) was called.
     */
    public void print(String message) {
        if (!silent)
            out.print(message);
    }

    public void println(String message) {
        if (!silent)
            out.println(message);
    }

    /**
     * Return number of skipped turns since start of the game.
     * 
     * @return number of skipped turns since start of the game.
     */
    protected final long getSkippedTurns() {
        return skippedTurns;
    }

    /**
     * Returns the knowledge provided for this robot.
     * 
     * @return the knowledge provided for this robot.
     */
    public final Knowledge getKnowledge() {
        return knowledge;
    }

    public void onSkippedTurn(SkippedTurnEvent e) {
        skippedTurns++;
    }

    public void onScannedRobot(ScannedRobotEvent e) {
        knowledge.update(e);
    }

    public void onRobotDeath(RobotDeathEvent e) {
        knowledge.update(e);
    }

    public void onBulletHit(BulletHitEvent e) {
        knowledge.update(e);
    }

    public void onHitByBullet(HitByBulletEvent e) {
        knowledge.update(e);
    }

    public void onBulletHitBullet(BulletHitBulletEvent e) {
        knowledge.update(e);
    }

    public void onHitRobot(HitRobotEvent e) {
        knowledge.update(e);
    }

    /**
     * Winning ends the round. In the last round, where the zero-based round number equals
     * getNumRounds() - 1, onEndOfBattle runs as well.
     */
    public void onWin(WinEvent e) {
        if (!endOfRound) {
            onEndOfRound();
            if (getRoundNum() == getNumRounds() - 1)
                onEndOfBattle();
            endOfRound = true;
        }
    }

    /**
     * Same end handling as onWin; the endOfRound flag keeps the two from both running it in one
     * round.
     */
    public void onDeath(DeathEvent e) {
        if (!endOfRound) {
            onEndOfRound();
            if (getRoundNum() == getNumRounds() - 1)
                onEndOfBattle();
            endOfRound = true;
        }
    }

    /**
     * Adds this round's end time to the static turn total and counts the round. An override that
     * skips this call leaves the battle statistics short.
     */
    protected void onEndOfRound() {
        turns += getTime();
        rounds++;
    }

    protected File getLogFile() {
        // The log is named after the simple class name: for mue.SomeBot the text after the last
        // dot gives SomeBot.log in the robot's data directory. A name ending in a dot is used
        // unchanged.
        String filename = getClass().getName();
        int pos = filename.lastIndexOf('.');
        if (pos >= 0 && pos < filename.length() - 1)
            filename = filename.substring(pos + 1);
        return getDataFile(filename + ".log");
    }

    protected void onEndOfBattle() {
        // Example: 12 skipped turns with turns at 2401 prints about 0.5%.
        println("skipped turns: " + skippedTurns + " ("
                + (skippedTurns * 100.0 / turns) + "%)");
        // If fewer round ends were seen than rounds were played, the shortfall becomes a warning,
        // so it reaches the log with the other warnings below.
        if (rounds != getNumRounds())
            Util.addWarning("missed " + (getNumRounds() - rounds) + " rounds!");
        // The log is opened for appending only when warnings exist, so a battle without warnings
        // leaves the file untouched.
        if (Util.getWarnings().size() > 0) {
            try {
                PrintWriter out = new PrintWriter(new RobocodeFileWriter(
                        getLogFile().getAbsolutePath(), true));
                printWarnings(out);
                out.close();
                if (out.checkError())
                    System.out.println("onEndOfBattle: could not write to file.");
            } catch (IOException ex) {
                System.out.println("onEndOfBattle: error while writing to file: " + ex.getMessage());
            }
        }
    }

    protected List readFile(String filename) throws IOException,
            FileNotFoundException {
        File file = getDataFile(filename);
        BufferedReader in = null;
        try {
            // A missing file yields null, not an empty list, so callers can tell "no file" apart
            // from "empty file".
            if (!file.exists())
                return null;
            in = new BufferedReader(new FileReader(file));
            List list = new ArrayList(100);
            // Lines are read while the reader reports ready. The finally block closes the reader
            // on every path; on the early null return it is still null and is skipped.
            while (in.ready()) {
                String line = in.readLine();
                list.add(line);
            }
            return list;
        } finally {
            if (in != null)
                in.close();
        }
    }

    protected void writeFile(String filename, List list) throws IOException {
        File file = getDataFile(filename);
        PrintWriter out = null;
        try {
            // Each list element is written on its own line in its string form. The writer is
            // closed in finally even if writing throws.
            out = new PrintWriter(new RobocodeFileWriter(file));
            Iterator i = list.iterator();
            while (i.hasNext()) {
                out.println(i.next());
            }
        } finally {
            if (out != null)
                out.close();
        }
    }

    protected void printWarnings(PrintWriter out) {
        // Prints a header only when warnings exist and removes each warning after printing it, so
        // every warning is written once and the shared list ends up empty.
        Iterator i = Util.getWarnings().iterator();
        if (i.hasNext())
            out.println("warnings: ");
        while (i.hasNext()) {
            out.println("  " + i.next());
            i.remove();
        }
    }
}
