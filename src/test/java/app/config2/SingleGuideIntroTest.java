/*
 * Robolectric tests of the intro screen in single-guide mode. The first follows a granted guide
 * from its download, through the status texts, to the Enter button and the intent that button
 * starts. The second checks that the intro's download listener leaves the guide's listener list
 * when the activity is destroyed. Status texts are recorded with a TextWatcher, so short-lived
 * messages can still be checked after the download ends.
 */
package app.config2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldetec.rutando.visitaVillanueva.WithContentServer;
import com.meldetec.rutando.visitaVillanueva.GuideFixture;
import com.meldetec.rutando.visitaVillanueva.R;
import com.meldetec.rutando.visitaVillanueva.SKIntroActivity;
import com.meldetec.rutando.visitaVillanueva.SKMainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.action.PendingAction;
import app.data.SendaItem;

/**
 * In single-guide mode (plist singleGuide) the intro downloads the only guide once the user's
 * subscription allows it, shows the download status and percent, and arms Enter with the guide.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleGuideIntroTest extends WithContentServer
{
    @Test
    public void introDownloadsTheGuideAndArmsEnter() throws Exception
    {
        GuideFixture.singleGuideMode();
        // The guide is granted on the server but not installed here; the intro is the one expected
        // to download it.
        SendaItem guide = GuideFixture.grantGuide1(server);
        SKIntroActivity intro = Robolectric.buildActivity(SKIntroActivity.class).setup().get();
        // Collects every text set on the progress label, in order, so passing statuses are kept as
        // well as the last one.
        ArrayList<String> shown = new ArrayList<>();
        ((TextView) intro.findViewById(R.id.progressText)).addTextChangedListener(new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            public void afterTextChanged(Editable s)
            {
                // afterTextChanged runs on each change of the label, so the list grows with every
                // status update.
                shown.add(s.toString());
            }
        });

        View frame = intro.findViewById(R.id.downloadingFrame);
        // The downloading frame appearing shows the download has started; 20 s allows for the
        // intro to start up.
        assertTrue(GuideFixture.waitFor(() -> frame.getVisibility() == View.VISIBLE, 20000));
        View controls = intro.findViewById(R.id.viewEnter);
        // Enter appears only after download and install finish, which can take up to a minute
        // against the test server.
        assertTrue(GuideFixture.waitFor(() -> controls.getVisibility() == View.VISIBLE, 60000));
        // The guide must end in the same state that installGuide1 leaves it in, as
        // GuideDownloadTest also checks.
        assertEquals(4, guide.getState());
        // The condition is never true, so this is a plain 500 ms pause that lets pending UI work
        // run before the frame is checked.
        GuideFixture.waitFor(() -> false, 500);
        assertEquals(View.GONE, frame.getVisibility());

        // the guide's own file goes by while the intro starts; the map takes longer
        assertTrue(shown.toString(), shown.contains("Descargando el mapa… 100%"));
        // Both messages include the whole recorded list, so a failure shows every status the label
        // went through.
        assertEquals(shown.toString(), "Instalando…", shown.get(shown.size() - 1));

        ((ViewGroup) controls).getChildAt(0).performClick();        // Enter
        // Enter does not open the map in place; it records an intent, which the shadow returns
        // here.
        Intent opened = shadowOf(intro).getNextStartedActivity();
        assertEquals(SKMainActivity.class.getName(), opened.getComponent().getClassName());
        Bundle bundle = opened.getBundleExtra("bundle");
        // The bundle must be given the app's class loader before getParcelable, or unparcelling
        // PendingAction can fail to find the class.
        bundle.setClassLoader(PendingAction.class.getClassLoader());
        PendingAction action = bundle.getParcelable("com.meldetec.rutando.JGMainActivity.showItem");
        // The payload is the deep link that opens guide 1 on the map.
        assertEquals("showGuide://1", action.getPayload());
    }

    @Test
    public void aClosedIntroNoLongerFollowsTheGuide() throws Exception
    {
        GuideFixture.singleGuideMode();
        SendaItem guide = GuideFixture.installGuide1(server);
        ActivityController<SKIntroActivity> intro = Robolectric.buildActivity(SKIntroActivity.class).setup();
        // The guide's private listener list is read through reflection; this relies on the field
        // being a List.
        Field field = SendaItem.class.getDeclaredField("listeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(guide);
        Object listener = ((BaseIntroActivity) intro.get()).downloadListener;
        assertTrue(listeners.contains(listener));
        // Pause, stop and destroy run the full lifecycle. Afterwards the listener registered by
        // the intro must be gone, so the guide no longer calls into a dead activity.
        intro.pause().stop().destroy();
        assertFalse(listeners.contains(listener));
    }
}
