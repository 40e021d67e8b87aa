/*
 * Starts the intro as a launch would, with a content server process running. It runs the main
 * looper in real time for a set number of seconds, then prints the visible view tree and renders
 * the window into target/screenshot.png. The qualifiers fix a landscape xxhdpi screen, and native
 * graphics mode makes drawing produce real pixels.
 */
package com.meldetec.rutando.visitaVillanueva;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a launcher would (MainApp, then SKIntroActivity) against the content server
 * stand-in, prints what the screen shows and writes target/screenshot.png. Run by LaunchMain;
 * its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w891dp-h411dp-land-xxhdpi")
public class AppLauncher
{
    @Test
    public void launch() throws Exception
    {
        // try-with-resources stops the server process even if building or drawing the activity
        // throws.
        try (ContentServer server = new ContentServer())
        {
            Activity activity = Robolectric.buildActivity(SKIntroActivity.class).setup().get();
            // The property launch.seconds, default 4, gives 4 × 10 = 40 steps of 100 ms each.
            int seconds = Integer.getInteger("launch.seconds", 4);
            for (int i = 0; i < seconds * 10; i++)
            {
                Thread.sleep(100);      // the server calls run on real background threads
                // Advances the paused main looper's clock by the same 100 ms, so tasks posted with
                // delays become due at about wall-clock pace.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // The decor view is the window's root, so the dump and the picture cover the whole
            // screen.
            View root = activity.getWindow().getDecorView();
            print(root, "");
            // Uses the root's laid-out size; a root never measured would give a zero size and
            // createBitmap would throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory; mkdirs does nothing if the folder
            // already exists.
            new File("target").mkdirs();
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png"))
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/screenshot.png");
        }
    }

    private static void print(View view, String indent)
    {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        Rect r = new Rect();
        // The rectangle is in screen coordinates and clipped to the part actually visible.
        view.getGlobalVisibleRect(r);
        String id = "";
        try
        {
            // Views without an id (NO_ID is -1) print no name.
            id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        }
        catch (RuntimeException e)
        {
            // an id made at run time names no resource
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text
                           + " " + r.toShortString());
        // Depth-first, adding two spaces of indent per level, so the printed order follows child
        // order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
