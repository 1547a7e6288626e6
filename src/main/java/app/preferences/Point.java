package app.preferences;

/**
 * Data object holding a point's x and y values.
 */
public class Point {
    /**
     * -1 is the default only until the constructor sets both values.
     */
    public double x = -1;
    public double y = -1;

    public Point(double x, double y) {
        super();
        this.x = x;
        this.y = y;
    }
}
