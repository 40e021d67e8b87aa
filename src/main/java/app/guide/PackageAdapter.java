/*
 * Shows packages as titled cells with one selected. Taps and outside calls both go through
 * setSelectedPosition. It stores the position, updates the selected look of each bound cell and
 * hands the package and position to the click listener. Bound holders are tracked so that
 * selection changes and release reach every cell on screen.
 */
package app.guide;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.meldetec.rutando.visitaVillanueva.R;

import java.util.ArrayList;
import java.util.HashSet;

import app.config2.ViewHolderBinder;
import app.downloadlist.swipe.TitleViewHolder;
import app.item.HelpItem;

/**
 * The guide menu's horizontal list of packages (areas). One package is selected; selecting
 * another, by a tap or by GuideFragment after a scroll, reports it to the click listener, which
 * loads its guides.
 */
public class PackageAdapter extends RecyclerView.Adapter<TitleViewHolder> {
    private ArrayList items;
    private ViewHolderBinder packageClickListener;
    /**
     * -1 until a package is selected; onBindViewHolder restores the selected look from it.
     */
    private int selectedPosition = -1;
    private final HashSet<TitleViewHolder> boundHolders = new HashSet<>();

    public PackageAdapter(ArrayList items) {
        this.items = items;
    }

    /**
     * Position of the package with the given id, or -1.
     */
    public int indexOfPackage(int id) {
        for (int i = 0; i < getItemCount(); i++) {
            // Ids are compared with equals against each item's target, so only an Integer target
            // can match.
            if (Integer.valueOf(id).equals(((HelpItem) items.get(i)).getTarget())) {
                return i;
            }
        }
        return -1;
    }

    public void setPackageClickListener(ViewHolderBinder listener) {
        packageClickListener = listener;
    }

    /**
     * Selecting the selected package again, or a position out of range, does nothing.
     */
    public void setSelectedPosition(int position) {
        // The range check also drops the -1 that a tap gives when the holder has no adapter
        // position.
        if (position != selectedPosition && position >= 0 && position < getItemCount()) {
            selectedPosition = position;
            // Each bound cell is set from its own adapter position, so one pass clears the old
            // selection and marks the new one.
            for (TitleViewHolder holder : boundHolders) {
                holder.setSelectedState(holder.getAdapterPosition() == selectedPosition);
            }
            if (packageClickListener != null) {
                packageClickListener.bind(this, items.get(position), position);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public TitleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TitleViewHolder holder = new TitleViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.jgview_02_package_item_view, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, since the holder may have moved since it was
                // created.
                setSelectedPosition(holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TitleViewHolder holder, int position) {
        holder.setItem((HelpItem) items.get(position));
        holder.setSelectedState(position == selectedPosition);
        boundHolders.add(holder);
    }

    @Override
    public void onViewRecycled(TitleViewHolder holder) {
        // The cell lets go of its package when recycled and leaves the set, so release skips it.
        holder.clearItem();
        boundHolders.remove(holder);
    }

    public void release() {
        for (TitleViewHolder holder : boundHolders) {
            holder.clearItem();
        }
        boundHolders.clear();
        items = null;
        packageClickListener = null;
    }
}
