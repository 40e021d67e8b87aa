/*
 * Displays one point of interest as a card: title, images, info text, reference count,
 * coordinates, distance and a rotating orientation arrow, plus a previous/next strip for stepping
 * through a list of names. setPoi fills the views and recomputes the location state. Distance and
 * bearing come either from direct setUserLocation calls (standalone) or from a ViewportController
 * whose listener is attached by setGeoDevice, which also takes over the compass rotation. The
 * flags geoActive, locationReady, arVisible, standalone, compassAllowed and outsideAr are shared
 * by these paths and decide whether the distance label and the arrow are visible. Navigation
 * clicks only report the chosen name to the listener; the index is derived again whenever setPoi
 * or setNavigationList runs.
 */
package com.meldetec.rutando.jg.JGView_00;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.List;
import java.util.Locale;

import com.meldetec.rutando.visitaVillanueva.R;

import app.data.Poi;
import app.diag.ViewportController;
import app.diag.ViewportListener;
import app.geo.GeoPoint;
import app.geo.MercatorPoint;
import app.params.TextManager;
import app.params.ViewUtils;
import app.view.MinicardListener;

public class PoiMinicardView extends ConstraintLayout {

    private TextView titleView;
    private ImageView minicardImage;
    private ImageView infoImage;
    private TextView geoView;
    private TextView referencesView;
    private TextView infoView;
    private TextView distanceView;
    private String referencesFormat;
    private String gpsFormat;
    private String distanceFormat;
    /**
     * Passed as the listener flags when registering with the viewport; setGeoMode pushes a change
     * to an attached viewport.
     */
    private int geoMode;

    /**
     * poiPosition and poiMercator hold the same point in two forms. They are mutated in place by
     * updateArState, which fills poiMercator from the database position and derives poiPosition
     * from it.
     */
    private GeoPoint poiPosition;
    private GeoPoint devicePosition;
    private MercatorPoint poiMercator;
    private MercatorPoint deviceMercator;
    /**
     * Angle from the device to the POI, produced by Math.atan2; useMercator selects which
     * coordinate pair it is computed from.
     */
    private float bearingRad;
    private boolean useMercator;

    private ImageView actionImage;

    private ImageView poiIcon;
    private ImageView orientationIcon;
    /**
     * Combined with bearingRad before the radians-to-degrees conversion, so it is expected in
     * radians.
     */
    private float compassOrientation;
    private boolean locationReady;
    private boolean geoActive;
    private boolean standalone;
    /**
     * True while standalone; false while a viewport is attached, and in that case rotation comes
     * from the viewport callback.
     */
    private boolean compassAllowed;
    private boolean arVisible;
    /**
     * Camera state reported by the viewport; it lets the arrow show in viewport mode.
     */
    private boolean outsideAr;
    private ViewportController viewport;
    private ViewportListener viewportListener;
    private boolean forcedShowDistance;

    private ScrollView infoScroll;

    private Poi poi;
    private MinicardListener listener;

    /**
     * Raw list of names compared with poi.getName() through indexOf, so entries are expected to be
     * Strings.
     */
    private List navigationList;
    private int navigationIndex;
    private boolean clearNavigationListOnFail;
    private String navigationListTitle;
    private int navigationGroupType;
    private String navigationCatFormat;
    private String navigationProgressFormat;
    private TextView navigationTitleView;
    private TextView navigationProgressView;
    private View navigationView;


    /**
     * Registered on the whole card only when the POI has a ficha (see setPoi).
     */
    private OnClickListener minicardListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if((PoiMinicardView.this.listener != null) && (PoiMinicardView.this.poi != null)) {
                PoiMinicardView.this.listener.onPoiClicked(PoiMinicardView.this, PoiMinicardView.this.poi);
            }
        }
    };

    /**
     * Example: forced false, POI with GPS, geoActive false gives false; geoActive is required in
     * every case.
     */
    private boolean canShowDistance() {
        return (this.forcedShowDistance || ((this.poi != null) && this.poi.hasGps())) && this.geoActive;
    }

    private void refreshNavigation() {
        if((this.getNavigationList() != null) && (this.navigationList.size() > 0)) {
            // indexOf gives -1 when the name is absent or there is no POI, which hides the
            // navigation strip.
            this.navigationIndex = (this.poi != null) ? this.navigationList.indexOf(this.poi.getName()) : -1;
            if((this.navigationIndex == -1) && this.isClearNavigationListOnFail())
                this.navigationList = null;
        } else {
            this.navigationIndex = -1;
        }
        // Runs in both branches. updateNavigationProgress reads navigationList.size() only when
        // the index is not -1, so a list nulled just above is never read.
        this.updateNavigationProgress();
    }

    private void initView(Context context) {
        inflate(context, R.layout.jgview_00_poi_minicard, this);

        ImageButton closeButton = this.findViewById(R.id.btnClose);
        if(closeButton != null)
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(PoiMinicardView.this.listener != null)
                        PoiMinicardView.this.listener.onCloseClicked(PoiMinicardView.this);
                }
            });
        forcedShowDistance = false;
        locationReady = false;
        viewport = null;
        viewportListener = null;
        // The point objects are created once here with (0,0) and reused, so later updates copy
        // into them instead of allocating.
        poiMercator = (poiPosition = new GeoPoint(0,0)).toMercator();
        deviceMercator = new MercatorPoint(0,0);
        titleView = this.findViewById(R.id.descripTitle);
        // Skips the focus call in the layout editor preview.
        if(!this.isInEditMode())
            ViewUtils.setSelectedAndFocus(titleView);
        minicardImage = this.findViewById(R.id.imgMinicard);
        infoImage = this.findViewById(R.id.imgInfo);
        actionImage = this.findViewById(R.id.imgAction);
        geoView = this.findViewById(R.id.geoLabel);
        referencesView = this.findViewById(R.id.referencesLabel);
        infoView = this.findViewById(R.id.infoLabel);
        distanceView = this.findViewById(R.id.distanceLabel);
        poiIcon = this.findViewById(R.id.icnPoi);
        orientationIcon = this.findViewById(R.id.icnOrientation);
        this.navigationProgressView = this.findViewById(R.id.navigationProgress);
        this.navigationTitleView = this.findViewById(R.id.navigationTitle);
        this.navigationView = this.findViewById(R.id.navigationView);
        geoMode = 0;
        compassAllowed = standalone = true;
        useMercator = false;
        // With no TextManager the formats stay null; gpsFormat and distanceFormat then fall back
        // to "%s" below.
        if(TextManager.getInstance() != null) {
            referencesFormat = TextManager.getInstance().getText("view_00_minicard_references");
            this.gpsFormat = TextManager.getInstance().getText("global_gps_format_poi");
            this.distanceFormat = TextManager.getInstance().getText("global_distance_poi");
        }
        // the layout's placeholder text is the progress format
        if(navigationProgressView != null)
            navigationProgressFormat = navigationProgressView.getText().toString();
        if(navigationProgressFormat == null)
            navigationProgressFormat = "%d / %d";
        if(gpsFormat == null)
            gpsFormat = "%s";
        if(distanceFormat == null)
            distanceFormat = "%s";
        infoScroll = this.findViewById(R.id.scrollInfo);
        this.navigationIndex = -1;
        this.clearNavigationListOnFail = false;
        this.navigationGroupType = 0;
        // Sets the index to -1 and hides the navigation strip until a list is supplied.
        this.setNavigationList(null);
        ViewUtils.setOnClick(this.findViewById(R.id.btnNavNext), this.nextListener);
        ViewUtils.setOnClick(this.findViewById(R.id.btnNavPrevious), this.prevListener);
    }

    private void setDistanceText(float meters) {
        // A negative value blanks the label. Otherwise meters go through
        // TextManager.formatDistanceKm and then distanceFormat.
        if(this.distanceView != null)
            this.distanceView.setText((meters < 0) ? "" : String.format(this.distanceFormat, TextManager.getInstance().formatDistanceKm(meters)));
    }

    private String navigationTitleText() {
        // When the POI has a slide for the current group type, the catalogue format receives the
        // list title and the slide title; otherwise the list title is shown alone.
        return ((this.poi != null) && (this.poi.getSlide(this.navigationGroupType) != null)) ? String.format(this.getNavigationCatFormat(), this.getNavigationListTitle(), this.poi.getSlide(navigationGroupType).getTitle()) :this.getNavigationListTitle();
    }

    private void updateNavigationProgress() {
        // Shown only for lists with two or more entries; INVISIBLE keeps the layout space
        // reserved. Example: a single-entry list matching the POI stays hidden.
        final boolean visible = (this.navigationIndex != -1) && (this.navigationList.size() > 1);
        ViewUtils.setVisibilityValue(this.navigationView, visible ? View.VISIBLE : View.INVISIBLE);
        if(visible) {
            // Locale.ENGLISH keeps ASCII digits; the index is shown one-based, e.g. index 2 of 5
            // gives "3 / 5" with the default format.
            ViewUtils.setTextValue(this.navigationProgressView, String.format(Locale.ENGLISH, navigationProgressFormat, this.navigationIndex + 1, this.navigationList.size()));
            this.updateNavigationTitle();
        }
    }

    private View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(PoiMinicardView.this.getNavigationList() != null) {
                int list_size = PoiMinicardView.this.getNavigationList().size();
                // Wraps forward. Example: size 4, index 3 goes to 0. With no selection (-1) the
                // index counts as 0, so the result is 1.
                PoiMinicardView.this.applyNavigationIndex((list_size > 0) ? (Math.max(PoiMinicardView.this.navigationIndex, 0) + 1) % list_size : -1);
            }
        }
    };

    private View.OnClickListener prevListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(PoiMinicardView.this.getNavigationList() != null) {
                int list_size = PoiMinicardView.this.getNavigationList().size();
                // Wraps backward by adding list_size before the modulo. Example: size 4, index 0
                // goes to 3, and -1 also goes to 3.
                PoiMinicardView.this.applyNavigationIndex((list_size > 0) ? (Math.max(PoiMinicardView.this.navigationIndex, 0) - 1 + list_size) % list_size : -1);
            }
        }
    };

    /**
     * For a valid index this only stores it and notifies the listener. The progress text is left
     * as is and refreshes on the next refreshNavigation, e.g. from setPoi.
     */
    private void applyNavigationIndex(int index) {
        if((index != -1) && (index < this.navigationList.size())) {
            this.navigationIndex = index;
            if(this.listener != null)
                this.listener.onNavigationSelected(this, (String) this.navigationList.get(index));
        } else {
            this.navigationIndex = -1;
            this.updateNavigationProgress();
        }
    }

    /**
     * Requires a POI to be set. It recomputes locationReady and arVisible, reloads the POI
     * position, then refreshes the distance and the coordinate label.
     */
    private void updateArState() {
        this.locationReady = this.canShowDistance();
        // The arrow needs a ready location plus either standalone compass use or an active camera
        // in viewport mode.
        this.arVisible  = (this.compassAllowed || this.outsideAr) && this.locationReady;
        ViewUtils.setVisibilityValue(distanceView, this.locationReady ? View.VISIBLE : View.INVISIBLE);
        ViewUtils.setVisibilityValue(orientationIcon, this.arVisible ? View.VISIBLE : View.INVISIBLE);
        poiMercator.copyFrom(this.poi.getPositionDb());
        poiPosition.setFromMercator(poiMercator);
        // updateDistance itself writes only when locationReady is set and a device position is
        // known.
        if(this.locationReady || this.poi.hasArInside())
            this.updateDistance(true);
        else
            this.setDistanceText(-1);
        // Coordinates are shown only for POIs with hasArInside, passed longitude first.
        if(this.poi.hasArInside()) {
            if(geoView != null) {
                geoView.setText(String.format(this.gpsFormat, TextManager.getInstance().formatCoordinates(poiPosition.longitude, poiPosition.latitude)));
                geoView.setVisibility(VISIBLE);
            }
        } else
            ViewUtils.setVisibilityValue(geoView, View.GONE);
    }

    /**
     * The reference label appears only when the POI has both a ficha and flags, showing the flag
     * sum through referencesFormat.
     */
    private void updateFichaText() {
        if(this.poi.hasFichaAndFlag()) {
            if(referencesView != null) {
                referencesView.setText(String.format(referencesFormat, poi.getFlagSum()));
                referencesView.setVisibility(VISIBLE);
            }
        } else
            ViewUtils.setVisibilityValue(referencesView, View.GONE);
    }

    /**
     * With forceInvoke false, the distance text is kept but the bearing and arrow still update.
     */
    private void updateDistance(boolean forceInvoke) {
        if(this.locationReady && (this.devicePosition != null)) {
            if(forceInvoke)
                this.setDistanceText((float) this.poiPosition.distanceTo(devicePosition));
            this.updateBearing();
        }
    }

    private void updateNavigationTitle() {
        if(TextManager.isEmpty(navigationListTitle)) {
            ViewUtils.setVisibilityValue(this.navigationTitleView, INVISIBLE);
        } else {
            ViewUtils.setTextValue(this.navigationTitleView, (TextManager.isEmpty(navigationCatFormat)) ? this.getNavigationListTitle() : this.navigationTitleText());
            ViewUtils.setVisibilityValue(this.navigationTitleView, VISIBLE);
        }
    }

    private void updateOrientationIcon() {
        if(this.arVisible && (this.orientationIcon != null)) {
            // radians to degrees
            orientationIcon.setRotation((float)((-this.compassOrientation - bearingRad)*57.29577951308232));
        }
    }

    private void updateBearing() {
        if(devicePosition != null) {
            if(useMercator)
                deviceMercator.setFromGeoPoint(devicePosition);
            // In Mercator mode the device point is converted on every call, and the POI side comes
            // from updateArState. Otherwise raw degree differences are used as (dlat, dlon).
            bearingRad = (float) (useMercator ?
                    Math.atan2(poiMercator.y - deviceMercator.y, poiMercator.x - deviceMercator.x)
                    :
                    Math.atan2(poiPosition.latitude - devicePosition.latitude, poiPosition.longitude - devicePosition.longitude));
            this.updateOrientationIcon();
        }
    }

    public PoiMinicardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public boolean isClearNavigationListOnFail() {
        return clearNavigationListOnFail;
    }

    public MinicardListener getListener() {
        return listener;
    }

    public Poi getPoi() {
        return poi;
    }

    public String getNavigationCatFormat() {
        return navigationCatFormat;
    }

    public int getNavigationGroupType() {
        return navigationGroupType;
    }

    public List<String> getNavigationList() {
        return navigationList;
    }

    public String getNavigationListTitle() {
        return navigationListTitle;
    }

    public void setClearNavigationListOnFail(boolean clearNavigationListOnFail) {
        this.clearNavigationListOnFail = clearNavigationListOnFail;
    }

    /**
     * In standalone mode the first call turns the arrow on even before a location exists.
     */
    public void setCompassOrientation(float orientation) {
        this.compassOrientation = orientation;
        if(!arVisible && compassAllowed) {
            ViewUtils.setVisibilityValue(orientationIcon, View.VISIBLE);
            this.arVisible = true;
        }
        this.updateOrientationIcon();
    }

    public void setDistance(float distance) {
        this.setDistanceText(distance);
        // A negative distance both blanks and hides the label.
        ViewUtils.setVisibilityValue(distanceView, (distance < 0) ? View.INVISIBLE : View.VISIBLE);
    }

    public void setForcedShowDistance(boolean forcedShowDistance) {
        this.forcedShowDistance = forcedShowDistance;
    }

    /**
     * Only a real change re-registers the flags, and only when a viewport and its listener both
     * exist.
     */
    public void setGeoMode(int geoMode) {
        if(this.geoMode != geoMode) {
            this.geoMode = geoMode;
            if((viewport != null) && (viewportListener != null)) {
                viewport.setListenerFlags(viewportListener, geoMode);
            }
        }
    }

    /**
     * Unregisters from the previous controller before switching. The listener object is created
     * once and reused for every later controller.
     */
    public void setGeoDevice(ViewportController controller) {
        if(viewport != null)
            viewport.removeListener(viewportListener);
        viewport = controller;
        if(viewport != null) {
            this.standalone = compassAllowed = false;
            if(viewportListener == null)
                viewportListener = new ViewportListener() {
                    @Override
                    public void onTransform(ViewportController controller, GeoPoint position, float accuracy) {
                        // Viewport position updates always rewrite the distance text.
                        PoiMinicardView.this.setUserLocation(position, true);
                    }

                    @Override
                    public void onRotationChange(ViewportController controller, float rotation) {
                        // Rotation is taken from the viewport only in viewport mode.
                        if(!PoiMinicardView.this.compassAllowed)
                            PoiMinicardView.this.setCompassOrientation(rotation);
                    }

                    @Override
                    public void onStateChange(ViewportController controller, boolean cameraActive, boolean gpsActive) {
                        if(!PoiMinicardView.this.standalone) {
                            PoiMinicardView.this.geoActive = gpsActive;
                            // GPS state is applied only outside standalone mode, and locationReady
                            // is recomputed from it.
                            PoiMinicardView.this.locationReady = canShowDistance();
                        }
                        if(!compassAllowed) {
                            PoiMinicardView.this.outsideAr = cameraActive;
                            // In viewport mode the arrow follows the camera state, and only while
                            // the location is ready.
                            PoiMinicardView.this.arVisible = cameraActive && PoiMinicardView.this.locationReady;
                        }
                        ViewUtils.setVisibilityValue(distanceView, PoiMinicardView.this.locationReady ? View.VISIBLE : View.INVISIBLE);
                        ViewUtils.setVisibilityValue(orientationIcon, PoiMinicardView.this.arVisible ? View.VISIBLE : View.INVISIBLE);
                        PoiMinicardView.this.updateDistance(true);
                    }
                };
            viewport.addListener(viewportListener, geoMode);
        } else {
            // Detaching returns to standalone mode: the GPS and AR flags are cleared, and the
            // distance is blanked until setUserLocation is called.
            this.standalone = compassAllowed = true;
            this.geoActive = false;
            this.locationReady = this.canShowDistance();
            this.outsideAr = false;
            this.arVisible = false;
            ViewUtils.setVisibilityValue(distanceView, locationReady ? View.VISIBLE : View.INVISIBLE);
            ViewUtils.setVisibilityValue(orientationIcon, this.arVisible ? View.VISIBLE : View.INVISIBLE);
            this.setDistanceText(-1);
        }
    }

    public void setUserLocation(GeoPoint position, boolean forceInvoke) {
        this.devicePosition = position;
        // In standalone mode the first fix marks GPS as active and reveals the distance label if
        // canShowDistance allows it.
        if(standalone && !geoActive) {
            this.geoActive = true;
            this.locationReady = this.canShowDistance();
            ViewUtils.setVisibilityValue(distanceView, locationReady ? View.VISIBLE : View.INVISIBLE);
        }
        this.updateDistance(forceInvoke);
    }

    public void setListener(MinicardListener listener) {
        this.listener = listener;
    }

    public void setNavigationCatFormat(String navigationCatFormat) {
        this.navigationCatFormat = navigationCatFormat;
        this.updateNavigationTitle();
    }

    public void setNavigationGroupType(int navigationGroupType) {
        if(this.navigationGroupType != navigationGroupType) {
            this.navigationGroupType = navigationGroupType;
            this.updateNavigationTitle();
        }
    }

    public void setNavigationList(List<String> navigationList) {
        this.navigationList = navigationList;
        this.refreshNavigation();
    }

    public void setNavigationListTitle(String navigationListTitle) {
        this.navigationListTitle = navigationListTitle;
        this.updateNavigationTitle();
    }

    /**
     * The POI must be non-null; its methods are called without checks.
     */
    public void setPoi(Poi poi) {
        this.poi = poi;
        if(titleView != null)
            titleView.setText(poi.getFichaDescription());
        if(minicardImage != null) {
            // acquire and releaseDrawable bracket the single getFichaDrawable call.
            poi.acquire();
            minicardImage.setImageDrawable(this.poi.getFichaDrawable());
            poi.releaseDrawable();
        }
        if(poiIcon != null)
            poiIcon.setImageBitmap(this.poi.getIconDrawable(4).getBitmap());
        this.updateArState();
        this.updateFichaText();
        if(infoView != null)
            infoView.setText(poi.getInfo());
        // Scrolls back to the top so a new POI's info does not open at the old scroll offset.
        if(infoScroll != null)
            infoScroll.smoothScrollTo(0,0);
        ViewUtils.setVisibilityValue(actionImage, poi.hasFicha() ? View.VISIBLE : View.GONE);
        ViewUtils.setVisibilityValue(infoImage, poi.hasFicha() ? View.VISIBLE : View.GONE);
        this.setOnClickListener(poi.hasFicha() ? minicardListener : null);
        // The navigation index is derived again from the new POI's name, which updates the
        // progress text after a navigation click.
        this.refreshNavigation();
    }

    /**
     * Takes effect at the next bearing update; the current arrow is not redrawn.
     */
    public void setUsingMercatorRepresentation(boolean usingMercatorRepresentation) {
        this.useMercator = usingMercatorRepresentation;
    }
}
