/*
 * Image button that shows an ImageCard. It starts disabled, with no background and a selection
 * drawable as its image. setItem cancels any previous card and loads the new one with the single
 * listener built in setupView, and the button is enabled only while a card is set. When a load
 * reports onRelease, the card's getBitmap result becomes the background, so the picture sits
 * behind the selection drawable.
 */
package app.widget;

import android.content.Context;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.meldetec.rutando.visitaVillanueva.R;

import app.model.LevelListenerAdapter;

import app.cards.ImageCard;

import app.params.ViewUtils;

public class ItemImageButton extends ImageButton {

    private ImageCard item;
    private LevelListenerAdapter itemListener;

    public ItemImageButton(Context context) {
        super(context);
        setupView();
    }

    @Override
    protected void finalize() throws Throwable {
        releaseItem();
        super.finalize();
    }

    public void setItem(ImageCard item) {

        // Cancels the old card before the field is overwritten, since afterwards nothing here
        // still refers to it.
        releaseItem();
        this.item = item;

        boolean active = false;

        if (item != null) {
            item.load(itemListener);
            active = true;
        }

        // A null item leaves the button disabled, so setItem(null) after a card only cancels that
        // card.
        setEnabled(active);
    }

    private void releaseItem() {
        if (item != null) {
            item.cancel();
            item = null;
        }
    }

    private void setupView() {

        setScaleType(ImageView.ScaleType.CENTER_CROP);
        setPadding(0, 0, 0, 0);

        // The background is cleared so that only the bitmap set later in onRelease shows behind
        // the image.
        ViewUtils.setBackgroundDrawable(this, null);
        setEnabled(false);
        setImageDrawable(ViewUtils.getDrawableCompat(getContext(), R.drawable.rectangle_selection));

        // One listener is created per button and passed to every card it loads.
        itemListener = new LevelListenerAdapter() {

            @Override
            public void onRelease(Object data, int level) {
                // Null data is ignored, so the current background stays as it was.
                if (data != null) {
                    ViewUtils.setBackgroundDrawable(ItemImageButton.this,
                            ((ImageCard) data).getBitmap());
                }
            }
        };
    }
}
