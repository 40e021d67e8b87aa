/*
 * Drives a guide's map screen. It builds a JGMapView from the guide's WelsaTra data, adds tile,
 * icon, marker and track layers as WelsaTra's load callbacks arrive, and shows a POI minicard that
 * slides up when a map item is picked. GPS has three modes: off (0), simulated (1) and real (2).
 * These feed a ViewportController that moves the GPS marker, the distance line and, while
 * following, the map centre and rotation. Child list panels (POI lists, links, GPS menu, map
 * reference) are opened through the bridge. Their open flags are saved and restored so that a
 * recreated fragment can rebind them once both the activity and the matching data are ready.
 */
package app.guide2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.library.extensions.map.JGMapView;
import com.meldetec.rutando.jg.JGView_00.PoiMinicardView;
import com.meldetec.rutando.jg.JGView_04.ScaleView;
import com.meldetec.rutando.visitaVillanueva.R;
import com.meldetec.rutando.visitaVillanueva.SKView_04.MapRef.MapRefFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import app.cards.PoiCard;
import app.config.PlistSettings;
import app.data.EntityListenerAdapter;
import app.data.SendaItem;
import app.data.WelsaTra;
import app.data.PoiListItem;
import app.data.NamedList;
import app.data.Poi;
import app.data.RouteInfo;
import app.data.RouteListener;
import app.diag.BitmapCache;
import app.diag.LogManager;
import app.diag.ViewportController;
import app.diag.ViewportListener;
import poilist.FilteredPoiListAdapter;
import poilist.FilteredPoiListFragment;
import app.view.BaseFragment;
import app.view.MinicardListener;
import app.view.PoiMinicardListenerAdapter;
import app.geo.GeoPoint;
import app.geo.MercatorConstants;
import app.geo.MercatorPoint;
import mapui.RouteInfoFragment;
import app.links.LinkListAdapter;
import app.links.LinkListFragment;
import app.lrucache.SegmentedLruCache;
import overlay.AnimatedOverlay;
import overlay.ItemChangeListener;
import overlay.MapLine;
import overlay.MapOverlayItem;
import mapoverlay.ListenerOverlay;
import mapoverlay.TileMapLayer;
import mapoverlay.TileOverlay;
import map.view.AbstractMapOverlayListener;
import map.view.MapTransform;
import map.view.MapTransformState;
import app.map.overlay.AnimatedSpriteMarker;
import app.menu.GpsFragment;
import app.menu.ItemFilter;
import app.menu.ListMenuFragment;
import app.menu.MenuItem2;
import app.config2.AppSettings;
import app.config2.GalleryBridge;
import app.config2.MainActivity;
import app.poi.PoiInfoView;
import app.poi.PoiListAdapter;
import app.poi.PoiListFragment;
import app.core.ProjectManager;
import app.core.ServerEventAdapter;
import app.core.ServerEventListener;
import app.route.PathPoi;
import sensors.SensorHub;
import tiles.PoiDbTileSource;
import app.params.ParamMap;
import app.params.TextManager;
import app.params.ViewUtils;
import app.zendano.ZendaNoAdapter;
import app.zendano.ZendaNoFragment;

public abstract class BaseGuideFragment extends BaseFragment {
    /**
     * Copied from AppSettings.debugMode in onSetupViews and passed to bridge.setNavigationVisible
     * whenever audio is toggled.
     */
    private static boolean debugMode;
    /**
     * Resource ids loaded as the "gps" sprite frames in setupGpsMarkers.
     */
    private static final int[] gpsIcons = {2131231005, 2131231007, 2131231008, 2131231009, 2131231010, 2131231011,
            2131231012, 2131231013, 2131231014, 2131231006};
    /**
     * Resource ids loaded as the "centro" sprite for the map-centre marker.
     */
    private static final int[] centerIcons = {2131230864};
    /**
     * Shared by the minicard show and hide animations so both use the same easing.
     */
    private static final Interpolator accelerateInterpolator = new AccelerateDecelerateInterpolator();

    private ImageButton zoomInButton;

    /**
     * Set only in onActivityCreated; every restore* method waits for it, because child fragments
     * can be looked up on the bridge only after that point.
     */
    private boolean activityCreated;

    private ImageButton zoomOutButton;

    /**
     * True only when the fragment was opened in simulated mode (1). The first switch to simulated
     * then starts at the saved coordinates instead of the map centre. setGpsOption clears it after
     * any mode change.
     */
    private boolean useSavedSimLocation;

    private ImageButton poiListButton;

    /**
     * Read back from the saved state, defaulting to 0.0 when no value was saved.
     * onSaveInstanceState writes it only while simulated mode is active.
     */
    private double simLongitude;

    private ImageButton backButton;

    private double simLatitude;

    protected View linksButton;

    /**
     * Non-null only while the map reference panel is open. onViewUpdate pushes each new transform
     * to it, and onBundleReceived clears it when the panel closes.
     */
    private MapRefFragment mapRefFragment;

    protected View mapCardView;

    /**
     * Set when WelsaTra reports its extra info; restoreMapRef refuses to rebind until this is
     * true.
     */
    private boolean routeLoaded;

    protected TextView mapCardLabel;

    /**
     * POIs for the minicard's navigation list, set by setNavigationList and applied once by
     * showMinicard through applyNavigationList.
     */
    private List navigationPois;

    protected View viveButton;

    private String navigationTitle;

    private ImageButton gpsButton;

    private String navigationCategory;

    private ImageButton mapRefButton;

    /**
     * Group type handed to the minicard together with the navigation list. Every path shown here
     * sets it to 0.
     */
    private int navigationGroupType;

    private ImageButton followButton;

    /**
     * Set by setNavigationList and cleared in getElementPriority right after showMinicard has
     * applied the list. A list chosen in a child panel therefore affects only the next POI
     * selection.
     */
    private boolean pendingNavigationList;

    private ImageButton audioButton;

    /**
     * Starts true in onSetupViews; showMinicard resets the navigation list and map only when this
     * is false.
     */
    private boolean minicardShown;

    private ImageButton favouriteButton;

    /**
     * Set while a hide animation runs. If showMinicard interrupts the hide it clears this flag,
     * and the hide listener then skips resetMinicard.
     */
    private boolean minicardHiding;

    private FilteredPoiListAdapter filteredAdapter;

    private ParamMap pendingPoi;

    private PoiListAdapter poiListAdapter;

    /**
     * 1 means a POI id arrived in the entry's extras and must be centred once the marker layer has
     * loaded; 0 means there is nothing to do.
     */
    private int startAction;

    private ZendaNoAdapter viveAdapter;

    /**
     * Content id and card type for the map card button. The index is -1 when the route source
     * names no card, and the button is then hidden.
     */
    private String mapCardId;

    private LinkListAdapter linksAdapter;

    private int mapCardIndex;

    /**
     * Keys are GPS mode ids 0, 1 and 2. The real-GPS item (2) is missing when the device has no
     * GPS provider.
     */
    private SparseArray gpsOptions;

    /**
     * Menu order is off, real, simulated, with absent items skipped. It is built once on first use
     * and then reused.
     */
    private ArrayList gpsOptionList;

    private List mapRefPois;

    /**
     * Current GPS mode: -1 before the first setGpsOption, then 0 off, 1 simulated, 2 real. Values
     * above 0 turn on the markers, the distance line and viewport animation stepping.
     */
    private int gpsOptionId;

    private ImageView northImage;

    private ScaleView scaleView;

    protected boolean viewReady;

    /**
     * When true, picking a POI plays its autoguide file instead of its name file and skips the
     * selection marker. Setup sets it to false and nothing shown here changes it.
     */
    private boolean detailMode;

    /**
     * The user's follow toggle. followingActive is the effective state, true only when this is on,
     * following is available and the GPS position lies inside the visible map.
     */
    private boolean following;

    /**
     * True only in simulated or real mode when WelsaTra offers the matching service.
     * updateFollowButton hides the follow button otherwise.
     */
    private boolean followAvailable;

    /**
     * True when the GPS position is outside the drawn map area or no fix is available; this hides
     * the follow button and stops following.
     */
    private boolean gpsOutOfMap;

    private boolean followingActive;

    /**
     * Restored from "isFollowing". onGpsModeChanged consumes it by toggling following once, so the
     * follow state survives recreation.
     */
    private boolean followPending;

    /**
     * Pixel sizes from dimension resources. setupMinicard widens the minicard to minicardMaxWidth
     * times density when the screen is wider than minicardThreshold times density.
     */
    private float minicardThreshold;

    private boolean audioOn;

    private float minicardMaxWidth;

    /**
     * Mirrors audioOn; getElementPriority plays POI audio on selection only while this is set.
     */
    private boolean audioAutoPlay;

    /**
     * From the "gpsSimulated" setting. When false, the GPS button toggles straight between off and
     * real instead of opening the menu.
     */
    private boolean gpsMenuEnabled;

    /**
     * From the "filteredPOIList" setting. When true, the filtered list is sorted and the filter
     * button is offered as soon as markers load.
     */
    private boolean filteredList;

    private MediaPlayer audioPlayer;

    private MainActivity.BackStackEntry entry;

    /**
     * Playback start position handed to seekTo once the player is prepared; 0 for a new file, -1
     * after release.
     */
    private int audioSlide;

    private SendaItem guide;

    private ViewportController viewport;

    /**
     * The guide's map data source. All POI queries and layer callbacks go through it, and
     * onDestroyView hands it back to the bridge.
     */
    private WelsaTra welsaTra;

    private AnimatedSpriteMarker gpsMarker;

    /**
     * Level released on the guide in onDestroyView; setup sets it to 1.
     */
    private int level;

    private AnimatedSpriteMarker centerMarker;

    protected JGMapView mapView;

    private MapLine centerLine;

    private TextView debugInfoLabel;

    /**
     * Heading applied to the GPS marker, computed as halfPi minus the viewport rotation.
     */
    private float mapRotation;

    /**
     * Holds the minicard only while it is shown or animating. The hide listener nulls it, and
     * showMinicard looks it up again through setupMinicard.
     */
    private PoiMinicardView minicardView;

    /**
     * Extra overlay item placed on the selected POI. When visible, the distance line runs from the
     * GPS marker to it instead of to the map centre.
     */
    private MapOverlayItem selectedPoiMarker;

    private boolean keepMinicardWidth;

    private TextView centerDistanceLabel;

    /**
     * Banner text after token replacement. openContent passes it to reportResult, so it stays
     * empty until the guide reaches stage 3.
     */
    private String bannerTitleText;

    private View centerDistanceView;

    private String bannerSubTitleText;

    /**
     * Format with one %s slot for the formatted distance, from "global_distance" with "%s" as
     * fallback.
     */
    private String distanceFormat;

    /**
     * Raw layout text of the banner views, captured once in setup and used as templates in
     * updateGuideButtons.
     */
    private String bannerTitleTemplate;

    private View waitingGpsView;

    private String bannerSubTitleTemplate;

    /**
     * Open flags for the child panels. Each is set when its panel is shown, cleared in
     * onBundleReceived, saved in onSaveInstanceState and read back in onSetupViews.
     */
    private boolean openedPoiList;

    private TextView bannerTitle;

    private boolean openedRoutePoiList;

    private TextView bannerSubTitle;

    private boolean openedZendaNo;

    private ImageView logoView;

    private boolean openedGpsOptions;

    private View filterButton;

    private boolean openedLinksList;

    private ImageButton zoomInitButton;

    private boolean openedMapRef;

    /**
     * Runs after the slide-down animation and finishes the hide. Nulling minicardView last means
     * the next showMinicard sets the view up again from its resource id.
     */
    private final Animator.AnimatorListener onAnimationHideListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(final Animator animation) {
            ViewUtils.setVisibilityValue(BaseGuideFragment.this.minicardView, 8);
            BaseGuideFragment.this.clearGeoDevice();
            // Skipped when showMinicard has already restarted the card; otherwise the navigation
            // list and POI visibility would be reset under a card that is coming back.
            if (BaseGuideFragment.this.minicardHiding) {
                BaseGuideFragment.this.resetMinicard();
            }
            BaseGuideFragment.this.minicardView = null;
        }
    };

    /**
     * Keeps the minicard pinned to the bottom edge after any relayout, for example when its
     * content changes height, by setting its Y to container height minus card height.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            View view = BaseGuideFragment.this.getView();
            if (BaseGuideFragment.this.minicardView != null && view != null) {
                BaseGuideFragment.this.minicardView.setY((float)(view.getHeight() - BaseGuideFragment.this.minicardView.getHeight()));
            }

        }
    };

    /**
     * Registered only after the slide-up finishes, so the layout listener does not fight the
     * running animation over the Y position.
     */
    private final Animator.AnimatorListener onAnimationShowListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            if (BaseGuideFragment.this.minicardView != null) {
                AppSettings.refreshLayoutParams(BaseGuideFragment.this.minicardView);
                BaseGuideFragment.this.minicardView.getViewTreeObserver().addOnGlobalLayoutListener(BaseGuideFragment.this.globalLayoutListener);
            }

        }
    };

    /**
     * Receives WelsaTra's load events, which can arrive in any order. Each handler reveals its
     * button and, when a panel flagged as open depends on that data, rebinds it.
     */
    private RouteListener poiStateListener = new EntityListenerAdapter() {
        @Override
        public void onExtraInfo(WelsaTra db, RouteInfo data) {
            BaseGuideFragment.this.routeLoaded = true;
            // The map reference button appears only when route info exists.
            ViewUtils.setVisibilityValue(BaseGuideFragment.this.mapRefButton, data != null ? 0 : 8);
            if (BaseGuideFragment.this.openedMapRef) {
                // restoreMapRef also needs activityCreated, so this call succeeds only when the
                // activity was created before the data arrived; onActivityCreated covers the
                // opposite order.
                BaseGuideFragment.this.restoreMapRef();
            }

        }

        @Override
        public void onRouteSource(WelsaTra db, ParamMap data) {
            if (data != null) {
                BaseGuideFragment.this.mapCardId = data.getString("mapCard");
                // An empty "mapCard" id gives -1, and the map card view is then hidden.
                BaseGuideFragment.this.mapCardIndex = TextManager.isEmpty(BaseGuideFragment.this.mapCardId) ? -1 : PoiCard.getCardTypeById(BaseGuideFragment.this.mapCardId, db.getGuideId());
                ViewUtils.setVisibilityValue(BaseGuideFragment.this.mapCardView, BaseGuideFragment.this.mapCardIndex != -1 ? 0 : 4);
                if (BaseGuideFragment.this.filterButton != null) {
                    String id = data.getString("mapCardIcon");
                    // Icon lookup first tries a "drw_" prefixed drawable name and then the bare
                    // name, so "star" is tried as "drw_star" and then "star".
                    Drawable icon = ViewUtils.getDrawableByName(BaseGuideFragment.this.getContext(), "drw_" + id);
                    if (icon == null) {
                        icon = ViewUtils.getDrawableByName(BaseGuideFragment.this.getContext(), id);
                    }

                    if (icon != null) {
                        ((ImageView) BaseGuideFragment.this.filterButton).setImageDrawable(icon);
                    }
                }
            }

        }

        @Override
        public void onTrackLayer(WelsaTra db, ListenerOverlay overlay) {
            if (overlay != null) {
                BaseGuideFragment.this.mapView.addLayer(overlay);
                NamedList filterInfo = db.getFilterInfo();
                // The filter button is shown here only when WelsaTra has an active filter and the
                // filteredPOIList setting is off. With the setting on, onMarkerLayer shows it
                // instead.
                if (filterInfo != null && filterInfo.isActive() && !BaseGuideFragment.this.filteredList) {
                    BaseGuideFragment.this.showFilterButton();
                }
            }

        }

        @Override
        public void onIconLayer(WelsaTra db, TileOverlay overlay) {
            if (overlay != null) {
                // Inserted at index 0 so the icon tiles sit below the layers that are added later.
                BaseGuideFragment.this.mapView.insertLayer(overlay, 0);
            }

        }

        @Override
        public void onGroupsLoaded(WelsaTra db) {
            // Links are enabled only when the guide has groups. The adapter is built here only
            // when the links panel must be restored.
            BaseGuideFragment.this.setLinksEnabled(db.hasGroups());
            if (BaseGuideFragment.this.openedLinksList) {
                BaseGuideFragment.this.createLinksAdapter();
                BaseGuideFragment.this.restoreLinks();
            }

        }

        @Override
        public void onMarkerLayer(WelsaTra db, TileOverlay overlay) {
            if (overlay != null) {
                BaseGuideFragment.this.mapView.addLayer(overlay);
                // Everything below needs the POI markers, so the list buttons and adapters are set
                // up only after this layer has arrived.
                ViewUtils.setVisibilityValue(BaseGuideFragment.this.poiListButton, 0);
                if (BaseGuideFragment.this.openedPoiList) {
                    BaseGuideFragment.this.createPoiListAdapter();
                    BaseGuideFragment.this.restorePoiList();
                }

                if (BaseGuideFragment.this.filteredList) {
                    BaseGuideFragment.this.showFilterButton();
                }

                BaseGuideFragment.this.createViveAdapter();
                if (BaseGuideFragment.this.openedZendaNo) {
                    BaseGuideFragment.this.restoreZendaNo();
                }

                // Consumes the POI id from readArguments exactly once: the map centres on it, and
                // pendingPoi and startAction are cleared so a later marker callback does not
                // repeat it.
                if (BaseGuideFragment.this.startAction == 1) {
                    BaseGuideFragment.this.centerOnPoi(db.getPoi(BaseGuideFragment.this.pendingPoi.getString("id")));
                    BaseGuideFragment.this.pendingPoi.clear();
                    BaseGuideFragment.this.pendingPoi = null;
                    BaseGuideFragment.this.startAction = 0;
                }
            }

            // Called even when the overlay is null, so subclasses always learn that POI loading
            // has finished.
            BaseGuideFragment.this.onPoisLoaded();
        }
    };

    /**
     * Map callbacks for redraws, element views, centre moves and item selection.
     */
    private AbstractMapOverlayListener mapListener = new AbstractMapOverlayListener() {
        @Override
        public void onViewUpdate(JGMapView view, MapTransformState state) {
            if (state != null) {
                MapTransform transform = state.getTransform();
                if (BaseGuideFragment.this.debugInfoLabel != null && transform != null) {
                    MercatorPoint center = transform.getCenter();
                    // Debug label showing the Mercator centre and zoom, e.g. "x:1234, y:5678,
                    // z:14.250".
                    BaseGuideFragment.this.debugInfoLabel.setText(String.format(Locale.ENGLISH, "x:%.0f, y:%.0f, z:%.3f", center.x, center.y, transform.getZoom()));
                }

                ViewUtils.setEnabledState(BaseGuideFragment.this.zoomInButton, state.canZoomIn());
                ViewUtils.setEnabledState(BaseGuideFragment.this.zoomOutButton, state.canZoomOut());
                if (BaseGuideFragment.this.scaleView != null) {
                    BaseGuideFragment.this.scaleView.setScale((float)state.getPixelResolution());
                }

                if (BaseGuideFragment.this.mapRefFragment != null) {
                    BaseGuideFragment.this.mapRefFragment.setDrawableArea(transform);
                }
            }

            BaseGuideFragment.this.updateCenterDistance();
            // Steps the viewport's animations on each map redraw while GPS is on, so marker
            // animation stays in step with rendering.
            if (BaseGuideFragment.this.gpsOptionId > 0 && BaseGuideFragment.this.viewport.isAnimating()) {
                BaseGuideFragment.this.viewport.stepAnimations();
            }

        }

        @Override
        public AnimatedOverlay createElementView(JGMapView view, MapOverlayItem item) {
            // PathPoi items get a PoiInfoView bound to their Poi, and a click on it opens the POI
            // content. Other items fall back to the default view.
            if (item instanceof PathPoi) {
                PoiInfoView infoView = new PoiInfoView(BaseGuideFragment.this.getActivity());
                infoView.setItem((Poi)item.getUserData());
                infoView.setOnClickListener(BaseGuideFragment.this.poiItemClickListener);
                return infoView;
            } else {
                return super.createElementView(view, item);
            }
        }

        @Override
        public void onCenterChanged(MercatorPoint point) {
            // In simulated mode the map centre becomes the simulated location, so panning the map
            // moves the simulated GPS position.
            if (BaseGuideFragment.this.gpsOptionId == 1) {
                BaseGuideFragment.this.viewport.setSimulatedLocation(point.toGeoPoint());
            }

        }

        @Override
        public void onElementSelected(JGMapView view, MapOverlayItem item) {
            // Stops audio, hides the minicard for path POIs and clears the selection marker. The
            // marker is hidden directly before setSelectedPoiMarker(null) also recomputes the
            // distance line.
            BaseGuideFragment.this.releaseAudio();
            if (item instanceof PathPoi) {
                BaseGuideFragment.this.hideMinicard();
            }

            BaseGuideFragment.this.selectedPoiMarker.setHidden(true);
            BaseGuideFragment.this.setSelectedPoiMarker(null);
        }

        @Override
        public int getElementPriority(JGMapView view, MapOverlayItem item) {
            BaseGuideFragment.this.releaseAudio();
            int priority = 0;
            if (item instanceof PathPoi) {
                Poi poi = (Poi)item.getUserData();
                priority = 2;
                if (BaseGuideFragment.this.detailMode) {
                    if (BaseGuideFragment.this.audioAutoPlay) {
                        // Starts playback only when the file exists; playAudioFile releases any
                        // earlier player first.
                        BaseGuideFragment.this.playAudioFile(poi.getAutoguideFile());
                    }
                } else {
                    if (!BaseGuideFragment.this.followingActive) {
                        priority = 1;
                    }

                    if (BaseGuideFragment.this.audioAutoPlay) {
                        BaseGuideFragment.this.playAudioFile(poi.getNameFile());
                    }

                    BaseGuideFragment.this.setSelectedPoiMarker(poi);
                }

                BaseGuideFragment.this.onPoiSelected(poi);
                BaseGuideFragment.this.showMinicard(poi);
                // The navigation list has just been applied by showMinicard, so it is dropped
                // here; picking another POI later shows a plain card.
                if (BaseGuideFragment.this.pendingNavigationList) {
                    BaseGuideFragment.this.pendingNavigationList = false;
                    BaseGuideFragment.this.navigationPois = null;
                    BaseGuideFragment.this.navigationCategory = null;
                    BaseGuideFragment.this.navigationTitle = null;
                    BaseGuideFragment.this.navigationGroupType = 0;
                }

                LogManager.logData(41, poi.getName());
            }
            return priority;
        }
    };

    /**
     * The guide banner and favourite button follow ProjectManager's stage changes; see
     * updateGuideButtons.
     */
    private ServerEventListener tileListener = new ServerEventAdapter() {
        @Override
        public void onStage(ProjectManager manager, int stage) {
            BaseGuideFragment.this.updateGuideButtons(stage);
        }
    };

    private final MinicardListener minicardListener = new PoiMinicardListenerAdapter() {
        @Override
        public void onCloseClicked(PoiMinicardView minicardView) {
            // Closing the card removes the POI's map item from the map view. A null POI yields a
            // null item.
            JGMapView mapView = BaseGuideFragment.this.mapView;
            if (mapView != null) {
                mapView.removeItem(BaseGuideFragment.this.getMapItemOf(minicardView.getPoi()));
            }

        }

        @Override
        public void onNavigationSelected(PoiMinicardView minicardView, String id) {
            // Choosing an entry in the card's navigation list centres the map on that POI and
            // selects it once the move has finished.
            BaseGuideFragment.this.centerOnPoi(BaseGuideFragment.this.welsaTra.getPoi(id));
        }

        @Override
        public void onPoiClicked(PoiMinicardView minicardView, Poi poi) {
            BaseGuideFragment.this.openPoiContent(poi);
            LogManager.logData(34, poi != null ? poi.getFichaText() : "");
        }
    };

    private Runnable showWaitingGpsTask = new Runnable() {
        @Override
        public void run() {
            ViewUtils.setVisibilityValue(BaseGuideFragment.this.waitingGpsView, 0);
        }
    };

    /**
     * True while no GPS fix is known. onStateChange compares it with each new fix state to spot
     * transitions.
     */
    private boolean waitingGps = false;

    private ViewportListener geoListener = new ViewportListener() {
        @Override
        public void onStateChange(ViewportController controller, boolean threshold, boolean hasFix) {
            // Shows the waiting-for-GPS view 400 ms after a fix is lost, and hides it at once when
            // a fix returns. Example: starting with waitingGps false, a first update without a fix
            // matches, schedules the view and sets waitingGps true. A later update with a fix
            // matches again, cancels the pending task and hides the view.
            if (mapView != null) {
                if (gpsMarker != null) {
                    gpsMarker.setHidden(!hasFix);
                    updateMarkers();
                    mapView.refresh();
                }

                boolean showWaiting = false;
                if (hasFix == waitingGps) {
                    if (hasFix) {
                        mapView.getHandler().removeCallbacks(showWaitingGpsTask);
                        ViewUtils.setVisibilityValue(waitingGpsView, 4);
                    } else {
                        showWaiting = true;
                    }

                    waitingGps = !hasFix;
                } else if (waitingGps && waitingGpsView != null && waitingGpsView.getVisibility() != 0) {
                    showWaiting = true;
                }

                if (showWaiting) {
                    mapView.postDelayed(showWaitingGpsTask, 400L);
                    // Without a fix there is no position to follow, so following is turned off
                    // through the follow button state.
                    gpsOutOfMap = true;
                    if (followAvailable) {
                        updateFollowButton();
                    }
                }

            }
        }

        @Override
        public void onRotationChange(ViewportController controller, float rotation) {
            // The marker heading is halfPi minus the device rotation. While following, the map
            // takes the raw rotation, and the north arrow turns by its negative converted from
            // radians to degrees.
            mapRotation = (float)(MercatorConstants.halfPi - rotation);
            if (gpsMarker != null) {
                gpsMarker.setRotation(mapRotation);
                if (gpsMarker.isVisible()) {
                    mapView.refresh();
                }

                if (followingActive) {
                    mapView.setRotation(rotation);
                    rotateNorth((float)(-rotation * 57.29577951308232));
                }

            }
        }

        @Override
        public void onTransform(ViewportController controller, GeoPoint geoCenter, float rotation) {
            // Moves the GPS marker and, when following is possible, rechecks whether it is inside
            // the view. While following, the map recentres on the marker; otherwise a redraw
            // repositions it.
            MercatorPoint mercPoint = geoCenter.toMercator();
            gpsMarker.setGeoCenter(mercPoint);
            if (mapView != null) {
                if (followAvailable) {
                    gpsOutOfMap = !mapView.containsPoint(mercPoint);
                    updateFollowButton();
                }

                if (followingActive) {
                    mapView.setCenter(mercPoint);
                } else {
                    mapView.refresh();
                }

            }
        }

        @Override
        public void onScaleChange(ViewportController controller, float scale) {
        }

        @Override
        public void onGestureEnd(ViewportController controller) {
            if (BaseGuideFragment.this.mapView != null) {
                BaseGuideFragment.this.mapView.refresh();
            }

        }
    };

    private final View.OnClickListener zoomInitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (BaseGuideFragment.this.mapView != null) {
                // Mode 2 is passed to moveTo and restoreView in setup, 0 on the zoom buttons and 2
                // on map-reference panning; what each mode means is decided inside JGMapView.
                BaseGuideFragment.this.mapView.restoreView(0);
            }

        }
    };
    private final View.OnClickListener zoomInClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (BaseGuideFragment.this.mapView != null) {
                // Zooms one level from the current zoom. onViewUpdate disables the button at the
                // map's limits.
                BaseGuideFragment.this.mapView.zoomToAnimated(BaseGuideFragment.this.mapView.getZoom() + 1.0, 0);
            }

        }
    };
    private final View.OnClickListener zoomOutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (BaseGuideFragment.this.mapView != null) {
                BaseGuideFragment.this.mapView.zoomToAnimated(BaseGuideFragment.this.mapView.getZoom() - 1.0, 0);
            }

        }
    };
    private final View.OnClickListener poiItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view instanceof PoiInfoView) {
                BaseGuideFragment.this.openPoiContent(((PoiInfoView)view).getItem());
                LogManager.logData(33, ((PoiInfoView)view).getItem().getName());
            }

        }
    };
    private final View.OnClickListener poiListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (BaseGuideFragment.this.bridge != null) {
                BaseGuideFragment.this.createPoiListAdapter();
                // The adapter is built lazily and kept, so reopening the list keeps its sort.
                // Combo groups come from the route source key "combo_list".
                PoiListFragment f = PoiListFragment.newInstance(BaseGuideFragment.this.poiListAdapter, BaseGuideFragment.this.loadComboList("combo_list"));
                // State changes only when the bridge actually shows the fragment; a refused open
                // leaves the flags and the back button untouched.
                if (BaseGuideFragment.this.showChildFragment(f, "POIListFragment")) {
                    BaseGuideFragment.this.openedPoiList = true;
                    BaseGuideFragment.this.setPanel(4);
                    ViewUtils.setVisibilityValue(BaseGuideFragment.this.backButton, 4);
                    LogManager.log(73);
                }
            }

        }
    };
    private final View.OnClickListener linksClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (BaseGuideFragment.this.bridge != null) {
                BaseGuideFragment.this.createLinksAdapter();
                LinkListFragment f = LinkListFragment.newInstance(BaseGuideFragment.this.linksAdapter);
                if (BaseGuideFragment.this.showChildFragment(f, "LinkListFragment")) {
                    BaseGuideFragment.this.openedLinksList = true;
                    ViewUtils.setVisibilityValue(BaseGuideFragment.this.backButton, 4);
                    LogManager.log(75);
                }
            }

        }
    };
    private final View.OnClickListener viveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The vive adapter exists only after markers load, so an earlier tap shows a toast
            // instead of the panel.
            if (BaseGuideFragment.this.viveAdapter != null) {
                if (BaseGuideFragment.this.bridge != null) {
                    BaseGuideFragment.this.createViveAdapter();
                    ZendaNoFragment f = ZendaNoFragment.newInstance(BaseGuideFragment.this.viveAdapter, BaseGuideFragment.this.loadComboList("combo_vive_list"));
                    if (BaseGuideFragment.this.showChildFragment(f, "ZendaNoFragment")) {
                        BaseGuideFragment.this.openedZendaNo = true;
                        BaseGuideFragment.this.setPanel(4);
                        ViewUtils.setVisibilityValue(BaseGuideFragment.this.backButton, 4);
                        LogManager.log(73);
                    }

                }
            } else {
                TextManager.getInstance().showToast("view_04_alert_vive", BaseGuideFragment.this.getContext(), 0);
            }
        }
    };
    private final View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (BaseGuideFragment.this.bridge != null) {
                BaseGuideFragment.this.createFilteredAdapter();
                FilteredPoiListFragment f = FilteredPoiListFragment.newInstance(BaseGuideFragment.this.filteredAdapter, BaseGuideFragment.this.loadComboList("combo_filtered_list"));
                if (BaseGuideFragment.this.showChildFragment(f, "FilteredPOIListFragment")) {
                    BaseGuideFragment.this.openedRoutePoiList = true;
                    BaseGuideFragment.this.setPanel(5);
                    ViewUtils.setVisibilityValue(BaseGuideFragment.this.backButton, 4);
                    LogManager.log(74);
                }
            }

        }
    };
    private final View.OnClickListener gpsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With the GPS menu disabled, a tap toggles off (0) and real (2): from off it goes to
            // real, and from any other mode to off.
            if (BaseGuideFragment.this.bridge != null && BaseGuideFragment.this.gpsMenuEnabled) {
                BaseGuideFragment.this.createGpsOptionList();
                ListMenuFragment fragment = GpsFragment.newInstance(BaseGuideFragment.this.gpsOptionList);
                // The filter runs when the user picks an item; checkGpsOption can veto real GPS.
                fragment.setFilter(new ItemFilter() {
                    @Override
                    public boolean accept(MenuItem2 item) {
                        return BaseGuideFragment.this.checkGpsOption(item);
                    }
                });
                if (BaseGuideFragment.this.showChildFragment(fragment, "GPSFragment")) {
                    BaseGuideFragment.this.openedGpsOptions = true;
                    LogManager.log(72);
                    BaseGuideFragment.this.setPanel(5);
                    ViewUtils.setVisibilityValue(BaseGuideFragment.this.backButton, 4);
                }
            } else {
                int option = BaseGuideFragment.this.gpsOptionId == 0 ? 2 : 0;
                BaseGuideFragment.this.setGpsOption(option);
                LogManager.log(BaseGuideFragment.this.gpsOptionLogEvent(option));
            }

        }
    };
    private final View.OnClickListener followClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Flips the user's wish only; updateFollowButton decides whether following actually
            // becomes active.
            BaseGuideFragment.this.following = !BaseGuideFragment.this.following;
            BaseGuideFragment.this.updateFollowButton();
        }
    };
    private final View.OnClickListener mapCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BaseGuideFragment.this.openContent(BaseGuideFragment.this.mapCardId, BaseGuideFragment.this.mapCardIndex);
        }
    };
    private final View.OnClickListener mapRefClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (BaseGuideFragment.this.bridge != null) {
                // A new MapRefFragment is created for every open and wired to this map before it
                // is shown.
                BaseGuideFragment.this.mapRefFragment = MapRefFragment.newInstance();
                BaseGuideFragment.this.setupMapRefFragment();
                if (BaseGuideFragment.this.showChildFragment(BaseGuideFragment.this.mapRefFragment, "MapRefFragment")) {
                    BaseGuideFragment.this.openedMapRef = true;
                    LogManager.log(80);
                    BaseGuideFragment.this.setPanel(6);
                    ViewUtils.setVisibilityValue(BaseGuideFragment.this.backButton, 4);
                }
            }

        }
    };
    private final View.OnClickListener audioOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BaseGuideFragment.this.setAudioOn(!BaseGuideFragment.this.audioOn);
            LogManager.log(BaseGuideFragment.this.audioOn ? 30 : 31);
        }
    };
    private final View.OnClickListener favouriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BaseGuideFragment.this.toggleFavourite(BaseGuideFragment.this.guide);
        }
    };

    /**
     * Real GPS mode: no long-tap, since long-tap is enabled only in simulated mode; a 0.25
     * accuracy filter; and no simulated location, so the device position drives the markers.
     */
    private void enableRealGps() {
        this.selectGpsOption(2);
        this.setupGpsMarkers();
        this.mapView.setLongTapEnabled(false);
        this.gpsButton.setSelected(true);
        this.viewport.setAccuracyFilter(0.25F);
        this.viewport.setSimulatedLocation(null);
        // The listener is registered with argument 3 here and in simulated mode; off mode removes
        // it again.
        this.viewport.addListener(this.geoListener, 3);
        this.setMinicardGeoMode(3);
    }

    // Shows on the map only the given POIs.
    private void showOnlyPois(List pois) {
        JGMapView mapView = this.mapView;
        if (mapView != null) {
            mapView.stopRendering();
            this.welsaTra.setPoisHidden(true);
            for (Poi poi : (List<Poi>) pois) {
                poi.getMapItem().setHidden(false);
            }
            this.mapView.enableRendering(true);
        }
    }

    private void addIfNotNull(ArrayList list, MenuItem2 item) {
        if (item != null) {
            list.add(item);
        }
    }

    /**
     * Does nothing until setup has finished or while the fragment has no view. The card starts at
     * the bottom edge, set by setupMinicard, and animates up by its own height over 400 ms.
     */
    private void showMinicard(Poi poi) {
        if (this.viewReady) {
            View view = this.getView();
            if (view == null) {
                return;
            }
            if (this.minicardView == null) {
                this.setupMinicard(view);
            }
            PoiMinicardView minicardView = this.minicardView;
            if (minicardView != null) {
                minicardView.setPoi(poi);
                if (this.pendingNavigationList) {
                    this.applyNavigationList();
                } else if (!this.minicardShown) {
                    this.resetMinicard();
                }
                this.minicardShown = true;
                this.minicardHiding = false;
                // The old listener is detached before cancel, so cancelling a running hide does
                // not fire the hide listener and null the view.
                this.minicardView.animate().setListener(null);
                this.minicardView.animate().cancel();
                this.minicardView.animate().y(view.getHeight() - this.minicardView.getHeight()).setDuration(400L)
                        .setInterpolator(accelerateInterpolator).setListener(this.onAnimationShowListener).start();
            }
        }
    }

    /**
     * Resets all per-view state, restores saved flags, binds views, builds the map and starts
     * WelsaTra loading. Without a bridge or view only the fields are reset. Calls onViewsCreated
     * last so subclasses see a complete setup.
     */
    private View onSetupViews(View view, MainActivity.BackStackEntry fragmentEntry, Bundle savedInstanceState) {
        debugMode = AppSettings.debugMode;
        this.minicardThreshold = (float)this.getResources().getDimensionPixelSize(R.dimen.view_00_poi_minicard_threshold_width);
        this.minicardMaxWidth = (float)this.getResources().getDimensionPixelSize(R.dimen.view_00_poi_minicard_max_width);
        this.setPanel(2);
        this.gpsMenuEnabled = PlistSettings.getInstance().getBoolean("gpsSimulated", true);
        this.filteredList = PlistSettings.getInstance().getBoolean("filteredPOIList", false);
        this.routeLoaded = false;
        this.activityCreated = false;
        this.openedPoiList = false;
        this.openedZendaNo = false;
        this.openedRoutePoiList = false;
        this.openedGpsOptions = false;
        this.openedLinksList = false;
        this.gpsOptionId = -1;
        this.gpsOptions = null;
        this.bannerTitleText = "";
        this.bannerSubTitleText = "";
        this.entry = fragmentEntry;
        this.keepMinicardWidth = false;
        this.linksAdapter = null;
        this.poiListAdapter = null;
        this.viewport = new ViewportController(this.getContext());
        this.viewport.setCompassEnabled(true);
        this.mapRotation = 0.0F;
        this.distanceFormat = TextManager.getInstance().getTextOrDefault("global_distance", "%s");
        this.following = false;
        this.pendingNavigationList = false;
        this.minicardShown = true;
        this.minicardHiding = true;
        this.navigationPois = null;
        this.readArguments(fragmentEntry);
        if (savedInstanceState == null) {
            // With no saved state, the entry's arguments serve as the source for the same keys.
            savedInstanceState = fragmentEntry.getArguments();
        }

        if (savedInstanceState != null) {
            this.openedPoiList = savedInstanceState.getBoolean("openedPOIList");
            this.openedZendaNo = savedInstanceState.getBoolean("openedZendaNo");
            this.openedRoutePoiList = savedInstanceState.getBoolean("openedRoutePOIList");
            this.openedGpsOptions = savedInstanceState.getBoolean("openedGPSOptions");
            this.openedLinksList = savedInstanceState.getBoolean("openedLinksList");
            this.openedMapRef = savedInstanceState.getBoolean("openedMapRef");
            this.simLongitude = savedInstanceState.getDouble("simLongitude", 0.0D);
            this.simLatitude = savedInstanceState.getDouble("simLatitude", 0.0D);
            this.followPending = savedInstanceState.getBoolean("isFollowing");
        }

        if (this.bridge != null && view != null) {
            this.logoView = (ImageView)view.findViewById(R.id.logo);
            ArrayList images = TextManager.splitToList(TextManager.getInstance().getText("guide_icons"), "\\|");
            ViewUtils.setImageDrawableIfNonNull(this.logoView, ViewUtils.buildAnimationDrawable(this.getContext(), images, PlistSettings.getInstance().getInt("logoDuration", 10000)));
            this.filterButton = view.findViewById(R.id.btnFilterPOI);
            ViewUtils.setVisibilityValue(this.filterButton, 4);
            ViewUtils.setOnClick(this.filterButton, this.filterClickListener);
            this.selectedPoiMarker = new MapOverlayItem();
            this.selectedPoiMarker.setHidden(true);
            SensorHub.init(view.getContext());
            this.scaleView = (ScaleView)view.findViewById(R.id.scaleView);
            this.entry = fragmentEntry;
            this.level = 1;
            this.northImage = (ImageView)view.findViewById(R.id.northImage);
            this.centerDistanceView = this.centerDistanceLabel = (TextView)view.findViewById(R.id.centerDistanceLabel);
            this.waitingGpsView = view.findViewById(R.id.waitingGPSView);
            ViewUtils.setVisibilityValue(this.waitingGpsView, 4);
            this.debugInfoLabel = (TextView)view.findViewById(R.id.debugInfo);
            this.bannerTitle = (TextView)ViewUtils.findVisibleView(view, R.id.bannerTitle);
            this.bannerSubTitle = (TextView)ViewUtils.findVisibleView(view, R.id.bannerSubTitle);
            if (this.bannerTitle != null) {
                this.bannerTitleTemplate = this.bannerTitle.getText().toString();
            }

            this.bannerSubTitleTemplate = this.bannerSubTitle != null ? this.bannerSubTitle.getText().toString() : "";
            JGMapView mapView = (JGMapView)view.findViewById(R.id.mapView);
            this.mapView = mapView;
            // The map is built with rendering stopped. Zoom limits, clip areas, tile layer, target
            // and the restored or saved view are all set before the first frame.
            if (this.mapView != null && this.entry != null) {
                this.mapView.setBitmapLoaderListener(BitmapCache.getInstance());
                this.mapView.setBackgroundColor(ViewUtils.getColorCompat(this.getContext(), R.color.map_background));
                this.mapView.setListener(this.mapListener);
                this.mapView.setDoubleTouchEnabled(false);
                this.welsaTra = this.bridge.getImageAt(this.entry.getGuideId());
                this.mapView.setDrawMode(3);
                this.mapView.stopRendering();
                this.mapView.setZoomMin(this.welsaTra.getZoomMin());
                this.mapView.setZoomMax(this.welsaTra.getZoomMax());
                this.mapView.setClipBounds(this.welsaTra.getVisibleAreas());
                this.mapView.addLayer(this.createTileLayer());
                this.mapView.setTarget(this.welsaTra.getOriginPoint(), this.welsaTra.getOriginZoom());
                JGMapView target = this.mapView;
                if (savedInstanceState != null) {
                    MercatorPoint center = new MercatorPoint(savedInstanceState.getDouble("xMap"), savedInstanceState.getDouble("yMap"));
                    // A saved centre and zoom replace the guide's origin view after a recreation.
                    target.moveTo(center, savedInstanceState.getDouble("zMap"), 2);
                } else {
                    target.restoreView(2);
                }

                this.mapView.enableRendering(true);
                this.mapView.setDrawMode(3);
                // The minicard is configured once here, then the field is nulled so the card
                // counts as hidden until the first selection.
                this.minicardView = (PoiMinicardView)view.findViewById(R.id.minicardView);
                this.minicardView.setForcedShowDistance(false);
                this.minicardView.setListener(this.minicardListener);
                this.minicardView.setClearNavigationListOnFail(true);
                this.minicardView.setUsingMercatorRepresentation(true);
                this.minicardView.setNavigationGroupType(0);
                this.minicardView = null;
                this.zoomInitButton = (ImageButton)ViewUtils.setOnClick(view.findViewById(R.id.btnZoomInit), this.zoomInitClickListener);
                this.zoomInButton = (ImageButton)ViewUtils.setOnClick(view.findViewById(R.id.btnZoomIn), this.zoomInClickListener);
                this.zoomOutButton = (ImageButton)ViewUtils.setOnClick(view.findViewById(R.id.btnZoomOut), this.zoomOutClickListener);
                this.poiListButton = (ImageButton)ViewUtils.setOnClick(view.findViewById(R.id.btnShowPOIList), this.poiListClickListener);
                this.backButton = (ImageButton)view.findViewById(R.id.btnBack);
                this.linksButton = ViewUtils.setOnClick(view.findViewById(R.id.btnShowLinks), this.linksClickListener);
                this.viveButton = ViewUtils.setOnClick(view.findViewById(R.id.btnShowVive), this.viveClickListener);
                this.gpsButton = (ImageButton)ViewUtils.setOnClick(view.findViewById(R.id.btnGPS), this.gpsClickListener);
                this.mapRefButton = (ImageButton)ViewUtils.setOnClick(view.findViewById(R.id.btnMapRef), this.mapRefClickListener);
                this.followButton = (ImageButton)ViewUtils.setOnClick(view.findViewById(R.id.btnFollow), this.followClickListener);
                this.mapCardView = ViewUtils.setOnClick(view.findViewById(R.id.mapCardView), this.mapCardClickListener);
                this.mapCardLabel = (TextView)view.findViewById(R.id.mapCardLabel);
                // List, links, map-reference, follow and map-card controls start hidden or
                // disabled; the WelsaTra callbacks reveal them as their data arrives.
                ViewUtils.setVisibilityValue(this.poiListButton, 4);
                this.setLinksEnabled(false);
                this.setViveEnabled(false);
                ViewUtils.setEnabledState(this.viveButton, true);
                ViewUtils.setVisibilityValue(this.mapRefButton, 8);
                ViewUtils.setVisibilityValue(this.followButton, 8);
                ViewUtils.setVisibilityValue(this.mapCardView, 4);
                // The listener is attached before startLoad so that load callbacks reach this
                // fragment.
                this.welsaTra.addListener(this.poiStateListener);
                this.welsaTra.startLoad();
            }

            this.audioButton = (ImageButton)ViewUtils.setOnClick(view.findViewById(R.id.btnAudio), this.audioOnClickListener);
            this.favouriteButton = null;
            this.viewReady = true;
            this.detailMode = false;
            this.rotateNorth(0.0F);
            if (this.entry != null) {
                ProjectManager.getInstance().addListener(this.tileListener);
            }

            this.setAudioOn(fragmentEntry.isAudioEnabled());
            // Applies the entry's location mode. This also runs onGpsModeChanged and consumes
            // followPending.
            this.setupGpsOptions(fragmentEntry.getLocationMode());
            this.onViewsCreated(view, fragmentEntry, savedInstanceState);
        }
        return view;
    }

    /**
     * Opens a child fragment through the bridge with the enter and exit animations for its tag,
     * and returns whether the bridge showed it.
     */
    private boolean showChildFragment(BaseFragment fragment, String tag) {
        Pair animations = this.getFragmentAnimations(tag);
        return this.bridge.checkAccess(fragment, tag, (Integer)animations.first, (Integer)animations.second);
    }

    private boolean checkGpsOption(MenuItem2 item) {
        // Only the real-GPS item (2) is checked; it is rejected when the Play Services check fails
        // or no location provider is enabled, the latter with a yes/no dialog.
        if (item.getId() == 2) {
            if (!SensorHub.getInstance().checkPlayServices(this.getActivity())) {
                return false;
            }
            if (!SensorHub.getInstance().isLocationProviderAvailable(this.getContext())) {
                TextManager.getInstance().showYesNoDialog("view_04_alert_gps_disabled", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (BaseGuideFragment.this.bridge != null) {
                            BaseGuideFragment.this.bridge.isImageCached(1);
                        }

                    }
                }, null, this.getActivity());
                return false;
            }
        }

        return true;
    }

    private void openAppSettings() {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        // Opens this app's system details screen. onActivityResult rechecks the location
        // permission under request code 2.
        intent.setData(Uri.fromParts("package", this.getActivity().getPackageName(), (String)null));
        this.startActivityForResult(intent, 2);
    }

    private void selectGpsOption(int option) {
        // On the first call gpsOptionId is -1, so the lookup returns null and nothing is
        // deselected.
        this.setGpsItemSelected((MenuItem2) this.gpsOptions.get(this.gpsOptionId), false);
        this.gpsOptionId = option;
        this.onGpsModeChanged(option);
        GalleryBridge bridge = this.bridge;
        if (bridge != null) {
            bridge.setFlag(option, false);
        }

        this.setGpsItemSelected((MenuItem2) this.gpsOptions.get(this.gpsOptionId), true);
    }

    /**
     * Sorts in place and returns the same list. POIs in the same group are ordered by description.
     * Across groups the slide order wins when it differs, otherwise the group order. Example:
     * group -1 with slide 0 returns -1, and group 1 with slide -1 returns -1.
     */
    private List sortPois(List items, final int mode) {
        Collections.sort(items, new Comparator() {
            public int comparePois(Poi first, Poi second) {
                int group = first.compareGroup(second, mode);
                if (group == 0) {
                    return first.getFichaDescription().compareTo(second.getFichaDescription());
                }
                int slide = first.compareSlide(second, mode);
                return slide != 0 ? slide : group;
            }

            @Override
            public int compare(Object first, Object second) {
                return this.comparePois((Poi)first, (Poi)second);
            }
        });
        return items;
    }

    private void clearGeoDevice() {
        PoiMinicardView minicardView = this.minicardView;
        if (minicardView != null) {
            minicardView.setGeoDevice(null);
        }

    }

    /**
     * Guarded by the null check, so it may be called at any time. Setting audioSlide to -1 marks
     * that no file is loaded.
     */
    private void releaseAudio() {
        if (this.audioPlayer != null) {
            synchronized(this) {
                this.audioPlayer.stop();
                this.audioPlayer.reset();
                this.audioPlayer.release();
                this.audioPlayer = null;
                this.audioSlide = -1;
            }
        }

    }

    /**
     * Clears the card's navigation list and undoes showOnlyPois by restoring every POI's normal
     * visibility.
     */
    private void resetMinicard() {
        this.minicardView.setNavigationList(null);
        this.resetMap();
    }

    private void toggleFavourite(SendaItem guide) {
        if (guide == null) {
            return;
        }
        String message;
        int eventType;
        // Flips the favourite state through ProjectManager, shows a toast with the guide name and
        // logs 26 for removed or 25 for added. The button then shows the new state.
        if (guide.isHighlighted()) {
            ProjectManager.getInstance().removeFavorite(guide);
            TextManager.getInstance().showFormattedToast("favourites_removed", this.getActivity(), 0, guide.toString());
            message = String.valueOf(guide.getTarget());
            eventType = 26;
        } else {
            ProjectManager.getInstance().favoriteGuide(guide);
            TextManager.getInstance().showFormattedToast("favourites_added", this.getActivity(), 0, guide.toString());
            message = String.valueOf(guide.getTarget());
            eventType = 25;
        }

        LogManager.logData(eventType, message);
        ViewUtils.setSelectedState(this.favouriteButton, guide.isHighlighted());
    }

    private TileMapLayer createTileLayer() {
        // Tiles come from the guide's POI database, limited to its areas, through a cache sized
        // for the screen.
        return new TileMapLayer(new PoiDbTileSource(this.welsaTra.getPoiDb()), this.welsaTra.getAreas(), null, this.createTileCache());
    }

    private void resetMap() {
        this.mapView.stopRendering();
        this.welsaTra.resetPoiVisibility();
        this.mapView.enableRendering(true);
    }

    // Cache sized to the number of 256px tiles that fit the screen, with a floor of 30.
    private SegmentedLruCache createTileCache() {
        // Example: a 1080x1920 screen gives (1920/256+1)*(1080/256+1)*4 = 8*5*4 = 160 entries, and
        // 160*3*20000 = 9,600,000 as the first argument. Very small screens are raised to 30.
        int n = (BitmapCache.getInstance().getScreenHeight() / 256 + 1) * (BitmapCache.getInstance().getScreenWidth() / 256 + 1) * 4;
        if (n < 30) {
            n = 30;
        }
        return new SegmentedLruCache(n * 3 * 20000, n);
    }

    private void updateCenterDistance() {
        MapOverlayItem centerMarker = this.centerMarker;
        if (centerMarker != null && !centerMarker.isHidden()) {
            TextView label = this.centerDistanceLabel;
            if (label != null) {
                // The label shows the distance line's scale formatted in kilometres, and only
                // while the centre marker is visible.
                label.setText(String.format(this.distanceFormat, TextManager.getInstance().formatDistanceKm(this.centerLine.getScale())));
            }
        }

    }

    private void onGpsModeChanged(int locationMode) {
        // Following needs simulated mode with one WelsaTra service or real mode with another.
        // Every mode change drops following and assumes the position is outside the map until the
        // next transform.
        this.followAvailable = locationMode == 1 && this.welsaTra.hasService(131072) || locationMode == 2 && this.welsaTra.hasService(8192);
        this.following = false;
        this.gpsOutOfMap = true;
        this.updateFollowButton();
        if (this.followPending) {
            this.followPending = false;
            // Replays the saved follow state by toggling following once, since it was just set
            // false.
            this.followClickListener.onClick((View)null);
        }

    }

    private void updateFollowButton() {
        ViewUtils.setSelectedState(this.followButton, this.following);
        boolean show = this.followAvailable && !this.gpsOutOfMap;
        ViewUtils.setVisibilityValue(this.followButton, show ? 0 : 8);
        // Following is active only when the button would be visible and the user turned it on.
        this.setFollowingActive(show && this.following);
    }

    private ArrayList loadComboList(String key) {
        // Reads a comma-separated list of combo ids from the route source and returns the matching
        // groups, skipping unknown ids. Returns null when the source or key is missing.
        ParamMap settings = this.welsaTra.getRouteSource();
        ArrayList result = null;
        ArrayList ids = TextManager.splitToList(settings != null ? this.welsaTra.getRouteSource().getString(key) : null, ",");
        if (ids != null) {
            result = new ArrayList<>(ids.size());
            for (String id : (ArrayList<String>) ids) {
                NamedList item = this.welsaTra.getComboGroup(id);
                if (item != null) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    // Links the GPS marker to the selected POI, or to the map center, with the distance line.
    private void updateMarkers() {
        // With a selected POI, the line goes to the selection marker and the centre marker is
        // hidden. Without one, the line goes to the centre marker unless following, where both the
        // line and the centre marker are hidden, since the centre is the GPS position. With no GPS
        // fix everything is hidden.
        if (this.gpsOptionId > 0) {
            if (this.gpsMarker.isHidden()) {
                ViewUtils.setVisibilityValue(this.centerDistanceView, 4);
                this.centerMarker.setHidden(true);
                this.centerLine.setDisabled(true);
            } else {
                boolean noPoiSelected = this.selectedPoiMarker.isHidden();
                boolean hideCenter = this.followingActive || !noPoiSelected;
                if (noPoiSelected) {
                    if (!this.followingActive) {
                        this.centerLine.setToItem(this.centerMarker);
                    }
                } else {
                    this.centerLine.setToItem(this.selectedPoiMarker);
                }
                this.centerLine.setDisabled(noPoiSelected && this.followingActive);
                this.centerMarker.setHidden(hideCenter);
                ViewUtils.setVisibilityValue(this.centerDistanceView, hideCenter ? 4 : 0);
            }
        }
    }

    /**
     * Maps a GPS mode to its log event: 1 gives 23, 2 gives 24, and anything else 22.
     */
    private int gpsOptionLogEvent(int option) {
        if (option != 1) {
            if (option != 2) {
                return 22;
            }
            return 24;
        }
        return 23;
    }

    private MapOverlayItem getMapItemOf(Poi poi) {
        return poi != null ? poi.getMapItem() : null;
    }

    private void onPoiSelected(Poi poi) {
    }

    /**
     * Slides the card down below the container over 400 ms. The layout listener is removed first
     * so it cannot pin the card back to the bottom mid-animation.
     */
    private void hideMinicard() {
        if (this.minicardView != null) {
            View view = this.getView();
            if (view == null) {
                return;
            }
            this.minicardHiding = true;
            ViewUtils.removeLayoutListener(this.minicardView, this.globalLayoutListener);
            this.minicardView.animate().setListener(null);
            this.minicardView.animate().cancel();
            this.minicardView.animate().y(view.getHeight()).setDuration(400L).setInterpolator(accelerateInterpolator)
                    .setListener(this.onAnimationHideListener).start();
        }
    }

    /**
     * Passing null hides the selection marker; the distance line is recomputed in both cases.
     */
    private void setSelectedPoiMarker(Poi poi) {
        this.selectedPoiMarker.setHidden(poi == null);
        if (poi != null) {
            this.selectedPoiMarker.setGeoCenter(poi.getPosition());
        }
        this.updateMarkers();
    }

    /**
     * The map reference panel is not counted, so showing the fragment again resets the panel to 2
     * even while the map reference is open.
     */
    private boolean isChildPanelOpen() {
        return this.openedPoiList || this.openedRoutePoiList || this.openedGpsOptions || this.openedLinksList || this.openedZendaNo;
    }

    private void setupGpsMarkers() {
        // Markers, sprite resources and the distance line are created once and reused across mode
        // changes. Each call still re-adds the line and the sprites to the map, because
        // removeGpsMarkers takes them off when GPS is switched off.
        if (this.gpsMarker == null) {
            JGMapView mapView = this.mapView;
            mapView.loadResource("gps", mapView.getContext(), gpsIcons);
            this.gpsMarker = new AnimatedSpriteMarker(false);
            this.gpsMarker.setHidden(true);
            mapView = this.mapView;
            mapView.loadResource("centro", mapView.getContext(), centerIcons);
            this.centerMarker = new AnimatedSpriteMarker(true);
            // The centre marker follows the map: on each change it is moved to the current
            // transform centre.
            this.centerMarker.setListener(new ItemChangeListener() {
                @Override
                public void onItemChanged(MapOverlayItem item, MapTransformState state) {
                    item.setGeoCenter(state.getTransform().getCenter());
                }
            });
            this.centerMarker.setHidden(true);
            this.centerLine = new MapLine(-256, 1342177280, 2.0F);
            // The line always starts at the GPS marker; updateMarkers chooses its end point.
            this.centerLine.setFromItem(this.gpsMarker);
            ViewUtils.setVisibilityValue(this.centerDistanceView, 4);
        }
        if (this.mapView != null) {
            this.updateMarkers();
            this.mapView.addMarker(this.centerLine);
            this.mapView.setShapeText(this.gpsMarker, "gps");
            this.mapView.setShapeText(this.centerMarker, "centro");
        }
    }

    /**
     * Finds the card, gives it the viewport for distances when GPS is on, parks it just below the
     * visible area and makes it visible before the slide-up.
     */
    private void setupMinicard(View view) {
        this.minicardView = (PoiMinicardView)view.findViewById(R.id.minicardView);
        if (this.minicardView != null) {
            if (this.gpsOptionId > 0) {
                this.setMinicardGeoMode(3);
            }
            this.minicardView.setY(view.getHeight());
            this.minicardView.setVisibility(0);
            if (!this.keepMinicardWidth && view.getWidth() > BitmapCache.getInstance().getDensity() * this.minicardThreshold) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.minicardView.getLayoutParams();
                layoutParams.width = (int) (BitmapCache.getInstance().getDensity() * this.minicardMaxWidth);
                this.minicardView.setLayoutParams(layoutParams);
            }
        }

    }

    private void applyNavigationList() {
        // Shows the list names on the card and limits the map to the listed POIs. A null list
        // reaches Poi.getNames and showOnlyPois unchanged.
        this.minicardView.setNavigationList(Poi.getNames(this.navigationPois));
        this.minicardView.setNavigationListTitle(this.navigationTitle);
        this.minicardView.setNavigationCatFormat(this.navigationCategory);
        this.minicardView.setNavigationGroupType(this.navigationGroupType);
        this.showOnlyPois(this.navigationPois);
    }

    /**
     * The factory returns the concrete RouteInfoFragment.
     */
    public static BaseGuideFragment newInstance() {
        return new RouteInfoFragment();
    }

    /**
     * Pauses the logo animation, the map, the viewport and ProjectManager together. resumeViews
     * undoes each of these in the same order.
     */
    private void pauseViews() {
        ViewUtils.stopAnimation(this.logoView);
        JGMapView mapView = this.mapView;
        if (mapView != null) {
            mapView.pause();
        }
        this.viewport.pause();
        if (ProjectManager.getInstance() != null) {
            ProjectManager.getInstance().setPaused(true);
        }
    }

    private void resumeViews() {
        ViewUtils.startAnimation(this.logoView, this.getContext(), android.R.anim.fade_in, 500, 500);
        JGMapView mapView = this.mapView;
        if (mapView != null) {
            mapView.resume();
        }
        this.viewport.resume();
        if (ProjectManager.getInstance() != null) {
            ProjectManager.getInstance().setPaused(false);
        }
    }

    /**
     * Returns true once asynchronous preparation has started, and false when the file is null,
     * missing or cannot be opened. Playback starts in onPrepared at audioSlide, and completion
     * releases the player.
     */
    private boolean playAudioFile(File file) {
        this.releaseAudio();
        if (file != null && file.exists()) {
            try {
                FileInputStream stream = new FileInputStream(file);
                this.audioPlayer = new MediaPlayer();
                this.audioPlayer.setAudioStreamType(3);
                this.audioPlayer.setDataSource(stream.getFD());
                stream.close();
                this.audioSlide = 0;
                this.audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        synchronized (this) {
                            if (BaseGuideFragment.this.audioPlayer != null) {
                                BaseGuideFragment.this.audioPlayer.seekTo(BaseGuideFragment.this.audioSlide);
                                BaseGuideFragment.this.audioPlayer.start();
                            }
                        }
                    }
                });
                this.audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        BaseGuideFragment.this.releaseAudio();
                    }
                });
                this.audioPlayer.prepareAsync();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * The button is shown only when the filtered adapter has at least one POI. A flagged-open
     * filtered panel is rebound here once its data exists.
     */
    private void showFilterButton() {
        this.createFilteredAdapter();
        if (this.filteredAdapter.getCount() > 0) {
            ViewUtils.setVisibilityValue(this.filterButton, 0);
            if (this.openedRoutePoiList) {
                this.restoreFilteredList();
            }
        } else {
            ViewUtils.setVisibilityValue(this.filterButton, 4);
        }
    }

    private void createFilteredAdapter() {
        if (this.filteredAdapter == null) {
            List pois = this.welsaTra.getPois(this.createPoiFilter());
            // Filtered POIs are sorted in mode 1 only when the filteredPOIList setting is on;
            // otherwise they keep WelsaTra's order.
            this.filteredAdapter = new FilteredPoiListAdapter(this.filteredList ? this.sortPois(pois, 1) : pois, 1, this.getActivity());
        }
    }

    private void createGpsOptionList() {
        if (this.gpsOptionList == null) {
            this.gpsOptionList = new ArrayList<>(this.gpsOptions.size());
            this.addIfNotNull(this.gpsOptionList, (MenuItem2) this.gpsOptions.get(0));
            this.addIfNotNull(this.gpsOptionList, (MenuItem2) this.gpsOptions.get(2));
            this.addIfNotNull(this.gpsOptionList, (MenuItem2) this.gpsOptions.get(1));
        }
    }

    private void createLinksAdapter() {
        if (this.linksAdapter == null) {
            this.linksAdapter = new LinkListAdapter(this.welsaTra.getGroupList(), this.getActivity());
            this.linksAdapter.setItemClickListener(new LinkListAdapter.ItemClickListener() {
                @Override
                public void onItemClick(LinkListAdapter adapter, PoiListItem link) {
                    // A distance of -1 marks a link with no content; the same value is then passed
                    // as the slide to openContent.
                    if (link != null && link.getDistance() != -1) {
                        BaseGuideFragment.this.openContent(link.getFicha(), link.getDistance());
                        LogManager.logData(32, link.getFicha());
                    }
                }
            });
        }
    }

    /**
     * Wires the map reference panel: a selection pans the map there, and the panel gets the
     * route's map reference, the current drawable area and the reference POIs, which are queried
     * once and cached.
     */
    private void setupMapRefFragment() {
        MapRefFragment mapRefFragment = this.mapRefFragment;
        if (mapRefFragment != null) {
            mapRefFragment.setCallback(new MapRefFragment.Callback() {
                @Override
                public void onSelect(MercatorPoint point) {
                    JGMapView mapView = BaseGuideFragment.this.mapView;
                    if (mapView != null) {
                        mapView.panTo(point, 2);
                    }
                }
            });
            WelsaTra welsaTra = this.welsaTra;
            if (welsaTra != null) {
                this.mapRefFragment.setSelectedMapRef(welsaTra.getExtraInfo());
                if (this.mapRefPois == null) {
                    this.mapRefPois = this.welsaTra.getPois(new Poi.RefFilter(true));
                }
            }
            JGMapView mapView = this.mapView;
            if (mapView != null) {
                this.mapRefFragment.setDrawableArea(mapView.getDrawableArea());
            }
            this.mapRefFragment.setPois(this.mapRefPois);
        }
    }

    private void createPoiListAdapter() {
        if (this.poiListAdapter == null) {
            // Ficha POIs are sorted in mode 0 and the vive POIs in mode 2; the mode numbers also
            // go to the adapters.
            this.poiListAdapter = new PoiListAdapter(this.sortPois(this.welsaTra.getPois(new Poi.FichaFilter(true)), 0), 0, this.getActivity());
        }
    }

    private void setNavigationList(List pois, String key) {
        this.navigationPois = pois;
        // Text keys are derived from the base key, e.g. "view_04_poi_list" reads
        // "view_04_poi_list_cat" and "view_04_poi_list_nav".
        this.navigationCategory = TextManager.getInstance().getText(key + "_cat");
        this.navigationTitle = TextManager.getInstance().getText(key + "_nav");
        this.pendingNavigationList = true;
    }

    private void createViveAdapter() {
        if (this.viveAdapter == null) {
            this.viveAdapter = new ZendaNoAdapter(this.sortPois(this.welsaTra.getPois(new Poi.ArFilter(false)), 2), 2, this.getActivity());
            // The vive button is enabled only when at least one POI matches.
            this.setViveEnabled(this.viveAdapter.getCount() > 0);
        }
    }

    /**
     * The restore* methods rebind a child fragment that survived recreation. Each needs its open
     * flag, activityCreated and, for the lists, its adapter; they are called both from
     * onActivityCreated and from the load callbacks, so whichever comes last completes the rebind.
     */
    private void restoreGpsOptions() {
        if (this.openedGpsOptions && this.activityCreated) {
            GalleryBridge bridge = this.bridge;
            if (bridge != null) {
                ListMenuFragment fragment = (GpsFragment) bridge.getAlbum("GPSFragment");
                if (fragment != null) {
                    this.createGpsOptionList();
                    this.setPanel(5);
                    ViewUtils.setVisibilityValue(this.backButton, 4);
                    fragment.setItems(this.gpsOptionList);
                }
            }
        }
    }

    private void restoreLinks() {
        if (this.openedLinksList && this.activityCreated) {
            GalleryBridge bridge = this.bridge;
            if (bridge != null && this.linksAdapter != null) {
                LinkListFragment fragment = (LinkListFragment) bridge.getAlbum("LinkListFragment");
                if (fragment != null) {
                    ViewUtils.setVisibilityValue(this.backButton, 4);
                    fragment.setAdapter(this.linksAdapter);
                }
            }
        }
    }

    private void restoreMapRef() {
        if (this.openedMapRef && this.activityCreated) {
            GalleryBridge bridge = this.bridge;
            if (bridge != null && this.routeLoaded) {
                MapRefFragment fragment = (MapRefFragment) bridge.getAlbum("MapRefFragment");
                if (fragment != null) {
                    this.mapRefFragment = fragment;
                    this.setupMapRefFragment();
                    this.setPanel(6);
                    ViewUtils.setVisibilityValue(this.backButton, 4);
                }
            }
        }
    }

    private void restorePoiList() {
        if (this.openedPoiList && this.activityCreated) {
            GalleryBridge bridge = this.bridge;
            if (bridge != null && this.poiListAdapter != null) {
                PoiListFragment fragment = (PoiListFragment) bridge.getAlbum("POIListFragment");
                if (fragment != null) {
                    this.setPanel(4);
                    ViewUtils.setVisibilityValue(this.backButton, 4);
                    fragment.bind(this.poiListAdapter, this.loadComboList("combo_list"));
                }
            }
        }
    }

    private void restoreFilteredList() {
        if (this.openedRoutePoiList && this.activityCreated) {
            GalleryBridge bridge = this.bridge;
            if (bridge != null && this.filteredAdapter != null) {
                PoiListFragment fragment = (FilteredPoiListFragment) bridge.getAlbum("FilteredPOIListFragment");
                if (fragment != null) {
                    this.setPanel(5);
                    ViewUtils.setVisibilityValue(this.backButton, 4);
                    fragment.bind(this.filteredAdapter, this.loadComboList("combo_filtered_list"));
                }
            }
        }
    }

    private void restoreZendaNo() {
        if (this.openedZendaNo && this.activityCreated) {
            GalleryBridge bridge = this.bridge;
            if (bridge != null && this.viveAdapter != null) {
                PoiListFragment fragment = (ZendaNoFragment) bridge.getAlbum("ZendaNoFragment");
                if (fragment != null) {
                    this.setPanel(4);
                    ViewUtils.setVisibilityValue(this.backButton, 4);
                    fragment.bind(this.viveAdapter, this.loadComboList("combo_vive_list"));
                }
            }
        }
    }

    // Takes a POI to show from the entry's parameters, once.
    private void readArguments(MainActivity.BackStackEntry fragmentEntry) {
        // Extras are taken and the entry marked processed, so a POI id is acted on only the first
        // time the entry is shown.
        this.startAction = 0;
        if (fragmentEntry != null && !fragmentEntry.isProcessed()) {
            String poiId = fragmentEntry.takeExtra("poi", null);
            if (!TextManager.isEmpty(poiId)) {
                this.startAction = 1;
                this.pendingPoi = new ParamMap();
                this.pendingPoi.put("id", poiId);
                this.pendingPoi.put("xCenter", fragmentEntry.takeExtra("xCenter", null));
                this.pendingPoi.put("yCenter", fragmentEntry.takeExtra("yCenter", null));
                this.pendingPoi.put("zCenter", fragmentEntry.takeExtra("zCenter", null));
            }
            fragmentEntry.markProcessed();
        }
    }

    private void updateGuideButtons(int stage) {
        // Only stage 3 fills and shows the banner and favourite button; any other stage hides
        // them.
        if (stage == 3) {
            SendaItem guide = this.entry.getGuide();
            this.guide = guide;
            if (guide != null) {
                // Token name and value pairs are appended after those from addNumberedLines and
                // then substituted into both banner templates.
                List values = TextManager.addNumberedLines("guide", guide.getTitle(), 2, new ArrayList<>());
                values.add("guide");
                values.add(this.guide.getText());
                values.add("guidePackage");
                values.add(this.guide.getAreaText());
                this.bannerTitleText = TextManager.replaceTokens(this.bannerTitleTemplate, values);
                this.bannerSubTitleText = TextManager.replaceTokens(this.bannerSubTitleTemplate, values);
                ViewUtils.setTextValue(this.bannerTitle, this.bannerTitleText);
                ViewUtils.setTextValue(this.bannerSubTitle, this.bannerSubTitleText);
                ViewUtils.setSelectedState(this.favouriteButton, this.guide.isHighlighted());
                ViewUtils.setVisibilityValue(this.favouriteButton, 0);
                ViewUtils.setVisibilityValue(this.bannerTitle, 0);
                ViewUtils.setVisibilityValue(this.bannerSubTitle, 0);
                ViewUtils.setSelectedAndFocus(this.bannerSubTitle);
                ViewUtils.setSelectedAndFocus(this.bannerTitle);
            }
        } else {
            ViewUtils.setVisibilityValue(this.favouriteButton, 8);
            ViewUtils.setVisibilityValue(this.bannerTitle, 8);
            ViewUtils.setVisibilityValue(this.bannerSubTitle, 8);
        }
    }

    private void removeGpsMarkers() {
        View mapView = this.mapView;
        if (mapView != null) {
            // The waiting task is removed only when the view has a handler, since an unattached
            // view has none.
            if (mapView.getHandler() != null) {
                this.mapView.getHandler().removeCallbacks(this.showWaitingGpsTask);
            }
            ViewUtils.setVisibilityValue(this.waitingGpsView, 4);
            ViewUtils.setVisibilityValue(this.centerDistanceView, 4);
            this.mapView.removeShape(this.centerMarker);
            this.mapView.removeShape(this.gpsMarker);
            this.mapView.removeMarker(this.centerLine);
        }
    }

    private Poi findPoi(String id) {
        return id != null ? this.welsaTra.getPoi(id) : null;
    }

    /**
     * Does nothing when the mode is unchanged. Mode 2 without permission requests it on API 23 and
     * later; onRequestPermissionsResult then enables real GPS or offers the app settings. Below
     * API 23 without permission nothing changes.
     */
    private void setGpsOption(int option) {
        if (option != this.gpsOptionId) {
            if (option != 0) {
                if (option != 1) {
                    if (option == 2) {
                        if (ViewUtils.hasPermission(this.getActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
                            this.enableRealGps();
                        } else if (Build.VERSION.SDK_INT >= 23) {
                            this.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
                        }
                    }
                } else {
                    this.selectGpsOption(1);
                    this.setupGpsMarkers();
                    this.gpsButton.setSelected(true);
                    this.viewport.setAccuracyFilter(0.0F);
                    GeoPoint location;
                    if (this.useSavedSimLocation) {
                        location = new GeoPoint(this.simLongitude, this.simLatitude);
                    } else {
                        location = this.mapView.getCenter().toGeoPoint();
                    }
                    // Simulated mode starts at the saved coordinates or the current map centre;
                    // -9999 is the second argument passed with the location.
                    this.viewport.setLocation(location, -9999.0F);
                    this.viewport.addListener(this.geoListener, 3);
                    this.setMinicardGeoMode(3);
                    this.mapView.setLongTapEnabled(true);
                }
            } else {
                this.selectGpsOption(0);
                this.removeGpsMarkers();
                this.mapView.setLongTapEnabled(false);
                this.clearGeoDevice();
                this.viewport.removeListener(this.geoListener);
                this.gpsButton.setSelected(false);
            }
            this.useSavedSimLocation = false;
        }
    }

    private void centerOnPoi(final Poi poi) {
        if (poi != null) {
            JGMapView mapView = this.mapView;
            if (mapView != null) {
                // Animates to the POI's position and zoom, then passes its map item to
                // onElementClick. An interrupted animation (finished false) clicks nothing.
                mapView.moveToWithCallback(poi.getPosition(), poi.getZoom(), 0, new JGMapView.OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd(JGMapView view, boolean finished) {
                        if (finished) {
                            BaseGuideFragment.this.mapView.onElementClick(poi.getMapItem());
                        }
                    }
                });
            }
        }
    }

    /**
     * Audio autoplay follows the switch, the bridge's navigation visibility is updated, and
     * turning audio off stops any playing file.
     */
    private void setAudioOn(boolean on) {
        this.audioOn = on;
        ViewUtils.setSelectedState(this.audioButton, on);
        this.audioAutoPlay = this.audioOn;
        GalleryBridge bridge = this.bridge;
        if (bridge != null) {
            bridge.setNavigationVisible(on, debugMode);
        }
        if (!on) {
            this.releaseAudio();
        }
    }

    // While following, the map rotates with the device heading and stays centered on the GPS position.
    private void setFollowingActive(boolean active) {
        if (this.followingActive != active) {
            this.followingActive = active;
            JGMapView mapView = this.mapView;
            if (mapView != null) {
                mapView.stopRendering();
                this.updateMarkers();
                this.mapView.setFixedCenter(this.followingActive || this.welsaTra.hasService(1024));
                float rotation;
                if (this.followingActive) {
                    rotation = (float) MercatorConstants.halfPi - this.gpsMarker.getRotation();
                } else {
                    rotation = 0.0F;
                }
                this.mapView.setRotation(rotation);
                this.rotateNorth((float) (-rotation * 57.29577951308232));
                if (this.followingActive) {
                    this.mapView.setCenter(this.gpsMarker.getGeoCenter2());
                }
                this.mapView.enableRendering(true);
            }
        }
    }

    private void setMinicardGeoMode(int mode) {
        PoiMinicardView minicardView = this.minicardView;
        if (minicardView != null) {
            minicardView.setGeoMode(mode);
            this.minicardView.setGeoDevice(this.viewport);
        }
    }

    private void rotateNorth(float degrees) {
        ImageView view = this.northImage;
        if (view != null) {
            AppSettings.refreshLayoutParams(view);
            // The -90 offset means an unrotated map shows the north image turned -90 degrees.
            this.northImage.setRotation(degrees + -90.0F);
        }
    }

    private void setGpsItemSelected(MenuItem2 item, boolean selected) {
        if (item != null) {
            item.setSelected(selected);
        }
    }

    /**
     * Stops audio, then reports the content id and slide with the banner texts through
     * reportResult. Nothing happens without a bridge or entry.
     */
    private void openContent(String contentId, int slide) {
        if (this.bridge != null && this.entry != null) {
            this.releaseAudio();
            this.reportResult(contentId, slide, this.entry, this.bannerTitleText, this.bannerSubTitleText);
        }
    }

    private void openPoiContent(Poi poi) {
        // Only POIs that have a ficha open content; others are ignored.
        if (poi != null && poi.hasFicha()) {
            this.openContent(poi.getFichaText(), poi.getRouteId());
        }
    }

    /**
     * GPS and map reference panels slide from the left, links from the right, and every other tag
     * up from the bottom.
     */
    protected Pair getFragmentAnimations(String tag) {
        switch (tag) {
            case "GPSFragment":
            case "MapRefFragment":
                {
                    Integer in = R.animator.fragment_slide_in_left;
                    Integer out = R.animator.fragment_slide_out_left;
                    return new Pair<>(in, out);
                }
            case "LinkListFragment":
                {
                    Integer in = R.animator.fragment_slide_in_right;
                    Integer out = R.animator.fragment_slide_out_right;
                    return new Pair<>(in, out);
                }
            default:
                {
                    Integer in = R.animator.fragment_slide_in_up;
                    Integer out = R.animator.fragment_slide_out_down;
                    return new Pair<>(in, out);
                }
        }
    }

    Poi.PoiFilter createPoiFilter() {
        // The "filterClass" setting picks the filter. Unknown or custom values fall to
        // HiddenFilter, whose flag is true when "filterParams" is non-empty.
        String filterClass = PlistSettings.getInstance().getString("filterClass", "");
        switch (filterClass) {
            case "BDGuidePOITypeFilter":
                return new Poi.KeywordFilter(true, PlistSettings.getInstance().getString("filterParams", ""));
            case "BDGuidePOIPanoFilter":
                return new Poi.GroupFilter(true);
            case "BDGuideCustomFilter":
            default:
                return new Poi.HiddenFilter(PlistSettings.getInstance().getString("filterParams", "").length() > 0);
        }
    }

    /**
     * Builds the menu items for the available modes and applies the starting mode. gpsOptions must
     * exist before setGpsOption, since selectGpsOption reads it.
     */
    public void setupGpsOptions(int locationMode) {
        TextManager texts = TextManager.getInstance();
        this.gpsOptions = new SparseArray<>(3);
        this.gpsOptions.put(0, new MenuItem2(0, texts.getText("view_04_gps_item_off"), texts.getText("view_04_gps_item_off_help")));
        if (SensorHub.getInstance().hasGpsProvider(this.getContext())) {
            this.gpsOptions.put(2, new MenuItem2(2, texts.getText("view_04_gps_item_real"), texts.getText("view_04_gps_item_real_help")));
        }
        this.gpsOptions.put(1, new MenuItem2(1, texts.getText("view_04_gps_item_simulated"), texts.getText("view_04_gps_item_simulated_help")));
        this.useSavedSimLocation = locationMode == 1;
        this.setGpsOption(locationMode);
    }

    @Override
    protected String getFragmentName() {
        return "GuideFragment";
    }

    @Override
    public boolean canGoBack() {
        return true;
    }

    @Override
    public void onBundleReceived(Bundle result, String tag) {
        this.setPanel(2);
        switch (tag) {
            case "POIListFragment":
                ViewUtils.setVisibilityValue(this.backButton, 0);
                if (result != null && this.welsaTra != null) {
                    // When the result carries no "gpsOptionId", the current mode is passed, which
                    // setGpsOption ignores.
                    this.setGpsOption(result.getInt("gpsOptionId", this.gpsOptionId));
                    Poi poi = this.findPoi(result.getString("poiId"));
                    if (poi != null) {
                        PoiListAdapter adapter = this.poiListAdapter;
                        this.setNavigationList(adapter != null ? adapter.getPoiItems() : null, "view_04_poi_list");
                        this.navigationGroupType = 0;
                        this.centerOnPoi(poi);
                        LogManager.logData(76, poi.getName());
                    }
                }
                this.openedPoiList = false;
                break;
            case "ZendaNoFragment":
                ViewUtils.setVisibilityValue(this.backButton, 0);
                if (result != null && this.welsaTra != null) {
                    this.setGpsOption(result.getInt("gpsOptionId", this.gpsOptionId));
                    Poi poi = this.findPoi(result.getString("poiId"));
                    if (poi != null) {
                        PoiListAdapter adapter = this.viveAdapter;
                        this.setNavigationList(adapter != null ? adapter.getPoiItems() : null, "view_04_poi_list");
                        this.navigationGroupType = 0;
                        this.centerOnPoi(poi);
                        LogManager.logData(76, poi.getName());
                    }
                }
                this.openedZendaNo = false;
                break;
            case "FilteredPOIListFragment":
                ViewUtils.setVisibilityValue(this.backButton, 0);
                if (result != null && this.welsaTra != null) {
                    this.setGpsOption(result.getInt("gpsOptionId", this.gpsOptionId));
                    Poi poi = this.findPoi(result.getString("poiId"));
                    if (poi != null) {
                        PoiListAdapter adapter = this.filteredAdapter;
                        this.setNavigationList(adapter != null ? adapter.getPoiItems() : null, "view_04_poi_list");
                        this.navigationGroupType = 0;
                        this.centerOnPoi(poi);
                        LogManager.logData(76, poi.getName());
                    }
                }
                this.openedRoutePoiList = false;
                break;
            case "GPSFragment":
                ViewUtils.setVisibilityValue(this.backButton, 0);
                if (result != null) {
                    // A missing "optionId" reads as 0, which switches GPS off.
                    int option = result.getInt("optionId");
                    this.setGpsOption(option);
                    LogManager.log(this.gpsOptionLogEvent(option));
                }
                this.openedGpsOptions = false;
                break;
            case "MapRefFragment":
                this.mapRefFragment = null;
                ViewUtils.setVisibilityValue(this.backButton, 0);
                this.openedMapRef = false;
                break;
            case "LinkListFragment":
                ViewUtils.setVisibilityValue(this.backButton, 0);
                this.openedLinksList = false;
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.activityCreated = true;
        this.restoreLinks();
        this.restorePoiList();
        this.restoreZendaNo();
        this.restoreFilteredList();
        this.restoreGpsOptions();
        this.restoreMapRef();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 2 is the return from the app settings screen opened by openAppSettings; the
        // permission is checked again there.
        if (requestCode == 2) {
            if (ViewUtils.hasPermission(this.getActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
                this.enableRealGps();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        // Inflates the guide layout and sets it up with the bridge's "GuideFragment" settings
        // entry.
        return this.onSetupViews(inflater.inflate(R.layout.fragment_jgview_04_guide, group, false),
                this.bridge.getSettings("GuideFragment"), savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        View view = this.getView();
        // Listeners and audio are released before the map is closed, so no callback reaches a
        // closed WelsaTra.
        ProjectManager.getInstance().removeListener(this.tileListener);
        this.releaseAudio();
        this.viewport.release();
        if (view != null) {
            JGMapView mapView = this.mapView;
            if (mapView != null) {
                mapView.setListener(null);
            }
        }
        WelsaTra welsaTra = this.welsaTra;
        if (welsaTra != null) {
            // WelsaTra goes back to the bridge and the field is cleared, so later calls guarded by
            // a null check do nothing.
            this.bridge.selectImage(welsaTra);
            this.welsaTra = null;
        }
        SendaItem guide = this.guide;
        if (guide != null) {
            // Releases the level set during setup.
            guide.releaseLevel(this.level);
            this.guide = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            this.pauseViews();
        } else {
            this.resumeViews();
            if (!this.isChildPanelOpen()) {
                this.setPanel(2);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        if (requestCode == 1) {
            // An interrupted request delivers empty results.
            if (grantResults.length == 0) {
                return;
            }
            // -1 is a denial, answered with a dialog that offers the app settings screen; any
            // other result enables real GPS.
            if (grantResults[0] == -1) {
                TextManager.getInstance().showYesNoDialog("view_04_alert_gps_permission", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BaseGuideFragment.this.openAppSettings();
                    }
                }, null, this.getActivity());
            } else {
                this.enableRealGps();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        JGMapView mapView = this.mapView;
        if (mapView != null) {
            outState.putDouble("xMap", mapView.getCenter().x);
            outState.putDouble("yMap", this.mapView.getCenter().y);
            outState.putDouble("zMap", this.mapView.getZoom());
            outState.putBoolean("openedPOIList", this.openedPoiList);
            outState.putBoolean("openedZendaNo", this.openedZendaNo);
            outState.putBoolean("openedRoutePOIList", this.openedRoutePoiList);
            outState.putBoolean("openedGPSOptions", this.openedGpsOptions);
            outState.putBoolean("openedLinksList", this.openedLinksList);
            outState.putBoolean("openedMapRef", this.openedMapRef);
            outState.putBoolean("isFollowing", this.following);
            if (this.gpsOptionId == 1) {
                GeoPoint location = this.viewport.getLocation();
                outState.putDouble("simLongitude", location.longitude);
                outState.putDouble("simLatitude", location.latitude);
            }
        }
    }

    @Override
    public void onStart() {
        if (!this.hidden) {
            this.resumeViews();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (!this.hidden) {
            this.pauseViews();
        }
        super.onStop();
    }

    /**
     * Called at the end of onSetupViews once the map, buttons and GPS mode are set up.
     */
    protected abstract void onViewsCreated(View view, MainActivity.BackStackEntry fragmentEntry, Bundle savedInstanceState);

    /**
     * Called with false during setup and with hasGroups() when WelsaTra's groups load.
     */
    protected abstract void setLinksEnabled(boolean enabled);

    /**
     * Called after every marker layer callback, including one with a null overlay.
     */
    protected abstract void onPoisLoaded();

    /**
     * Called with false during setup and with true once the vive adapter has at least one POI.
     */
    protected abstract void setViveEnabled(boolean enabled);
}
