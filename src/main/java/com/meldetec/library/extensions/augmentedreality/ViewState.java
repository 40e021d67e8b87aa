/*
 * A mutable holder of camera state in public fields: Mercator position, a latitude-derived scale,
 * range, yaw and pitch, screen offsets, height and elevation. Yaw, pitch and offsets start at
 * -100000, so the first updateOrientation with ordinary values reports a change.
 */
package com.meldetec.library.extensions.augmentedreality;

import app.geo.MercatorPoint;

public class ViewState {
    public double scale = 1;
    public MercatorPoint position = new MercatorPoint(0.0, 0.0);
    public float range = 1000;
    public boolean ready = false;
    public float yaw = -100000, pitch = -100000;
    public float offsetX, offsetY;
    public float angleOffset = 0, height = 0, elevation = 0;

    public void setOffset(float offX, float offY) {
        this.offsetX = offX;
        this.offsetY = offY;
    }

    public ViewState() {
        setOffset(-100000, -100000);
    }

    /**
     * This uses exact float comparison and returns true if either angle changed.
     */
    public boolean updateOrientation(float y, float p) {
        boolean updated = false;
        if (yaw != y) {
            yaw = y;
            updated = true;
        }
        if (pitch != p) {
            pitch = p;
            updated = true;
        }
        return updated;
    }

    public float getYaw() {
        return yaw;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public double getScale() {
        return scale;
    }

    public float getElevation() {
        return elevation;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public float getRange() {
        return range;
    }

    /**
     * A range of 1000 with a scale of 0.5 gives 2000.
     */
    public double getScaledRange() {
        return range / scale;
    }

    /**
     * Scale comes from the point's cosLatitude. The point is written into the existing position
     * object through copyFrom rather than replacing the reference.
     */
    public void setPosition(MercatorPoint geo) {
        scale = geo.cosLatitude();
        position.copyFrom(geo);
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setElevation(float elevation) {
        this.elevation = elevation;
    }

    public void setRange(float range) {
        this.range = range;
    }

}
