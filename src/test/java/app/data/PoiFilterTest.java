package app.data;

import static org.junit.Assert.assertEquals;

import com.meldetec.rutando.visitaVillanueva.WithContentServer;
import com.meldetec.rutando.visitaVillanueva.GuideFixture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Which of guide 1's POIs each list takes: iglesia and mirador are both list POIs (showRef) on the
 * reference map (miniFlags 128) with icon "pin"; mirador alone is a Vive POI (miniFlags 16) and has a
 * panorama card.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiFilterTest extends WithContentServer
{
    private WelsaTra guide;

    @Before
    public void loadGuide() throws Exception
    {
        guide = GuideFixture.loadGuide1(server);
    }

    @Test
    public void eachListTakesThePoisOfItsFlags()
    {
        assertEquals("[iglesia, mirador]", names(new Poi.FichaFilter(true)));   // the POI list
        assertEquals("[mirador]", names(new Poi.ArFilter(false)));              // the Vive list
        assertEquals("[iglesia, mirador]", names(new Poi.RefFilter(true)));     // the reference map
        assertEquals("[mirador]", names(new Poi.GroupFilter(true)));            // filterClass BDGuidePOIPanoFilter
        assertEquals("[iglesia, mirador]", names(new Poi.HiddenFilter(false))); // the default filterClass
    }

    @Test
    public void typeFilterTakesTheIconNamesOfItsParameters()
    {
        // Matches icon "pin" in spite of the spaces, the upper case and the blank part between the
        // semicolons.
        assertEquals("[iglesia, mirador]", names(new Poi.KeywordFilter(true, " Bar; ;PIN ")));
        // Only whole names match: "pinpano" does not take "pin".
        assertEquals("[]", names(new Poi.KeywordFilter(true, "pinpano;bar")));
    }

    private String names(Poi.PoiFilter filter)
    {
        List<String> names = new ArrayList<>();
        for (Object poi : guide.getPois(filter))
            names.add(((Poi) poi).getName());
        // Sorted, so the check does not depend on the order getPois returns.
        Collections.sort(names);
        return names.toString();
    }
}
