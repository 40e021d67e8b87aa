/*
 * Map marker that draws an animated SpriteSheet at its geographic center. addToMap calls
 * updateVisibility, which projects the center into offset in screen coordinates and tests the
 * sprite's bounds moved there against the screen. If the marker is visible, addToMap makes the
 * sprite active and draws the marker. Every setGeoCenter call advances the sprite's animation, so
 * a sprite must be set before the position is updated.
 */
package app.map.overlay;

import android.graphics.PointF;
import android.graphics.RectF;

import app.geo.MercatorPoint;
import overlay.MapOverlayItem;

import com.meldetec.library.extensions.map.MapRenderer;

public class AnimatedSpriteMarker extends MapOverlayItem {

    private SpriteSheet sprite;
    private RectF bounds = new RectF();
    private PointF offset;

    public AnimatedSpriteMarker(boolean z) {
        super(0.0f, 28.0f);
        init(z);
    }

    private void init(boolean z) {
        this.notifiable = z;
        this.dirty = false;
        this.sprite = null;
        // offset holds the screen point of geoCenter from the most recent projection.
        this.offset = new PointF();
    }

    public float getOffsetX() {
        return this.offset.x;
    }

    public float getOffsetY() {
        return this.offset.y;
    }

    public SpriteSheet getSprite() {
        return this.sprite;
    }

    /**
     * Recomputes screen position and visibility only when the marker is dirty or the view changed,
     * otherwise reuses the last result. A missing sprite, missing texture or hidden marker
     * always reports not visible.
     */
    public boolean updateVisibility(MapRenderer mapRenderer) {
        boolean z = false;
        SpriteSheet spriteSheet = this.sprite;
        // Visibility is also false when the marker is both enabled and wasVisible.
        if (spriteSheet != null && !this.hidden && (!this.enabled || !this.wasVisible) && spriteSheet.hasTexture()) {
            if (this.dirty || mapRenderer.isAnimating()) {
                mapRenderer.toScreen(this.geoCenter, this.offset);
                // The sprite's bounds are copied before being shifted, so the shared sprite RectF
                // is not moved. Those bounds are centered on the origin, so the shifted box is
                // centered on the marker.
                this.bounds.set(this.sprite.bounds);
                RectF rectF = this.bounds;
                PointF pointF = this.offset;
                rectF.offset(pointF.x, pointF.y);
                this.visible = mapRenderer.isOnScreen(this.bounds);
                this.dirty = false;
            }
            z = this.visible;
        } else {
            // Cleared so that a later read of visible does not keep a stale true.
            this.visible = false;
        }
        return z;
    }

    public void setSprite(SpriteSheet spriteSheet) {
        this.sprite = spriteSheet;
    }

    public void addToMap(MapRenderer mapRenderer) {
        if (updateVisibility(mapRenderer)) {
            mapRenderer.setActiveSprite(this.sprite);
            mapRenderer.drawMarker(this);
        }
    }

    @Override
    public void setGeoCenter(MercatorPoint mercatorPoint) {
        super.setGeoCenter(mercatorPoint);
        // Advances after the position is stored. A null sprite throws here.
        this.sprite.advanceFrame();
    }
}
