/*
 * Shows one BackgroundNews item as a center-cropped image, starting from a shared placeholder.
 * setItem hands the old item back through releaseLevels and claims the new one through
 * retainLevels, both at level 2 with the same listener. When that listener's onRelease fires, it
 * shows the bitmap the item returns.
 */
package app.gallery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import app.model.LevelListenerAdapter;
import app.news.BackgroundNews;
import app.params.ViewUtils;

import com.meldetec.rutando.visitaVillanueva.R;

public class GalleryItemView extends ImageView {
    private BackgroundNews item;
    private final LevelListenerAdapter itemListener = new LevelListenerAdapter() {
        @Override
        public void onRelease(Object obj, int i) {
            // Casts the notifying object to BackgroundNews, so this listener must only be given to
            // BackgroundNews items.
            GalleryItemView.this.setImageDrawable(((BackgroundNews)obj).getImageBitmap());
        }
    };
    private static Drawable placeholder;

    public GalleryItemView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
        // Built from whichever context constructs the first view, then reused by every later
        // instance.
        if (placeholder == null) {
            placeholder = ViewUtils.getDrawableCompat(context, R.color.gallery_p1);
        }
        setImageDrawable(placeholder);
    }

    public BackgroundNews getItem() {
        return this.item;
    }

    public void setItem(BackgroundNews backgroundNews) {
        BackgroundNews backgroundNews2 = this.item;
        if (backgroundNews2 != null) {
            // Released before the field is replaced, so the listener is detached from the old item
            // before it is attached to the new one.
            backgroundNews2.releaseLevels(2, this.itemListener);
        }
        this.item = backgroundNews;
        // Reset to the placeholder first, so a reused view does not show the previous item's image
        // while the new one loads.
        setImageDrawable(placeholder);
        BackgroundNews backgroundNews3 = this.item;
        if (backgroundNews3 != null) {
            backgroundNews3.retainLevels(2, this.itemListener);
        }
    }
}
