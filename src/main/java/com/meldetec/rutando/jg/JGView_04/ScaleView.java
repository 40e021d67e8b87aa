/*
 * Draws a distance scale bar with two labelled ticks. onMeasure works out the width of one tick
 * from the image's container, and setScale supplies the zoom. Both call updateScale, which picks a
 * round distance with niceStep and writes it and its triple as the labels. It also stretches the
 * bar image and moves the separators and labels to where those distances fall. Nothing moves until
 * a first measure has set lastWidth.
 */
package com.meldetec.rutando.jg.JGView_04;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldetec.rutando.visitaVillanueva.R;

import app.params.TextManager;
import app.params.ViewUtils;

public class ScaleView extends FrameLayout {
    private int divisions = 3;
    private int tickWidth, lastWidth=0;
    /**
     * scaleValue is the round distance on the first label; lastPixels is the tick distance it was
     * last computed for, so changes of 0.1 or less are skipped.
     */
    private float scaleValue = 0.0f, lastPixels = 0.0f;
    private float zoom = 1.0f;
    private View[] separators;
    private TextView[] scaleTexts;
    private ImageView scaleImage;

    private String formatScale(float value) {
        return TextManager.getInstance()!=null?TextManager.getInstance().formatDistance(value):"";
    }

    private void init(Context context) {
        inflate(context, R.layout.jgview_04_scale_view, this);

        separators = new View[2];
        separators[0] = findViewById(R.id.separator_1);
        separators[1] = findViewById(R.id.separator_2);

        scaleTexts = new TextView[2];
        scaleTexts[0] = (TextView) findViewById(R.id.scaleText_1);
        scaleTexts[1] = (TextView) findViewById(R.id.scaleText_2);

        scaleImage = (ImageView) findViewById(R.id.imgScale);
        if (scaleImage != null) scaleImage.setPivotX(0);
    }

    /**
     * Values of 20 or more are divided by ten until they drop below 20, then rounded down: 37
     * gives 10*niceStep(3.7) = 25, 15 gives 10, and anything under 1 gives 0.5.
     */
    private static float niceStep(float value) {
        // Redondea hacia abajo a un valor de escala redondo (1, 2, 2.5 o 5 por potencia de 10)
        if (value>=20) return 10*niceStep(value*0.1f);
        if (value<1) return 0.5f;
        if (value<2) return 1.0f;
        if (value<2.5) return 2.0f;
        if (value<5) return 2.5f;
        if (value<10) return 5.0f;
        return 10.0f;
    }

    private void placeAt(View view, float position) {
        if (view != null) {
            view.setX(position);
        }
    }

    private void centerAt(View view, float position) {
        if (view != null) {
            view.setX(position - view.getWidth()*0.5f);
        }
    }

    /**
     * Does nothing before the first measure, because tickWidth is not yet known until then.
     */
    private void updateScale() {
        if (lastWidth>0) {
            // Distance one tick spans at this zoom: with tickWidth 100 and zoom 0.37 this is 37,
            // niceStep gives 25, the labels read 25 and 75, and the separators land near 67.6 and
            // 202.7 px.
            final float curPixels = tickWidth * zoom;
            if (Math.abs(curPixels - lastPixels) > 0.1) {
                lastPixels = curPixels;
                float nextStep = niceStep(curPixels);
                // Labels are rewritten only when the round step actually changes.
                if (Math.abs(scaleValue-nextStep)>0.1) {
                    scaleValue = nextStep;
                    ViewUtils.setTextValue(scaleTexts[0], formatScale(scaleValue));
                    ViewUtils.setTextValue(scaleTexts[1], formatScale(scaleValue*3));
                }
                // Ratio of the round step to the full tick distance (25/37 in the example); with
                // pivot X set to 0 in init, the image scales from its left edge.
                if (scaleImage!=null) scaleImage.setScaleX(scaleValue / curPixels);
                // Dividing by zoom turns the distance back into pixels from the left edge.
                final float dpm1 = scaleValue / zoom;
                placeAt(separators[0], dpm1);

                centerAt(scaleTexts[0], dpm1);

                final float dpm2 = 3 * scaleValue / zoom;
                placeAt(separators[1], dpm2);

                centerAt(scaleTexts[1], dpm2);
            }
        }
    }

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Recomputes only when this view's own width changes, but the tick width comes from the
        // image's parent when the image exists.
        if (getMeasuredWidth()!=lastWidth) {
            int width = getMeasuredWidth();
            lastWidth = width;
            // El ancho de la regla se toma del contenedor de la imagen
            if (scaleImage!=null) width = ((View)(scaleImage.getParent())).getMeasuredWidth();
            // Integer division: a 301 px container with 3 divisions gives 100 px ticks.
            tickWidth = (width-1) / divisions;
            updateScale();
        }
    }

    /**
     * An unchanged zoom is ignored; a new one goes through updateScale, which still waits for a
     * measure.
     */
    public void setScale(float value) {
        if (zoom!=value) {
            zoom = value;
            updateScale();
        }
    }
}
