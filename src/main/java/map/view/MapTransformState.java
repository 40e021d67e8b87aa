/*
 * Keeps its own copy of the last MapTransform it was given and, on each update, records what
 * changed against that copy: zoom, rotation or the visible area. It also tracks whether zooming in
 * or out is still possible and keeps a pixel resolution factor taken from the center's
 * cosLatitude() over the base tile size. The first update only takes the copy; the change flags
 * start true, so the first reader treats everything as changed.
 */
package map.view;

public class MapTransformState {
    /**
     * Factor applied to the transform's scale; recomputed only when zoom or view changed.
     */
    private double pixelScale;
    private MapTransform transform;
    private boolean zoomInAvailable, zoomOutAvailable;
    private boolean rotationChanged, zoomChanged, viewChanged, stateChanged;
    private float baseTileSize;

    public MapTransformState() {
        this(1f);
    }

    public MapTransformState(float baseTileSize) {
        this.baseTileSize = baseTileSize;
        transform = null;
        zoomInAvailable = false;
        zoomOutAvailable = false;
        stateChanged = false;
        pixelScale = 1;
        viewChanged = true;
        zoomChanged = true;
        rotationChanged = true;
    }

    public boolean canZoomIn() {
        return zoomInAvailable;
    }

    public boolean canZoomOut() {
        return zoomOutAvailable;
    }

    public MapTransform getTransform() {
        return transform;
    }

    public double getCos() {
        return transform.getCos();
    }

    public double getPixelResolution() {
        return pixelScale * transform.getScale();
    }

    public double getSin() {
        return transform.getSin();
    }

    public boolean isViewChanged() {
        return viewChanged;
    }

    public boolean isRotationChanged() {
        return rotationChanged;
    }

    public boolean isZoomChanged() {
        return zoomChanged;
    }

    public void update(MapTransform newTransform) {
        if (transform == null) {
            transform = new MapTransform();
            transform.copyFrom(newTransform);
            // First call: only the copy is taken, and the change flags keep their initial true
            // values.
            pixelScale = transform.getCenter().cosLatitude() / baseTileSize;
            zoomInAvailable = (newTransform.getMaxZoom() - newTransform.getZoom()) > 0.001;
            zoomOutAvailable = (newTransform.getZoom() - newTransform.getMinZoom()) > 0.001;
            return;
        }
        // Flags are computed before copyFrom, since they compare the old copy with the new
        // transform.
        zoomChanged = !transform.hasSameZoom(newTransform);
        rotationChanged = !transform.hasSameRotation(newTransform);
        viewChanged = rotationChanged || !transform.hasSameBounds(newTransform);
        transform.copyFrom(newTransform);
        if (zoomChanged || viewChanged) {
            pixelScale = transform.getCenter().cosLatitude() / baseTileSize;
        }
        // A 0.001 margin treats nearly equal zooms as at the limit; for example, 17.9995 against a
        // maximum of 18 counts as unable to zoom in.
        zoomInAvailable = (newTransform.getMaxZoom() - newTransform
                .getZoom()) > 0.001;
        zoomOutAvailable = (newTransform.getZoom() - newTransform.getMinZoom()) > 0.001;
    }
}
