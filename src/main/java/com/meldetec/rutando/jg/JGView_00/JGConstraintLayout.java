/*
 * Reads and sets a view's position as a fraction of the screen size, e.g. x fraction 0.5 on a 1080
 * px wide screen sets x to 540. The screen size lives in static fields that each constructor
 * overwrites, so all instances share the last values read.
 */
package com.meldetec.rutando.jg.JGView_00;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.config2.AppSettings;

public class JGConstraintLayout extends ConstraintLayout {
    private void readScreenSize() {
        screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public JGConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readScreenSize();
    }

    public float getXFraction() {
        // A zero width gives fraction 0 instead of dividing by zero.
        return (screenWidth != 0)? (getX() / screenWidth) : 0;
    }

    public float getYFraction() {
        return (screenHeight != 0)? (getY() / screenHeight) : 0;
    }

    public void setXFraction(float fraction) {
        // With no known width the view is placed at x 0.
        if (screenWidth > 0) {
            setX((screenWidth * fraction));
        } else {
            setX(0);
        }
        AppSettings.refreshLayoutParams(this);
    }

    public void setYFraction(float fraction) {
        if (screenHeight > 0) {
            setY(screenHeight * fraction);
        } else {
            setY(0);
        }
        AppSettings.refreshLayoutParams(this);
    }

    public static float screenWidth;
    public static float screenHeight;
}
