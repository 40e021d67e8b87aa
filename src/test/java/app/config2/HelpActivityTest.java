package app.config2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.meldetec.rutando.visitaVillanueva.WithContentServer;
import com.meldetec.rutando.visitaVillanueva.GuideFixture;
import com.meldetec.rutando.visitaVillanueva.R;
import com.meldetec.rutando.visitaVillanueva.SKHelpActivity;
import com.meldetec.rutando.visitaVillanueva.SKMainActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The help buttons open the help pages on the page they ask for; swipe and dots move, Back closes. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest extends WithContentServer
{
    /**
     * The intro's help button opens the help on page 0.
     */
    @Test
    public void introHelpOpensTheFirstPage() throws Exception
    {
        Activity intro = GuideFixture.openIntro();
        HelpActivity help = openHelp(intro, intro.getString(R.string.view_01_help));
        assertShows(help, 0);
    }

    @Test
    public void mainScreenHelpOpensTheMenuPageAndSwipesAround() throws Exception
    {
        Activity main = Robolectric.buildActivity(SKMainActivity.class).setup().get();
        HelpActivity help = openHelp(main, main.getString(R.string.view_02_help));
        // The dot count must equal this number; assertShows checks it on every call.
        int pages = help.getResources().getStringArray(R.array.help_items).length;
        assertShows(help, 1);

        SwipeGesture.swipe(help, false);             // to the right: one page back
        assertShows(help, 0);
        // Paging wraps both ways, so going back from page 0 lands on the last page.
        SwipeGesture.swipe(help, false);             // back from the first page wraps to the last
        assertShows(help, pages - 1);
        SwipeGesture.swipe(help, true);              // to the left: forward from the last wraps to the first
        assertShows(help, 0);
        // A dot jumps straight to its own page, with no swiping through the pages between.
        indicator(help).getChildAt(2).performClick();
        assertShows(help, 2);

        // Back is handled here with a null argument and must finish the activity.
        help.onPressBack(null);
        assertTrue(help.isFinishing());
    }

    private static HelpActivity openHelp(Activity from, String buttonText) throws InterruptedException
    {
        // Exactly one view with this text or content description must show within 5 s, so a second
        // button with the same label fails the test.
        ArrayList<View> found = new ArrayList<>();
        assertTrue(GuideFixture.waitFor(() -> {
            from.getWindow().getDecorView().findViewsWithText(found, buttonText,
                    View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return found.size() == 1;
        }, 5000));
        found.get(0).performClick();
        // The click only records the intent, so the help screen is built from it here.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(SKHelpActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SKHelpActivity.class, intent).setup().get();
    }

    private static LinearLayout indicator(HelpActivity help)
    {
        return help.findViewById(R.id.helpIndicator);
    }

    /** The page's dot alone is selected and the switcher shows a picture. */
    private static void assertShows(HelpActivity help, int page)
    {
        LinearLayout dots = indicator(help);
        assertEquals(help.getResources().getStringArray(R.array.help_items).length, dots.getChildCount());
        for (int i = 0; i < dots.getChildCount(); i++)
            assertEquals("dot " + i, i == page, dots.getChildAt(i).isSelected());
        // (Robolectric's switcher puts each new picture in the same child: look at both)
        ImageView first = (ImageView) help.imageSwitcher.getChildAt(0), second = (ImageView) help.imageSwitcher.getChildAt(1);
        assertTrue(first.getDrawable() != null || second.getDrawable() != null);
    }
}
