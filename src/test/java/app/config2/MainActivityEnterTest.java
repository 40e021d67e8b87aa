package app.config2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.meldetec.rutando.visitaVillanueva.WithContentServer;
import com.meldetec.rutando.visitaVillanueva.GuideFixture;
import com.meldetec.rutando.visitaVillanueva.R;
import com.meldetec.rutando.visitaVillanueva.SKMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.guide2.BaseGuideFragment;

/**
 * Enter on the intro opens the main screen on the action it carries; in single-guide mode, the
 * installed guide's map (with the shipped plist, the guide menu: GuideMenuTest).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityEnterTest extends WithContentServer
{
    @Test
    public void enterOpensTheGuideMap() throws Exception
    {
        GuideFixture.singleGuideMode();
        GuideFixture.installGuide1(server);
        SKMainActivity main = GuideFixture.enterFromIntro();
        // A plain 500 ms wait, since the condition is never true, so the fragment can attach
        // before it is looked up.
        GuideFixture.waitFor(() -> false, 500);
        Fragment shown = main.getFragmentManager().findFragmentById(R.id.main_container);
        // On failure the message shows whatever fragment is there, or "null".
        assertTrue(String.valueOf(shown), shown instanceof BaseGuideFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.mapView).getVisibility());
        assertEquals("Villanueva", ((TextView) main.findViewById(R.id.bannerTitle)).getText().toString());
    }
}
