package app.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.cards.ImageCard;
import app.config2.AdapterItemBinder;
import app.widget.ItemImageButton;
import ui.adapter.ViewAdapterBase;

/**
 * Gallery adapter over a copy of the card's image list; each cell is an ItemImageButton that
 * loads its ImageCard at the card size and reports taps to the item click listener.
 */
public class CardAdapter extends ViewAdapterBase {
    private Context context;
    private ArrayList items;
    private AdapterItemBinder itemClickListener;
    private int cardWidth;
    private int cardHeight;

    /**
     * One listener serves every cell. It is set only when a cell is made, since a recycled cell
     * already has it.
     */
    private View.OnClickListener cellClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The cell's tag holds its position, set in getView.
            if (itemClickListener != null && view.getTag() != null) {
                // The tag is set again on every getView, so a recycled cell reports its current
                // position.
                int position = (Integer) view.getTag();
                itemClickListener.bind(CardAdapter.this, getItem(position), position);
            }
        }
    };

    public CardAdapter(Context context, List cards) {
        // A null list gives an empty adapter.
        this.items = cards != null ? new ArrayList(cards) : new ArrayList();
        this.context = context;
    }

    public void setItemClickListener(AdapterItemBinder listener) {
        this.itemClickListener = listener;
    }

    /**
     * Size the images are loaded at; it applies to the cells bound from now on.
     */
    public void setCardSize(int width, int height) {
        this.cardWidth = width;
        this.cardHeight = height;
    }

    /**
     * Position of the card whose id matches key (ignoring case), or -1.
     */
    public int indexOfCard(String key) {
        for (int i = 0; i < items.size(); i++) {
            // Every item is taken to be an ImageCard.
            if (((ImageCard) items.get(i)).matchesId(key)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns null for a position outside the list, such as the -1 of an unknown key.
     */
    @Override
    public ImageCard getItem(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return (ImageCard) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemImageButton cell;
        if (convertView != null) {
            // A recycled view is taken to be an ItemImageButton made below.
            cell = (ItemImageButton) convertView;
        } else {
            cell = new ItemImageButton(context);
            cell.setOnClickListener(cellClickListener);
        }
        ImageCard card = getItem(position);
        if (card != null) {
            // The size is set before setItem so the load uses it.
            card.configure(cardWidth, cardHeight);
        }
        cell.setTag(position);
        // A position outside the list gives a null card, which clears the cell.
        cell.setItem(card);
        return cell;
    }

    @Override
    public void bindView(View view, int i) {
        // A cell handed back by the gallery drops its card, which cancels a pending load.
        if (view != null) {
            ((ItemImageButton) view).setItem(null);
        }
    }
}
