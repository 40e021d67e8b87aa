package app.params;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The distances the map shows: metres below 1 km, then kilometres with two decimals, one above
 * 10 km and none above 50 km; the minicard and the position label take the app's unit texts
 * (global_distance_unit_*), the scale bar its own.
 */
@RunWith(RobolectricTestRunner.class)
public class DistanceFormatTest
{
    @Test
    public void labelsUseTheAppsUnits()
    {
        TextManager texts = TextManager.getInstance();
        // 850.4 m is under 1 km, so it shows as whole metres.
        assertEquals("850 m", texts.formatDistanceKm(850.4f));
        assertEquals("4.32 km", texts.formatDistanceKm(4321));
        // 12345 m is above 10 km, so it keeps one decimal: 12.3 km.
        assertEquals("12.3 km", texts.formatDistanceKm(12345));
        // 50000 m already shows no decimals, so the 50 km step includes its bound.
        assertEquals("50 km", texts.formatDistanceKm(50000));
        assertEquals("60 km", texts.formatDistanceKm(60400));
    }

    @Test
    public void scaleBarUsesTheSameSteps()
    {
        assertEquals("850 m", TextManager.formatDistance(850.4f));
        // The scale bar spells its unit "Km", unlike the app's "km".
        assertEquals("4.32 Km", TextManager.formatDistance(4321));
        assertEquals("12.3 Km", TextManager.formatDistance(12345));
        assertEquals("60 Km", TextManager.formatDistance(60400));
    }
}
