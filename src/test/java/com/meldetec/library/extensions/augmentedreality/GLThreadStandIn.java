package com.meldetec.library.extensions.augmentedreality;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmap;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Stands in for GLSurfaceView's GL thread, which gets no surface under Robolectric: it keeps the
 * renderer and the queued events, and drawFrame makes the renderer's calls the GL thread makes
 * (surface created and sized once, queued events, one frame). GLES calls do nothing here, so the
 * renderer runs its own code up to what it hands OpenGL; Uploads records the bitmaps it hands
 * (panorama faces, labels). Use with @Config(shadows = {GLThreadStandIn.class,
 * GLThreadStandIn.Uploads.class}).
 */
@Implements(GLSurfaceView.class)
public class GLThreadStandIn extends ShadowGLSurfaceView
{
    /**
     * Stays null until setRenderer; drawFrame needs it set.
     */
    private GLSurfaceView.Renderer renderer;
    private final List<Runnable> events = new ArrayList<>();
    /**
     * Stays true after the first frame, so later frames never re-create or resize the surface.
     */
    private boolean surfaceReady;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer)
    {
        this.renderer = renderer;
    }

    /**
     * Frames are drawn only by drawFrame, so the render mode and render requests are ignored.
     */
    @Implementation
    protected void setRenderMode(int renderMode)
    {
    }

    @Implementation
    protected void queueEvent(Runnable r)
    {
        // Held until the next drawFrame, which runs them on the test thread, in the order queued,
        // before drawing.
        events.add(r);
    }

    @Implementation
    protected void requestRender()
    {
    }

    /** Draws one frame of the view's renderer on a surface of the given size. */
    public static void drawFrame(GLSurfaceView view, int width, int height)
    {
        GLThreadStandIn gl = Shadow.extract(view);
        // Only the first frame creates and sizes the surface. The width and height of later calls
        // are ignored.
        if (!gl.surfaceReady)
        {
            // The GL and config arguments are null, which works because GLES calls do nothing
            // here.
            gl.renderer.onSurfaceCreated(null, null);
            gl.renderer.onSurfaceChanged(null, width, height);
            gl.surfaceReady = true;
        }
        // Runs a copy, so an event that queues another leaves it for the next frame instead of
        // altering the list being iterated.
        List<Runnable> queued = new ArrayList<>(gl.events);
        gl.events.clear();
        for (Runnable r : queued)
            r.run();
        gl.renderer.onDrawFrame(null);
    }

    /**
     * GLUtils.texImage2D: records each uploaded bitmap by what Robolectric says it was made from
     * (e.g. "Bitmap for file:/.../15" for a file decoded by BitmapFactory), with a copy of it and
     * the app classes that handed it over.
     */
    @Implements(GLUtils.class)
    public static class Uploads
    {
        /**
         * Static, so uploads are kept across tests until reset().
         */
        public static final List<String> bitmaps = new ArrayList<>();
        private static final List<Bitmap> copies = new ArrayList<>();
        private static final List<String> callers = new ArrayList<>();

        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border)
        {
            bitmaps.add(((ShadowBitmap) Shadow.extract(bitmap)).getDescription());
            StringBuilder stack = new StringBuilder();
            // Each simple class name is padded with spaces, so from() matches a whole name and not
            // part of a longer one.
            for (StackTraceElement e : new Throwable().getStackTrace())
                stack.append(' ').append(e.getClassName().substring(e.getClassName().lastIndexOf('.') + 1)).append(' ');
            // Kept as a copy, so the record holds the pixels as they were at upload.
            copies.add(bitmap.copy(Bitmap.Config.ARGB_8888, false));
            callers.add(stack.toString());
        }

        /** Forgets the uploads so far (they are kept across the tests of a class). */
        public static void reset()
        {
            bitmaps.clear();
            copies.clear();
            callers.clear();
        }

        /** Copies of the bitmaps uploaded while a method of the named class (simple name) ran. */
        public static List<Bitmap> from(String className)
        {
            List<Bitmap> found = new ArrayList<>();
            for (int i = 0; i < copies.size(); i++)
                if (callers.get(i).contains(" " + className + " "))
                    found.add(copies.get(i));
            return found;
        }
    }
}
