/*
 * Fragment for the filtered POI list: newInstance attaches an adapter and group list, and
 * onCreateView inflates its layout and passes it to the inherited initView with this fragment's
 * settings.
 */
package poilist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.rutando.visitaVillanueva.R;

import java.util.List;

public class FilteredPoiListFragment extends app.poi.PoiListFragment {
    public static FilteredPoiListFragment newInstance(FilteredPoiListAdapter adapter, List groupList) {
        FilteredPoiListFragment f = new FilteredPoiListFragment();
        // Binding happens right after construction, before any view exists.
        f.bind(adapter, groupList);
        return f;
    }

    @Override
    protected String getFragmentName() {
        return "FilteredPOIListFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
// Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_filtered_poilist, container, false);
        // The settings key matches the name returned by getFragmentName; initView gets the
        // inflated layout and returns the view to use.
        return initView(view, bridge.getSettings("FilteredPOIListFragment"));
    }

}
