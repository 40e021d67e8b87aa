/*
 * A fragment that lists points of interest with a search box, one filter combo per named list, and
 * a near-me toggle. Typed text goes to the adapter's filter, a combo choice goes to setFilterText,
 * and while location is on a ViewportController feeds positions and its auto state into the
 * adapter. Choosing a POI or hiding the list fills resultArgs with the POI name and location
 * option and asks the bridge to clear the screen; getResult hands that bundle back. bind can run
 * before or after the view exists, so both bind and initView attach the adapter and the filters
 * when the other side is already present.
 */
package app.poi;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.meldetec.rutando.jg.JGView_00.JGComboView;
import com.meldetec.rutando.visitaVillanueva.R;

import java.util.ArrayList;
import java.util.List;

import app.view.BaseFragment;
import app.view.ComboListener;

import app.config2.MainActivity;
import app.data.NamedList;
import app.data.Poi;
import app.diag.ViewportController;
import app.diag.ViewportListener;
import app.geo.GeoPoint;
import app.params.CollectionUtils;
import app.params.TextManager;
import app.params.ViewUtils;

public class PoiListFragment extends BaseFragment {
    /**
     * Null until a result is sent or a POI is chosen; getResult returns it as is.
     */
    private Bundle resultArgs;
    private ListView listView;
    private PoiListAdapter adapter;
    private SearchView searchView;
    private LinearLayout filterPanel;
    /**
     * Each element is cast to NamedList and becomes one filter combo.
     */
    private List pois;
    /**
     * Set by the first item click and not cleared again by this class, so later item clicks are
     * ignored.
     */
    private boolean poiSelected;
    private boolean pendingClearFocus;
    private boolean searchFocused;
    private ArrayList filterViews;

    /**
     * 0 means location is off and any value above 0 means it is on; gpsOptionDefault is the value
     * the toggle restores.
     */
    private int gpsOption;
    private int gpsOptionDefault;
    private View nearMeView;
    private TextView nearMeTitle;

    private ViewportController nearMeOverlay;
    private View locatingView;


    /**
     * A bundle already filled by an item click is kept; otherwise the result carries only the
     * location option.
     */
    private void sendResult() {
        if (resultArgs == null) {
            resultArgs = new Bundle();
            resultArgs.putInt("gpsOptionId", gpsOption);
        }
        if (bridge != null) bridge.clearScreen();
    }

    public static PoiListFragment newInstance(PoiListAdapter adapter,
                                              List filters) {
        PoiListFragment fragment = new PoiListFragment();
        fragment.bind(adapter, filters);
        return fragment;
    }

    /**
     * The controller is created on first use and reused afterwards.
     */
    private void startLocating() {
        if (nearMeOverlay == null)
            nearMeOverlay = new ViewportController(getContext());

        ViewUtils.setVisibilityValue(locatingView, View.VISIBLE);
        nearMeOverlay.setAccuracyFilter(0.5f);
        nearMeOverlay.addListener(new ViewportListener() {
            @Override
            public void onStateChange(ViewportController viewportController, boolean isPlaying, boolean isAuto) {
                // The auto state puts the adapter into search mode and hides the locating
                // indicator; otherwise the indicator stays visible.
                if (adapter != null)
                    adapter.setSearchMode(isAuto);
                ViewUtils.setVisibilityValue(locatingView, isAuto ?  View.INVISIBLE:View.VISIBLE);
            }

            @Override
            public void onTransform(ViewportController viewportController, GeoPoint center, float heading) {
                if (adapter != null)
                    adapter.updateLocation(center);
            }
        },2);

    }

    /**
     * Opens the system details screen for this app so the user can grant location; the return
     * arrives in onActivityResult with request code 2.
     */
    private void openAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(),
                null);
        intent.setData(uri);
        startActivityForResult(intent, 2);

    }

    /**
     * With location wanted and permission held, locating starts at once; without permission, a
     * request with code 1 is made on M and later, and onRequestPermissionsResult finishes the job.
     */
    private void applyGpsState() {
        boolean wantGps = gpsOption > 0;
        if (wantGps) {
            if (ViewUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
                startLocating();
            else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        } else {
            // Releasing and dropping the controller stops location updates from reaching the
            // adapter and lets a later start build a fresh one.
            if (nearMeOverlay != null)
                nearMeOverlay.release();
            // Cleared so the next start builds a new controller.
            nearMeOverlay = null;
            if (adapter != null)
                adapter.setSearchMode(false);
            ViewUtils.setVisibilityValue(locatingView, View.INVISIBLE);
        }
        nearMeView.setSelected(wantGps);
        // Updates the toggle's selected state and picks the on or off title text, whichever branch
        // ran.
        ViewUtils.setTextValue(nearMeTitle, TextManager.getInstance().getText(wantGps ? "guide_nearme_on" : "guide_nearme_off"));
    }

    protected View initView(View mainView, MainActivity.BackStackEntry entry) {
        // Reset so that only this visit can produce a result.
        resultArgs = null;
        if (mainView != null) {
            if (adapter != null)
                adapter.setSearchMode(false);
            hideKeyboardButton = (ImageButton) mainView.findViewById(R.id.btnHideKeyboard);
            ViewUtils.setVisibilityValue(hideKeyboardButton, View.GONE);

            searchView = (SearchView) mainView.findViewById(R.id.searchView);
            if (searchView != null) {
                // These ids belong to the platform's SearchView internals and are looked up by
                // name; getIdentifier returns 0 when a name is not found.
                ViewUtils.setImageResourceById(searchView, getResources().getIdentifier("android:id/search_button", null, null), R.drawable.btn_search);
                ViewUtils.setImageResourceById(searchView, getResources().getIdentifier("android:id/search_close_btn", null, null), R.drawable.btn_back_big);
                ViewUtils.setImageResourceById(searchView, getResources().getIdentifier("android:id/search_mag_icon", null, null), R.drawable.btn_search);
                EditText textView = (EditText) ViewUtils.findView(searchView, getResources().getIdentifier("android:id/search_src_text", null, null));
                if (textView != null) {
                    textView.setTextColor(ViewUtils.getColorCompat(getActivity(), R.color.poi_search_selected));
                    textView.setHintTextColor(ViewUtils.getColorCompat(getActivity(), R.color.poi_search));
                    textView.setTypeface(TextManager.getInstance().getTypeface(getString(R.string.fntDINCondBold)));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.view_04_search_title));
                    ViewGroup.LayoutParams params = textView.getLayoutParams();
                    // Makes the text field as tall as its parent's layout height.
                    params.height = ((View) textView.getParent()).getLayoutParams().height;
                    textView.setLayoutParams(params);
                }
                searchView.setOnQueryTextListener(queryListener);
                searchView.setQuery("", false);
                if (hideKeyboardButton != null)
                    hideKeyboardButton.setOnClickListener(clearFocusListener);
                searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean focused) {
                        searchFocused = focused;
                        ViewUtils.setVisibilityValue(hideKeyboardButton, focused ? View.VISIBLE : View.GONE);
                        // When a hide was deferred until the search box lost focus, the result is
                        // sent 400 ms after focus leaves.
                        if (pendingClearFocus && !searchFocused) {
                            searchView.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendResult();
                                }
                            }, 400);
                        }
                    } // onFocusChange
                });
            }

            ViewUtils.setOnClick(mainView.findViewById(R.id.btnHidePOIList),
                    hidePoiListListener);


            gpsOption = entry.getLocationMode();
            // Example: mode 0 gives a default of 2, so the first tap on the toggle turns location
            // on with option 2; mode 3 keeps 3.
            gpsOptionDefault = gpsOption == 0 ? 2 : gpsOption;
            locatingView = mainView.findViewById(R.id.locatingView);
            nearMeView = ViewUtils.setOnClick(mainView.findViewById(R.id.viewNearMe), nearMeListener);
            nearMeTitle = (TextView) mainView.findViewById(R.id.NearMeTitle);
            // Runs before the list is attached, so the adapter's search mode is already set when
            // it is displayed.
            applyGpsState();

            listView = (ListView) mainView.findViewById(R.id.listView);
            filterPanel = (LinearLayout) mainView.findViewById(R.id.filterPanel);
            // Filter combos are built here only when bind has already supplied the lists.
            if (filterPanel != null)
                refreshFilters();

            if (listView != null) {
                listView.setAdapter(adapter);
            }
        }
        return mainView;
    }

    private ImageButton hideKeyboardButton;
//*** LISTENERS ************************************************************

    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        public boolean onQueryTextChange(String newText) {
            // Refilters on every text change, so results follow typing without a submit.
            if (adapter != null) adapter.getFilter().filter(newText);
            return true;
        }

        public boolean onQueryTextSubmit(String query) {
            // Submitting only drops focus, since the list already matches the text.
            searchView.clearFocus();
            return true;
        }
    }; // onQueryTextListener;

    //----------------------------------------------------------------------

    View.OnClickListener clearFocusListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (searchView != null) {
                searchView.clearFocus();
            }
        }
    }; // clearFocusListener

    //----------------------------------------------------------------------
    View.OnClickListener hidePoiListListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Not focused: the result is sent now. Focused with a POI chosen: focus is cleared
            // first and the focus listener sends the result after its delay. Focused with nothing
            // chosen: the tap does nothing.
            boolean send = !searchFocused || poiSelected;
            pendingClearFocus = searchFocused && poiSelected;
            if (pendingClearFocus)
                clearFocusListener.onClick(v);
            else if (send)
                sendResult();
        }
    }; // hidePoiListListener

    //----------------------------------------------------------------------
    View.OnClickListener nearMeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles between off and the remembered option, for example 2 to 0 and 0 back to 2.
            gpsOption = gpsOption == 0 ? gpsOptionDefault : 0;
            applyGpsState();
        }
    }; // nearMeListener

    //----------------------------------------------------------------------


    private ComboListener filterListener = new ComboListener() {

        @Override
        public void onComboSelected(JGComboView combo, String value) {
            // Clears every other combo so only one filter selection is active, then passes the
            // chosen value to the adapter.
            for (JGComboView item : (ArrayList<JGComboView>) filterViews) {
                if (item != combo)
                    item.clearSelection();
            }
            if (adapter != null)
                adapter.setFilterText(value);
        }
    }; // onComboSelected


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Below M no permission request was made, so the result is dropped without calling super.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        if (requestCode == 1) {
            // An empty result array, such as from a cancelled request, is ignored.
            if (grantResults.length == 0) return;
            // On denial a yes/no dialog offers to open the app settings; on grant locating starts.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED)
                TextManager.getInstance().showYesNoDialog("view_04_alert_gps_permission",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openAppSettings();
                            }
                        }, null, getActivity());
            else
                startLocating();
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2) {
            // Locating starts only if the permission was granted while the user was in settings.
            if (ViewUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
                startLocating();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getFragmentName() {
        return "POIListFragment";
    }

    @Override
    public Bundle getResult() {
        return resultArgs;
    }

    public PoiListFragment() {

        this.listView = null;
        poiSelected = false;
        pendingClearFocus = false;
        searchFocused = false;
        pois = null;
        filterPanel = null;
    } // PoiListFragment();

    private void clearFilterViews() {
        // Combos are removed from the panel and the list is emptied only when both the panel and
        // the list exist.
        if (filterPanel != null && filterViews != null) {
            for (Object item : filterViews) {
                JGComboView comboView = (JGComboView) item;
                filterPanel.removeView(comboView);
            }
            filterViews.clear();
        }
    }

    private void releaseAdapter() {
        if (adapter != null) {
            // Detaches the click listener so a replaced adapter no longer reports clicks to this
            // fragment.
            adapter.setOnItemClickListener(null);
            adapter.clearViews();
        }
    }

    private void addFilterView(NamedList nameList) {
        LayoutInflater inflater = LayoutInflater.from(filterPanel.getContext());
        // Inflating with attach set to true appends the combo to the panel, so the new combo is
        // the panel's last child.
        inflater.inflate(R.layout.jgview_04_poi_list_combo, filterPanel, true);
        JGComboView comboView = (JGComboView) filterPanel
                .getChildAt(filterPanel.getChildCount() - 1);
        comboView.setListener(filterListener);
        comboView.setItem(nameList);
        filterViews.add(comboView);
    }

    private void refreshFilters() {
        if (pois != null) {
            // filterViews is sized for the number of lists before the old combos are removed and
            // one combo is added for each NamedList.
            filterViews = CollectionUtils.ensureCapacity(filterViews, pois.size());
            clearFilterViews();
            for (Object item : pois) {
                NamedList nameList = (NamedList) item;
                addFilterView(nameList);
            }
        }
    } // refreshFilters

    public void bind(PoiListAdapter adapter, List values) {
        // The previous adapter is released before it is replaced.
        releaseAdapter();
        this.adapter = adapter;
        if(listView != null)
            listView.setAdapter(adapter);
        this.pois = values;
        if (filterPanel != null)
            refreshFilters();
        if (adapter != null) {
            adapter.setOnItemClickListener(new PoiListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(PoiListAdapter adapter, Poi poi) {
                    // Only the first non-null POI counts; it records the POI name and the current
                    // location option, then hides the list as if the hide button were tapped.
                    if (poi != null && !poiSelected) {
                        poiSelected = true;
                        resultArgs = new Bundle();
                        resultArgs.putString("poiId", poi.getName());
                        resultArgs.putInt("gpsOptionId", gpsOption);
                        hidePoiListListener.onClick(null);
                    }
                }
            });

            // An existing controller re-sends its state to its listeners so the new adapter gets
            // the current location; otherwise the adapter's filter text is reset to null.
            if (nearMeOverlay != null)
                nearMeOverlay.renotifyListeners();
            else
                adapter.setFilterText(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_poilist, container,
                false);
        // The settings entry stored under this fragment's name provides the initial location mode
        // read by initView.
        MainActivity.BackStackEntry entry = bridge.getSettings("POIListFragment");

        return initView(rootView, entry);
    } // onCreateView


    /**
     * Location updates paused in onStop resume before the fragment starts.
     */
    @Override
    public void onStart() {
        if (nearMeOverlay != null)
            nearMeOverlay.resume();
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // Releases the controller and detaches the adapter and combos before the view is torn
        // down.
        if (nearMeOverlay != null)
            nearMeOverlay.release();
        if(listView!= null)
            listView.setAdapter(null);
        releaseAdapter();
        clearFilterViews();
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        // Pairs with the resume in onStart, so location updates stop while the fragment is not
        // visible.
        if (nearMeOverlay != null)
            nearMeOverlay.pause();
        super.onStop();
    }
};
