package app.guide;

import app.downloadlist.swipe.SwipeDownloadHolder;

/**
 * What a guide row (SwipeDownloadHolder) reports to its list: a swipe that starts, the action of
 * a tap or of the delete button, and the row opening or closing its back view.
 */
public interface DownloadActionListener {
    void onSwipeStarted(SwipeDownloadHolder holder);

    /**
     * GuideListAdapter passes action unchanged to GuideItemListener.onButtonClick, so it takes the
     * values listed there.
     */
    void onActionSelected(SwipeDownloadHolder holder, int action);

    void onRevealChanged(SwipeDownloadHolder holder, boolean revealed);
}
