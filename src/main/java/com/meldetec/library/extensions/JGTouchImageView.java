package com.meldetec.library.extensions;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView de la galería con zoom: la imagen se encaja centrada en la vista, se amplía con el
 * gesto de pellizco o con un doble toque, y ampliada se desplaza arrastrando sin dejar ver fuera
 * de sus bordes. Cada imagen nueva vuelve a la escala encajada.
 */
public class JGTouchImageView extends ImageView {
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 4.0f;
    /**
     * Factor applied by a double tap from the fitted scale; it is clamped to MAX_SCALE like any
     * zoom.
     */
    private static final float DOUBLE_TAP_SCALE = 2.0f;

    private final Matrix imageMatrix = new Matrix();
    private final float[] values = new float[9];
    private final PointF lastTouch = new PointF();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private boolean dragging;

    // Escala relativa a la imagen encajada (1 = encajada)
    private float currentScale = MIN_SCALE;
    /**
     * These stay 0 until the first layout; fitImage leaves the identity matrix until then.
     */
    private int viewWidth;
    private int viewHeight;

    public JGTouchImageView(Context context) {
        super(context);
        init(context);
    }

    public JGTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // ImageView applies setImageMatrix only with ScaleType.MATRIX.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Un doble toque alterna entre la imagen encajada y la ampliada sobre el punto
                // tocado.
                if (currentScale > MIN_SCALE) {
                    fitImage();
                } else {
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event. Returning true always keeps the rest of the gesture
        // coming here.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(event.getX(), event.getY());
                dragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Sólo se arrastra con un dedo y con la imagen ampliada.
                if (dragging && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    float dx = event.getX() - lastTouch.x;
                    float dy = event.getY() - lastTouch.y;
                    // At the fitted scale, drags are ignored but lastTouch still follows the
                    // finger.
                    if (currentScale > MIN_SCALE) {
                        imageMatrix.postTranslate(dx, dy);
                        fixTranslation();
                        setImageMatrix(imageMatrix);
                    }
                }
                // Updated on every move, so a drag that starts later does not jump.
                lastTouch.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Al levantar un dedo del pellizco el arrastre sigue desde el dedo que queda.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastTouch.set(event.getX(remaining), event.getY(remaining));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return true;
    }

    /**
     * Cambia la escala por el factor dado alrededor del punto (focusX, focusY), dentro de los
     * límites de escala.
     */
    private void zoomBy(float factor, float focusX, float focusY) {
        float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, currentScale * factor));
        // For example, at scale 3 a factor 2 is cut to 4/3, so the matrix grows only to MAX_SCALE.
        factor = newScale / currentScale;
        currentScale = newScale;
        // The scale is applied after the fit matrix, so currentScale stays relative to the fitted
        // image.
        imageMatrix.postScale(factor, factor, focusX, focusY);
        fixTranslation();
        setImageMatrix(imageMatrix);
    }

    /**
     * Encaja la imagen centrada en la vista, conservando su proporción.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // The scale is reset even when there is nothing to fit.
        currentScale = MIN_SCALE;
        imageMatrix.reset();
        if (drawable == null || viewWidth == 0 || viewHeight == 0) {
            setImageMatrix(imageMatrix);
            return;
        }
        int imageWidth = drawable.getIntrinsicWidth();
        int imageHeight = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size, such as colours giving -1, keep the identity
        // matrix.
        if (imageWidth > 0 && imageHeight > 0) {
            // For example, a 2000x1000 image in a 1080x1920 view gives scale 0.54: 1080x540, moved
            // down by 690.
            float scale = Math.min((float) viewWidth / imageWidth, (float) viewHeight / imageHeight);
            imageMatrix.setScale(scale, scale);
            imageMatrix.postTranslate((viewWidth - imageWidth * scale) * 0.5f, (viewHeight - imageHeight * scale) * 0.5f);
        }
        setImageMatrix(imageMatrix);
    }

    /**
     * Mantiene la imagen dentro de la vista: en el eje donde es menor que la vista queda centrada,
     * y donde es mayor sus bordes no pueden entrar en la vista.
     */
    private void fixTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        imageMatrix.getValues(values);
        // The matrix only scales uniformly and translates, so MSCALE_X is the whole scale.
        float scale = values[Matrix.MSCALE_X];
        float width = drawable.getIntrinsicWidth() * scale;
        float height = drawable.getIntrinsicHeight() * scale;
        float transX = values[Matrix.MTRANS_X];
        float transY = values[Matrix.MTRANS_Y];
        imageMatrix.postTranslate(fixOffset(transX, viewWidth, width) - transX, fixOffset(transY, viewHeight, height) - transY);
    }

    private static float fixOffset(float trans, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return (viewSize - contentSize) * 0.5f;
        }
        // For example, 2160 px of content in a 1080 px view keeps trans within [-1080, 0].
        return Math.max(viewSize - contentSize, Math.min(0, trans));
    }
}
