/*
 * Wraps a MapRefView in a fragment and keeps the route, the POI list and the latest map area it
 * was given. Any of these set before the view exists are pushed into it once, when onCreateView
 * inflates the layout and bindView calls applySelection. A point chosen by dragging in the view is
 * passed on to the Callback. The hide button asks the bridge to clear the screen.
 */
package com.meldetec.rutando.visitaVillanueva.SKView_04.MapRef;

import app.view.BaseFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.data.RouteInfo;
import app.geo.MercatorPoint;
import app.params.ViewUtils;

import com.meldetec.rutando.visitaVillanueva.R;

import java.util.List;

import map.view.MapTransform;

public class MapRefFragment extends BaseFragment
{
    private Callback callback;

    private RouteInfo selectedMapRef;
    private MapRefView mapRefView;
    /**
     * Kept even while there is no view, so bindView can pass the list on later.
     */
    private List pois;
    /**
     * Holds only an area that arrives before the view exists. applySelection consumes it once and
     * clears it, so a stale area is never reapplied over newer ones.
     */
    private MapTransform pendingArea;

    View.OnClickListener hideListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (bridge != null)
                bridge.clearScreen();
        }
    };

    private View bindView(View view)
    {
        if (view != null)
        {
            mapRefView = view.findViewById(R.id.mapRefView);

            if (mapRefView != null)
            {
                // The callback is read when a selection happens, so setCallback may come before or
                // after the view is created.
                mapRefView.setListener(new MapRefView.SelectionListener()
                {
                    @Override
                    public void onSelect(MercatorPoint coord)
                    {
                        if (callback != null)
                            callback.onSelect(coord);
                    }
                });
            }

            ViewUtils.setOnClick(view.findViewById(R.id.btnHideMapRef), hideListener);
            // Replays the route, any pending area and the POIs into the newly inflated view.
            applySelection();
        }

        return view;
    }

    public static MapRefFragment newInstance()
    {
        return new MapRefFragment();
    }

    private void applySelection()
    {
        if (mapRefView != null)
        {
            mapRefView.setSelectedMapRef(selectedMapRef);

            if (pendingArea != null)
            {
                mapRefView.setDrawableArea(pendingArea);
                pendingArea = null;
            }

            mapRefView.setPOIS(pois);
        }
    }

    public void setCallback(Callback callback) { this.callback = callback; }

    /**
     * The comparison is by reference, so passing the same instance again does nothing. A new route
     * is applied at once if the view exists, otherwise on bindView.
     */
    public void setSelectedMapRef(RouteInfo selectedMapRef)
    {
        if (this.selectedMapRef != selectedMapRef)
        {
            this.selectedMapRef = selectedMapRef;
            applySelection();
        }
    }

    public void setPois(List inputList)
    {
        pois = inputList;

        if (mapRefView != null)
            mapRefView.setPOIS(pois);
    }

    /**
     * When the view exists the area goes straight to it. Otherwise only the latest area is kept,
     * overwriting any earlier pending one.
     */
    public void setDrawableArea(MapTransform mapBounds)
    {
        if (mapRefView != null)
            mapRefView.setDrawableArea(mapBounds);
        else
            pendingArea = mapBounds;
    }

    @Override
    protected String getFragmentName()
    { return "MapRefFragment"; }

    @Override
    public void onCreate(Bundle savedInstanceState)
    { super.onCreate(savedInstanceState); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_map_ref, container, false);
        return bindView(rootView);
    }

    //--------------------------------------------------------------------------------------------//

    public interface Callback
    {
        void onSelect(MercatorPoint coord);
    }
}
