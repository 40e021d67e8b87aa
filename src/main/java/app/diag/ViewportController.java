package app.diag;

import android.content.Context;

import java.util.ArrayList;

import app.geo.GeoPoint;
import sensors.OrientationListener;
import sensors.SensorHub;

/**
 * Position and compass source of the map, the POI list and the minicard. It subscribes to SensorHub
 * only while some listener wants location (FLAG_LOCATION) or heading (FLAG_ROTATION), and fans the
 * readings out to its ViewportListeners by those flags. A position set by hand (the simulated GPS)
 * goes through SensorHub's own simulation, so every location subscriber sees it. Heading changes
 * are smoothed: each step, taken on a sensor reading or when the map redraws (stepAnimations),
 * covers part of the remaining turn.
 */
public class ViewportController implements OrientationListener {

    /** The listener wants the heading (onRotationChange). */
    public static final int FLAG_ROTATION = 1;
    /** The listener wants the position (onTransform, onScaleChange). */
    public static final int FLAG_LOCATION = 2;

    // Part of the remaining turn covered by each step, and the gap (radians, about 0.1 degrees)
    // below which the heading snaps to its target and the animation ends.
    private static final float ROTATION_STEP = 0.35f;
    /**
     * A 1 radian turn shrinks to 0.65 of itself per step, falls under the epsilon after 15 steps
     * and snaps on the 16th.
     */
    private static final float ROTATION_EPSILON = 0.002f;

    private static class Subscription {
        final ViewportListener listener;
        int flags;
        // False while the hub is being subscribed for it, so it gets the state once, afterwards.
        boolean ready;

        Subscription(ViewportListener listener, int flags) {
            this.listener = listener;
            this.flags = flags;
        }
    }

    private final Context context;
    private final SensorHub hub;
    /**
     * Raw list of Subscription. Every loop that calls listeners runs over a copy, so a listener
     * may add or remove listeners from its callback.
     */
    private final ArrayList subscriptions = new ArrayList();

    private boolean compassEnabled;
    private boolean paused;
    private boolean locationSubscribed;
    private boolean rotationSubscribed;
    private boolean simulating;

    private boolean compassActive;
    private boolean hasFix;
    private GeoPoint location;
    /**
     * Negative means unknown, so the first setLocation with an accuracy of 0 or more sends
     * onScaleChange.
     */
    private float accuracy = -1.0F;
    private float accuracyFilter;

    private float rotation;
    private float targetRotation;
    private boolean animating;

    public ViewportController(Context context) {
        this.context = context;
        // init keeps the first context it gets, so the application context is given.
        SensorHub.init(context.getApplicationContext());
        this.hub = SensorHub.getInstance();
    }

    /**
     * Enables the heading. Without it, FLAG_ROTATION listeners get no rotation.
     */
    public void setCompassEnabled(boolean enabled) {
        this.compassEnabled = enabled;
        this.updateSensors();
    }

    /**
     * Smoothing of real fixes: the part (0 to 1) of the previous position kept when a new fix
     * arrives. 0 takes every fix as it comes.
     */
    public void setAccuracyFilter(float filter) {
        this.accuracyFilter = filter;
    }

    /**
     * Puts the device at the given position, with its accuracy in metres (negative when unknown).
     * The position is held, as a simulated one, until setSimulatedLocation(null).
     */
    public void setLocation(GeoPoint location, float accuracy) {
        if (this.accuracy != accuracy) {
            this.accuracy = accuracy;
            for (Object item : new ArrayList(this.subscriptions)) {
                Subscription s = (Subscription) item;
                if (s.ready && (s.flags & FLAG_LOCATION) != 0) {
                    s.listener.onScaleChange(this, accuracy);
                }
            }
        }
        // Accuracy listeners hear of the change before the position moves.
        this.setSimulatedLocation(location);
    }

    /**
     * Moves the simulated position, or with null goes back to the real fixes.
     */
    public void setSimulatedLocation(GeoPoint location) {
        if (location != null) {
            this.simulating = true;
            // Kept here as well, so getLocation has it before any subscriber is notified.
            this.location = new GeoPoint(location.longitude, location.latitude);
            this.hub.simulateLocation(location.longitude, location.latitude, 0.0D);
        } else if (this.simulating) {
            this.simulating = false;
            this.hub.resume(this.context);
        }
    }

    /**
     * Last position, real or simulated; null before the first one.
     */
    public GeoPoint getLocation() {
        return this.location;
    }

    /**
     * Adds a listener, or changes the flags of one already added, and sends it the current state.
     */
    public void addListener(ViewportListener listener, int flags) {
        Subscription s = this.find(listener);
        if (s == null) {
            s = new Subscription(listener, flags);
            this.subscriptions.add(s);
        } else {
            s.flags = flags;
        }
        // Reset for a listener already added too, since new flags can subscribe the hub again.
        s.ready = false;
        this.updateSensors();
        s.ready = true;
        this.notifyCurrentState(s);
    }

    public void setListenerFlags(ViewportListener listener, int flags) {
        if (this.find(listener) != null) {
            // An unknown listener is ignored rather than added.
            this.addListener(listener, flags);
        }
    }

    /**
     * Removing the last listener also ends a simulation started here, so the other location
     * subscribers of the hub go back to the real fixes.
     */
    public void removeListener(ViewportListener listener) {
        Subscription s = this.find(listener);
        if (s != null) {
            this.subscriptions.remove(s);
            this.updateSensors();
            if (this.subscriptions.isEmpty()) {
                this.setSimulatedLocation(null);
            }
        }
    }

    /**
     * Sends every listener the current state again.
     */
    public void renotifyListeners() {
        for (Object item : new ArrayList(this.subscriptions)) {
            this.notifyCurrentState((Subscription) item);
        }
    }

    public boolean isAnimating() {
        return this.animating;
    }

    /**
     * Takes one step of the heading towards its target. The last step also sends onGestureEnd.
     */
    public void stepAnimations() {
        if (!this.animating) {
            return;
        }
        // For example, from 3.0 to -3.0 the raw difference is -6.0, which wraps to about 0.283, so
        // the heading turns the short way through pi.
        float delta = angleBetween(this.rotation, this.targetRotation);
        boolean finished = Math.abs(delta) <= ROTATION_EPSILON;
        this.rotation = finished ? this.targetRotation : wrapAngle(this.rotation + delta * ROTATION_STEP);
        // Cleared before the listeners run, so isAnimating is already false during the last
        // onRotationChange.
        this.animating = !finished;
        for (Object item : new ArrayList(this.subscriptions)) {
            Subscription s = (Subscription) item;
            if (s.ready && (s.flags & FLAG_ROTATION) != 0) {
                s.listener.onRotationChange(this, this.rotation);
            }
        }
        // onGestureEnd goes to every ready listener, whatever its flags.
        if (finished) {
            for (Object item : new ArrayList(this.subscriptions)) {
                Subscription s = (Subscription) item;
                if (s.ready) {
                    s.listener.onGestureEnd(this);
                }
            }
        }
    }

    /**
     * Stops the sensors, keeping the listeners, until resume.
     */
    public void pause() {
        this.paused = true;
        this.updateSensors();
    }

    public void resume() {
        this.paused = false;
        this.updateSensors();
    }

    /**
     * Drops every listener, stops the sensors and ends a simulation started here.
     */
    public void release() {
        this.subscriptions.clear();
        this.updateSensors();
        this.setSimulatedLocation(null);
    }

    private Subscription find(ViewportListener listener) {
        for (Object item : this.subscriptions) {
            if (((Subscription) item).listener == listener) {
                return (Subscription) item;
            }
        }
        return null;
    }

    private void notifyCurrentState(Subscription s) {
        s.listener.onStateChange(this, this.compassActive, this.hasFix);
        // hasFix follows the hub's mode and can be true before any position has arrived, hence the
        // null check.
        if ((s.flags & FLAG_LOCATION) != 0 && this.hasFix && this.location != null) {
            s.listener.onTransform(this, this.location, this.rotation);
        }
        if ((s.flags & FLAG_ROTATION) != 0 && this.compassActive) {
            s.listener.onRotationChange(this, this.rotation);
        }
    }

    /**
     * Subscribes to or leaves the hub as the listeners' flags need. Leaving drops the state, which
     * the hub sends again on the next subscription.
     */
    private void updateSensors() {
        int flags = 0;
        // While paused the flags count as 0, so both hub subscriptions end but the listeners stay.
        if (!this.paused) {
            for (Object item : this.subscriptions) {
                flags |= ((Subscription) item).flags;
            }
        }
        boolean wantLocation = (flags & FLAG_LOCATION) != 0;
        boolean wantRotation = this.compassEnabled && (flags & FLAG_ROTATION) != 0;
        if (wantLocation != this.locationSubscribed) {
            this.locationSubscribed = wantLocation;
            if (wantLocation) {
                this.hub.addSensorListener(this, OrientationListener.E_LOCATION, this.context);
            } else {
                this.hub.removeSensorListener(this, OrientationListener.E_LOCATION);
                // Cleared without onStateChange; listeners see it on their next
                // notifyCurrentState.
                this.hasFix = false;
            }
        }
        if (wantRotation != this.rotationSubscribed) {
            this.rotationSubscribed = wantRotation;
            if (wantRotation) {
                this.hub.addSensorListener(this, OrientationListener.E_SENSOR_ORIENTATION_ONLY, this.context);
            } else {
                this.hub.removeSensorListener(this, OrientationListener.E_SENSOR_ORIENTATION_ONLY);
                this.compassActive = false;
                // Stops the animation where it stands, with no onGestureEnd.
                this.animating = false;
            }
        }
    }

    private void setState(boolean compassActive, boolean hasFix) {
        if (this.compassActive != compassActive || this.hasFix != hasFix) {
            this.compassActive = compassActive;
            this.hasFix = hasFix;
            for (Object item : new ArrayList(this.subscriptions)) {
                Subscription s = (Subscription) item;
                if (s.ready) {
                    s.listener.onStateChange(this, compassActive, hasFix);
                }
            }
        }
    }

    // Signed shortest turn from one angle to another, in (-pi, pi].
    private static float angleBetween(float from, float to) {
        return wrapAngle(to - from);
    }

    private static float wrapAngle(float angle) {
        double twoPi = Math.PI * 2.0D;
        // Java's % keeps the sign of the dividend, so a lies in (-2pi, 2pi) here. For example, 4.0
        // becomes 4.0 - 2pi, about -2.283, and -pi becomes pi.
        double a = angle % twoPi;
        if (a > Math.PI) {
            a -= twoPi;
        } else if (a <= -Math.PI) {
            a += twoPi;
        }
        return (float) a;
    }

    @Override
    public void onOrientationChanged(SensorHub sender, float z, float y, float x) {
        // z is the azimuth, 0 at north and growing clockwise.
        this.targetRotation = z;
        // The target always moves, but a change of 0.002 or less starts no animation. Otherwise
        // the first step runs at once rather than waiting for a redraw.
        if (Math.abs(angleBetween(this.rotation, this.targetRotation)) > ROTATION_EPSILON) {
            this.animating = true;
            this.stepAnimations();
        }
    }

    @Override
    public void onLocationChanged(SensorHub sender, double longitude, double latitude, double altitude) {
        GeoPoint last = this.location;
        // The first fix, and every fix with a filter of 0 or less, is taken as it comes.
        if (last == null || this.accuracyFilter <= 0.0F) {
            this.location = new GeoPoint(longitude, latitude);
        } else {
            double keep = this.accuracyFilter;
            // For example, keep 0.75, a latitude of 10.0 and a fix at 10.4 give 10.1.
            this.location = new GeoPoint(last.longitude * keep + longitude * (1.0D - keep),
                    last.latitude * keep + latitude * (1.0D - keep));
        }
        for (Object item : new ArrayList(this.subscriptions)) {
            Subscription s = (Subscription) item;
            if (s.ready && (s.flags & FLAG_LOCATION) != 0) {
                // The heading sent is the current one, which may still be mid-animation.
                s.listener.onTransform(this, this.location, this.rotation);
            }
        }
    }

    @Override
    public void onModeChanged(SensorHub sender, int newMode) {
        // Only the active mode delivers positions; the other modes wait for a fix.
        this.setState(this.compassActive, newMode == SensorHub.SENSOR_ACTIVE);
    }

    @Override
    public void onOrientationModeChanged(SensorHub sender, int newOrientationMode) {
        this.setState(newOrientationMode == SensorHub.SENSOR_ACTIVE, this.hasFix);
    }
}
