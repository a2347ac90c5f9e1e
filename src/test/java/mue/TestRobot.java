/*
 * Stands in for the game engine: tests set the package fields directly and the getters return
 * them, while field size, opponent count and rounds are fixed. Movement commands are ignored, gun
 * turns and custom events are recorded for inspection, and firing only builds a Bullet. knowledge
 * and scan turn plain coordinates into the ScannedRobotEvent that Knowledge expects, stamped with
 * the current time.
 */
package mue;

import java.util.ArrayList;
import java.util.List;

import robocode.Bullet;
import robocode.Condition;
import robocode.ScannedRobotEvent;

/**
 * A robot outside the engine for the rule tests: its state is set by the test, its commands are
 * recorded.
 */
class TestRobot extends RobotBase {

    /**
     * Our own position starts at (400, 300), the middle of the 800 by 600 field; headings are in
     * degrees.
     */
    double x = 400, y = 300, heading, velocity, energy = 100, gunHeading, gunHeat, gunTurn;
    long time;
    List customEvents = new ArrayList();

    protected void action() {
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getHeading() { return heading; }
    public double getVelocity() { return velocity; }
    public double getEnergy() { return energy; }
    public long getTime() { return time; }
    public double getBattleFieldWidth() { return 800; }
    public double getBattleFieldHeight() { return 600; }
    public int getOthers() { return 1; }
    public int getNumRounds() { return 10; }
    public int getRoundNum() { return 0; }
    public boolean isTeammate(String name) { return false; }
    public String getName() { return "mue.Ascendant"; }
    public double getGunHeading() { return gunHeading; }
    public double getGunHeat() { return gunHeat; }
    public double getGunCoolingRate() { return 0.1; }
    public double getTurnRemaining() { return 0; }
    public double getDistanceRemaining() { return 0; }
    public void setTurnGunRight(double degrees) { gunTurn = degrees; }
    public void setTurnRight(double degrees) { }
    public void setAhead(double distance) { }
    public void setBack(double distance) { }
    public void addCustomEvent(Condition condition) { customEvents.add(condition); }
    public void removeCustomEvent(Condition condition) { customEvents.remove(condition); }

    public Bullet setFireBullet(double power) {
        // Builds a bullet at our position along the gun heading, converted to the radians Bullet
        // takes; energy and gun heat are left unchanged.
        return new Bullet(Math.toRadians(gunHeading), x, y, power, getName(), null, true, 1);
    }

    /**
     * Returns a knowledge of this robot that has seen the named enemy once, at the given
     * position, heading, velocity and energy, at the current time.
     */
    Knowledge knowledge(String name, double enemyX, double enemyY, double enemyHeading, double enemyVelocity,
            double enemyEnergy) {
        Knowledge knowledge = new Knowledge(this);
        // This first scan is the enemy's only record, so later energy drops are measured against
        // this value.
        scan(knowledge, name, enemyX, enemyY, enemyHeading, enemyVelocity, enemyEnergy);
        return knowledge;
    }

    // feeds a scan of the enemy at the current time, as onScannedRobot does
    void scan(Knowledge knowledge, String name, double enemyX, double enemyY, double enemyHeading,
            double enemyVelocity, double enemyEnergy) {
        // The bearing is taken relative to our own heading, as the engine reports it, and like the
        // enemy heading it is converted to radians for the event.
        double bearing = Util.relativeAngle(heading, Util.direction(x, y, enemyX, enemyY));
        ScannedRobotEvent event = new ScannedRobotEvent(name, enemyEnergy, Math.toRadians(bearing),
                Util.distance(x, y, enemyX, enemyY), Math.toRadians(enemyHeading), enemyVelocity, false);
        // The event carries the current time, so a test must set time before it scans.
        event.setTime(time);
        knowledge.update(event);
    }
}
