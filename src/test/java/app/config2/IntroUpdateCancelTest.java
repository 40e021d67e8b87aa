package app.config2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.meldetec.rutando.visitaVillanueva.WithContentServer;
import com.meldetec.rutando.visitaVillanueva.GuideFixture;
import com.meldetec.rutando.visitaVillanueva.R;
import com.meldetec.rutando.visitaVillanueva.SKIntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.data.SendaItem;

/**
 * Cancel on the intro in single-guide mode: an update of the only guide (state 5) starts by itself with a Cancel
 * button; Cancel asks alert_upd_cancel and Yes removes the running download, leaving the installed
 * guide and the controls. The stand-in serves one version per guide, so the update is the state
 * the intro meets at a start with an outdated guide, replayed through its guide listener as
 * loadIntroState does.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroUpdateCancelTest extends WithContentServer
{
    @Test
    public void cancelAsksAndRemovesTheUpdate() throws Exception
    {
        GuideFixture.singleGuideMode();
        SendaItem guide = GuideFixture.installGuide1(server);
        SKIntroActivity intro = GuideFixture.openIntro();
        // Captured before the state is replayed so the same view can be polled afterwards.
        View controls = intro.findViewById(R.id.viewEnter);

        ((BaseIntroActivity) intro).downloadListener.onStateChanged(guide, 5, 0);
        View cancel = intro.findViewById(R.id.cancelButton);
        // State 5 alone shows the downloading frame and the Cancel button.
        assertEquals(View.VISIBLE, intro.findViewById(R.id.downloadingFrame).getVisibility());
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(intro.getString(R.string.alert_upd_cancel_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the Yes button posts.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(GuideFixture.waitFor(() -> guide.getState() == 4 && controls.getVisibility() == View.VISIBLE, 10000));
        // The condition is never true, so this is a plain 4 s wait; the state must still be 4
        // after it.
        GuideFixture.waitFor(() -> false, 4000);        // an update left running ends within this
        assertEquals(4, guide.getState());
        assertNull(guide.getDownloadTask());
        assertEquals(View.GONE, intro.findViewById(R.id.downloadingFrame).getVisibility());
        // Keeps only the text after "acks=" on that line of the server's state.
        String acks = server.control("cmd", "state").replaceAll("(?s).*acks=([^\n]*).*", "$1");
        // indexOf equal to lastIndexOf means downloadedExtraGuide was acknowledged at most once;
        // both are -1 if it never was.
        assertEquals(acks, acks.indexOf("downloadedExtraGuide"), acks.lastIndexOf("downloadedExtraGuide"));
    }
}
