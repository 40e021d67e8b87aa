/*
 * Shows a swipeable full-screen gallery of images passed in the launching intent, with one
 * indicator button per image. onCreate reads the images and database source from the intent,
 * builds the indicators and switcher, and calls showImage, which every later change also goes
 * through: indicator taps, swipes and restored state. showImage takes each bitmap from the LRU
 * cache or loads it in an ImageLoadTask whose callback fills the cache. currentIndex, loadTask and
 * cache are shared by all of these paths, and closing the cache on back press turns later display
 * and memory-release calls into no-ops.
 */
package app.config2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.meldetec.rutando.visitaVillanueva.R;

import java.util.ArrayList;

import app.db.JGDatabase;
import app.diag.BitmapCache;
import app.diag.LogManager;
import app.diag.MemoryManager;
import app.gallery2.CachedImage;
import app.gallery2.GalleryImageView;
import app.gallery2.ImageLoadCallback;
import app.gallery2.ImageLoadTask;
import app.params.CollectionUtils;
import app.params.ViewUtils;

public abstract class GalleryActivity extends Activity implements ViewSwitcher.ViewFactory, MemoryManager.MemoryReclaimer {

// =====================================================================================================
//      MEMBER DATA
// =====================================================================================================
    // State
    private int                 imageMaxSize;    // Ancho maximo de cada indicador de imagen
    /**
     * Set from the length of the intent's image array; it is the modulus for swipe wrap-around and
     * the divisor for indicator widths.
     */
    private int                 imageCount;      // Contador de imagenes definidas
    /**
     * Stays -1 until the first showImage call, which then fills the switcher's current view
     * without animating.
     */
    private int                 currentIndex;    // Indice de imagen actual (-1 para forzar el refresco inicial)

    // Data
    private JGDatabase          source;          // Base de datos para imagenes
    /**
     * Index-aligned with indicatorButtons: position i in both refers to the same image.
     */
    private ArrayList<CachedImage>      images;          // Array de imagenes (usado para indicadores de imagenes)
    // Indicadores
    private ImageButton[]       indicatorButtons;// Imagenes de indicadores
    private LinearLayout        indicatorLayout; // Layout de indicadores

    // Cache
    private BitmapCache.BitmapLruCache      cache;           // Cache de imagenes para animacion y acceso rapido
    /**
     * Only the most recently started load; a finished task clears this only if it is still the one
     * stored here.
     */
    private ImageLoadTask loadTask;       // Tarea de carga de la siguiente imagen
    private GestureDetector     gestureDetector; // Detectador de los swipes
    private ViewSwitcher        imageSwitcher;   // Galeria de imagenes para imagen con zoom
    /**
     * Starts false so the applySlideDirection(true) call in onCreate sees a change and installs
     * the animations.
     */
    private boolean             slideRight;      // Sentido actual de la animacion (siempre izq a der para iniciar, o los toques dira)

    /**
     * Sizes the indicators whenever the indicator row's width changes; it is registered only when
     * there are two or more images, so the division never uses zero.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        private int lastWidth = 0;
        @Override
        public void onGlobalLayout() {
            // Skipping unchanged widths matters because setLayoutParams below triggers another
            // layout pass and would otherwise call this again each time.
            if(indicatorLayout.getWidth() != lastWidth) {
                lastWidth = indicatorLayout.getWidth();
                // Example: a 1000 px row with 5 images gives 200 px cells, which are then capped
                // at imageMaxSize.
                int cellWidth = lastWidth / imageCount;
                if( cellWidth > imageMaxSize) cellWidth = imageMaxSize;
                for (View indicatorButton : indicatorButtons) {
                    ViewGroup.LayoutParams params = indicatorButton.getLayoutParams();
                    params.width = cellWidth;
                    indicatorButton.setLayoutParams(params);
                }
            }
        }};

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag holds the image index set in createIndicatorButton.
            final int nextImage = (Integer)view.getTag();
            if(nextImage != currentIndex) {
                // Tapping an indicator to the right of the current one slides in from the right,
                // and one to the left slides the other way.
                applySlideDirection(nextImage > currentIndex);
                showImage(nextImage);
                LogManager.logData(66, String.valueOf(nextImage));
            }
        }};
// =====================================================================================================
//      PRIVATE METHODS
// =====================================================================================================
    private ImageButton createIndicatorButton(int imageIndex) {
        // Create the indicator button
        ImageButton imageButton =new ImageButton(getApplicationContext());
        imageButton.setImageResource(R.drawable.view_help_button);
        imageButton.setTag(imageIndex);
        ViewUtils.setBackgroundDrawable(imageButton, null);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(imageMaxSize, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.gravity = Gravity.CENTER_VERTICAL;
        imageButton.setLayoutParams(layout);
        imageButton.setOnClickListener(clickListener);
        return imageButton;
    }

    /**
     * Animation resources are reloaded only when the direction actually flips.
     */
    private void applySlideDirection(final boolean rightToLeft) {
        if(slideRight != rightToLeft) {
            slideRight = rightToLeft;
            imageSwitcher.setInAnimation(this, slideRight ? R.anim.slide_in_right:R.anim.slide_in_left);
            imageSwitcher.setOutAnimation(this, slideRight ? R.anim.slide_out_left:R.anim.slide_out_right);
        }
    }

    private void showImage(final int index) {
        // A null cache means back was pressed and the cache was closed, so nothing is shown after
        // that.
        if (index < imageCount && index >= 0 && cache != null) {
            final boolean isFirst = currentIndex == -1;
            BitmapCache.RecyclingBitmapDrawable previousImage = null;
            if(!isFirst) {
                // A pending load for the image being left is dropped before the selection moves.
                cancelLoad();
                ViewUtils.setSelectedState(indicatorButtons[currentIndex], false);
                final GalleryImageView view = (GalleryImageView) imageSwitcher.getCurrentView();
                previousImage = view.getImageDrawable();
            }
            currentIndex = index;
            if (imageSwitcher != null) {
                // The first image goes into the visible view; later ones go into the hidden view,
                // which showNext then brings in.
                final GalleryImageView imageView = (GalleryImageView) (isFirst ? imageSwitcher.getCurrentView():imageSwitcher.getNextView());
                final CachedImage cachedImage = images.get(currentIndex);
                BitmapCache.RecyclingBitmapDrawable drawable = (BitmapCache.RecyclingBitmapDrawable) cache.get(index);
                if (drawable != null) imageView.setImageDrawable(drawable);
                else {
                    // The database is passed only for images marked as stored; other images get a
                    // null source.
                    loadTask = new ImageLoadTask(cachedImage.isStored() ? source:null,
                            new ImageLoadCallback() {
                                @Override
                                public void onImageLoaded(ImageLoadTask loadTask, BitmapCache.RecyclingBitmapDrawable drawable) {
                                    // The identity check keeps a late-finishing older task from
                                    // clearing the reference to a newer one.
                                    if (loadTask == GalleryActivity.this.loadTask) GalleryActivity.this.loadTask = null;
                                    if (drawable != null) {
                                        // index and imageView are captured, so a late result is
                                        // cached and drawn for the image it was requested for; if
                                        // the cache has been closed it is only drawn.
                                        if (cache != null) cache.put(index, drawable);
                                        imageView.setImageDrawable(drawable);
                                    }
                                }
                            });
                    loadTask.execute(cachedImage);
                }
                imageView.setImageInfo(cachedImage);


                if (!isFirst) imageSwitcher.showNext();
            }
            // The drawable that was on screen before the switch is handed to setCached(true) after
            // the new image is in place.
            if (previousImage != null) previousImage.setCached(true);
            ViewUtils.setSelectedState(indicatorButtons[currentIndex], true);
        }
    }

    private void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(false);
            loadTask = null;
        }
    }

// =====================================================================================================
//      INHERITED METHODS
// =====================================================================================================
    /* (non-Javadoc)
     * @see android.view.ViewSwitcher$ViewFactory#makeView()
     */
    @Override
    public View makeView() {
        // Every view the switcher creates is a full-size GalleryImageView, which showImage relies
        // on when it casts.
        GalleryImageView imageView = new GalleryImageView(this);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#dispatchTouchEvent(android.view.MotionEvent)
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector sees every event before normal dispatch, so swipes register even over child
        // views that consume touches; dispatch itself is never blocked.
        if(gestureDetector != null) gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the activity from showing an options menu.
        return false;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        imageMaxSize = getResources().getDimensionPixelSize(R.dimen.view_gallery_circle_maxsize);
        // The cache is created only if none exists yet.
        if(cache == null) cache = new BitmapCache.BitmapLruCache(MemoryManager.getInstance().computeBudget(0.25f, 50*1024*1024));
        // Register this activity with the memory manager
        MemoryManager.getInstance().reserve(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cagallery);

        Intent intent = getIntent();
        if(intent != null) {
            // The source and images extras are required here, as both are used without a null
            // check.
            final JGDatabase.DatabaseParcelable conn = intent.getParcelableExtra("com.meldetec.rutando.JGGalleryActivity.source");
            source = conn.toDatabase();
            final Parcelable[] parImages = intent.getParcelableArrayExtra("com.meldetec.rutando.JGGalleryActivity.images");
            imageCount = parImages.length;
            images = new ArrayList<>(imageCount);
            indicatorButtons = new ImageButton[imageCount];
            indicatorLayout = (LinearLayout)findViewById(R.id.imageIndicator);

            // Adicion de escuchador para adicion de los indicadores
            if(indicatorLayout != null) {
                // With a single image the indicator row is hidden and never gets the width
                // listener.
                if(imageCount > 1) indicatorLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                else indicatorLayout.setVisibility(View.GONE);
            }

            for (int indice = 0; indice < imageCount; indice++) {
                images.add((CachedImage)parImages[indice]);
                indicatorButtons[indice] = createIndicatorButton(indice);
                if(indicatorLayout != null) indicatorLayout.addView(indicatorButtons[indice]);
            }

            // Show first image
            currentIndex = -1;		// Valor invalido para garantizar la primera carga de imagen
            imageSwitcher = (ViewSwitcher)findViewById(R.id.imageSwitcher);
            if(imageSwitcher != null) {
                imageSwitcher.setFactory(this);
                slideRight =false;
                applySlideDirection(true);
            }
            // A saved "image" index takes precedence over the intent's default index, which in
            // turn defaults to 0.
            showImage((savedInstanceState==null)?intent.getIntExtra("com.meldetec.rutando.JGGalleryActivity.default", 0):savedInstanceState.getInt("image", intent.getIntExtra("com.meldetec.rutando.JGGalleryActivity.default", 0)));

            // Touch support
            final Context context = getApplicationContext ();
            final float density = context.getResources ().getDisplayMetrics ().density;
            if(imageCount > 1) {
                // Distances are given in dp and converted to pixels; at density 2.0 they become
                // 180 and 280.
                gestureDetector = new GestureDetector(this,	new CollectionUtils.SwipeListener((int) (90.f*density), (int) (140.f * density), 350) {
                    @Override
                    public void onSwipeLeft() {
                        applySlideDirection(true);
                        // Wraps forward: with 5 images, index 4 goes to 0.
                        showImage((currentIndex + 1) % imageCount);
                        // Logged after showImage, so the entry records the new index.
                        LogManager.logData(65, String.valueOf(currentIndex));
                    }
                    @Override
                    public void onSwipeRight() {
                        applySlideDirection(false);
                        // Wraps backward: index 0 goes to imageCount - 1, for example 4 with 5
                        // images.
                        showImage(((currentIndex==0)? imageCount :currentIndex)-1);
                        LogManager.logData(65, String.valueOf(currentIndex));
                    }
                });
            } else gestureDetector = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(LogManager.getInstance() != null) LogManager.getInstance().endSession();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(LogManager.getInstance() != null) LogManager.getInstance().beginSession();
    }

    @Override
    protected void onDestroy() {
        // The pending load is cancelled before the activity unregisters and tears down its views.
        cancelLoad();
        // Unregister this activity from the memory manager
        MemoryManager.getInstance().release(this);
        ViewUtils.removeLayoutListener(indicatorLayout, layoutListener);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back in onCreate as the starting image.
        savedInstanceState.putInt("image", currentIndex);
    }

    @Override
    public void onBackPressed() {
        // After this, showImage and releaseBytes do nothing, and load callbacks that arrive later
        // skip caching.
        if(cache != null) cache.close();
        cache = null;
        LogManager.log(6);
        super.onBackPressed();
    }
    /**
     * Has the single View parameter that XML onClick handlers use, and behaves just like the back
     * key.
     */
    public void onPressBack(@SuppressWarnings("UnusedParameters") View unused) {
    	onBackPressed();
    }

// =====================================================================================================
//      MEMORY RECLAIMER METHODS
// =====================================================================================================
    @Override
    public long releaseBytes(@SuppressWarnings("UnusedParameters") long needed) {
        // The requested amount is ignored; the whole cache is evicted, and the return value is the
        // drop in cache.size().
        if(cache != null) {
            long beforeCount = cache.size();
            cache.evictAll();
            return beforeCount - cache.size();
        }
        return 0;
    }

    @Override
    public void recycle() {
        // Reclaims everything, like releaseBytes.
        releaseBytes(0);
    }

}
