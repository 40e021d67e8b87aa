/*
 * Shows a POI list screen. newInstance binds the given adapter and list through
 * PoiListFragment.bind. onCreateView inflates fragment_zendano and passes it to initView, together
 * with the settings that bridge holds under "ZendaNoFragment".
 */
package app.zendano;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.rutando.visitaVillanueva.R;

import java.util.List;

import app.poi.PoiListFragment;

public class ZendaNoFragment extends PoiListFragment {

    public static ZendaNoFragment newInstance(ZendaNoAdapter adapter, List position) {
        ZendaNoFragment f = new ZendaNoFragment();
        f.bind(adapter, position);
        return f;
    }

    /**
     * Returns the same key that onCreateView uses to look up the settings.
     */
    @Override
    protected String getFragmentName() {
        return "ZendaNoFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        return this.initView(inflater.inflate(R.layout.fragment_zendano, container, false), bridge.getSettings("ZendaNoFragment"));
    }
}
