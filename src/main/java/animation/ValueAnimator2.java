/*
 * Eases a double between two endpoints over time: start stores the range, start time and duration,
 * and getValue turns the time since start into a fraction that interpolate clamps and shapes. The
 * fraction stays a float, so only the endpoints carry double precision.
 */
package animation;

import android.view.animation.Interpolator;

public class ValueAnimator2 {
    private final Interpolator interpolator;
    private double startValue, endValue;
    private long duration;
    private long startTime;

    public ValueAnimator2(Interpolator interpolator) {
        this.interpolator = interpolator;
        duration = -1;
        startTime = 0;
    }

    /**
     * With duration -1, isFinished is true for any time from -1 on, and getValue returns
     * startValue for positive times.
     */
    public void reset() {
        duration = -1;
        startTime = 0;
    }

    public double getValue(long time) {
        return interpolate((float)(time - startTime) / duration);
    }

    public boolean isFinished(long time) {
        return (time - startTime >= duration);
    }

    /**
     * Public, so a caller can pass a fraction directly; a fraction at or beyond 0 or 1 returns the
     * stored endpoint without calling the interpolator.
     */
    public double interpolate(float input) {
        if (input >= 1)
            return endValue;
        if (input <= 0)
            return startValue;

        return startValue + (endValue - startValue) * interpolator.getInterpolation(input);
    }

    public void start(double startValue, double endValue, long startTime, long duration) {
        this.duration = duration;
        this.startValue = startValue;
        this.endValue = endValue;
        this.startTime = startTime;
    }
}
