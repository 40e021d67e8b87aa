package app.card;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldetec.rutando.jg.JGView_05.ContentView;
import com.meldetec.rutando.visitaVillanueva.R;

import java.util.ArrayList;
import java.util.List;

import app.cards.ImageCard;
import app.cards.PoiCard;
import app.config2.MainActivity;
import app.data.WelsaTra;
import app.gallery2.CachedImage;
import app.params.ViewUtils;
import app.view.BaseFragment;

/**
 * POI card screen (card type 0, tag "CardFragment"): the card named by the entry, read from its
 * guide, is shown with its title, type and category over a ContentView (image gallery, header and info pages, audio player). Tapping a
 * photo, or a showImage:// link of the pages, opens those photos in the full-screen gallery. Any
 * other link of the pages runs as a PendingAction (handleEvent).
 */
public class CardFragment extends BaseFragment {

    protected ContentView contentView;
    protected PoiCard card;
    private WelsaTra guideData;
    // True while the player and gallery are released (stopped or hidden).
    private boolean viewsPaused;

    public static CardFragment newInstance() {
        return new CardFragment();
    }

    @Override
    protected String getFragmentName() {
        return "CardFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return this.setupView(inflater.inflate(R.layout.fragment_card, container, false), this.buildPageInfo());
    }

    /**
     * Loads the card of the entry and hands it to the content view. Help page 3 is the card's.
     */
    protected View setupView(View view, MainActivity.BackStackEntry entry) {
        // Help page 3 is set again each time the screen is shown (onHiddenChanged).
        this.setPanel(3);
        // A new view starts with its player and gallery loaded.
        this.viewsPaused = false;
        if (view != null && entry != null && this.bridge != null) {
            // The guide data gives the package loader that decides which card audio is unlocked.
            // It is handed back in onDestroyView.
            this.guideData = this.bridge.getImageAt(entry.getGuideId());
            this.card = new PoiCard(this.getActivity(), entry.getGuideId(), entry.getCardName(),
                    this.guideData != null ? this.guideData.getLanguageFilter() : null);
            ViewUtils.setTextValue((TextView) view.findViewById(R.id.titleLabel), this.card.getTitle());
            ViewUtils.setTextValue((TextView) view.findViewById(R.id.typeLabel), this.card.getType());
            ViewUtils.setTextValue((TextView) view.findViewById(R.id.categoryLabel), this.card.getCategory());
            this.contentView = (ContentView) view.findViewById(R.id.contentView);
            if (this.contentView != null) {
                this.contentView.setParentFragment(this);
                // Whether the audio plays comes from the back stack entry.
                this.contentView.setSlideshowData(this.card, entry.isAudioEnabled());
            }
        }
        return view;
    }

    /**
     * Opens the given photos (ImageCard) in the full-screen gallery, from the first one.
     */
    public void setPhotos(ArrayList photos) {
        this.openGallery(photos, 0);
    }

    /**
     * Opens the card's photos in the full-screen gallery at the given one.
     */
    public void selectPhoto(int index) {
        if (this.card != null) {
            this.openGallery(this.card.getImages(), index);
        }
    }

    /**
     * A null or empty list opens nothing. Every item must be an ImageCard, and the card's database
     * is used for all of them.
     */
    private void openGallery(List photos, int index) {
        if (this.bridge != null && photos != null && photos.size() > 0) {
            CachedImage[] images = new CachedImage[photos.size()];
            for (int i = 0; i < images.length; i++) {
                images[i] = ((ImageCard) photos.get(i)).getInfo();
            }
            this.bridge.loadImages(images, this.card.getDb(), index);
        }
    }

    // ContentView's onResume saves and releases the player and the gallery, and its onPause
    // reloads them (see ContentView).
    private void pauseViews() {
        // The flag keeps the release and reload to one each, when both stop and hide arrive.
        if (this.contentView != null && !this.viewsPaused) {
            this.viewsPaused = true;
            this.contentView.onResume();
        }
    }

    private void resumeViews() {
        if (this.contentView != null && this.viewsPaused) {
            this.viewsPaused = false;
            this.contentView.onPause();
        }
    }

    @Override
    public void onStart() {
        // While hidden, onHiddenChanged has already released the views.
        if (!this.hidden) {
            this.resumeViews();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        // A hidden screen was already released in onHiddenChanged.
        if (!this.hidden) {
            this.pauseViews();
        }
        super.onStop();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            this.pauseViews();
        } else {
            this.resumeViews();
            this.setPanel(3);
        }
    }

    @Override
    public void onDestroyView() {
        if (this.contentView != null) {
            // The views are released before the gallery is cleared. The parent link is dropped so
            // the view no longer points at this fragment.
            this.pauseViews();
            this.contentView.clearGallery();
            this.contentView.setParentFragment(null);
            this.contentView = null;
        }
        // With no card, a late tap on the route button does nothing.
        this.card = null;
        if (this.guideData != null) {
            // Hands back the guide data taken from the bridge in setupView. guideData is only set
            // when the bridge is there.
            this.bridge.selectImage(this.guideData);
            this.guideData = null;
        }
        super.onDestroyView();
    }
}
