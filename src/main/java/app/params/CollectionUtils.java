package app.params;

import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.ArrayList;

public abstract class CollectionUtils {

    /**
     * Copies values in key order; null input gives null.
     */
    public static ArrayList valuesOf(SparseArray table) {
        if (table == null) {
            return null;
        }

        int length = table.size();
        ArrayList tableValues = new ArrayList(length);
        for(int i = 0; i < length; i++) {
            tableValues.add(table.valueAt(i));
        }
        return tableValues;
    }

    /**
     * Creates a list when a is null, otherwise grows a in place and returns the same object.
     */
    public static ArrayList ensureCapacity(ArrayList a, int size) {
        if (a == null) {
            return new ArrayList(size);
        } else {
            a.ensureCapacity(size);
            return a;
        }
    }

    /**
     * Horizontal swipe detector; it always returns false from onFling, so the fling is not
     * consumed.
     */
    public abstract static class SwipeListener   extends GestureDetector.SimpleOnGestureListener {
        private int minDistance = 120;
        private int minVelocity = 120;
        private int maxDuration = 1000;

        // Constructs the triggering criteria to detect gestures
        public SwipeListener(int minDistance, int minVelocity, int maxDuration) {
            this.minDistance = minDistance;
            this.minVelocity = minVelocity;
            this.maxDuration = maxDuration;
        }
        // Default criteria: minimum horizontal distance in pixels, minimum speed in
        // pixels per second and maximum duration in ms to be considered as a swipe
        public SwipeListener() {}
        // Checks whether distance, duration and speed are within the thresholds
        // and then calls the right callback
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            try {
                // the duration must be less than the limit to be considered a swipe
                if( (e2.getEventTime() - e2.getDownTime()) > maxDuration) return false;
                // ... the distance should be over the threshold
                if( Math.abs(e1.getX() - e2.getX()) < minDistance ) return false;
                // ... and the speed should also be over the threshold
                if (velocityX > minVelocity) {
                    onSwipeRight();
                }
                else if (velocityX < -minVelocity) {
                    onSwipeLeft();
                }
            }
            catch(Exception e){
                Log.e("SwipeGestureDetector", e.toString());
            }
            return false;
        }
        public abstract void onSwipeRight();

        public abstract void onSwipeLeft();

    }

    /**
     * Removes the text after the last dot, so "a.b.c" becomes "a.b"; text with no dot is returned
     * whole.
     */
    public static String stripLastPart(String text) {
        if (text == null) {
            return null;
        }

        int lastSplit = text.lastIndexOf(".");
        if (lastSplit >= 0) {
            return text.substring(0, lastSplit);
        } else {
            return text;
        }
    }

    public static String stripExtension(String text) {
        if (text == null) {
            return null;
        }

        int lastSplit = text.lastIndexOf(".");
        if (lastSplit == -1) {
            return text;
        } else {
            return text.substring(0, lastSplit);
        }
    }

}
