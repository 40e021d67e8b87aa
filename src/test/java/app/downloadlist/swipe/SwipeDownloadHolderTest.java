/*
 * Robolectric tests of a guide row in the menu list, with the row's behaviour driven by taps and
 * touch events. The first test grants guide 1 and taps its row. It records the progress label on
 * every poll until the download ends, answers the finished dialog, and expects the guide fragment.
 * The second test installs the guide and replays a short, fast leftward drag on the row. It
 * expects the front view to end shifted by the full width of the delete area.
 */
package app.downloadlist.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldetec.rutando.visitaVillanueva.WithContentServer;
import com.meldetec.rutando.visitaVillanueva.GuideFixture;
import com.meldetec.rutando.visitaVillanueva.R;
import com.meldetec.rutando.visitaVillanueva.SKMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.action.PendingAction;
import app.data.SendaItem;

/** A guide row of the menu downloads its guide, shows the progress and offers to open it. */
@RunWith(RobolectricTestRunner.class)
public class SwipeDownloadHolderTest extends WithContentServer
{
    @Test
    public void tapDownloadsTheGuideWithProgressThenOffersToOpenIt() throws Exception
    {
        SendaItem guide = GuideFixture.grantGuide1(server);
        SKMainActivity activity = GuideFixture.openMenu();
        RecyclerView rows = activity.findViewById(R.id.guideList);
        // The row at adapter position 0 has no view holder until the list lays it out, so the test
        // polls for up to 2 seconds before reading it.
        assertTrue(GuideFixture.waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null, 2000));
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        TextView progress = row.findViewById(R.id.titleProgress);

        row.performClick();
        StringBuilder shown = new StringBuilder();
        // The condition doubles as a sampler. Each poll appends the current progress text, so
        // percentages shown only during the download are kept, even though the label has changed
        // by the time the guide reaches state 4.
        assertTrue(GuideFixture.waitFor(() -> {
            shown.append(progress.getText()).append('\n');
            return guide.getState() == 4;
        }, 60000));
        // (?s) lets . match across the newlines between samples. The whole record is the failure
        // message, so a failure shows every text that was seen.
        assertTrue(shown.toString(), shown.toString().matches("(?s).*Descargando el mapa… \\d+%.*"));

        assertTrue(GuideFixture.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog finished = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Descarga terminada", shadowOf(finished).getTitle().toString());
        finished.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A condition that is never true turns waitFor into a plain 500 ms pause, so the fragment
        // transaction started by the button can run.
        GuideFixture.waitFor(() -> false, 500);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("GuideFragment"));
    }

    @Test
    public void aQuickShortFlickLeftOpensAnInstalledGuideRow() throws Exception
    {
        // A drag shorter than half the delete area still opens the row when released with speed.
        GuideFixture.installGuide1(server);
        View row = GuideFixture.openMenuRow();
        View front = row.findViewById(R.id.frontView);
        float backWidth = row.getResources().getDimension(R.dimen.view_02_guide_back_view_width);

        long t = SystemClock.uptimeMillis();
        // Five x positions, 10 ms apart. The finger ends a third of the back width left of where
        // it started, which is under half, and the last move and the release share a position.
        // With a 120 px back width: 200, 180, 170, 160, 160.
        float[] xs = {200, 200 - backWidth / 6, 200 - backWidth / 4, 200 - backWidth / 3, 200 - backWidth / 3};
        for (int i = 0; i < xs.length; i++)
        {
            // The first event is the press, the last is the release, and every event between them
            // is a move.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, xs[i], 20, 0));
        }
        GuideFixture.waitFor(() -> false, 500);
        // The front view must sit at -backWidth, fully open, within 1 px.
        assertEquals(-backWidth, front.getX(), 1f);
    }
}
