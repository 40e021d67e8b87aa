package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.meldetec.rutando.visitaVillanueva.AppProcessRunner;
import com.meldetec.rutando.visitaVillanueva.WithContentServer;
import com.meldetec.rutando.visitaVillanueva.GuideFixture;
import com.meldetec.rutando.visitaVillanueva.SKIntroActivity;

import app.config2.AppSettings;
import app.db.Cursor2;
import app.db.DatabaseManager;
import app.db.JGDatabase;

/**
 * What ProjectManager exchanges with the content server at the app's start (install
 * id, guest login, server check with the usage log, data and news updates). Each test is a new
 * process with a server of its own.
 */
@RunWith(AppProcessRunner.class)
public class ServerSyncTest extends WithContentServer
{
    @Test
    public void startFetchesAndInstallsPublishedDataAndNews() throws Exception
    {
        // Version 1700000500 is newer than the installed data's 1700000000 (asserted below), so
        // the start has to download it.
        server.control("cmd", "publishData", "version", "1700000500");
        server.control("cmd", "publishNews", "timestamp", "1700000600");
        GuideFixture.setUpDevice();     // news live in external storage
        ActivityController<SKIntroActivity> intro = Robolectric.buildActivity(SKIntroActivity.class).setup();
        ProjectManager pm = ProjectManager.getInstance();

        // The server gives the news timestamp in seconds and the app keeps milliseconds:
        // 1700000600 becomes 1700000600000. On a timeout, the message is the server's state.
        assertTrue(server.control("cmd", "state"),
                   GuideFixture.waitFor(() -> pm.getNewsData().getTimestamp() == 1700000600000L, 15000));
        assertEquals("1700000600", DatabaseManager.getInstance().getDatabase(5).getMetadata().getString("timestamp"));
        // One contiguous run, in the order the server received the calls, so a reordered or extra
        // call fails.
        assertTrue(state().contains("calls=getApp,loginUser,checkServerData,updateInfoData,downloadData,"
                                    + "updateInfoNews,downloadNews,downloadOkNews"));
        // the project data waits, staged, until the intro comes back to the front
        assertEquals(1700000000, pm.getDataStore().getTimestamp());
        // Only bringing the intro back to the front installs the staged data; without this the
        // timestamp stays at 1700000000.
        intro.pause().resume();
        assertTrue(GuideFixture.waitFor(() -> pm.getDataStore().getTimestamp() == 1700000500, 10000));
    }

    @Test
    public void usageLogIsUploadedWithTheCheckAndThenDeleted() throws Exception
    {
        Robolectric.buildActivity(SKIntroActivity.class).setup();

        assertTrue(GuideFixture.waitFor(() -> state().contains("calls=getApp,loginUser,checkServerData"), 10000));
        // The rows are deleted only after the check that carried them succeeds, so an empty log
        // means the upload went through.
        assertTrue(GuideFixture.waitFor(() -> logRows() == 0, 5000));
        // MainApp's start row (type 0) and the intro's session rows reached the server
        assertTrue(state(), state().matches("(?s).*logs=[1-9].*"));
    }

    @Test
    public void usageLogIsKeptWhenTheServerRefusesTheCheck() throws Exception
    {
        server.control("cmd", "fail", "tipo", "checkServerData", "cod", "1");

        assertTrue(GuideFixture.waitFor(() -> state().contains("checkServerData"), 10000));
        // Two seconds of main-looper time, to show that a refused check leaves the rows and
        // nothing retries at once.
        idle(Duration.ofSeconds(2));
        assertTrue(logRows() > 0);
        assertTrue(state().contains("logs=0"));

        // the check is sent again after the cache timeout, with the same rows
        idle(Duration.ofMillis(AppSettings.cacheTimeout));
        assertTrue(GuideFixture.waitFor(() -> state().contains("checkServerData,checkServerData"), 5000));
        assertTrue(GuideFixture.waitFor(() -> logRows() == 0, 5000));
        assertTrue(state().matches("(?s).*logs=[1-9].*"));
    }

    @Test
    public void installIdIsKeptAcrossARestart() throws Exception
    {
        assertTrue(GuideFixture.waitFor(() -> state().contains("checkServerData"), 10000));
        assertEquals("1001", appMetadata("idInstall"));

        AppProcessRunner.restartApp();
        // The recorded calls run on across the restart: the first start's calls, then the second
        // start's.
        assertTrue(GuideFixture.waitFor(() -> state().contains("checkServerData,getApp,loginUser,checkServerData"),
                                        10000));
        // the server was asked with the saved id: still one install, and the user logged in by id and code
        assertTrue(state().contains("installs=1"));
        // The saved id survived and no new install was registered.
        assertEquals("1001", appMetadata("idInstall"));
    }

    private static void idle(Duration time) throws InterruptedException
    {
        // Each sleep lets other threads post to the main looper. idleFor runs the tasks due within
        // the given time, and the final idle runs what was posted meanwhile.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(time);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int logRows()
    {
        JGDatabase log = DatabaseManager.getInstance().getDatabase(3);
        // Holds the database object's lock from open to close, so the count runs on a connection
        // this method opens and closes itself.
        synchronized (log)
        {
            log.open();
            Cursor2 cursor = log.rawQuery("SELECT count(*) FROM log");
            cursor.moveToNext();
            int rows = cursor.getInt(0);
            cursor.close();
            log.close();
            return rows;
        }
    }

    private static String appMetadata(String key)
    {
        JGDatabase app = DatabaseManager.getInstance().getDatabase(0);
        app.open();
        String value = app.getMetadata().getString(key);
        app.close();
        return value;
    }
}
