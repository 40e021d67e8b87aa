/*
 * Presents guides and links in one RecyclerView: positions below the guide count are guide rows,
 * and the rest are link cells offset by that count. Guide rows send their swipe, action and reveal
 * events back through DownloadActionListener. This adapter turns those events into
 * GuideItemListener calls by adapter position. revealedPosition is the shared state that keeps at
 * most one row open, and bind restores it. Bound holders are tracked so release can unbind them.
 */
package app.guide;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldetec.rutando.visitaVillanueva.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.data.SendaItem;
import app.downloadlist.swipe.SwipeDownloadHolder;
import app.item.LevelItem;
import app.model.LevelListener;
import app.model.LevelListenerAdapter;

/**
 * The guide menu's list: one full row per guide of the package (SwipeDownloadHolder), followed by
 * the link cells. The rows report their actions here and are relayed to the GuideItemListener;
 * only one row is left open (revealed) at a time.
 */
public class GuideListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DownloadActionListener {
    private static final int TYPE_GUIDE = 0;
    private static final int TYPE_LINK = 1;

    /**
     * Raw list of SendaItem, while links holds LevelItem; either may be null and then counts as
     * empty.
     */
    private ArrayList guides;
    private List links;
    private GuideItemListener guideItemListener;
    /**
     * Adapter position of the open guide row, or -1 when none is open; setData clears it because
     * the positions change.
     */
    private int revealedPosition = -1;
    private final HashSet<RecyclerView.ViewHolder> boundHolders = new HashSet<>();

    public GuideListAdapter(ArrayList guides, List links) {
        this.guides = guides;
        this.links = links;
    }

    public void setGuideItemListener(GuideItemListener listener) {
        guideItemListener = listener;
    }

    public void setData(ArrayList guides, List links) {
        this.guides = guides;
        this.links = links;
        revealedPosition = -1;
        notifyDataSetChanged();
    }

    private int getGuideCount() {
        return guides != null ? guides.size() : 0;
    }

    @Override
    public int getItemCount() {
        // Guides come first, then links; with 3 guides and 2 links there are 5 positions, and
        // position 4 is link index 1.
        return getGuideCount() + (links != null ? links.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < getGuideCount() ? TYPE_GUIDE : TYPE_LINK;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_GUIDE) {
            SwipeDownloadHolder holder = new SwipeDownloadHolder(inflater.inflate(R.layout.jgview_02_guide_item_view, parent, false));
            // Only guide rows report back, and this adapter is the action listener of every guide
            // row.
            holder.setActionListener(this);
            return holder;
        }
        return new LinkViewHolder(inflater.inflate(R.layout.jgview_02_link_item_view, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SwipeDownloadHolder) {
            SwipeDownloadHolder guideHolder = (SwipeDownloadHolder) holder;
            guideHolder.bind((SendaItem) guides.get(position));
            // A recycled row may still be open from the guide it showed before.
            guideHolder.setRevealedAnimated(position == revealedPosition, false);
        } else {
            ((LinkViewHolder) holder).setItem((LevelItem) links.get(position - getGuideCount()));
        }
        // Recorded so that release can unbind holders that RecyclerView has not recycled.
        boundHolders.add(holder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        unbindHolder(holder);
        boundHolders.remove(holder);
    }

    /**
     * Guide rows unbind from their guide; link cells give back their item's retained levels.
     */
    private void unbindHolder(RecyclerView.ViewHolder holder) {
        if (holder instanceof SwipeDownloadHolder) {
            ((SwipeDownloadHolder) holder).unbind();
        } else {
            ((LinkViewHolder) holder).setItem(null);
        }
    }

    /**
     * Unbinds every row still bound (their guides stop reporting to them) and drops the data.
     */
    public void release() {
        for (RecyclerView.ViewHolder holder : boundHolders) {
            unbindHolder(holder);
        }
        boundHolders.clear();
        guides = null;
        links = null;
        guideItemListener = null;
    }

    @Override
    public void onSwipeStarted(SwipeDownloadHolder holder) {
        // Swiping a row closes the one left open before.
        int position = holder.getAdapterPosition();
        // A swipe of the open row itself keeps it open. Only another row's swipe asks the screen
        // to close the old row, and the state is cleared even when no listener is set.
        if (revealedPosition != -1 && revealedPosition != position) {
            if (guideItemListener != null) {
                guideItemListener.onRevealChanged(this, revealedPosition, false);
            }
            revealedPosition = -1;
        }
    }

    @Override
    public void onActionSelected(SwipeDownloadHolder holder, int action) {
        int position = holder.getAdapterPosition();
        // getAdapterPosition is -1 when RecyclerView has no position for the holder; such actions,
        // and any position past the guides, are dropped.
        if (guideItemListener != null && position >= 0 && position < getGuideCount()) {
            guideItemListener.onButtonClick(this, (SendaItem) guides.get(position), action);
        }
    }

    @Override
    public void onRevealChanged(SwipeDownloadHolder holder, boolean revealed) {
        int position = holder.getAdapterPosition();
        // Opening records the row. Closing clears the state only when this row was the open one,
        // so a close from another row leaves the open row in place.
        if (revealed) {
            revealedPosition = position;
        } else if (revealedPosition == position) {
            revealedPosition = -1;
        }
    }

    /**
     * A link cell: the link's image (level 1 of the LevelItem, retained while shown) and text.
     */
    private class LinkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView imageView;
        private final TextView titleView;
        private LevelItem item;

        private final LevelListener imageListener = new LevelListenerAdapter() {
            @Override
            public void onRelease(Object target, int level) {
                // Only level 1 of the item currently shown sets the thumbnail; reports for an item
                // already replaced are ignored.
                if (target == item && level == 1) {
                    imageView.setImageDrawable(item.getImage());
                }
            }
        };

        LinkViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.thumbImage);
            titleView = view.findViewById(R.id.titleLabel);
            view.setOnClickListener(this);
        }

        void setItem(LevelItem newItem) {
            // Rebinding the same item keeps its retained levels and image; otherwise the old item
            // is released before the new one is retained.
            if (newItem == item) {
                return;
            }
            if (item != null) {
                item.releaseLevels(2, imageListener);
                imageView.setImageDrawable(null);
            }
            item = newItem;
            if (item != null) {
                titleView.setText(item.getText());
                item.retainLevels(2, imageListener);
            }
        }

        @Override
        public void onClick(View v) {
            if (guideItemListener != null && item != null) {
                // The position is the adapter position, so it counts the guide rows before the
                // links.
                guideItemListener.onLinkClick(GuideListAdapter.this, item, getAdapterPosition());
            }
        }
    }
}
