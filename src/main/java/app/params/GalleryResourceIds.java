package app.params;

import com.meldetec.rutando.visitaVillanueva.R;

/**
 * Attribute arrays and indices for obtainStyledAttributes, as the app's R.styleable gives them:
 * galleryAttr for JGGalleryView and customFont (one string attribute, the font name) for JGARView.
 */
public abstract class GalleryResourceIds {
    public static final int[] customFont = R.styleable.customFont;

    /**
     * Each index below is a position in the TypedArray obtained with galleryAttr. Used with
     * another attribute array, it reads the wrong attribute.
     */
    public static final int[] galleryAttr = R.styleable.galleryAttr;
    public static final int galleryAttr_circular = R.styleable.galleryAttr_circular;
    public static final int galleryAttr_changeThreshold = R.styleable.galleryAttr_changeThreshold;
    public static final int galleryAttr_cancelSlideShowOnTouch = R.styleable.galleryAttr_cancelSlideShowOnTouch;
    public static final int galleryAttr_slideShowInterval = R.styleable.galleryAttr_slideShowInterval;
    public static final int galleryAttr_autoStartSlideShow = R.styleable.galleryAttr_autoStartSlideShow;
}
