package news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import app.gallery.ItemGalleryAdapter;
import app.news.BackgroundNews;

/**
 * The date window of news (Fondo inicio, fin, isGMT): loading a downloaded news database drops
 * the items that have ended, in UTC or in local time as isGMT says; an item shows from just after
 * its start up to its end.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentFlagsTest
{
    /**
     * This is captured when JUnit creates the instance, before the test changes the default zone.
     */
    private final TimeZone savedZone = TimeZone.getDefault();

    @After
    public void restoreZone()
    {
        // The default zone is JVM-wide. Restoring it keeps later tests from running at UTC+2.
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void endedNewsAreDroppedAndTheRestShowInTheirWindow()
    {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        // inicio and fin are seconds since the epoch. The asserts below multiply by 1000 to get
        // Date milliseconds.
        long now = System.currentTimeMillis() / 1000;
        // Columns are id, inicio, fin, isGMT, text. Row 2 ended a minute ago. Row 3 starts
        // tomorrow, so it is kept but not shown yet.
        writeNews(new Object[][]{
                {1, 0, now + 86400, 1, "abierta"},
                {2, 0, now - 60, 1, "terminada"},
                {3, now + 86400, now + 2 * 86400, 1, "proxima"},
                // local time: one hour after now in UTC is one hour ago at UTC+2
                {4, 0, now + 3600, 0, "terminada en hora local"}});

        ArrayList<?> news = new ContentFlags().getDisplayedNews();
        ArrayList<Object> ids = new ArrayList<>();
        for (Object item : news)
            ids.add(((BackgroundNews) item).getTarget());
        // Only membership is asserted, not load order, so the ids are sorted first.
        ids.sort(null);
        assertEquals(Arrays.asList(1, 3), ids);

        BackgroundNews open = byId(news, 1);
        // inicio 0 is the epoch, and a time exactly at the start is excluded. The window is
        // therefore (inicio, fin].
        assertFalse(open.isActiveAt(new Date(0)));                          // start excluded
        assertTrue(open.isActiveAt(new Date((now + 86400) * 1000)));        // end included
        assertFalse(open.isActiveAt(new Date((now + 86400) * 1000 + 1)));

        ItemGalleryAdapter adapter = new ItemGalleryAdapter(news, RuntimeEnvironment.getApplication());
        for (int i = 0; i < adapter.getCount(); i++)
            assertEquals(adapter.getItemId(i) == 1, adapter.isEnabled(i));   // the coming one waits
    }

    private static BackgroundNews byId(ArrayList<?> news, int id)
    {
        for (Object item : news)
            if (((BackgroundNews) item).getTarget().equals(id))
                return (BackgroundNews) item;
        throw new AssertionError("no news " + id);
    }

    /** The news database the server sent: <ext>/data/datosActualidad.db. */
    private static void writeNews(Object[][] rows)
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        // The file must land at the path the loader reads: <ext>/data/datosActualidad.db.
        File dir = new File(context.getExternalFilesDir(null), "data");
        dir.mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "datosActualidad.db"), null);
        db.execSQL("CREATE TABLE metadata(id TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("INSERT INTO metadata VALUES('version','0'),('timestamp','1790000000'),('languages','es-ES')");
        db.execSQL("CREATE TABLE Fondo(id_fondo INTEGER PRIMARY KEY, inicio REAL, fin REAL, isGMT INTEGER,"
                   + " textES TEXT, catES TEXT, prioridad INTEGER)");
        for (Object[] row : rows)
            db.execSQL("INSERT INTO Fondo VALUES(?, ?, ?, ?, ?, '', 0)", row);
        db.close();
    }
}
