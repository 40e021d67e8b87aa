/*
 * Wraps a Spinner of Category entries from a NamedList and reports each user choice to a
 * ComboListener as a string. The string is empty for an entry with id 0, or otherwise the list
 * name followed by the id. The first id-0 entry serves as the cleared state, and a reset button
 * shows while another entry is chosen and moves the spinner back to it. setItem rebuilds the
 * adapter and resets without reporting, and silentPosition lets the listener ignore selection
 * events the view causes itself.
 */
package com.meldetec.rutando.jg.JGView_00;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.meldetec.rutando.visitaVillanueva.R;

import java.util.List;

import app.data.Category;
import app.data.NamedList;

import app.view.ComboListener;

import app.params.ViewUtils;

public class JGComboView extends ConstraintLayout {
    private NamedList item;
    /**
     * Position of the first id-0 entry, or -1 when the list has none; every reset moves the
     * spinner there.
     */
    private int selectedIndex;
    /**
     * Position whose next selection event is dropped once; -1 means every event is reported.
     */
    private int silentPosition = -1;
    private ComboListener listener;

    private Spinner spinner;
    private ImageButton resetButton;

    private AdapterView.OnItemSelectedListener itemSelectedListener =
            new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // A silent reset marks its target here, so the spinner's callback for it is ignored
            // and the mark cleared.
            if (pos == silentPosition) {
                silentPosition = -1;
                return;
            }
            silentPosition = -1;
            if (listener != null) {
                // id is the category id from ItemAdapter.getItemId: list name zone with id 3 gives
                // zone3, and id 0 gives an empty string. Without a listener the reset button is
                // not updated either.
                listener.onComboSelected(
                        JGComboView.this,
                        id == 0 ?
                                "" :
                                (item.getName() + Long.toString(id))
                );
                updateResetButton(id);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private class ItemAdapter extends ArrayAdapter<Category> {
        ItemAdapter(Context ctx, int resource, List<Category> items) {
            super(ctx, resource, items);
        }

        @Override
        public long getItemId(int position) {
            // The spinner's item id is the category's own id, with 0 for a null entry, so a null
            // entry counts as cleared.
            Category category = getItem(position);
            if(category != null) {
                return category.getId();
            }
            return 0;
        }
    }

    private void initViews(Context context){
        inflate(context, R.layout.jgview_00_comboview,this);
        spinner = findViewById(R.id.itemList);
        spinner.setOnItemSelectedListener(itemSelectedListener);
        resetButton = findViewById(R.id.btnReset);
        ViewUtils.setOnClick(
                resetButton,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports the change to the listener, and does nothing when an id-0 entry
                        // is already selected.
                        resetSelection(true, false);
                    }
                }
        );
    }

    private void updateAdapter() {
        if((spinner == null)) {
            return;
        }
        if(item == null) {
            spinner.setAdapter(null);
        } else {
            // Must run before resetSelection, which needs the index for the new list.
            findSelectedIndex(item.getItems());
            ItemAdapter adapter = new ItemAdapter(
                    getContext(),
                    R.layout.jgview_04_combo_item,
                    item.getItems()
            );
            adapter.setDropDownViewResource(R.layout.jgview_04_combo_dropdown_item);
            spinner.setAdapter(adapter);
            // force resets even when the new adapter already shows id 0, so the reset button gets
            // hidden; the listener is not told.
            resetSelection(false, true);
        }
    }

    public void clearSelection() {
        resetSelection(false, false);
    }

    /**
     * Moves the spinner back to the id-0 entry. With notify false, the selection event caused by
     * the change is not reported. force applies the reset even when id 0 already looks selected.
     * Nothing happens when the list has no id-0 entry.
     */
    private void resetSelection(boolean notify, boolean force) {
        if(
                (spinner != null) &&
                ((spinner.getSelectedItemId() != 0) || force) &&
                selectedIndex >= 0
        ) {
            if(!notify) {
                // The listener is detached around setSelection, and silentPosition also covers a
                // callback the spinner delivers after it is reattached.
                silentPosition = selectedIndex;
                spinner.setOnItemSelectedListener(null);
            }
            spinner.setSelection(selectedIndex, false);
            updateResetButton(0);
            if(!notify) {
                spinner.setOnItemSelectedListener(itemSelectedListener);
            }
        }
    }

    private void updateResetButton(long id) {
        spinner.setSelected(false);
        // The selected state and the visible reset button both mark a non-zero choice.
        spinner.setSelected(id != 0);
        ViewUtils.setVisibilityValue(
                resetButton,
                (id == 0) ? View.INVISIBLE : View.VISIBLE
        );
    }

    private void findSelectedIndex(List<Category> categories) {
        // Stops at the first id-0 category; any later ones are ignored.
        int index = 0;
        selectedIndex = -1;
        for (Category category : categories) {
            if (category.getId() == 0) {
                selectedIndex = index;
                break;
            } else {
                index++;
            }
        }
    }

    public JGComboView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public NamedList getItem() {
        return item;
    }

    public ComboListener getListener() {
        return listener;
    }

    public void setItem(NamedList item) {
        this.item = item;
        updateAdapter();
    }

    public void setListener(ComboListener listener) {
        this.listener = listener;
    }
}
