package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.visitaVillanueva.WithContentServer;
import com.meldetec.rutando.visitaVillanueva.GuideFixture;
import com.meldetec.rutando.visitaVillanueva.R;
import com.meldetec.rutando.visitaVillanueva.SKIntroActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The intro's background pictures are the news items in their date window, first from the
 * bundled news database, then from the one the server sends once it announces it; captions follow
 * the swipe and a banner opens its link.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundNewsTest extends WithContentServer
{
    @Test
    public void galleryShowsActiveNewsWithCaptionsAndBannersThenTheServersNews() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);   // news downloads live there
        ActivityController<SKIntroActivity> controller = Robolectric.buildActivity(SKIntroActivity.class).setup();
        SKIntroActivity intro = controller.get();
        // The gallery checks start only once the server's state reports installs=1.
        assertTrue(GuideFixture.waitFor(() -> state().contains("installs=1"), 10000));

        // bundled news: items 1 and 2 take turns, item 3 (ended) never shows
        HashSet<String> seen = new HashSet<>();
        // With two active items alternating, three slides show both and would reveal item 3 if it
        // were active.
        for (int i = 0; i < 3; i++)
        {
            String caption = caption(intro);
            seen.add(caption);
            View link = intro.findViewById(R.id.backgroundLinkView);
            if (caption.equals("La plaza mayor"))
            {
                assertEquals(View.VISIBLE, link.getVisibility());
                assertEquals("Ver", ((TextView) intro.findViewById(R.id.buttonLabel)).getText().toString());
                link.performClick();
                // This takes the started intent from the queue, so a later call does not see it
                // again.
                Intent opened = shadowOf(intro).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, opened.getAction());
                assertEquals(Uri.parse("https://www.example.com/villanueva/plaza"), opened.getData());
            }
            else
            {
                assertEquals(View.INVISIBLE, link.getVisibility());
            }
            intro.findViewById(R.id.btnNext).performClick();
            // The condition is never true, so this is a fixed 1.5 s wait for the slide to end.
            GuideFixture.waitFor(() -> false, 1500);
            // Only two items are active, so each slide must change the caption.
            assertNotEquals(caption, caption(intro));
        }
        assertEquals(new HashSet<>(Arrays.asList("Bienvenido a Villanueva", "La plaza mayor")), seen);

        // the server announces news: the next check (every 5 min) fetches them; back on the
        // intro, the next picture is the server's
        server.control("cmd", "publishNews", "timestamp", "1790000000");
        // Advancing the main looper by the 5 min check interval triggers the next news check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(GuideFixture.waitFor(() -> state().contains("downloadOkNews"), 10000));
        GuideFixture.waitFor(() -> false, 1000);
        // Pausing and resuming brings the intro back, so the gallery takes up the downloaded news.
        controller.pause().resume();
        intro.findViewById(R.id.btnNext).performClick();
        GuideFixture.waitFor(() -> false, 1500);
        // A width of 64 tells a server picture apart from a bundled one.
        assertEquals(64, shownPicture(intro).getWidth());      // the stand-in's pictures are 64 x 40
    }

    /** The gallery's picture that fills the screen once a slide has ended. */
    private static Bitmap shownPicture(SKIntroActivity intro)
    {
        JGGalleryView gallery = intro.findViewById(R.id.backgroundGallery);
        for (int i = 0; i < gallery.getChildCount(); i++)
        {
            View view = gallery.getChildAt(i);
            // Only the picture at rest sits at x = 0. The others are offset to either side.
            if (view.getX() == 0)
                return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        }
        throw new AssertionError("no picture in place");
    }

    private static String caption(SKIntroActivity intro)
    {
        return ((TextView) intro.findViewById(R.id.backgroundTitle)).getText().toString();
    }
}
