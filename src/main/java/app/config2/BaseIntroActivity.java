/*
 * Shows the intro screen: a swipeable news gallery with a banner link, an optional intro audio
 * track, and the download or update progress of the first route, before the user can enter the
 * main screen. ProjectManager events reach serverListener, which drives setViewState and
 * onServerStateChanged; stage 3 calls loadIntroState, which picks the route and program, registers
 * downloadListener and replays the route's current state into it. downloadListener's state changes
 * decide when startDownload queues the route and when the controls come back. setControlsVisible
 * sets isActive, which gates openItem and releases any pending launch action. Landscape is forced,
 * and an orientation listener opens guideItem when the device is turned back to its natural
 * orientation.
 */
package app.config2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.jg.JGView_Intro.BackgroundLinkView;
import com.meldetec.rutando.visitaVillanueva.R;
import com.meldetec.rutando.visitaVillanueva.SKHelpActivity;
import com.meldetec.rutando.visitaVillanueva.SKMainActivity;

import java.util.Set;

import app.banner.BannerInfo;
import news.ContentFlags;
import app.action.PendingAction;
import app.action.ProgressSource;
import app.core.ProjectManager;
import app.core.ServerEventAdapter;
import app.core.ServerEventListener;
import app.data.ActionListenerAdapter;
import app.data.PoiListener;
import app.data.SendaItem;
import app.diag.BitmapCache;
import app.diag.LogManager;
import app.diag.MemoryManager;
import app.gallery.ItemGalleryAdapter;
import app.gallery.ResultListener;
import app.welsatra.GuideDownload;
import app.item.Program;
import app.news.BackgroundNews;
import app.news.GalleryItemListener;
import app.params.ParamMap;
import app.params.TextManager;
import app.params.ViewUtils;
import ui.adapter.ChangeListenerAdapter;

public abstract class BaseIntroActivity extends Activity {

    /**
     * Action opened by onPressEnter and the orientation listener; loadIntroState sets it to a
     * showGuide or showProgram action, or null when there is neither.
     */
    private PendingAction guideItem;
    /**
     * True while the gallery still needs an adapter; onServerStateChanged installs one on mode 1
     * or 2 only while this is set, and mode 3 sets it again.
     */
    private boolean galleryPending;
    /**
     * Status frame that setViewState has faded in; null when none is shown.
     */
    private View currentFrame;
    /**
     * Set by startDownload and cleared on cancel or at route state 4, where it decides whether the
     * downloading frame is hidden.
     */
    private boolean downloadPending;
    /**
     * Last stage from the server listener; onCreate sets it to -100, which matches no stage, so
     * the first stage always takes effect.
     */
    private int viewState;
    private Boolean audioEnabled;
    /**
     * Last route state handled by downloadListener; it is reset to -1 so that a replayed state is
     * handled even when it equals the previous one.
     */
    private int downloadState;
    /**
     * Whether intro audio should play. onPause stops the player without clearing this, so onResume
     * can restart playback.
     */
    private Boolean introPlaying;
    /**
     * Playback position in milliseconds, saved on stop and used as the seek target on start.
     */
    private int introPosition;
    /**
     * True only while the controls view is visible; openItem and dispatchPending do nothing while
     * it is false.
     */
    private boolean isActive;
    /**
     * Set when the device turns away from its natural orientation; only after that does turning
     * back open guideItem.
     */
    private boolean orientationChanged;
    /**
     * Title frame animation during gallery scrolls: scaling takes priority over translation,
     * horizontal picks the axis and reversed flips the direction.
     */
    protected boolean horizontal;
    protected boolean scaling;
    protected boolean reversed;
    /**
     * Preview background used when the displayed item supplies no drawable.
     */
    protected Drawable defaultBackground;
    /**
     * Set when openItem leaves for the main screen and kept across recreation; onResume uses it
     * once to resume the route download, then clears it.
     */
    private boolean restoreUpdate;
    /**
     * Server response toasts appear only while this is true: from onCreate or onResume until
     * onPause.
     */
    private boolean running;
    private OrientationEventListener orientationListener = null;
    /**
     * Action taken from the launch intent; it is held until the controls become visible, then
     * dispatched once and cleared.
     */
    private PendingAction pendingItem;

    private DecelerateInterpolator interpolator = new DecelerateInterpolator();

    protected TextView footerText;
    protected TextView statusText;
    protected View previewFrame;
    protected Button cancelButton;
    protected ProgressBar progressBar;
    /**
     * Format with one integer placeholder for the percent. It stays null until downloadListener
     * sees status 3 or 5, and until then no progress text is written.
     */
    private String progressFormat;
    protected View controlsView;
    protected ImageButton prevButton;
    protected ImageButton nextButton;
    protected ImageButton audioButton;
    protected TextView titleText;
    protected View titleFrame;
    protected View infoFrame;
    protected TextView prevLabel;
    protected TextView nextLabel;

    private BackgroundLinkView linkView;

    /**
     * 1.25 times the screen width in pixels, set in bindViews; for example, 1080 px gives 1350 px.
     */
    private float slideDistance;
    /**
     * Copied from debug mode in onCreate. It decides whether loadIntroState takes route 0, whether
     * server progress is shown and how filterItem treats paid banners.
     */
    protected Boolean freeAccess;

    /**
     * Route 0 while it is tracked for downloads; it holds downloadListener and a base reference
     * until releaseDownloads.
     */
    private SendaItem updateItem;
    private int downloadedCount = 0;
    private int totalCount = 0;
    /**
     * True after the route enters state 5 and false after state 3; it selects update wording and
     * whether the cancel button shows.
     */
    private boolean updating;
    /**
     * Set by download status -1; it makes the next startDownload wait 2 seconds before showing
     * progress.
     */
    private boolean delayed;
    /**
     * Set when the user confirms a cancel, so that a later state 5 does not restart the download
     * until startDownload or resumeDownload clears it.
     */
    private boolean deferred;
    /**
     * True only when the data store holds exactly one route.
     */
    protected Boolean hasProgram;
    private Program programItem;
    private boolean serverAvailable;

    /**
     * Progress that filterItem passes to BannerInfo.canExecute.
     */
    private ProgressSource progressSource = new ProgressSource() {
        @Override
        public int getTotal() {
            return totalCount;
        }

        @Override
        public int getDone() {
            return downloadedCount;
        }

        @Override
        public int getItemId() {
            // Reports 0 as the item id when no guide is loaded; getTarget() holds the Integer id.
            return updateItem != null ? ((Integer)updateItem.getTarget()).intValue(): 0;
        }
    };

    /**
     * Registered in onCreate when ProjectManager is initialized, and removed in onDestroy.
     */
    private ServerEventListener serverListener = new ServerEventAdapter() {
        @Override
        public void onProgress(ProjectManager project, float percent) {
            // updateProgressFraction treats the value as a fraction from 0 to 1.
            updateProgressFraction(percent);
        }

        @Override
        public void onChecked(ProjectManager project, boolean result) {
            serverAvailable = result;
            // A failed server check during a queued update tries to cancel it;
            // cancelPendingDownload goes ahead only while the cancel button is showing.
            if (downloadPending && updating && !serverAvailable) {
                cancelPendingDownload();
            }
        }

        @Override
        public void onResponseCode(ProjectManager project, int resultCode, ParamMap args) {
            // Codes outside 0 to 5 are ignored. Codes 0 and 4 put the server's message argument,
            // or the default text, in place of $[message].
            if (running) {
                switch (resultCode) {
                    case 0:
                        TextManager.getInstance().showArgsToast("package_redeemed_server",
                            getApplicationContext(), Toast.LENGTH_LONG,"$[message]",
                            args.getStringOr("message",TextManager.getInstance().getText("package_default_message")));
                        break;
                    case 1:
                        TextManager.getInstance().showToast("package_invalid_server_message",
                            getApplicationContext(), Toast.LENGTH_LONG);
                        break;
                    case 2:
                        TextManager.getInstance().showToast("package_utilized_code_server",
                            getApplicationContext(), Toast.LENGTH_LONG);
                        break;
                    case 3:
                        TextManager.getInstance().showToast("package_unredeemizable_code_server",
                            getApplicationContext(), Toast.LENGTH_LONG);
                        break;
                    case 4:
                        TextManager.getInstance().showArgsToast("package_unnecessary_redeemed_server",
                            getApplicationContext(), Toast.LENGTH_LONG,"$[message]",
                            args.getStringOr("message",TextManager.getInstance().getText("package_default_message")));
                        break;
                    case 5:
                        TextManager.getInstance().showToast("package_network_error_server",
                            getApplicationContext(), Toast.LENGTH_LONG);
                        break;
                }
            }
        }

        @Override
        public void onStage(ProjectManager project, int state) {
            // setViewState drops a stage that equals the current one.
            setViewState(state);
        }

        @Override
        public void onNamesResolved(ProjectManager project, int mode, Set names) {
            // A null set counts as a change to every name, so onServerStateChanged runs for it as
            // well as for sets that contain ContentFlags.MAP.
            if (names==null || names.contains(ContentFlags.MAP)) {
                onServerStateChanged(mode);
            }
        }
    };
    /**
     * currentItem is the page being scrolled from, adjacentItem the page being scrolled toward,
     * and displayedItem whichever of the two is more than half shown.
     */
    private BackgroundNews displayedItem = null;
    private BackgroundNews currentItem = null;
    private BackgroundNews adjacentItem = null;

    /**
     * Set on currentItem so that the link view is rebound with its banner and button bitmaps once
     * they load.
     */
    private GalleryItemListener itemListener = new GalleryItemListener() {
        @Override
        public void onItemLoaded(BackgroundNews item) {
            setLinkItem(item.getBanner(),item.getButtonOnBitmap(),item.getButtonBitmap());
        }
    };

    private ChangeListenerAdapter galleryListener = new ChangeListenerAdapter() {

        private void updateLabelVisibility(View frame, CharSequence text) {
            // Hides the frame but keeps its space when the text is null or empty.
            frame.setVisibility(text!=null && text.length()>0 ? View.VISIBLE: View.INVISIBLE);
        }

        private void onCurrentChanged(BackgroundNews item) {
            // The listener is detached from the old item before the switch; the link view is then
            // cleared and the listener set on the new item.
            if (currentItem != item) {
                removeItemListener(null);
                currentItem = item;
                if (currentItem!=null) {
                    if (prevLabel!=null) {
                        prevLabel.setText(currentItem.getText());
                    }
                    showLinkItem(null);
                    removeItemListener(itemListener);
                }
            }
        }

        private void onAdjacentChanged(BackgroundNews item) {
            if (adjacentItem != item) {
                adjacentItem = item;
                if (nextLabel!=null && adjacentItem!=null) {
                    nextLabel.setText(adjacentItem.getText());
                }
            }
        }

        private void onDisplayedChanged(BackgroundNews item) {
            if (displayedItem != item) {
                displayedItem = item;
                // The title shows the item's category; a null label hides the title frame.
                String label = displayedItem != null?
                    displayedItem.getCategory(): null;

                if (titleText!=null) {
                    titleText.setText(label);
                }

                if (titleFrame!=null) {
                    updateLabelVisibility(titleFrame, label);
                }

                if (infoFrame!=null) {
                    updateLabelVisibility(infoFrame, displayedItem.getText());
                }

                if (displayedItem != null && previewFrame != null) {
                    Drawable background = displayedItem.getDrawable(getApplicationContext());
                    // Falls back to defaultBackground. The title frame is forced visible only when
                    // some background exists.
                    if (background == null) {
                        background = defaultBackground;
                    }
                    ViewUtils.setBackgroundDrawable(previewFrame, background);

                    if (background != null) {
                        ViewUtils.setVisibilityValue(titleFrame, View.VISIBLE);
                    }
                }
            }
        }

        private void updateTitleFrame(float value) {
            if (titleFrame != null) {
                if (scaling) {
                    // Scale goes from 2 at value 0 down to 1 at value 1; for example, 0.5 gives
                    // 1.5.
                    titleFrame.setScaleX(1.0f - value + 1.0f);
                    titleFrame.setScaleY(1.0f - value + 1.0f);
                } else {
                    if (horizontal) {
                        // The offset is zero at value 1 and a full frame width at value 0, for
                        // example 300 px for value 0.25 on a 400 px frame; reversed moves it left
                        // instead of right.
                        titleFrame.setTranslationX((reversed ? -titleFrame.getWidth() : titleFrame.getWidth() )*(1.0f - value));
                    } else {
                        titleFrame.setTranslationY((reversed ? titleFrame.getHeight() : -titleFrame.getHeight())*(1.0f - value));
                    }
                }
            }
        }

        @Override
        public void onEvent(float value, Object prev, Object current, Object next) {
            float absValue = Math.abs(value);
            // infoValue falls from 1 at rest to 0 at half a page and rises again; for example,
            // value 0.2 gives (0.5 - 0.2) * 2 = 0.6, and value 0.8 gives (0.8 - 0.5) * 2 = 0.6.
            float infoValue = absValue < 0.5F ? 0.5F - absValue : (absValue - 0.5F);
            infoValue *= 2f;

            applyNavVisibility(next != null, prev != null);
            onCurrentChanged((BackgroundNews) current);
            // A negative value scrolls toward prev, so prev becomes the adjacent item; otherwise
            // next does.
            onAdjacentChanged((BackgroundNews)(value < 0.0F ? prev : next));
            // The displayed item switches at the halfway point, where infoValue reaches 0.
            onDisplayedChanged(absValue <= 0.5F ? currentItem: adjacentItem);

            if (infoFrame != null) {
                infoFrame.setAlpha(infoValue);
            }

            updateTitleFrame(infoValue);

            if (nextLabel != null) {
                // Close to rest the next label is hidden. Otherwise it slides in from the side
                // being scrolled toward; for example, value 0.3 gives 0.7 and value -0.3 gives
                // -0.7.
                if (absValue < 0.01D) {
                    nextLabel.setVisibility(View.INVISIBLE);
                } else {
                    nextLabel.setVisibility(View.VISIBLE);
                    translateView(nextLabel, value < 0.0F ? (-value - 1.0F) : (1.0F - value));
                }
            }

            if (prevLabel != null) {
                translateView(prevLabel, -value);
            }
        }
    };

    /**
     * Acts on a tapped banner by its type: 0 and 1 open its URI, 2 dials its phone, 7 does
     * nothing, and any other type goes to openItem.
     */
    private ResultListener linkListener = new ResultListener() {
        @Override
        public void onResult(BannerInfo item) {
            switch (item.getType()) {
                case 0:
                case 1:
                    openUri(item.getUri());
                    break;
                case 2:
                    dialPhone(item.getPhone());
                    break;
                case 7:
                    break;
                default:
                    openItem(item);
                    break;
            }
        }
    };

    /**
     * Sets the given listener on currentItem; passing null detaches the one it has.
     */
    private void removeItemListener(GalleryItemListener listener) {
        if (currentItem!=null) {
            currentItem.setListener(listener);
        }
    }

    /**
     * Bound to the looper of the thread that constructs the activity; it posts the delayed
     * download UI.
     */
    private Handler handler = new Handler();

    /**
     * Type 9 redeems its code through ProjectManager and is dropped if the manager is not
     * initialized; -1 is discarded; any other type is opened. It is cleared after this single
     * attempt.
     */
    private void dispatchPending() {
        if (pendingItem!=null && isActive) {
            if (pendingItem.getType() == 9) {
                if (ProjectManager.isInitialized()) {
                    ProjectManager.getInstance().redeemCode(pendingItem.getCode());
                }
            } else if (pendingItem.getType()!=-1) {
                openItem(pendingItem);
            }
            pendingItem = null;
        }
    }

    private void applyNavVisibility(boolean hasPrev, boolean hasNext) {
        ViewUtils.setVisibilityValue(prevButton, hasPrev ? View.VISIBLE : View.GONE);
        ViewUtils.setVisibilityValue(nextButton, hasNext ? View.VISIBLE : View.GONE);
    }

    /**
     * onCreate calls this before any view is used; since it is protected, a subclass can override
     * it to bind more views.
     */
    protected void bindViews() {
        setContentView(R.layout.activity_skintro);

        audioButton = (ImageButton)findViewById(R.id.btnAudio);
        ViewUtils.setSelectedState(audioButton, false);

        slideDistance = this.getApplicationContext().getResources().getDisplayMetrics().widthPixels * 1.25F;
        linkView = (BackgroundLinkView)findViewById(R.id.backgroundLinkView);
        if (linkView!=null) {
            linkView.setListener(linkListener);
        }

        JGGalleryView gallery = (JGGalleryView)findViewById(R.id.backgroundGallery);
        gallery.setGalleryListener(galleryListener);
        gallery.setChangeThreshold(0.0F);
    }

    /**
     * Keeps a banner only if it can run now against progressSource, or if it is paid while free
     * access is off; otherwise the link view gets null.
     */
    private BannerInfo filterItem(BannerInfo item) {
        return item.canExecute(progressSource,true) || (!freeAccess && item.isPaid()) ? item : null;
    }

    /**
     * Shows the download UI and queues the item; this waits 2000 ms when an earlier status of -1
     * set delayed, and happens at once otherwise.
     */
    private void startDownload(final SendaItem item) {
        deferred = false;
        downloadPending = true;
        if (delayed) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    beginDownloadUi(item);
                }
            },2000);
        } else {
            beginDownloadUi(item);
        }
    }

    /**
     * Any running animation is cancelled first; an animated show fades in from alpha 0 over the
     * given milliseconds.
     */
    private void showView(final View view, boolean animated, long duration) {
        if (view!=null) {
            view.setVisibility(View.VISIBLE);
            view.animate().cancel();
            if (animated) {
                view.setAlpha(0.0f);
                view.animate().setDuration(duration).alpha(1.0f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                view.setAlpha(1.0f);
            }
        }
    }

    /**
     * An animated hide fades to alpha 0 and sets GONE only when the fade ends; otherwise the view
     * goes GONE at once with its alpha unchanged.
     */
    private void hideView(final View view, boolean animated, long duration) {
        if (view!=null) {
            view.animate().cancel();
            if (animated) {
                view.animate().setDuration(duration).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                    }
                });
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called before every reload and in onDestroy; fields that are already null are skipped.
     */
    private void releaseDownloads() {
        if (updateItem!=null) {
            // Releases the listener and the base reference held by the previous load before new
            // items are taken.
            updateItem.removeListener(downloadListener);
            updateItem.releaseBase();
            updateItem = null;
        }

        if (programItem!=null) {
            programItem.releaseBase();
            programItem = null;
        }
    }

    /**
     * Runs when the stage reaches 3. With free access, route 0 becomes the guide, and its current
     * state is replayed into downloadListener. Otherwise the controls are shown, and a
     * single-route project gets a showProgram action. Nothing changes when there is no
     * ProjectManager instance.
     */
    private void loadIntroState() {
        ProjectManager project = ProjectManager.getInstance();
        if (project == null) {
            return;
        }

        releaseDownloads();

        hasProgram = project.getDataStore().getRouteCount() == 1;
        updateItem = freeAccess? project.getDataStore().getRouteAt(0): null;
        programItem = hasProgram ? project.getDataStore().loadProgram(0): null;

        // Resetting to -1 makes sure the replayed state below differs from downloadState and is
        // handled.
        downloadState = -1;
        updating = delayed = deferred = false;

        if (updateItem != null) {
            guideItem = new PendingAction("showGuide://" + updateItem.getTarget());
            updateItem.addListener(downloadListener);
            // Replays the route's current state so the screen matches it without waiting for the
            // next change.
            downloadListener.onStateChanged(updateItem,updateItem.getState(),0);
            resetGallery();
        } else {
            setControlsVisible(View.VISIBLE);
            guideItem = hasProgram ? new PendingAction("showProgram://" + programItem.getTarget()) : null;
        }
    }

    /**
     * Acts only while the cancel button is visible, which downloadListener allows only during
     * updates; cancelButton must be bound by then.
     */
    private void cancelPendingDownload() {
        if (ProjectManager.isInitialized() && cancelButton.getVisibility()==View.VISIBLE) {
            ProjectManager.getInstance().cancelDownload(updateItem);
            downloadPending = false;
        }
    }

    // Slides a gallery label horizontally according to the scroll offset.
    private void translateView(View view,float value) {
        // Negative values move left in a straight line, at twice slideDistance per unit; positive
        // values ease out to 1.2 times it. With slideDistance 1350, -0.5 gives -1350 px and 1.0
        // gives 1620 px.
        view.setTranslationX((value < 0.0F ? (2.0F * value) * this.slideDistance : (interpolator.getInterpolation(value) * slideDistance * 1.2F)));
    }

    /**
     * Saves the position before releasing, so that playIntroAudio resumes from it; with no player
     * the position resets to 0. introPlaying is left unchanged.
     */
    private void stopIntroAudio() {
        if (introPlayer != null) {
            introPosition = introPlayer.getCurrentPosition();
            introPlayer.stop();
            introPlayer.reset();
            introPlayer.release();
        } else {
            introPosition = 0;
        }
        ViewUtils.setSelectedState(audioButton, false);
        introPlayer = null;
    }

    private MediaPlayer introPlayer;

    /**
     * Shown only when free access is off. The bar uses a scale of 1000 for finer steps; for
     * example, 0.4567 shows 46 percent and bar 457.
     */
    private void updateProgressFraction(float fraction) {
        if (!freeAccess) {
            if (progressFormat != null) {
                int percent = Math.round(fraction*100.0f);
                ViewUtils.setTextValue(statusText, String.format(progressFormat,percent));
            }
            if (progressBar != null) {
                progressBar.setMax(1000);
                progressBar.setProgress(Math.round(fraction * 1000.0F));
            }
        }
    }

    /**
     * Repeated stages are ignored. Otherwise the controls are hidden, the stage is recorded and
     * the status frame is cross-faded: -2 shows the server-unavailable frame and 2 the downloading
     * frame. Stages 0, 1 and 4 return with the frame unchanged. Any other stage hides the current
     * frame, and stage 3 then reloads the intro state.
     */
    private void setViewState(int state) {
        if (viewState == state) {
            return;
        }

        // This also clears isActive, so actions wait until a later stage or download state shows
        // the controls again.
        setControlsVisible(View.INVISIBLE);

        viewState = state;

        View view = null;

        switch (state) {
            case -2:
                view = findViewById(R.id.serverUnavailableFrame);
                break;
            case 0:
            case 1:
            case 4:
                return;
            case 2:
                view = findViewById(R.id.downloadingFrame);
                break;
        }

        if (currentFrame!=view) {
            hideView(currentFrame,true,400);
            showView(view, true, 400);
            currentFrame = view;
        }

        if (state == 3) {
            loadIntroState();
        }
    }

    /**
     * Releases the adapter's items and rebinds the link view to currentItem; nothing happens if
     * the layout has no gallery.
     */
    private void resetGallery() {
        JGGalleryView gallery = (JGGalleryView)findViewById(R.id.backgroundGallery);
        if (gallery != null) {
            ItemGalleryAdapter adapter = (ItemGalleryAdapter)gallery.getAdapter();
            if (adapter != null) {
                adapter.releaseItems();
            }
            refreshLinkView();
        }
    }

    /**
     * Looks up a raw resource named intro at run time; without it, the audio button is hidden and
     * nothing plays. The player is created once, seeks to introPosition before each start, and
     * calls disableIntroAudio when playback completes.
     */
    private void playIntroAudio() {
        int resid = getResources().getIdentifier("intro", "raw", getPackageName());
        if (resid>0) {
            if (introPlayer==null) {
                introPlayer = MediaPlayer.create(getApplicationContext(), resid);
                introPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        disableIntroAudio();
                    }
                });
            }
            ViewUtils.setSelectedState(audioButton, true);
            introPlayer.seekTo(introPosition);
            introPlayer.start();
        } else {
            introPlayer = null;
            ViewUtils.setVisibilityValue(audioButton, View.INVISIBLE);
        }
    }

    /**
     * The only place where isActive changes; showing the controls also releases a pending launch
     * action through dispatchPending.
     */
    protected void setControlsVisible(int visibility) {
        ViewUtils.setVisibilityValue(controlsView,visibility);
        isActive = visibility == View.VISIBLE;

        dispatchPending();
    }

    @Override
    public void onBackPressed() {
        // Only the yes answer runs the default back handling.
        TextManager.getInstance().showYesNoDialog("main_alert_close_app", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BaseIntroActivity.super.onBackPressed();
            }
        },null,this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies landscape again after any configuration change that the activity handles itself.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        running = true;

        horizontal = true;
        scaling = false;
        reversed = false;

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        bindViews();

        audioEnabled = AppSettings.getPreferences().getBoolean("audioIntroEnabled",true);
        freeAccess  = AppSettings.debugMode;
        viewState = -100;

        if (savedInstanceState==null) {
            introPosition = 0;
            restoreUpdate = false;
        } else {
            // A bundle without the key gives -1, which keeps intro audio off below.
            introPosition = savedInstanceState.getInt("introPosition", -1);
            restoreUpdate = savedInstanceState.getBoolean("restoreUpdate", false);
        }

        introPlaying = false;
        if (introPosition >= 0 && audioEnabled) {
            enableIntroAudio();
        }

        if (ProjectManager.isInitialized()) {
            // galleryPending must be true before onServerStateChanged, so that mode 1 or 2
            // installs the gallery adapter right away.
            galleryPending = true;
            serverAvailable = ProjectManager.getInstance().isConnected();
            ProjectManager.getInstance().addListener(serverListener);
            onServerStateChanged(ProjectManager.getInstance().getMode());
        }

        prepareExtras();

        orientationListener = new OrientationEventListener(this,SensorManager.SENSOR_DELAY_NORMAL) {
            private int quadrant = -1;

            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation != ORIENTATION_UNKNOWN) {
                    int newQuadrant;
                    // The first reading is rounded to the nearest quadrant; for example, 100
                    // degrees gives (145 / 90) % 4 = 1. Later readings count only inside 40-degree
                    // windows around 0, 90, 180 and 270, so wobble near a boundary is ignored.
                    if (quadrant == -1) {
                        newQuadrant = ((orientation+45)/90) % 4;
                    } else if (orientation<20 || orientation>340) {
                        newQuadrant = 0;
                    } else if (orientation>70 && orientation<110) {
                        newQuadrant = 1;
                    } else if (orientation>160 && orientation<200) {
                        newQuadrant = 2;
                    } else if (orientation>250 && orientation<290) {
                        newQuadrant = 3;
                    } else {
                        return;
                    }

                    if (newQuadrant != quadrant) {
                        quadrant = newQuadrant;
                        // The home quadrant is 0 on a portrait-natural device and 1 otherwise.
                        // Reaching home after any other quadrant opens guideItem; when openItem
                        // runs, it clears orientationChanged.
                        boolean portrait = BitmapCache.getInstance().isNaturalOrientation(getApplicationContext());

                        if ((portrait && newQuadrant == 0) || (!portrait && newQuadrant == 1)) {
                            if (orientationChanged) {
                                onPressEnter(null);
                            }
                        } else {
                            orientationChanged = true;
                        }
                    }
                }
            }
        };

        // Left null when the sensor cannot report orientation, and every later use checks for
        // that.
        if (!orientationListener.canDetectOrientation()) {
            orientationListener = null;
        }

        orientationChanged = false;

        // Launch actions are taken only on a fresh start, not after recreation; dispatchPending
        // holds them until the controls are visible.
        if (savedInstanceState==null && PendingAction.isActionIntent(getIntent())) {
            Uri uri = getIntent().getData();
            pendingItem = uri != null ? PendingAction.fromUri(uri, getResources().getString(R.string.pathToken)): null;
            dispatchPending();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
                // Returning false means no options menu is shown.
                return false;
    }

    /**
     * Stops audio, then detaches the gallery adapter and the server listener, releases the route
     * references and drops the label and title views.
     */
    @Override
    protected void onDestroy() {
        disableIntroAudio();
        super.onDestroy();
        JGGalleryView gallery = (JGGalleryView)findViewById(R.id.backgroundGallery);
        if (gallery != null) {
            gallery.setAdapter(null);
        }
        if (serverListener!=null && ProjectManager.isInitialized()) {
            ProjectManager.getInstance().removeListener(serverListener);
        }
        releaseDownloads();
        infoFrame = null;
        titleText = null;
        titleFrame = null;
        prevLabel = null;
        nextLabel = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The settings item counts as handled without any further action here.
        return id == R.id.action_settings || super.onOptionsItemSelected(item);
    }

    /**
     * Stops the player but keeps introPlaying, so onResume restarts audio from the saved position.
     * It also suspends gallery views, evicts cached news images and stops orientation tracking.
     */
    @Override
    protected void onPause() {
        super.onPause();
        running = false;

        if (LogManager.getInstance()!=null) LogManager.getInstance().endSession();

        if (introPlaying) {
            stopIntroAudio();
        }

        JGGalleryView gallery = (JGGalleryView)findViewById(R.id.backgroundGallery);
        if (gallery != null) {
            gallery.suspendViews();
            if (ProjectManager.getInstance()!=null) {
                ProjectManager.getInstance().getNewsData().evictImageCache();
            }
        }

        if (orientationListener!=null) {
            orientationListener.disable();
        }
    }

    /**
     * After the user confirms, deferred stops a later state 5 from restarting the download. The
     * download is then cancelled, and event 70 is logged with the route target.
     */
    public void onPressCancel(View view) {
        if (updateItem==null) {
            return;
        }
        TextManager.getInstance().showYesNoFormattedDialog("alert_upd_cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deferred = true;
                cancelPendingDownload();
                LogManager.logData(70,String.valueOf(updateItem.getTarget()));
            }
        },null,this,updateItem.toString());
    }

    /**
     * Does nothing until the controls are visible, because openItem checks isActive.
     */
    public void onPressEnter(View view) {
        openItem(guideItem);
    }

    public void onPressHelp(View view) {
        if (orientationListener!=null) {
            orientationListener.disable();
        }
        startActivity(new Intent(this,SKHelpActivity.class).putExtra("com.meldetec.rutando.JGHelpActivity.default", 0));
        LogManager.logData(5,String.valueOf(0));
    }

    public void onPressNext(View view) {
        JGGalleryView view1 = (JGGalleryView) findViewById(R.id.backgroundGallery);
        if (view1!=null) {
            view1.slideToNext();
        }
    }

    public void onPressPrevious(View view) {
        JGGalleryView view1 = (JGGalleryView) findViewById(R.id.backgroundGallery);
        if (view1!=null) {
            view1.slideToPrevious();
        }
    }

    /**
     * A download is resumed only when tryStartUpdate starts nothing and the user had left through
     * openItem. restoreUpdate is cleared in every case, so this happens once per return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        running = true;

        if (LogManager.getInstance()!=null) LogManager.getInstance().beginSession();

        if (introPlaying) {
            playIntroAudio();
        }

        JGGalleryView gallery = (JGGalleryView)findViewById(R.id.backgroundGallery);
        if (gallery != null) {
            gallery.refreshViews();
        }

        if (ProjectManager.isInitialized()) {
            boolean started = ProjectManager.getInstance().tryStartUpdate(true);
            if (!started && restoreUpdate) {
                resumeDownload(updateItem);
            }
        }
        restoreUpdate = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle output) {
        output.putInt("introPosition", introPosition);
        output.putBoolean("restoreUpdate", restoreUpdate);
        super.onSaveInstanceState(output);
    }

    /**
     * Flips playback based on whether audio is playing now, and stores the choice so that onCreate
     * follows it next time.
     */
    public void onToggleAudio(View v) {
        audioEnabled = !introPlaying;
        AppSettings.getPreferences().edit().putBoolean("audioIntroEnabled", audioEnabled).apply();

        if (audioEnabled) {
            enableIntroAudio();
        } else {
            disableIntroAudio();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        MemoryManager.getInstance().recycleAll();
        super.onTrimMemory(level);
    }

    /**
     * Orientation tracking restarts whenever the window regains focus, for example on return from
     * help, which turns it off.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (orientationListener!=null) {
                orientationListener.enable();
            }
        }
    }

    private void enableIntroAudio() {
        if (!introPlaying) {
            introPlaying = true;
            playIntroAudio();
        }
    }

    /**
     * Unlike stopIntroAudio, this also resets the position, so the next start plays from the
     * beginning.
     */
    private void disableIntroAudio() {
        if (introPlaying) {
            introPlaying = false;
            stopIntroAudio();
            introPosition = 0;
        }
    }

    /**
     * Passes the action to the main screen in a nested bundle, only while the controls are
     * visible. Setting restoreUpdate lets onResume resume the download. Clearing
     * orientationChanged and stopping tracking keep the return to natural orientation from
     * reopening the item.
     */
    public void openItem(PendingAction item) {
        if (isActive) {
            orientationChanged = false;
            restoreUpdate = true;
            if (orientationListener!=null) {
                orientationListener.disable();
            }
            Intent intent = new Intent(this, SKMainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.meldetec.rutando.JGMainActivity.showItem", item);
            startActivity(intent.putExtra("bundle", bundle));
        }
    }

    private void prepareExtras() {

    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in; a failure to start it is only
     * logged.
     */
    public void dialPhone(String phoneNumber) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL,
            Uri.parse("tel:" + phoneNumber));
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Log.e("TourGuideApp", "Can't open dial for " + phoneNumber);
        }
    }

    /**
     * Returns false instead of throwing when no activity can view the URI.
     */
    public boolean openUri(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                uri);
            startActivity(intent);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private void refreshLinkView() {
        if (currentItem!=null) {
            setLinkItem(currentItem.getBanner(),currentItem.getButtonOnBitmap(),currentItem.getButtonBitmap());
        }
    }

    private void showLinkItem(BannerInfo item) {
        linkView.bind(item!=null?filterItem(item):null,null,null);
    }

    /**
     * Banners that filterItem rejects are bound as null; nothing happens when the layout has no
     * link view.
     */
    private void setLinkItem(BannerInfo info, Drawable on, Drawable off) {
        if (linkView!=null) {
            linkView.bind(info!=null?filterItem(info):null,on,off);
        }
    }

    /**
     * Modes 1 and 2 install a fresh news adapter only while galleryPending is set, and enable the
     * gallery. Mode 3 disables the gallery and sets galleryPending, so the next 1 or 2 rebuilds
     * it. Other modes change nothing.
     */
    private void onServerStateChanged(int server) {
        switch (server) {
            case 1:
            case 2:
                if (galleryPending) {
                    JGGalleryView gallery = (JGGalleryView)findViewById(R.id.backgroundGallery);
                    gallery.setAdapter(new ItemGalleryAdapter(ProjectManager.getInstance().getNewsData().getDisplayedNews(),getApplicationContext()));
                    setGalleryEnabled(true);
                }
                galleryPending = false;
                break;
            case 3:
                setGalleryEnabled(false);
                galleryPending = true;
                break;
        }
    }

    private void updateProgressText(int progress,int total) {
        // The percent is truncated and is 0 when total is 0; for example, 2 of 3 gives 66. The bar
        // takes the raw counts as its max and progress.
        int percent = (int) (total > 0 ? progress/ ((float) total) * 100 : 0);
        if (progressFormat != null) {
            ViewUtils.setTextValue(statusText, String.format(progressFormat, percent));
        }
        if (progressBar != null) {
            progressBar.setMax(total);
            progressBar.setProgress(progress);
        }
    }

    private void updateDownloadProgress(GuideDownload download) {
        if (download!=null) {
            updateProgressText(download.getProgress(),download.getTotalSize());
        }
    }

    /**
     * Enabling shows both arrows; disabling removes them from the layout.
     */
    private void setGalleryEnabled(boolean enable) {
        JGGalleryView gallery = (JGGalleryView)findViewById(R.id.backgroundGallery);
        if (gallery!=null) {
            gallery.setEnabled(enable);
        }
        int visibility = enable ? View.VISIBLE: View.GONE;
        ViewUtils.setVisibilityValue(prevButton,visibility);
        ViewUtils.setVisibilityValue(nextButton, visibility);
    }

    /**
     * Handles status, progress and state changes for updateItem; loadIntroState and resumeDownload
     * also call onStateChanged directly to replay the route's state.
     */
    PoiListener downloadListener = new ActionListenerAdapter() {

        @Override
        public void onStatusChanged(SendaItem item,GuideDownload download, int status) {
            // Statuses change only the progress text, the bar and the cancel button; the button
            // appears for statuses 1, 2, 3 and 5 only while updating.
            switch (status) {
                case -1:
                    ViewUtils.setVisibilityValue(cancelButton, View.GONE);
                    hideView(findViewById(R.id.downloadingFrame),true,400);
                    delayed = true;
                    break;
                case 3:
                    progressFormat = getResources().getString(updating ?
                        R.string.download_status_updating: R.string.download_status_downloading);
                    updateDownloadProgress(item.getDownloadTask());
                    ViewUtils.setVisibilityValue(cancelButton, updating ? View.VISIBLE : View.GONE);
                    break;
                case 5:
                    progressFormat = getResources().getString(updating ?
                        R.string.download_status_updating_map: R.string.download_status_downloading_map);
                    updateDownloadProgress(item.getDownloadTask());
                    ViewUtils.setVisibilityValue(cancelButton, updating ? View.VISIBLE : View.GONE);
                    break;
                case 6:
                    ViewUtils.setVisibilityValue(cancelButton, View.GONE);
                    // Forces a full bar and 100 percent, then replaces the text with the finishing
                    // message.
                    updateProgressText(1,1);
                    ViewUtils.setTextValue(statusText,getResources().getString(updating?
                        R.string.finishing_status_updating_map: R.string.finishing_status_downloading_map));
                    break;
                case 1:
                case 2:
                    ViewUtils.setVisibilityValue(cancelButton, updating ? View.VISIBLE : View.GONE);
                    ViewUtils.setTextValue(statusText,getResources().getString(R.string.download_status_preparing));
                    break;
            }
        }

        @Override
        public void onProgressChanged(SendaItem base, GuideDownload download, int position, int total) {
            updateProgressText(position,total);
        }

        @Override
        public void onStateChanged(SendaItem action, int state, int options) {
            boolean item = false;

            // Only a new state is handled. Each one first hides the controls, and the branches
            // below decide whether they come back.
            if (downloadState!=state) {
                downloadState = state;
                setControlsVisible(View.INVISIBLE);
                switch (state) {
                    // State 4 ends any pending download, hides its frame, refreshes the gallery
                    // and shows the controls.
                    case 4:
                        if (downloadPending) {
                            downloadPending = false;
                            hideView(findViewById(R.id.downloadingFrame), true, 400);
                        }
                        resetGallery();
                        setControlsVisible(View.VISIBLE);
                        break;
                    case 6:
                    case 7:
                        // States 6 and 7 are left alone while the server is reachable. Otherwise,
                        // during an update, a cancel is tried and the controls come back; outside
                        // an update they stay hidden.
                        if (serverAvailable) {
                            break;
                        }
                        if (updating) {
                            cancelPendingDownload();
                            setControlsVisible(View.VISIBLE);
                        }
                        break;
                    // State 3 always starts a download with download wording rather than update
                    // wording.
                    case 3:
                        updating = false;
                        item = true;
                        break;
                    case 5:
                        updating = true;
                        // State 5 starts an update only if the user has not cancelled and the
                        // server is reachable; otherwise the controls are shown.
                        item = !deferred && serverAvailable;
                        if (!item) {
                            setControlsVisible(View.VISIBLE);
                        }
                        break;
                }
                if (item) {
                    startDownload(action);
                }
            }
        }
    };

    /**
     * Clears deferred and delayed and resets downloadState, so the replayed state is handled as
     * new; null items and items in state 4 are skipped.
     */
    private void resumeDownload(SendaItem item) {
        if (item!=null && item.getState()!=4) {
            deferred = false;
            delayed = false;
            downloadState = -1;
            downloadListener.onStateChanged(item,item.getState(),0);
        }
    }

    /**
     * Shows the downloading frame with the download or update title, then queues the item;
     * ProjectManager must already be initialized.
     */
    private void beginDownloadUi(SendaItem item) {
        ViewUtils.setVisibilityValue(cancelButton, updating ? View.VISIBLE : View.GONE);
        ViewUtils.setTextValue(statusText,getResources().getString(updating?
            R.string.view_01_progress_title_update: R.string.view_01_progress_title));
        showView(findViewById(R.id.downloadingFrame), true, 400);

        ProjectManager.getInstance().addToQueue(item);
    }
}
