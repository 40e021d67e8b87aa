/*
 * Checks, through ShadowMediaPlayer's states, that the intro music, the map's POI name audio and a
 * card's audio player start, and that each is released when its screen goes. The players, and the
 * card's audio file, are read from private fields with ReflectionHelpers, so renaming introPlayer,
 * audioPlayer, audioFile or mediaPlayer breaks these tests. The last test installs a media info
 * provider with a preparation delay, so a play press can arrive while the player is still
 * preparing.
 */
package app.content;

import static com.meldetec.rutando.visitaVillanueva.GuideFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.media.MediaPlayer;
import android.view.View;

import com.meldetec.rutando.visitaVillanueva.WithContentServer;
import com.meldetec.rutando.visitaVillanueva.GuideFixture;
import com.meldetec.rutando.visitaVillanueva.R;
import com.meldetec.rutando.visitaVillanueva.SKIntroActivity;
import com.meldetec.rutando.visitaVillanueva.SKMainActivity;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;


/**
 * The intro music, a POI's name on the map and a card's audio player play the app's or the guide's
 * audio files, and stop when their screen goes. (The players are the screens' own fields.)
 */
@RunWith(RobolectricTestRunner.class)
public class AudioResourceTest extends WithContentServer
{
    /**
     * Runs before each test, so every test starts with guide 1 installed from the server.
     */
    @Before
    public void installGuide() throws Exception
    {
        GuideFixture.installGuide1(server);     // before anything idles the main looper
    }

    private static boolean playing(MediaPlayer player)
    {
        // A null player counts as not playing, so waitFor can poll a field that is not set yet.
        return player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
    }

    private static boolean released(MediaPlayer player)
    {
        // END is the state a player reaches after release(). Unlike playing, this helper expects a
        // non-null player.
        return shadowOf(player).getState() == ShadowMediaPlayer.State.END;
    }

    @Test
    public void introMusicStopsWhenTheIntroGoes() throws Exception
    {
        ActivityController<SKIntroActivity> intro = Robolectric.buildActivity(SKIntroActivity.class).setup();
        MediaPlayer music = ReflectionHelpers.getField(intro.get(), "introPlayer");
        assertTrue(playing(music));                 // raw/intro
        // Pausing then stopping is what happens when the intro leaves the screen; the player read
        // before must end up released.
        intro.pause().stop();
        assertTrue(released(music));
        intro.start().resume();
        // The field is read again because the old player is now in END and cannot play. A playing
        // player here must be a new one made on the way back.
        assertTrue(playing(ReflectionHelpers.getField(intro.get(), "introPlayer")));
    }

    @Test
    public void poiNameAudioPlaysOnTheMapUntilItsCardOpens() throws Exception
    {
        // Naming the POI in the link selects it on the map, which shows its minicard and plays its
        // name.
        Activity main = GuideFixture.openMain("showGuide://1?poi=iglesia").get();
        Fragment map = main.getFragmentManager().findFragmentByTag("GuideFragment");
        assertTrue(waitFor(() -> playing(ReflectionHelpers.getField(map, "audioPlayer")), 10000));
        // The player is kept after it has started, so the same instance can be checked once the
        // card replaces the map.
        MediaPlayer name = ReflectionHelpers.getField(map, "audioPlayer");
        // Clicking the minicard opens the POI's card, and opening the card must release the name
        // player.
        main.findViewById(R.id.minicardView).performClick();
        assertTrue(waitFor(() -> main.getFragmentManager().findFragmentByTag("CardFragment") != null, 5000));
        assertTrue(released(name));
    }

    @Test
    public void cardAudioPlayerPlaysTheGuidesFileAndStopsWhenTheCardGoes() throws Exception
    {
        ActivityController<SKMainActivity> main = GuideFixture.openMain("showCard://ermita?guide=1&type=2");
        assertTrue(waitFor(() -> main.get().getFragmentManager().findFragmentByTag("Card2Fragment") != null, 5000));
        View card = main.get().getFragmentManager().findFragmentByTag("Card2Fragment").getView();
        View audio = card.findViewById(R.id.audioPlayer);
        // The file is checked by its content rather than by its path.
        File file = ReflectionHelpers.getField(audio, "audioFile");
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(file))
        {
            assertEquals(4, in.read(head));
        }
        // The first four bytes must spell RIFF, the tag RIFF container files such as WAV begin
        // with.
        assertEquals("RIFF", new String(head, "US-ASCII"));  // the guide's resource 22, a file of its own
        assertEquals(View.VISIBLE, audio.getVisibility());
        assertTrue(waitFor(() -> playing(ReflectionHelpers.getField(audio, "mediaPlayer")), 5000)); // audio on: it starts
        MediaPlayer player = ReflectionHelpers.getField(audio, "mediaPlayer");
        View play = card.findViewById(R.id.btnPlayPause);
        // Each click toggles the same player: the first pauses it, the second starts it again.
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        play.performClick();
        assertTrue(playing(player));

        // Stopping the activity must release the player and also clear the field, so no released
        // player is reused.
        main.pause().stop();
        assertTrue(released(player));
        assertNull(ReflectionHelpers.getField(audio, "mediaPlayer"));
    }

    @Test
    public void playPressedWhileTheCardAudioIsStillLoadingStartsItOnceLoaded() throws Exception
    {
        // Play tapped while the card's audio is still being prepared: once it is ready it plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 2000));
        // The provider set above gives every source a 10000 ms duration and a 2000 ms preparation
        // delay, so the card's player stays in PREPARING for 2 s of simulated time.
        ActivityController<SKMainActivity> main = GuideFixture.openMain("showCard://ermita?guide=1&type=2");
        assertTrue(waitFor(() -> main.get().getFragmentManager().findFragmentByTag("Card2Fragment") != null, 5000));
        View card = main.get().getFragmentManager().findFragmentByTag("Card2Fragment").getView();
        MediaPlayer player = ReflectionHelpers.getField(card.findViewById(R.id.audioPlayer), "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(player).getState());
        View play = card.findViewById(R.id.btnPlayPause);
        play.performClick();
        // The button shows as selected at once, before the player is ready.
        assertTrue(play.isSelected());
        // Once preparation ends, the player starts without a second click.
        assertTrue(waitFor(() -> playing(player), 5000));
    }
}
