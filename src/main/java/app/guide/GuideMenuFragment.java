/*
 * Supplies the concrete menu screen for the guide fragment by inflating its layout and passing it,
 * together with the result of buildPageInfo, to the inherited createContentView, which does the
 * setup only when that entry is non-null.
 */
package app.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.rutando.visitaVillanueva.R;

public class GuideMenuFragment extends GuideFragment {

    public static GuideMenuFragment newInstance() {
        GuideMenuFragment fragment = new GuideMenuFragment();
        return fragment;
    }

    @Override
    protected String getFragmentName() {
        return "ProjectFragment";
    }

    /**
     * The layout is inflated with attachToRoot false because the fragment framework adds the
     * returned view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return createContentView(inflater.inflate(
                        R.layout.fragment_jgview_02_menu, container, false),
                buildPageInfo());
    }
}
