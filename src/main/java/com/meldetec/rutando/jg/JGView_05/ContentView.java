package com.meldetec.rutando.jg.JGView_05;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.jg.JGView_00.JGAudioPlayer;
import com.meldetec.rutando.visitaVillanueva.R;
import com.meldetec.rutando.visitaVillanueva.SKView_05.CardImageInfo;

import java.io.File;
import java.util.ArrayList;

import app.action.PendingAction;
import ui.adapter.ChangeListenerAdapter;
import app.card.CardAdapter;
import app.card.CardFragment;
import app.cards.ImageCard;
import app.cards.PoiCard;
import app.config2.AdapterItemBinder;
import app.config2.AppSettings;
import app.params.TextManager;
import app.params.ViewUtils;

public class ContentView extends FrameLayout {

    private JGAudioPlayer audioPlayer;
    private JGGalleryView gallery;
    private WebView headerWebView, infoWebView;
    private ScrollView scrollView;
    private int slideCount;
    private CardImageInfo cardImageInfo;
    private TextView progressText;
    private String progressFormat;
    private ImageButton playPauseButton;
    private static final int SHOW_IMAGE_PREFIX_LENGTH = "showImage://".length();
    private int fontSizePercentage;
    private CardFragment parentFragment;
    /**
     * Pages whose load has not finished; setSlideshowData sets it, onPageFinished lowers it, and
     * setFontSizePercentage only calls the page scripts at zero.
     */
    private int pendingPageLoads = 0;

    private WebViewClient pageClient = new WebViewClient() {

        public void onPageFinished(WebView view, String url) {
            // Each finished page gets the current size through its calculateMenu script, so a size
            // changed during loading still reaches it.
            if (pendingPageLoads>0) --pendingPageLoads;
            view.loadUrl("javascript:calculateMenu(" + fontSizePercentage + ")");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, String urlString)
        {
            if (urlString.toLowerCase().startsWith("showimage://")) {
                showImages(TextManager.splitToList(urlString.substring(getSchemeLength()).toLowerCase(), ","));
                return true;
            }

            // Other links go to the parent fragment as a PendingAction; if it declines or is
            // absent, the WebView default applies.
            if ((parentFragment!=null) && parentFragment.handleEvent(new PendingAction(urlString)))
                return true;
            return super.shouldOverrideUrlLoading(webview, urlString);
        }
    };

    static int getSchemeLength() {
        return SHOW_IMAGE_PREFIX_LENGTH;
    }

    private void initViews() {
        inflate(getContext(), R.layout.jgview_05_contentview, this);
        // Saved size, or 100 percent when none is stored.
        fontSizePercentage = AppSettings.getPreferences().getInt("htmlFontSizePercentage", 100);
        audioPlayer = (JGAudioPlayer) findViewById(R.id.audioPlayer);
        gallery = (JGGalleryView) findViewById(R.id.cardImageGallery);
        headerWebView = (WebView) findViewById(R.id.headerContent);
        infoWebView = (WebView) findViewById(R.id.infoContent);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        cardImageInfo = (CardImageInfo) findViewById(R.id.cardImageInfo);
        progressText = (TextView) findViewById(R.id.slideshowProgress);
        // The layout's text is kept as the format string for the slide counter in galleryListener.
        progressFormat = (progressText != null) ? (String)progressText.getText() : "";
        if (gallery!=null) gallery.setGalleryListener(galleryListener);

        if (headerWebView != null) {
            ViewUtils.setWebBackgroundTransparent(headerWebView, getContext(), R.color.background_view_05);
            // JavaScript stays off in the layout editor preview.
            if (!this.isInEditMode())
                headerWebView.getSettings().setJavaScriptEnabled(true);
            // The header consumes every touch, so it neither scrolls nor reacts to taps.
            headerWebView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            headerWebView.setVerticalScrollBarEnabled(false);
            headerWebView.setHorizontalScrollBarEnabled(false);
            headerWebView.setWebViewClient(pageClient);
        }
        if (infoWebView != null) {
            // Only move events are swallowed, so taps still reach links in the page but the
            // WebView itself does not scroll.
            infoWebView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return (event.getAction() == MotionEvent.ACTION_MOVE);
                }
            });
            infoWebView.setVerticalScrollBarEnabled(false);
            infoWebView.setHorizontalScrollBarEnabled(false);
            ViewUtils.setWebBackgroundTransparent(infoWebView, getContext(), R.color.background_view_05);
            if (!this.isInEditMode())
                infoWebView.getSettings().setJavaScriptEnabled(true);
            infoWebView.setWebViewClient(pageClient);
        }
    }

    private void showPreviousImage() {
        if (gallery!=null) {
            // Manual navigation stops a running slideshow first.
            stopTimer();
            gallery.slideToPrevious();
        }
    }

    private void showNextImage() {
        if (gallery!=null) {
            stopTimer();
            gallery.slideToNext();
        }
    }

    private void startSlideshow() {
        gallery.initializeContent();
    }

    /**
     * A running slideshow is stopped; otherwise startSlideshow has the gallery initialize its
     * content.
     */
    private void togglePlayPause() {
        if (gallery!=null) {
            if (gallery.isSlideShowOn()) {
                stopTimer();
            } else {
                startSlideshow();
            }
        }
    }

    /**
     * With a parent fragment, each key is looked up in the gallery adapter and the cards found are
     * handed over, dropping null results. Without one, the scroll view returns to the top and the
     * gallery animates to the first key's card.
     */
    private void showImages(ArrayList keyList) {
        if (parentFragment!=null) {
            CardAdapter adapter = (CardAdapter) gallery.getAdapter();
            final ArrayList<ImageCard> cards = new ArrayList<ImageCard>(keyList.size());
            for (String key : (ArrayList<String>)keyList) {
                ImageCard card = (ImageCard) adapter.getItem(adapter.indexOfCard(key));
                if (card!=null) cards.add(card);
            }
            parentFragment.setPhotos(cards);
        } else {
            if ((gallery!=null) && (scrollView!=null) && keyList.size() > 0) {
                scrollView.smoothScrollTo(0,0);
                gallery.animateToPosition(((CardAdapter)gallery.getAdapter()).indexOfCard((String) keyList.get(0)), true);
            }
        }
    }

    /**
     * Uses gallery without a null check; each caller checks it first.
     */
    private void stopTimer() {
        gallery.stopSlideShow();
    }

    private PoiCard slideshow;

    /**
     * Builds the adapter only once slideshow data is set and while the gallery has none, sized to
     * the gallery's measured size. Tapping a non-null item asks the parent fragment to select that
     * photo index.
     */
    private void createAdapter(int galleryWidth, int galleryHeight) {
        if ((slideshow!=null) && (gallery!=null) && (gallery.getAdapter()==null)) {
            CardAdapter cardAdapter = new CardAdapter(getContext(), slideshow.getImages());
            cardAdapter.setItemClickListener(new AdapterItemBinder() {
                @Override
                public void bind(Adapter adapter, Object o, int i) {
                    if ((parentFragment!=null) && (o!=null)) parentFragment.selectPhoto(i);
                }
            });
            cardAdapter.setCardSize(galleryWidth, galleryHeight);
            gallery.setAdapter(cardAdapter);
        }
    }

    /**
     * With the adapter gone, the next measure builds a new one from the current slideshow.
     */
    public void clearGallery() {
        if (gallery!=null) gallery.setAdapter(null);
    }

    public void onPause() {
        if (audioPlayer != null) audioPlayer.reload();
        if (gallery!=null) gallery.refreshViews();
    }

    public void setParentFragment(CardFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    public void onResume() {
        if (audioPlayer != null) audioPlayer.saveStateAndRelease();
        if (gallery!=null) gallery.suspendViews();
    }

    /**
     * slideshow must be non-null. The three buttons are enabled only with more than one image and
     * get listeners only then. With metadata, pendingPageLoads becomes the number of loadHtml
     * calls that returned true; without it the count is left unchanged. The audio player is
     * visible only when the card has an audio file.
     */
    public void setSlideshowData(PoiCard slideshow, boolean resetPlayer) {
        this.slideshow = slideshow;

        slideCount = slideshow.getImageCount();
        boolean enabled = (slideCount>1);
        ImageButton btnPrevious = (ImageButton) findViewById(R.id.btnSlideshowPrevious);
        if (btnPrevious != null) {
            btnPrevious.setEnabled(enabled);
            if (enabled) btnPrevious.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPreviousImage();
                }
            });
        }
        ImageButton btnNext = (ImageButton) findViewById(R.id.btnSlideshowNext);
        if (btnNext != null) {
            btnNext.setEnabled(enabled);
            if (enabled) btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNextImage();
                }
            });
        }
        playPauseButton = (ImageButton) findViewById(R.id.btnSlideshowPlayPause);
        if (playPauseButton != null) {
            playPauseButton.setEnabled(enabled);
            if (enabled) playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePlayPause();
                }
            });
        }
        if ((gallery!=null) && enabled) {
            gallery.setParentScroll(scrollView);
        }
        if (slideshow.getMetadata() != null) {
            // Número de páginas cuya carga aún debe terminar
            pendingPageLoads =
                    (ViewUtils.loadHtml(headerWebView, slideshow.getMetadata().getHead()) ? 1 : 0) +
                            (ViewUtils.loadHtml(infoWebView, slideshow.getMetadata().getHtml()) ? 1 : 0);
        }
        if (audioPlayer != null) {
            final File file = slideshow.getAudioFile();
            if (file != null) {
                audioPlayer.setVisibility(VISIBLE);
                audioPlayer.loadAudioFile(file, resetPlayer);
            } else {
                audioPlayer.setVisibility(GONE);
            }
        }
    }

    public ContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public int getFontSizePercentage() {
        return fontSizePercentage;
    }

    /**
     * Adapter creation waits for a measure that gives the gallery a positive width, since the card
     * size is taken from it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (gallery!=null) {
            int w = gallery.getMeasuredWidth();
            if (w > 0) createAdapter(w, gallery.getMeasuredHeight());
        }
    }

    /**
     * A new size is saved at once. It is sent to both pages through changeFontSize only when no
     * load is pending; otherwise onPageFinished applies it through calculateMenu.
     */
    public void setFontSizePercentage(int value) {
        if (fontSizePercentage != value) {
            fontSizePercentage = value;
            AppSettings.getPreferences().edit().putInt("htmlFontSizePercentage", fontSizePercentage).apply();
            if (pendingPageLoads==0) {
                if (infoWebView != null)
                    infoWebView.loadUrl("javascript:changeFontSize(" + fontSizePercentage + ")");
                if (headerWebView != null)
                    headerWebView.loadUrl("javascript:changeFontSize(" + fontSizePercentage + ")");
            }
        }
    }

    /**
     * Keeps the slide counter, the image info panel and the play/pause button in step with the
     * gallery.
     */
    ChangeListenerAdapter galleryListener = new ChangeListenerAdapter() {
        @Override
        public void onItemChanged(int i, Object o) {
            // The counter is one-based: item 0 of 5 slides passes 1 and 5 to progressFormat.
            if (progressText != null) progressText.setText(String.format(progressFormat, i + 1, slideCount));
            if (cardImageInfo != null) cardImageInfo.setImageInfo((ImageCard) o);
        }

        @Override
        public void onIndexChanged(int i) {
            // The play/pause button is marked selected only when the index is 2.
            ViewUtils.setSelectedState(playPauseButton, (i == 2));
            super.onIndexChanged(i);
        }
    };
}
