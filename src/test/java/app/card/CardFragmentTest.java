/*
 * Robolectric tests that install guide 1 from the test server, open a card screen, and check what
 * its views and WebViews show. One test reaches the card through the map's minicard and the other
 * through a showCard deep link. The two helpers read a TextView's text or the HTML last loaded
 * into a WebView by id. Every step that waits on the card filling in is polled with waitFor.
 * Robolectric shadows replay the WebView client's callbacks and capture started activities, so
 * link handling is checked without a real page load.
 */
package app.card;

import static com.meldetec.rutando.visitaVillanueva.GuideFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.meldetec.rutando.visitaVillanueva.WithContentServer;
import com.meldetec.rutando.visitaVillanueva.GuideFixture;
import com.meldetec.rutando.visitaVillanueva.R;
import com.meldetec.rutando.visitaVillanueva.SKGalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config2.AppSettings;
import app.gallery2.CachedImage;

/** A POI opens the card screen its ficha type names: title, pictures, pages with the template, links. */
@RunWith(RobolectricTestRunner.class)
public class CardFragmentTest extends WithContentServer
{
    /**
     * Reads the TextView with this id in the activity's window. A missing view ends in a
     * NullPointerException and a view of another type ends in a ClassCastException.
     */
    static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String page(Activity activity, int id)
    {
        // Returns the HTML last passed to loadDataWithBaseURL, as recorded by Robolectric's
        // shadow. loadUrl calls are not seen here, so the javascript: call later in the test is
        // read with getLastLoadedUrl instead.
        return shadowOf((WebView) activity.findViewById(id)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void poiCardShowsTitlePicturesPagesAndOpensItsPictureLinks() throws Exception
    {
        GuideFixture.installGuide1(server);
        // Set before the card opens so the stored percentage becomes the argument of the
        // template's menu call once the page finishes: 120 gives calculateMenu(120).
        AppSettings.getPreferences().edit().putInt("htmlFontSizePercentage", 120).apply();
        Activity main = GuideFixture.openMain("showGuide://1?poi=iglesia").get();      // the map, with the POI's minicard up
        View minicard = main.findViewById(R.id.minicardView);
        // The minicard can be shown before its title is filled in, so both conditions are polled
        // together, for up to 10 s.
        assertTrue(waitFor(() -> minicard.isShown() && text(main, R.id.descripTitle).equals("Iglesia"), 10000));
        minicard.performClick();
        // A fragment found by its tag does not prove which class it is, so the class is checked on
        // the next line.
        assertTrue(waitFor(() -> main.getFragmentManager().findFragmentByTag("CardFragment") != null, 5000));
        assertEquals(CardFragment.class, main.getFragmentManager().findFragmentByTag("CardFragment").getClass());

        assertEquals("Iglesia", text(main, R.id.titleLabel));
        assertEquals("Monumento", text(main, R.id.typeLabel));
        assertEquals("Patrimonio", text(main, R.id.categoryLabel));
        // Progress reads as a 1-based index over the picture count; the POI's two pictures give "1
        // / 2" once they have loaded.
        assertTrue(waitFor(() -> text(main, R.id.slideshowProgress).equals("1 / 2"), 5000));
        assertEquals("Fachada", text(main, R.id.infoTitle));
        assertEquals("Ayuntamiento", text(main, R.id.infoSubtitle));
        main.findViewById(R.id.btnSlideshowNext).performClick();
        assertTrue(waitFor(() -> text(main, R.id.slideshowProgress).equals("2 / 2"), 5000));
        assertEquals("Interior", text(main, R.id.infoTitle));
        View playPause = main.findViewById(R.id.btnSlideshowPlayPause);
        assertFalse(playPause.isSelected());                        // a button press stops the slideshow
        // A selected button marks the slideshow as playing. Pressing Previous afterwards must
        // clear it again.
        playPause.performClick();
        assertTrue(playPause.isSelected());
        main.findViewById(R.id.btnSlideshowPrevious).performClick();
        assertTrue(waitFor(() -> text(main, R.id.slideshowProgress).equals("1 / 2"), 5000));
        assertFalse(playPause.isSelected());

        // The header WebView gets the title as an h1, while infoContent gets the template and the
        // POI's own text.
        assertTrue(page(main, R.id.headerContent).contains("<h1>Iglesia</h1>"));
        String body = page(main, R.id.infoContent);
        assertTrue(body.contains("function calculateMenu"));      // raw/plantilla at <!--template-->
        assertTrue(body.contains("Iglesia de Villanueva."));
        WebView info = main.findViewById(R.id.infoContent);
        // The shadow WebView never finishes a page by itself, so the client's callback is invoked
        // by hand. The client then answers with a loadUrl of the template's function and the
        // stored font size.
        shadowOf(info).getWebViewClient().onPageFinished(info, "file:///android_asset/");
        assertEquals("javascript:calculateMenu(120)", shadowOf(info).getLastLoadedUrl());
        // This POI has no audio, so the player stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.audioPlayer).getVisibility());

        // A true return means the client consumed the showImage link itself instead of letting the
        // WebView navigate; it starts the gallery instead.
        assertTrue(shadowOf(info).getWebViewClient().shouldOverrideUrlLoading(info, "showImage://iglesia2"));
        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertEquals(SKGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery receives its pictures as a Parcelable array of CachedImage; a link to one
        // picture yields exactly one entry.
        Parcelable[] images = gallery.getParcelableArrayExtra("com.meldetec.rutando.JGGalleryActivity.images");
        assertEquals(1, images.length);
        assertEquals(3, ((CachedImage) images[0]).getResourceId());     // pois_imagenes iglesia2
    }

    @Test
    public void directionsCardShowsItsPlaceAndAudioAndOpensLinkedCards() throws Exception
    {
        GuideFixture.installGuide1(server);
        // A showCard link skips the map and the minicard, and this card comes up under the tag
        // Card2Fragment.
        Activity main = GuideFixture.openMain("showCard://ermita?guide=1&type=2").get();   // ficha CardScreen2
        assertTrue(waitFor(() -> main.getFragmentManager().findFragmentByTag("Card2Fragment") != null, 5000));
        View card = main.getFragmentManager().findFragmentByTag("Card2Fragment").getView();
        assertEquals("Ermita", ((TextView) card.findViewById(R.id.titleLabel)).getText().toString());
        // The location is formatted as degrees, minutes and seconds, each followed by its
        // hemisphere letter.
        assertEquals("40\u00b0 1' 48\" N 6\u00b0 5' 29\" O", ((TextView) card.findViewById(R.id.locationLabel)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.btnRouteTo).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.audioPlayer).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.headerContent).getVisibility());      // emptyHead
        assertEquals("1 / 1", ((TextView) card.findViewById(R.id.slideshowProgress)).getText().toString());
        // With a single picture there is nothing to advance to, so Next is disabled.
        assertFalse(card.findViewById(R.id.btnSlideshowNext).isEnabled());

        WebView info = card.findViewById(R.id.infoContent);
        // The showCard link inside the page is consumed and opens the linked POI's card, which is
        // then looked up under the CardFragment tag.
        assertTrue(shadowOf(info).getWebViewClient().shouldOverrideUrlLoading(info, "showCard://iglesia"));
        assertTrue(waitFor(() -> main.getFragmentManager().findFragmentByTag("CardFragment") != null, 5000));
        View linked = main.getFragmentManager().findFragmentByTag("CardFragment").getView();
        assertEquals("Iglesia", ((TextView) linked.findViewById(R.id.titleLabel)).getText().toString());
    }
}
