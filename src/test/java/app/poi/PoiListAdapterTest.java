/*
 * Builds a PoiListAdapter over guide 1's two POIs and checks its rows, which mix group header rows
 * and POI rows. Filtering runs in the background, so search() starts it and then waits, and the
 * setFilterText, setSearchMode and updateLocation calls are each followed by a wait on the row
 * count. rows() maps each row to its header title or POI name so whole lists compare in one
 * assertion.
 */
package app.poi;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.meldetec.rutando.visitaVillanueva.WithContentServer;
import com.meldetec.rutando.visitaVillanueva.GuideFixture;
import com.meldetec.rutando.visitaVillanueva.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.Poi;
import app.data.WelsaTra;

/**
 * The POI list's rules over guide 1's POIs (mirador in group Naturaleza and category cat2, iglesia in
 * Patrimonio and cat1): group headers with their counts, free-text search, category filter and the
 * near-me order.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiListAdapterTest extends WithContentServer
{
    private PoiListAdapter adapter;
    private Poi mirador;
    private Poi iglesia;

    @Before
    public void loadGuide() throws Exception
    {
        WelsaTra guide = GuideFixture.loadGuide1(server);
        mirador = guide.getPoi("mirador");
        iglesia = guide.getPoi("iglesia");
        adapter = new PoiListAdapter(new ArrayList<>(Arrays.asList(mirador, iglesia)), 0, RuntimeEnvironment.getApplication());
    }

    @Test
    public void searchKeepsTheGroupsOfTheMatches() throws Exception
    {
        // With no search each header comes right before its POIs and counts them: one POI per
        // group, hence "(1)".
        assertEquals(Arrays.asList("Naturaleza (1)", "mirador", "Patrimonio (1)", "iglesia"), rows());
        // Capitals still match iglesia, so matching ignores case; Naturaleza disappears with its
        // only POI.
        search("TEMPLO");
        assertEquals(Arrays.asList("Patrimonio (1)", "iglesia"), rows());
        search("paisaje");                       // a word of mirador's category (pois_combos keys)
        assertEquals(Arrays.asList("Naturaleza (1)", "mirador"), rows());
        // The double space between the words does not stop the match.
        search("iglésia  templo");               // every word, accents ignored
        assertEquals(Arrays.asList("Patrimonio (1)", "iglesia"), rows());
        // No POI matches both words, so even the headers go and the count is zero.
        search("iglesia vistas");
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void categoryFilterNarrowsTheSearch() throws Exception
    {
        search("");
        adapter.setFilterText("cat2");
        // The wait's result is not asserted; the row check that follows fails on a timeout. Two
        // rows are one header and one POI.
        GuideFixture.waitFor(() -> adapter.getCount() == 2, 2000);
        assertEquals(Arrays.asList("Naturaleza (1)", "mirador"), rows());
        // The category stays applied while searching: iglesia is outside cat2, so nothing is left.
        search("iglesia");
        assertEquals(0, adapter.getCount());
        // Null clears the category, but the earlier "iglesia" search still holds, so only
        // Patrimonio and iglesia remain.
        adapter.setFilterText(null);
        GuideFixture.waitFor(() -> adapter.getCount() == 2, 2000);
        assertEquals(Arrays.asList("Patrimonio (1)", "iglesia"), rows());
    }

    @Test
    public void nearMeOrdersByDistanceWithoutGroups() throws Exception
    {
        search("");
        adapter.setSearchMode(true);
        // Locating at iglesia's own position puts it first, at distance zero.
        adapter.updateLocation(iglesia.getPositionDb().toGeoPoint());
        GuideFixture.waitFor(() -> adapter.getCount() == 2, 2000);
        assertEquals(Arrays.asList("iglesia", "mirador"), rows());
        assertEquals(Arrays.asList(iglesia, mirador), adapter.getPoiItems());
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // In near-me mode there are no headers, so row 1 is mirador; its label shows its distance
        // from iglesia in metres, being under 1 km.
        TextView distance = adapter.getView(1, null, parent).findViewById(R.id.distanceLabel);
        assertEquals("270 m", distance.getText().toString());
        adapter.setSearchMode(false);
        // Leaving search mode brings the headers back: four rows.
        GuideFixture.waitFor(() -> adapter.getCount() == 4, 2000);
        assertEquals(Arrays.asList("Naturaleza (1)", "mirador", "Patrimonio (1)", "iglesia"), rows());
    }

    private void search(String text) throws InterruptedException
    {
        adapter.getFilter().filter(text);
        // The condition is always false, so this always waits the full 300 ms for the filter to
        // publish.
        GuideFixture.waitFor(() -> false, 300);
    }

    private List<String> rows()
    {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            Object row = adapter.getItem(i);
            rows.add(row instanceof PoiListAdapter.PoiGroupRow ? ((PoiListAdapter.PoiGroupRow) row).getGroup().getTitle()
                                                               : ((PoiListAdapter.PoiRow) row).getPoi().getName());
        }
        return rows;
    }
}
