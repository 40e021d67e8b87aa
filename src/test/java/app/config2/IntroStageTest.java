package app.config2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;

import com.meldetec.rutando.visitaVillanueva.ContentServer;
import com.meldetec.rutando.visitaVillanueva.IntroWait;
import com.meldetec.rutando.visitaVillanueva.R;
import com.meldetec.rutando.visitaVillanueva.SKIntroActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.ProjectManager;
import app.core.ServerEventListener;

/**
 * The intro's frames follow ProjectManager's stage: 2 blocking data download, -2 the same while
 * offline, 1 and 4 keep what is shown, 3 ready. Stages are handed to the intro's listener as
 * ProjectManager hands them.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroStageTest
{
    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception
    {
        server = new ContentServer();
    }

    @AfterClass
    public static void stopServer()
    {
        server.close();
    }

    @Test
    public void eachStageShowsItsFrame() throws Exception
    {
        AppSettings.debugMode = false;      // as a plist without singleGuide: no guide to wait for
        SKIntroActivity intro = Robolectric.buildActivity(SKIntroActivity.class).setup().get();
        View downloading = intro.findViewById(R.id.downloadingFrame);
        View unavailable = intro.findViewById(R.id.serverUnavailableFrame);
        View controls = intro.findViewById(R.id.viewEnter);
        assertTrue(IntroWait.until(() -> controls.getVisibility() == View.VISIBLE, 10000));

        stage(2);
        assertEquals(View.VISIBLE, downloading.getVisibility());
        assertEquals(View.GONE, unavailable.getVisibility());
        assertEquals(View.INVISIBLE, controls.getVisibility());
        for (Object listener : listeners())
            ((ServerEventListener) listener).onProgress(ProjectManager.getInstance(), 0.437f);
        assertEquals(437, ((ProgressBar) intro.findViewById(R.id.progressBar)).getProgress());

        stage(-2);
        assertEquals(View.VISIBLE, unavailable.getVisibility());
        assertEquals(View.GONE, downloading.getVisibility());

        stage(4);       // an update being applied keeps the frame and the controls away
        assertEquals(View.VISIBLE, unavailable.getVisibility());
        assertEquals(View.INVISIBLE, controls.getVisibility());

        stage(3);
        assertEquals(View.GONE, unavailable.getVisibility());
        assertEquals(View.GONE, downloading.getVisibility());
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    /** Tells every ProjectManager listener the stage, then lets the 400 ms fades end. */
    private static void stage(int stage) throws Exception
    {
        for (Object listener : listeners())
            ((ServerEventListener) listener).onStage(ProjectManager.getInstance(), stage);
        IntroWait.until(() -> false, 600);
    }

    private static ArrayList<?> listeners() throws Exception
    {
        Field field = ProjectManager.class.getDeclaredField("listeners");
        field.setAccessible(true);
        return new ArrayList<>((ArrayList<?>) field.get(ProjectManager.getInstance()));
    }
}
