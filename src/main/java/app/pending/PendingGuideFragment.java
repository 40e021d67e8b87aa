package app.pending;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.meldetec.rutando.visitaVillanueva.R;

import app.config2.MainActivity;
import app.data.SendaItem;
import app.downloadlist.swipe.SwipeDownloadHolder;
import app.view.BaseFragment;

/**
 * Shown over the current screen while an action waits for the download of its guide
 * ("GuidePendingFragment"): the guide's row shows the download's progress. MainActivity removes
 * this screen and runs the action once the download has finished, or drops the action when the
 * download fails or the user goes back.
 */
public class PendingGuideFragment extends BaseFragment {
    private SendaItem guide;
    private SwipeDownloadHolder guideRow;

    public static PendingGuideFragment newInstance() {
        return new PendingGuideFragment();
    }

    @Override
    protected String getFragmentName() {
        return "GuidePendingFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getContext());
        // The screens below take no touches while this one waits.
        root.setClickable(true);
        root.setBackgroundColor(getResources().getColor(android.R.color.background_dark));

        // The pending entry carries the guide; getGuide gives a retained reference.
        MainActivity.BackStackEntry entry = buildPageInfo();
        // buildPageInfo may give no entry. The screen then shows only the dark background, which
        // still blocks touches.
        guide = entry != null ? entry.getGuide() : null;
        if (guide != null) {
            // The row is not attached here because it is added next with its own centred layout
            // params.
            View row = inflater.inflate(R.layout.jgview_02_guide_item_view, root, false);
            root.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            // No action listener: the row only shows the state, its taps do nothing here.
            guideRow = new SwipeDownloadHolder(row);
            guideRow.bind(guide);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        // The row is unbound before the guide it shows is released. Nulling both keeps a second
        // onDestroyView from releasing the guide twice.
        if (guideRow != null) {
            guideRow.unbind();
            guideRow = null;
        }
        if (guide != null) {
            // Balances the retained reference taken with getGuide in onCreateView.
            guide.releaseBase();
            guide = null;
        }
        super.onDestroyView();
    }
}
