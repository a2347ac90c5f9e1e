/*
 * Immutable pair of coordinates; guns receive our position as one, and RobotData.guessPosition
 * returns one.
 */
package mue;

/**
 * A point on the battle field.
 */
final class Position {

    private double x;

    private double y;

    public Position(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
