package app.util;

/**
 * Source of the current time in milliseconds.
 */
public interface Clock {
    /**
     * The time base, such as epoch or boot, depends on the implementation. Compare only values
     * from the same Clock.
     */
    long currentMillis();
}
