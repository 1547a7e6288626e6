package app.cache.stats;

/**
 * Exponentially weighted moving average: each sample moves {@link #value} towards it by the
 * smoothing factor times the sample's weight. The first sample sets the value.
 */
public class ExponentialAverage {

    public final double smoothing;
    public double value;
    public boolean started;

    public ExponentialAverage(double smoothing) {
        this.smoothing = smoothing;
    }

    public void add(double sample, double weight) {
        if (!started) {
            value = sample;
            started = true;
            return;
        }
        double alpha = Math.min(1.0, smoothing * weight);
        value += alpha * (sample - value);
    }
}
