/*
 * Keeps the latest observed state of one enemy robot, identified by name, and derives movement
 * statistics from successive radar scans. The scan update computes the enemy's position from our
 * position and heading plus the scan's bearing and distance. It then maintains velocity extremes,
 * exponential averages, orbit direction, angular velocity and acceleration timers. Three other
 * update overloads first adjust the stored energy for damage or gain whose cause is known, so
 * adaptEnergy can read a remaining drop as a shot fired while at most one opponent is left,
 * returned as BulletData. guessPosition extrapolates the last scan in a straight line.
 */
package mue;

import java.awt.geom.Rectangle2D;

import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;

/**
 * Historic information about enemy. And guessing movement method.
 */
class RobotData {

    /**
     * Weight of the newest sample in the running averages of velocity and angular velocity; 0.3
     * means each new value contributes 30%.
     */
    private static final double VELOCITY_FACTOR = 0.3;

    /**
     * Weight of the newest heading in averageHeading.
     */
    private static final double HEADING_FACTOR = 0.4;

    /**
     * Weight of a newly detected shot in averageFirePower, e.g. an average of 2.0 and a 1.5 shot
     * give 2.0 * 0.8 + 1.5 * 0.2 = 1.9.
     */
    private static final double SHOTS_FACTOR = 0.2;

    private Knowledge knowledge;

    private String name;

    /**
     * Last known energy. The hit-event updates change it between scans, so the next energy
     * difference excludes damage or gain that is already explained.
     */
    private double energy;

    private double x;

    private double y;

    /**
     * 38 by 38 box centred on the last scanned position, created on the first scan and null until
     * then.
     */
    private Rectangle2D.Double rectangle;

    private double distance;

    private double heading;

    /**
     * Absolute direction from us to the enemy at the last scan, kept in degrees, unlike the local
     * radian value inside update.
     */
    private double direction;

    private double velocity;

    private double lastVelocity;

    /**
     * Sideways speed of the enemy as seen from us: the bearing change per tick in radians times
     * the distance.
     */
    private double angularVelocity;

    private double lastAngularVelocity;

    /**
     * 1 or -1 for the side the enemy moves around us; 0 until it has been seen moving.
     */
    private int orbitDirection;

    private int timeSinceLastAcceleration;

    private int timeSinceLastDeceleration;

    /**
     * Tick of the last accepted scan. Hit events must be newer than this, and scans newer, to
     * change the state.
     */
    private long time;

    private double maxVelocity;

    private double averageVelocity;

    private double averageHeading;

    private double minVelocity;

    private double averageAngularVelocity;

    private double averageFirePower;

    private int shots;

    /**
     * Bounds used by guessPosition to confine predicted coordinates.
     */
    private double minX;

    private double minY;

    private double maxX;

    private double maxY;

    private boolean alive;

    /**
     * True until the first accepted scan. While it is true most getters return 0 and guessPosition
     * returns (0, 0).
     */
    private boolean empty;

    public RobotData(Knowledge knowledge, String name, double minX,
            double minY, double maxX, double maxY) {
        this.knowledge = knowledge;
        this.name = name;
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        averageVelocity = 0.0;
        averageHeading = 0.0;
        averageAngularVelocity = 0.0;
        timeSinceLastAcceleration = 0;
        timeSinceLastDeceleration = 0;
        velocity = 0.0;
        angularVelocity = 0.0;
        orbitDirection = 0;
        // Initial guess of the enemy's fire power before any shot is detected.
        averageFirePower = 2.0;
        shots = 0;
        alive = true;
        empty = true;
        rectangle = null;
    }

    // energy changed (after hittings walls, after hitted by another robot, after shoots from another robot)
    protected BulletData adaptEnergy(double energy, long time) {
        BulletData data = null;
        // A positive difference is energy lost since the stored value; a negative one is energy
        // gained.
        double bulletPower = this.energy - energy;
        // update energy lost
        if (Math.abs(bulletPower) > 0.0001
                && (!knowledge.inactivityTimerExpired() || Math
                        .abs(bulletPower
                                - 0.1) > 0.0001)) {
            // Any change counts as activity and is reported with its time, except a drop of 0.1
            // once the inactivity timer has expired.
            knowledge.updateEnergyChange(time);
        }
        // energy lost for ONE shot by this robot
        if (!empty && knowledge.getOthers() <= 1
                && (!knowledge.inactivityTimerExpired() || Math
                        .abs(bulletPower
                                - 0.1) > 0.0001)
                && bulletPower < 3.0001
                && (bulletPower > 0.0999
                        || bulletPower > 0.0001 && energy < 0.0001)) {
            // if this robot shot the last energy the bullet power may be
            // below the minimal bullet power
            if (bulletPower <= 0.0999
                    && energy < 0.0001) {
                // bullet power is already correct
            } else {
                // confine bullet power to the valid range
                bulletPower = Util.confine(bulletPower,
                        0.1, 3.0);
            }
            // data for later anlysis
            data = new BulletData(name, x, y, bulletPower,
                    knowledge.getOldX(), knowledge.getOldY(), knowledge
                            .getOldHeading(), knowledge.getOldVelocity(),
                    knowledge.getOldAcceleration(), time - 1);
            // update bullet power
            averageFirePower = averageFirePower * (1 - SHOTS_FACTOR)
                    + bulletPower * SHOTS_FACTOR;
            // Shots are inferred from drops between 0.1 and 3.0, or from smaller drops that leave
            // the enemy at zero, e.g. 100 falling to 98.5 is one shot of power 1.5. The BulletData
            // above dates the shot to the previous tick and records Knowledge's old values.
            shots++;
        }
        // Stored in every case, so the next call measures the change from here even when no shot
        // was inferred.
        this.energy = energy;
        return data;
    }

    public BulletData update(ScannedRobotEvent event, double x, double y,
            double heading) {
        // Scans of another robot are rejected with a warning and leave the state unchanged; the
        // same check opens every update overload.
        if (!event.getName().equals(this.name)) {
            Util.addWarning("RobotFile.update: event ("
                            + event.getName() + ") is not about this robot ("
                            + this.name + ").");
            return null;
        }
        // Scans not newer than the last accepted one are ignored, which also keeps the time
        // difference used for angularVelocity above zero.
        if (!empty && this.time >= event.getTime())
            return null;
        // The energy check runs before any field changes, while x and y still hold the previous
        // position, which BulletData records as the firing point.
        BulletData data = adaptEnergy(event.getEnergy(), event.getTime());
        // Absolute bearing in radians is our heading plus the relative bearing, clockwise from
        // north, so sin gives the x offset and cos the y offset.
        double direction = Math.toRadians(heading + event.getBearing());
        // update position
        this.distance = event.getDistance();
        // Example: at (100, 100) with heading 90, bearing 0 and distance 200, the enemy is placed
        // at (300, 100).
        this.x = x + Math.sin(direction) * event.getDistance();
        this.y = y + Math.cos(direction) * event.getDistance();
        // update rectangle (used to detect if bullets hit this enemy)
        if (rectangle == null)
            rectangle = new Rectangle2D.Double();
        rectangle.setRect(this.x - 19.0, this.y
                - 19.0, 38.0,
                38.0);
        // update velocity
        this.lastVelocity = this.velocity;
        this.velocity = event.getVelocity();
        this.lastAngularVelocity = this.angularVelocity;
        // calculate orbit direction
        if (Math.abs(this.velocity) > 0.0001) {
            // relative enemy heading to own position
            double relativeHeading = Util.relativeAngle(Math.toDegrees(direction)
                    + 90, event.getHeading());
            // 0 deg page
            if (Math.abs(relativeHeading) < 90)
                this.orbitDirection = 1;
            // 180 deg page
            if (Math.abs(relativeHeading) > 90)
                this.orbitDirection = -1;
            // inverse for backward movement
            if (this.velocity < 0)
                this.orbitDirection *= -1;
        }
        // increment time between this and last change between
        // accelerate and decelerate 
        this.timeSinceLastAcceleration++;
        // Both counters grow on every scan, and one is reset when the speed magnitude changes by
        // more than 0.5: 4 to 6 resets the acceleration counter, 6 to 4 the deceleration counter.
        this.timeSinceLastDeceleration++;
        if (Math.abs(this.velocity) - Math.abs(this.lastVelocity) > 0.5)
            this.timeSinceLastAcceleration = 0;
        else if (Math.abs(this.velocity) - Math.abs(this.lastVelocity) < -0.5)
            this.timeSinceLastDeceleration = 0;
        // update velocity and heading
        if (empty) {
            // The first scan seeds the extremes and averages with the current values.
            // angularVelocity stays 0 because there is no earlier direction yet.
            this.maxVelocity = this.velocity;
            this.minVelocity = this.velocity;
            this.averageVelocity = this.velocity;
            this.averageHeading = event.getHeading();
        } else {
            if (this.velocity > this.maxVelocity)
                this.maxVelocity = this.velocity;
            if (this.velocity < this.minVelocity)
                this.minVelocity = this.velocity;
            // Example: an average of 8 and a new velocity of -8 give 8 * 0.7 - 8 * 0.3 = 3.2.
            this.averageVelocity = this.averageVelocity
                    * (1 - VELOCITY_FACTOR) + this.velocity * VELOCITY_FACTOR;
            // average heading is relative to last average heading
            // in order to make this work across 359 -> 1 deg jump
            this.averageHeading = this.averageHeading * (1 - HEADING_FACTOR)
                    + (this.averageHeading + Util
                            .relativeAngle(this.averageHeading, event
                                    .getHeading()))
                    * HEADING_FACTOR;
            // Change of absolute bearing in degrees since the last scan, divided by the elapsed
            // ticks, converted to radians and multiplied by distance; a 2 degree change over one
            // tick at distance 300 gives about 10.5.
            this.angularVelocity = Math.toRadians(Util.relativeAngle(this.direction,
                    heading + event.getBearing())
                    / (event.getTime() - this.time))
                    * event.getDistance();
            this.averageAngularVelocity = this.averageAngularVelocity
                    * (1 - VELOCITY_FACTOR) + this.angularVelocity
                    * VELOCITY_FACTOR;
        }
        this.heading = event.getHeading();
        // Stored in degrees for the next angular velocity calculation, only after this scan's
        // calculation has used the previous value.
        this.direction = heading + event.getBearing();
        this.time = event.getTime();
        this.empty = false;
        return data;
    }

    public BulletData update(BulletHitEvent event) {
        if (!event.getName().equals(this.name)) {
            Util.addWarning("RobotFile.update: event ("
                            + event.getName() + ") is not about this robot ("
                            + this.name + ").");
            return null;
        }
        // Counted only once data exists and the event is newer than the last scan. The energy is
        // lowered by the known bullet damage before adaptEnergy compares it with the event's
        // energy.
        if (!empty && this.time < event.getTime()) {
            // calculate energy lost
            this.energy -= 4.0
                    * event.getBullet().getPower();
            // Damage is 4 times the power plus 2 times the part above 1: a power 3 bullet removes
            // 12 + 4 = 16, so adaptEnergy sees no extra drop if nothing else happened.
            if (event.getBullet().getPower() > 1)
                this.energy -= 2 * (event.getBullet().getPower() - 1);
            // return bullet hitting
            return adaptEnergy(event.getEnergy(), event.getTime());
        } else
            return null;
    }

    public BulletData update(HitByBulletEvent event) {
        if (!event.getName().equals(this.name)) {
            Util.addWarning("RobotFile.update: event ("
                            + event.getName() + ") is not about this robot ("
                            + this.name + ").");
            return null;
        }
        if (!empty && this.time < event.getTime()) {
            // The enemy regains three times the power of the bullet that hit us, e.g. 6 for power
            // 2. No BulletData is produced here; the next scan measures against the raised value.
            this.energy += 3.0 * event.getPower();
            return null;
        } else
            return null;
    }

    public BulletData update(HitRobotEvent event) {
        if (!event.getName().equals(this.name)) {
            Util.addWarning("RobotFile.update: event ("
                            + event.getName() + ") is not about this robot ("
                            + this.name + ").");
            return null;
        }
        if (!empty && this.time < event.getTime()) {
            // ramming damage
            this.energy -= 0.6;
            return adaptEnergy(event.getEnergy(), event.getTime());
        } else
            return null;
    }

    public BulletData update(RobotDeathEvent event) {
        if (!event.getName().equals(this.name)) {
            Util.addWarning("RobotFile.update: event ("
                            + event.getName() + ") is not about this robot ("
                            + this.name + ").");
            return null;
        }
        // Marks the robot dead even if it was never scanned. Zero velocity makes guessPosition
        // return the last position without extrapolating.
        this.alive = false;
        this.energy = 0;
        this.velocity = 0;
        return null;
    }

    // best guess at current position
    public Position guessPosition() {
        // Predicts for Knowledge's current time.
        return guessPosition(knowledge.getTime());
    }

    // guess position at a given time
    public Position guessPosition(long time) {
        // Without any scan there is nothing to extrapolate from, so a warning is recorded and (0,
        // 0) is returned.
        if (empty) {
            Util.addWarning("RobotFile.guessPosition: No data for "
                            + "movement prediction available (" + this.name
                            + ").");
            return new Position(0, 0);
        }
        double x = this.x;
        double y = this.y;
        // Straight-line extrapolation along the last heading at the last speed. A stopped enemy,
        // or a time not after the last scan, gives the last scanned position. The result is kept
        // inside the field.
        if (Math.abs(this.velocity) >= 0.0001
                && time > this.time) {
            // Example: last seen at x 100 with heading 90 and velocity 8, five ticks later x is
            // 140 unless that exceeds maxX.
            x = Util.confine(x + Math.sin(Math.toRadians(this.heading)) * this.velocity
                    * (time - this.time), this.minX, this.maxX);
            y = Util.confine(y + Math.cos(Math.toRadians(this.heading)) * this.velocity
                    * (time - this.time), this.minY, this.maxY);
        }
        return new Position(x, y);
    }

    public final String getName() {
        return name;
    }

    public final double getEnergy() {
        if (empty)
            return 0;
        return energy;
    }

    public final double getX() {
        if (empty)
            return 0;
        return x;
    }

    public final double getY() {
        if (empty)
            return 0;
        return y;
    }

    /**
     * Tests a line segment against the box from the last scan; always false before the first scan.
     */
    public final boolean intersects(double x1, double y1, double x2, double y2) {
        if (rectangle == null)
            return false;
        return rectangle.intersectsLine(x1, y1, x2, y2);
    }

    public final double getDistance() {
        if (empty)
            return 0;
        return distance;
    }

    public final double getHeading() {
        if (empty)
            return 0;
        return heading;
    }

    public final double getVelocity() {
        if (empty)
            return 0;
        return velocity;
    }

    public final int getTimeSinceLastAcceleration() {
        return timeSinceLastAcceleration;
    }

    public final int getTimeSinceLastDeceleration() {
        return timeSinceLastDeceleration;
    }

    public final int getAcceleration() {
        if (empty)
            return 0;
        // Compares signed velocities with a 0.5 margin, unlike the acceleration timers in update,
        // which compare magnitudes.
        if (velocity > lastVelocity + 0.5)
            return 1;
        else if (velocity < lastVelocity - 0.5)
            return -1;
        else
            return 0;
    }

    public final double getLastVelocity() {
        return lastVelocity;
    }

    public final int getOrbitDirection() {
        return orbitDirection;
    }

    public final double getAngularVelocity() {
        return angularVelocity;
    }

    public final int getAngularAcceleration() {
        if (empty)
            return 0;
        // Same 0.5 margin as getAcceleration, applied to the sideways speed.
        if (angularVelocity > lastAngularVelocity + 0.5)
            return 1;
       if (angularVelocity < lastAngularVelocity - 0.5)
           return -1;
       else
           return 0;
    }

    public final long getTime() {
        if (empty)
            return 0;
        return time;
    }

    public final boolean isEmpty() {
        return empty;
    }

    /**
     * The averages below are not guarded by empty: before the first scan they hold their initial
     * values, 0 except averageFirePower at 2.0.
     */
    public final double getAverageVelocity() {
        return averageVelocity;
    }

    public final double getAverageHeading() {
        return averageHeading;
    }

    public final double getAverageAngularVelocity() {
        return averageAngularVelocity;
    }

    public final double getAverageFirePower() {
        return averageFirePower;
    }

    public final boolean isAlive() {
        return alive;
    }
}
