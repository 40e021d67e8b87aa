/*
 * Checks PoiCard's static lookup from a card id to a screen type, and which cards get a location.
 * Each test installs guide 1 from the content server first, because both read that guide's data.
 */
package app.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.meldetec.rutando.visitaVillanueva.WithContentServer;
import com.meldetec.rutando.visitaVillanueva.GuideFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules a card rests on: which screen a ficha names, and which cards have a place for directions. */
@RunWith(RobolectricTestRunner.class)
public class PoiCardTest extends WithContentServer
{
    @Test
    public void fichaNamesMapToCardScreensThroughThePlist() throws Exception
    {
        GuideFixture.installGuide1(server);
        assertEquals(0, PoiCard.getCardTypeById("iglesia", 1));     // CardScreen, not in cardViewControllers
        assertEquals(1, PoiCard.getCardTypeById("mirador", 1));     // PanoScreen
        assertEquals(2, PoiCard.getCardTypeById("ERMITA", 1));      // CardScreen2; ids are stored lower case
        // A URL used as an id maps to 255 rather than to a screen number.
        assertEquals(255, PoiCard.getCardTypeById("https://www.villanueva.es/", 1));
        // An unknown id and a null id both give -1.
        assertEquals(-1, PoiCard.getCardTypeById("nada", 1));
        assertEquals(-1, PoiCard.getCardTypeById(null, 1));
        // A screen name that is not recognised falls back to 0.
        assertEquals(0, PoiCard.parseScreenType("OtraPantalla"));
    }

    @Test
    public void onlyACardWithAnAltitudeOrUseLocationHasAPlace() throws Exception
    {
        GuideFixture.installGuide1(server);
        assertNull(new PoiCard(RuntimeEnvironment.getApplication(), 1, "iglesia", null).getLocation());  // altura -9999
        PoiCard ermita = new PoiCard(RuntimeEnvironment.getApplication(), 1, "ermita", null);
        // Coordinates are compared within 1e-9 degrees.
        assertEquals(40.0298709879, ermita.getLocation().latitude, 1e-9);
        assertEquals(-6.0912872954, ermita.getLocation().longitude, 1e-9);
    }
}
