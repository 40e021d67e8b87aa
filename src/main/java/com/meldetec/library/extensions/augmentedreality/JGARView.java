/*
 * An OpenGL surface view that drives an ARRenderer in render-when-dirty mode and steers its view
 * from three sources: touch gestures (drag, fling, pinch), SensorHub orientation callbacks, and
 * programmatic jumps or animations. Orientation input goes through applyOrientation and zoom
 * through setZoom; both clamp to the configured ranges before passing values to the renderer, then
 * notify the JGARViewListener and request a frame. A touch sets frozen, which blocks sensor
 * updates until the gesture or animation ends. Resuming in touch mode marks the offsets dirty, so
 * the sensor continues from where the user left the view.
 */
package com.meldetec.library.extensions.augmentedreality;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;

import java.io.File;
import java.util.List;

import animation.ScalarAnimator;
import app.geo.GeoPoint;
import app.geo.MercatorConstants;
import app.geo.MercatorPoint;
import app.gl.matrix.AtlasLoader;
import app.params.BitmapPool;
import app.params.GalleryResourceIds;
import app.params.TextManager;
import arview.JGARViewListener;
import arview.RenderState;
import sensors.OrientationListener;
import sensors.SensorHub;

@SuppressWarnings({"unused", "WeakerAccess"})
public class JGARView extends GLSurfaceView implements OrientationListener {

	// A one-element attribute array so obtainStyledAttributes can read android:textSize from
	// layout XML.
	private final static int[] TEXT_SIZE_ATTR = new int[]{
		android.R.attr.textSize
    };
    // Kept just under π/2 so pitch never reaches straight up or down. A yaw range at least
    // YAW_RANGE_LIMIT wide counts as unlimited.
    private static final float MAX_PITCH = (float)MercatorConstants.halfPi - .0001f;
    private static final float HALF_TURN = (float)MercatorConstants.pi;
    private static final float YAW_RANGE_LIMIT = 2f * HALF_TURN - .0001f;
    private ARRenderer renderer;
    private boolean touchMode;
    private boolean animatingOrientation, animatingZoom, paused, moving, flinging, rendering;
    private boolean sensorReliable, frozen, settling, sensorEnabled, offsetDirty;
    // Sensor readings plus their offsets give the applied yaw and pitch. lastYaw/lastPitch hold
    // the last applied pose, and settleYaw/settlePitch hold the reference point of the current
    // settling phase.
    private float sensorYaw, sensorPitch, yawOffset, pitchOffset, settleYaw, settlePitch, lastYaw, lastPitch, rotation, cosRotation, sinRotation;
    // yawWraps is true when the allowed yaw band crosses ±π.
    private boolean yawLimited, yawWraps;
    private int settleFrames;
    private float minPitch, maxPitch, minZoom, maxZoom, minYaw, maxYaw;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private JGARViewListener listener;
    private ScalarAnimator yawAnimator, pitchAnimator, zoomAnimator;
    private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // Multiplies the current view scale by the pinch factor. Passing true to requestFrame
        // cancels any running animation, so the pinch takes over.
        private void applyScale(ScaleGestureDetector detector) {
            if (detector.isInProgress()) {
                setZoom(renderer.getViewScale() * detector.getScaleFactor(), true);
                requestFrame(true);
            }
        }

        public boolean onScale(ScaleGestureDetector detector) {
            applyScale(detector);
            return true;
        }

        public boolean onScaleBegin(ScaleGestureDetector detector) {
            applyScale(detector);
            return true;
        }

        public void onScaleEnd(ScaleGestureDetector detector) {
            applyScale(detector);
        }
    };
    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        // Blocks sensor input as soon as a finger goes down.
        public boolean onDown(MotionEvent arg0) {
            flinging = false;
            freeze();
            return super.onDown(arg0);
        }

        // Setting flinging stops onTouchEvent from resuming the sensor on this ACTION_UP; the
        // sensor resumes when stepAnimation finishes the fling.
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            flinging = true;
            fling(velocityX, velocityY);
            startAnimation(true, false);
            return true;
        }

        // The drag delta is rotated by the cached view rotation so it follows screen axes; at 90°,
        // cos is 0 and sin is 1, giving moveX = distanceY and moveY = -distanceX. Each delta
        // becomes an angle through atan of the delta times a renderer scale.
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            float moveX = distanceX * cosRotation + distanceY * sinRotation;
            float moveY = distanceY * cosRotation - distanceX * sinRotation;
            applyOrientation(
                    renderer.getFocusDistance() + (float) Math.atan(moveX * renderer.getScaleY()),
                    renderer.getMaxRange() - (float) Math.atan(moveY * renderer.getProjScaleY()),
                    true);
            requestFrame(true);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (renderer != null) {
                renderer.selectAtScreenPoint(e.getX(), e.getY());
            }
            return true;
        }
    };

    public JGARView(Context context, AttributeSet aSet) {
        super(context, aSet);
        initView(context, aSet);
    }

    // Java's % keeps the dividend's sign, so the remainder is then folded into [-π, π]: 4 becomes
    // about -2.283, and -4 becomes about 2.283.
    static private float wrapAngle(float a) {
        a %= (float) MercatorConstants.twoPi;
        if (a < -MercatorConstants.pi) {
            a += (float) MercatorConstants.twoPi;
        } else if (a > MercatorConstants.pi) {
            a -= (float) MercatorConstants.twoPi;
        }
        return a;
    }

    // Passing true lets user input cancel an animation. A render is requested only while rendering
    // and not paused.
    private void requestFrame(boolean repeatAnimation) {
        if (repeatAnimation) {
            stopAnimation();
        }
        if (rendering && !paused) {
            requestRender();
        }
    }

    private void resumeSensor() {
        frozen = false;
        if (sensorEnabled && touchMode) {
            markOffsetDirty();
        }
    }

    private void markOffsetDirty() {
        offsetDirty = true;
    }

    // Yaw is wrapped then clamped, and pitch likewise. The listener and refresh run only when
    // renderer.hitTestScreen returns true. Animation steps pass false, since onStateChanged keeps
    // frames coming while moving.
    private void applyOrientation(float yaw, float pitch, boolean dispatch) {
        if (renderer.hitTestScreen(clampYaw(wrapAngle(yaw)), clampPitch(wrapAngle(pitch)))) {
            if (listener != null) {
                listener.onTouchMoved(this, renderer.getFocusDistance(),
                        renderer.getMaxRange());
            }
            if (dispatch) {
                refresh();
            }
        }
    }

    // This takes the short way around the circle. From a current yaw of 3.0 to a target of -3.0,
    // the difference of 6 exceeds π, so the target becomes about 3.283 and the view sweeps 0.283
    // rad instead of 6. Out-of-range intermediate yaws are wrapped again by applyOrientation. If
    // both axes are already within 0.0001 of the target, any animation is stopped instead.
    private void animateTo(float yaw, float pitch) {
        yaw = clampYaw(wrapAngle(yaw));
        pitch = clampPitch(pitch);
        float currentYaw = renderer.getFocusDistance();
        float diff = Math.abs(currentYaw - yaw);
        if (diff > MercatorConstants.pi) {
            yaw += (currentYaw > yaw) ? MercatorConstants.twoPi : -MercatorConstants.twoPi;
        } else if (diff < .0001 && Math.abs(pitch - renderer.getMaxRange()) < .0001) {
            stopAnimation();
            return;
        }
        long time = AnimationUtils.currentAnimationTimeMillis();
        yawAnimator.start(currentYaw, yaw, time, 800);
        pitchAnimator.start(renderer.getMaxRange(), pitch, time, 800);
        startAnimation(true, false);
    }

    // Re-applies the current scale so it is clamped to the new limits, without a refresh.
    private void setZoomLimits(float min, float max) {
        minZoom = min;
        maxZoom = max;
        setZoom(renderer.getViewScale(), false);
    }

    // With heightOffset 10, getAngle 1 and distance 10, pitch is atan(1) = π/4. A zero distance
    // with a nonzero offset gives ±π/2, which clampPitch then limits.
    public void centerOnItem(ARItem item, boolean animate) {
        float pitch = (float) Math.atan(item.heightOffset * renderer.getAngle() / item.getDistance());
        if (animate) {
            animateTo(item.bearing, pitch);
        } else {
            jumpTo(item.bearing, pitch);
        }
    }

    protected void notifyDetached() {
        if (listener != null) {
            listener.onViewReady(this);
        }
    }

    public void refresh() {
        requestFrame(false);
    }

    // Setting paused makes requestFrame stop requesting renders.
    public void pause() {
        paused = true;
        renderer.onResume();
    }

    public void lookAt(ARItem item) {
        showItem(item, false, false);
    }

    // Centering happens only if the renderer accepts the selection and the mode is 0, which is
    // touch mode.
    public void showItem(ARItem item, boolean inMapMode, boolean animate) {
        if (renderer.selectObject(renderer.identityObject(item))) {
            refresh();
            if (inMapMode && renderer.getMode() == 0) {
                centerOnItem(item, animate);
            }
        }
    }

    public float getZoom() {
        return renderer.getViewScale();
    }

    // The limits are inverted against the renderer zoom: with zoom 1, minScale 0.5 and maxScale 2,
    // the limits become 0.5 to 2.
    public void setZoomRangeFromScale(float minScale, float maxScale) {
        float z = renderer.getZoom();
        setZoomLimits(z / maxScale, z / minScale);
    }

    // A min above the max means the band crosses ±π: min 3 and max -3 allow yaw ≥ 3 or ≤ -3.
    // yawLimited is computed from the unwrapped arguments, so the default -π to π (width 2π)
    // counts as unlimited.
    public void setYawRange(float minOrientation, float maxOrientation) {
        yawWraps = minOrientation > maxOrientation;
        minYaw = wrapAngle(minOrientation);
        maxYaw = wrapAngle(maxOrientation);
        yawLimited = (maxOrientation - minOrientation) < YAW_RANGE_LIMIT;
    }

    // Resuming afterwards lets touch-mode sensor offsets re-anchor to the new view.
    public void jumpTo(float yaw, float pitch) {
        applyOrientation(yaw, pitch, true);
        resumeSensor();
    }

    // In the wrapping case the forbidden region lies between maxYaw and minYaw. A yaw there snaps
    // to the nearer bound by wrapped distance: with min 3 and max -3, yaw -1 is 2 from max and
    // about 2.283 from min, so it snaps to -3.
    private float clampYaw(float yaw) {
        if (!yawLimited) {
            return yaw;
        }

        if (!yawWraps) {
            if (yaw < minYaw) {
                return minYaw;
            }
            if (yaw > maxYaw) {
                return maxYaw;
            }
            return yaw;
        }

        if (!(yaw > maxYaw && yaw < minYaw)) {
            return yaw;
        }

        float distanceToMax = Math.abs(wrapAngle(yaw - maxYaw));
        float distanceToMin = Math.abs(wrapAngle(yaw - minYaw));
        return (distanceToMax < distanceToMin) ? maxYaw : minYaw;
    }

    // The bounds never go past ±MAX_PITCH, whatever is requested.
    public void setPitchRange(float minAngle, float maxAngle) {
        minPitch = Math.max(minAngle, -MAX_PITCH);
        maxPitch = Math.min(maxAngle, MAX_PITCH);
    }

    private float clampPitch(float pitch) {
        if (pitch < minPitch) {
            return minPitch;
        }
        if (pitch > maxPitch) {
            return maxPitch;
        }
        return pitch;
    }

    // The listener and refresh run only when renderer.setViewScale reports true.
    public void setZoom(float scale, boolean dispatch) {
        if (clampAndApplyZoom(scale)) {
            if (listener != null) {
                listener.onScroll(this, renderer.getViewportRatio(), renderer.getMinRange());
            }
            if (dispatch) {
                refresh();
            }
        }
    }

    // Stopping first clears both flags. Only when some animation is active is the sensor frozen
    // and a first frame requested to start the loop.
    private void startAnimation(boolean orientation, boolean zoom) {
        stopAnimation();
        animatingZoom = zoom;
        animatingOrientation = orientation;
        if (updateMoving()) {
            freeze();
            requestFrame(false);
        }
    }

    // Yaw and pitch animators always start together with equal durations, so the yaw animator's
    // end stands for both. Once nothing is animating, the sensor resumes.
    private void stepAnimation(long time) {
        if (animatingOrientation) {
            applyOrientation(yawAnimator.getValue(time), pitchAnimator.getValue(time), false);
            animatingOrientation = !yawAnimator.isFinished(time);
        }
        if (animatingZoom) {
            setZoom(zoomAnimator.getValue(time), false);
            animatingZoom = !zoomAnimator.isFinished(time);
        }
        moving = updateMoving();
        if (!moving) {
            resumeSensor();
        }
    }

    // This does not resume the sensor; callers that need it call resumeSensor themselves.
    private void stopAnimation() {
        animatingZoom = false;
        animatingOrientation = false;
        updateMoving();
    }

    // Readings are ignored unless the sensor mode is reliable and the view is not frozen. Sensor
    // pitch is negated. Outside settling, a move past the larger threshold does not move the view:
    // the offsets are rebased onto the last applied pose and settling begins for 10 frames. While
    // settling, readings within the larger threshold of the settle point count the frames down. A
    // larger move resets the settle point and the count and lets the view follow. A reading taken
    // just after recalibration bypasses all of this.
    @Override
    public void onOrientationChanged(SensorHub hub, float yaw, float pitch, float roll) {
        if (sensorReliable && !frozen) {
            sensorYaw = yaw;
            sensorPitch = -pitch;
            boolean recalibrated = offsetDirty;
            updateSensorOffsets();
            yaw = sensorYaw + yawOffset;
            pitch = sensorPitch + pitchOffset;

            float threshold = settling ? 0.0008726646f : 0.034906585f;
            if (recalibrated || Math.abs(yaw - lastYaw) > threshold || Math.abs(pitch - lastPitch) > threshold) {
                // While settling, small movements are ignored until the frame count runs out
                if (recalibrated) {
                    settling = false;
                } else if (settling && (Math.abs(yaw - settleYaw) < 0.034906585f) && (Math.abs(pitch - settlePitch) < 0.034906585f)) {
                    settleFrames--;
                    settling = settleFrames > 0;
                } else {
                    if (!settling) {
                        yaw = lastYaw;
                        yawOffset = yaw - sensorYaw;
                        pitch = lastPitch;
                        pitchOffset = pitch - sensorPitch;
                    }
                    settling = true;
                    settleFrames = 10;
                    settleYaw = yaw;
                    settlePitch = pitch;
                }

                lastPitch = pitch;
                lastYaw = yaw;
                applyOrientation(yaw, pitch, true);
            }
        }
    }

    // In touch mode each offset is the wrapped difference between the current view and the sensor,
    // so the first sensor-driven frame lands where the user left the view. In other modes the
    // offsets are zero and the sensor acts as absolute.
    private void updateSensorOffsets() {
        if (offsetDirty) {
            if (touchMode) {
                yawOffset = angleDelta(renderer.getFocusDistance(), sensorYaw);
                pitchOffset = angleDelta(renderer.getMaxRange(), sensorPitch);
            } else {
                yawOffset = pitchOffset = 0;
            }
            offsetDirty = false;
        }
    }

    @Override
    public void onLocationChanged(SensorHub arg0, double arg1, double arg2, double arg3) {
    }

    // Only mode 2 counts as reliable. Any change marks the offsets for recomputation on the next
    // reading.
    @Override
    public void onOrientationModeChanged(SensorHub hub, int mode) {
        boolean state = mode == 2;
        if (state != sensorReliable) {
            sensorReliable = state;
            markOffsetDirty();
        }
    }

    @Override
    public void onModeChanged(SensorHub hub, int mode) {
    }

    public BitmapPool getBitmapLoader() {
        return renderer.getTracker();
    }

    public AtlasLoader getImageListGL() {
        return renderer.getTexture();
    }

    public JGARViewListener getListener() {
        return listener;
    }

    public void setBitmapLoader(BitmapPool loader) {
        renderer.setTextureLoaderFor(loader);
    }

    public void setCameraPoint(GeoPoint geo) {
        setCameraPoint(geo.toMercator());
    }

    public void setImageListGL(AtlasLoader list) {
        renderer.setTexture(list);
    }

    public void setListener(JGARViewListener listener) {
        this.listener = listener;
    }

    // While moving, each state change requests another frame, keeping the render-when-dirty loop
    // going.
    public void onStateChanged(RenderState arg0) {
        if (moving) {
            requestFrame(false);
        }
        if (paused) {
            pause();
        }
    }

    // Advances animations to the current animation clock; it does nothing when idle.
    public void update() {
        if (moving) {
            stepAnimation(AnimationUtils.currentAnimationTimeMillis());
        }
    }

    // Registers with or unregisters from the SensorHub singleton only on a real change, so the
    // listener is never added twice.
    public void setSensorEnabled(boolean enable) {
        if (sensorEnabled != enable) {
            sensorEnabled = enable;
            if (enable) {
                SensorHub.getInstance().addSensorListener(this, 1, getContext());
            } else {
                SensorHub.getInstance().removeSensorListener(this, 1);
            }
        }
    }

    public void setCameraPoint(MercatorPoint mg) {
        renderer.setCameraPosition(mg);
        if (listener != null) {
            listener.onPositionUpdated(this, mg);
        }
    }

    // With limits 0.5 to 2, a scale of 3 applies 2.
    private boolean clampAndApplyZoom(float scale) {
        if (scale < minZoom) {
            return renderer.setViewScale(minZoom);
        } else if (scale > maxZoom) {
            return renderer.setViewScale(maxZoom);
        } else {
            return renderer.setViewScale(scale);
        }
    }

    public float getFontSize() {
        return renderer.getRange();
    }

    public float getHeightFarARItem() {
        return renderer.getMarginX();
    }

    public float getHeightNearARItem() {
        return renderer.getMarginY();
    }

    public float getHorizontalOrientation() {
        return renderer.getFocusDistance();
    }

    public int getMode() {
        return renderer.getMode();
    }

    @Override
    public float getRotation() {
        return rotation;
    }

    public Typeface getTypeface() {
        return renderer.getTypeface();
    }

    public float getVerticalOrientation() {
        return renderer.getMaxRange();
    }

    public float getWidthFarARItem() {
        return renderer.getMarginYLimit();
    }

    public float getWidthNearARItem() {
        return renderer.getMarginXLimit();
    }

    // Both detectors see every event. An ACTION_UP that did not end in a fling resumes the sensor
    // at once, and flinging is cleared after each event.
    public boolean onTouchEvent(MotionEvent event) {
        boolean scaleHandled = scaleDetector.onTouchEvent(event);
        boolean flingHandled = gestureDetector.onTouchEvent(event);

        if (!flinging && event.getAction() == MotionEvent.ACTION_UP) {
            resumeSensor();
        }
        flinging = false;
        return flingHandled || scaleHandled || super.onTouchEvent(event);
    }

    public void setAltitude(float altitude) {
        renderer.setZoom(altitude);
    }

    // Resets the view scale to 1, clamped and without a refresh, and always notifies the listener
    // even when nothing changed.
    public void setFOV(float angle) {
        renderer.setRawZoom(angle);
        setZoom(1f, false);
        if (listener != null) {
            listener.onScroll(this, renderer.getViewportRatio(), renderer.getMinRange());
        }
    }

    public void setFontSize(float radius) {
        if (renderer != null) {
            renderer.setRange(radius);
        }
    }

    public void setHeightFarARItem(float arg0) {
        renderer.setMarginX(arg0);
    }

    public void setHeightNearARItem(float arg0) {
        renderer.setMarginY(arg0);
    }

    public void setItems(List<ARItem> items) {
        renderer.setObjects(items);
        refresh();
    }

    // Mode 0 is touch mode, and mode 1 switches the sensor on. Other modes leave the sensor as it
    // was, so leaving mode 1 does not switch it off.
    public void setMode(int mode) {
        renderer.setMode(mode);
        touchMode = mode == 0;
        if (mode == 1) {
            setSensorEnabled(true);
        }
    }

    public void setOffsetNorth(float arg0) {
        renderer.setTilt(arg0);
    }

    // At least six files are required. Selection and objects are cleared before the files are
    // handed to the renderer, and any extra elements are passed on too.
    public void setPanorama(File[] sides) {
        if (sides.length >= 6) {
            stopAnimation();
            renderer.selectObject(null);
            renderer.setObjects(null);
            renderer.setFiles(sides);
            resumeSensor();
        } else {
            Log.e("JGArView", "insufficient panorama sides");
        }
    }

    public void setRangeVision(float offset) {
        renderer.setHeading(offset);
    }

    // Converts degrees to radians; for example, 90 gives cos 0 and sin 1, which are cached for
    // gesture mapping. The View's own rotation stays 0 and the angle goes to the renderer instead.
    @Override
    public void setRotation(float arg0) {
        rotation = (float) (arg0 * 0.017453292519943295);
        cosRotation = (float) Math.cos(rotation);
        sinRotation = (float) Math.sin(rotation);
        super.setRotation(0f);
        if (renderer != null) {
            renderer.setScale(rotation);
        }
    }

    public void setTypeface(Typeface project) {
        if (renderer != null) {
            renderer.setTypeface(project);
        }
    }

    public void setWidthFarARItem(float arg0) {
        renderer.setMarginXValue(arg0);
    }

    public void setWidthNearARItem(float arg0) {
        renderer.setMarginYValue(arg0);
    }

    // Returns the shortest signed difference: a = 3 and b = -3 give 6, which is past π, so the
    // result is about -0.283.
    private float angleDelta(float a, float b) {
        float delta = a - b;
        if (delta > (float) MercatorConstants.pi || delta < -(float) MercatorConstants.pi) {
            delta += (float) ((a > b) ? -MercatorConstants.twoPi : MercatorConstants.twoPi);
        }
        return delta;
    }

    private boolean updateMoving() {
        moving = animatingOrientation || animatingZoom;
        return moving;
    }

    // The renderer must exist before readAttributes, because setTypeface and setFontSize forward
    // to it. The EGL version and config (RGBA 8888, 16-bit depth, no stencil) must be set before
    // setRenderer. The defaults are a full yaw circle, pitch ±MAX_PITCH, zoom 0.5 to 2 and a field
    // of view of π/4.
    private void initView(Context context, AttributeSet aSet) {
        paused = false;
        renderer = new ARRenderer(context, this);
        readAttributes(context, aSet);
        renderer.setScale(rotation);
        moving = false;
        if (context != null) {
            scaleDetector = new ScaleGestureDetector(context, scaleListener);
            gestureDetector = new GestureDetector(context, gestureListener);
        }
        rendering = true;
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        setPreserveEGLContextOnPause(true);
        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        if (!isInEditMode()) {
            setZOrderMediaOverlay(true);
        }
        setYawRange(-HALF_TURN, HALF_TURN);
        setPitchRange(-MAX_PITCH, MAX_PITCH);
        setZoomLimits(500f / 1000f, 2000f / 1000f);
        setZoom(1f, false);
        setFOV((float) MercatorConstants.quarterPi);

        DecelerateInterpolator interpolator = new DecelerateInterpolator();
        yawAnimator = new ScalarAnimator(interpolator);
        pitchAnimator = new ScalarAnimator(interpolator);
        zoomAnimator = new ScalarAnimator(interpolator);
        sensorReliable = false;
        frozen = false;
        sensorEnabled = false;
        offsetDirty = true;
        yawOffset = 0f;
        pitchOffset = 0f;
        settling = false;
        settleFrames = 0;
        // Starts in touch mode with the sensor off.
        setMode(0);
    }

    // The custom font is taken only when TextManager has an instance. textSize is read as a
    // dimension with 12 as the fallback, and each TypedArray is recycled before the next is
    // obtained.
    private void readAttributes(Context context, AttributeSet aSet) {
        if (aSet != null) {
            TypedArray attributes = context.obtainStyledAttributes(aSet, GalleryResourceIds.customFont);
            if (attributes.getIndexCount() > 0 && TextManager.getInstance() != null) {
                String name = attributes.getString(attributes.getIndex(0));
                Typeface tf = TextManager.getInstance().getTypeface(name);
                if (tf != null) {
                    setTypeface(tf);
                }
            }
            attributes.recycle();
            attributes = context.obtainStyledAttributes(aSet, TEXT_SIZE_ATTR);
            if (attributes.getIndexCount() > 0) {
                setFontSize(attributes.getDimension(0, 12f));
            }
            attributes.recycle();
        }
    }

    // Velocity is scaled by 500 × 0.0005 = 0.25, so 4000 px/s becomes 1000. The signs are opposite
    // to onScroll because fling velocity follows the finger while scroll distance runs against it.
    // Only yaw is clamped here; applyOrientation clamps pitch during the 500 ms animation.
    private void fling(float velocityX, float velocityY) {
        long time = AnimationUtils.currentAnimationTimeMillis();
        velocityX = velocityX * 500f * .0005f;
        velocityY = velocityY * 500f * .0005f;

        float yaw = renderer.getFocusDistance() - (float) Math.atan((velocityX * cosRotation + velocityY * sinRotation) * renderer.getScaleY());
        float pitch = renderer.getMaxRange() + (float) Math.atan((velocityY * cosRotation - velocityX * sinRotation) * renderer.getProjScaleY());

        yawAnimator.start(renderer.getFocusDistance(), yaw = clampYaw(yaw), time, 500L);
        pitchAnimator.start(renderer.getMaxRange(), pitch, time, 500L);
    }

    private void freeze() {
        frozen = true;
    }
}
