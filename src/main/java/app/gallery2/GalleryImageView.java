/*
 * A frame that inflates a layout holding a zoomable image view and an info card, and keeps a
 * reference to the drawable it currently shows.
 */
package app.gallery2;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import app.diag.BitmapCache.RecyclingBitmapDrawable;

import com.meldetec.library.extensions.JGTouchImageView;
import com.meldetec.rutando.visitaVillanueva.R;
import com.meldetec.rutando.visitaVillanueva.SKView_05.CardImageInfo;

public class GalleryImageView extends FrameLayout {
    private JGTouchImageView imageView;
    private CardImageInfo infoView;

    private RecyclingBitmapDrawable drawable;

    public GalleryImageView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        View.inflate(context, R.layout.gallery_image_view, this);

        imageView = (JGTouchImageView)findViewById(R.id.imageViewScaled);
        infoView = (CardImageInfo)findViewById(R.id.cardImageInfo);
    }

    public RecyclingBitmapDrawable getImageDrawable() {
        return drawable;
    }

    /**
     * The outgoing drawable is marked with setCached(true) before its reference is dropped; the
     * new one, even null, is stored and also handed to the inner image view when that view exists.
     */
    public void setImageDrawable(RecyclingBitmapDrawable newDrawable) {
        if (drawable != null) {
            drawable.setCached(true);
        }

        drawable = newDrawable;
        if (imageView != null) {
            imageView.setImageDrawable(newDrawable);
        }
    }

    public void setImageInfo(CachedImage image) {
        // A null image or a layout without the card view is ignored rather than reported.
        if (image != null && infoView != null) {
            infoView.setImageInfo(image);
        }
    }
}
