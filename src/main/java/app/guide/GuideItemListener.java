package app.guide;

import app.data.SendaItem;
import app.item.LevelItem;

/**
 * What the guide menu's list reports to its screen. The action of onButtonClick is the row's:
 * 2 download or update, 3 open, 10 delete, 11 cancel, -1 none; other values are pending states.
 * onRevealChanged asks the screen to open or close the back view of the row at that position.
 */
public interface GuideItemListener {
    void onButtonClick(GuideListAdapter adapter, SendaItem item, int action);

    void onLinkClick(GuideListAdapter adapter, LevelItem item, int position);

    /**
     * Also sent with false for the row left open when a swipe starts on another row.
     */
    void onRevealChanged(GuideListAdapter adapter, int position, boolean open);
}
