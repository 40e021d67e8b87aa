/*
 * Robolectric tests of guide 1's favourites, of opening it from the menu, and of the cancel and
 * delete actions of its menu row, each on a fresh app under AppProcessRunner. Cancel and delete
 * follow one path. They press btnDelete, answer the confirmation through confirm, and wait for the
 * result dialog with dialogShown. They then check that the guide is back at state 3, the directory
 * from getTypeDirectory(7, 0) is empty, and guide1RowIn finds no guias row. guide1RowIn opens and
 * closes the app database on each call, so it can run between steps without holding a connection.
 */
package app.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.meldetec.rutando.visitaVillanueva.AppProcessRunner;
import com.meldetec.rutando.visitaVillanueva.WithContentServer;
import com.meldetec.rutando.visitaVillanueva.GuideFixture;
import com.meldetec.rutando.visitaVillanueva.R;
import com.meldetec.rutando.visitaVillanueva.SKMainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.action.PendingAction;
import app.core.ProjectManager;
import app.data.SendaItem;
import app.db.Cursor2;
import app.db.DatabaseManager;
import app.db.JGDatabase;

/** Cancel and delete from a guide row of the menu, with their confirmations. */
// each test on a fresh app: an earlier test's download or open guide must not hold up the next
@RunWith(AppProcessRunner.class)
public class GuideFragmentTest extends WithContentServer
{
    /** Answers yes to the dialog showing now, which must have the given title. */
    private static void confirm(String title)
    {
        // Reads the latest dialog without waiting, so callers must already have a dialog showing.
        // A wrong title fails the assertion before anything is clicked.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static boolean dialogShown(String title)
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives false while no dialog exists yet. isShowing keeps a dialog that was already
        // dismissed from counting, even if its title matches.
        return dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle().toString());
    }

    /** Whether the app database's table holds a row for guide 1 (guias: installed; favorites). */
    private static boolean guide1RowIn(String table)
    {
        JGDatabase app = DatabaseManager.getInstance().getDatabase(0);
        // The database must open before the query. The cursor is closed before the database, so
        // neither is left open between the test's steps.
        assertTrue(app.open());
        Cursor2 row = app.rawQuery("SELECT 1 FROM " + table + " WHERE id_guia = 1");
        // moveToFirst is true only when the query returned at least one row.
        boolean found = row.moveToFirst();
        row.close();
        app.close();
        return found;
    }

    /** A guide taken out of the favourites is no longer highlighted and loses its favourites row. */
    @Test
    public void aRemovedFavouriteIsNoLongerHighlighted() throws Exception
    {
        SendaItem guide = GuideFixture.grantGuide1(server);
        ProjectManager.getInstance().favoriteGuide(guide);
        // Favouriting both marks the item and writes a favorites row. The test checks the object
        // and the table, so removeFavorite is seen undoing each of them.
        assertTrue(guide.isHighlighted());
        assertTrue(guide1RowIn("favorites"));

        ProjectManager.getInstance().removeFavorite(guide);
        assertFalse(guide.isHighlighted());
        assertFalse(guide1RowIn("favorites"));
    }

    @Test
    public void cancelWhileDownloadingAsksThenDropsTheDownload() throws Exception
    {
        SendaItem guide = GuideFixture.grantGuide1(server);
        View row = GuideFixture.openMenuRow();
        row.performClick();     // state 3: download
        View progress = row.findViewById(R.id.progressView);
        // Waits up to 20 s for state 7 with the progress bar visible, so the cancel below lands
        // while the download is still running.
        assertTrue(GuideFixture.waitFor(() -> guide.getState() == 7 && progress.getVisibility() == View.VISIBLE, 20000));

        row.findViewById(R.id.btnDelete).performClick();    // downloading: cancel
        confirm("Cancelar la descarga");
        // The result dialog is polled for. The guide's return to state 3 is then awaited
        // separately, with its own timeout.
        assertTrue(GuideFixture.waitFor(() -> dialogShown("Descarga cancelada"), 10000));
        assertTrue(GuideFixture.waitFor(() -> guide.getState() == 3, 5000));
        File guideDir = DatabaseManager.getInstance().getTypeDirectory(7, 0);
        // list() names every entry in the directory; zero entries means the cancelled download
        // left no files behind.
        assertEquals(0, guideDir.list().length);
        assertFalse(guide1RowIn("guias"));
    }

    @Test
    public void tapOnAnInstalledGuideOpensIt() throws Exception
    {
        GuideFixture.installGuide1(server);
        SKMainActivity activity = GuideFixture.openMenu();
        RecyclerView rows = activity.findViewById(R.id.guideList);
        assertTrue(GuideFixture.waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null, 2000));

        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // A 500 ms pause so the fragment transaction started by the tap can run before the lookup
        // by tag.
        GuideFixture.waitFor(() -> false, 500);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("GuideFragment"));
    }

    @Test
    public void deleteOfAnInstalledGuideAsksThenRemovesIt() throws Exception
    {
        SendaItem guide = GuideFixture.installGuide1(server);
        View row = GuideFixture.openMenuRow();

        row.findViewById(R.id.btnDelete).performClick();    // installed: delete
        confirm("Borrar la guía");
        assertTrue(GuideFixture.waitFor(() -> dialogShown("Guía borrada"), 10000));
        // The state is checked before the table and the directory. Both the guias row and the
        // files must be gone for the delete to pass.
        assertTrue(GuideFixture.waitFor(() -> guide.getState() == 3, 5000));
        assertFalse(guide1RowIn("guias"));
        File guideDir = DatabaseManager.getInstance().getTypeDirectory(7, 0);
        assertEquals(0, guideDir.list().length);
    }
}
