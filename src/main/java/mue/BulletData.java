/*
 * Models one enemy wave as a guess-factor frame. The constructor freezes the shooter's origin and
 * our own position, heading and velocity at firing. getGuessFactor turns an absolute heading, or a
 * point, into a factor in -1..1, and getHeading turns a factor back into a heading. Both measure
 * from the bearing origin-to-us and scale by an escape angle that depends only on power. active
 * starts true and only deactivate clears it.
 */
package mue;

/**
 * One detected enemy shot: where and when it was fired, with what power, and our own state at
 * firing time.
 */
class BulletData {

    /**
     * Shooter's position at firing; the wave's center for every angle below.
     */
    private double originX;

    private double originY;

    private double power;

    /**
     * Our state at firing; no setter changes it, so every factor of this shot refers to that tick.
     */
    private double robotX;

    private double robotY;

    private double robotHeading;

    private int robotVelocity;

    private int robotAcceleration;

    private long time;

    private boolean active;

    /**
     * name is the shooter's; origin is its position, robot* our state at firing and time the
     * firing tick.
     */
    public BulletData(String name, double originX, double originY, double power, double robotX,
            double robotY, double robotHeading, int robotVelocity, int robotAcceleration, long time) {
        this.originX = originX;
        this.originY = originY;
        this.power = power;
        this.robotX = robotX;
        this.robotY = robotY;
        this.robotHeading = robotHeading;
        this.robotVelocity = robotVelocity;
        this.robotAcceleration = robotAcceleration;
        this.time = time;
        this.active = true;
    }

    /**
     * Guess factor of an absolute heading from the origin: the angle off the bearing to our
     * position at firing, over the escape angle, positive along our orbit sense at firing.
     */
    public double getGuessFactor(double bulletHeading) {
        double bearing = Util.direction(originX, originY, robotX, robotY);
        // Example at power 2 (escape angle about 34.8 degrees): a heading 17.4 degrees clockwise
        // of the bearing gives 0.5, times the orbit sign. Headings beyond the escape angle are
        // clamped.
        return Util.confine(Util.relativeAngle(bearing, bulletHeading) / getEscapeAngle()
                * getOrbitSign(bearing), -1, 1);
    }

    public double getGuessFactor(double x, double y) {
        return getGuessFactor(Util.direction(originX, originY, x, y));
    }

    /**
     * Absolute heading from the origin that a guess factor stands for; the inverse of
     * getGuessFactor.
     */
    public double getHeading(double guessFactor) {
        double bearing = Util.direction(originX, originY, robotX, robotY);
        // The sum is not normalized, so it may fall below 0 or above 360.
        return bearing + guessFactor * getEscapeAngle() * getOrbitSign(bearing);
    }

    /**
     * +1 when we headed within 90 degrees of the clockwise tangent around the origin, else -1;
     * flipped when we drove backwards. Matches WaveSurfingMovement.onEnemyWave.
     */
    private int getOrbitSign(double bearing) {
        // Example: we stood due east of the origin (bearing 90), so the clockwise tangent is 180;
        // heading 170 gives +1 and heading 0 gives -1.
        int sign = Math.abs(Util.relativeAngle(robotHeading, bearing + 90)) > 90 ? -1 : 1;
        // Zero velocity keeps the heading's sign.
        return robotVelocity < 0 ? -sign : sign;
    }

    // maximum escape angle in degrees
    private double getEscapeAngle() {
        // Power 3 gives speed 11 and about 46.7 degrees; power 0.1 gives speed 19.7 and about 24.
        return Math.toDegrees(Math.asin(8 / getSpeed()));
    }

    public final double getOriginX() {
        return originX;
    }

    public final double getOriginY() {
        return originY;
    }

    public final double getPower() {
        return power;
    }

    public final double getSpeed() {
        return 20 - 3 * power;
    }

    public final long getTime() {
        return time;
    }

    public final boolean isActive() {
        return active;
    }

    public final void deactivate() {
        active = false;
    }

    public final double getRobotX() {
        return robotX;
    }

    public final double getRobotY() {
        return robotY;
    }

    public final double getRobotHeading() {
        return robotHeading;
    }

    public final int getRobotVelocity() {
        return robotVelocity;
    }

    public final int getRobotAcceleration() {
        return robotAcceleration;
    }

    // distance from the origin to our position at firing
    public final double getDistance() {
        return Util.distance(originX, originY, robotX, robotY);
    }
}
