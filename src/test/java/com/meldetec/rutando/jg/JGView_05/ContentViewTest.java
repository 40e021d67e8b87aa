package com.meldetec.rutando.jg.JGView_05;

import static com.meldetec.rutando.visitaVillanueva.GuideFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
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

import app.action.PendingAction;
import app.gallery2.CachedImage;

/** How a card page's links are read: picture keys, phone numbers, other URIs, text without a scheme. */
@RunWith(RobolectricTestRunner.class)
public class ContentViewTest extends WithContentServer
{
    @Before
    public void installGuide() throws Exception
    {
        GuideFixture.installGuide1(server);     // before anything idles the main looper
    }

    /**
     * Set by page() and read by the tests for the intents a link started; each page() call
     * replaces it with a new activity.
     */
    private static Activity card;

    /** The body page of the card (a CardFragment) and its link handler. */
    private static WebView page(String cardName) throws InterruptedException
    {
        // The action travels as a PendingAction inside a Bundle under the intent extra "bundle",
        // the same way GuideFixture.openMain opens the main screen.
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.meldetec.rutando.JGMainActivity.showItem",
                             new PendingAction("showCard://" + cardName + "?guide=1"));
        card = Robolectric.buildActivity(SKMainActivity.class, new Intent().putExtra("bundle", bundle)).setup().get();
        // waitFor idles the main looper until the fragment is added; if it is not added within 5
        // s, the test fails here instead of with a null view.
        assertTrue(waitFor(() -> card.getFragmentManager().findFragmentByTag("CardFragment") != null, 5000));
        // This relies on the fragment's view already being created once it is findable by tag.
        return card.getFragmentManager().findFragmentByTag("CardFragment").getView().findViewById(R.id.infoContent);
    }

    @Test
    public void pictureKeysIgnoreCaseKeepTheirOrderAndSkipUnknownOnes() throws Exception
    {
        WebView page = page("iglesia");
        // The keys are comma-separated and matched ignoring case. IGLESIA2 matches, nada matches
        // no picture and is dropped, and iglesia1 matches, so the gallery gets two images in link
        // order. A true result means the link was handled and the page does not load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "ShowImage://IGLESIA2,nada,iglesia1"));
        // Each getNextStartedActivity call removes the intent it returns, so the next call sees
        // only later starts.
        Intent gallery = shadowOf(card).getNextStartedActivity();
        Parcelable[] images = gallery.getParcelableArrayExtra("com.meldetec.rutando.JGGalleryActivity.images");
        assertEquals(2, images.length);
        assertEquals(3, ((CachedImage) images[0]).getResourceId());    // iglesia2
        assertEquals(2, ((CachedImage) images[1]).getResourceId());    // iglesia1
        // A default of -1 makes a missing extra fail, so the gallery must be told to open on the
        // first picture.
        assertEquals(0, gallery.getIntExtra("com.meldetec.rutando.JGGalleryActivity.default", -1));
    }

    @Test
    public void otherLinksGoToTheAppOfTheirKindAndPlainTextToNone() throws Exception
    {
        WebView page = page("ermita");
        WebViewClient links = shadowOf(page).getWebViewClient();
        assertTrue(links.shouldOverrideUrlLoading(page, "tel:927%20000%20000"));
        Intent dial = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("927 000 000", dial.getData().getSchemeSpecificPart());
        // Any other scheme is passed on whole as ACTION_VIEW, with the link itself as data.
        assertTrue(links.shouldOverrideUrlLoading(page, "mailto:turismo@villanueva.es"));
        Intent mail = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:turismo@villanueva.es", mail.getDataString());
        // Text without a scheme is left to the WebView (false), so no activity starts and the
        // queue, emptied by the two reads above, returns null.
        assertFalse(links.shouldOverrideUrlLoading(page, "iglesia"));
        assertNull(shadowOf(card).getNextStartedActivity());
    }
}
