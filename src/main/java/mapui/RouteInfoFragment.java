/*
 * A route info panel reached from the map. It attaches the route button handler once its views
 * exist, picks slide animations by fragment tag, shows or hides the links and vive buttons, and
 * pads the map around the scale view and minicard once POIs load.
 */
package mapui;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import com.meldetec.rutando.visitaVillanueva.R;

import app.diag.BitmapCache;

import app.guide2.BaseGuideFragment;

import app.config2.MainActivity;

import app.params.ViewUtils;

/**
 * Implementacion de la ventana de informacion sobre la ruta
 * accesible desde el mapa.
 * 
 *
 */

public class RouteInfoFragment extends BaseGuideFragment {
	
	/***
	 * Controlador de la pulsacion del enlace Gmaps de creacion
	 * del mapa
	 */
	private final View.OnClickListener routeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {

			String lnk = "https://www.google.com/maps?daddr=40.0298709879,-6.0912872954";
			bridge.isFileAvailable(lnk);

		}
	};

	
	@Override
	protected void onViewsCreated(View rootView, MainActivity.BackStackEntry bse, Bundle savedInstanceState) {

		// Without bridge the button gets no handler, since the listener calls bridge.
		if(bridge != null) {
			if(rootView != null)
				ViewUtils.setOnClick(rootView.findViewById(R.id.btnRouteTo),
									 routeClickListener);
		}
	}

	@Override
    protected Pair<Integer, Integer> getFragmentAnimations(String fragmentTag) {

        // A switch on a null String throws NullPointerException, so fragmentTag must be non-null.
        switch (fragmentTag) {
            case "MapRefFragment":
                return new Pair<>(R.animator.fragment_slide_in_right,
                        R.animator.fragment_slide_out_right);

            case "LinkListFragment":
                return new Pair<>(R.animator.fragment_slide_in_up,
                        R.animator.fragment_slide_out_down);

            default:
                return super.getFragmentAnimations(fragmentTag);
        }
    }

	@Override
	protected void setLinksEnabled(boolean value) {
		// GONE also frees the button's layout space.
		ViewUtils.setVisibilityValue(linksButton,
				value? View.VISIBLE : View.GONE);
	}


	@Override
	protected void onPoisLoaded() {

        View rootView = getView();

        // getView() is null before the view is created or after it is destroyed.
        if (rootView == null || mapView == null)
            return;

        /* Calcular el padding para el encuadre lateral y superior coninciden */
        float density = BitmapCache.getInstance().getDensity();

        View scaleView = rootView.findViewById(R.id.scaleView);
        View minicardView;

        // 40 dp in pixels: with density 2.0 this is 80 px, and a scale view top of 30 gives
        // paddingTop 110.
        int paddingLat = (int) (40.0f * density);
        int paddingTop = (scaleView!=null) ? (paddingLat + scaleView.getTop()):0;

        // Calculo el 'Bottom' padding, depende de la visibilidad de la minicard
        int paddingBottom=0;

        if (viewReady && (minicardView = rootView.findViewById(R.id.minicardView)) != null) {
            // Moves the map's visible bottom to paddingLat above the minicard: parent top 0, map
            // bottom 1000, root height 1000, minicard 200, paddingLat 80 gives 1000 - 720 = 280.
            paddingBottom = ((View)mapView.getParent()).getTop() + mapView.getBottom() -
                    (rootView.getHeight() - minicardView.getHeight() - paddingLat);
        }

        mapView.setMapPadding(paddingLat, paddingTop, paddingLat, paddingBottom);
    }

	@Override
	protected void setViveEnabled(boolean value) {
		ViewUtils.setVisibilityValue(viveButton,
				value? View.VISIBLE : View.GONE);
	}
}
