/*
 * Shows one adapter item at a time in a horizontally swiping gallery with an optional timed slide
 * show, using three slots (previous, current, next) whose views are bound from the adapter and
 * recycled by view type. A single float offset, measured in item widths, drives everything: touch
 * drags and a ValueAnimator set it, onLayout places the current view at that offset and the
 * revealed neighbour at half speed, and the listener receives its negation. When an animation ends
 * more than halfway to a neighbour, the slots rotate, the newly exposed neighbour is rebound, and
 * the next slide-show step is posted on the main-thread handler. The data set observer rebinds all
 * three slots whenever the adapter reports a change, and an optional touch listener forwards
 * vertical drags to an enclosing ScrollView.
 */
package com.meldetec.library.extensions.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Stack;

import app.params.GalleryResourceIds;

import ui.adapter.ViewAdapterBase;
import ui.adapter.ChangeListener;

/**
 * Extends AdapterView but keeps its own adapter reference and slot bookkeeping; no selection is
 * tracked, so getSelectedView returns null and setSelection does nothing.
 */
public class JGGalleryView extends AdapterView<ViewAdapterBase> {

    // Touch tracking states
    private static final int NO_TOUCH = 0;
    /**
     * STARTING_TOUCH lasts from the down event until horizontal travel passes touchSlop; FLING
     * then makes this view intercept the gesture and drag the offset.
     */
    private static final int STARTING_TOUCH = 1;
    private static final int FLING = 2;
    private static final int DIRECT_SCROLL = 3;

    /**
     * Smallest projected offset, in item widths, that settleSlide needs before it moves to a
     * neighbour; at 0.1 a release must project past a tenth of the width.
     */
    private static final float DEFAULT_CHANGE_THRESHOLD = 0.1f;
    private static final boolean DEFAULT_CANCEL_SLIDE_SHOW_ON_TOUCH = true;
    /**
     * Milliseconds; the XML attribute is given in seconds and scaled by 1000 in init.
     */
    private static final long DEFAULT_SLIDE_SHOW_SPEED = 5000L;
    private static final boolean DEFAULT_AUTO_START_SLIDE_SHOW = true;

    /**
     * Shared by every instance; each child added in layout fills this view.
     */
    private static ViewGroup.LayoutParams matchParentParams =
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * When true, normalizePosition wraps past either end instead of returning INVALID_POSITION, so
     * the first and last items become each other's neighbours.
     */
    private boolean circular;
    /**
     * slideShowOn marks an active slide show and slideShowSuspended pauses it; a step is posted
     * only when the first is set and the second is clear.
     */
    private boolean slideShowOn;
    private float changeThreshold;

    /**
     * The slot objects swap roles in shiftSlots instead of views being moved between them; a
     * neighbour with a negative position means there is nothing that way, and any offset toward it
     * is clamped to 0.
     */
    private Slot previousSlot;
    private Slot currentSlot;
    private Slot nextSlot;

    /**
     * Left edge in the parent's coordinates, captured in onMeasure and subtracted in onLayout.
     */
    private int parentLeft;
    /**
     * Set from onSizeChanged; starting at 1 keeps offset divisions before the first size change
     * from dividing by zero.
     */
    private int itemHeight;
    private int itemWidth;
    /**
     * Used as a 0/1 flag so onTouchStart and onTouchEnd act once per gesture, since both
     * onInterceptTouchEvent and onTouchEvent call them.
     */
    private int touchCount;
    private int touchState;
    /**
     * Displacement in item widths: 0 shows the current item in place, positive reveals the
     * previous item and -1 shows the next one fully.
     */
    private float offset;
    /**
     * Horizontal velocity in pixels per second from the latest FLING move, projected onto the
     * offset at release.
     */
    private float flingVelocity;
    /**
     * Pixel distance, 10 dp, before a touch counts as a drag; the ScrollView forwarder uses it
     * vertically too.
     */
    private float touchSlop;

    /**
     * Raw screen coordinates of the down event, compared with later raw positions.
     */
    private float downX;
    private float downY;

    /**
     * Set when the size changes so onLayout lays out again children that are already attached;
     * otherwise those only get setX.
     */
    private boolean needsLayout;
    private boolean slideShowSuspended;

    /**
     * One animator serves every offset transition; its listeners clamp at missing neighbours,
     * rotate slots and reschedule the slide show.
     */
    private ValueAnimator animator;
    private VelocityTracker velocityTracker;

    /**
     * Listener given to setOnTouchListener; onTouchStart also hands it the down event.
     */
    private View.OnTouchListener userTouchListener;
    /**
     * Receives every event seen by onInterceptTouchEvent so vertical drags can scroll the
     * enclosing ScrollView.
     */
    private ScrollViewTouchListener parentScrollListener;

    private boolean autoStartSlideShow;
    private boolean cancelSlideShowOnTouch;
    /**
     * Set when moveToPosition binds a non-adjacent target into nextSlot; shiftSlots then swaps
     * current and next and rebinds both neighbours instead of a plain rotation, and a cancelled
     * animation clears it.
     */
    private boolean swapPending;

    private ViewAdapterBase adapter;
    /**
     * Pairs suspendViews with refreshViews; each acts only when the flag is in the opposite state.
     */
    private boolean paused;
    /**
     * One Stack of spare views per adapter view type, indexed by the type number and sized by
     * ensureViewTypes.
     */
    private ArrayList recycledViews;
    private ChangeListener galleryListener;
    /**
     * Created in setAdapter; while its invalidated flag is set, position lookups fail and onLayout
     * does nothing until the next onChanged.
     */
    private AdapterDataObserver dataSetObserver;
    private Handler handler;
    private long slideShowInterval;

    /**
     * Posted by scheduleSlideShow; each step slides to the next item over 900 ms and that
     * animation's end posts the following step, so the show loops until there is no next slot or
     * it is stopped or paused.
     */
    private final Runnable slideShowRunnable = new Runnable() {
        @Override
        public void run() {
            slideToNextAfter(900);
        }
    };

    // Returns -1 if the position is not valid or not enabled
    private int resolvePosition(int position) {
        // Out-of-range positions wrap or fail through normalizePosition before the enabled check;
        // with circular on and 5 items, 5 becomes 0 and -1 becomes 4.
        if (dataSetObserver.invalidated || adapter == null)
            return -1;
        position = normalizePosition(position);
        if (!adapter.areAllItemsEnabled() && !adapter.isEnabled(position))
            return -1;
        return position;
    }

    /**
     * Defaults are set first so the XML attributes can override them; attributes are skipped in
     * the layout editor.
     */
    private void init(Context context, AttributeSet attrs) {
        handler = new Handler(context.getMainLooper());
        needsLayout = false;
        touchCount = 0;
        userTouchListener = null;
        offset = 0;
        itemHeight = itemWidth = 1;
        recycledViews = null;
        previousSlot = new Slot();
        nextSlot = new Slot();
        currentSlot = new Slot();
        swapPending = false;
        touchState = NO_TOUCH;
        slideShowOn = false;
        paused = false;
        circular = false;
        changeThreshold = DEFAULT_CHANGE_THRESHOLD;
        cancelSlideShowOnTouch = DEFAULT_CANCEL_SLIDE_SHOW_ON_TOUCH;
        slideShowInterval = DEFAULT_SLIDE_SHOW_SPEED;
        autoStartSlideShow = DEFAULT_AUTO_START_SLIDE_SHOW;

        // Converts 10 dp to pixels, e.g. 30 px at density 3.
        touchSlop = context.getResources().getDisplayMetrics().density * 10.0f;
        initAnimator();

        if (!isInEditMode() && attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    GalleryResourceIds.galleryAttr);
            final int N = a.getIndexCount();
            for (int i = 0; i < N; ++i) {
                int index = a.getIndex(i);
                // Only attributes present in the XML are visited; slideShowInterval arrives in
                // seconds, so 2.5 becomes 2500 ms.
                if (index == GalleryResourceIds.galleryAttr_circular)
                    circular = a.getBoolean(index, circular);
                else if (index == GalleryResourceIds.galleryAttr_changeThreshold)
                    changeThreshold = a.getFloat(index, changeThreshold);
                else if (index == GalleryResourceIds.galleryAttr_cancelSlideShowOnTouch)
                    cancelSlideShowOnTouch = a.getBoolean(index, cancelSlideShowOnTouch);
                else if (index == GalleryResourceIds.galleryAttr_slideShowInterval)
                    slideShowInterval = (long) (a.getFloat(index, slideShowInterval) * 1000.0f);
                else if (index == GalleryResourceIds.galleryAttr_autoStartSlideShow)
                    autoStartSlideShow = a.getBoolean(index, autoStartSlideShow);
            }
            a.recycle();
        }

        // A zero or negative interval turns auto start off, so setAdapter will not call
        // initializeContent.
        if (slideShowInterval < 0.01)
            autoStartSlideShow = false;
    }

    private void initAnimator() {
        animator = new ValueAnimator();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Clamp: if the animation heads toward a missing neighbour, e.g. value 0.3 with no
                // previous item, the offset snaps to 0 and the animation stops.
                offset = (Float) animation.getAnimatedValue();
                if (previousSlot.position < 0 && offset > 0 || nextSlot.position < 0 && offset < 0) {
                    offset = 0;
                    cancelAnimation();
                }
                // onLayout positions the views from offset, so each frame notifies the listener
                // and requests layout.
                dispatchOffset(offset);
                requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled swap must not be applied by a later shiftSlots.
                swapPending = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // ValueAnimator also calls this after cancel, so slots rotate only when the offset
                // is beyond half a width: ending at -1 moves forward, at 1 back, while 0 or -0.3
                // keeps them; the reschedule here keeps a slide show looping.
                if (offset < -0.5)
                    shiftSlots(true);
                else if (offset > 0.5)
                    shiftSlots(false);
                scheduleSlideShow();
            }
        });
    }

    /**
     * Resizes the per-type stacks to the adapter's view type count, adding empty stacks or
     * dropping the highest-numbered ones; stacks for types that remain keep their views.
     */
    private void ensureViewTypes() {
        int newSize = adapter.getViewTypeCount();
        int oldSize;
        if (recycledViews == null) {
            recycledViews = new ArrayList(newSize);
            oldSize = 0;
        } else {
            oldSize = recycledViews.size();
            recycledViews.ensureCapacity(adapter.getViewTypeCount());
        }
        if (oldSize < newSize)
            for (int i = oldSize; i < newSize; ++i)
                recycledViews.add(new Stack<View>());
        else if (oldSize > newSize)
            for (int i = oldSize - 1; i >= newSize; --i)
                recycledViews.remove(i);
    }

    private void measureSlot(Slot slot, int widthMeasureSpec, int heightMeasureSpec) {
        if (slot.view != null)
            slot.view.measure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Does nothing without a next slot; pending steps are removed because the animation's end
     * posts a new one, and starting from the current offset lets a half-dragged view finish the
     * remaining distance.
     */
    private void slideToNextAfter(long duration) {
        if (hasNextSlot()) {
            removeSlideShowCallbacks();
            cancelAnimation();
            animator.setFloatValues(offset, -1);
            animator.setDuration(duration).start();
        }
    }

    /**
     * The previous item is reached by a backward slide and the next by a forward one; any other
     * position is first bound into nextSlot with swapPending, so the same forward slide lands on
     * it. A valid move stops the slide show.
     */
    private void moveToPosition(int position, long duration, boolean animate) {
        if (position == INVALID_POSITION)
            return;
        int newPosition = resolvePosition(position);
        if (newPosition == INVALID_POSITION)
            return;
        cancelAnimation();
        stopSlideShow();
        if (newPosition != currentSlot.position) {
            if (newPosition == previousSlot.position) {
                if (animate)
                    slideToPreviousAfter(duration);
                else
                    shiftSlots(false);
            } else {
                // E.g. current 2, next 3, target 7: 7 is bound into nextSlot, and after the swap
                // shiftSlots rebinds 6 and 8 as neighbours.
                if (newPosition != nextSlot.position) {
                    swapPending = true;
                    bindSlot(nextSlot, newPosition);
                }
                if (animate)
                    slideToNextAfter(duration);
                else
                    shiftSlots(true);
            }
        } else {
            // Target is already current: bring the offset back to 0, animated or at once.
            if (animate) {
                animator.setFloatValues(offset, 0);
                animator.setDuration(duration).start();
            } else {
                offset = 0;
                dispatchOffset(offset);
                requestLayout();
            }
        }
    }

    /**
     * Skips null views and views without a parent, so it can be called for any slot view.
     */
    private void removeViewSafely(View child) {
        if (child != null && child.getParent() != null)
            removeViewInLayout(child);
    }

    /**
     * Hands the view and its type to adapter.bindView and resets the slot to the empty type -1;
     * the slot's position is left unchanged.
     */
    private void recycleSlot(Slot slot) {
        if (slot.view != null) {
            adapter.bindView(slot.view, slot.viewType);
            slot.view = null;
            slot.item = null;
            slot.viewType = -1;
        }
    }

    /**
     * Replaces any pending step with one a full interval away, so repeated calls never stack
     * steps.
     */
    private void scheduleSlideShow() {
        if (isSlideShowRunning()) {
            removeSlideShowCallbacks();
            handler.postDelayed(slideShowRunnable, slideShowInterval);
        }
    }

    private void notifyCurrentSlot() {
        if (galleryListener != null && currentSlot != null) {
            galleryListener.onItemChanged(currentSlot.position, currentSlot.item);
        }
    }

    /**
     * Reports 0 when no slide show is on, 1 when on but suspended, 2 when running.
     */
    private void notifyListenerState() {
        if (galleryListener != null)
            galleryListener.onIndexChanged(slideShowOn ? (slideShowSuspended ? 1 : 2) : 0);
    }

    /**
     * A negative position gives view type -1, which empties the slot. On a type change the old
     * view goes to adapter.bindView and onto its type's stack, and the top of the new type's
     * stack, or null, is offered to getView; with the same type the slot's own view is reused.
     * E.g. type 0 to 1: the view is pushed on stack 0 and stack 1's top is offered.
     */
    private void bindSlot(Slot slot, int position) {
        int viewType = position < 0 ? -1 : adapter.getItemViewType(position);
        if (viewType != slot.viewType) {
            if (slot.viewType != -1) {
                if (adapter != null) {
                    adapter.bindView(slot.view, slot.viewType);
                    ((Stack) recycledViews.get(slot.viewType)).push(slot.view);
                }
                slot.view = null;
                slot.item = null;
            }
            if (viewType != -1) {
                Stack<View> viewStack = (Stack<View>) recycledViews.get(viewType);
                View recycledView = viewStack.isEmpty() ? null : viewStack.pop();
                slot.view = adapter.getView(position, recycledView, JGGalleryView.this);
                slot.item = adapter.getItem(position);
            }
            slot.viewType = viewType;
        } else if (viewType != -1) {
            slot.view = adapter.getView(position, slot.view, JGGalleryView.this);
            slot.item = adapter.getItem(position);
        }
        // Stored even when negative so hasNextSlot and hasPreviousSlot see an empty side.
        slot.position = position;
    }

    /**
     * Rotates slot objects instead of rebinding all three: forward, 3/4/5 becomes 4/5/6, with the
     * slot that held 3 rebound to 6; backward mirrors this.
     */
    private void shiftSlots(boolean next) {
        int newPosition;
        Slot tmp;

        // The target sits in nextSlot after a jump, so current and next swap and both neighbours
        // are looked up from the new current.
        if (swapPending) {
            tmp = currentSlot;
            currentSlot = nextSlot;
            nextSlot = tmp;
            int prevPosition = findEnabledPosition(currentSlot.position, false);
            bindSlot(previousSlot, prevPosition);
            newPosition = findEnabledPosition(currentSlot.position, true);
            bindSlot(nextSlot, newPosition);
            swapPending = false;
        } else {
            if (next) {
                tmp = previousSlot;
                previousSlot = currentSlot;
                currentSlot = nextSlot;
                nextSlot = tmp;
                newPosition = findEnabledPosition(currentSlot.position, true);
            } else {
                tmp = nextSlot;
                nextSlot = currentSlot;
                currentSlot = previousSlot;
                previousSlot = tmp;
                newPosition = findEnabledPosition(currentSlot.position, false);
            }
            bindSlot(tmp, newPosition);
        }

        // After rotation every view belongs at its resting place, so the offset returns to 0 and
        // the listener hears about the new current item.
        offset = 0;
        dispatchOffset(offset);
        requestLayout();
        notifyCurrentSlot();
    }

    /**
     * Sends the negated offset, so positive means progress toward the next item, together with all
     * three slot items.
     */
    private void dispatchOffset(float offset) {
        if (galleryListener != null) {
            galleryListener.onEvent(-offset, previousSlot.item, currentSlot.item, nextSlot.item);
        }
    }

    /**
     * Only horizontal travel from the down point counts; vertical movement never switches to FLING
     * here.
     */
    private void checkTouchSlop(MotionEvent ev) {
        if (Math.abs(downX - ev.getRawX()) > touchSlop)
            touchState = FLING;
    }

    private boolean isSlideShowRunning() {
        return slideShowOn && !slideShowSuspended;
    }

    /**
     * A newly attached neighbour goes to index 0 so it stays behind the current view; an attached
     * child is laid out again only after a size change, because movement uses setX.
     */
    private void layoutChild(View child, int left, int top) {
        if (child != null) {
            if (child.getParent() == null) {
                addViewInLayout(child, 0, matchParentParams, true);
            } else if (!needsLayout) {
                return;
            }
            child.layout(left, top, left + itemWidth, top + itemHeight);
        }
    }

    /**
     * Handles one step past either end: when circular, -1 wraps to count-1 and count wraps to 0;
     * otherwise both give INVALID_POSITION.
     */
    private int normalizePosition(int position) {
        if (position < 0) {
            return circular ? adapter.getCount() - 1 : INVALID_POSITION;
        }
        if (position >= adapter.getCount())
            return circular ? 0 : INVALID_POSITION;
        return position;
    }

    private void cancelAnimation() {
        if (animator.isRunning())
            animator.cancel();
    }

    private void removeSlideShowCallbacks() {
        handler.removeCallbacks(slideShowRunnable);
    }

    /**
     * Resumes a paused slide show; if the touch stopped it instead, slideShowOn is false and
     * nothing is posted. A started touch always obtained a tracker, so it is recycled here.
     */
    private void onTouchEnd() {
        if (touchCount < 1)
            return;
        resumeSlideShow();
        touchCount = 0;
        if (touchState != NO_TOUCH) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        touchState = NO_TOUCH;
    }

    /**
     * A running animation is cancelled so the finger takes over from the current offset.
     */
    private void onTouchStart(MotionEvent ev) {
        if (touchCount > 0)
            return;
        ++touchCount;
        cancelAnimation();
        // With cancelSlideShowOnTouch set, a touch stops the slide show for good by clearing
        // slideShowOn. Otherwise it only pauses it, and it resumes on touch end.
        if (cancelSlideShowOnTouch && slideShowOn)
            stopSlideShow();
        else
            pauseSlideShow();
        downX = ev.getRawX();
        downY = ev.getRawY();
        // A tracker is obtained or cleared only at the start of a fresh gesture.
        if (touchState == NO_TOUCH) {
            flingVelocity = 0;
            if (velocityTracker == null)
                velocityTracker = VelocityTracker.obtain();
            else
                velocityTracker.clear();
            velocityTracker.addMovement(ev);
        }
        if (userTouchListener != null)
            userTouchListener.onTouch(this, ev);
        touchState = STARTING_TOUCH;
    }

    /**
     * Picks the target from the projected offset v: within changeThreshold it returns to 0,
     * positive goes to 1 (previous), negative to -1 (next), and toward a missing neighbour v is
     * forced to 0. E.g. threshold 0.1 and v -0.35 give -1. Duration is 300 ms whatever the
     * distance.
     */
    private void settleSlide(float v) {
        if (previousSlot.position < 0 && v > 0 || nextSlot.position < 0 && v < 0)
            v = 0; // Force stay here
        if (Math.abs(v) <= changeThreshold)
            animator.setFloatValues(offset, 0);
        else if (v > 0)
            animator.setFloatValues(offset, 1);
        else
            animator.setFloatValues(offset, -1);
        animator.setDuration(300).start();
    }

    /**
     * Empties each stack but keeps one per view type.
     */
    private void clearRecycledViews() {
        if (recycledViews != null)
            for (Stack stack : (ArrayList<Stack>) recycledViews)
                stack.clear();
    }

    /**
     * Steps one position at a time until an enabled item is found or a non-circular end returns a
     * negative value; e.g. items 0 to 4 with 3 disabled, forward from 2 gives 4. Starting at
     * INVALID_POSITION forward gives the first enabled item.
     */
    private int findEnabledPosition(int startingPosition, boolean forward) {
        if (dataSetObserver.invalidated || adapter == null)
            return INVALID_POSITION;
        if (adapter.areAllItemsEnabled())
            return normalizePosition(forward ? startingPosition + 1 : startingPosition - 1);

        while (true) {
            startingPosition = normalizePosition(forward ? startingPosition + 1 : startingPosition - 1);
            if (startingPosition < 0 || adapter.isEnabled(startingPosition))
                return startingPosition;
        }
    }

    public boolean isSlideShowOn() {
        return slideShowOn;
    }

    /**
     * Same as the slide-show step but over 400 ms.
     */
    public void slideToNext() {
        slideToNextAfter(400);
    }

    public void slideToPrevious() {
        slideToPreviousAfter(400);
    }

    /**
     * Animates the offset to 1, which onAnimationEnd turns into a backward rotation.
     */
    public void slideToPreviousAfter(long duration) {
        if (hasPreviousSlot()) {
            cancelAnimation();
            removeSlideShowCallbacks();
            animator.setFloatValues(offset, 1);
            animator.setDuration(duration).start();
        }
    }

    /**
     * Jumps take 900 ms when animated.
     */
    public void animateToPosition(int position, boolean animate) {
        moveToPosition(position, 900, animate);
    }

    /**
     * slideShowOn is kept, so resumeSlideShow can restart the show.
     */
    public void pauseSlideShow() {
        slideShowSuspended = true;
        removeSlideShowCallbacks();
    }

    /**
     * Counterpart of suspendViews: resumes the slide show, lets the adapter refresh, and fetches
     * the neighbour views again at their positions, offering their current views for reuse.
     */
    public void refreshViews() {
        if (!paused)
            return;
        resumeSlideShow();
        if (adapter != null) {
            adapter.refresh();
            if (nextSlot.view != null)
                nextSlot.view = adapter.getView(nextSlot.position, nextSlot.view, JGGalleryView.this);
            if (previousSlot.view != null)
                previousSlot.view = adapter.getView(previousSlot.position, previousSlot.view, JGGalleryView.this);
        }
        paused = false;
    }

    public void resumeSlideShow() {
        slideShowSuspended = false;
        scheduleSlideShow();
    }

    /**
     * Stops motion and slide-show steps, snaps the offset to 0 and hands both neighbour views to
     * adapter.bindView, while the current view stays as it is.
     */
    public void suspendViews() {
        if (paused)
            return;
        cancelAnimation();
        pauseSlideShow();
        if (adapter != null) {
            offset = 0;
            dispatchOffset(offset);
            requestLayout();
            if (nextSlot.view != null)
                adapter.bindView(nextSlot.view, nextSlot.viewType);
            if (previousSlot.view != null)
                adapter.bindView(previousSlot.view, previousSlot.viewType);
            adapter.getRowCount();
        }
        paused = true;
    }

    public void initializeContent() {
        // Runs once per empty period. slideShowOn stays false until an adapter with items is present.
        if (!slideShowOn) {
            slideShowOn = adapter != null && adapter.getCount() > 0;
            // Clears any suspension and posts the first step one interval away when slideShowOn
            // became true.
            resumeSlideShow();
            notifyListenerState();
        }
    }

    /**
     * The listener hears only a real change; the pending step is removed either way, and the show
     * is left suspended.
     */
    public void stopSlideShow() {
        if (slideShowOn) {
            slideShowOn = false;
            notifyListenerState();
        }
        pauseSlideShow();
    }

    public ChangeListener getGalleryListener() {
        return galleryListener;
    }

    public boolean hasNextSlot() {
        return nextSlot.position >= 0;
    }

    public void setGalleryListener(ChangeListener listener) {
        galleryListener = listener;
    }

    public boolean hasPreviousSlot() {
        return previousSlot.position >= 0;
    }

    @Override
    public void setSelection(int position) {
        // Not supported
    }

    @Override
    public ViewAdapterBase getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ViewAdapterBase adapter) {
        // Children are detached first; the old adapter's slot views are handed back and the stacks
        // emptied before it is unregistered, so no view carries over to the new adapter.
        removeAllViewsInLayout();

        if (this.adapter != null && dataSetObserver != null) {
            recycleSlot(nextSlot);
            recycleSlot(previousSlot);
            recycleSlot(currentSlot);
            offset = 0;
            clearRecycledViews();
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }

        this.adapter = adapter;

        if (adapter == null) {
            if (recycledViews != null)
                recycledViews.clear();
            requestLayout();
        } else {
            // Stacks must exist before onChanged because bindSlot indexes them by view type.
            ensureViewTypes();
            dataSetObserver = new AdapterDataObserver();
            this.adapter.registerDataSetObserver(dataSetObserver);
            // Calling onChanged directly binds the first enabled item and its neighbours right
            // away.
            dataSetObserver.onChanged();
            if (autoStartSlideShow)
                initializeContent();
        }

    }

    public JGGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public float getChangeThreshold() {
        return changeThreshold;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Sees every gesture before the children: down starts tracking, a move past the slop
        // returns true so onTouchEvent gets the rest of the drag, and otherwise false keeps taps
        // with the children.
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                onTouchStart(ev);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (touchState == STARTING_TOUCH) {
                    cancelAnimation();
                    checkTouchSlop(ev);
                }
                if (touchState == FLING)
                    return true;
                if (touchState == DIRECT_SCROLL)
                    return false;
                velocityTracker.addMovement(ev);
                break;
            }
            case MotionEvent.ACTION_UP:
                onTouchEnd();
                // An up here can still find an offset left by an animation cut short at the down
                // event; if it amounts to at least half a pixel it is settled from the offset
                // alone, without velocity.
                if (touchCount == 0 && Math.round(offset * itemWidth) != 0)
                    settleSlide(offset);
                break;
        }

        // Forwards every event, including those this method takes over.
        if (parentScrollListener != null)
            parentScrollListener.handleTouch(this, ev);

        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Nothing is laid out without an adapter or while the data is invalidated.
        if (adapter == null)
            return;
        if (dataSetObserver.invalidated)
            return;

        // Pixel shift of the current view; e.g. width 1000 and offset 0.4 give 400.
        float movement = offset * itemWidth;
        // Child coordinates are relative to this view, so the parent-space left captured in
        // onMeasure is subtracted and the top is 0.
        left -= parentLeft;
        if (currentSlot.view != null) {
            if (currentSlot.view.getParent() == null) {
                currentSlot.view.layout(left, 0,
                        left + itemWidth, itemHeight);
                // Added at the end so the current view draws over the neighbour added at index 0.
                addViewInLayout(currentSlot.view, getChildCount() - 1, matchParentParams, false);
            } else if (needsLayout) {
                currentSlot.view.layout(left, 0,
                        left + itemWidth, itemHeight);
            }

            // setX moves the view without another layout pass.
            currentSlot.view.setX(left + movement);
        }

        // With width 1000: offset 0.4 puts the previous view at left-300, half the current view's
        // speed, and offset -0.4 puts the next view at left+300; at -1 it reaches left. The
        // neighbour on the hidden side is detached.
        if (movement > 0) {
            removeViewSafely(nextSlot.view);
            layoutChild(previousSlot.view, left, 0);
            if (previousSlot.view != null)
                previousSlot.view.setX(left + (movement - itemWidth) * 0.5f);
        } else if (movement < 0) {
            removeViewSafely(previousSlot.view);
            layoutChild(nextSlot.view, left, 0);
            if (nextSlot.view != null)
                nextSlot.view.setX(left + (itemWidth + movement) * 0.5f);
        } else {
            removeViewSafely(previousSlot.view);
            removeViewSafely(nextSlot.view);
        }

        needsLayout = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children get this view's own specs, so each matches its size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Get parent position to offset movement
        parentLeft = getLeft();

        // Specs for children
        measureSlot(currentSlot, widthMeasureSpec, heightMeasureSpec);
        measureSlot(nextSlot, widthMeasureSpec, heightMeasureSpec);
        measureSlot(previousSlot, widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Triggers a fresh layout of attached children in onLayout.
        itemWidth = w;
        itemHeight = h;
        needsLayout = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the slide-show step removed on detach.
        scheduleSlideShow();
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelAnimation();
        removeSlideShowCallbacks();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no children or during an animation, returning false leaves the event unconsumed.
        if (getChildCount() == 0 || animator.isRunning())
            return false;
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                if (touchState == STARTING_TOUCH) {
                    cancelAnimation();
                    checkTouchSlop(ev);
                }

                if (touchState == FLING) {
                    // E.g. downX 500, raw x 200, width 1000 give offset -0.3, toward the next
                    // item.
                    offset = (ev.getRawX() - downX) / itemWidth;
                    if (previousSlot.position < 0 && offset > 0 || nextSlot.position < 0 && offset < 0)
                        // Force stay here
                        offset = 0;
                    dispatchOffset(offset);
                    velocityTracker.addMovement(ev);
                    // Units of 1000 give pixels per second.
                    velocityTracker.computeCurrentVelocity(1000);
                    flingVelocity = velocityTracker.getXVelocity();
                    requestLayout();
                }
                break;

            case MotionEvent.ACTION_UP: {
                onTouchEnd();
                if (touchState == NO_TOUCH) {
                    cancelAnimation();
                    // Projects 0.2 s of motion; e.g. width 1000, offset -0.05 and velocity -1500
                    // give v -0.35.
                    float v = offset + 0.2f * flingVelocity / itemWidth;
                    settleSlide(v);
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                // A cancelled gesture snaps back to 0 without settling toward a neighbour.
                onTouchEnd();
                offset = 0;
                dispatchOffset(offset);
            }
        }
        return true;
    }

    public void setCancelSlideShowOnTouch(boolean cancel) {
        cancelSlideShowOnTouch = cancel;
    }

    public void setChangeThreshold(float threshold) {
        changeThreshold = threshold;
    }

    public void setCircular(boolean circular) {
        this.circular = circular;
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        super.setOnTouchListener(listener);
        userTouchListener = listener;
    }

    /**
     * Goes through setOnTouchListener, so the forwarder also becomes userTouchListener; null
     * removes both.
     */
    public void setParentScroll(ScrollView scrollView) {
        if (scrollView != null)
            parentScrollListener = new ScrollViewTouchListener(scrollView);
        else
            parentScrollListener = null;
        setOnTouchListener(parentScrollListener);
    }

    /**
     * Lets a vertical drag started on the gallery scroll the enclosing ScrollView by hand while
     * the parent is asked not to intercept.
     */
    private class ScrollViewTouchListener implements OnTouchListener {

        private final ScrollView scrollView;
        private float lastY;
        private float downX;
        private int startScrollY;
        private boolean dragPending;
        private boolean scrolling;

        /**
         * E.g. startScrollY 200, lastY 500 and finger at 460 give scrollTo(0, 240).
         */
        private void scrollToDrag(MotionEvent ev) {
            if (scrolling)
                scrollView.scrollTo(0, startScrollY + (int) (lastY - ev.getRawY()));
        }

        void handleTouch(View view, MotionEvent ev) {
            // getAction is not masked, so secondary-pointer actions match no case.
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (scrollView != null) {
                        dragPending = true;
                        lastY = ev.getRawY();
                        downX = ev.getRawX();
                        startScrollY = scrollView.getScrollY();
                    }
                    // Keeps the parent from stealing the gesture before the slop decides between
                    // swiping and scrolling.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (dragPending) {
                        // Once vertical travel exceeds the slop, scrolling starts and lastY moves
                        // to that point, so the scroll does not jump by the slop distance.
                        scrolling = Math.abs(lastY - ev.getRawY()) > touchSlop;
                        dragPending = !scrolling;
                        if (scrolling)
                            lastY = ev.getRawY();
                    }
                    scrollToDrag(ev);
                    break;

                case MotionEvent.ACTION_UP:
                    scrollToDrag(ev);
                    dragPending = false;
                    scrolling = false;
                    // Lets the parent intercept again once the gesture ends.
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }

        ScrollViewTouchListener(ScrollView scrollView) {
            this.scrollView = scrollView;
            dragPending = false;
            scrolling = false;
            lastY = 0f;
            downX = 0f;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Feeds the event to the forwarder, then to the view's own onTouchEvent, and reports
            // it consumed.
            handleTouch(view, event);
            view.onTouchEvent(event);
            return true;
        }
    }

    /**
     * Each change rebinds the slots; invalidation only sets a flag that makes lookups and layout
     * wait for the next onChanged.
     */
    class AdapterDataObserver extends DataSetObserver {

        boolean invalidated = false;

        @Override
        public void onChanged() {
            super.onChanged();
            invalidated = false;
            // Starting from INVALID_POSITION, the forward search checks 0 first.
            bindSlot(currentSlot, findEnabledPosition(INVALID_POSITION, true));
            // With a single item, previous and next are cleared rather than rebound, so the lone
            // item is not also placed in its neighbour slots when circular.
            if (adapter.getCount() > 1) {
                bindSlot(previousSlot, findEnabledPosition(currentSlot.position, false));
                bindSlot(nextSlot, findEnabledPosition(currentSlot.position, true));
            } else {
                removeViewSafely(previousSlot.view);
                removeViewSafely(nextSlot.view);
                bindSlot(previousSlot, INVALID_POSITION);
                bindSlot(nextSlot, INVALID_POSITION);
            }
            // Freshly bound slots start at rest.
            offset = 0;
            dispatchOffset(offset);
            requestLayout();
            notifyCurrentSlot();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            invalidated = true;
        }
    }

    /**
     * One displayed item: its view, view type (-1 for none), adapter position (INVALID_POSITION
     * for none) and item object.
     */
    private static class Slot {
        private int viewType = -1;
        private int position = INVALID_POSITION;
        private View view = null;
        private Object item = null;
    }
}
