/*
 * Robolectric tests of the map screen's list panels on guide 1. Each test opens the main activity,
 * taps a toolbar button, and checks the rows and what a pick does to the map and minicard. The
 * map's renderer runs through GLThreadStandIn, and drawUntil draws frames between polls so the
 * map's camera animations can progress. Panels are fragments found by tag, and rows are read
 * through their title TextView. Text is read only while the view and all its ancestors are
 * visible. The fixed screen qualifiers give the map view the size that the reference-map
 * arithmetic assumes.
 */
package app.guide2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldetec.library.extensions.augmentedreality.GLThreadStandIn;
import com.meldetec.library.extensions.map.JGMapView;
import com.meldetec.rutando.visitaVillanueva.WithContentServer;
import com.meldetec.rutando.visitaVillanueva.FragmentBackShadow;
import com.meldetec.rutando.visitaVillanueva.GuideFixture;
import com.meldetec.rutando.visitaVillanueva.R;
import com.meldetec.rutando.visitaVillanueva.SKMainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.geo.GeoPoint;
import app.geo.MercatorPoint;
import sensors.SensorHub;

/**
 * The lists of the map screen on guide 1, from the toolbar button to what the pick does:
 * the POI list, the filtered list, the Vive list, the links list, the reference map and the map
 * card.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FragmentBackShadow.class, GLThreadStandIn.class}, qualifiers = "w480dp-h800dp")
public class GuideListsTest extends WithContentServer
{
    // Set by openGuide and read by the helpers, so openGuide must run before tap, panel, drawFrame
    // or drawUntil.
    private SKMainActivity activity;
    private View root;
    private JGMapView map;

    @Before
    public void installGuide() throws Exception
    {
        // Each test starts from guide 1 installed on the server before it opens the map.
        GuideFixture.installGuide1(server);
    }

    @Test
    public void poiListNearMeSearchCategoryAndPickSelectsThePoiOnTheMap() throws Exception
    {
        // Location permission is granted so the GPS panel and the near-me sorting have a position
        // to use.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openGuide();
        tap(R.id.btnGPS);                                   // simulated position: the map centre, by the iglesia
        // Picking this row in the GPS panel switches the position source to the simulated one.
        row(list("GPSFragment"), "Posición simulada").performClick();
        // The condition is never true, so this is a 1 s pause for the simulated fix to arrive.
        GuideFixture.waitFor(() -> false, 1000);
        tap(R.id.btnShowPOIList);
        View panel = panel("POIListFragment");
        ListView list = list("POIListFragment");
        assertEquals("Cerca de mí (activado)", text(panel, R.id.NearMeTitle));
        assertEquals(Arrays.asList("Iglesia", "Mirador"), titles(list));   // nearest first, no groups
        // Turning near me off groups the POIs under their categories; each group row shows its POI
        // count.
        panel.findViewById(R.id.viewNearMe).performClick();
        assertTrue(GuideFixture.waitFor(() -> titles(list).size() == 4, 3000));
        assertEquals(Arrays.asList("Naturaleza (1)", "Mirador", "Patrimonio (1)", "Iglesia"), titles(list));
        SearchView search = panel.findViewById(R.id.searchView);
        // The query matches Iglesia although its title lacks the word, so the search looks beyond
        // titles.
        search.setQuery("templo", false);
        assertTrue(GuideFixture.waitFor(() -> titles(list).equals(Arrays.asList("Patrimonio (1)", "Iglesia")), 3000));
        // The query is cleared first so that only the category filters the list.
        search.setQuery("", false);
        ((Spinner) panel.findViewById(R.id.itemList)).setSelection(2);             // category Naturaleza
        assertTrue(GuideFixture.waitFor(() -> titles(list).equals(Arrays.asList("Naturaleza (1)", "Mirador")), 3000));
        row(list, "Mirador").performClick();
        // The pick closes the list and moves the map, and the minicard updates only while frames
        // are drawn.
        assertTrue(drawUntil(() -> "Mirador".equals(text(root.findViewById(R.id.minicardView), R.id.descripTitle))));
        assertNull(panel("POIListFragment"));
        // The map must end centred on Mirador, to within one unit on each axis.
        assertNear(new MercatorPoint(-677800, 4870500), map.getCenter());
    }

    @Test
    public void poiListNearMeTurnedOffStaysGroupedWhenALaterFixArrives() throws Exception
    {
        // near me on, then off: a fix found again afterwards no longer sorts the list by distance
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openGuide();
        tap(R.id.btnShowPOIList);
        View nearMe = panel("POIListFragment").findViewById(R.id.viewNearMe);
        ListView list = list("POIListFragment");
        List<String> grouped = Arrays.asList("Naturaleza (1)", "Mirador", "Patrimonio (1)", "Iglesia");
        GeoPoint iglesia = map.getCenter().toGeoPoint();
        nearMe.performClick();
        // The fix is placed at the map's opening centre, taken from the map itself rather than a
        // fixed value.
        SensorHub.getInstance().simulateLocation(iglesia.longitude, iglesia.latitude, 0);
        assertTrue(GuideFixture.waitFor(() -> titles(list).equals(Arrays.asList("Iglesia", "Mirador")), 3000));
        nearMe.performClick();
        assertTrue(GuideFixture.waitFor(() -> titles(list).equals(grouped), 3000));
        // Resuming the sensors drops the current fix, so the next simulated location arrives as a
        // new fix.
        SensorHub.getInstance().resume(RuntimeEnvironment.getApplication());   // the fix is lost, then found again
        SensorHub.getInstance().simulateLocation(iglesia.longitude, iglesia.latitude, 0);
        GuideFixture.waitFor(() -> false, 1000);
        // After the fix has had a second to arrive, the list must still be grouped: the late fix
        // must not bring back distance sorting.
        assertEquals(grouped, titles(list));
    }

    @Test
    public void filteredListOfTheTrackPickSelectsThePoi() throws Exception
    {
        openGuide();
        tap(R.id.btnFilterPOI);                             // shown for the info points of the guide's track
        ListView list = list("FilteredPOIListFragment");
        // both POIs, as the info points name both; unsorted, as the shipped plist has no filteredPOIList
        assertEquals(new HashSet<>(Arrays.asList("Iglesia", "Mirador")), new HashSet<>(titles(list)));
        // Rows are numbered from 1 in list order.
        assertEquals("1", text(list.getChildAt(0), R.id.numberLabel));     // each row shows its number
        assertEquals("2", text(list.getChildAt(1), R.id.numberLabel));
        row(list, "Mirador").performClick();
        assertTrue(drawUntil(() -> "Mirador".equals(text(root.findViewById(R.id.minicardView), R.id.descripTitle))));
        assertNull(panel("FilteredPOIListFragment"));
        assertNear(new MercatorPoint(-677800, 4870500), map.getCenter());
    }

    @Test
    public void viveListPickSelectsThePoi() throws Exception
    {
        openGuide();
        tap(R.id.btnShowVive);
        ListView list = list("ZendaNoFragment");
        assertEquals(Arrays.asList("Mirador"), titles(list));
        row(list, "Mirador").performClick();
        assertTrue(drawUntil(() -> "Mirador".equals(text(root.findViewById(R.id.minicardView), R.id.descripTitle))));
        assertNull(panel("ZendaNoFragment"));
        assertNear(new MercatorPoint(-677800, 4870500), map.getCenter());
    }

    @Test
    public void linksListOpensThePage() throws Exception
    {
        openGuide();
        tap(R.id.btnShowLinks);
        ListView list = list("LinkListFragment");
        assertEquals(Arrays.asList("Historia de Villanueva"), titles(list));
        row(list, "Historia de Villanueva").performClick();
        assertGuideCard();
    }

    @Test
    public void mapCardOpensTheGuideCard() throws Exception
    {
        openGuide();
        tap(R.id.mapCardView);
        assertGuideCard();
    }

    @Test
    public void referenceMapMovesTheMapWhereItsFrameIsDropped() throws Exception
    {
        openGuide();
        tap(R.id.btnMapRef);
        View mapRef = panel("MapRefFragment").findViewById(R.id.mapRefView);
        assertEquals(2, ((ViewGroup) mapRef.findViewById(R.id.poisLayout)).getChildCount());  // the POIs shown there
        View frame = mapRef.findViewById(R.id.boundsRect);   // the main map's visible area
        // The frame's centre in the overview's coordinates is its translation plus half its size.
        float x = frame.getTranslationX() + frame.getWidth() / 2f;
        float y = frame.getTranslationY() + frame.getHeight() / 2f;
        MercatorPoint before = new MercatorPoint(map.getCenter().x, map.getCenter().y);
        // A 20 px drag to the right, as down, move and up events 10 ms apart, drops the frame 20
        // px from where it was.
        mapRef.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        mapRef.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + 20, y, 0));
        mapRef.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + 20, y, 0));
        // the 128 px overview of the 3000 m wide area fills the 480 px wide view: 20 px are 125 m
        assertTrue(drawUntil(() -> Math.abs(map.getCenter().x - before.x - 125) < 1));
        // The drag is horizontal, so the y coordinate of the centre must not change.
        assertNear(new MercatorPoint(before.x + 125, before.y), map.getCenter());
    }

    private void openGuide() throws Exception
    {
        // Opens guide 1 and waits up to 20 s for the POI list button to be visible, which marks
        // the map screen as ready.
        activity = GuideFixture.openMain("showGuide://1").get();
        root = activity.getWindow().getDecorView();
        assertTrue(GuideFixture.waitFor(() -> visible(root.findViewById(R.id.btnShowPOIList)), 20000));
        map = root.findViewById(R.id.mapView);
        // One frame is drawn so the map's renderer has run before the tests read its centre.
        drawFrame();
    }

    /** The guide-level card 'villanueva' is up with its picture and its pages. */
    private void assertGuideCard() throws InterruptedException
    {
        // Waits for the card panel, then checks the settings kept under its tag name the
        // guide-level card.
        assertTrue(GuideFixture.waitFor(() -> panel("CardFragment") != null, 5000));
        assertEquals("villanueva", activity.getSettings("CardFragment").getCardName());
        View card = panel("CardFragment");
        assertTrue(GuideFixture.waitFor(() -> "1 / 1".equals(text(card, R.id.slideshowProgress)), 5000));
        assertEquals("Plaza Mayor", text(card, R.id.infoTitle));
        assertTrue(shadowOf((WebView) card.findViewById(R.id.headerContent)).getLastLoadDataWithBaseURL().data.contains("<h1>Villanueva</h1>"));
        assertTrue(shadowOf((WebView) card.findViewById(R.id.infoContent)).getLastLoadDataWithBaseURL().data.contains("Historia de Villanueva."));
    }

    /** One frame of the map's renderer on a surface the size of its view. */
    private void drawFrame()
    {
        // Draws through every GLSurfaceView child of the map at the map's size; with no such child
        // it draws nothing.
        for (int i = 0; i < map.getChildCount(); i++)
            if (map.getChildAt(i) instanceof GLSurfaceView)
                GLThreadStandIn.drawFrame((GLSurfaceView) map.getChildAt(i), map.getWidth(), map.getHeight());
    }

    /** Waits for the condition, drawing the map's frames meanwhile (its animations step on them). */
    private boolean drawUntil(BooleanSupplier condition) throws InterruptedException
    {
        // Up to 100 rounds of a 50 ms poll with a frame drawn after each, roughly 5 s of polling
        // in all. It returns false if the condition never holds.
        for (int i = 0; i < 100; i++)
        {
            if (GuideFixture.waitFor(condition, 50))
                return true;
            drawFrame();
        }
        return false;
    }

    private void tap(int id) throws InterruptedException
    {
        // Fails on a hidden button instead of clicking it, then pauses 1 s so the panel can come
        // up.
        View button = root.findViewById(id);
        assertTrue(visible(button));
        button.performClick();
        GuideFixture.waitFor(() -> false, 1000);
    }

    private View panel(String tag)
    {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
        // Null when no fragment has this tag; the pick tests use that to check the panel has
        // closed.
        return fragment != null ? fragment.getView() : null;
    }

    private ListView list(String tag)
    {
        // Throws NullPointerException if no panel has this tag.
        return panel(tag).findViewById(R.id.listView);
    }

    /** The rows' titles (a POI, a group, a link or a menu item). */
    private static List<String> titles(ListView list)
    {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            // POI and group rows carry descripTitle, while other rows use titleLabel. A row with
            // neither throws. Only rows laid out as children of the ListView are read.
            TextView title = list.getChildAt(i).findViewById(R.id.descripTitle);
            if (title == null)
                title = list.getChildAt(i).findViewById(R.id.titleLabel);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    private static View row(ListView list, String title)
    {
        // Finds the first row with exactly this title; the error lists every title so a failed
        // lookup shows what was there.
        int i = titles(list).indexOf(title);
        if (i < 0)
            throw new AssertionError("no row " + title + " in " + titles(list));
        return list.getChildAt(i);
    }

    private static String text(View view, int id)
    {
        // Returns null instead of throwing while the view or an ancestor is hidden, so a poll such
        // as "Mirador".equals(text(...)) stays false until the view shows.
        return visible(view) ? ((TextView) view.findViewById(id)).getText().toString() : null;
    }

    private static boolean visible(View view)
    {
        // Climbs the parents while they are Views and stops at the view root; any ancestor that is
        // not VISIBLE makes the view count as hidden.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
            if (v.getVisibility() != View.VISIBLE)
                return false;
        // A null view, such as one not found by id, never counts as visible.
        return view != null;
    }

    private static void assertNear(MercatorPoint expected, MercatorPoint actual)
    {
        // Passes when both axes differ by less than one unit; the message gives the actual centre.
        assertTrue("map centre " + actual.x + "," + actual.y,
                   Math.abs(expected.x - actual.x) < 1 && Math.abs(expected.y - actual.y) < 1);
    }
}
