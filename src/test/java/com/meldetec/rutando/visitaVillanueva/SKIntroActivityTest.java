/*
 * One test walks through the intro a user sees at launch. It opens help from the controls, checks
 * the logo animation, turns the intro music off and on, confirming that the choice persists into a
 * new intro, and answers the close question. The content server runs for the whole class through
 * WithContentServer.
 */
package com.meldetec.rutando.visitaVillanueva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.config2.AppSettings;

/**
 * The intro a user gets at launch: logo animation, no frame over the
 * pictures, the controls (Help opens the help pages), the intro music, the close question.
 */
@RunWith(RobolectricTestRunner.class)
public class SKIntroActivityTest extends WithContentServer
{
    @Test
    public void introAnimatesLogoOffersHelpPlaysMusicAndAsksBeforeClosing() throws Exception
    {
        // openIntro returns only once the Enter/Help controls are visible, waiting up to 10 s.
        SKIntroActivity intro = GuideFixture.openIntro();
        View controls = intro.findViewById(R.id.viewEnter);
        // Once the controls show, neither the downloading frame nor the server-unavailable frame
        // may cover the intro.
        assertEquals(View.GONE, intro.findViewById(R.id.downloadingFrame).getVisibility());
        assertEquals(View.GONE, intro.findViewById(R.id.serverUnavailableFrame).getVisibility());

        ((ViewGroup) controls).getChildAt(1).performClick();                // Help
        // This takes the intent the Help click started; the help screen must open on page 0.
        Intent help = shadowOf(intro).getNextStartedActivity();
        assertEquals(SKHelpActivity.class.getName(), help.getComponent().getClassName());
        // A default of -1 means a missing extra fails the check.
        assertEquals(0, help.getIntExtra("com.meldetec.rutando.JGHelpActivity.default", -1));

        // view_01_icons = logo_1|logo_2|logo_3, each shown for plist logoDuration
        AnimationDrawable logo = (AnimationDrawable) ((ImageView) intro.findViewById(R.id.logo)).getDrawable();
        assertTrue(logo.isRunning());
        assertEquals(3, logo.getNumberOfFrames());
        assertEquals(R.drawable.logo_2, shadowOf(logo.getFrame(1)).getCreatedFromResId());
        assertEquals(10000, logo.getDuration(2));

        // the music plays from the start; the audio button stops it, and a new intro stays silent
        View audio = intro.findViewById(R.id.btnAudio);
        // The button's selected state reflects whether the music is on.
        assertTrue(audio.isSelected());
        audio.performClick();
        assertFalse(audio.isSelected());
        // With a default of true, only a stored false passes this check.
        assertFalse(AppSettings.getPreferences().getBoolean("audioIntroEnabled", true));
        // A second intro in the same app reads the saved preference, so it starts with the button
        // unselected.
        SKIntroActivity again = Robolectric.buildActivity(SKIntroActivity.class).setup().get();
        View audioAgain = again.findViewById(R.id.btnAudio);
        assertFalse(audioAgain.isSelected());
        audioAgain.performClick();
        assertTrue(audioAgain.isSelected());
        // With a default of false, only a stored true passes this check, so re-enabling the music
        // is saved as well.
        assertTrue(AppSettings.getPreferences().getBoolean("audioIntroEnabled", false));

        // Back asks main_alert_close_app; yes closes the intro
        intro.onBackPressed();
        // The latest dialog shown is the close question that Back raised.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(intro.getString(R.string.main_alert_close_app_title), shadowOf(dialog).getTitle().toString());
        // Back alone must not close the intro; it closes only after the positive answer.
        assertFalse(intro.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work the click posted to the main looper before checking that the intro is
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(intro.isFinishing());
    }
}
