package mue;

import robocode.AdvancedRobot;

/**
 * Base for movement strategies. Subclasses queue commands and read robot state only through these
 * helpers.
 */
abstract class MovementBase implements Movement {

    private AdvancedRobot robot;
    private Knowledge knowledge;

    public MovementBase(AdvancedRobot robot, Knowledge knowledge) {
        this.robot = robot;
        this.knowledge = knowledge;
    }

    protected final Knowledge getKnowledge() {
        return knowledge;
    }

    /**
     * Turns the robot to a given heading (over the shortest way). The turn
     * rate of one turn is limited depending on the current velocity.
     * 
     * @param newHeading
     *            the new heading the robot should head for.
     * @return amount of turning, reduced by the maximum turn of one turn if
     *         it exceeds it.
     */
    protected double setTurn(double newHeading) {
        // The full shortest-way turn is queued, and only the returned value is reduced. The game
        // turns a robot at most 10 - 0.75 * |velocity| degrees per tick. At velocity 8 the limit
        // is 4, so a delta of 30 returns 26, the part still left after this tick.
        double delta = Util.relativeAngle(robot.getHeading(), newHeading);
        robot.setTurnRight(delta);
        // the faster the robot moves, the slower it can turn
        double threshold = 0.75 * Math
                .abs(robot.getVelocity());
        if (delta > 10.0 - threshold)
            delta -= 10.0 - threshold;
        if (delta < -10.0 + threshold)
            delta -= -10.0 + threshold;
        return delta;
    }

    // basic commands

    protected final void setTurnRight(double degrees) {
        robot.setTurnRight(degrees);
    }

    protected final void setTurnLeft(double degrees) {
        robot.setTurnLeft(degrees);
    }

    protected final void setAhead(double distance) {
        robot.setAhead(distance);
    }

    protected final void setBack(double distance) {
        robot.setBack(distance);
    }

    // status methods

    protected final double getVelocity() {
        return robot.getVelocity();
    }

    protected final double getHeading() {
        return robot.getHeading();
    }

    protected final double getX() {
        return robot.getX();
    }

    protected final double getY() {
        return robot.getY();
    }

    protected final long getTime() {
        return robot.getTime();
    }

    protected final double getBattleFieldHeight() {
        return robot.getBattleFieldHeight();
    }

    protected final double getBattleFieldWidth() {
        return robot.getBattleFieldWidth();
    }

    protected final double getTurnRemaining() {
        return robot.getTurnRemaining();
    }

    protected final double getDistanceRemaining() {
        return robot.getDistanceRemaining();
    }

    /**
     * Heading after the next tick, with the remaining turn clamped to the same per-tick limit. The
     * sum is not normalized: heading 355 with 8 degrees to go at rest gives 363.
     */
    protected double getNextHeading() {
        double turnRemaining = robot.getTurnRemaining();
        double threshold = 0.75 * Math
                .abs(robot.getVelocity());
        if (turnRemaining > 10.0 - threshold)
            turnRemaining = 10.0 - threshold;
        if (turnRemaining < -10.0 + threshold)
            turnRemaining = -10.0 + threshold;
        return robot.getHeading() + turnRemaining;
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
        // 18 is half the 36-pixel robot body, the closest a robot's centre can get to a wall.
        return x >= 18.0
                && y >= 18.0
                && x <= robot.getBattleFieldWidth() - 18.0
                && y <= robot.getBattleFieldHeight() - 18.0;
    }

    protected final double directionTo(RobotData other) {
        return Util.direction(robot.getX(), robot.getY(), other.getX(), other
                .getY());
    }

    protected final double directionTo(double x, double y) {
        return Util.direction(robot.getX(), robot.getY(), x, y);
    }

    protected final double distanceTo(double x, double y) {
        return Util.distance(robot.getX(), robot.getY(), x, y);
    }

    /**
     * Distance along dir to the first wall the robot's centre would reach, taken as the nearer of
     * the side wall and the top or bottom wall.
     */
    protected final double distanceToWall(double dir) {
        return Math.min(xDistanceToWall(robot.getX(), dir),
                yDistanceToWall(robot.getY(), dir));
    }

    /**
     * Headings run clockwise from north, so sine is the x part of a unit step. The branches expect
     * dir within -180..180. With width 800, x 400 and dir 30 the result is (800 - 18 - 400) / 0.5
     * = 764. Due north or south never reaches a side wall, so the field width is returned.
     */
    protected final double xDistanceToWall(double x, double dir) {
        dir = Util.relativeAngle(0, dir);
        if (dir > 0 && dir < 180)
            return (robot.getBattleFieldWidth() - 18.0 - x)
                    / Math.sin(Math.toRadians(dir));
        else if (dir < 0 && dir > -180)
            return (18.0 - x)
                    / Math.sin(Math.toRadians(dir));
        else
            return robot.getBattleFieldWidth();
    }

    /**
     * Works like xDistanceToWall, with cosine as the y part. Due east or west returns the field
     * height.
     */
    protected final double yDistanceToWall(double y, double dir) {
        dir = Util.relativeAngle(0, dir);
        if (dir > -90 && dir < 90)
            return (robot.getBattleFieldHeight() - 18.0 - y)
                    / Math.cos(Math.toRadians(dir));
        else if (dir < -90 || dir > 90)
            return (18.0 - y)
                    / Math.cos(Math.toRadians(dir));
        else
            return robot.getBattleFieldHeight();
    }
}
