package app.diag;

import app.geo.GeoPoint;

/**
 * Receives the device position and compass heading that a ViewportController gathers from
 * SensorHub. Every body is empty, so a listener overrides only the events it needs.
 */
public abstract class ViewportListener {

    /**
     * The compass or the position fix came or went. Sent once to every listener when it is added.
     *
     * @param compassActive the compass gives reliable readings
     * @param hasFix a position (real or simulated) is available
     */
    public void onStateChange(ViewportController controller, boolean compassActive, boolean hasFix) {
    }

    /**
     * New heading in radians (azimuth, 0 at north, growing clockwise). Sent to listeners added with
     * ViewportController.FLAG_ROTATION.
     */
    public void onRotationChange(ViewportController controller, float rotation) {
    }

    /**
     * New device position, with the current heading in radians. Sent to listeners added with
     * ViewportController.FLAG_LOCATION.
     */
    public void onTransform(ViewportController controller, GeoPoint position, float rotation) {
    }

    /**
     * The accuracy of the position changed (metres; negative when unknown, as for a position set by
     * hand). Sent to listeners added with ViewportController.FLAG_LOCATION.
     */
    public void onScaleChange(ViewportController controller, float accuracy) {
    }

    /**
     * A smoothed heading change has reached its target, so no more steps follow.
     */
    public void onGestureEnd(ViewportController controller) {
    }
}
