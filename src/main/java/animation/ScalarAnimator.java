/*
 * Maps elapsed time to a float eased between two values: start stores the range, start time and
 * duration, and getValue divides the time since start by the duration, shapes that fraction with
 * the interpolator and clamps it to the ends.
 */
package animation;

import android.view.animation.Interpolator;

public class ScalarAnimator {
    private final Interpolator interpolator;
    private float startValue, endValue;
    private long duration;
    private long startTime;

    public ScalarAnimator(Interpolator interpolator) {
        this.interpolator = interpolator;
        duration = -1;
        startTime = 0;
    }

    private float interpolate(float input) {
        if (input >= 1)
            return endValue;
        if (input <= 0)
            return startValue;

        return startValue + (endValue - startValue) * interpolator.getInterpolation(input);
    }

    public void reset() {
        duration = -1;
        startTime = 0;
    }

    public float getValue(long time) {
        // Example: after start(0, 100, 1000, 500), time 1250 gives fraction 0.5, which is 50 with
        // a linear interpolator.
        return interpolate((float)(time - startTime) / duration);
    }

    public boolean isFinished(long time) {
        return (time - startTime >= duration);
    }

    public void start(float startValue, float endValue, long startTime, long duration) {
        this.duration = duration;
        this.startValue = startValue;
        this.endValue = endValue;
        this.startTime = startTime;
    }
}
