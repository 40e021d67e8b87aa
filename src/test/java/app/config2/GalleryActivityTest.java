/*
 * Opens a card on the main screen through a showCard action, taps one of its pictures and follows
 * the started intent into SKGalleryActivity. It then checks which picture, dot and title the
 * gallery shows after swipes, a dot tap and Back. assertShows waits for the switcher, because the
 * image is read from the guide database.
 */
package app.config2;

import static com.meldetec.rutando.visitaVillanueva.GuideFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.visitaVillanueva.WithContentServer;
import com.meldetec.rutando.visitaVillanueva.GuideFixture;
import com.meldetec.rutando.visitaVillanueva.R;
import com.meldetec.rutando.visitaVillanueva.SKGalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.gallery2.GalleryImageView;

/** Tapping a card's picture opens the full-screen gallery of the card's pictures at that one. */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest extends WithContentServer
{
    @Test
    public void tappedPictureOpensTheGalleryThereAndSwipesAround() throws Exception
    {
        GuideFixture.installGuide1(server);
        Activity main = GuideFixture.openMain("showCard://iglesia?guide=1").get();
        TextView progress = main.findViewById(R.id.slideshowProgress);
        // Card iglesia has two pictures, so the counter starts at "1 / 2", and Next moves it to "2
        // / 2" before the cell is tapped.
        assertTrue(waitFor(() -> progress.getText().toString().equals("1 / 2"), 5000));
        main.findViewById(R.id.btnSlideshowNext).performClick();
        assertTrue(waitFor(() -> progress.getText().toString().equals("2 / 2"), 5000));
        JGGalleryView pictures = main.findViewById(R.id.cardImageGallery);
        pictures.findViewWithTag(1).performClick();       // the cell of the second picture (CardAdapter tags)

        // The intent the tap started is passed to buildActivity, so the gallery receives the same
        // extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SKGalleryActivity.class.getName(), intent.getComponent().getClassName());
        GalleryActivity gallery = Robolectric.buildActivity(SKGalleryActivity.class, intent).setup().get();
        // The gallery opens on the tapped picture: index 1, titled "Interior".
        assertShows(gallery, 1, "Interior");

        SwipeGesture.swipe(gallery, true);           // forward from the last picture wraps to the first
        assertShows(gallery, 0, "Fachada");
        SwipeGesture.swipe(gallery, false);          // back from the first wraps to the last
        assertShows(gallery, 1, "Interior");
        ((LinearLayout) gallery.findViewById(R.id.imageIndicator)).getChildAt(0).performClick();
        assertShows(gallery, 0, "Fachada");

        // Back is called with a null view, and it has to finish the activity.
        gallery.onPressBack(null);
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void aSinglePictureOpensWithoutDots() throws Exception
    {
        GuideFixture.installGuide1(server);
        Activity main = GuideFixture.openMain("showCard://ermita?guide=1").get();
        // The gallery view and its cell tagged 0 can appear only after the card has loaded, so the
        // test polls for both, for up to 5 s, before clicking.
        assertTrue(waitFor(() -> main.findViewById(R.id.cardImageGallery) != null
                                 && main.findViewById(R.id.cardImageGallery).findViewWithTag(0) != null, 5000));
        main.findViewById(R.id.cardImageGallery).findViewWithTag(0).performClick();
        GalleryActivity gallery = Robolectric.buildActivity(SKGalleryActivity.class,
                                                            shadowOf(main).getNextStartedActivity()).setup().get();
        LinearLayout dots = gallery.findViewById(R.id.imageIndicator);
        // With a single picture the dots are hidden, yet the one dot is still selected.
        assertEquals(View.GONE, dots.getVisibility());
        assertTrue(dots.getChildAt(0).isSelected());
    }

    /**
     * The picture's dot alone is selected, and a page of the switcher holds its title and its image read
     * from the guide database (Robolectric's switcher fills the same page each time: look at both).
     */
    private static void assertShows(GalleryActivity gallery, int index, String title) throws InterruptedException
    {
        LinearLayout dots = gallery.findViewById(R.id.imageIndicator);
        // This expects exactly two dots, which fits the two-picture card iglesia.
        assertEquals(2, dots.getChildCount());
        for (int i = 0; i < dots.getChildCount(); i++)
            assertEquals("dot " + i, i == index, dots.getChildAt(i).isSelected());
        ViewSwitcher switcher = gallery.findViewById(R.id.imageSwitcher);
        // Polls for up to 5 s. A page passes only when it has a drawable and the expected caption,
        // because the image is loaded from the database after the switch.
        assertTrue(waitFor(() -> {
            for (int i = 0; i < switcher.getChildCount(); i++)
            {
                // Each switcher child is expected to be a GalleryImageView holding an infoTitle
                // caption.
                GalleryImageView page = (GalleryImageView) switcher.getChildAt(i);
                TextView caption = page.findViewById(R.id.infoTitle);
                if (page.getImageDrawable() != null && caption.getText().toString().equals(title))
                    return true;
            }
            return false;
        }, 5000));
    }
}
