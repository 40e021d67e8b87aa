/*
 * Keeps the requested camera state (center, rotation, target zoom, view size) and pushes it into a
 * MapTransform, then picks which MapLayer governs the view and applies that layer's zoom range.
 * Each setter raises a changed flag; while updates are enabled it immediately runs
 * applyPendingChanges and then updateState, but after pause() the flags wait until flushChanges or
 * resume(). pause() and resume() nest through a depth counter and must be called in pairs. Layer
 * logic runs only after setLayers has built a layer list and, outside the forced call in
 * setLayers, only while hasValidView holds. The copy constructor and simulateZoomTo run the same
 * logic on a copy to predict a center and zoom.
 */
package map.view;

import android.graphics.PointF;
import android.util.Pair;

import app.geo.MercatorConstants;
import app.geo.MercatorPoint;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Manages the camera of a map view: its center, zoom and rotation, and the
 * layer that limits them.
 */
public class MapCamera {

    private MercatorPoint center = new MercatorPoint(0, 0); // Current center of the view
    /**
     * Mirrors center while centerLocked is true; it is refreshed when locking and on every
     * internal center change.
     */
    private MercatorPoint lockedCenter = new MercatorPoint(0, 0);

    private float rotation;

    /**
     * Requested zoom; the transform resolves its effective zoom from this against its own limits,
     * so getZoom can differ.
     */
    private double targetZoom;
    // Zoom of the transform the renderer last drew with.
    private double appliedZoom;

    private boolean initialized = false;

    /**
     * Pending-change flags: setters raise them, and applyPendingChanges copies each flagged value
     * into the transform and clears the flag.
     */
    private boolean sizeChanged;
    private boolean zoomChanged;
    private boolean rotationChanged;
    private boolean centerChanged;
    /**
     * zoomPending marks that updateState let the current layer adjust the view; zoomLimited marks
     * that the target zoom exceeds the layer's zoom limit.
     */
    private boolean zoomPending = false;
    private boolean zoomLimited = false;

    private boolean fitToBounds;

    private boolean animating = false;
    private boolean updatesEnabled = true;
    private boolean centerLocked;

    /**
     * layers is the filtered copy built by setLayers and is null when nothing survives the
     * filtering; hasLayers and multipleLayers describe that list.
     */
    private boolean hasLayers = false;
    private ArrayList layers = null;
    private MapLayer currentLayer = null;
    private boolean multipleLayers;
    /**
     * True only if fit-to-bounds was on and a current layer existed when setFitToBounds last ran;
     * hasValidView depends on it.
     */
    private boolean layerActive;

    private float viewWidth = 0;
    private float halfViewWidth = 0;
    private float viewHeight = 0;
    private float halfViewHeight = 0;
    private double minZoomLevel;
    private double maxZoomLevel = 28;
    /**
     * Meters per pixel at zoom 0 for a 256-pixel world: the equatorial circumference over 256,
     * about 156543.03.
     */
    private double baseResolution = 40075016.68557849 / 256;

    private MapTransform transform;
    /**
     * Count of nested pause() calls; the transform stays detached while it is above zero.
     */
    private int pauseDepth = 0;

    public MapCamera() {
        setFitToBounds(false);
        // Starts centered on the origin at zoom 0 with a 256-pixel map, no rotation and a
        // zero-sized view.
        transform = new MapTransform(new MercatorPoint(0.0, 0.0), viewWidth, viewHeight, 0.0, 256, 0.0f);
    }

    /**
     * Picks the layer governing the view and tightens the transform's maximum zoom. If the current
     * layer does not cover the view and there are several layers, it tries, in list order, the
     * first layer covering the view, then the first containing the center, then the layer whose
     * anchor is nearest the center. force skips the hasValidView check.
     */
    private void updateState(boolean force) {
        if (!force && !hasValidView()) {
            return;
        }
        boolean updateCurrent = true;
        zoomPending = false;
        zoomLimited = false;

        // Expects currentLayer to be set, as setLayers does before its forced call.
        if (!currentLayer.coversView(transform)) {
            if (multipleLayers) {
                boolean layerSelected = false;
                MapLayer containing = null;
                int iterator = 0;
                while (true) {
                    if (iterator >= layers.size()) {
                        break;
                    }
                    MapLayer layer = (MapLayer) layers.get(iterator);
                    if (layer.coversView(transform)) {
                        // A layer that already covers the view needs no view adjustment, so
                        // updateCurrent is cleared.
                        updateCurrent = false;
                        layerSelected = true;
                        selectLayer(layer);
                        break;
                    }

                    if (containing == null && layer.containsPoint(transform.getCenter())) {
                        containing = layer;
                    }
                    iterator++;
                }
                // A layer that only contains the center is selected but is still asked to adjust
                // the view.
                if (!layerSelected && containing != null) {
                    updateCurrent = true;
                    layerSelected = true;
                    selectLayer(containing);
                }
                if (!layerSelected) {
                    MapLayer best_layer = (MapLayer) layers.get(0);
                    // 9E20 serves as an effectively infinite starting distance, so the first
                    // finite anchor distance wins.
                    double bestDistance = 9E20;
                    int layerCount = layers.size();
                    for (int i = 0; i < layerCount; i++) {
                        MapLayer layer = (MapLayer) layers.get(i);
                        double distance = layer
                                .getAnchor()
                                .distanceTo(transform.getCenter());
                        if (distance < bestDistance) {
                            best_layer = layer;
                            bestDistance = distance;
                        }
                    }
                    selectLayer(best_layer);
                }
            }
            if (updateCurrent) {
                zoomPending = true;
                // The layer adjusts the transform in place, told whether the center is locked and
                // whether zoom overshoot is allowed.
                currentLayer.updateView(transform, centerLocked,
                        transform.isClampingZoom());
            }
        }
        // The new maximum is the smaller of the layer limit and the camera maximum; it changes
        // only by more than 0.0001 and, while clamping, only upward. For example, with a current
        // maximum of 18 under clamping, a limit of 16 is ignored and a limit of 20 raises it to
        // 20.
        if (currentLayer.hasZoomLimit()) {
            double new_zoom = Math.min(
                    currentLayer.getZoomLimit(transform), maxZoomLevel);
            if (Math.abs(new_zoom - transform.getMaxZoom()) > 0.0001
                    && (!transform.isClampingZoom() || new_zoom > transform
                    .getMaxZoom())) {
                transform.setMaxZoom(new_zoom);
                transform.refresh();
            }
            // The comparison uses the requested zoom, not the transform's resolved zoom.
            zoomLimited = (targetZoom > new_zoom);
        }
    }

    /**
     * Acts only on a real change, so reselecting the same layer does nothing; deselectLayer relies
     * on this.
     */
    private void selectLayer(MapLayer layer) {
        if (currentLayer != layer) {
            currentLayer = layer;
            applyLayerView(layer, transform);
        }
    }

    /**
     * Returns whether any change was pending. A size change also reselects the current layer, so
     * its zoom range is recomputed for the new view dimensions.
     */
    private boolean applyPendingChanges() {
        boolean changed = centerChanged || rotationChanged || zoomChanged
                || sizeChanged;
        if (centerChanged) {
            transform.setCenter(center);
            centerChanged = false;
        }
        if (rotationChanged) {
            transform.setRotation(rotation);
            rotationChanged = false;
        }
        if (zoomChanged) {
            transform.setTargetZoom(targetZoom);
            zoomChanged = false;
        }
        if (sizeChanged) {
            transform.setSize(viewWidth, viewHeight);
            deselectLayer();
            sizeChanged = false;
        }
        return changed;
    }

    /**
     * The maximum zoom is the layer's preferred zoom capped by the camera maximum. The minimum
     * zoom is the zoom whose resolution equals the smaller per-axis ratio of layer size to view
     * size. For example, a layer 10000 by 5000 m in a 1000 by 1000 px view gives ratios 10 and 5,
     * so the minimum is log2(156543.03 / 5), about 14.93.
     */
    private void applyLayerView(MapLayer layer, MapTransform transformView) {
        if (hasValidView()) {
            double new_zoom = Math.min(layer.getPreferredZoom(), maxZoomLevel);
            double scaleX = layer.getWidth() / viewWidth;
            double scaleY = layer.getHeight() / viewHeight;
            double min_zoom = (double) Math.log(baseResolution
                    / (double) Math.min(scaleX, scaleY))
                    * MercatorConstants.invLn2;

            // The minimum is capped at the maximum so the zoom range never inverts.
            if (min_zoom > new_zoom) {
                min_zoom = new_zoom;
            }

            transformView.setMaxZoom(new_zoom);
            transformView.setMinZoom(min_zoom);
        } else {
            transformView.setMaxZoom(maxZoomLevel);
            transformView.setMinZoom(minZoomLevel);
        }
        // Re-sending the target zoom makes the transform resolve it against the new limits.
        transformView.setTargetZoom(targetZoom);
    }

    /**
     * Clears and reselects the same layer so selectLayer sees a change and reapplies its zoom
     * range; it does nothing without a valid view.
     */
    private void deselectLayer() {
        if (hasValidView()) {
            MapLayer last = currentLayer;
            currentLayer = null;
            selectLayer(last);
        }
    }

    /**
     * Uses the same three-step order as updateState (covering layer, then containing layer, then
     * nearest anchor) but only returns the choice.
     */
    private MapLayer findBestLayer() {
        int layerCount = layers.size();
        MapLayer chosen = null;
        for (int i = 0; i < layerCount; i++) {
            MapLayer layer = (MapLayer) layers.get(i);
            if (layer.coversView(transform)) {
                return layer;
            }

            if (chosen == null && layer.containsPoint(transform.getCenter())) {
                chosen = layer;
            }

        }

        if (chosen != null) {
            return chosen;
        }

        MapLayer best = null;
        double bestScore = 9E20;
        for (int i = 0; i < layerCount; i++) {
            MapLayer layer = (MapLayer) layers.get(i);
            double score = layer.getAnchor().distanceTo(transform.getCenter());
            if (score < bestScore) {
                best = layer;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Each of the four change hooks follows this pattern: raise a flag, and if updates are
     * enabled, apply it and re-run layer selection at once; otherwise the flag waits for
     * flushChanges.
     */
    private void onViewportChanged() {
        sizeChanged = true;
        if (updatesEnabled) {
            applyPendingChanges();
            updateState(false);
        }
    }

    private void setCenterInternal(MercatorPoint newCenter) {
        centerChanged = true;
        // The coordinates are copied into the camera's own point rather than keeping the caller's
        // object.
        center.x = newCenter.x;
        center.y = newCenter.y;
        if (centerLocked) {
            lockedCenter.x = center.x;
            lockedCenter.y = center.y;
        }
        if (updatesEnabled) {
            applyPendingChanges();
            updateState(false);
        }
    }

    private void onRotationChanged() {
        rotationChanged = true;
        if (updatesEnabled) {
            applyPendingChanges();
            updateState(false);
        }
    }

    private void onZoomChanged() {
        zoomChanged = true;
        if (updatesEnabled) {
            applyPendingChanges();
            updateState(false);
        }
    }

    /**
     * Keeps only layers whose zoom range overlaps the camera's range; for example, with camera
     * limits 0 to 20, a layer whose minimum is 22 is dropped. Siblings are assigned from this
     * zoom-filtered list before hidden layers are removed from it.
     */
    public void setLayers(ArrayList layers) {
        initialized = true;
        hasLayers = (layers != null && layers.size() > 0);
        if (hasLayers) {
            this.layers = new ArrayList(layers.size());
            for (Iterator i = layers.iterator(); i.hasNext(); ) {
                MapLayer l = (MapLayer) i.next();
                if (maxZoomLevel >= l.getMinZoom() && minZoomLevel <= l.getMaxZoom()) {
                    this.layers.add(l);
                }
            }

            for (Iterator i = this.layers.iterator(); i.hasNext(); ) {
                ((MapLayer) i.next()).setSiblings(this.layers);

            }
            Iterator i = this.layers.iterator();
            while (i.hasNext()) {
                MapLayer layer = (MapLayer) i.next();
                if (layer.isHidden()) {
                    i.remove();
                }
            }

            // If every layer was filtered out, the camera is left without layers.
            if (this.layers.isEmpty()) {
                // When every layer is filtered out, the camera reverts to a layerless state, in
                // which containsPoint accepts every point.
                hasLayers = false;
                this.layers = null;
                multipleLayers = false;
                return;
            }
            multipleLayers = (this.layers.size() > 1);
            // With no current layer yet, setFitToBounds recomputes layerActive from the null
            // layer.
            if (currentLayer == null) {
                setFitToBounds(fitToBounds);
            }
            selectLayer(multipleLayers ? findBestLayer() : (MapLayer) this.layers
                    .get(0));
            // Forced so layer selection runs even while hasValidView is false.
            updateState(true);
        } else {
            this.layers = null;
            multipleLayers = false;
        }
    }

    /**
     * Sets the desired new center of this view
     */
    public void setCenter(MercatorPoint newCenter) {
        // Compares against the pending center if one is unapplied, otherwise against the
        // transform's center, so repeated equal calls do nothing.
        if (!newCenter.equals(centerChanged ? center : transform.getCenter())) {
            setCenterInternal(newCenter);
        }
    }

    public void setCenterLocked(boolean locked) {
        centerLocked = locked;
        // Locking snapshots the current requested center.
        if (locked) {
            lockedCenter.x = center.x;
            lockedCenter.y = center.y;
        }
    }

    public void setFitToBounds(boolean fitToBounds) {
        this.fitToBounds = fitToBounds;
        // layerActive is fixed from the current layer at the time of this call.
        layerActive = currentLayer != null && fitToBounds;
        deselectLayer();
    }

    /**
     * Allows for the map to be rotated to an arbitrary angle
     *
     * @param rotation The rotation to give to the view, in radians
     */
    public void setRotation(float rotation) {
        this.rotation = rotation;
        onRotationChanged();
    }

    /**
     * Converts a resolution in meters per pixel to a zoom level; for example, baseResolution /
     * 1024 gives zoom 10.
     */
    public void setScale(double scale) {
        if (scale != transform.getScale()) {
            setTargetZoom((double) Math.log(baseResolution / scale)
                    * MercatorConstants.invLn2);
        }
    }

    public void setViewSize(float width, float height) {
        if (viewHeight != height || viewWidth != width) {
            viewHeight = height;
            viewWidth = width;
            // The half sizes serve as the screen pivot in screenToMap.
            halfViewWidth = width * 0.5f;
            halfViewHeight = height * 0.5f;
            onViewportChanged();
        }
    }

    public MercatorPoint screenToMap(PointF out, MercatorPoint mapOut) {
        // Screen coordinates are measured from the view center, with screen y pointing down.
        return transform.screenToMapInto(out, halfViewWidth, halfViewHeight, mapOut);
    }

    public void setTargetZoom(double zoom) {
        if (targetZoom != zoom) {
            // The camera clamps only when the transform does not clamp; when it does, the
            // transform damps out-of-range zooms itself. For example, with a minimum of 2, a
            // request of 1 becomes 2.
            if (!transform.isClampingZoom()) {
                if (zoom < minZoomLevel) {
                    zoom = minZoomLevel;
                } else if (zoom > maxZoomLevel) {
                    zoom = maxZoomLevel;
                }
            }
            targetZoom = zoom;
            onZoomChanged();
        }
    }

    public void setMaxZoom(double maxZoom) {
        // The transform's limit is only lowered here; a higher camera maximum takes effect when a
        // layer view is next applied.
        maxZoomLevel = maxZoom;
        if (transform.getMaxZoom() > maxZoomLevel) {
            transform.setMaxZoom(maxZoomLevel);
        }
    }

    public void setMinZoom(double minZoom) {
        // The transform's limit is only raised here, the mirror image of setMaxZoom.
        minZoomLevel = minZoom;
        if (transform.getMinZoom() < minZoomLevel) {
            transform.setMinZoom(minZoomLevel);
        }
    }

    public void pause() {
        // Clears the change flags, so changes flagged but not yet applied are not pushed when
        // resume() flushes.
        sizeChanged = false;
        rotationChanged = false;
        centerChanged = false;
        zoomChanged = false;
        updatesEnabled = false;
        // Only the outermost pause detaches the transform.
        if (pauseDepth == 0) {
            transform.detach();
        }
        pauseDepth++;
    }

    public void resetZoomLimits() {
        // Opens the transform to the full 0 to 28 range regardless of the camera limits.
        transform.setMaxZoom(28);
        transform.setMinZoom(0);
    }

    public void resume() {
        // Changes made while paused are applied before the depth drops; the outermost resume
        // reattaches the transform, which then refreshes.
        flushChanges();
        pauseDepth--;
        if (pauseDepth == 0) {
            transform.attach();
            updatesEnabled = true;
        }
    }

    public void flushChanges() {
        if (applyPendingChanges()) {
            // An explicit refresh is needed because a detached transform defers its zoom and
            // corner updates.
            transform.refresh();
            if (hasValidView()) {
                updateState(false);
            }
        }
    }

    /**
     * Works on a copy, so this camera keeps its state (apart from a possible flush in the copy
     * constructor). The copy's zoom limits are reset, and center and zoom are applied while
     * detached so they are resolved together on attach. Layer selection may then move both, and
     * the pair returned is the resulting center and zoom.
     */
    public Pair simulateZoomTo(MercatorPoint new_center, double new_zoom) {
        MapCamera pos = new MapCamera(this);
        pos.resetZoomLimits();
        pos.transform.detach();
        pos.transform.setCenter(new_center);
        pos.transform.setTargetZoom(new_zoom);
        pos.transform.attach();
        if (pos.hasValidView()) {
            pos.updateState(false);
        }
        return new Pair(pos.getCenter(), pos.getZoom());
    }

    public MercatorPoint getCenter() {
        return transform.getCenter();
    }

    public MapTransform getTransform() {
        return transform;
    }

    /**
     * Gets the current rotation of the map
     *
     * @return float
     */
    public float getRotation() {
        return rotation;
    }

    /**
     * Gets the current scale of the view
     */
    public double getScale() {
        return transform.getScale();
    }

    /**
     * For example, zoom 10 gives baseResolution / 1024, about 152.87 m per pixel.
     */
    public double scaleForZoom(double nR) {
        return (double) baseResolution / (double) Math.pow(2, nR);
    }

    public MercatorPoint mapToScreen(MercatorPoint point, float screenX, float screenY) {
        return transform.offsetPoint(point, screenX, screenY);
    }

    public double getZoom() {
        return transform.getZoom();
    }

    public void setAppliedZoom(double zoom) {
        appliedZoom = zoom;
    }

    public double getMaxZoom() {
        return maxZoomLevel;
    }

    public double getMinZoom() {
        return minZoomLevel;
    }

    public boolean isCenterLocked() {
        return centerLocked;
    }

    public boolean isVisibleAt(MercatorPoint point, double padding) {
        // The padding is applied through BoundingBox.scaled to the transform's current bounds.
        return transform.getBounds().scaled(padding).containsPoint(point);
    }

    public boolean containsPoint(MercatorPoint latlng) {
        // Without layers every point counts as inside; otherwise the current layer is checked
        // first, then the others.
        if (hasLayers) {
            if (currentLayer.containsPoint(latlng)) {
                return true;
            }
            if (multipleLayers) {
                int layerCount = layers.size();
                for (int i = 0; i < layerCount; i++) {
                    MapLayer layer = (MapLayer) layers.get(i);
                    if (layer != currentLayer && layer.containsPoint(latlng)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    public boolean hasValidView() {
        // Requires fit-to-bounds with a layer and a view width above zero; layer selection is
        // skipped otherwise.
        return layerActive && viewWidth > 0;
    }

    public void setCenterAtScreen(float screenX, float screenY) {
        // The screen offset is taken relative to the view center, with screen y pointing down.
        setCenterInternal(transform.screenOffsetToMap(screenX, screenY));
    }

    public MapCamera(MapCamera pos) {
        // A paused source is flushed first, so the copy sees its latest requested values.
        if (!pos.updatesEnabled) {
            pos.flushChanges();
        }
        // The copy gets its own center point, while the layers list and the current layer are
        // shared with the source; centerLocked, lockedCenter and the pause depth start at their
        // defaults.
        MercatorPoint oldCenter = pos.center;
        center = new MercatorPoint(oldCenter.x, oldCenter.y);
        rotation = pos.rotation;
        targetZoom = pos.targetZoom;
        updatesEnabled = true;
        initialized = false;
        fitToBounds = pos.fitToBounds;
        viewHeight = pos.viewHeight;
        viewWidth = pos.viewWidth;
        layerActive = pos.layerActive;
        hasLayers = pos.hasLayers;
        if (hasLayers) {
            layers = pos.layers;
            multipleLayers = pos.multipleLayers;
            currentLayer = pos.currentLayer;
        }
        minZoomLevel = pos.minZoomLevel;
        maxZoomLevel = pos.maxZoomLevel;
        baseResolution = pos.baseResolution;
        // The transform is duplicated, so moving the copy leaves the source's transform alone.
        transform = new MapTransform(pos.transform);
    }
}
