/*
 * Shows the title of one HelpItem in a RecyclerView row. setItem stores the item and writes its
 * title into the titleLabel view, and setSelectedState styles both the label and the whole row for
 * selection.
 */
package app.downloadlist.swipe;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldetec.rutando.visitaVillanueva.R;

import app.item.HelpItem;
import app.params.ViewUtils;

public class TitleViewHolder extends RecyclerView.ViewHolder {

    private TextView titleView;
    private HelpItem item;

    public TitleViewHolder(View view) {
        super(view);
        // recupera las vistas
        titleView = view.findViewById(R.id.titleLabel);

    }

    private void bindTitle(HelpItem newItem) {
        if ( newItem != null )
            ViewUtils.setTextValue(titleView, newItem.getTitle() );
    }

    public void clearItem() {
        if ( item != null ) {
            item = null;
            // no tiene recursos a liberar
        }
    }

    public void setItem(HelpItem originItem) {
        // The check compares object identity, so setting the same item again does not rebind it.
        // Passing null clears the stored item, but bindTitle skips null, so the previous title
        // stays on screen.
        if ( originItem != item ) {
            // libera el item anterior
            clearItem();
            item = originItem;

            // asigna los nuevos elementos
            bindTitle( originItem );
        }
    }

    public void setSelectedState(boolean isSelected) {
        ViewUtils.setSelectedState( titleView, isSelected );
        // A selected row is also disabled, so it cannot be pressed again while it stays selected.
        ViewUtils.setSelectedState( itemView, isSelected );
        ViewUtils.setEnabledState( itemView, !isSelected );
    }
}
