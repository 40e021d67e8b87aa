/*
 * A PoiListAdapter subclass that adds nothing; it passes the list, item width and context to its
 * parent.
 */
package app.zendano;

import android.content.Context;

import java.util.List;

import app.poi.PoiListAdapter;

public class ZendaNoAdapter extends PoiListAdapter {

    public ZendaNoAdapter(List list, int itemWidth, Context context) {
        super(list, itemWidth, context);
    }
}
