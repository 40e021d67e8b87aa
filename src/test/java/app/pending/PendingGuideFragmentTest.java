/*
 * Drives a granted guide through the real download queue while the main screen is asked to show
 * it, and checks that the waiting fragment comes first and gives way to the guide fragment. The
 * waits must run in this order: the pending fragment, then state 4, then a visible
 * BaseGuideFragment in main_container, then the pending tag gone.
 */
package app.pending;

import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import com.meldetec.rutando.visitaVillanueva.WithContentServer;
import com.meldetec.rutando.visitaVillanueva.FragmentBackShadow;
import com.meldetec.rutando.visitaVillanueva.GuideFixture;
import com.meldetec.rutando.visitaVillanueva.R;
import com.meldetec.rutando.visitaVillanueva.SKMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.ProjectManager;
import app.data.SendaItem;
import app.guide2.BaseGuideFragment;

/**
 * An action that is not ready: the main screen opened on a guide that is still downloading
 * shows PendingGuideFragment, and opens the guide once the download has ended.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FragmentBackShadow.class)
public class PendingGuideFragmentTest extends WithContentServer
{
    @Test
    public void guideActionWaitsForItsDownloadThenOpensTheGuide() throws Exception
    {
        ProjectManager pm = ProjectManager.getInstance();
        SendaItem guide = GuideFixture.grantGuide1(server);
        // The download is queued before the main screen opens, so the screen finds the guide still
        // unfinished.
        assertTrue(pm.addToQueue(guide));               // the guide list's download button

        SKMainActivity main = GuideFixture.openMain("showGuide://1").get();
        assertTrue(GuideFixture.waitFor(() -> main.getFragmentManager().findFragmentByTag("GuidePendingFragment")
                                              instanceof PendingGuideFragment, 5000));
        // State 4 is what the test waits for below as the end of the download, so this shows the
        // pending screen came up before it was reached.
        assertTrue(guide.getState() != 4);

        // Up to a minute, since the guide's files come from the content server through the request
        // queue.
        assertTrue(GuideFixture.waitFor(() -> guide.getState() == 4, 60000));
        assertTrue(GuideFixture.waitFor(() -> {
            Fragment shown = main.getFragmentManager().findFragmentById(R.id.main_container);
            return shown instanceof BaseGuideFragment && shown.isVisible();
        }, 10000));
        // The pending fragment is removed, not just hidden under the guide.
        assertTrue(main.getFragmentManager().findFragmentByTag("GuidePendingFragment") == null);
    }
}
