/*
 * Keeps a copy of a ViewState for rendering. copyFrom pulls in each value that differs, records
 * which groups changed, and precomputes sines and cosines of the angles. When the position or
 * range changes, it also rebuilds a bounding box centred on the position and derives a tile range
 * from that box. Callers read the change flags, the trig values, the box and the tile range after
 * each copyFrom; isAnyChanged combines the flags.
 */
package arview;

import app.geo.BoundingBox;
import app.geo.MercatorConstants;
import app.geo.TileRange;

import com.meldetec.library.extensions.augmentedreality.ViewState;

public class RenderState extends ViewState {

    private double cosHeading;

    private double sinHeading;

    private double cosElevation;

    private double sinElevation;

    private boolean orientationChanged;

    private boolean positionChanged;

    private boolean idChanged;

    private boolean zoomChanged;

    private boolean tiltChanged;

    private BoundingBox matrix;

    private float cosRoll;

    private float sinRoll;

    private TileRange projection;

    private float opacity = 0F;

    /**
     * Elevation starts at -1000, so a copyFrom from any other elevation computes the roll sine and
     * cosine the first time.
     */
    public RenderState() {
        super();
        range = 0;
        height = -1;
        tiltChanged = false;
        matrix = new BoundingBox();
        projection = new TileRange();
        elevation = -1000;
    }

    public boolean isPositionChanged() {
        return positionChanged;
    }

    public boolean isIdChanged() {
        return idChanged;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    /**
     * orientationChanged is cleared first and set by either angle block, while the other flags are
     * assigned outright on each call, so they describe only the most recent copy.
     */
    public void copyFrom(ViewState state) {
        this.orientationChanged = false;

        if (this.yaw != state.yaw) {
            this.yaw = state.yaw;
            // Heading trig uses pi minus yaw; for example, yaw 0 gives cosHeading -1 and
            // sinHeading about 0.
            this.cosHeading = Math.cos(MercatorConstants.pi - this.yaw);
            this.sinHeading = Math.sin(MercatorConstants.pi - this.yaw);
            this.orientationChanged = true;
        }


        if (this.pitch != state.pitch) {
            this.pitch = state.pitch;
            this.cosElevation = Math.cos(this.pitch);
            this.sinElevation = Math.sin(this.pitch);
            this.orientationChanged = true;
        }

        // The position is copied into the existing object rather than replaced, and scale is
        // updated only together with a position change.
        this.idChanged = !this.position.equals(state.position);
        if (this.idChanged) {
            this.scale = state.scale;
            this.position.copyFrom(state.position);
        }

        // Range uses a 1e-4 tolerance: a change of 0.00005 leaves zoomChanged false and keeps the
        // old range.
        this.zoomChanged = Math.abs(this.range - state.range) > 1.0E-4;
        if (this.zoomChanged) {
            this.range = state.range;
        }

        this.positionChanged = this.offsetX != state.offsetX || this.offsetY != state.offsetY;
        if (this.positionChanged) {
            this.offsetX = state.offsetX;
            this.offsetY = state.offsetY;
        }


        // Height is tracked only once ready is set; before that, tiltChanged keeps its previous
        // value and height is not copied.
        if (this.ready) {
            this.tiltChanged = Math.abs(this.height - state.height) > 1.0E-4;
            if (this.tiltChanged) {
                this.height = state.height;
            }
        }

        if (this.zoomChanged || this.idChanged) {
            // The box extent is range divided by scale; for example, range 200 and scale 2 give
            // 100. The tile range is derived from this box with the argument 18.
            this.matrix.setCentered(this.position, this.range / this.scale);
            this.projection.setFromMercator(this.matrix, 18);
        }


        // Compared exactly; the roll trig values are stored as floats, unlike the double heading
        // and elevation values.
        if (this.elevation != state.elevation) {
            this.elevation = state.elevation;
            this.cosRoll = (float) Math.cos(this.elevation);
            this.sinRoll = (float) Math.sin(this.elevation);
        }

    }


    public float getCosRoll() {
        return this.cosRoll;
    }

    public double getCosHeading() {
        return this.cosHeading;
    }

    public double getSinHeading() {
        return this.sinHeading;
    }

    public BoundingBox getMatrix() {
        return this.matrix;
    }

    public float getOpacity() {
        return this.opacity;
    }

    public float getSinRoll() {
        return this.sinRoll;
    }

    public TileRange getProjection() {
        return this.projection;
    }

    public double getCosElevation() {
        return this.cosElevation;
    }

    public double getSinElevation() {
        return this.sinElevation;
    }

    public boolean isAnyChanged() {
        // && binds tighter than ||, so tiltChanged counts only while ready is true.
        return this.orientationChanged || this.positionChanged || this.idChanged || this.zoomChanged || this.ready && this.tiltChanged;
    }

    public boolean isZoomChanged() {
        return this.zoomChanged;
    }

    public boolean isTiltChanged() {
        return this.tiltChanged;
    }

    public boolean isOrientationChanged() {
        return this.orientationChanged;
    }
}
