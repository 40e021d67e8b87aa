package app.config2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldetec.rutando.visitaVillanueva.WithContentServer;
import com.meldetec.rutando.visitaVillanueva.GuideFixture;
import com.meldetec.rutando.visitaVillanueva.R;
import com.meldetec.rutando.visitaVillanueva.SKIntroActivity;
import com.meldetec.rutando.visitaVillanueva.SKMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.guide2.BaseGuideFragment;

/** J4: Enter on the intro opens the main screen on the action it carries: the installed guide's map. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityEnterTest extends WithContentServer
{
    @Test
    public void enterOpensTheGuideMap() throws Exception
    {
        GuideFixture.installGuide1(server);
        SKIntroActivity intro = Robolectric.buildActivity(SKIntroActivity.class).setup().get();
        View controls = intro.findViewById(R.id.viewEnter);
        assertTrue(GuideFixture.waitFor(() -> controls.getVisibility() == View.VISIBLE, 10000));
        ((ViewGroup) controls).getChildAt(0).performClick();            // Enter

        Intent enter = shadowOf(intro).getNextStartedActivity();
        SKMainActivity main = Robolectric.buildActivity(SKMainActivity.class, enter).setup().get();
        GuideFixture.waitFor(() -> false, 500);
        Fragment shown = main.getFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(String.valueOf(shown), shown instanceof BaseGuideFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.mapView).getVisibility());
        assertEquals("Villanueva", ((TextView) main.findViewById(R.id.bannerTitle)).getText().toString());
    }
}
