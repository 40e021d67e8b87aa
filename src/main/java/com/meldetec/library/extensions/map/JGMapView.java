/*
 * Android map widget that puts an OpenGL surface drawn by MapRenderer inside a layout and steers a
 * MapCamera from touch gestures and from code. Pinch gestures change the camera scale around the
 * focus point, drags shift the center, and flings start timed center animations. moveTo either
 * animates center and scale with ValueAnimator2 instances or jumps straight to the target. Those
 * animations advance when getCoords is called, and onViewChanged keeps requesting frames while
 * they run. Moves, rotations and layer edits call requestRedraw because the surface only draws
 * when asked. Selected overlay items and their floating views, built through the
 * MapOverlayListener, are kept in two parallel lists and repositioned on every view change.
 */
package com.meldetec.library.extensions.map;

import map.view.MapCamera;
import map.view.MapLayer;
import map.view.MapOverlayListener;
import map.view.MapTransform;
import map.view.MapTransformState;
import map.view.MapViewCallback;
import mapoverlay.Overlay;
import overlay.AnimatedOverlay;
import overlay.MapLine;
import overlay.MapOverlayItem;
import app.geo.MercatorPoint;
import app.params.BitmapPool;
import app.map.overlay.AnimatedSpriteMarker;
import animation.ValueAnimator2;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * Mapa basado en OpenGL
 */
public class JGMapView extends RelativeLayout implements MapViewCallback {
	
	/**
	 * Lower bound for the per-event divisor in applyScale, so the camera scale is never divided by
	 * zero or a negative number.
	 */
	final static private double MIN_SCALE_FACTOR = 0.00001;

	/**
	 * Owns the GL drawing, converts between screen and geo coordinates, and finds tapped items;
	 * most public methods forward to it and then ask for a redraw.
	 */
	MapRenderer renderer;
	/**
	 * Camera state (center, scale, rotation, zoom limits) that gestures and animations change and
	 * the renderer reads through getCoords.
	 */
	MapCamera coords;
	GLSurfaceView glView;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	private boolean touchMovementEnabled;
	private boolean renderEnabled;
	private boolean longTapEnabled = false;
	private boolean doubleTouchEnabled;
	private boolean deselectOnTouchOutside;
	private boolean multipleItemSelection;
	
    public interface OnAnimationEndListener {
    	void onAnimationEnd(JGMapView v, boolean notCancelled);
    }
    
    private MercatorPoint targetCenter;
	private double targetZoom;
	private OnAnimationEndListener pendingCallback = null;
	private boolean canTouchObjects = true;
	private boolean animating = false;
	private Rect padding = new Rect();
	private RectF visibleArea = new RectF();
	private boolean zoomAnimating;
	private boolean scrollAnimatingX;
	private ValueAnimator2 scrollAnimX;
	private ValueAnimator2 scrollAnimY;
	private ValueAnimator2 animRotation;
	private MercatorPoint savedCenter;
	private double savedZoom;
    private int animDuration;
    /**
     * Selected MapOverlayItem objects; itemViews holds the AnimatedOverlay shown for each, at the
     * same index, so both lists must be added to and removed from together.
     */
    private ArrayList items = new ArrayList();
    private ArrayList itemViews = new ArrayList();
    private MapOverlayListener listener;

	// Gestos.
    private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        // Scratch objects reused on every scale event to avoid allocating during the gesture.
        private MercatorPoint tmpCenter = new MercatorPoint(0, 0);
        private PointF focusPoint = new PointF();

        /**
         * Cambia el factor de eacala del mapa
         */
        private void applyScale(ScaleGestureDetector detector) {
            // Ajusta el factor de escala a la densidad y limita su mínimo.
            if (detector.isInProgress()) {
                double scale;

                // The raw factor is scaled by the content scale around 1.0, e.g. factor 1.1 with
                // content scale 2 gives 1.2; factor 0.4 gives -0.2, which the clamp below raises
                // to MIN_SCALE_FACTOR.
                scale = detector.getScaleFactor() - 1.0f;
                scale = 1.0f + (float) scale * renderer.getContentScale();
                if (scale < JGMapView.MIN_SCALE_FACTOR)
                    scale = JGMapView.MIN_SCALE_FACTOR;
                // Dividing the camera scale by a value above 1 zooms in.
                coords.setScale(coords.getScale() / scale);

                if (!coords.isCenterLocked()) {
                    // Touch coordinates are in device pixels and are divided by the content scale
                    // to reach the units the camera works in.
                    focusPoint.set(detector.getFocusX() / renderer.getContentScale(), detector.getFocusY() / renderer.getContentScale());
                    coords.screenToMap(focusPoint, tmpCenter);    // Obtengo el punto correspondiente al foco
                    // Moves the center toward the focus by 1/scale of their distance so the map
                    // point under the fingers stays put, e.g. focus x=100, center x=200, scale 2
                    // gives a new center x=150.
                    tmpCenter.x = tmpCenter.x + (coords.getCenter().x - tmpCenter.x) / scale;
                    tmpCenter.y = tmpCenter.y + (coords.getCenter().y - tmpCenter.y) / scale;
                    // Cambio el centro para que se mantenga ese punto.
                    coords.setCenter(tmpCenter);
                }

                // Passing true stops any running move animation so it does not fight the pinch.
                requestRedrawOf(JGMapView.this, true);
            }
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            applyScale(detector);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            applyScale(detector);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            applyScale(detector);
        }
    }; 

	
    /**
     * Gestor de gestos que no sean de escalado
     */
	private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			if (isTouchMovementOn(JGMapView.this)) {
				// Si el centro no está bloqueado
				if (!coords.isCenterLocked()) {
					// Velocities are converted to camera units before the fling target is
					// computed.
					flingView(JGMapView.this, velocityX/renderer.getContentScale(), velocityY/renderer.getContentScale());
					// Only the scroll flag is set; the fling has no completion callback.
					startAnimationsOf(JGMapView.this, true, false, null);
				}
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			if (isTouchMovementOn(JGMapView.this)) {
				if (!coords.isCenterLocked()) {
					// Desplaza el centro del mapa según la distancia recorrida
					coords.setCenterAtScreen(distanceX/renderer.getContentScale(), distanceY/renderer.getContentScale());
					requestRedrawOf(JGMapView.this, true);
				}
			}
			return true;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Object view;
			boolean changed = false;
			// Tapping anywhere first drops the current selection when that option is on, without
			// redrawing yet.
			if (isDeselectEnabled(JGMapView.this)) {
				clearItems(JGMapView.this, false);
				changed = true;  // Fuerza el recálculo
			}				

			// Aqui intento detectar si se ha pulsado en un BillBoard
			if (canTouch(JGMapView.this)) {
				// A hit on a rendered item is handled by the renderer, so the redraw that the
				// deselection would trigger is skipped.
				view = renderer.getItemAt(new PointF(e.getX()/ renderer.getContentScale(), e.getY()/renderer.getContentScale()));
				if (view != null) {
					changed = false;  // Si se ha pulsado en un marcador no se redibuja
				}
			}

			// Si se borraron elementos requerir render
			if (changed) {
				requestRedrawOf(JGMapView.this, false);
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (isLongTapOn(JGMapView.this)) {
				if (getListenerOf(JGMapView.this) != null) {
					// The long-press point is converted to a geographic point and reported through
					// onCenterChanged.
					getListenerOf(JGMapView.this).onCenterChanged(
							renderer.screenToGeoPoint(
									new PointF(e.getX()/ renderer.getContentScale(), e.getY()/renderer.getContentScale())));
				}
			}
			super.onLongPress(e);
		}
	};

	public JGMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	/**
	 * In the layout editor only the two selection flags are set and no GL surface, camera or
	 * detectors are created, which is why onMeasure checks isInEditMode.
	 */
	private void initView(Context context, AttributeSet attrs) {
        deselectOnTouchOutside = true;
        multipleItemSelection = false;
		if (isInEditMode()) return;
		
		scaleDetector = new ScaleGestureDetector(context, scaleListener);
		gestureDetector = new GestureDetector(context, gestureListener);
		touchMovementEnabled = true;
        coords = new MapCamera();
		
		renderer = new MapRenderer(context);
		
		glView = new GLSurfaceView(context);
		renderer.setViewCallback(this);
		// Rellena los datos del glView al MapViewRenderer
		renderer.setGlView(glView);
		// Asks the surface to keep its GL context across pause so textures need not be reloaded on
		// resume.
		glView.setPreserveEGLContextOnPause(true);

		// Requests an OpenGL ES 2 context with 8 bits per RGBA channel, a 16-bit depth buffer and
		// no stencil.
		glView.setEGLContextClientVersion(2);
        glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		glView.setRenderer(renderer);
		// Frames are drawn only on requestRender, so every visual change must go through
		// requestRedraw.
		glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		if (!isInEditMode())
			glView.setZOrderOnTop(false);
		addView(glView, 0, new RelativeLayout.LayoutParams(-1, -1));

        zoomAnimating = false;
        scrollAnimatingX = false;
        // One decelerating interpolator is shared by the three animators, so each animation slows
        // toward its end.
        DecelerateInterpolator interpol = new DecelerateInterpolator();
        scrollAnimX = new ValueAnimator2(interpol);
        scrollAnimY = new ValueAnimator2(interpol);
        animRotation = new ValueAnimator2(interpol);
        // Duration passed to animateTo for item views created in onElementClick.
        animDuration = 1;
	}
	
	public void pause() {
		glView.onPause();
	}
	
	public void resume() {
		glView.onResume();
	}


	@Override
	public void setBackgroundColor(int color) {
		renderer.setBackgroundColor(color);
	}
	
    public int getDrawMode() {
        return renderer.getDrawMode();
    }
    
    public int getMaxTextureSize() {
        return renderer.getMaxTextureSize();
    }

    public void setDrawMode(int value) {
        renderer.setDrawMode(value);
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The visible area depends on the measured size and the padding, so it is recomputed on
		// each measure.
		if (!isInEditMode())
			updateVisibleArea(getMeasuredWidth(), getMeasuredHeight());
	}

	/**
	 * Intercepta el toque y se lo pasa a los detectores de gestos
	 * @param event MotionEvent
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;

		try {
			// Both detectors see every event; the gesture detector call comes first in the OR so
			// it still runs when the scale detector already consumed the event.
			result = scaleDetector.onTouchEvent(event);
			result = gestureDetector.onTouchEvent(event) || result;
		} catch (Exception e) {
			// A detector exception is logged and the event then falls through to the default
			// handling.
			Log.e("Motion Error", e.getMessage());
		}

		return result || super.onTouchEvent(event);
	}


    private void startFling(float velocityX, float velocityY) {
        long currentTime = AnimationUtils.currentAnimationTimeMillis();
        MercatorPoint initial = coords.getCenter();
        // The offset is velocity times 500 times 0.0005, i.e. a quarter of the velocity in the
        // opposite direction, e.g. 1000 px/s gives -250.
        final float FACTOR = 500.0f;
        MercatorPoint target = coords.mapToScreen(initial,
                -velocityX * FACTOR * 0.0005f,
                -velocityY * FACTOR * 0.0005f);
        // Both axes share the same start time and 500 ms duration, so updateAnimation can judge
        // the end of the scroll by the X animator alone.
        scrollAnimX.start(initial.x, target.x, currentTime, 500);
        scrollAnimY.start(initial.y, target.y, currentTime, 500);
    }

    private void animateCenterTo(final double x, final double y)
    {
        long currentTime = AnimationUtils.currentAnimationTimeMillis();
        MercatorPoint initial = coords.getCenter();
        scrollAnimX.start(initial.x, x, currentTime, 500);
        scrollAnimY.start(initial.y, y, currentTime, 500);
    }

    private void animateZoomTo(final double scale)
    {
        long currentTime = AnimationUtils.currentAnimationTimeMillis();
        // animRotation is the animator used for the camera scale; updateAnimation feeds its value
        // to setScale.
        animRotation.start(coords.getScale(), scale, currentTime, 500);
    }

	private void prepareMove() {
	}

    private void moveTo(MercatorPoint point, double zoom, boolean simulate, int effect, OnAnimationEndListener callback)
    {
        // With simulate set, the camera first adjusts the requested point and zoom and the move
        // uses those results.
        if (simulate) {
            // Calcula la posición y el zoom finales
            Pair<MercatorPoint, Double> values = coords.simulateZoomTo(point, zoom);
            zoom = values.second;
            point = values.first;
        }

        prepareMove();

        boolean centerChanged;
        boolean zoomChanged;

        // effect 0 animates only when canMoveTo accepts the target, effect 1 always animates, and
        // any other value jumps straight there.
        if (effect == 0 ? canMoveTo(point, zoom) : effect == 1) {
            centerChanged = !point.equals(getCenter());
            // Zoom differences below 1e-7 count as unchanged, so no scale animation is started for
            // them.
            zoomChanged = Math.abs(zoom - getZoom()) > 0.0000001;
            // Stopping first fires any earlier pending callback with notCancelled false before the
            // new one is stored.
            stopAnimations();
            if (centerChanged)
                animateCenterTo(point.x, point.y);
            if (zoomChanged)
                animateZoomTo(coords.scaleForZoom(zoom));
            startAnimations(centerChanged, zoomChanged, callback);
        }
        else {
            // The jump sets center and zoom between pause and resume so the camera sees them as
            // one change.
            coords.pause();
            coords.setCenter(point);
            coords.setTargetZoom(zoom);
            coords.resume();
            // requestRedraw(true) cancels running animations, and only afterwards is the new
            // callback stored and fired with true.
            requestRedraw(true); // Detiene las animaciones
            pendingCallback = callback;
            invokePendingCallback(true);
        }
    }

    public boolean canMoveTo(final MercatorPoint point, final double zoom)
    {
        // Animation is allowed when the zoom changes by less than 2.5, e.g. from 10 to 12, and
        // isVisibleAt accepts the point with factor 1.0.
        return Math.abs(zoom - getZoom()) < 2.5 && coords.isVisibleAt(point, 1.0);
    }

    public boolean containsPoint(MercatorPoint point) {
        return coords.containsPoint(point);
    }

    /**
     * The target is copied and turned into savedCenter and savedZoom through the camera's
     * simulation; restoreView moves back to them.
     */
    public void setTarget(MercatorPoint target, double zoom) {
        targetCenter = new MercatorPoint(target);
        targetZoom = zoom;
        updateTarget();
    }

    public void panTo(MercatorPoint point, int effect) {
        moveTo(point, coords.getZoom(), true, effect, null);
    }

    public void stopRendering() {
        renderEnabled = false;
    }
    
    public void setMapPadding(int left, int top, int right, int bottom) {
        padding.set(left, top, right, bottom);
        // Uses the current layout size; before layout that is zero, which leaves the visible area
        // empty until onMeasure runs.
        updateVisibleArea(getWidth(), getHeight());
    }
	
	public void enableRendering(boolean animationPending){
		renderEnabled = true;
		if (animationPending) 
			requestRedraw(false);
	}

	/**
	 * Comprueba si el marcador está en pantalla
	 * @param marker AnimatedOverlay a evaluar
	 * @param type 0: basta con que se vea en parte; 1: debe verse entero y si no se mueve el mapa
	 * @return true si el marcador no está visible según el tipo
	 */
	private boolean keepMarkerVisible(AnimatedOverlay marker, int type) {
		// The marker's screen rectangle is compared with visibleArea, which already excludes
		// padding and a small margin.
		PointF markerPos = renderer.geoToScreen(marker.getGeoCenter());
		RectF rect = marker.getRectAt(markerPos);
		if (type == 0) {
			 // Type 0 reports true only when no part of the marker overlaps the visible area.
			 return !RectF.intersects(visibleArea, rect);
		}
		else {
			if (!visibleArea.contains(rect)) {
				if (type == 1) {
					// For type 1 the screen position is shifted by exactly the overflow on each
					// axis, e.g. rect.left -20 against visibleArea.left 10 moves it 30 pixels
					// right.
					if (visibleArea.left > rect.left)
						markerPos.x += (visibleArea.left - rect.left);
					else if (rect.right > visibleArea.right)
						markerPos.x -= (rect.right - visibleArea.right);
					if (visibleArea.top > rect.top)
						markerPos.y += (visibleArea.top - rect.top);
					else if (rect.bottom > visibleArea.bottom)
						markerPos.y -= (rect.bottom - visibleArea.bottom);
					MercatorPoint p = renderer.screenToGeo(markerPos);
					// The geo difference between the marker and its shifted position is added to
					// the current center, moving the map so the marker lands inside the visible
					// area.
					p.x = getCenter().x + (marker.getGeoCenter().x - p.x);
					p.y = getCenter().y + (marker.getGeoCenter().y - p.y);
					// The pan uses effect 0, so it animates only when canMoveTo allows it and
					// jumps otherwise.
					moveTo(p, coords.getZoom(), false, 0, null);
				}
				// Any type other than 0 returns true when the marker is not fully inside, but only
				// type 1 moves the map.
				return true;
			}
		}
		return false;
	}

	/**
	 * Requiere render
	 * @param stopAnimations detiene las animaciones
	 */
	private void requestRedraw(boolean stopAnimations) {
		if (stopAnimations)
			stopAnimations();
		// renderEnabled starts false, so nothing is drawn until enableRendering is called, and
		// stopRendering suppresses later requests.
		if (renderEnabled) {
			renderer.prepareFrame();
			glView.requestRender();	
		}
	}

    private boolean isAnimating() {
        // One scroll flag covers both axes because the X and Y animators always start together.
        animating = scrollAnimatingX || zoomAnimating;
        return animating;
    }

    private void stopAnimations() {
        invokePendingCallback(false);
        zoomAnimating = false;
        scrollAnimatingX = false;
        isAnimating(); // Actualiza el estado de animación
    }

    private void startAnimations(boolean scrollAnimationX, boolean zoomAnimation, OnAnimationEndListener callback) {
        stopAnimations();
        zoomAnimating = zoomAnimation;
        scrollAnimatingX = scrollAnimationX;
        pendingCallback = callback;
        if (isAnimating())
            requestRedraw(false);
        else
            invokePendingCallback(true);
    }

    /**
     * The callback is posted to the surface view's queue so it runs after the current call
     * returns, and the field is cleared so it fires at most once.
     */
    private void invokePendingCallback(final boolean notCancelled) {
        if (pendingCallback != null) {
            final OnAnimationEndListener callback = pendingCallback;
            renderer.getSurfaceView().post(
                    new Runnable() {
                        public void run() {
                            callback.onAnimationEnd(JGMapView.this, notCancelled);
                        }
                    });
            pendingCallback = null;
        }
    }

    /**
     * Especifica el tamaño visible del mapa, descontando los padding
     */
    private void updateVisibleArea(int sw, int sh) {
        if (sw == 0 || sh == 0)
            visibleArea.set(0, 0, 0, 0);
        else {
            // The area is inset by the padding plus a margin of four content-scale units, e.g.
            // 1080x1920 with bottom padding 200 and content scale 3 gives 12,12 to 1068,1708.
            final float k = getContentScale() * 4;
            visibleArea.set(padding.left + k, padding.top + k, sw - padding.right - k, sh - padding.bottom - k);
            // A padding larger than the view leaves an empty area instead of an inverted
            // rectangle.
            if (visibleArea.left >= visibleArea.right || visibleArea.top >= visibleArea.bottom)
                visibleArea.set(0, 0, 0, 0);
        }
    }
    
    private void updateTarget() {
    	Pair<MercatorPoint,Double> coords = this.coords.simulateZoomTo(targetCenter, targetZoom);
    	savedCenter = coords.first;
    	savedZoom = coords.second;
    }

    /**
     * Static accessors let the anonymous gesture listeners and runnables reach this view's private
     * state and methods.
     */
    static boolean canTouch(JGMapView v) {
    	return v.canTouchObjects;
    }

    static boolean isTouchMovementOn(JGMapView v) {
    	return v.touchMovementEnabled;
    }

    static boolean isLongTapOn(JGMapView v) {
    	return v.longTapEnabled;
    }

    static boolean checkMarker(JGMapView v, AnimatedOverlay marker, int type) {
		return v.keepMarkerVisible(marker, type);
    }

    static boolean isDeselectEnabled(JGMapView v) {
    	return v.deselectOnTouchOutside;
    }

    static void clearItems(JGMapView v, boolean refresh) {
    	v.flushItems(refresh);
    }

    static MapOverlayListener getListenerOf(JGMapView v) {
    	return v.listener;
    }

    static void flingView(JGMapView v, float velocityX, float velocityY) {
    	v.startFling(velocityX, velocityY);
    }

    static void requestRedrawOf(JGMapView v, boolean stopAnimations) {
    	v.requestRedraw(stopAnimations);
    }

    static void startAnimationsOf(JGMapView v, boolean scrollAnimation, boolean zoomAnimation, OnAnimationEndListener callback) {
    	v.startAnimations(scrollAnimation, zoomAnimation, callback);
    }

    /**
     * Actualiza la posición de los views en el array itemViews
     */
    private void updateItemPositions() {
        if (itemViews.size() > 0) {
            // A single PointF is passed to geoToScreenInto for every view instead of allocating
            // one per view.
            PointF tmpCoordinate = new PointF();
            for (Object itemView1 : itemViews) {
                AnimatedOverlay itemView = (AnimatedOverlay) itemView1;
                itemView.moveTo(renderer.geoToScreenInto(itemView.getGeoCenter(), tmpCoordinate));
            }
        }
    }

	/**
	 * Elimina todos los items
	 * @param animated true para redibujar el mapa
	 */
    private void flushItems(boolean animated){
    	if (items.size() > 0) {
			for (Object item : items) {
				((MapOverlayItem)item).setEnabled(false);
				// The listener is notified through onElementSelected for each item as it is
				// deselected.
				if (listener!=null) listener.onElementSelected(this, ((MapOverlayItem)item));
			}
			for (Object item : itemViews) {
				((AnimatedOverlay)item).setAnimated(true);
				((AnimatedOverlay)item).detach(this);
			}
			items.clear();
			itemViews.clear();
			// The redraw is optional so callers that redraw afterwards, such as onElementClick,
			// avoid a second frame.
			if (animated)
	            requestRedraw(false);
    	}
    }

    public BitmapPool getBitmapLoaderListener() {
        return renderer.getRenderContext();
    }

	public MercatorPoint getCenter() {
		return coords.getCenter();
	}

	@Override
	public MapCamera getCoords() {
		// En caso de estar en animación crear el objeto con los valores correctos.
		if (animating)
			updateAnimation(AnimationUtils.currentAnimationTimeMillis());
		return coords;
	}

	public MapTransform getDrawableArea() {
		return coords.getTransform();
	}

	public float getContentScale() {
		return renderer.getContentScale();
	}
	
	public MapOverlayListener getListener() {
		return listener;
	}

	@Override
	public float getRotation() {
		return coords.getRotation();
	}

	public double getZoom() {
		return coords.getZoom();
	}
	
	public double getZoomMax() {
		return coords.getMaxZoom();
	}
	
	public double getZoomMin() {
		return coords.getMinZoom();
	}
	
public void moveTo(MercatorPoint point, double zoom, int effect) {
        moveTo(point, zoom, true, effect, null);
    }

    public void moveToWithCallback(MercatorPoint point, double zoom, int effect, OnAnimationEndListener callback) {
        moveTo(point, zoom, true, effect, callback);
    }

    public void setCenter(MercatorPoint center) {
        prepareMove();
		coords.setCenter(center);
        requestRedraw(true);
	}

	public void setBitmapLoaderListener(BitmapPool bitmapLoaderListener) {
        renderer.setRenderContext(bitmapLoaderListener);
	}

	public void setCanTouchObjects(boolean canTouchObjects) {
		this.canTouchObjects = canTouchObjects;
	}

    public void setClipBounds(ArrayList<MapLayer> layers) {
        coords.setLayers(layers);
        // Fitting to bounds is turned on only for a non-empty layer list; null or empty turns it
        // off.
        coords.setFitToBounds(layers != null && layers.size() > 0);
    }

	public void setDeselectItemIfTouchOutside(boolean b) {
        deselectOnTouchOutside = b;
	}

	public void setDoubleTouchEnabled(boolean doubleTouchEnabled) {
		this.doubleTouchEnabled = doubleTouchEnabled;
	}
	
	public void setFixedCenter(boolean fixedCenter) {
		coords.setCenterLocked(fixedCenter);
	}

	public void setListener(MapOverlayListener listener) {
		this.listener = listener;		
	}
	
	public void setLongTapEnabled(boolean longTapEnabled) {
		this.longTapEnabled = longTapEnabled;
	}
	
    public void setMultipleItemSelection(boolean multiple) {
    	multipleItemSelection = multiple;
    }

	@Override
	public void setRotation(float angle) {
		coords.setRotation(angle);
		requestRedraw(false);
	}
	
	public void setTouchMovementEnabled(boolean touchMovementEnabled) {
		this.touchMovementEnabled = touchMovementEnabled;
	}

	public void setZoom(double zoom) {
        prepareMove();
		coords.setTargetZoom(zoom);
        requestRedraw(true);
	}
	
	public void setZoomMax(double zoom) {
		coords.setMaxZoom(zoom);
	}
	
	public void setZoomMin(double zoom) {
		coords.setMinZoom(zoom);
	}

    public void zoomToAnimated(double zoom, int effect) {
        moveTo(coords.getCenter(), zoom, true, effect, null);
    }	

    public void insertLayer(Overlay layer, int position) {
    	renderer.insertOverlay(layer, position);
		requestRedraw(false);
    }

    public void addLayer(Overlay layer) {
    	renderer.addOverlay(layer);
		requestRedraw(false);
    }

    public void removeLayer(Overlay layer) {
    	renderer.removeOverlay(layer);
    	requestRedraw(false);
    }

	public void setShapeText(AnimatedSpriteMarker shape, String text) {
    	renderer.setSpriteText(shape, text);
    	requestRedraw(false);
	}

	public void removeShape(AnimatedSpriteMarker shape) {
		renderer.removeSprite(shape);
		requestRedraw(false);
	}

	/**
	 * Encola un nuevo marker
	 * @param marker 
	 */
	public void addMarker(MapLine marker) {
		renderer.addLine(marker);
		requestRedraw(false);
	}

	/**
	 * Refresh view requesting redraw
	 */
	public void refresh() {
		requestRedraw(false);
	}

	/**
	 * Elimina un marker
	 * @param marker 
	 */
	public void removeMarker(MapLine marker) {
		renderer.removeLine(marker);
		requestRedraw(false);
	}

	/**
	 * Elimina un item seleccionado
	 * @param item 
	 */
	public void removeItem(MapOverlayItem item) {
		// The position in items is also the position of the matching view in itemViews.
		int index = items.indexOf(item);
		if (index != -1) {
			// The listener hears about the item before its view is detached and both lists shrink.
			if (listener!=null) 
				listener.onElementSelected(this, item);
			AnimatedOverlay bal = ((AnimatedOverlay)itemViews.get(index));
			bal.setAnimated(true);
			bal.detach(this);
			itemViews.remove(index);
			((MapOverlayItem)items.get(index)).setEnabled(false);
			items.remove(index);
			requestRedraw(false);
		}
	}

	/**
	 * Carga una imagen
	 * @param name el identificador que se le dará
	 * @param context el contexto
	 * @param resourceId Identificador del recurso de imagenes
	 */
	public void loadResource(String name, Context context,
			int[] resourceId) {
		renderer.loadBitmapResource(name, context, resourceId);
	}
	
    private void updateAnimation(long time) {
        boolean notCancelled = false;
        boolean animatingXY;
        // Camera changes for this step are grouped between pause and resume.
        coords.pause();
        if (scrollAnimatingX) {
            coords.setCenter(new MercatorPoint(scrollAnimX.getValue(time),
                                      scrollAnimY.getValue(time)));
            animatingXY = !scrollAnimX.isFinished(time);
            scrollAnimatingX = animatingXY;
            // notCancelled becomes true only when an animation reaches its end during this step.
            if (!animatingXY) notCancelled = true;
        }
        if (zoomAnimating) {
            coords.setScale(animRotation.getValue(time));
            animatingXY = !animRotation.isFinished(time);
            zoomAnimating = animatingXY;
            if (!animatingXY) notCancelled = true;
        }
        // The callback fires only once both scroll and zoom are done, e.g. a move that changes
        // center and scale waits for the later of the two.
        if (notCancelled && !isAnimating())
            invokePendingCallback(true);
        coords.resume();
    }

	@Override
	public boolean onElementClick(MapOverlayItem item) {
		// Sin datos de usuario no es un marcador
		if (item.getUserData() == null) return false;
		// An item already selected is accepted again without creating a second view.
		if (item.isEnabled()) return true;
	    if (!multipleItemSelection && items.size() > 0) {
	        // In single-selection mode the old selection is dropped without redraw, since a redraw
	        // follows once the new view is added.
	        flushItems(false);
	    }
	    if (listener != null) {
	    	AnimatedOverlay animatedItem = listener.createElementView(this, item);
	    	// If the listener gives no view or the view has no geo center, the item stays
	    	// unselected and the click is refused.
	    	if (animatedItem == null || animatedItem.getGeoCenter() == null) return false;

	        item.setEnabled(true);
	        items.add(item);
	        itemViews.add(animatedItem);
	
    		final AnimatedOverlay marker = animatedItem;
    		// The listener's priority is used as the type for keepMarkerVisible when the view's
    		// animation ends.
    		final int priority = listener.getElementPriority(this, item);
	    	animatedItem.animateTo(this, animDuration, 
	    			new Runnable() {
						@Override
						public void run() {
							AnimatedOverlay m = marker;
							// When the marker is outside the visible area the view is marked not
							// animated; type 1 also pans the map to bring it in.
							m.setAnimated(!checkMarker(JGMapView.this, m, priority));
						}
			});
    		// The new view is placed at its item's screen position at once instead of waiting for
    		// the next view change.
    		animatedItem.moveTo(renderer.geoToScreen(animatedItem.getGeoCenter()));
	    	requestRedraw(false);
	        return true;
	    }
		
		return false;
	}

	@Override
	public void onViewChanged(MapTransformState state) {
		updateItemPositions();
		// While animating, each view change asks for the next frame, which keeps the animation
		// running until updateAnimation clears the flags.
		if (animating) 
        	requestRedraw(false);
		if (listener != null) {
			listener.onViewUpdate(this, state);
		}
	}

	@Override
	public void setAnimating(boolean animating) {
		if (animating)
			requestRedraw(false);
	}

	@Override
	public void onScroll2(float x, float y) {
        // A new view size changes where the simulated target lands, so savedCenter and savedZoom
        // are recomputed.
        coords.setViewSize(x, y);
		updateTarget();
	}

	public void restoreView(int effect) {
        // savedCenter and savedZoom already come from simulateZoomTo, so the move does not
        // simulate again.
        moveTo(savedCenter, savedZoom, false, effect, null);
	}		
}
