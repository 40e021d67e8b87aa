/*
 * List-menu fragment for GPS options that supplies its own title text and an adapter building
 * MenuItemView rows, while ListMenuFragment handles layout, selection and closing.
 */
package app.menu;

import android.content.Context;

import java.util.List;

import app.params.TextManager;

public class GpsFragment extends ListMenuFragment {
    public static GpsFragment newInstance(List list) {
        GpsFragment fragment = new GpsFragment();
        // The items are stored before any view exists; ListMenuFragment applies them to the
        // adapter when it binds its views.
        fragment.setItems(list);
        return fragment;
    }

    @Override
    protected String getFragmentName() {
        return "GPSFragment";
    }

    @Override
    protected String getTitle() {
        TextManager manager = TextManager.getInstance();
        // Falls back to an empty title when TextManager has no instance.
        return manager != null ? manager.getText("view_04_gps_list_title") : "";
    }

    @Override
    public ItemAdapter createAdapter(Context context) {
        return new GpsItemAdapter(context);
    }
}
