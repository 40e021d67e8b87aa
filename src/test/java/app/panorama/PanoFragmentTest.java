package app.panorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meldetec.library.extensions.augmentedreality.GLThreadStandIn;
import com.meldetec.library.extensions.augmentedreality.JGARView;
import com.meldetec.rutando.visitaVillanueva.WithContentServer;
import com.meldetec.rutando.visitaVillanueva.GuideFixture;
import com.meldetec.rutando.visitaVillanueva.R;
import com.meldetec.rutando.visitaVillanueva.SKMainActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.cards.PoiCard;
import app.config2.MainActivity;

/**
 * The panorama screen of POI 'mirador' (a PanoScreen card with two panoramas) in guide 1, installed
 * from the stand-in. The renderer draws its frames through GLThreadStandIn.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { GLThreadStandIn.class, GLThreadStandIn.Uploads.class })
public class PanoFragmentTest extends WithContentServer
{
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private MainActivity activity;
    private JGARView arView;

    @Before
    public void openMiradorCard() throws Exception
    {
        GuideFixture.installGuide1(server);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));   // longer than the test: frames can run the clock seconds ahead
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Uploads are cleared so that faces() starts with panorama 1. Its six faces are indexes
        // 0-5, and panorama 2's are 6-11.
        GLThreadStandIn.Uploads.reset();
        activity = Robolectric.buildActivity(SKMainActivity.class).setup().get();
        // What the guide map does when the POI's minicard is tapped (BaseGuideFragment.openPoiContent).
        activity.saveRecord("mirador", PoiCard.getCardTypeById("mirador", 1), 1, 0, 0, "", null, null);
        // The AR view only exists once the card's fragment is in place.
        assertTrue(GuideFixture.waitFor(() -> activity.findViewById(R.id.arView) != null, 5000));
        arView = activity.findViewById(R.id.arView);
    }

    @Test
    public void panoramaOfAPoiCard() throws Exception
    {
        frames(500);
        assertEquals("Vista de Villanueva", text(R.id.bannerSubTitle));
        // Cube faces front, right, back, left, top, bottom: pano_levels of panorama 1.
        assertEquals(List.of("10", "11", "13", "12", "14", "15"), faces());

        click(R.id.btnShowItemList);
        ListView list = activity.findViewById(R.id.listView);
        assertEquals("Iglesia", ((TextView) list.getChildAt(0).findViewById(R.id.descripTitle)).getText());

        list.getChildAt(0).performClick();
        frames(1000);
        View minicard = activity.findViewById(R.id.minicardView);
        assertEquals(View.VISIBLE, minicard.getVisibility());
        assertEquals("Iglesia", text(R.id.descripTitle));
        // The first player created is the name of the POI selected from the list.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Centred: the church lies south-west of the lookout.
        assertEquals(Math.atan2(-678079 + 677800, 4870284 - 4870500), arView.getHorizontalOrientation(), 1e-3);

        // Taps down the middle of the view, where the centred church stands, until one selects it
        // again (its name plays again); a second tap on it opens its card.
        float x = arView.getWidth() / 2f, y = 0;
        // Taps step 5 px down the centre line. They stop at the first tap that creates a second
        // player, or at the bottom edge. y keeps the position of the selecting tap.
        while (players.size() < 2 && y < arView.getHeight())
            tapView(x, y += 5);
        // If no tap selected the church, get(1) throws.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());

        click(R.id.btnAudio);
        // Switching audio off releases the playing name, so its state is END.
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        assertFalse(activity.findViewById(R.id.btnAudio).isSelected());

        // A second tap at the same point, on the already selected POI, opens its card.
        tapView(x, y);
        assertTrue(GuideFixture.waitFor(() -> activity.getFragmentManager().findFragmentByTag("CardFragment") != null, 5000));
    }

    @Test
    public void nextAndPreviousPanoramas() throws Exception
    {
        frames(500);
        assertEquals("1 / 2", text(R.id.progressText));
        assertFalse(activity.findViewById(R.id.btnPrevious).isEnabled());

        click(R.id.btnNext);
        frames(1000);
        assertEquals("Vista de la plaza", text(R.id.bannerSubTitle));
        assertEquals("2 / 2", text(R.id.progressText));
        assertFalse(activity.findViewById(R.id.btnNext).isEnabled());
        assertTrue(activity.findViewById(R.id.btnPrevious).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingFrame).getVisibility());
        // Panorama 2's faces follow panorama 1's six uploads. The file order is again front,
        // right, back, left, top, bottom.
        assertEquals(List.of("16", "17", "19", "18", "20", "21"), faces().subList(6, 12));
        // Panorama 2 (type 1) lists every POI of the guide, farthest first.
        assertEquals(List.of("Mirador", "Iglesia"), listed());

        click(R.id.btnPrevious);
        frames(1000);
        assertEquals("Vista de Villanueva", text(R.id.bannerSubTitle));
        assertEquals("1 / 2", text(R.id.progressText));
        // Panorama 1 (type 0) lists the POIs it names.
        assertEquals(List.of("Iglesia"), listed());
    }

    /** Frames drawn every 50 ms for ms milliseconds of the main looper. */
    private void frames(long ms) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        GuideFixture.waitFor(() -> {
            // Each poll draws one frame on the test thread at the view's own size.
            GLThreadStandIn.drawFrame(arView, arView.getWidth(), arView.getHeight());
            return System.currentTimeMillis() > end;
        }, ms + 1000);
    }

    /** Resource ids of the image files uploaded to GL so far (the cube faces, not the icon atlas). */
    private static List<String> faces()
    {
        List<String> names = new ArrayList<>();
        for (String bitmap : GLThreadStandIn.Uploads.bitmaps)
        {
            String name = new File(bitmap).getName();
            // Only bitmaps read from a file named by digits alone are counted, which leaves the
            // icon atlas out.
            if (bitmap.startsWith("Bitmap for file:") && name.matches("\\d+"))
                names.add(name);
        }
        return names;
    }

    private List<String> listed()
    {
        ItemAdapter adapter = (ItemAdapter) ((ListView) activity.findViewById(R.id.listView)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((app.data.Poi) adapter.getItem(i).getTag()).getFichaDescription());
        return names;
    }

    private void tapView(float x, float y)
    {
        long t = SystemClock.uptimeMillis();
        arView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        arView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));   // past the double-tap wait
    }

    private void click(int id) throws InterruptedException
    {
        activity.findViewById(id).performClick();
        // The condition is never true, so this is a fixed 300 ms wait for the click to take
        // effect.
        GuideFixture.waitFor(() -> false, 300);
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
