/*
 * Robolectric tests of the guide menu, run under MenuApp. MenuApp copies the bundled project
 * database into the app's data directory and adds a second area and guide before the app starts.
 * The first test walks the areas, guide rows, links and links gallery, then taps an area and a
 * link. The others check three things: a guide at state 0 shows the locked icon and refuses to
 * download; a guide's thumbnail loads after retainLevels; and a tap sent through the window
 * reaches a gallery picture's link. Rows are read through title, which needs the view holder
 * already bound, so tests that read rows wait for position 0 first.
 */
package app.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.visitaVillanueva.WithContentServer;
import com.meldetec.rutando.visitaVillanueva.GuideFixture;
import com.meldetec.rutando.visitaVillanueva.TestMainApp;
import com.meldetec.rutando.visitaVillanueva.R;
import com.meldetec.rutando.visitaVillanueva.SKMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.action.PendingAction;
import app.core.ProjectManager;
import app.data.SendaItem;
import app.model.LevelListenerAdapter;

/** The guide menu (areas, guide rows, links of mainLinkGroup, links gallery of mainLink). */
@RunWith(RobolectricTestRunner.class)
@Config(application = GuideMenuTest.MenuApp.class)
public class GuideMenuTest extends WithContentServer
{
    /**
     * The app with project data that has what the menu shows beyond the bundled data: a second
     * area with a second guide (Ribera, which the content server does not offer).
     */
    public static class MenuApp extends TestMainApp
    {
        /**
         * Order matters. The temp table must exist before it is updated, and the copy gets id 2
         * and its Ribera texts before it goes back into Senda, so it never clashes with guide 1's
         * row. The temp table exists only on the connection that seed opens. The Program_Area and
         * Area_Senda rows link the new area and guide into the data.
         */
        static final String[] SEED = {
            "INSERT INTO Area VALUES(2, 'centro', 'Centro', 'Centro', 'Centro', 0, 0, 0)",
            "INSERT INTO Program_Area VALUES(1, 2, 2)",
            "CREATE TEMP TABLE guide2 AS SELECT * FROM Senda WHERE id_senda = 1",
            "UPDATE guide2 SET id_senda = 2, textES = 'Ribera', titleES = 'Ribera', areaTextES = 'Centro'",
            "INSERT INTO Senda SELECT * FROM guide2",
            "INSERT INTO Area_Senda VALUES(2, 2, 1)",
        };

        /** Puts the bundled database in place before the app's first start, with the rows added. */
        protected void seed(String asset, String... sql) throws Exception
        {
            // The copy goes to data/<asset> under the app's data directory. FileOutputStream
            // truncates any file already there, so each start begins from the bundled asset plus
            // the seed rows.
            File db = new File(getApplicationInfo().dataDir, "data/" + asset);
            // The data subdirectory may be missing on a fresh app, and the output stream cannot
            // create a file without it.
            db.getParentFile().mkdirs();
            try (InputStream in = getAssets().open(asset); FileOutputStream out = new FileOutputStream(db))
            {
                // transferTo copies the whole asset. Both streams are closed when the try block
                // ends, so the file is complete before SQLite opens it.
                in.transferTo(out);
            }
            SQLiteDatabase data = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            // Statements run in array order. The first one that fails throws out of seed, skipping
            // the rest and the close.
            for (String statement : sql)
                data.execSQL(statement);
            data.close();
        }

        @Override
        public void onCreate()
        {
            try
            {
                // Seeding before super.onCreate means the app's own start already sees the added
                // area and guide.
                seed("datosProyectos.db", SEED);
                super.onCreate();
            }
            catch (Exception e)
            {
                // onCreate cannot throw checked exceptions, so a failure in seed is rethrown
                // unchecked and surfaces as a failed start rather than being ignored.
                throw new RuntimeException(e);
            }
        }
    }

    private static String title(RecyclerView list, int position)
    {
        // findViewHolderForAdapterPosition returns null for a position that is not bound, and the
        // next line would then throw. Callers wait for the row first.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return ((TextView) holder.itemView.findViewById(R.id.titleLabel)).getText().toString();
    }

    @Test
    public void menuShowsAreasGuidesAndLinksAndFollowsTaps() throws Exception
    {
        SKMainActivity activity = GuideFixture.enterFromIntro();
        RecyclerView areas = activity.findViewById(R.id.guidePackageList);
        RecyclerView rows = activity.findViewById(R.id.guideList);
        GuideFixture.waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null, 2000);

        // Two areas: the one in the bundled data and the seeded Centro.
        assertEquals(2, areas.getAdapter().getItemCount());
        assertEquals("Villanueva", title(areas, 0));
        assertEquals("Centro", title(areas, 1));
        // the guides of the first area, then the links of mainLinkGroup
        assertEquals(3, rows.getAdapter().getItemCount());
        View guideRow = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Villanueva", title(rows, 0));
        assertEquals(View.VISIBLE, guideRow.findViewById(R.id.thumbImage).getVisibility());
        assertEquals(View.VISIBLE, guideRow.findViewById(R.id.statusImage).getVisibility());
        assertEquals("Oficina de turismo", title(rows, 1));
        assertEquals("Ayuntamiento", title(rows, 2));
        // the links gallery of mainLink with one indicator per link
        JGGalleryView gallery = activity.findViewById(R.id.linksGallery);
        ViewGroup indicator = activity.findViewById(R.id.imageIndicator);
        assertEquals(2, gallery.getAdapter().getCount());
        assertEquals(2, indicator.getChildCount());
        assertTrue(indicator.getChildAt(0).isSelected());

        // tapping an area reloads the rows with its guides
        areas.findViewHolderForAdapterPosition(1).itemView.performClick();
        // After the area tap, position 0 may still hold the old guide for a while. So the wait
        // looks for Ribera's title, not just for a bound holder.
        assertTrue(GuideFixture.waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null
                                               && "Ribera".equals(title(rows, 0)), 3000));
        // Still three rows after the switch: Ribera plus the same two links.
        assertEquals(3, rows.getAdapter().getItemCount());

        // tapping a link runs its action (here: dial the number)
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        // getNextStartedActivity returns the intent that the link's action started. It is null if
        // nothing was started, which would fail on the next line.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:925000000", dial.getDataString());

    }

    @Test
    public void aGuideWithoutSubscriptionIsNotDownloadable() throws Exception
    {
        SKMainActivity activity = GuideFixture.openMenu();
        RecyclerView rows = activity.findViewById(R.id.guideList);
        GuideFixture.waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null, 2000);
        SendaItem guide = ProjectManager.getInstance().getDataStore().loadGuide(1);
        // Nothing was granted in this test, and the guide loads at state 0.
        assertEquals(0, guide.getState());

        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        // getCreatedFromResId gives the resource the shown drawable was built from, so this checks
        // for the locked icon itself.
        assertEquals(R.drawable.icn_status_locked,
                     shadowOf(((ImageView) row.findViewById(R.id.statusImage)).getDrawable()).getCreatedFromResId());

        row.performClick();
        assertEquals("Villanueva todavía no se puede descargar.", ShadowToast.getTextOfLatestToast());
        GuideFixture.waitFor(() -> false, 500);
        // After a 500 ms pause, the guide still has no download task attached.
        assertNull(guide.getDownloadTask());
    }

    @Test
    public void aGuidesThumbnailLoadsInTheBackgroundForItsRow() throws Exception
    {
        SendaItem guide = ProjectManager.getInstance().getDataStore().loadGuide(1);
        // A one-element array, so the anonymous listener can set the flag that the wait below
        // reads.
        boolean[] told = {false};
        guide.retainLevels(2, new LevelListenerAdapter()     // as a guide row asks for its thumbnail
        {
            @Override
            public void onRelease(Object target, int level)
            {
                // |= keeps the flag set once any release reports level 1; releases at other levels
                // leave it as it was.
                told[0] |= level == 1;
            }
        });
        assertTrue(GuideFixture.waitFor(() -> told[0], 5000));
        // Once level 1 has been reported, the thumbnail must be present on the guide.
        assertNotNull(guide.getThumbnail());
    }

    @Test
    public void aTapOnALinksGalleryPictureRunsItsLink() throws Exception
    {
        SKMainActivity activity = GuideFixture.openMenu();
        JGGalleryView gallery = activity.findViewById(R.id.linksGallery);
        // The gallery can have children before their pictures load, so the wait also needs a
        // drawable on the first child.
        assertTrue(GuideFixture.waitFor(() -> gallery.getChildCount() > 0
                && ((ImageView) gallery.getChildAt(0)).getDrawable() != null, 5000));

        // a finger on the middle of the gallery, as the window hands it down
        int[] at = new int[2];
        // The decor view reads window coordinates, so the gallery's position in the window is
        // added to half of its width and height.
        gallery.getLocationInWindow(at);
        float x = at[0] + gallery.getWidth() / 2f, y = at[1] + gallery.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        // A press and a release at the same point, 50 ms apart, make a tap and not a fling.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        // Running the main looper's pending messages lets any posted handling of the tap finish
        // before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals("tel:925000001", dial.getDataString());        // Fiestas, the first link of mainLink
    }
}
