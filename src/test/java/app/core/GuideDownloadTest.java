/*
 * Tests the guide download chain against the test server, and a merge that must refuse its input.
 * The first test installs guide 1 and checks the server's state record. It then reads the guide's
 * base file name and map id from the app database, and checks that the base file exists and the
 * map's tile database holds rows. The second test offers a plain text file as an update and
 * expects mergeFrom to return false.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldetec.rutando.visitaVillanueva.WithContentServer;
import com.meldetec.rutando.visitaVillanueva.GuideFixture;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.SendaItem;
import app.db.Cursor2;
import app.db.DatabaseManager;
import app.db.JGDatabase;

/** The guide download chain of ProjectManager's queue and what it leaves installed. */
@RunWith(RobolectricTestRunner.class)
public class GuideDownloadTest extends WithContentServer
{
    @Test
    public void queuedGuideIsDownloadedAndInstalled() throws Exception
    {
        SendaItem guide = GuideFixture.installGuide1(server);
        assertEquals(4, guide.getState());
        // The server's state record must contain these three downloads as one substring, that is,
        // in this order and adjacent.
        assertTrue(server.control("cmd", "state").contains("downloadedGuide,downloadedPurchasesGuide,downloadedExtraGuide"));
        DatabaseManager dm = DatabaseManager.getInstance();
        JGDatabase app = dm.getDatabase(0);
        assertTrue(app.open());
        // Base names the guide's own file, and map is the id of its tile database; both locate the
        // installed files checked below.
        Cursor2 row = app.rawQuery("SELECT base, map FROM guias WHERE id_guia = 1");
        assertTrue(row.moveToFirst());
        String base = row.getString(0);
        int map = row.getInt(1);
        // Cursor and database are closed before the tile database is opened.
        row.close();
        app.close();
        assertTrue(new File(dm.getTypeDirectory(7, 0), base).isFile());
        // The tile database is opened from the item directory for the map id read above, not from
        // a fixed path.
        JGDatabase tiles = dm.openDatabase(8, dm.getItemDirectory(8, map));
        assertTrue(tiles.open());
        Cursor2 count = tiles.rawQuery("SELECT COUNT(*) FROM tiles");
        assertTrue(count.moveToFirst());
        assertTrue(count.getInt(0) > 0);
        count.close();
        tiles.close();
    }

    @Test
    public void anUpdateThatIsNoDatabaseIsNotMerged() throws Exception
    {
        File update = File.createTempFile("update", ".tmp");
        Files.write(update.toPath(), "not a database".getBytes());
        // mergeFrom must report failure with false rather than throw when the source is not a
        // database.
        assertFalse(DatabaseManager.getInstance().getDatabase(0).mergeFrom(new JGDatabase(update), true, null, null, false, false));
    }
}
