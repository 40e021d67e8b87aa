package app.guide2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldetec.library.extensions.augmentedreality.GLThreadStandIn;
import com.meldetec.library.extensions.map.JGMapView;
import com.meldetec.library.extensions.map.MapFrames;
import com.meldetec.rutando.visitaVillanueva.WithContentServer;
import com.meldetec.rutando.visitaVillanueva.FragmentBackShadow;
import com.meldetec.rutando.visitaVillanueva.GuideFixture;
import com.meldetec.rutando.visitaVillanueva.R;
import com.meldetec.rutando.visitaVillanueva.SKMainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.geo.MercatorPoint;
import app.panorama.PanoFragment;
import app.params.TextManager;

/**
 * The map screen of an installed guide (guide 1 of the content server stand-in): the map, the
 * user's position and a tap on a POI. The renderer is checked up to what it hands OpenGL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { FragmentBackShadow.class, GLThreadStandIn.class, GLThreadStandIn.Uploads.class })
public class MapScreenTest extends WithContentServer
{
    // guide 1: origin (the iglesia POI) and the mirador POI, in Mercator metres
    private static final MercatorPoint ORIGIN = new MercatorPoint(-678079, 4870284);
    // MIRADOR lies 279 m east and 216 m north of ORIGIN in these Mercator units.
    private static final MercatorPoint MIRADOR = new MercatorPoint(-677800, 4870500);
    // a map tile of the stand-in (its colours alternate from tile to tile)
    private static final int TILE_COLOUR = 0xff5aa05a;

    // Set by openGuideMap and replaced after controller.recreate, because recreating builds a new
    // activity with new views.
    private ActivityController<SKMainActivity> controller;
    private Activity activity;
    private JGMapView map;

    @Before
    public void forgetUploads()
    {
        // Uploads is reached through static methods, so its record is cleared before each test;
        // otherwise an earlier test's uploads could satisfy this test's checks.
        GLThreadStandIn.Uploads.reset();
    }

    @Test
    public void openingAGuideShowsItsMap() throws Exception
    {
        openGuideMap();

        // camera: the guide's origin and zoom limits; tiles from the map database, the POI and map
        // icon atlases and the track are handed to the renderer
        assertEquals(15, map.getZoom(), 1e-6);
        assertEquals(ORIGIN.x, map.getCenter().x, 1e-6);
        assertEquals(ORIGIN.y, map.getCenter().y, 1e-6);
        assertEquals(14, map.getZoomMin(), 1e-6);
        assertEquals(18, map.getZoomMax(), 1e-6);
        // One uploaded tile with the tile colour at its centre is enough; see hasColour.
        assertTrue(hasColour(GLThreadStandIn.Uploads.from("TileMapLayer"), TILE_COLOUR));
        assertEquals(2, GLThreadStandIn.Uploads.from("AtlasLoader").size());
        assertFalse(GLThreadStandIn.Uploads.from("PolylineOverlay").isEmpty());

        // banner, logo, north arrow and scale
        assertEquals("Villanueva", text(R.id.bannerTitle));
        assertEquals("Villanueva", text(R.id.bannerSubTitle));
        assertNotNull(((ImageView) activity.findViewById(R.id.logo)).getDrawable());
        assertEquals(-90f, activity.findViewById(R.id.northImage).getRotation(), 1e-6);
        assertEquals("100 m", text(R.id.scaleText_1));

        // zoom in up to the deepest tiles of the guide's area, back to the origin, and a drag
        // far away stops at the area's edge
        click(R.id.btnZoomIn);
        assertEquals(16, map.getZoom(), 1e-6);
        // At zoom 16 the zoom-in button is disabled, and the scale label halves from 100 m to 50
        // m.
        assertFalse(activity.findViewById(R.id.btnZoomIn).isEnabled());
        assertEquals("50 m", text(R.id.scaleText_1));
        // At zoom 16, about 2.39 m a pixel (half the zoom 15 figure used below), an unbounded 5000
        // px drag would move the centre some 11.9 km. The check only needs it to stay west of
        // -676500, which is 1579 m east of the origin.
        drag(-5000);
        assertTrue(map.getCenter().x < -676500);
        // btnZoomInit restores both the origin and zoom 15.
        click(R.id.btnZoomInit);
        assertEquals(15, map.getZoom(), 1e-6);
        assertEquals(ORIGIN.x, map.getCenter().x, 1e-6);
    }

    @Test
    public void gpsButtonPutsASimulatedPositionOnTheMap() throws Exception
    {
        openGuideMap();
        ListView options = openGpsOptions();
        TextManager texts = TextManager.getInstance();
        // The option titles come from TextManager, so the check follows the app's texts rather
        // than fixed strings.
        assertEquals(texts.getText("view_04_gps_item_off"), optionTitle(options, 0));
        assertEquals(texts.getText("view_04_gps_item_real"), optionTitle(options, 1));
        assertEquals(texts.getText("view_04_gps_item_simulated"), optionTitle(options, 2));

        chooseSimulated();
        // Choosing an option removes the list and selects the GPS button.
        assertNull(activity.findViewById(R.id.listView));
        assertTrue(activity.findViewById(R.id.btnGPS).isSelected());
        assertEquals("A 0 m", text(R.id.centerDistanceLabel));
        // the guide's services allow following the simulated position
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnFollow).getVisibility());
        assertFalse(GLThreadStandIn.Uploads.from("SpriteSheet").isEmpty());

        // a long tap puts the position there; the distance to the map centre does not change
        // with the zoom
        touch(map.getWidth() / 2f + 100, map.getHeight() / 2f, 800);
        assertEquals("A 366 m", text(R.id.centerDistanceLabel));
        click(R.id.btnZoomIn);
        // The label still reads 366 m after zooming in, so it is a distance on the map, not in
        // pixels.
        assertEquals("A 366 m", text(R.id.centerDistanceLabel));

        // following centres the map on the position: 100 px east of the origin at zoom 15
        // (4.777 m a pixel)
        click(R.id.btnFollow);
        assertTrue(activity.findViewById(R.id.btnFollow).isSelected());
        // 100 px × 4.777314 m = 477.7 m, so the centre x must be about -678079 + 477.7 =
        // -677601.3, within 1 m. The y value is unchanged.
        assertEquals(ORIGIN.x + 100 * 4.777314267823516, map.getCenter().x, 1);
        assertEquals(ORIGIN.y, map.getCenter().y, 1);
        // While the map follows the position, the centre distance label is hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.centerDistanceLabel).getVisibility());
    }

    @Test
    public void gpsChoiceIsKeptWhenTheScreenIsRecreated() throws Exception
    {
        openGuideMap();
        openGpsOptions();
        chooseSimulated();
        touch(map.getWidth() / 2f + 100, map.getHeight() / 2f, 800);

        // recreate destroys the activity and builds a new one, so activity and map must be read
        // again, and the new map drawn, before the checks.
        controller.recreate();
        activity = controller.get();
        GuideFixture.waitFor(() -> activity.findViewById(R.id.btnShowPOIList).getVisibility() == View.VISIBLE, 10000);
        map = activity.findViewById(R.id.mapView);
        MapFrames.draw(map, 4);
        assertTrue(activity.findViewById(R.id.btnGPS).isSelected());
        // Both the simulated mode and the long-tapped position survive the recreation.
        assertEquals("A 366 m", text(R.id.centerDistanceLabel));
    }

    @Test
    public void realGpsWithoutPlayServicesSaysSo() throws Exception
    {
        openGuideMap();
        ListView options = openGpsOptions();
        // Position 1 is the real GPS option, as the titles in the previous test show.
        options.getChildAt(1).performClick();
        idle(500);

        // Play services are missing here: their own dialog tells the user, and the mode stays off
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The option list is still present and btnGPS is not selected, so the mode has not
        // changed.
        assertNotNull(activity.findViewById(R.id.listView));
        assertFalse(activity.findViewById(R.id.btnGPS).isSelected());
    }

    @Test
    public void tappingAPoiShowsItsMinicardPlaysItsNameAndOpensItsCard() throws Exception
    {
        // Set up before the map opens, so every player created from then on is recorded.
        List<MediaPlayer> players = recordPlayers();
        openGuideMap();
        openGpsOptions();
        chooseSimulated();

        tapPoi(MIRADOR);
        assertEquals("Mirador", text(R.id.descripTitle));
        assertEquals("A 270 m", text(R.id.distanceLabel));
        assertEquals(1, players.size());
        // Exactly one player was created for the tap, and it is playing.
        assertTrue(players.get(0).isPlaying());

        activity.findViewById(R.id.minicardView).performClick();
        idle(1000);
        // the mirador's card is a panorama
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_container) instanceof PanoFragment);
        // Opening the card leaves no player playing: either none was recorded, or the one recorded
        // has stopped.
        assertTrue(players.isEmpty() || !players.get(0).isPlaying());
    }

    @Test
    public void tappingAPoiWithAudioOffPlaysNothing() throws Exception
    {
        List<MediaPlayer> players = recordPlayers();
        openGuideMap();
        click(R.id.btnAudio);
        // After one click the audio button is deselected, and the POI tap below must create no
        // player at all.
        assertFalse(activity.findViewById(R.id.btnAudio).isSelected());

        tapPoi(MIRADOR);
        assertEquals("Mirador", text(R.id.descripTitle));
        assertTrue(players.isEmpty());
    }

    /** Installs guide 1 and opens it as the intro's Enter does (showGuide://1). */
    private void openGuideMap() throws Exception
    {
        GuideFixture.installGuide1(server);
        controller = GuideFixture.openMain("showGuide://1");
        activity = controller.get();
        // the POI list button shows once the POI markers are loaded
        assertTrue(GuideFixture.waitFor(() -> activity.findViewById(R.id.btnShowPOIList).getVisibility() == View.VISIBLE, 10000));
        map = activity.findViewById(R.id.mapView);
        // Drawing frames after the wait lets the renderer run before the camera and uploads are
        // read.
        MapFrames.draw(map, 5);
    }

    private ListView openGpsOptions() throws Exception
    {
        activity.findViewById(R.id.btnGPS).performClick();
        idle(800);
        ListView options = activity.findViewById(R.id.listView);
        // Exactly three options: off, real and simulated.
        assertEquals(3, options.getChildCount());
        return options;
    }

    private void chooseSimulated() throws Exception
    {
        ((ListView) activity.findViewById(R.id.listView)).getChildAt(2).performClick();
        idle(800);
        // Frames are drawn after the choice so the simulated position reaches the renderer before
        // the checks.
        MapFrames.draw(map, 3);
    }

    private static String optionTitle(ListView options, int position)
    {
        return ((TextView) options.getChildAt(position).findViewById(R.id.titleLabel)).getText().toString();
    }

    /** Taps a little above a POI's point, on its pin. */
    private void tapPoi(MercatorPoint point) throws Exception
    {
        // geoToScreen turns Mercator metres into screen pixels using the renderer's current
        // camera, so the tap follows whatever centre and zoom the map has.
        PointF p = MapFrames.rendererOf(map).geoToScreen(point);
        touch(p.x, p.y - 10, 0);
    }

    private void touch(float x, float y, int holdMs) throws Exception
    {
        // The press time is reused as the release's downTime, so both events belong to one
        // gesture. holdMs 0 gives a tap and 800 a long tap.
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(holdMs);
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // The 500 ms pause after the release lets delayed tap handling run before frames are
        // drawn.
        idle(500);
        MapFrames.draw(map, 3);
    }

    private void drag(float dx) throws Exception
    {
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A single move covers the whole dx in 50 ms, followed by the release at the same point.
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
        MapFrames.draw(map, 3);
    }

    private void click(int id) throws Exception
    {
        activity.findViewById(id).performClick();
        // Clicks are followed by eight frames, while touches and drags are followed by three.
        MapFrames.draw(map, 8);
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean hasColour(List<Bitmap> bitmaps, int colour)
    {
        // Each bitmap is judged by its centre pixel only. Neighbouring tiles alternate colours, so
        // one tile of the expected colour is enough.
        for (Bitmap b : bitmaps)
            if (b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == colour)
                return true;
        return false;
    }

    private static List<MediaPlayer> recordPlayers()
    {
        List<MediaPlayer> players = new ArrayList<>();
        // Robolectric's media player needs media info for each data source. This gives every
        // source a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The create listener adds each new MediaPlayer to the returned list, which the tests read
        // later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    private static void idle(int ms) throws InterruptedException
    {
        // Waits on wall-clock time through waitFor. The ms + 1000 timeout is only a margin, so the
        // end time, not the timeout, ends the wait.
        long end = System.currentTimeMillis() + ms;
        GuideFixture.waitFor(() -> System.currentTimeMillis() >= end, ms + 1000);
    }
}
