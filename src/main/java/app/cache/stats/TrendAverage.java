package app.cache.stats;

/**
 * Moving average that follows a trend (double exponential smoothing): the level and the change per
 * sample are both smoothed, and {@link #value} is the smoothed level.
 */
public class TrendAverage extends ExponentialAverage {

    public double level;
    public double trend;

    public TrendAverage(double smoothing) {
        super(smoothing);
    }

    @Override
    public void add(double sample, double weight) {
        if (!started) {
            level = sample;
            value = sample;
            started = true;
            return;
        }
        double alpha = Math.min(1.0, smoothing * weight);
        double previous = level;
        level = level + trend + alpha * (sample - (level + trend));
        trend += alpha * ((level - previous) - trend);
        value = level;
    }
}
