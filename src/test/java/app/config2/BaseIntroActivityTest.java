/*
 * Drives SKIntroActivity under Robolectric against the content server. Stage and progress events
 * are delivered by calling ProjectManager's own listeners, reached by reflection, so a frame can
 * be checked without a real download. After each event, stage waits long enough for the fades, and
 * serverState reads the server's log of requests.
 */
package app.config2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.meldetec.rutando.jg.JGView_Intro.BackgroundLinkView;
import com.meldetec.rutando.visitaVillanueva.WithContentServer;
import com.meldetec.rutando.visitaVillanueva.GuideFixture;
import com.meldetec.rutando.visitaVillanueva.R;
import com.meldetec.rutando.visitaVillanueva.SKIntroActivity;
import com.meldetec.rutando.visitaVillanueva.SKMainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.action.PendingAction;
import app.banner.BannerInfo;
import app.core.ProjectManager;
import app.core.ServerEventListener;

/**
 * Rules of the intro: its frames follow ProjectManager's stage (2 blocking data download, -2 the
 * same while offline, 1 and 4 keep what is shown, 3 ready; stages are handed to the intro's
 * listeners as ProjectManager hands them); in single-guide mode the guide is downloaded only when
 * a subscription allows it; a banner dials its phone, opens its item on the main screen, or only informs.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseIntroActivityTest extends WithContentServer
{
    /**
     * JUnit runs this after each test, including one that fails, so the next test starts with
     * debugMode false.
     */
    @After
    public void restorePlist()
    {
        AppSettings.debugMode = false;      // appData.plist: no singleGuide
    }

    @Test
    public void withoutSubscriptionTheOnlyGuideIsNotDownloaded() throws Exception
    {
        GuideFixture.singleGuideMode();
        SKIntroActivity intro = Robolectric.buildActivity(SKIntroActivity.class).setup().get();
        // Waits up to 10 s for the server to report one install. The next line's always-false
        // predicate then simply waits a further second, so a download started by mistake has time
        // to appear.
        assertTrue(GuideFixture.waitFor(() -> serverState().contains("installs=1"), 10000));
        GuideFixture.waitFor(() -> false, 1000);
        // The route at index 0 is the guide, and its state has to stay below 3.
        assertTrue(ProjectManager.getInstance().getDataStore().getRouteAt(0).getState() < 3);
        assertEquals(View.GONE, intro.findViewById(R.id.downloadingFrame).getVisibility());
        assertEquals(View.INVISIBLE, intro.findViewById(R.id.viewEnter).getVisibility());
        // The server log must hold no downloadedGuide entry.
        assertFalse(serverState().contains("downloadedGuide"));
    }

    @Test
    public void eachStageShowsItsFrame() throws Exception
    {
        SKIntroActivity intro = GuideFixture.openIntro();
        View downloading = intro.findViewById(R.id.downloadingFrame);
        View unavailable = intro.findViewById(R.id.serverUnavailableFrame);
        View controls = intro.findViewById(R.id.viewEnter);

        stage(2);
        assertEquals(View.VISIBLE, downloading.getVisibility());
        assertEquals(View.GONE, unavailable.getVisibility());
        assertEquals(View.INVISIBLE, controls.getVisibility());
        // Progress 0.437 shows as 437 on the bar, so the bar counts 1000 steps for a whole
        // download (0.437 × 1000 = 437).
        for (Object listener : listeners())
            ((ServerEventListener) listener).onProgress(ProjectManager.getInstance(), 0.437f);
        assertEquals(437, ((ProgressBar) intro.findViewById(R.id.progressBar)).getProgress());

        // Stage -2 swaps the downloading frame for the unavailable frame.
        stage(-2);
        assertEquals(View.VISIBLE, unavailable.getVisibility());
        assertEquals(View.GONE, downloading.getVisibility());

        stage(4);       // an update being applied keeps the frame and the controls away
        assertEquals(View.VISIBLE, unavailable.getVisibility());
        assertEquals(View.INVISIBLE, controls.getVisibility());

        // The ready stage hides both frames and shows the Enter controls.
        stage(3);
        assertEquals(View.GONE, unavailable.getVisibility());
        assertEquals(View.GONE, downloading.getVisibility());
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    @Test
    public void bannerOpensItsLinkByKind() throws Exception
    {
        SKIntroActivity intro = GuideFixture.openIntro();
        View controls = intro.findViewById(R.id.viewEnter);
        BackgroundLinkView link = intro.findViewById(R.id.backgroundLinkView);

        // The banner's first argument is its action string. A tel: action starts ACTION_DIAL with
        // that same URI.
        link.bind(new BannerInfo("tel:912345678", "Reservas", "Llamar", 0), null, null);
        link.performClick();
        Intent dial = shadowOf(intro).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:912345678", dial.getDataString());

        link.bind(new BannerInfo("Solo texto", "", "", 0), null, null);       // informs only
        link.performClick();
        // A plain-text banner starts no activity.
        assertNull(shadowOf(intro).getNextStartedActivity());

        // showProgram starts SKMainActivity, carrying the action as a parcelable in the "bundle"
        // extra under the showItem key.
        link.bind(new BannerInfo("showProgram://1", "", "Entrar", 0), null, null);
        link.performClick();
        Intent item = shadowOf(intro).getNextStartedActivity();
        assertEquals(SKMainActivity.class.getName(), item.getComponent().getClassName());
        Bundle bundle = item.getBundleExtra("bundle");
        // The bundle needs PendingAction's class loader before getParcelable can rebuild that
        // type.
        bundle.setClassLoader(PendingAction.class.getClassLoader());
        assertEquals("showProgram://1",
                     ((PendingAction) bundle.getParcelable("com.meldetec.rutando.JGMainActivity.showItem")).getPayload());
    }

    /** Tells every ProjectManager listener the stage, then lets the 400 ms fades end. */
    private static void stage(int stage) throws Exception
    {
        // listeners() returns a copy, so listeners that are added or removed while onStage runs do
        // not disturb this loop.
        for (Object listener : listeners())
            ((ServerEventListener) listener).onStage(ProjectManager.getInstance(), stage);
        // The predicate is never true, so this always waits the full 600 ms, longer than the 400
        // ms fades.
        GuideFixture.waitFor(() -> false, 600);
    }

    private static String serverState()
    {
        try
        {
            // An IOException becomes an AssertionError, so the lambdas that call this need not
            // handle a checked exception.
            return server.control("cmd", "state");
        }
        catch (java.io.IOException e)
        {
            throw new AssertionError(e);
        }
    }

    private static ArrayList<?> listeners() throws Exception
    {
        // The listeners field is private. setAccessible opens it, and the list is copied before
        // use.
        Field field = ProjectManager.class.getDeclaredField("listeners");
        field.setAccessible(true);
        return new ArrayList<>((ArrayList<?>) field.get(ProjectManager.getInstance()));
    }
}
