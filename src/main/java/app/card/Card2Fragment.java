package app.card;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldetec.rutando.visitaVillanueva.R;

import app.config2.MainActivity;
import app.geo.GeoPoint;
import app.params.ViewUtils;

/**
 * Direction card screen (card type 2, "CardScreen2", tag "Card2Fragment"): the POI card of
 * CardFragment plus the card's location, with a button that asks Google Maps for directions to it.
 * Without a location the button is gone.
 */
public class Card2Fragment extends CardFragment {

    private final View.OnClickListener routeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // card is null once the view is destroyed, and the location is null for a card without
            // one.
            GeoPoint location = Card2Fragment.this.card != null ? Card2Fragment.this.card.getLocation() : null;
            if (Card2Fragment.this.bridge != null && location != null) {
                // The bridge gets the coordinates and the card title to ask for the directions.
                Card2Fragment.this.bridge.reportLocation(location.latitude, location.longitude, Card2Fragment.this.card.getTitle());
            }
        }
    };

    public static Card2Fragment newInstance2() {
        return new Card2Fragment();
    }

    @Override
    protected String getFragmentName() {
        return "Card2Fragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return this.setupView(inflater.inflate(R.layout.fragment_card2, container, false), this.buildPageInfo());
    }

    @Override
    protected View setupView(View view, MainActivity.BackStackEntry entry) {
        // super runs first because it loads card, which the code below reads.
        super.setupView(view, entry);
        if (view != null && this.card != null) {
            // getLocation is null when the card has no location (PoiCard.hasLocation).
            boolean located = this.card.getLocation() != null;
            ViewUtils.setTextValue((TextView) view.findViewById(R.id.locationLabel), this.card.getLocationText());
            View routeButton = ViewUtils.setOnClick(view.findViewById(R.id.btnRouteTo), this.routeClickListener);
            // A card without a location gets no route button, so the listener above rarely sees a
            // null location.
            ViewUtils.setVisibilityValue(routeButton, located ? View.VISIBLE : View.GONE);
        }
        return view;
    }
}
