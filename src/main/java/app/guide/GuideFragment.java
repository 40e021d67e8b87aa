package app.guide;

import android.content.DialogInterface;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.visitaVillanueva.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import app.view.BaseFragment;
import app.view.PaddingItemDecoration;
import app.config.PlistSettings;
import app.config2.AdapterItemBinder;
import app.config2.MainActivity;
import app.config2.ViewHolderBinder;
import app.core.ProjectManager;
import app.core.ServerEventAdapter;
import app.core.ServerEventListener;
import app.data.SendaItem;
import app.diag.LogManager;
import app.downloadlist.swipe.SwipeDownloadHolder;
import app.welsatra.GuideDownload;
import app.item.HelpItem;
import app.item.LevelItem;
import app.item.Program;
import app.model.LevelRefCounter;
import app.params.TextManager;
import app.params.ViewUtils;
import ui.adapter.ChangeListener;
import ui.adapter.ChangeListenerAdapter;

/**
 * Base screen that shows a horizontal list of guide packages, a grid with the guides of the
 * selected package followed by links, and a links gallery with one indicator button per image.
 * Packages are retained at level 2 while shown and released when replaced or when the view is
 * destroyed.
 */
public abstract class GuideFragment extends BaseFragment {

    // Plist configuration
    private boolean hideWhenBlocked; // hide items that are BLOCKED (state==0)

    private LinearLayoutManager packageLayoutManager;

    private RecyclerView packageList;
    protected RecyclerView guideList;
    private JGGalleryView linksGallery;

    private Animation fadeOutAnimation;
    private Animation fadeInAnimation;

    protected HelpItem guidePackage;    // Current package (can be null)
    private HelpItem pendingPackage;    // Temporary value for holding the package to load
    private HashSet pendingIds;         // The IDs of the guides that are pending for an action

    private List links;                 // Links shown in the guide list
    private int guideCount;             // Number of guides shown in the list

    private int circleMaxSize;          // The maximum size (in pixels) for the circle indicators
    private LinearLayout indicatorLayout; // Layout for the button indicators (one for image)
    private ImageButton[] indicatorButtons; // The buttons (one for image)
    private int selectedIndex;          // Current selected indicator
    private int imageCount;             // Number of images in the gallery

    private Program session;

    // Intercepts every touch event while registered
    private RecyclerView.OnItemTouchListener scrollListener = new RecyclerView.OnItemTouchListener() {

        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            // Returning true swallows every touch, so while this listener is attached neither list
            // can be scrolled or tapped.
            return true;
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b) {
        }
    };

    private void setupPackageList(View mainMenu, int packageId) {
        packageList = (RecyclerView) mainMenu.findViewById(R.id.guidePackageList);
        if (packageList != null) {
            packageList.setHasFixedSize(true);
            packageLayoutManager = new LinearLayoutManager(getContext(),
                    LinearLayoutManager.HORIZONTAL, false);
            packageList.setLayoutManager(packageLayoutManager);

            // Setup the package adapter
            PackageAdapter packageAdapter = new PackageAdapter(filterExcluded(
                    session.getVisibleAreas()));
            // Falls back to the first package when no id was saved or the saved id is no longer in
            // the filtered list.
            int selectedIndex = 0;
            if (packageId > 0) {
                // Remember the current page
                selectedIndex = packageAdapter.indexOfPackage(packageId);
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
            }
            packageAdapter.setPackageClickListener(packageClickListener);
            packageAdapter.setSelectedPosition(selectedIndex);
            packageList.setAdapter(packageAdapter);
            packageList.addOnScrollListener(guideScrollListener);

            // With no packages there is no guide list, so guideList stays null and later code
            // skips all guide list work.
            if (packageAdapter.getItemCount() > 0) {
                setupGuideList(mainMenu);
            }
        }
    }

    // Called once the package list has entries
    protected void setupGuideList(View mainMenu) {
        guideList = (RecyclerView) mainMenu.findViewById(R.id.guideList);
        if (guideList != null) {
            // Try to register the listener
            if (ProjectManager.isInitialized()) {
                ProjectManager.getInstance().addListener(contentListener);
            }

            // Always create a GuideListAdapter, and load later
            ArrayList guideItems = null;
            if (guidePackage != null) {
                guideItems = filterHidden(guidePackage.getGuideItems());
            }

            // Get the links for the list
            String mainLinkGroup = TextManager.getInstance().getText(PlistSettings.getInstance()
                    .getString("mainLinkGroup", ""));
            // guideCount must be set before the layout manager and decoration are built, since
            // both use it to tell guide rows from link cells.
            guideCount = (guideItems != null) ? guideItems.size() : 0;
            links = ProjectManager.getInstance().getDataStore().getLinks(mainLinkGroup);

            // Setup the guide list
            guideList.setHasFixedSize(true);
            // Two spans: for example with 3 guides and 4 links, positions 0 to 2 fill whole rows
            // and positions 3 to 6 sit two per row.
            GridLayoutManager layoutMgr = new GridLayoutManager(getContext(), 2);
            layoutMgr.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Guides take the full row, links take half of it
                    return position < guideCount ? 2 : 1;
                }
            });
            guideList.setLayoutManager(layoutMgr);

            // Add a decoration of view_padding_6 on each side
            guideList.addItemDecoration(new PaddingItemDecoration(
                    getContext().getResources().getDimensionPixelSize(R.dimen.view_padding_6),
                    getContext().getResources().getDimensionPixelSize(R.dimen.view_padding_6),
                    guideCount, 2));

            // Setup the guide list adapter
            GuideListAdapter adapter = new GuideListAdapter(guideItems, links);
            adapter.setGuideItemListener(guideItemListener);
            guideList.setAdapter(adapter);
        }
    }

    protected void setupLinksGallery(View mainMenu, List links) {
        linksGallery = (JGGalleryView) mainMenu.findViewById(R.id.linksGallery);
        if (linksGallery != null) {
            // Setup the links gallery
            GalleryAdapter galleryAdapter = new GalleryAdapter(links);
            galleryAdapter.setLinkClickListener(linkClickListener);
            linksGallery.setAdapter(galleryAdapter);

            // Create the indicator buttons
            imageCount = links.size();
            // -1 means no indicator is selected yet, so the later setSelectedIndicator(0) call
            // always goes through.
            selectedIndex = -1;

            // Setup the indicator buttons
            indicatorLayout = (LinearLayout) mainMenu.findViewById(R.id.imageIndicator);
            if (indicatorLayout != null) {
                // Widths are only recalculated when there is more than one image; with one or none
                // the indicator row is hidden.
                if (imageCount > 1) {
                    indicatorLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                }
                else {
                    indicatorLayout.setVisibility(View.GONE);
                }
                indicatorButtons = new ImageButton[imageCount];
                for (int i = 0; i < imageCount; i++) {
                    indicatorButtons[i] = createIndicatorButton(i);
                    indicatorLayout.addView(indicatorButtons[i]);
                }
                linksGallery.setGalleryListener(galleryListener);
                // Skipped if links is empty, because indicatorButtons then has no element 0.
                if (imageCount > 0) {
                    setSelectedIndicator(0);
                }
            }
        }
    }

    protected View createContentView(View mainMenu, MainActivity.BackStackEntry backStackEntry) {
        circleMaxSize = getResources().getDimensionPixelSize(R.dimen.view_link_circle_maxsize);

        // Get the list item selected, if there is one
        if (backStackEntry != null) {
            BaseBundle previousState = backStackEntry.getArguments();

            // Setup the configuration variables
            hideWhenBlocked = PlistSettings.getInstance().getBoolean("hideGuidesWhenBlocked", false);

            // Setup the list of pending elements
            pendingIds = new HashSet();

            // Setup the animations
            fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
            fadeOutAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            fadeInAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
            fadeInAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            fadeOutAnimation.setAnimationListener(new FadeAnimationListener());

            session = backStackEntry.getProgram();
            if (session != null) {
                // The session has to be retained before building the package list, which reads its
                // visible areas.
                session.retainLevelOnly(2);

                int packageId = -1;
                if (previousState != null) {
                    // getInt returns 0 when the key is missing, and setupPackageList only looks up
                    // ids above 0.
                    packageId = previousState.getInt("selectedPackage");
                }
                setupPackageList(mainMenu, packageId); // Setup the list and call setupGuideList
            }

            // Get the links for the bottom
            String mainLinkGroup = TextManager.getInstance().getText(PlistSettings.getInstance()
                    .getString("mainLink", ""));
            List links = ProjectManager.getInstance().getDataStore().getLinks(mainLinkGroup);
            if (links != null) {
                setupLinksGallery(mainMenu, links);
            }
        }

        return mainMenu;
    }

    private void loadPackage(HelpItem guidePackage) {

        // Retain the new package before the current one is released
        if (guidePackage != null) {
            guidePackage.retainLevelOnly(2);
        }

        if (guideList != null) {
            // Recycler view already initialized, simply set the new package
            ArrayList guideItems = null;
            if (guidePackage != null) {
                guideItems = filterHidden(guidePackage.getGuideItems());
            }
            guideCount = (guideItems != null) ? guideItems.size() : 0;
            GuideListAdapter adapter = (GuideListAdapter) guideList.getAdapter();
            // setData is used instead of a new adapter so the existing layout manager, decoration
            // and listeners stay in place; guideCount must already hold the new size.
            adapter.setData(guideItems, links);
            ((LinearLayoutManager) guideList.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        }

        // Release the current item and set the new
        releasePackage();
        this.guidePackage = guidePackage;
    }

    private ArrayList filterHidden(ArrayList items) {

        // With hideWhenBlocked off, or a null list, the same list instance is returned without
        // copying.
        if (hideWhenBlocked && items != null) {
            // Only includes in the list the NON-BLOCKED items
            ArrayList isolatedItems = new ArrayList(items.size());
            Iterator it = items.iterator();
            while (it.hasNext()) {
                SendaItem item = (SendaItem) it.next();
                // State 0 is the blocked state, so only those items are left out.
                if (item.getState() != 0) {
                    isolatedItems.add(item);
                }
            }
            return isolatedItems;
        }

        return items;
    }

    private ArrayList filterExcluded(ArrayList items) {

        // Gets the packages to remove from the list
        String removeValue = PlistSettings.getInstance().getString("guidePackagesFilter", "");
        // When the setting is empty the list passes through unchanged.
        if (TextManager.isEmpty(removeValue)) {
            return items;
        }

        // Build the list
        ArrayList values = TextManager.parseIntegerList(removeValue, ",");
        // A filter that cannot be parsed gives an empty set, so nothing is removed.
        HashSet removeSet = (values != null) ? new HashSet(values) : new HashSet();
        ArrayList isolatedItems = new ArrayList(items.size());
        Iterator it = items.iterator();
        while (it.hasNext()) {
            LevelRefCounter item = (HelpItem) it.next();
            if (!removeSet.contains(item.getTarget())) {
                isolatedItems.add(item);
            }
        }

        return isolatedItems;
    }

    // Shows the result message for the guides that are pending for an action
    protected ServerEventListener contentListener = new ServerEventAdapter() {

        @Override
        public void onTransferReady(ProjectManager ma, SendaItem item, GuideDownload dnl) {
            // Checks if the notification is for this item and is pending. If so, remove the
            // pending state and show the default message.
            int id = (Integer) item.getTarget();
            // The dialog text depends on whether the item has a newer data version, checked when
            // the event arrives.
            String dialogTextId = item.hasNewDataVersion() ? "alert_upd_canceled" :
                    "alert_down_canceled";
            // Only items this screen marked as pending show a message, and each one shows it once
            // because the id is removed right after.
            if (pendingIds.contains(id)) {
                // Show the canceled message.
                TextManager.getInstance().showMessageDialog(dialogTextId, null, getActivity());
                pendingIds.remove(id);
            }
        }

        @Override
        public void onStatus(ProjectManager ma, int guideId) {

            // Check for this type of transfer
            String dialogTextId = "alert_down_deleted";

            // Checks if the notification is for this item and is pending. If so, remove the
            // pending state and show the default message.
            if (pendingIds.contains(guideId)) {
                // Show the deleted message.
                TextManager.getInstance().showMessageDialog(dialogTextId, null, getActivity());
                pendingIds.remove(guideId);
            }
        }
    };

    // Called when the user interacts with a guide item
    protected GuideItemListener guideItemListener = new GuideItemListener() {
        @Override
        public void onButtonClick(GuideListAdapter adapter, final SendaItem item, int clickInfo) {

            // Check the action to perform
            switch (clickInfo) {
                case 3:
                    bridge.showMessage(item, 0, 0, null);
                    LogManager.logData(68, String.valueOf(item.getTarget())); // Log
                    break;

                case 11:
                    // When manipulating a guide, block future taps for this element.
                    if (!pendingIds.contains(item.getTarget())) {
                        String dialogTextId = item.hasNewDataVersion() ? "alert_upd_cancel" : "alert_down_cancel";

                        // Show a confirmation dialog with the parent activity of the fragment
                        TextManager.getInstance().showYesNoArgsDialog(dialogTextId, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // ProjectManager is checked again because the dialog answer can
                                // arrive after it is no longer initialized.
                                if (ProjectManager.isInitialized()) {
                                    pendingIds.add((Integer) item.getTarget());     // Add to the pending list
                                    ProjectManager.getInstance().cancelDownload(item);
                                    LogManager.logData(70, String.valueOf(item.getTarget()));
                                }
                            }
                        }, null, getActivity(), "$[guide]", item.toString());
                    }
                    break;

                case 10:
                    // When manipulating a guide, block future taps for this element.
                    if (!pendingIds.contains(item.getTarget())) {
                        // Show a confirmation dialog with the parent activity of the fragment
                        TextManager.getInstance().showYesNoArgsDialog("alert_down_delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (ProjectManager.isInitialized()) {
                                    pendingIds.add((Integer) item.getTarget());     // Add to the pending list
                                    ProjectManager.getInstance().deleteGuide(item);
                                    LogManager.logData(71, String.valueOf(item.getTarget()));
                                }
                            }
                        }, null, getActivity(), "$[guide]", item.toString());
                    }

                    break;

                case 2:
                    ProjectManager.getInstance().addToQueue(item);
                    break;

                case -1:
                    // No action
                    break;

                default:
                    // Display a message saying that the guide has a pending action
                    TextManager.getInstance().showFormattedToast("view_02_alert_pending_guide",
                            getContext(), Toast.LENGTH_SHORT, item.getTitle());
                    break;
            }
        }

        @Override
        public void onLinkClick(GuideListAdapter adapter, LevelItem item, int position) {
            handleEvent(item.getAction());
        }

        @Override
        public void onRevealChanged(GuideListAdapter adapter, int position, boolean open) {
            SwipeDownloadHolder swipeHolder;
            // Holder is null when that position is not laid out, so the reveal change is then
            // dropped.
            swipeHolder = (SwipeDownloadHolder) guideList.findViewHolderForAdapterPosition(position);
            if (swipeHolder != null) {
                swipeHolder.setRevealedAnimated(open, true);
            }
        }
    };

    private class FadeAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Runs once the fade out is done: swap the data while the list is invisible, restore
            // touches and fade back in.
            loadPackage(pendingPackage);
            toggleScrollListener(true);
            guideList.startAnimation(fadeInAnimation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Create an indicator button with the given tag
     *
     * @param tag    Tag value for the view
     * @return A image button ready to attach to the parent layout
     */
    private ImageButton createIndicatorButton(int tag) {

        ImageButton indicator = new ImageButton(getContext());

        // Setup indicator view
        indicator.setImageResource(R.drawable.view_help_button);
        indicator.setTag(tag);
        ViewUtils.setBackgroundDrawable(indicator, null);

        // Setup the layout for the indicator (all have the maximum circle width)
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                circleMaxSize, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        indicator.setLayoutParams(layoutParams);

        // Setup the listener
        indicator.setOnClickListener(indicatorClickListener);
        return indicator;
    }

    /**
     * Set the given indicator as selected (disabled) and leave the other enabled
     */
    private void setSelectedIndicator(int newSelected) {
        // Selecting the current index again does nothing, so no visible state changes twice.
        if (selectedIndex != newSelected) {
            // Change the flag for the older selection (if any) and set the new
            if (selectedIndex != -1) {
                ViewUtils.setSelectedState(indicatorButtons[selectedIndex], false);
            }
            selectedIndex = newSelected;
            ViewUtils.setSelectedState(indicatorButtons[selectedIndex], true);
        }
    }

    private final View.OnClickListener indicatorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Change the main gallery position
            int index = (Integer) v.getTag();
            // Tapping the current indicator starts no animation; the indicator is updated later
            // through galleryListener.
            if (index != selectedIndex) {
                linksGallery.animateToPosition(index, true);
            }
        }
    };

    /**
     * Since the indicators do not have separators, calculate the new \c layout_width for them after
     * the layout is set
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver
            .OnGlobalLayoutListener() {

        // Setting layout params starts a new layout pass, so without the width check this listener
        // would run again and again.
        private int lastWidth = 0;  // Save the last value to avoid loop

        @Override
        public void onGlobalLayout() {
            if (indicatorLayout.getWidth() != lastWidth) {
                lastWidth = indicatorLayout.getWidth();
                // Buttons share the row evenly, capped at circleMaxSize; for example a 300 px row
                // with 4 images gives 75 px, lowered to the cap if it is smaller.
                int buttonWidth = lastWidth / imageCount;
                if (buttonWidth > circleMaxSize) {
                    buttonWidth = circleMaxSize;
                }
                for (ImageButton button : indicatorButtons) {
                    ViewGroup.LayoutParams buttonParams = button.getLayoutParams();
                    buttonParams.width = buttonWidth;
                    button.setLayoutParams(buttonParams);
                }
            }
        }
    };

    /**
     * Callback for processing a click on a help link inside the carousel
     */
    private AdapterItemBinder linkClickListener = new AdapterItemBinder() {
        @Override
        public void bind(Adapter adapter, Object itemLevel, int itemIndex) {
            LevelItem item = (LevelItem) itemLevel;
            handleEvent(item.getAction());
        }
    };

    private ViewHolderBinder packageClickListener = new ViewHolderBinder() {
        @Override
        public void bind(RecyclerView.Adapter holder, Object itemLevel, int itemIndex) {
            // Scrolls the tapped package to the left edge before its guides are loaded.
            packageLayoutManager.scrollToPositionWithOffset(itemIndex, 0);
            switchPackage((HelpItem) itemLevel);
        }
    };

    // When the package list stops scrolling, select the package that is mostly shown
    private RecyclerView.OnScrollListener guideScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // 0 is the idle scroll state, so the choice is made only once scrolling has stopped.
            if (newState == 0) {
                // Get the proper values
                int newIndex = packageLayoutManager.findFirstVisibleItemPosition();
                RecyclerView.ViewHolder packageHolder = recyclerView.findViewHolderForAdapterPosition(newIndex);
                // The last item is never moved forward, which keeps newIndex inside the adapter.
                if (packageHolder != null && newIndex < recyclerView.getAdapter().getItemCount() - 1) {
                    View itemView = packageHolder.itemView;
                    if (itemView != null) {
                        // Part of the first visible item that is scrolled off to the left; for
                        // example left -120 and width 200 give 0.6, so the next package counts as
                        // the one shown.
                        float shownFactor = -(float) itemView.getLeft() / itemView.getWidth();
                        if (shownFactor > 0.5) {
                            newIndex++;
                        }
                    }
                }
                ((PackageAdapter) packageList.getAdapter()).setSelectedPosition(newIndex);
            }
        }
    };

    private ChangeListener galleryListener = new ChangeListenerAdapter() {
        @Override
        public void onItemChanged(int newIndex, Object adapter) {
            setSelectedIndicator(newIndex);
        }
    };

    @Override
    public boolean canGoBack() {
        return true;
    }

    /**
     * Called to release the current package.
     */
    void releasePackage() {
        if (guidePackage != null) {
            guidePackage.releaseLevel(2);
            guidePackage = null;
        }
    }

    /**
     * Called to switch to a new menu package. Calling this method is different from invoking
     * {@link #loadPackage} since this will set up the animations as well, when the guide list
     * exists.
     * @param newMenu The new package to load
     */
    void switchPackage(HelpItem newMenu) {
        // Check for a different menu, since if it's the same exit without any action (no animation)
        if (guidePackage == newMenu) {
            return;
        }

        // Check if the layout is ready to manipulate the child views
        if (guideList != null) {
            // Touches on both lists are blocked until the fade animation ends and loadPackage has
            // run.
            toggleScrollListener(false);

            // Block touches until the animations have been completed and save the item to load
            pendingPackage = newMenu;

            // Then start the animation
            guideList.clearAnimation();
            guideList.startAnimation(fadeOutAnimation);
        } else {
            // Apply the new menu right now
            loadPackage(newMenu);
        }
    }

    // This is used to avoid simultaneous change events
    void toggleScrollListener(boolean enabled) {
        if (enabled) {
            if (packageList != null) {
                packageList.removeOnItemTouchListener(scrollListener);
            }
            if (guideList != null) {
                guideList.removeOnItemTouchListener(scrollListener);
            }
        } else {
            if (packageList != null) {
                packageList.addOnItemTouchListener(scrollListener);
            }
            if (guideList != null) {
                guideList.addOnItemTouchListener(scrollListener);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Everything below depends on the session; without one the view was never set up and only
        // the parent is called.
        if (session != null) {

            if (packageList != null) {
                PackageAdapter rclvAdapter = (PackageAdapter) packageList.getAdapter();
                // Detaching the adapter before releasing it stops the list from binding items
                // whose data is being released.
                packageList.setAdapter(null);
                packageList.clearOnScrollListeners();
                if (rclvAdapter != null) {
                    rclvAdapter.release();
                }

                // Only if the package list was initialized, release the guide list
                if (guideList != null) {
                    if (ProjectManager.isInitialized()) {
                        ProjectManager.getInstance().removeListener(contentListener);
                    }

                    // Release all elements in the guide list
                    GuideListAdapter adapter = (GuideListAdapter) guideList.getAdapter();
                    guideList.setAdapter(null);
                    if (adapter != null) {
                        adapter.release();
                    }
                }
            }

            if (linksGallery != null) {
                GalleryAdapter recyclerViewAdapter = (GalleryAdapter) linksGallery.getAdapter();
                linksGallery.setAdapter(null);
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.release();
                }
            }

            releasePackage();

            // Level 2 is released to balance retainLevelOnly(2) in createContentView.
            session.releaseLevel(2);
            session.releaseBase();
            session = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (guidePackage != null) {
            // The saved id is read by createContentView on the next creation to select the same
            // package again.
            outState.putInt("selectedPackage", (Integer) guidePackage.getTarget());
        }
    }

    @Override
    public void onStart() {
        // Gallery views are refreshed before the parent's onStart and suspended before the
        // parent's onStop.
        if (linksGallery != null) {
            linksGallery.refreshViews();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (linksGallery != null) {
            linksGallery.suspendViews();
        }
        super.onStop();
    }
}
