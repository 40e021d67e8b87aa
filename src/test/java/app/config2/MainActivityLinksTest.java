/*
 * Opens the main screen from launch links and checks the intent each route button or page link
 * starts, read back through the activity's shadow. The map's route button and a card's route
 * button both start view intents to maps URLs, a card page's web view turns tel: links into dial
 * intents and web links into view intents, and reportBounds turns two corners into a route.
 * Started intents come back in the order they were started, so each check must read them in that
 * same order.
 */
package app.config2;

import static com.meldetec.rutando.visitaVillanueva.GuideFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldetec.rutando.visitaVillanueva.WithContentServer;
import com.meldetec.rutando.visitaVillanueva.GuideFixture;
import com.meldetec.rutando.visitaVillanueva.R;
import com.meldetec.rutando.visitaVillanueva.SKMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** Directions open Maps with the place, a phone link the dialer, a web link the browser. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityLinksTest extends WithContentServer
{
    @Before
    public void installGuide() throws Exception
    {
        GuideFixture.installGuide1(server);     // before anything idles the main looper
    }

    /**
     * Takes the next intent the activity started and asserts its action. If no activity was
     * started, the shadow returns null and getAction throws instead of failing the assertion.
     */
    private static Intent next(Activity activity, String action)
    {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent;
    }

    @Test
    public void mapAndCardRouteButtonsOpenMapsAndPageLinksTheDialerAndBrowser() throws Exception
    {
        // The route button may not exist or be shown until the guide's map has loaded, which is
        // why the test waits for it.
        MainActivity main = GuideFixture.openMain("showGuide://1").get();
        View mapRoute = main.findViewById(R.id.btnRouteTo);
        assertTrue(waitFor(() -> mapRoute != null && mapRoute.isShown(), 10000));
        mapRoute.performClick();
        // The map's button formats its URL with ten decimals on an https host, while the card's
        // button at the check below uses six decimals, so the two buttons build their URLs
        // separately.
        assertEquals("https://www.google.com/maps?daddr=40.0298709879,-6.0912872954",
                     next(main, Intent.ACTION_VIEW).getDataString());

        main = GuideFixture.openMain("showCard://ermita?guide=1&type=2").get();
        // The lambda needs an effectively final variable, and main is reassigned, so the card
        // screen is kept under its own name.
        MainActivity card = main;
        assertTrue(waitFor(() -> card.getFragmentManager().findFragmentByTag("Card2Fragment") != null, 5000));
        View page = card.getFragmentManager().findFragmentByTag("Card2Fragment").getView();
        page.findViewById(R.id.btnRouteTo).performClick();
        assertEquals("http://maps.google.com/maps?daddr=40.029871,-6.091287", next(card, Intent.ACTION_VIEW).getDataString());

        WebView info = page.findViewById(R.id.infoContent);
        WebViewClient links = shadowOf(info).getWebViewClient();
        // A true return means the web view does not load the link itself; the client starts an
        // intent for it instead.
        assertTrue(links.shouldOverrideUrlLoading(info, "tel:+34927000000"));
        assertEquals("tel:+34927000000", next(card, Intent.ACTION_DIAL).getDataString());
        assertTrue(links.shouldOverrideUrlLoading(info, "https://www.villanueva.es/"));
        assertEquals("https://www.villanueva.es/", next(card, Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void boundsGiveMapsTheRouteFromTheFirstCornerToTheSecond()
    {
        MainActivity main = Robolectric.buildActivity(SKMainActivity.class).setup().get();
        // Arguments are longitude and latitude of the first corner, then of the second: (-6.1,
        // 40.0) becomes saddr=40.000000,-6.100000, so the URL puts latitude first and uses six
        // decimals.
        main.reportBounds(-6.1, 40.0, -6.09, 40.03, "Villanueva");
        assertEquals("http://maps.google.com/maps?saddr=40.000000,-6.100000&daddr=40.030000,-6.090000",
                     next(main, Intent.ACTION_VIEW).getDataString());
    }
}
