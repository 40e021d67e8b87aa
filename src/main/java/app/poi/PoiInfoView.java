/*
 * Shows a point-of-interest icon over a map, placed so that a fixed anchor on its box sits on a
 * given screen point: horizontally centred, and 0.9324324 of its height down from the top.
 * animateTo adds the view to a container and runs a pending action once the view has a size. If
 * the view has not been measured yet, animateTo hides it and onMeasure later applies the anchor
 * offset, shows the view, records the bounds and runs the action. getRectAt returns the same
 * reused RectF on every call, moved to the requested anchor.
 */
package app.poi;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meldetec.rutando.visitaVillanueva.R;

import overlay.AnimatedOverlay;

import app.config2.AppSettings;
import app.data.Poi;
import app.geo.MercatorPoint;
import app.params.ViewUtils;

public class PoiInfoView extends RelativeLayout implements AnimatedOverlay {
    private Poi poi;

    private ImageView icon;
    private View.OnClickListener clickListener;
    private Runnable pendingAction;
    private RectF bounds;
    private boolean animated;

    /**
     * Inflates the layout into this view and wires the inner button so a tap reaches the listener
     * stored by setOnClickListener, with this view rather than the button as the source.
     */
    private void init(Context context) {
        inflate(context, R.layout.jgview_04_poi_infoview, this);
        pendingAction = null;
        bounds = new RectF();
        icon = (ImageView) findViewById(R.id.imgIcon);
        ViewUtils.setOnClick(findViewById(R.id.btnIcon), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null)
                    clickListener.onClick(PoiInfoView.this);
            }
        });
    }

    /**
     * The action is cleared after it runs, so a later call, for example from onMeasure, does
     * nothing.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }
    private void updateBounds(int width, int height) {
        bounds.set(0, 0, width, height);
    }

    public PoiInfoView(Context context) {
        super(context);
        init(context);
    }


    @Override
    public void setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public  void moveTo(PointF position) {
        // Example: width 100 and height 74 at point (300, 200) give left 250 and top 131, putting
        // the point 69 px below the top edge.
        setX(position.x - 0.5f * getWidth());
        setY(position.y - 0.9324324f * getHeight());
        AppSettings.refreshLayoutParams(this);
    }

    @Override
    public void animateTo(ViewGroup container, int zOrder, Runnable action) {
        pendingAction = action;
        ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.addView(this, zOrder, layoutParams);
        // A width of 0 means the view has not been measured yet, so it stays hidden until
        // onMeasure can place it.
        if (getWidth() == 0)
            setVisibility(View.INVISIBLE);
        else {
            updateBounds(getWidth(), getHeight());
            runPendingAction();
        }
    }

    @Override
    public RectF getRectAt(PointF position) {
        // Moves the shared bounds rather than copying them, so a caller holding an earlier result
        // sees it change.
        bounds.offsetTo(position.x - 0.5f * bounds.width(), position.y - 0.9324324f * bounds.height());
        return bounds;
    }

    @Override
    public void detach(ViewGroup container) {
        container.removeView(this);
    }

    @Override
    public MercatorPoint getGeoCenter() {
        return poi != null ? poi.getPositionDb() : null;
    }

    public Poi getItem() {
        return poi;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // moveTo ran before the size was known and subtracted nothing, so the anchor offset is
        // applied here from the first nonzero measured size.
        if (getVisibility() == INVISIBLE && getMeasuredWidth() > 0) {
            setX(getX() - 0.5f*getMeasuredWidth());
            setY(getY() - 0.9324324f*getMeasuredHeight());
            setVisibility(VISIBLE);
            updateBounds(getMeasuredWidth(), getMeasuredHeight());
            runPendingAction();
        }
    }

    @Override
    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public void setItem(Poi item) {
        this.poi = item;
        // A null item or a missing drawable leaves the previously shown image in place.
        BitmapDrawable drawable = icon != null && item != null ? item.getIconDrawable(0) : null;
        if (drawable != null)
            icon.setImageBitmap(drawable.getBitmap());
    }
}
