/*
 * Runs the menu screen against the content server with an app whose database already holds guide
 * 2, and checks how download errors become dialog titles. One test goes through the menu, clicking
 * Ribera while its update is available. The others enqueue error bundles directly on the analytics
 * queue. messageFor dismisses each dialog and advances the main looper 5 s, so the queue's gap has
 * passed before the next call. A separate test launches with a web link and checks that a fragment
 * still fills the main container and that state can be saved.
 */
package app.config2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldetec.rutando.visitaVillanueva.WithContentServer;
import com.meldetec.rutando.visitaVillanueva.GuideFixture;
import com.meldetec.rutando.visitaVillanueva.R;
import com.meldetec.rutando.visitaVillanueva.SKMainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.action.PendingAction;
import app.core.ProjectManager;
import app.data.SendaItem;
import app.guide.GuideMenuTest;

/** Download errors to the messages the menu shows (MainActivity's dialog queue resolver). */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainActivityTest.UpdateApp.class)
public class MainActivityTest extends WithContentServer
{
    /** The menu's seeded app, with guide 2 (Ribera) installed in an older version. */
    public static class UpdateApp extends GuideMenuTest.MenuApp
    {
        /**
         * The row is seeded before super.onCreate, so it is already in the database when the app
         * starts. onCreate cannot declare the checked exception, so it is rethrown unchecked.
         */
        @Override
        public void onCreate()
        {
            try
            {
                seed("datosAplicacion.db", "INSERT INTO guias(id_guia, map, dataVersion, removable, base, openType)"
                                           + " VALUES(2, -1, 0, 1, '2.db', 0)");
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
            super.onCreate();
        }
    }

    /**
     * The server command is sent before the device setup and the menu opening, so the requests
     * made while opening already see it.
     */
    private static SKMainActivity openMenu() throws Exception
    {
        server.control("cmd", "grant", "idUser", "0");
        GuideFixture.setUpDevice();
        return GuideFixture.openMenu();
    }

    /**
     * Returns null both when no dialog was shown yet and when the latest one is dismissed, so
     * callers can poll it with waitFor until a new title appears.
     */
    private static String dialogTitle()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle().toString() : null;
    }

    @Test
    public void aGuideTheServerNoLongerOffersFailsWithItsMessage() throws Exception
    {
        SKMainActivity activity = openMenu();
        SendaItem ribera = ProjectManager.getInstance().getDataStore().loadGuide(2);
        assertTrue(GuideFixture.waitFor(() -> ribera.getState() == 5, 20000));   // update available
        RecyclerView areas = activity.findViewById(R.id.guidePackageList);
        RecyclerView rows = activity.findViewById(R.id.guideList);
        // Position 1 of the area list is the area whose first row is Ribera. Rows bind only after
        // the click, so the title is polled for up to 3 s.
        areas.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(GuideFixture.waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null
                && "Ribera".equals(((TextView) rows.findViewHolderForAdapterPosition(0).itemView
                                        .findViewById(R.id.titleLabel)).getText().toString()), 3000));

        rows.findViewHolderForAdapterPosition(0).itemView.performClick();    // state 5: update
        // The server no longer offers guide 2, so the update request ends in this dialog rather
        // than a download. The state check below shows the guide stays marked as having an update.
        assertTrue(GuideFixture.waitFor(() -> "Actualización no disponible".equals(dialogTitle()), 20000));
        assertEquals(5, ribera.getState());
    }

    @Test
    public void errorCodesPickTheirMessages() throws Exception
    {
        // The menu must be open for queued errors to be shown as dialogs, even though the returned
        // activity is not used here.
        SKMainActivity activity = openMenu();
        assertEquals("Guía no disponible", messageFor(1, 21));
        assertEquals("Sin conexión", messageFor(1, -1));
        assertEquals("Error de descarga", messageFor(1, 10001));
        // The same error code gives a download message for guide 1 and an update message for guide
        // 2. UpdateApp installs guide 2 but not guide 1.
        assertEquals("Error de actualización", messageFor(2, 10001));
    }

    /** A launch action that opens no screen of the app (a web link) shows the project screen, and its state saves. */
    @Test
    public void aWebLinkAtLaunchFallsBackToTheProjectScreen() throws Exception
    {
        ActivityController<SKMainActivity> main = GuideFixture.openMain("https://www.example.com/");
        assertNotNull(main.get().getFragmentManager().findFragmentById(R.id.main_container));
        // The test passes if saving the state throws nothing.
        main.saveInstanceState(new Bundle());
    }

    /** What the menu shows for a download error as ProjectManager reports it. */
    private static String messageFor(int guideId, int error) throws Exception
    {
        // The bundle carries the guide id and the error code under the keys the resolver reads;
        // the entry is queued with type 1.
        Bundle bundle = new Bundle();
        bundle.putInt("guideId", guideId);
        bundle.putInt("errorType", error);
        ProjectManager.getInstance().getAnalytics().enqueue(1, bundle);
        GuideFixture.waitFor(() -> dialogTitle() != null, 2000);
        String title = dialogTitle();
        // The dialog is dismissed through its positive button so the resolver can move on to the
        // next queued message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));   // the queue waits 4 s between messages
        return title;
    }
}
