package com.meldetec.library.extensions.map;

import com.meldetec.library.extensions.augmentedreality.GLThreadStandIn;
import com.meldetec.rutando.visitaVillanueva.GuideFixture;

/**
 * Draws frames of a JGMapView's renderer as its GL thread would (GLThreadStandIn), letting the
 * tile worker and the main looper run in between; GLThreadStandIn.Uploads keeps what it hands
 * OpenGL. Use with @Config(shadows = {GLThreadStandIn.class, GLThreadStandIn.Uploads.class}).
 */
public final class MapFrames
{
    private MapFrames()
    {
    }

    /** Draws the given number of frames of the view's renderer, 100 ms apart. */
    public static void draw(JGMapView view, int frames) throws InterruptedException
    {
        for (int i = 0; i < frames; i++)
        {
            // Placed in JGMapView's package so it can read glView and renderer.
            GLThreadStandIn.drawFrame(view.glView, view.getWidth(), view.getHeight());
            long next = System.currentTimeMillis() + 100;
            // Waits in real time so the tile worker's thread can progress between frames. waitFor
            // also lets the main looper run.
            GuideFixture.waitFor(() -> System.currentTimeMillis() >= next, 1000);
        }
    }

    public static MapRenderer rendererOf(JGMapView view)
    {
        return view.renderer;
    }
}
