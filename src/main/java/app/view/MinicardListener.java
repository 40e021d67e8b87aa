/*
 * Callbacks from a PoiMinicardView: close, choice of a navigation action, and a tap on a Poi.
 */
package app.view;

import com.meldetec.rutando.jg.JGView_00.PoiMinicardView;

import app.data.Poi;

public interface MinicardListener {
    void onCloseClicked(PoiMinicardView view);
    void onNavigationSelected(PoiMinicardView view, String action);
    void onPoiClicked(PoiMinicardView view, Poi poi);
}
