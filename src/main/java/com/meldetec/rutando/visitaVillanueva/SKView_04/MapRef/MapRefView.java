/*
 * Shows a route's map image scaled to fit, a rectangle marking the area the main map currently
 * shows, and POI icons. Map coordinates pass through two stages. First, origin and scaleX/scaleY
 * turn Mercator values into image pixels with north at the top. Then imageMatrix turns image
 * pixels into view pixels using a centred fit. setSelectedMapRef sets the image and origin,
 * setDrawableArea feeds the shown area, and onMeasure rebuilds the matrix for the current size.
 * Dragging the rectangle and releasing it reports the new centre to SelectionListener.
 */
package com.meldetec.rutando.visitaVillanueva.SKView_04.MapRef;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.data.Poi;
import app.data.RouteInfo;
import app.geo.BoundingBox;
import app.geo.MercatorPoint;

import com.meldetec.rutando.visitaVillanueva.R;

import java.util.ArrayList;
import java.util.List;

import map.view.MapTransform;
import map.view.MapTransformState;

public class MapRefView extends RelativeLayout
{
    /**
     * Stays null until a route with bounds is selected. The conversion helpers, updateBounds and
     * updatePoiPositions depend on it being set.
     */
    private BoundingBox origin;

    private Matrix imageMatrix;
    /**
     * A lazily built inverse of imageMatrix. updateMatrix sets it to null whenever the matrix
     * changes.
     */
    private Matrix inverseMatrix;

    private MapTransformState mapModel;

    /**
     * The shown area in image pixels. screenBounds is the same area mapped into view pixels, and
     * touchArea is screenBounds enlarged when it is too small to grab.
     */
    private RectF worldBounds;
    private RectF screenBounds;
    private RectF touchArea;

    private float minSize;
    private float imageWidth;
    private float imageHeight;
    /**
     * Image pixels per map unit. They start at 1.0 and are set from the selected route's image
     * size and bounds.
     */
    private double scaleX;
    private double scaleY;

    private RouteInfo selectedMapRef;
    private List<Poi> pois;
    private ArrayList<ImageView> poiViews;

    private boolean dragging;
    private float dragStartRawX;
    private float dragStartRawY;

    private ImageView backgroundMap;
    private View boundsRect;
    private RelativeLayout poisLayout;

    /**
     * This is the inverse of toScreenX and toScreenY. With west 100, north 500 and both scales 2,
     * the point (40, 40) maps to (120, 480).
     */
    private MercatorPoint toMapPoint(float x, float y)
    { return new MercatorPoint(origin.west + x / scaleX, origin.north - y / scaleY); }

    private float toScreenX(double mapX)
    { return (float) ((mapX - origin.west) * scaleX); }

    private float toScreenY(double mapY)
    { return (float) ((origin.north - mapY) * scaleY); }

    private void initViews(Context context)
    {
        inflate(context, R.layout.jgview_04_maprefview, this);

        selectedMapRef = null;
        imageMatrix = new Matrix();
        inverseMatrix = null;
        mapModel = new MapTransformState();
        scaleX = 1.0;
        scaleY = 1.0;
        dragging = false;
        origin = null;

        worldBounds = new RectF();
        screenBounds = new RectF();
        touchArea = new RectF();

        backgroundMap = findViewById(R.id.backgroundMap);
        boundsRect = findViewById(R.id.boundsRect);
        poisLayout = findViewById(R.id.poisLayout);

        // 48 dp converted to pixels, for example 96 px on a density-2 screen.
        minSize = context.getResources().getDisplayMetrics().density * 48.0f;
        poiViews = new ArrayList<>();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                onDragStart(event);
                break;

            case MotionEvent.ACTION_MOVE:
                onDragMove(event);
                break;

            case MotionEvent.ACTION_UP:
                onDragEnd(event);
                break;
        }

        // Returning true keeps this view receiving the MOVE and UP events of the gesture.
        return true;
    }

    private void onDragStart(MotionEvent event)
    {
        if (dragging)
            return;

        // A drag starts only when the finger goes down inside touchArea, which may extend beyond
        // the visible rectangle.
        if (boundsRect != null && touchArea.contains(event.getX(), event.getY()))
        {
            dragging = true;
            dragStartRawX = event.getRawX();
            dragStartRawY = event.getRawY();
            boundsRect.setPressed(true);
        }
    }

    private void onDragMove(MotionEvent event)
    {
        if (dragging && boundsRect != null)
        {
            // Raw screen coordinates are used, so moving the rectangle does not change the
            // reference point. The offset is measured from where the drag started.
            boundsRect.setTranslationX(screenBounds.left + event.getRawX() - dragStartRawX);
            boundsRect.setTranslationY(screenBounds.top + event.getRawY() - dragStartRawY);
        }
    }

    private void onDragEnd(MotionEvent event)
    {
        if (!dragging)
            return;

        dragging = false;
        boundsRect.setTranslationX(screenBounds.left + event.getRawX() - dragStartRawX);
        boundsRect.setTranslationY(screenBounds.top + event.getRawY() - dragStartRawY);
        boundsRect.setPressed(false);

        // The inverse matrix is built once and reused until the matrix changes.
        if (listener != null)
        {
            if (inverseMatrix == null)
            {
                inverseMatrix = new Matrix();
                imageMatrix.invert(inverseMatrix);
            }

            // The rectangle's centre, moved by the drag, in view pixels. For example, a centre at
            // (150, 100) and a drag of (+30, -10) gives (180, 90). The inverse matrix turns it
            // into image pixels and toMapPoint into map units.
            float[] point = new float[]{ screenBounds.centerX() + event.getRawX() - dragStartRawX,
                                         screenBounds.centerY() + event.getRawY() - dragStartRawY };

            inverseMatrix.mapPoints(point);

            listener.onSelect(toMapPoint(point[0], point[1]));
        }
    }

    private void updateBounds()
    {
        if (boundsRect != null && mapModel.getTransform() != null && origin != null)
        {
            // worldBounds is rebuilt only when the shown area changes. Otherwise the cached bounds
            // are simply re-projected through a possibly new matrix.
            if (mapModel.isViewChanged())
            {
                MercatorPoint c = mapModel.getTransform().getCenter();

                double halfW = mapModel.getTransform().getMapWidth() * 0.5;
                double halfH = mapModel.getTransform().getMapHeight() * 0.5;

                // The top edge uses c.y + halfH because toScreenY flips the axis: a larger map y
                // gives a smaller screen y.
                worldBounds.set(toScreenX(c.x - halfW), toScreenY(c.y + halfH),
                                toScreenX(c.x + halfW), toScreenY(c.y - halfH));
            }

            imageMatrix.mapRect(screenBounds, worldBounds);
            updateTouchArea();

            // Size changes only when it differs, which avoids needless layout passes.
            ViewGroup.LayoutParams params = boundsRect.getLayoutParams();
            // Comparing the int sizes first means setLayoutParams, and the layout pass it
            // triggers, run only when the pixel size actually changes.
            if (params.width != (int) screenBounds.width() || params.height != (int) screenBounds.height())
            {
                params.width = (int) screenBounds.width();
                params.height = (int) screenBounds.height();
                boundsRect.setLayoutParams(params);
            }

            boundsRect.setTranslationX(screenBounds.left);
            boundsRect.setTranslationY(screenBounds.top);

            if (mapModel.isRotationChanged())
                boundsRect.setRotation((float) (mapModel.getTransform().getRotation() * 57.29577951308232));
        }
    }

    // Agranda el área táctil cuando el rectángulo es menor que el tamaño mínimo
    private void updateTouchArea()
    {
        touchArea.set(screenBounds);

        // A negative inset moves each side outward by (minSize - size). For example, width 30 with
        // minSize 96 gives deltaX = -66, so the touch area becomes 162 wide.
        float deltaX = touchArea.width() < minSize ? touchArea.width() - minSize : 0.0f;
        float deltaY = touchArea.height() < minSize ? touchArea.height() - minSize : 0.0f;

        touchArea.inset(deltaX, deltaY);
    }

    /**
     * ScaleToFit.CENTER keeps the image's aspect ratio and centres it. For example, a 1000×500
     * image in a 400×400 view is scaled by 0.4 to 400×200 and shifted down 100 px. A zero width or
     * height, as before the first layout, leaves everything unchanged.
     */
    private void updateMatrix(int width, int height)
    {
        if (width > 0 && height > 0 && backgroundMap != null)
        {
            inverseMatrix = null;
            imageMatrix.reset();
            imageMatrix.setRectToRect(new RectF(0, 0, imageWidth, imageHeight),
                                      new RectF(0, 0, width, height),
                                      Matrix.ScaleToFit.CENTER);
            backgroundMap.setImageMatrix(imageMatrix);
            updateBounds();

            updatePoiPositions();
        }
    }

    private void updatePoiPositions()
    {
        // pois and poiViews are indexed together. setPOIS builds one view per POI in the same
        // order, so the list's size must not change without another setPOIS call.
        if (poiViews.size() > 0 && origin != null)
        {
            float[] coord = new float[]{ 0, 0 };

            for (int i = 0; i < poiViews.size(); i++)
            {
                Poi poi = (Poi) pois.get(i);
                ImageView poiView = poiViews.get(i);
                coord[0] = toScreenX(poi.getPositionDb().x);
                coord[1] = toScreenY(poi.getPositionDb().y);

                // The translation places each view's origin on the POI. The negative margins set
                // in setPOIS then centre the icon on that point.
                imageMatrix.mapPoints(coord);
                poiView.setTranslationX((int)coord[0]);
                poiView.setTranslationY((int)coord[1]);
            }
        }
    }

    public void setSelectedMapRef(RouteInfo mapRef)
    {
        // The comparison is by reference, so selecting the same route again skips the reload.
        if (mapRef != selectedMapRef)
        {
            selectedMapRef = mapRef;
            BitmapDrawable drawable = selectedMapRef != null ? selectedMapRef.getDrawable() : null;

            if (backgroundMap != null)
                backgroundMap.setImageDrawable(drawable);

            if (drawable != null)
            {
                imageWidth = drawable.getIntrinsicWidth();
                imageHeight = drawable.getIntrinsicHeight();

                // origin and the scales change only when the new route has a drawable. With a null
                // drawable the previous values remain.
                origin = selectedMapRef.getBounds();

                if (origin != null)
                {
                    // For example, a 1000 px wide image over a box 2000 map units wide gives
                    // scaleX = 0.5.
                    scaleX = imageWidth / origin.width();
                    scaleY = imageHeight / origin.height();
                }
            }

            boundsRect.setVisibility(selectedMapRef != null ? View.VISIBLE : View.INVISIBLE);
            updateMatrix(getWidth(), getHeight());
        }
    }

    public void setDrawableArea(MapTransform mapBounds)
    {
        // mapModel keeps the latest transform and reports which parts changed, so updateBounds
        // runs only when the view or the rotation actually moved.
        mapModel.update(mapBounds);

        if (mapModel.isViewChanged() || mapModel.isRotationChanged())
            updateBounds();
    }

    //--------------------------------------------------------------------------------------------//

    private SelectionListener listener;

    public SelectionListener getListener() { return listener; }
    public void setListener(SelectionListener listener) { this.listener = listener; }

    public interface SelectionListener
    {
        void onSelect(MercatorPoint coord);
    }

    //--------------------------------------------------------------------------------------------//

    public void setPOIS(List<Poi> pois)
    {
        this.pois = pois;

        if (poisLayout != null)
        {
            poiViews.clear();
            poisLayout.removeAllViews();

            if (this.pois != null)
            {
                poiViews.ensureCapacity(this.pois.size());

                Context context = getContext();

                for (Poi poi : this.pois)
                {
                    ImageView poiView = new ImageView(context);
                    Drawable drawable = poi.getIconDrawable(1);
                    poiView.setImageDrawable(drawable);

                    RelativeLayout.LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    if (drawable != null)
                    {
                        // A 32×32 icon gets margins of -16, so its centre lands on the translated
                        // point.
                        p.leftMargin = -drawable.getIntrinsicWidth() / 2;
                        p.topMargin = -drawable.getIntrinsicHeight() / 2;
                    }
                    poisLayout.addView(poiView, p);
                    poiViews.add(poiView);
                }
            }

            // New icons are positioned at once if a route origin is already known. Otherwise they
            // stay unplaced until the next updateMatrix.
            updatePoiPositions();
        }
    }

    //--------------------------------------------------------------------------------------------//

    public MapRefView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The matrix is rebuilt on every measure pass, so the image, rectangle and POIs follow
        // size changes.
        updateMatrix(getMeasuredWidth(), getMeasuredHeight());
    }
}
