package app.banner;

import android.net.Uri;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import app.action.PendingAction;
import app.action.ProgressSource;
import app.core.ProjectManager;
import app.data.SendaItem;

/**
 * The link banner of a news item (Fondo columns url, info, btn and style): an action with the
 * button text as title, the info text as subtitle and the style bits of BackgroundLinkView.
 * A banner whose info is a frame "left,top,width,height" (fractions of the picture) is a
 * placeholder: it has no labels, its button images are drawn over that part of the picture and
 * the link view is placed there.
 */
public class BannerInfo extends PendingAction {
    private final String info;
    private final String title;
    private final int style;
    private final float[] frame;
    private SendaItem guide;    // the guide of the action, held from isPaid until release

    public BannerInfo(String url, String info, String title, int style) {
        // The action is parsed by super before the banner fields below are set.
        super(url);
        this.info = info;
        this.title = title;
        this.style = style;
        this.frame = parseFrame(info);
    }

    /**
     * A frame needs exactly four comma-separated numbers. Null, another count or a non-number
     * gives null, which means no placeholder. The values are not range-checked.
     */
    private static float[] parseFrame(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.split(",");
        if (parts.length != 4) {
            return null;
        }
        float[] values = new float[4];
        try {
            for (int i = 0; i < 4; i++) {
                values[i] = Float.parseFloat(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return values;
    }

    public boolean isValid() {
        return getType() != TYPE_INVALID;
    }

    public boolean isPlaceholder() {
        return frame != null;
    }

    public int getStyle() {
        return style;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return info;
    }

    public Uri getUri() {
        String url = getUrl();
        return url != null ? Uri.parse(url) : null;
    }

    /**
     * A banner with nothing to do (type 7) only informs, so it never waits for anything.
     */
    @Override
    public boolean canExecute(ProgressSource source, boolean inherit) {
        // A type 7 banner returns true before super runs, so it inherits nothing from the source.
        return getType() == TYPE_NONE || super.canExecute(source, inherit);
    }

    /**
     * True when the banner leads to a guide this user may already download (bought or subscribed:
     * state 3 and up), even if it is not installed yet.
     */
    public boolean isPaid() {
        // Only the guide in params is looked at. A loaded guide is kept until release. A failed
        // load is tried again on the next call.
        int guideId = getParams().getIntOr("guide", 0);
        if (guide == null && guideId > 0 && ProjectManager.isInitialized()) {
            guide = ProjectManager.getInstance().getDataStore().loadGuide(guideId);
        }
        return guide != null && guide.getState() >= 3;
    }

    /**
     * Places the link view of a placeholder over its frame of the parent ConstraintLayout; the
     * view needs an id, as BackgroundLinkView's own ConstraintSet does.
     */
    public void attachView(View view) {
        // Banners without a frame, or views whose parent is not a ConstraintLayout, are left where
        // they are.
        if (frame != null && view.getParent() instanceof ConstraintLayout) {
            int id = view.getId();
            ConstraintSet set = new ConstraintSet();
            set.connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
            set.connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
            set.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            set.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            set.constrainWidth(id, ConstraintSet.MATCH_CONSTRAINT);
            set.constrainHeight(id, ConstraintSet.MATCH_CONSTRAINT);
            // Width and height are fractions of the parent, as given in the frame.
            set.constrainPercentWidth(id, frame[2]);
            set.constrainPercentHeight(id, frame[3]);
            // The bias places the frame in the room left beside it: left 0.2 of a 0.5 wide frame
            // is a bias of 0.4.
            set.setHorizontalBias(id, frame[2] < 1.0f ? frame[0] / (1.0f - frame[2]) : 0.0f);
            set.setVerticalBias(id, frame[3] < 1.0f ? frame[1] / (1.0f - frame[3]) : 0.0f);
            set.applyTo((ConstraintLayout) view.getParent());
        }
    }

    /**
     * Gives back the guide taken by isPaid; the next check loads it again.
     */
    public void release() {
        // A second call does nothing, and the guide is loaded again by the next isPaid.
        if (guide != null) {
            guide.releaseBase();
            guide = null;
        }
    }
}
