package app.view;

import com.meldetec.rutando.jg.JGView_00.PoiMinicardView;

import app.data.Poi;

/**
 * Callbacks for minicard taps, actions and binding to a Poi.
 */
public interface MinicardListener {
    void onMinicardTap(PoiMinicardView view);
    void onMinicardAction(PoiMinicardView view, String action);
    void onMinicardBind(PoiMinicardView view, Poi poi);
}
