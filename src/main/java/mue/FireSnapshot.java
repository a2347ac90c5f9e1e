/*
 * The constructor copies the target's fields, so later scans can't change them. The origin comes
 * separately through setOrigin, which ScanWave calls when the wave actually leaves. Until then the
 * origin is 0,0, so getGuessFactor and getDistance only mean something after setOrigin.
 */
package mue;

//---------------------------------------------------------------------------
// FireSnapshot keeps the situation a scan wave was fired in: the target's
// state as the wave was prepared and the origin the wave was fired from.
//---------------------------------------------------------------------------
final class FireSnapshot {

    private double originX;
    private double originY;
    private double targetX;
    private double targetY;
    private double velocity;
    /**
     * Only -1 mirrors guess factors; any other value keeps their sign.
     */
    private int orbitDirection;
    private int timeSinceLastAcceleration;
    private int timeSinceLastDeceleration;
    /**
     * Bullet power; the wave moves 20 - 3 * power per tick.
     */
    private double power;

    //-----------------------------------------------------------------------
    // Constructor, taking the target's current state.
    public FireSnapshot(RobotData target, double power) {
        this.targetX = target.getX();
        this.targetY = target.getY();
        this.velocity = target.getVelocity();
        this.orbitDirection = target.getOrbitDirection();
        this.timeSinceLastAcceleration = target.getTimeSinceLastAcceleration();
        this.timeSinceLastDeceleration = target.getTimeSinceLastDeceleration();
        this.power = power;
    }

    //-----------------------------------------------------------------------
    // Sets the origin, where our robot stands when the wave is fired.
    public void setOrigin(double originX, double originY) {
        this.originX = originX;
        this.originY = originY;
    }

    //-----------------------------------------------------------------------
    // Returns the GuessFactor of an absolute angle from the origin, the
    // inverse of the guns' getFireAngle: the offset from the direction to
    // the target over the escape angle, mirrored for orbit direction -1.
    public double getGuessFactor(double angle) {
        // The escape angle uses the whole ticks the bullet needs. Distance 300 at power 2 (speed
        // 14) takes ceil(21.4) = 22 ticks, in which the target moves at most 8 * 22 = 176, so
        // asin(176 / 300) is about 35.9 degrees. A target 18 degrees clockwise of the direction
        // then gives about 0.5.
        double distance = getDistance();
        double guessFactor = Util.relativeAngle(Util.direction(originX,
                originY, targetX, targetY), angle)
                / Math.toDegrees(Math.asin(8.0
                        * Math.ceil(distance / (20.0 - 3.0 * power))
                        / distance));
        // Mirroring makes positive mean the side the target was orbiting toward. The result is not
        // clamped, so angles past the escape angle give magnitudes above 1.
        if (orbitDirection == -1)
            guessFactor *= -1.0;
        return guessFactor;
    }

    public double getOriginX() {
        return originX;
    }

    public double getOriginY() {
        return originY;
    }

    public double getTargetX() {
        return targetX;
    }

    public double getTargetY() {
        return targetY;
    }

    //-----------------------------------------------------------------------
    // Returns the distance from the origin to the target.
    public double getDistance() {
        return Util.distance(originX, originY, targetX, targetY);
    }

    public double getVelocity() {
        return velocity;
    }

    public int getOrbitDirection() {
        return orbitDirection;
    }

    public int getTimeSinceLastAcceleration() {
        return timeSinceLastAcceleration;
    }

    public int getTimeSinceLastDeceleration() {
        return timeSinceLastDeceleration;
    }

    public double getPower() {
        return power;
    }
}
