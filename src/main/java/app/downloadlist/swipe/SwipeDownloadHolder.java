/*
 * Holds one list row for a SendaItem download and keeps it in step with that item. It registers a
 * PoiListener on the bound item, and that listener's state, status and progress callbacks set the
 * status icon, texts, spinner, progress bar, click actions and whether the row can be swiped. A
 * horizontal drag slides the front view left to reveal a delete button. At release, travel plus
 * fling velocity decide whether the row opens or closes, and a shared ValueAnimator eases it into
 * place. While an offline state is shown, the holder subscribes to ProjectManager connectivity and
 * redraws when it changes. bind() calls unbind() before attaching to a new item, so a holder
 * listens to at most one item at a time.
 */
package app.downloadlist.swipe;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldetec.rutando.visitaVillanueva.R;

import app.core.ProjectManager;
import app.core.ServerEventAdapter;
import app.core.ServerEventListener;
import app.data.PoiListener;
import app.data.SendaItem;
import app.guide.DownloadActionListener;
import app.welsatra.GuideDownload;
import app.model.LevelListenerAdapter;
import app.params.TextManager;
import app.params.ViewUtils;

import java.util.Locale;

import holder.BaseViewHolder;

public class SwipeDownloadHolder extends BaseViewHolder
{
    /**
     * Negated padding added to the delete button's x, so the button sits that far left of the
     * front view's right edge.
     */
    private final float deleteMargin;
    /**
     * Pixels of horizontal travel that turn a touch into a drag; the same distance vertically ends
     * horizontal-swipe detection for the gesture.
     */
    private final float touchSlop;
    /**
     * Largest leftward offset of the front view; the fully revealed position is x =
     * -backViewWidth.
     */
    private final float backViewWidth;

    /**
     * True while swipeTouchListener is installed on itemView; also decides whether the swipe hint
     * icon shows.
     */
    private boolean swipeable;
    private boolean revealed;
    /**
     * Gates the delete button: when false it stays INVISIBLE even if the back view is visible.
     */
    private boolean deleteEnabled;
    /**
     * True for states below 6; updateClickableState makes the row clickable only while this is set
     * and the row is not revealed.
     */
    private boolean swiping;
    /**
     * Gesture flags: horizontalSwipe means still undecided, dragging means past the slop, and
     * swipeStarted means the back view has been shown for this gesture.
     */
    private boolean dragging;
    private boolean horizontalSwipe;
    private boolean swipeStarted;
    private boolean offline;
    private boolean connected;
    /**
     * True once progressBar's max has been set for the current phase; cleared when a phase ends or
     * a new item is bound.
     */
    private boolean hasProgress;
    private boolean isUpdating;

    private float touchDownX;
    private float touchDownY;

    private int activePointerId;
    /**
     * Codes sent to onActionSelected for a row click (actionOne) or a delete click (actionTwo); -1
     * when the state defines none.
     */
    private int actionOne;
    private int actionTwo;

    /**
     * Format with one integer placeholder for the percent; while null, onProgressChanged leaves
     * progressText alone.
     */
    private String progressFormat;

    private DownloadActionListener actionListener;
    private LevelListenerAdapter thumbObserver;

    private SendaItem download;
    private VelocityTracker velocityTracker;
    private ValueAnimator slideAnimator;

    private TextView titleText;
    private TextView progressText;
    private TextView indicatorText1;
    private TextView indicatorText2;
    private TextView indicatorText3;
    private ImageView thumbImage;
    private ImageView statusImage;
    private ImageView indicatorIcon1;
    private ImageView indicatorIcon2;
    private ImageView indicatorIcon3;
    private ImageView swipeIcon;
    private View disabledView;
    private View selectedView;
    private View backView;
    private View frontView;
    private View progressContainer;
    private ProgressBar loadingView;
    private ImageButton deleteButton;
    private SeekBar progressBar;

    /**
     * Registered only while setOffline has the row offline; on a connectivity change it re-runs
     * onStateChanged with the item's current state.
     */
    private final ServerEventListener sessionListener = new ServerEventAdapter()
    {
        @Override
        public void onChecked(ProjectManager ref, boolean nowChecked)
        {
            connected = nowChecked;

            if(download != null)
                downloadListener.onStateChanged(download, download.getState(), 0);
        }
    };

    // Horizontal swipe on the row reveals the delete button behind the front view
    private View.OnTouchListener swipeTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Gesture state is updated before the event is recorded. The first drag move obtains
            // the tracker and is then added to it, while on release velocity is read and the
            // tracker recycled, so the up event is not added.
            handleTouch(v, event);

            if(velocityTracker != null)
                velocityTracker.addMovement(event);

            // Forwarding keeps the row's own press and click handling; returning true keeps this
            // listener receiving the rest of the gesture.
            v.onTouchEvent(event);
            return true;
        }

        void moveSwipe(float offset)
        {
            // Clamps to [-backViewWidth, 0] from the current resting point. With width 100 and not
            // revealed, offset -30 gives -30 and -150 gives -100. When revealed, offset +40 gives
            // -60 and +150 gives 0.
            float limitedDx = revealed ? Math.max(Math.min(offset - backViewWidth, 0), -backViewWidth) : Math.min(Math.max(offset, -backViewWidth), 0);

            ViewUtils.setXPosition(deleteButton, frontView.getWidth() + limitedDx + deleteMargin);
            frontView.setX(limitedDx);
        }

        void handleTouch(View v, MotionEvent event)
        {
            switch(event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // A new touch stops a running slide, so the drag continues from wherever the
                    // front view is now.
                    cancelSlideAnimation();

                    activePointerId = event.getPointerId(0);
                    horizontalSwipe = true;
                    dragging = false;
                    swipeStarted = false;
                    touchDownX = event.getRawX();
                    touchDownY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    boolean revealChanged = false;
                    if(dragging)
                    {
                        // Units of 1000 give velocity in pixels per second.
                        velocityTracker.computeCurrentVelocity(1000);

                        float velX = velocityTracker.getXVelocity(activePointerId);

                        float delta = event.getRawX() - touchDownX;
                        // Sign is flipped so a positive delta always means movement toward the
                        // other state. With width 100 and not revealed, a drag of -40 at -30 px/s
                        // gives 70, which is above 50, so the row toggles open.
                        if(revealed)
                            delta = delta + velX;
                        else
                            delta = -(delta + velX);

                        revealChanged = delta > (backViewWidth * 0.5);
                        releaseVelocityTracker();

                        // revealChanged means toggle, so the target is the opposite of revealed
                        // when it is true and the current state when it is false.
                        animateReveal(revealChanged != revealed);
                    }
                    if(swipeStarted)
                    {
                        // After release the back view stays visible only if the row ended
                        // revealed, and the parent may intercept touches again.
                        setBackViewVisibility(revealed ? View.VISIBLE : View.INVISIBLE);
                        swipeStarted = false;
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    horizontalSwipe = false;
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(horizontalSwipe)
                    {
                        // Reevaluated only while still a candidate. Once dragging, horizontalSwipe
                        // turns false, so dragging holds for the rest of the gesture. With slop
                        // 10, dx 4 and dy 12 end the candidacy without ever dragging.
                        dragging = Math.abs(touchDownX - event.getRawX()) > touchSlop;
                        horizontalSwipe = !dragging && Math.abs(touchDownY - event.getRawY()) < touchSlop;
                    }
                    if(dragging)
                    {
                        // On the first dragging move, notify the listener, show the back view,
                        // stop the parent from stealing the gesture and hide the selection
                        // highlight.
                        if(!swipeStarted)
                        {
                            if(actionListener != null)
                                actionListener.onSwipeStarted(SwipeDownloadHolder.this);

                            setBackViewVisibility(View.VISIBLE);
                            swipeStarted = true;
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            ViewUtils.setVisibilityValue(selectedView, View.INVISIBLE);
                        }
                        // The tracker is obtained once per drag, so it holds every movement added
                        // since the drag started.
                        if(velocityTracker == null)
                            obtainVelocityTracker();
                        moveSwipe(event.getRawX() - touchDownX);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // Only clears samples; the gesture flags are reset by the next ACTION_DOWN.
                    if(velocityTracker != null)
                        velocityTracker.clear();
                    break;
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if(actionListener != null)
                actionListener.onActionSelected(SwipeDownloadHolder.this, itemView.equals(view) ? actionOne : actionTwo);
        }
    };

    private PoiListener downloadListener = new PoiListener()
    {
        private void resetProgressUi()
        {
            ViewUtils.setVisibilityValue(progressBar, View.GONE);
            hideRevealed();
            deleteEnabled = false;
        }

        // The delete button follows the back view's visibility only while deleteEnabled.
        private void updateIndicatorVisibility()
        {
            if(backView != null)
                ViewUtils.setVisibilityValue(deleteButton, deleteEnabled ? backView.getVisibility() : View.INVISIBLE);
        }

        @Override
        public void onLastStatusChanged(SendaItem send, GuideDownload dw, int queueCount)
        {
            // Returns early when offline and disconnected, or when there is no download task.
            if(showOfflineStateIfNeeded(dw))
                return;

            // A positive queue count uses the queue format filled with the count; zero or less
            // shows the preparing text.
            String queueText = queueCount > 0 ? String.format(Locale.ENGLISH, TextManager.getInstance().getText("download_status_queue"), queueCount) : TextManager.getInstance().getText("download_status_preparing");
            ViewUtils.setTextValue(progressText, queueText);
        }

        @Override
        public void onStatusChanged(SendaItem send, GuideDownload dw, int status)
        {
            if(showOfflineStateIfNeeded(dw))
            {
                // While offline text is shown, only status -1 still clears the progress UI.
                if(status == -1)
                    resetProgressUi();

                return;
            }

            // Cleared so statuses without a percent phrase do not reuse the previous one; delete
            // is re-enabled for each status unless a case turns it off.
            progressFormat = null;
            deleteEnabled = true;

            switch (status)
            {
                case -1:
                    resetProgressUi();
                    hasProgress = false;
                    return;
                case 0:
                case 1:
                case 2:
                    // Statuses 0 to 2 show the spinner and preparing text and return before the
                    // progress bar is touched.
                    applySwipeable(true);
                    ViewUtils.setVisibilityValue(progressBar, View.GONE);
                    ViewUtils.setVisibilityValue(loadingView, View.VISIBLE);
                    ViewUtils.setTextValue(progressText, TextManager.getInstance().getText("download_status_preparing"));
                    return;

                case 3:
                    ViewUtils.setVisibilityValue(loadingView, View.VISIBLE);
                    // isUpdating comes from the last onStateChanged and picks updating or
                    // downloading wording.
                    progressFormat = TextManager.getInstance().getText(isUpdating ? "download_status_updating" : "download_status_downloading");
                    break;
                case 4:
                    ViewUtils.setVisibilityValue(loadingView, View.VISIBLE);
                    progressFormat = TextManager.getInstance().getText(isUpdating ? "download_status_updating_extra" : "download_status_downloading_extra");
                    break;
                case 5:
                    ViewUtils.setVisibilityValue(loadingView, View.VISIBLE);
                    progressFormat = TextManager.getInstance().getText(isUpdating ? "download_status_updating_map" : "download_status_downloading_map");
                    break;

                case 6:
                    // Finishing hides the bar through deleteEnabled at the visibility step below,
                    // keeps the finishing text because progressFormat stays null, and clears
                    // hasProgress so the next phase sets a new max.
                    deleteEnabled = false;
                    ViewUtils.setTextValue(progressText, TextManager.getInstance().getText(isUpdating ? "finishing_status_updating_map" : "finishing_status_downloading_map"));
                    hasProgress = false;
                    break;

                default:
                    hasProgress = false;
                    return;
            }

            // Visible for statuses 3 to 5, hidden for 6.
            ViewUtils.setVisibilityValue(progressBar, deleteEnabled ? View.VISIBLE : View.GONE);

            updateIndicatorVisibility();
            applySwipeable(true);
            // Pushes the task's current progress at once instead of waiting for the next callback.
            onProgressChanged(send, dw, dw.getProgress(), dw.getTotalSize());
        }

        @Override
        public void onProgressChanged(SendaItem send, GuideDownload dw, int totalBytes, int totalBytes2)
        {
            if(progressFormat != null)
            {
                // Rounded percent: 250 of 1000 gives round(25000/1000) = 25.
                int percent = Math.round((totalBytes * 100.0f) / totalBytes2);
                ViewUtils.setTextValue(progressText, String.format(Locale.ENGLISH, progressFormat, percent));
            }

            if(progressBar != null && totalBytes2 > 0)
            {
                // The max is set once per phase, so later callbacks only move the position.
                if(hasProgress == false)
                {
                    progressBar.setMax(totalBytes2);
                    hasProgress = true;
                }
                progressBar.setProgress(totalBytes);
            }
        }

        // Drawable resource id of the status icon for the given state
        int iconResourceFor(int state, int previewType)
        {
            // States 0 and 2 share one icon; 1, states above 5 and negative states fall to the
            // default.
            switch (state)
            {
                case 0:
                case 2:
                    return 2131230905;
                case 3:
                    return 2131230906;
                case 4:
                    return 2131230907;
                case 5:
                    return 2131230901;
                default:
                    return 2131230900;
            }
        }

        @Override
        public void onStateChanged(SendaItem item, int state, int currentStep)
        {
            // Flags and actions are reset before the switch so nothing carries over from the
            // previous state.
            GuideDownload dw = item.getDownloadTask();
            boolean isOffline = false;
            swipeable = true;
            deleteEnabled = false;

            isUpdating = item.hasNewDataVersion();

            ViewUtils.setVisibilityValue(statusImage, View.VISIBLE);
            ViewUtils.setVisibilityValue(loadingView, View.GONE);
            actionOne = -1;
            actionTwo = -1;
            ViewUtils.setImageResourceId(statusImage, iconResourceFor(state, item.getPreviewType()));
            // States 0, 2 and 3 block swiping and give only a row action. States 4 and 5 allow
            // swiping with delete action 10. States 6 and 7 are offline with action 11. State 1
            // keeps the defaults.
            switch (state)
            {
                case 0:
                    swipeable = false;
                    actionOne = 0;
                    break;

                case 2:
                    swipeable = false;
                    actionOne = 1;
                    break;

                case 3:
                    swipeable = false;
                    actionOne = 2;
                    break;

                case 4:
                    actionTwo = 10;
                    actionOne = 3;
                    deleteEnabled = item.isRemovableVisible();
                    hideRevealed();
                    break;

                case 6:
                    isOffline = true;
                    actionTwo = 11;
                    deleteEnabled = true;
                    if(dw != null)
                        onLastStatusChanged(download, dw, dw.getLastStatus());
                    break;

                case 7:
                    isOffline = true;
                    actionTwo = 11;
                    break;

                case 5:
                    actionTwo = 10;
                    actionOne = 2;
                    deleteEnabled = item.isRemovableVisible();
                    break;

                case 8:
                    // No break: state 8 also gets state 9's spinner.
                    hideRevealed();
                case 9:
                    ViewUtils.setVisibilityValue(loadingView, View.VISIBLE);
                    break;
            }

            // The disabled overlay covers rows in states below 3.
            ViewUtils.setVisibilityValue(disabledView, state >= 3 ? View.GONE : View.VISIBLE);
            // Subscribes to connectivity while state 6 or 7 is shown and unsubscribes otherwise.
            setOffline(isOffline);

            // The progress area shows for states 6, 7 and 9.
            boolean showProgressView = isOffline || state == 9;

            ViewUtils.setVisibilityValue(progressContainer, showProgressView ? View.VISIBLE : View.GONE);
            ViewUtils.setVisibilityValue(progressBar, state == 7 ? View.VISIBLE : View.GONE);

            applySwipeable(swipeable);

            if(isOffline)
            {
                // State 7 with a task replays its current status so the bar and text match.
                // Otherwise only the offline or no-task check runs.
                if(dw != null && state == 7)
                {
                    onStatusChanged(item, dw, dw.getStatus());
                }
                else
                    showOfflineStateIfNeeded(dw);
            }

            updateIndicatorVisibility();

            // States 6 and above make the row non-clickable.
            swiping = state >= 6 ? false : true;

            updateClickableState();
        }
    };

    public SwipeDownloadHolder(View convertView)
    {
        super(convertView);

        // Created first because cancelSlideAnimation and setRevealed use slideAnimator unguarded.
        initSlideAnimator();
        convertView.setOnClickListener(clickListener);

        touchSlop = convertView.getContext().getResources().getDimension(R.dimen.view_padding_5);
        deleteMargin = - convertView.getContext().getResources().getDimension(R.dimen.view_padding_2);
        velocityTracker = null;
        swipeable = false;
        revealed = false;
        deleteEnabled = true;
        swiping = false;
        actionListener = null;
        hasProgress = false;

        titleText = convertView.findViewById(R.id.titleLabel);
        thumbImage = convertView.findViewById(R.id.thumbImage);
        frontView = convertView.findViewById(R.id.frontView);
        backView = convertView.findViewById(R.id.backView);
        disabledView = convertView.findViewById(R.id.disabledView);
        selectedView = convertView.findViewById(R.id.selectedView);
        deleteButton = convertView.findViewById(R.id.btnDelete);
        statusImage = convertView.findViewById(R.id.statusImage);
        progressContainer = convertView.findViewById(R.id.progressView);
        progressBar = convertView.findViewById(R.id.progressBar);
        loadingView = convertView.findViewById(R.id.loadingView);
        progressText = convertView.findViewById(R.id.titleProgress);
        indicatorIcon1 = null;
        indicatorIcon2 = null;
        indicatorIcon3 = null;
        indicatorText1 = null;
        indicatorText2 = null;
        indicatorText3 = null;
        swipeIcon = convertView.findViewById(R.id.icnSwipe);
        backViewWidth = convertView.getContext().getResources().getDimension(R.dimen.view_02_guide_back_view_width);
        actionOne = -1;
        actionTwo = -1;

        // The row starts with only the front view showing, whatever the layout declares.
        setBackViewVisibility(View.INVISIBLE);

        if(progressBar != null)
        {
            // The progress bar only displays progress and must not be dragged
            progressBar.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return true;
                }
            });
        }

        if(deleteButton != null)
            deleteButton.setOnClickListener(clickListener);

        if(thumbImage != null)
        {
            // When the item releases its level, the thumbnail is reloaded from whichever item is
            // bound at that moment.
            thumbObserver = new LevelListenerAdapter()
            {
                @Override
                public void onRelease(Object r, int level)
                {
                    if(download != null)
                    {
                        thumbImage.setImageDrawable(download.getThumbnail());
                    }
                }
            };
        }
    }

    public void setActionListener(DownloadActionListener listener)
    {
        actionListener = listener;
    }

    /**
     * Rebinding the same item does nothing, so its state is not redrawn. A different item, or
     * null, first detaches the old one.
     */
    public void bind(SendaItem item)
    {
        if(item != download)
        {
            unbind();

            download = item;

            if(download != null)
            {
                bindDownload(download);
                bindIndicators(item);
            }
        }
    }

    @Override
    public void unbind()
    {
        if(download != null)
        {
            download.removeListener(downloadListener);
            download.releaseLevels(2, thumbObserver);
            setOffline(false);
            download = null;
        }
    }

    /**
     * Moves the front view itself but, unlike animateReveal, does not call onRevealChanged.
     */
    public void setRevealedAnimated(boolean revealed, boolean animated)
    {
        setRevealed(revealed, animated, true);
    }

    private void cancelSlideAnimation()
    {
        if(slideAnimator.isRunning())
            slideAnimator.cancel();
    }

    // Shows the offline message when needed; returns true if no live progress can be shown
    private boolean showOfflineStateIfNeeded(GuideDownload desc)
    {
        if(offline && connected == false)
        {
            ViewUtils.setTextValue(progressText, TextManager.getInstance().getText("download_offline"));
            ViewUtils.setVisibilityValue(progressBar, View.GONE);
            ViewUtils.setVisibilityValue(loadingView, View.GONE);
            return true;
        }

        // A missing task counts as nothing to show, so callers return early.
        return desc != null ? false : true;
    }

    private void initSlideAnimator()
    {
        slideAnimator = new ValueAnimator();
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                // The value runs between the x values given to setFloatValues, so the button is
                // moved along with the front view.
                float position = (float) animation.getAnimatedValue();

                frontView.setX(position);
                ViewUtils.setXPosition(deleteButton, frontView.getWidth() + position + deleteMargin);
            }
        });
    }

    private void obtainVelocityTracker()
    {
        // Recycles any existing tracker before obtaining a new one, so no tracker is leaked.
        if(velocityTracker != null)
            velocityTracker.recycle();

        velocityTracker = VelocityTracker.obtain();
    }

    private void releaseVelocityTracker()
    {
        if(velocityTracker != null)
        {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void applySwipeable(boolean enabled)
    {
        swipeable = enabled;
        // With null the row ignores drags entirely and only clicks remain.
        itemView.setOnTouchListener(enabled ? swipeTouchListener : null);
        updateSwipeIconVisibility();
    }

    private void updateSwipeIconVisibility()
    {
        // The hint icon shows only on a swipeable row whose back view is not yet visible.
        ViewUtils.setVisibilityValue(swipeIcon, (swipeable && backView.getVisibility() != View.VISIBLE) ? View.VISIBLE : View.GONE);
    }

    private void setOffline(boolean isOffline)
    {
        // Acts only on a change, so repeated calls never add the listener twice.
        if(isOffline != offline)
        {
            offline = isOffline;

            if(offline)
            {
                ProjectManager.getInstance().addListener(sessionListener);
                connected = ProjectManager.getInstance().isConnected();
            }
            else
                ProjectManager.getInstance().removeListener(sessionListener);
        }
    }

    private void setRevealed(boolean isRevealed, boolean animated, boolean withDelay)
    {
        // With withDelay false, only the flag and clickability change and the caller moves the
        // view. With withDelay true, the view slides over 100 ms or jumps straight to place.
        revealed = isRevealed;

        updateClickableState();
        if(withDelay)
        {
            if(animated)
            {
                cancelSlideAnimation();
                slideAnimator.setFloatValues(frontView.getX(),  (revealed ? -backViewWidth : 0));
                slideAnimator.setDuration(100).start();
            }
            else
                if(revealed)
                    frontView.setX(-backViewWidth);
                else
                    frontView.setX(0);
        }
    }

    private void setBackViewVisibility(int visibility)
    {
        ViewUtils.setVisibilityValue(backView, visibility);
        // The delete button mirrors the back view's visibility only while deleteEnabled.
        ViewUtils.setVisibilityValue(deleteButton, deleteEnabled ? visibility : View.INVISIBLE);

        updateSwipeIconVisibility();

        if(visibility == View.VISIBLE)
        {
            // Realigns the button with the front view's current x, which may have moved while the
            // back view was hidden.
            ViewUtils.setXPosition(deleteButton, frontView.getWidth() + frontView.getX() + deleteMargin);
        }
    }

    private void hideRevealed()
    {
        // Already hidden rows are left alone, so no onRevealChanged is sent for them.
        if(revealed)
            animateReveal(false);
    }

    private void updateClickableState()
    {
        // While revealed, the selection view keeps whatever the swipe set; otherwise it follows
        // clickability and any press state is cleared.
        itemView.setClickable(swiping && revealed == false);
        if(revealed == false)
        {
            ViewUtils.setVisibilityValue(selectedView, itemView.isClickable() ? View.VISIBLE : View.GONE);
            itemView.setPressed(false);
        }
    }

    private void bindIndicator(ImageView icon, TextView label, int value)
    {
        // Zero or negative counts disable the icon and hide the label.
        ViewUtils.setEnabledState(icon, value > 0);
        ViewUtils.setVisibilityValue(label, value <= 0 ? View.GONE : View.VISIBLE);

        if(value > 0)
            ViewUtils.setTextValue(label, String.valueOf(value));
    }

    private void bindDownload(SendaItem item)
    {
        // Cleared so the first progress callback sets the new max. The listener is attached before
        // the state is drawn, so the row renders at once.
        hasProgress = false;
        download.addListener(downloadListener);
        downloadListener.onStateChanged(download, download.getState(), 0);
        ViewUtils.setTextValue(titleText, item.getText());
        attachThumbObserver();
    }

    private void animateReveal(boolean revealed)
    {
        // The flag is updated first so clickability reflects the target. The slide then starts
        // from the current x, which may be mid-drag.
        setRevealed(revealed, false, false);

        slideAnimator.setFloatValues(frontView.getX(), (revealed ? -backViewWidth : 0));
        slideAnimator.setDuration(100).start();

        if(actionListener != null)
            actionListener.onRevealChanged(SwipeDownloadHolder.this, revealed);
    }

    private void attachThumbObserver()
    {
        // Retains level 2 for thumbObserver; unbind releases the same level.
        download.retainLevels(2, thumbObserver);
    }

    private void bindIndicators(SendaItem item)
    {
        // Each count goes to its own icon and label pair.
        bindIndicator(indicatorIcon1, indicatorText1, item.getPoisCount());
        bindIndicator(indicatorIcon3, indicatorText3, item.getAudioCount());
        bindIndicator(indicatorIcon2, indicatorText2, item.getPanoCount());
    }
}
