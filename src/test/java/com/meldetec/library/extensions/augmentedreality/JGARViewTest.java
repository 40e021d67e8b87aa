package com.meldetec.library.extensions.augmentedreality;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import app.geo.MercatorPoint;
import arview.JGARViewListenerAdapter;
import sensors.SensorHub;

/**
 * The panorama view's rules: the camera follows the phone through SensorHub's rotation vector, and
 * the renderer lists the items within the panorama's range, farthest first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GLThreadStandIn.class)
public class JGARViewTest
{
    private JGARView view;
    /**
     * Filled by onTargetsLost with the items the renderer lists.
     */
    private final ArrayList<ARItem> listed = new ArrayList<>();

    @Before
    public void setUp()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new JGARView(activity, null);
        view.setListener(new JGARViewListenerAdapter()
        {
            public void onPositionUpdated(JGARView v, MercatorPoint location) {}
            public boolean onMarkerTapped(JGARView v, ARItem item) { return true; }
            public void onTargetsLost(JGARView v, ArrayList items) { listed.clear(); listed.addAll(items); }
            public void onViewReady(JGARView v) {}
            public void onTouchMoved(JGARView v, float heading, float tilt) {}
            public void onTargetsFound(JGARView v, ArrayList items) {}
        });
        // point() feeds its readings to this hub.
        SensorHub.init(activity);
    }

    @Test
    public void cameraTurnsWithThePhone()
    {
        view.setSensorEnabled(true);
        // The hub drops its first reading and needs a steady one before it reports; the view's
        // first turn only anchors it where it is.
        for (int i = 0; i < 4; i++)
            point(0.5, 0);
        // The first turn after the steady readings. The view anchors on it, so the orientation
        // read next is the baseline.
        point(0.8, 0);
        float yaw = view.getHorizontalOrientation();
        float pitch = view.getVerticalOrientation();

        point(1.0, 0.2);   // 0.2 rad to the right and 0.2 rad up

        // Heading goes from 0.8 to 1.0 and elevation from 0 to 0.2, so both angles move 0.2 rad,
        // within 1e-3.
        assertEquals(yaw + 0.2f, view.getHorizontalOrientation(), 1e-3f);
        assertEquals(pitch + 0.2f, view.getVerticalOrientation(), 1e-3f);
    }

    @Test
    public void itemsInRangeAreListedFarthestFirst()
    {
        // Coordinates are in Mercator units, not metres.
        MercatorPoint camera = new MercatorPoint(-677950, 4870350);
        view.setCameraPoint(camera);
        view.setRangeVision(500);   // metres; a Mercator unit is about 0.77 m here
        // near is 100 units (about 77 m), far is 400 (about 308 m), and beyond is 700 (about 539
        // m), which is past the 500 m range.
        ARItem near = item(camera, 100, 0), far = item(camera, 0, 400), beyond = item(camera, -700, 0);
        // The items are given out of order, so the result shows the renderer sorts them.
        view.setItems(Arrays.asList(near, beyond, far));

        GLThreadStandIn.drawFrame(view, 480, 800);
        // The listener is reached through the main looper, so the looper is idled before listed is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // The list runs farthest first, and beyond is left out.
        assertEquals(Arrays.asList(far, near), listed);
    }

    private static ARItem item(MercatorPoint camera, double dx, double dy)
    {
        // The items differ only in position; the other arguments are 0 or null.
        return new ARItem(new MercatorPoint(camera.x + dx, camera.y + dy), 0, null, null, null, null);
    }

    /**
     * A rotation vector reading of the phone held upright, its camera towards heading (clockwise
     * from north) and elevation (up), both in radians: a quarter turn about east from lying flat,
     * then the heading about the vertical.
     */
    private static void point(double heading, double elevation)
    {
        // Half-angles: a is the tilt about east (a quarter turn plus the elevation), b is the
        // heading, negated for clockwise.
        double a = (Math.PI / 2 + elevation) / 2, b = -heading / 2;
        // Gives x, y, z, w of the heading turn about the vertical composed after the tilt about
        // east. At heading 0 and elevation 0 this is (0.707, 0, 0, 0.707).
        float[] q = { (float) (Math.cos(b) * Math.sin(a)), (float) (Math.sin(b) * Math.sin(a)),
                      (float) (Math.sin(b) * Math.cos(a)), (float) (Math.cos(b) * Math.cos(a)) };
        SensorHub.getInstance().onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)).setValues(q)
                .setTimestamp(1).build());
    }
}
