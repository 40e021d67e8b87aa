/*
 * Backs a gallery of link pictures. getView binds a LinkView to a LevelItem and records the view;
 * bindView and release unbind views. While bound, each LinkView retains its item's levels and
 * sends taps to the click listener with the item and its position. The set of bound views lets
 * release free every link still shown.
 */
package app.guide;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.List;

import app.config2.AdapterItemBinder;
import app.item.LevelItem;
import app.model.LevelListener;
import app.model.LevelListenerAdapter;
import ui.adapter.ViewAdapterBase;

/**
 * The guide menu's links gallery: one picture per link (level 1 of the LevelItem, retained while
 * shown). A tap on a picture reports its link to the click listener.
 */
public class GalleryAdapter extends ViewAdapterBase {
    private List links;
    private AdapterItemBinder linkClickListener;
    /**
     * Views whose item is still retained: getView adds them and bindView removes them, so release
     * reaches the rest.
     */
    private final HashSet<LinkView> boundViews = new HashSet<>();

    public GalleryAdapter(List links) {
        this.links = links;
    }

    public void setLinkClickListener(AdapterItemBinder listener) {
        linkClickListener = listener;
    }

    @Override
    public int getCount() {
        return links != null ? links.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return links.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the link's target, which must be an Integer; a target of 7 gives the id 7.
        return ((Integer) ((LevelItem) links.get(position)).getTarget()).longValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused view is rebound in place; if it already shows this link, setItem only updates
        // the position.
        LinkView view = convertView != null ? (LinkView) convertView : new LinkView(parent.getContext());
        view.setItem((LevelItem) links.get(position), position);
        boundViews.add(view);
        return view;
    }

    /**
     * The gallery hands a view back here when it drops it, so its link is let go.
     */
    @Override
    public void bindView(View view, int viewType) {
        if (view != null) {
            ((LinkView) view).setItem(null, -1);
            boundViews.remove(view);
        }
    }

    public void release() {
        for (LinkView view : boundViews) {
            view.setItem(null, -1);
        }
        boundViews.clear();
        links = null;
        linkClickListener = null;
    }

    private class LinkView extends ImageView implements View.OnClickListener {
        private LevelItem item;
        private int position;

        private final LevelListener imageListener = new LevelListenerAdapter() {
            @Override
            public void onRelease(Object target, int level) {
                // Reports for an item this view no longer shows are ignored, as are reports for
                // any level but 1.
                if (target == item && level == 1) {
                    setImageDrawable(item.getImage());
                }
            }
        };

        LinkView(Context context) {
            super(context);
            setScaleType(ImageView.ScaleType.CENTER_CROP);
            setOnClickListener(this);
        }

        void setItem(LevelItem newItem, int newPosition) {
            // The position is updated even when the item is unchanged, so a tap reports where the
            // view now sits.
            position = newPosition;
            if (newItem == item) {
                return;
            }
            // The old item's levels are given back and its picture cleared before the new item is
            // taken, so a view holds at most one item.
            if (item != null) {
                item.releaseLevels(2, imageListener);
                setImageDrawable(null);
            }
            item = newItem;
            if (item != null) {
                setContentDescription(item.getText());
                item.retainLevels(2, imageListener);
            }
        }

        @Override
        public void onClick(View v) {
            if (linkClickListener != null && item != null) {
                linkClickListener.bind(GalleryAdapter.this, item, position);
            }
        }
    }
}
