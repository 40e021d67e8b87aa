package com.meldetec.library.extensions.map;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import com.meldetec.library.extensions.augmentedreality.GLThreadStandIn;
import com.meldetec.rutando.visitaVillanueva.GuideFixture;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Draws frames of a JGMapView's renderer as its GL thread would (GLThreadStandIn), letting the
 * tile worker and the main looper run in between, and keeps the bitmaps the renderer hands
 * OpenGL with the app classes that handed them (Textures). Use with @Config(shadows =
 * {GLThreadStandIn.class, MapFrames.Textures.class}).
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
            GLThreadStandIn.drawFrame(view.glView, view.getWidth(), view.getHeight());
            long next = System.currentTimeMillis() + 100;
            GuideFixture.waitFor(() -> System.currentTimeMillis() >= next, 1000);
        }
    }

    public static MapRenderer rendererOf(JGMapView view)
    {
        return view.renderer;
    }

    /** GLUtils.texImage2D: keeps a copy of each bitmap uploaded as a texture. */
    @Implements(GLUtils.class)
    public static class Textures
    {
        private static final List<Bitmap> bitmaps = new ArrayList<>();
        private static final List<String> callers = new ArrayList<>();

        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border)
        {
            StringBuilder stack = new StringBuilder();
            for (StackTraceElement e : new Throwable().getStackTrace())
                stack.append(' ').append(e.getClassName().substring(e.getClassName().lastIndexOf('.') + 1)).append(' ');
            bitmaps.add(bitmap.copy(Bitmap.Config.ARGB_8888, false));
            callers.add(stack.toString());
        }

        /** Forgets the uploads so far (they are kept across the tests of a class). */
        public static void reset()
        {
            bitmaps.clear();
            callers.clear();
        }

        /** The bitmaps uploaded while a method of the named class (simple name) ran. */
        public static List<Bitmap> from(String className)
        {
            List<Bitmap> found = new ArrayList<>();
            for (int i = 0; i < bitmaps.size(); i++)
                if (callers.get(i).contains(" " + className + " "))
                    found.add(bitmaps.get(i));
            return found;
        }
    }
}
