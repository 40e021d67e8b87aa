package app.config2;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** A quick horizontal swipe across the whole screen, as a finger makes it (for the help and gallery screens). */
final class SwipeGesture
{
    /**
     * Only the static method is used; no instances are made.
     */
    private SwipeGesture()
    {
    }

    /** left: from the right edge to the left one (the next page); else the other way. */
    static void swipe(Activity activity, boolean left)
    {
        View root = activity.findViewById(android.R.id.content);
        // A 10 px inset from each edge keeps the touches inside the root; y stays at 300
        // throughout.
        float from = left ? root.getWidth() - 10 : 10, to = left ? 10 : root.getWidth() - 10;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, 300, 0));
        // Five moves 10 ms apart and the up at 60 ms. On a 480 px root, a left swipe runs 470,
        // 378, 286, 194, 102, 10.
        for (int i = 1; i <= 5; i++)
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE,
                                                           from + (to - from) * i / 5, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, to, 300, 0));
    }
}
