package app.config2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldetec.rutando.visitaVillanueva.GuideFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.action.PendingAction;
import app.config2.MainActivity.BackStackEntry;
import app.core.ProjectManager;
import app.guide.GuideMenuTest;

/**
 * The screen an action opens on the main screen (BackStackEntry.fromAction; entry types 1 menu,
 * 5 map, 6 card): showGuide the guide's map, or its card when the installed guide's openType is 1;
 * showProgram the guide menu; links and phones no screen of their own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackStackEntryTest.InstalledGuidesApp.class)
public class BackStackEntryTest
{
    /** The menu's seeded project (guides 1 and 2), both installed: 1 opens on its map, 2 on card iglesia. */
    public static class InstalledGuidesApp extends GuideMenuTest.MenuApp
    {
        @Override
        public void onCreate()
        {
            try
            {
                // Seeding runs before super.onCreate, so the guides are already in the database
                // when the application starts loading.
                seed("datosAplicacion.db",
                     "INSERT INTO guias(id_guia, map, dataVersion, removable, base, openType) VALUES(1, -1, 1, 1, '1.db', 0)",
                     "INSERT INTO guias(id_guia, map, dataVersion, removable, base, card, cardType, openType)"
                     + " VALUES(2, -1, 1, 1, '2.db', 'iglesia', 0, 1)");
            }
            catch (Exception e)
            {
                // onCreate cannot throw checked exceptions, so the failure is rethrown unchecked.
                throw new RuntimeException(e);
            }
            super.onCreate();
        }
    }

    @Test
    public void actionsOpenTheirScreens() throws Exception
    {
        // the project data loads in the background at start
        assertTrue(GuideFixture.waitFor(() -> ProjectManager.getInstance().getDataStore().getRouteCount() == 2, 10000));
        BackStackEntry map = BackStackEntry.fromAction(new PendingAction("showGuide://1"));
        assertEquals(5, map.getType());
        assertEquals(1, map.getGuideId());

        BackStackEntry card = BackStackEntry.fromAction(new PendingAction("showGuide://2"));
        assertEquals(6, card.getType());
        assertEquals(2, card.getGuideId());
        assertEquals("iglesia", card.getCardName());

        BackStackEntry menu = BackStackEntry.fromAction(new PendingAction("showProgram://1"));
        assertEquals(1, menu.getType());
        assertEquals(1, menu.getItemId());

        // A web link and a phone number open no screen on the main screen, so there is no entry.
        assertNull(BackStackEntry.fromAction(new PendingAction("https://www.example.com/")));
        assertNull(BackStackEntry.fromAction(new PendingAction("tel:912345678")));
    }
}
