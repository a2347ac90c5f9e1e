/*
 * Everything is static, and warnings is the only state. direction gives an absolute heading
 * between points and relativeAngle the signed turn between headings; guns and waves combine the
 * two to measure angles.
 */
package mue;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for angles, distances and segmentation, and the warnings gathered over the
 * battle. Headings are Robocode's: clockwise from north, so sine gives x and cosine gives y.
 */
final class Util {

    /**
     * Static, so warnings of every round are kept until RobotBase.printWarnings writes them.
     */
    private static List warnings = new ArrayList(20);

    private Util() {
    }

    /**
     * Returns the turn in degrees, within -180..180, from heading from to heading to.
     */
    public static double relativeAngle(double from, double to) {
        // Java's % keeps the dividend's sign, so the value lies in -360..360 before folding. From
        // 350 to 10 gives -340, then 20. Exactly 180 or -180 is left as is.
        double angle = (to - from) % 360.0;
        if (angle > 180.0)
            angle -= 360.0;
        else if (angle < -180.0)
            angle += 360.0;
        return angle;
    }

    /**
     * Same as relativeAngle, in radians.
     */
    public static double relativeAngleRadians(double from, double to) {
        double angle = (to - from) % (2.0 * Math.PI);
        if (angle > Math.PI)
            angle -= 2.0 * Math.PI;
        else if (angle < -Math.PI)
            angle += 2.0 * Math.PI;
        return angle;
    }

    /**
     * Returns the heading in degrees (0..360) from point 1 to point 2.
     */
    public static double direction(double x1, double y1, double x2, double y2) {
        return Math.toDegrees(directionRadians(x1, y1, x2, y2));
    }

    /**
     * Same as direction, in radians (0..2 pi).
     */
    public static double directionRadians(double x1, double y1, double x2, double y2) {
        // atan2 gets dx first, so 0 is north and angles grow clockwise. A point due east gives 90;
        // one due west gives -pi/2, raised to 270 degrees.
        double angle = Math.atan2(x2 - x1, y2 - y1);
        if (angle < 0)
            angle += 2.0 * Math.PI;
        return angle;
    }

    public static double distance(double x1, double y1, double x2, double y2) {
        return Math.sqrt(squareDistance(x1, y1, x2, y2));
    }

    public static double squareDistance(double x1, double y1, double x2, double y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    public static double confine(double value, double min, double max) {
        // If min exceeds max, min is returned.
        return Math.max(min, Math.min(max, value));
    }

    public static int confine(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Returns the segment of a value among rising borders: the number of borders it reaches. With
     * {1, 3, 5, 7}, 3 and 4 are in segment 2 and 5 in segment 3.
     */
    public static int findSegmentationIndex(int[] borders, int value) {
        int index = 0;
        // Borders must rise. A value equal to a border moves past it, one below the first gives 0,
        // one at or above the last gives borders.length, and empty borders always give 0.
        while (index < borders.length && value >= borders[index])
            index++;
        return index;
    }

    /**
     * Same as findSegmentationIndex for double borders.
     */
    public static int findSegmentationIndex(double[] borders, double value) {
        int index = 0;
        while (index < borders.length && value >= borders[index])
            index++;
        return index;
    }

    public static void addWarning(String warning) {
        // Appends to the shared list; nothing here removes entries.
        warnings.add(warning);
    }

    /**
     * Returns the live list of warnings not yet printed.
     */
    public static List getWarnings() {
        return warnings;
    }
}
