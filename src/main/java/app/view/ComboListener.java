/*
 * Callback for a selection made in a combo view, passing the chosen string.
 */
package app.view;

import com.meldetec.rutando.jg.JGView_00.JGComboView;

public interface ComboListener {
    void onComboSelected(JGComboView combo, String selection);
}
