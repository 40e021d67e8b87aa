/*
 * Hosts a single-activity navigation stack of screens and keeps it in step with the fragment
 * manager's back stack and the analytics download callbacks. Each navigation request saves the top
 * fragment's state, pushes a BackStackEntry, then replaces the container or adds an overlay
 * fragment on top. A busy flag, counted through pendingPops, makes new requests return early until
 * every animated fragment operation has reported completion via setLoading. Guide entries retain a
 * shared holder and push translations when pushed, and release both when popped or when state is
 * saved. A device orientation listener can close the root project screen when the device is
 * turned.
 */
package app.config2;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;

import com.meldetec.rutando.visitaVillanueva.R;
import com.meldetec.rutando.visitaVillanueva.SKGalleryActivity;
import com.meldetec.rutando.visitaVillanueva.SKHelpActivity;

import app.view.BaseFragment;
import app.card.Card2Fragment;
import app.card.CardFragment;
import app.config.PlistSettings;
import app.core.ProjectManager;
import app.data.WelsaTra;
import app.data.SendaItem;
import app.db.JGDatabase;
import app.diag.BitmapCache;
import app.diag.DialogQueue;
import app.diag.LogManager;
import app.diag.MemoryManager;
import app.gallery2.CachedImage;
import app.guide.GuideMenuFragment;
import app.guide2.BaseGuideFragment;
import app.holder.GuideHolder;
import app.action.PendingAction;
import app.action.ProgressSource;
import app.item.Program;
import app.panorama.PanoFragment;
import app.params.ParamMap;
import app.params.TextManager;
import app.pending.PendingGuideFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class MainActivity extends Activity implements GalleryBridge {
    /**
     * Entries in push order; the last element is always the same object as currentEntry once
     * anything has been pushed.
     */
    private ArrayList navigationStack;
    private BackStackEntry currentEntry;
    private OrientationEventListener orientationListener;
    /**
     * Count of panorama entries on the stack, raised in pushEntry and lowered in clearScreen;
     * restoreStack recounts it from zero.
     */
    private int panoCount;
    private boolean orientationListening;
    /**
     * Set by the orientation listener once the device has been seen outside the pose that triggers
     * backIfProject; the trigger only fires after this is true.
     */
    private boolean pendingOrientation;
    /**
     * True unless the activity was launched straight into a ready deep-link action; controls
     * whether the orientation listener is created at all.
     */
    private boolean orientationRequired;
    private PendingAction pendingAction;
    /**
     * Stays false until the download-finished callback arrives for the pending guide;
     * setForeground then runs the action once the pending screen has gone.
     */
    private boolean pendingActionReady;
    private int helpTopic;
    /**
     * Number of further setLoading completions to swallow before busy clears; set to
     * transitionCount minus one when a transaction starts.
     */
    private int pendingPops;
    private boolean busy;
    /**
     * Maps guide id to a GuideHolder whose retain count matches the number of stack entries
     * holding that guide.
     */
    private SparseArray guideHolders;
    private boolean stateSaved;
    /**
     * Builds the user message for a guide download result and reacts to whether it was shown;
     * every guide loaded here is released with releaseBase before returning.
     */
    private DialogQueue.MessageResolver guideListener = new DialogQueue.MessageResolver() {
        @Override
        public Bundle resolve(Bundle extras, int state) {
            // Returning null means no message is shown, which also happens when the guide id
            // cannot be loaded or a pending action consumes a finished download.
            if (extras == null) {
                return null;
            }
            int guideId = extras.getInt("guideId");
            SendaItem guide = ProjectManager.getInstance().getDataStore().loadGuide(guideId);
            if (guide != null) {
                Bundle msgData = null;
                switch(state) {
                    // State 0 is the finished download: with a pending action waiting, the pending
                    // screen is popped and the action runs later from setForeground instead of
                    // showing a message.
                    case 0:
                        if (pendingAction != null) {
                            pendingActionReady = true;
                            clearScreen();
                        } else {
                            msgData = new Bundle();
                            // Message type 1 is used only when no guide screens are open, so
                            // onResult can offer to open the guide; otherwise type 0 is sent.
                            msgData.putInt("messageType", (guideHolders.size() > 0) ? 0 : 1);
                            msgData.putString("messageId", "download_finished");
                            msgData.putStringArray("messageArgs", new String[]{"$[guide]", guide.toString()});
                        }
                        break;
                    // State 1 is a failed download; errorType 21 and -1 pick their own message
                    // ids, anything else the generic one, each choosing an update variant when the
                    // guide has a newer data version.
                    case 1: {
                        msgData = new Bundle();
                        msgData.putInt("messageType", 0);
                        int error = extras.getInt("errorType");
                        String msgId = "alert_down_error";
                        switch (error) {
                            case 21:
                                msgId = guide.hasNewDataVersion() ? "alert_down_error_guide_upd" : "alert_down_error_guide";
                                break;
                            case -1:
                                msgId = "alert_down_error_network";
                                break;
                            default:
                                msgId = guide.hasNewDataVersion() ? "alert_down_error_upd" : "alert_down_error";
                        }
                        msgData.putString("messageId", msgId);
                        msgData.putStringArray("messageArgs", new String[]{"$[guide]", guide.toString()});
                        // A failed download abandons the waiting action and closes its pending
                        // screen.
                        if (pendingAction != null) {
                            pendingAction = null;
                            clearScreen();
                        }
                    }
                }

                guide.releaseBase();
                return msgData;
            }

            return null;
        }

        @Override
        public void onResult(boolean shown, Bundle data) {
            if (shown && data != null) {
                int guideId = data.getInt("guideId");
                // Opens the guide only when no guide is held, i.e. when the user is not already
                // inside one.
                if (guideHolders.size() == 0) {
                    SendaItem guide = ProjectManager.getInstance().getDataStore().loadGuide(guideId);
                    if (guide != null) {
                        showMessage(guide, 0, guide.getDefaultProgram(), "");
                        guide.releaseBase();
                    }
                }
            }
        }
    };

    //region interfaces públicas
    @Override
    public void onTrimMemory(int level) {
        // Any of the listed levels recycles every managed bitmap; TRIM_MEMORY_RUNNING_MODERATE is
        // not among them and only reaches the superclass.
        if (level == ComponentCallbacks2.TRIM_MEMORY_BACKGROUND
                || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
                || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
                || level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE
                || level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
                || level == ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            MemoryManager.getInstance().recycleAll();
        }
        super.onTrimMemory(level);
    }

    @Override
    public void setLoading(boolean loading) {
        // Each call reports one finished fragment animation; the argument is not read, and
        // setForeground counts down pendingPops before clearing busy.
        setForeground(false, 1);
    }

    @Override
    public boolean hasNetwork() {
        // True only while two or more panorama entries are on the stack.
        return (panoCount > 1);
    }

    @Override
    public void setFlag(int type, boolean pref) {
        // A repeated value is ignored; with pref set the new mode is copied into every stacked
        // entry and persisted under "locationMode", otherwise only the current entry takes it.
        if (BackStackEntry.locationMode2 != type) {
            BackStackEntry.locationMode2 = type;
            if (pref) {
                for (BackStackEntry entry: (ArrayList<BackStackEntry>)navigationStack) {
                    BackStackEntry.setLocationModeOf(entry, type);
                }
                AppSettings.getPreferences().edit().putInt("locationMode", type).apply();
            } else if (currentEntry != null) {
                    BackStackEntry.setLocationModeOf(currentEntry, type);
            }
        }
    }

    @Override
    public void reportLocation(double latitude, double longitude, String label) {
        // Locale.ENGLISH keeps a dot as the decimal separator, so a latitude of 40.5 is formatted
        // as "40.500000" on any device locale.
        String src = String.format(Locale.ENGLISH, "%f,%f", latitude, longitude);
        String url = (label != null)?
            String.format("http://maps.google.com/maps?daddr=%s", src):
            String.format("http://maps.google.com/maps?daddr=%s", src);
        // The URL is handed to isFileAvailable, which starts a view activity for it.
        isFileAvailable(url);
    }

    @Override
    public void reportBounds(double longitudeSrc, double latitudeSrc, double longitudeDst, double latitudeDst, String label) {
        // Coordinates are written latitude first even though the parameters take longitude first.
        String src = String.format(Locale.ENGLISH, "%f,%f", latitudeSrc, longitudeSrc);
        String dst = String.format(Locale.ENGLISH, "%f,%f", latitudeDst, longitudeDst);
        String url = (label != null)?
            String.format("http://maps.google.com/maps?saddr=%s&daddr=%s", src, dst):
            String.format("http://maps.google.com/maps?saddr=%s&daddr=%s", src, dst);
        isFileAvailable(url);
    }

    @Override
    public boolean isFileAvailable(String url) {
        try {
            // Any exception from startActivity, such as no matching handler, is caught and
            // reported as false.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    @Override
    public boolean isImageCached(int type) {
        // Only type 1 opens the system location settings; every other type, or a failed start,
        // returns false.
        switch(type) {
            case 1:
                try {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    return true;
                } catch (Exception e) {
                    Log.e("Main Activity", "start Action " + e.getMessage());
                }
        }

        return false;
    }

    public void dial(String number) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is added, and failure to resolve a dialer is only logged.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)).
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch(Exception e) {
            Log.e("PhoneDialer", "Can't open dial for " + number);
        }
    }

    @Override
    public void showMessage(SendaItem guide, int mode, int flag, String flags) {
        // Requests arriving during a fragment transition are dropped, not queued.
        if (isBusy()) {
            return;
        }

        int status = guide.getOpenType();
        switch (status) {
            // Open type 0 replaces the container with a guide screen; open type 1 stacks the
            // guide's card over the current screen through saveRecord; other types do nothing.
            case 0:
                saveCurrentState();
                // saveCurrentState must run before pushEntry, because it looks up the fragment of
                // the entry that is still current.
                pushEntry(BackStackEntry.guideEntry(flag, mode, nameOrDefault(""), (Integer) guide.getTarget(), titleOrDefault(flags)));
                replaceFragment(currentFragmentPair(), R.animator.fragment_slide_in_left, R.animator.fragment_slide_out_right,
                        R.animator.fragment_slide_in_right, R.animator.fragment_slide_out_left);
                break;
            case 1:
                saveRecord(guide.getCard(), guide.getCardType(), (Integer) guide.getTarget(), mode,
                        flag, flags, null, null);
                break;
        }
    }

    @Override
    public void clearScreen() {
        if (isBusy()) {
            return;
        }

        // Leaving a panorama entry lowers panoCount before the entry is removed.
        int type = BackStackEntry.typeOf(currentEntry);
        if (type == BackStackEntry.SessionPano) {
            panoCount--;
        }

        if (navigationStack.size() > 0) {
            navigationStack.remove(navigationStack.size() - 1);
        }

        // When entries remain, the busy period spans transitionCount of the popped entry, which
        // matches the number of fragment operations the back-stack pop will animate.
        if (navigationStack.size() > 0) {
            BackStackEntry old = currentEntry;
            setForeground(true, BackStackEntry.transitionCountOf(old));
            // Pairs with the getImageAt call made by pushEntry for this entry.
            if (old.hasGuide()) {
                releaseWelsaTra(BackStackEntry.guideIdOf(old));
            }
            currentEntry = (BackStackEntry) navigationStack.get(navigationStack.size() - 1);
            // The static defaults are reset from the newly exposed entry so entries created next
            // inherit its settings.
            BackStackEntry.audioEnabled2 = BackStackEntry.isAudioEnabledOf(currentEntry);
            BackStackEntry.locationMode2 = BackStackEntry.locationModeOf(currentEntry);
            notifyPreviousFragment(old, currentEntry);
        }

        // The listener runs only while the single remaining entry is the project screen; if the
        // stack emptied, the size check keeps it off.
        setOrientationListening(currentEntry.getType() == BackStackEntry.SessionProject &&
            navigationStack.size() == 1);
        LogManager.log(6);
        // The superclass pops the fragment back stack; the root fragment was added without
        // addToBackStack, so at the root this finishes the activity.
        super.onBackPressed();
    }

    @Override
    public BackStackEntry getSettings(String tag) {
        // Searches from the top down, so the most recently pushed entry with a matching fragment
        // tag wins.
        for (int i = navigationStack.size() - 1; i >=0; i--) {
            if (tag.equals(((BackStackEntry) navigationStack.get(i)).getFragmentTag())) {
                return (BackStackEntry)navigationStack.get(i);
            }
        }

        return null;
    }

    @Override
    public BaseFragment getAlbum(String tag) {
        return (BaseFragment)getFragmentManager().findFragmentByTag(tag);
    }

    @Override
    public void saveRecord(String descrip, int type, int difficulty, int mode, int idx, String name, String poiTag, String poiDescrip) {
        if (isBusy()) {
            return;
        }

        // Card types -1 and 255 open nothing.
        if (type == -1 || type == 255) {
            return;
        }

        saveCurrentState();
        pushEntry(BackStackEntry.cardEntry(idx, mode, nameOrDefault(""), difficulty, titleOrDefault(name), descrip, type, poiTag, poiDescrip));
        // The card fragment is added over the screens beneath it rather than replacing them.
        popBack();
    }

    @Override
    public void loadImages(CachedImage[] images, JGDatabase database, int ini) {
        if (images == null || images.length == 0) {
            return;
        }

        if (orientationListener != null) {
            // The listener is disabled while the gallery is in front; onResume enables it again
            // only if listening is still wanted.
            orientationListener.disable();
        }
        // The images are copied into a Parcelable array so they can be put as an intent extra.
        Parcelable[] list = new Parcelable[images.length];
        System.arraycopy(images, 0, list, 0, images.length);
        Intent intent = new Intent(MainActivity.this, SKGalleryActivity.class);
        intent.putExtra("com.meldetec.rutando.JGGalleryActivity.images", list);
        intent.putExtra("com.meldetec.rutando.JGGalleryActivity.source", new JGDatabase.DatabaseParcelable(database));
        intent.putExtra("com.meldetec.rutando.JGGalleryActivity.default", ini);
        startActivity(intent);
    }

    @Override
    public void showImage(int topic) {
        // Stored topic is sent to the help screen by onPressHelp and saved across recreation.
        helpTopic = topic;
    }

    @Override
    public void setNavigationVisible(boolean visible, boolean pref) {
        // A repeated value is ignored; with pref set every stacked entry is updated and
        // "audioEnabled" persisted, otherwise only the current entry changes.
        if (BackStackEntry.audioEnabled2 != visible) {
            BackStackEntry.audioEnabled2 = visible;
            if (pref) {
                for (BackStackEntry entry: (ArrayList<BackStackEntry>)navigationStack) {
                    BackStackEntry.setAudioEnabledOf(entry, visible);
                }
                AppSettings.getPreferences().edit().putBoolean("audioEnabled", visible).apply();
            } else if (currentEntry != null) {
                    BackStackEntry.setAudioEnabledOf(currentEntry, visible);
            }
        }
    }

    @Override
    public boolean checkAccess(BaseFragment fragment, String tag, int animId, int fwdId) {
        if (isBusy()) {
            return false;
        }

        if (fragment != null) {
            saveCurrentState();
            // The supplied fragment becomes an overlay entry whose fragment tag is the given tag;
            // nothing beneath it is removed or hidden.
            pushEntry(BackStackEntry.tagEntry(tag));
            return addFragment(new Pair<String, BaseFragment>(tag, fragment), animId, 0, 0, fwdId, null, false);
        }

        return false;
    }

    @Override
    public boolean matchesFilter(PendingAction action, ProgressSource source) {
        if (isBusy()) return false;
        if (action == null) return false;
        // An action that can execute now runs at once: type 2 dials, types 0 and 1 open the URL,
        // and other types push the entry built by fromAction.
        if (action.canExecute(source, true)) {
            switch (action.getType()) {
                case 2:
                    dial(action.getPhone());
                    break;
                case 0:
                case 1:
                    isFileAvailable(action.getUrl());
                    break;
                default: {
                    BackStackEntry entry = BackStackEntry.fromAction(action);
                    if (entry != null) {
                        saveCurrentState();
                        pushEntry(entry);
                        // Card, panorama and direction entries are stacked as overlays via
                        // popBack; every other screen replaces the container.
                        switch (entry.getType()) {
                            case BackStackEntry.SessionAccess:
                            case BackStackEntry.SessionPano:
                            case BackStackEntry.SessionDirection:
                                return popBack();
                            default:
                                return replaceFragment(currentFragmentPair(), R.animator.fragment_slide_in_left, R.animator.fragment_slide_out_right,
                                    R.animator.fragment_slide_in_right, R.animator.fragment_slide_out_left);

                        }
                    }

                    break;
                }
            }
            // Reached also when fromAction yields null, so true is returned even though nothing
            // was pushed.
            return true;
        } else if (action.isPending()) {
            ParamMap map = action.getParams();
            pendingActionReady = false;
            saveCurrentState();
            PendingGuideFragment fragment = PendingGuideFragment.newInstance();
            pushEntry(BackStackEntry.pendingEntry(map.getInt("program"), map.getInt("package"), map.getInt("guide"), "GuidePendingFragment"));
            pendingAction = action;
            return addFragment(new Pair<>("GuidePendingFragment", fragment),
                    R.animator.fragment_slide_in_up, 0, 0, R.animator.fragment_slide_out_down, null, false);
        }
        return false;
    }

    //endregion

    //region ciclo de vida
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs the optional reset hook; returning false means no options menu is displayed.
        if (AppSettings.resetTask != null) {
            AppSettings.resetTask.run();
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is reported as handled without further action.
        return (id == R.id.action_settings) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        clearScreen();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forces portrait again after every configuration change.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);   //deshabilita el cambio
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The stack is written through each entry's writeToParcel.
        outState.putParcelableArrayList("navigationStack", navigationStack);
        outState.putInt("help", helpTopic);
        outState.putInt("openPano", panoCount);
        outState.putBoolean("orientationRequired", orientationRequired);
        outState.putParcelable("pendingAction", pendingAction);
        ProjectManager.getInstance().saveState(outState);
        // Releases every guide held by the stack; onResume rebuilds the stack with restoreStack to
        // retain them again, so the two steps stay paired.
        releaseGuides();
        stateSaved = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stateSaved = false;
        pendingOrientation = false;
        // A new instance starts with a null field, so each created activity gets an empty map.
        if (guideHolders == null) {
            guideHolders = new SparseArray();
        }
        setContentView(R.layout.activity_skmain);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (ProjectManager.isInitialized()) {
            ProjectManager.getInstance().setAutoUpdate(true);
        }
        // On recreation the saved stack is replayed through pushEntry, re-retaining guides and
        // making the last entry current before its audio and location settings are copied into the
        // static defaults.
        if (savedInstanceState != null) {
            orientationRequired = savedInstanceState.getBoolean("orientationRequired", true);
            restoreStack(savedInstanceState.getParcelableArrayList("navigationStack"));
            helpTopic = savedInstanceState.getInt("help", 1);
            panoCount = savedInstanceState.getInt("openPano", 0);
            BackStackEntry.audioEnabled2 = BackStackEntry.isAudioEnabledOf(currentEntry);
            BackStackEntry.locationMode2 = BackStackEntry.locationModeOf(currentEntry);
            pendingAction = savedInstanceState.getParcelable("pendingAction");
        } else {
            // A fresh start takes the defaults from stored preferences, audio on and location mode
            // 0 when unset.
            BackStackEntry.audioEnabled2 = AppSettings.getPreferences().getBoolean("audioEnabled", true);
            BackStackEntry.locationMode2 = AppSettings.getPreferences().getInt("locationMode", 0);
            panoCount = 0;
            helpTopic = 1;

            Boolean showDefault;
            PendingAction defAction = null;
            // A start action comes either from a bundle extra or from the intent's data Uri,
            // parsed with the pathToken string as prefix.
            Bundle bundle = getIntent().getParcelableExtra("bundle");
            if (bundle != null) {
                bundle.setClassLoader(PendingAction.class.getClassLoader());
                defAction = bundle.getParcelable("com.meldetec.rutando.JGMainActivity.showItem");
            } else if (PendingAction.isActionIntent(getIntent())) {
                Resources res = getResources();
                String prefix = res.getString(R.string.pathToken);
                final Uri data = getIntent().getData();
                if (data != null) {
                    defAction = PendingAction.fromUri(data, prefix);
                }
            }
            // Only a ready action opens its own screen; otherwise, or when fromAction gives null,
            // the project screen is used.
            showDefault = (defAction != null) && defAction.isReady(null);
            BackStackEntry entry;
            entry = (showDefault)?
                BackStackEntry.fromAction(defAction):
                BackStackEntry.projectEntry();
            if (entry == null) {
                showDefault = false;
                entry = BackStackEntry.projectEntry();
            }

            orientationRequired = !showDefault;

            if (entry != null) {
                navigationStack = new ArrayList();
                pushEntry(entry);
                Pair<String, BaseFragment> fwdData = currentFragmentPair();
                if (fwdData != null) {
                    // The first fragment is added without addToBackStack so a back press at the
                    // root finishes the activity.
                    getFragmentManager().beginTransaction()
                        .add(R.id.main_container, (Fragment) fwdData.second, fwdData.first).commit();
                }
                if (defAction != null) {
                    if (defAction.isPending()) {
                        final PendingAction action = defAction;
                        Handler handler = new Handler();
                        // The pending action is posted with a 100 ms delay rather than run inside
                        // onCreate, so it starts after the initial fragment transaction has been
                        // committed.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                matchesFilter(action, null);
                            }
                        }, 100);
                    }
                }
            }
        }

        if (orientationRequired) {
            // Tracks the device rotation as a quadrant 0 to 3 and closes the root project screen
            // after the device is first held in one pose and then turned into the other.
            this.orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                private int lastOrientation = -1;
                private boolean naturalOrientation = BitmapCache.getInstance().isNaturalOrientation(getApplicationContext());

                @Override
                public void onOrientationChanged(int orientation) {
                    if (orientation == ORIENTATION_UNKNOWN) {
                        return;
                    }

                    int current;
                    if (lastOrientation == ORIENTATION_UNKNOWN) {
                        // The first reading is rounded to the nearest quadrant, e.g. 100 degrees
                        // gives (145 / 90) % 4 = 1, and 350 gives 395 / 90 = 4, which wraps to 0.
                        current = ((orientation + 45) / 90) % 4;
                    } else {
                        // Later readings apply hysteresis: only 71 to 109, 161 to 199 and 251 to
                        // 289 pick quadrants 1, 2 and 3; below 20 or above 340 means 0, and values
                        // between the bands are ignored.
                        if (orientation >= 20 && orientation <= 340) {
                            if (orientation > 70 && orientation < 110) {
                                current = 1;
                            } else if (orientation > 160 && orientation < 200) {
                                current = 2;
                            } else if (orientation > 250 && orientation < 290) {
                                current = 3;
                            } else {
                                return;
                            }
                        } else {
                            current = 0;
                        }
                    }

                    if (current != lastOrientation) {
                        lastOrientation = current;
                        // For a device whose natural orientation is portrait, quadrants 1 and 3
                        // trigger; otherwise 0 and 2 do.
                        if (naturalOrientation && (current == 1 || current == 3) || !naturalOrientation && (current == 2 || current == 0)) {
                            if (pendingOrientation && orientationListening) {
                                backIfProject();
                            }
                        } else {
                            pendingOrientation = true;
                        }
                    }
                }
            };
            // Devices without a usable sensor get no listener, and every later use checks for
            // null.
            if (!orientationListener.canDetectOrientation()) {
                orientationListener = null;
            }
        }

        // The listener starts active only when required and the current entry is the project
        // screen.
        orientationListening = orientationRequired && currentEntry != null && currentEntry.getType() == BackStackEntry.SessionProject;
        if (ProjectManager.getInstance() != null) {
            ProjectManager.getInstance().getAnalytics().setBridge(MainActivity.this);
            ProjectManager.getInstance().getAnalytics().setMessageResolver(guideListener);
            ProjectManager.getInstance().restoreState(savedInstanceState);
        }
        pendingPops = 0;
        // busy is forced true so the following setForeground(false, 1) passes its change check,
        // tells analytics the activity is idle and handles any pending action.
        busy = true;
        setForeground(false, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (LogManager.getInstance() != null) {
            LogManager.getInstance().beginSession();
        }
        // Enabled only while listening is wanted, matching setOrientationListening.
        if (orientationListener != null && orientationListening) {
            orientationListener.enable();
        }
        if (ProjectManager.getInstance() != null) {
            ProjectManager.getInstance().getAnalytics().setBridge(MainActivity.this);
            ProjectManager.getInstance().getAnalytics().setMessageResolver(guideListener);
        }
        if (ProjectManager.getInstance() != null) {
            ProjectManager.getInstance().getAnalytics().setActive(true);
        }
        // Set by onSaveInstanceState when the activity was not destroyed; rebuilding the stack
        // re-retains the guides released there.
        if (stateSaved) {
            restoreStack(navigationStack);
            stateSaved = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (LogManager.getInstance() != null) {
            LogManager.getInstance().endSession();
        }
        if (orientationListener != null && orientationRequired) {
            orientationListener.disable();
        }
        if (ProjectManager.getInstance() != null) {
            ProjectManager.getInstance().getAnalytics().setActive(false);
        }
        if (ProjectManager.getInstance() != null) {
            // The analytics callbacks are cleared while paused and set again in onResume.
            ProjectManager.getInstance().getAnalytics().setMessageResolver(null);
            ProjectManager.getInstance().getAnalytics().setBridge(null);
        }
    }

    @Override
    protected void onDestroy() {
        if (ProjectManager.getInstance() != null) {
            ProjectManager.getInstance().getAnalytics().setMessageResolver(null);
            ProjectManager.getInstance().getAnalytics().setBridge(null);
        }
        super.onDestroy();
    }
    //endregion

    //region interceptores de widgets
    public void onPressBack(View target) {
        clearScreen();
    }

    public void onPressHelp(View target) {
        if (orientationListener != null) {
            orientationListener.disable();
        }
        // Logs event 5 with the current help topic before opening the help screen at that topic.
        LogManager.logData(5, String.valueOf(helpTopic));
        Intent intent = new Intent(MainActivity.this, SKHelpActivity.class);
        intent.putExtra("com.meldetec.rutando.JGHelpActivity.default", helpTopic);
        startActivity(intent);
    }
    //endregion

    //region pila de segments
    public static class BackStackEntry implements Parcelable {
        private static final int SessionProject = 1;
        private static final int SessionProgram = 2;
        private static final int SessionGuide = 5;
        private static final int SessionAccess = 6;
        private static final int SessionPano = 7;
        private static final int SessionDirection = 9;
        private static final int SessionPending = 8;
        /**
         * Current defaults that each newly constructed entry copies into its own audioEnabled and
         * locationMode.
         */
        static boolean audioEnabled2;
        static int locationMode2;
        private int type;
        private int guideId;
        private int locationMode;
        private int itemId;
        private boolean audioEnabled;
        private boolean replaced;
        private int packageId;
        private String programName;
        private String title;
        private String tag;
        private String cardName;
        private Bundle arguments;
        private String poiTag;
        private String poiName;
        private ParamMap extras;
        /**
         * Number of fragment operations the transaction that showed this entry performed, used as
         * the busy count when it is popped.
         */
        private int transitionCount;
        public static final Parcelable.Creator<BackStackEntry> CREATOR = new Parcelable.Creator<BackStackEntry>() {
            @Override
            public BackStackEntry createFromParcel(Parcel source) {
                return new BackStackEntry(source);
            }

            @Override
            public BackStackEntry[] newArray(int size) {
                return new BackStackEntry[size];
            }
        };
        /**
         * Null strings become empty, except the two point-of-interest values, which keep null; idx
         * goes to itemId, mode to packageId and difficulty to guideId.
         */
        BackStackEntry(int type, int idx, int mode, int difficulty, String program, String title,
                              String cardName, String tag, String poiTag, String poiName) {
            this.type = type;
            itemId = idx;
            packageId = mode;
            guideId = difficulty;
            programName = (program != null)? program: "";
            this.title = (title != null)? title: "";
            this.tag = (tag != null)? tag: "";
            this.cardName = (cardName != null)? cardName: "";
            arguments = null;
            this.replaced = false;
            this.poiTag = poiTag;
            this.poiName = poiName;
            audioEnabled = audioEnabled2;
            locationMode = locationMode2;
            extras = null;
            transitionCount = 0;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; pending entries carry only
         * the tag, and higher types add progressively more fields.
         */
        BackStackEntry(Parcel src) {
            type = src.readInt();
            transitionCount = src.readInt();
            if (type == SessionPending) {
                tag = (String) src.readValue(String.class.getClassLoader());
            } else if (type > 1) {
                itemId = src.readInt();
                programName = (String) src.readValue(String.class.getClassLoader());
                if (type > 2) {
                    packageId = src.readInt();
                    title = src.readString();
                    if (type > 3) {
                        guideId = src.readInt();
                        if (type > 5) {
                            cardName = (String) src.readValue(String.class.getClassLoader());
                            tag = (String) src.readValue(String.class.getClassLoader());
                            poiTag = (String) src.readValue(String.class.getClassLoader());
                            poiName = (String) src.readValue(String.class.getClassLoader());
                        }
                    }
                }
            }

            replaced = src.readByte() != 0;
            audioEnabled = src.readByte() != 0;
            locationMode = src.readInt();
            // The stored length is the flat key/value array length, e.g. 4 for two pairs, and the
            // array is rebuilt with ParamMap.fromArray.
            int extrasLength = src.readInt();
            if (extrasLength > 0) {
                String[] values = new String[extrasLength];
                src.readStringArray(values);
                extras = ParamMap.fromArray(values);
            } else {
                extras = null;
            }
            arguments = (Bundle) src.readValue(Bundle.class.getClassLoader());
        }

        static BackStackEntry fromAction(PendingAction action) {
            if (action == null) {
                return projectEntry();
            }

            ParamMap map = action.getParams();
            // Types 0, 1 and 2 are handled directly by matchesFilter, so no entry is built for
            // them.
            switch (action.getType()) {
                case 0:
                case 1:
                case 2:
                    return null;

                case 8: {
                    int program = map.getInt("program");
                    int view = map.getInt("package");
                    int guide = map.getInt("guide");
                    // The optional "poi" value is stored as an extra only when it is not empty.
                    return guideEntry(program, view, "", guide, "").
                        putExtra2("poi", map.getStringOr("poi", ""));
                }

                case 5: {
                    // Fills openType, type and card from the stored guide, if it loads; when
                    // openType is not 0 control falls through to case 6 and a card entry is built
                    // from those values.
                    fillFromGuide(map);
                    if (map.getIntOr("openType", 0) == 0) {
                        return guideEntry(map.getInt("program"), map.getInt("package"), "", map.getInt("guide"), "");
                    }
                }

                case 6: {
                    int type = map.getIntOr("type", 0);
                    // Card types -1 and 255 produce no entry, matching saveRecord.
                    if (type == -1 || type == 255) {
                        return null;
                    } else {
                        return cardEntry(map.getInt("program"), map.getInt("package"), "", map.getInt("guide"),
                            "", map.getStringOr("card", ""), type, "", "");
                    }
                }

                case 3: {
                    // Without the "hasProgramView" setting the program id is kept on a project
                    // entry instead of a program entry.
                    if (PlistSettings.getInstance().getBoolean("hasProgramView", false)) {
                        return programEntry(map.getInt("program"), null);
                    } else {
                        return projectEntry().setItemId(map.getInt("program"));
                    }
                }

                default:
                    return projectEntry();
            }
        }

        static BackStackEntry projectEntry() {
            return new BackStackEntry(SessionProject, 0, 0, 0, null, null, null, null, null, null);
        }

        static BackStackEntry programEntry(int idx, String name) {
            return new BackStackEntry(SessionProgram, idx, 0, 0, name, null, null, null, null, null);
        }

        static BackStackEntry guideEntry(int idx, int mode, String title, int difficulty, String name) {
            return new BackStackEntry(SessionGuide, idx, mode, difficulty, name, title, null, null, null, null);
        }

        static BackStackEntry cardEntry(int idx, int mode, String title, int difficulty, String name, String cardName, int type,
                                        String poiTag, String poiName) {
            // Card type 1 gives a panorama entry, type 2 a direction entry, and any other type a
            // plain card entry.
            switch (type) {
                case 1:
                    return panoEntry(idx, mode, title, difficulty, name, cardName, poiTag, poiName);
                case 2:
                    return new BackStackEntry(SessionDirection, idx, mode, difficulty, name, title, cardName, null, poiTag, poiName);
                default:
                    return new BackStackEntry(SessionAccess, idx, mode, difficulty, name, title, cardName, null, poiTag, poiName);
            }
        }

        static BackStackEntry panoEntry(int idx, int mode, String title, int difficulty, String name, String cardName,
                                        String poiTag, String poiName) {
            return new BackStackEntry(SessionPano, idx, mode, difficulty, name, title, cardName, null, poiTag, poiName);
        }

        static BackStackEntry tagEntry(String tag) {
            return new BackStackEntry(SessionPending, 0, 0, 0, null, null, null, tag, null, null);
        }

        /**
         * Unlike tagEntry, this records the program, package and guide ids as well as the tag.
         */
        static BackStackEntry pendingEntry(int idx, int mode, int guide, String tag) {
            return new BackStackEntry(SessionPending, idx, mode, guide, null, null, null, tag, null, null);
        }

        /**
         * Writes guide values as strings into the map; when the guide cannot be loaded the map is
         * left unchanged and callers fall back to the defaults given to getIntOr.
         */
        static void fillFromGuide(ParamMap map) {
            SendaItem guide = ProjectManager.getInstance().getDataStore().loadGuide(map.getInt("guide"));
            if (guide != null) {
                map.put("openType", String.valueOf(guide.getOpenType()));
                map.put("type", String.valueOf(guide.getCardType()));
                map.put("card", guide.getCard());
                guide.releaseBase();
            }
        }

        static boolean isReplaced(BackStackEntry entry) {
            return entry.replaced;
        }

        static boolean isAudioEnabledOf(BackStackEntry entry) {
            return entry.audioEnabled;
        }

        static String titleOf(BackStackEntry entry) {
            return entry.title;
        }

        static int transitionCountOf(BackStackEntry entry) {
            return entry.transitionCount;
        }

        static int guideIdOf(BackStackEntry entry) {
            return entry.guideId;
        }

        static int locationModeOf(BackStackEntry entry) {
            return entry.locationMode;
        }

        static String programNameOf(BackStackEntry entry) {
            return entry.programName;
        }

        static int typeOf(BackStackEntry entry) {
            return entry.type;
        }

        static void setAudioEnabledOf(BackStackEntry entry, boolean enabled) {
            entry.audioEnabled = enabled;
        }

        static void setLocationModeOf(BackStackEntry entry, int locationType) {
            entry.locationMode = locationType;
        }

        static void setTransitionCount(BackStackEntry entry, int count) {
            entry.transitionCount = count;
        }

        int getType() {
            return type;
        }

        public boolean isAudioEnabled() {
            return audioEnabled;
        }
        boolean isCardType() {
            // Types 6, 7 and 9 count as cards; 8 is the overlay type and excluded.
            return type >= 6 && type != 8;
        }
        boolean isTagEntry() {
            return type == SessionPending;
        }
        public boolean hasPoi() {
            return !TextManager.isEmpty(poiName) || !TextManager.isEmpty(poiTag);
        }
        boolean hasGuide() {
            // These four types hold a guide, which pushEntry retains and clearScreen releases.
            return type == SessionGuide || type == SessionDirection || type == SessionAccess || type == SessionPano;
        }
        @Override
        public int describeContents() {
            return 0;
        }

        public boolean isProcessed() {
            // An entry without extras counts as processed.
            return extras == null || extras.getBoolean("processed");
        }
        public void markProcessed() {
            if (!isProcessed()) {
                // Sets "processed" to "1"; a processed entry or one without extras is left
                // unchanged.
                extras.put("processed", "1");
            }
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(type);
            dest.writeInt(transitionCount);
            // Field groups are written only for the types that use them, and the Parcel
            // constructor must stay in the same order.
            if (type == SessionPending) {
                dest.writeValue(tag);
            } else if (type > 1) {
                dest.writeInt(itemId);
                dest.writeValue(programName);
                if (type > 2) {
                    dest.writeInt(packageId);
                    dest.writeString(title);
                    if (type > 3) {
                        dest.writeInt(guideId);
                        if (type > 5) {
                            dest.writeValue(cardName);
                            dest.writeValue(tag);
                            dest.writeValue(poiTag);
                            dest.writeValue(poiName);
                        }
                    }
                }
            }

            dest.writeByte((byte)(replaced? 1: 0));
            dest.writeByte((byte)(audioEnabled? 1: 0));
            dest.writeInt(locationMode);
            // the extras travel as a flat key/value array
            if (extras != null && extras.size() > 0) {
                // Writes the array length, twice the pair count, so the reader can size its array.
                dest.writeInt(extras.size() * 2);
                dest.writeStringArray(extras.toArray());
            } else {
                dest.writeInt(0);
            }
            dest.writeValue(arguments);
        }

        Bundle ensureArguments() {
            if (arguments == null) {
                arguments = new Bundle();
            }
            return arguments;
        }

        public Bundle getArguments() {
            return arguments;
        }

        void setReplaced(boolean replace) {
            replaced = replace;
        }

        String getFragmentTag() {
            // The program type and any unknown type have no tag, which makes currentFragmentPair
            // return null and no fragment transaction happen.
            switch (type) {
                case SessionProject:
                    return "ProjectFragment";
                case SessionGuide:
                    return "GuideFragment";
                case SessionAccess:
                    return "CardFragment";
                case SessionPano:
                    return "PanoFragment";
                case SessionPending:
                    return tag;
                case SessionDirection:
                    return "Card2Fragment";
                default:
                    return null;
            }
        }

        BackStackEntry setItemId(int idx) {
            this.itemId = idx;
            return this;
        }

        public int getItemId() {
            return itemId;
        }

        public int getPackageId() {
            return packageId;
        }

        public int getGuideId() {
            return guideId;
        }

        public int getLocationMode() {
            return locationMode;
        }

        public String getProgramName() {
            return (programName == null)? "": programName;
        }

        public String getCardName() {
            return cardName;
        }

        public SendaItem getGuide() {
            return ProjectManager.getInstance().getDataStore().loadGuide(guideId);
        }

        public Program getProgram() {
            // Id -2 selects the main program and -3 the alternate one, each retained before
            // returning; other negative ids give null, and non-negative ids are loaded by id.
            if (itemId < 0) {
                Program program;
                if (itemId == -2) {
                    program = ProjectManager.getInstance().getDataStore().getMainProgram();
                } else if (itemId == -3) {
                    program = ProjectManager.getInstance().getDataStore().getAltProgram();
                } else {
                    program = null;
                }
                if (program != null) {
                    program.retainBase();
                }
                return program;
            }
            return ProjectManager.getInstance().getDataStore().loadProgram(itemId);
        }

        /**
         * An empty or null value removes the key instead, so the extras never hold empty strings.
         */
        BackStackEntry putExtra2(String key, String value) {
            if (!TextManager.isEmpty(value)) {
                if (extras == null) {
                    extras = new ParamMap();
                }

                extras.put(key, value);
                return this;
            }
            return removeExtra(key);
        }

        BackStackEntry removeExtra(String key) {
            if (extras != null) {
                extras.remove(key);
                // An empty map is dropped so isProcessed and writeToParcel treat the entry as
                // having no extras.
                if (extras.size() == 0) {
                    extras = null;
                }
            }
            return this;
        }

        // reads and removes the value, dropping the map once it is empty
        public String takeExtra(String key, String defValue) {
            if (extras == null) {
                return defValue;
            }
            String value = (String) extras.remove(key);
            if (extras.size() == 0) {
                extras = null;
            }
            return (value != null)? value: defValue;
        }

        public String getTag() {
            return tag;
        }

        public String getPoiTag() {
            return poiTag;
        }
        public String getPoiName() {
            return poiName;
        }

        public void setPoiTag(String poiTag) {
            this.poiTag = poiTag;
        }

        public void setPoiName(String poiName) {
            this.poiName = poiName;
        }

    }

    /**
     * active=true starts a busy period that lasts count completions; active=false is one
     * completion. E.g. a transaction of 3 operations sets pendingPops to 2, two setLoading calls
     * bring it to 0, and the third clears busy.
     */
    private void setForeground(boolean active, int count) {
        if (!active && pendingPops > 0) {
            // Subtracts count, not one, so a larger count can drive pendingPops below zero, which
            // the guard above treats as done.
            pendingPops -= count;
            return;
        }

        if (busy != active) {
            busy = active;
            if (ProjectManager.getInstance() != null) {
                ProjectManager.getInstance().getAnalytics().setBusy(active);
            }
            if (busy && currentEntry != null) {
                pendingPops = count - 1;
            } else if (!busy && pendingAction != null && !currentEntry.getTag().equals("GuidePendingFragment")) {
                if (pendingActionReady) {
                    matchesFilter(pendingAction, null);
                    pendingActionReady = false;
                }
                pendingAction = null;
            }
        }
    }

    private boolean isBusy() {
        return busy;
    }

    /**
     * Every push of a guide-holding entry retains the guide and pushes its translations through
     * getImageAt; clearScreen and releaseGuides undo it.
     */
    private void pushEntry(BackStackEntry entry) {
        if (entry.getType() == BackStackEntry.SessionPano) {
            panoCount++;
        }
        currentEntry = entry;
        navigationStack.add(currentEntry);
        if (currentEntry.hasGuide()) {
            getImageAt(BackStackEntry.guideIdOf(currentEntry));
        }
    }

    /**
     * The overlay type has no case, so its fragments must be supplied by the caller as in
     * checkAccess and matchesFilter.
     */
    private BaseFragment createFragment(int type) {
        switch(type) {
            case BackStackEntry.SessionProject:
                return GuideMenuFragment.newInstance();
            case BackStackEntry.SessionAccess:
                return CardFragment.newInstance();
            case BackStackEntry.SessionDirection:
                return Card2Fragment.newInstance2();
            case BackStackEntry.SessionGuide:
                return BaseGuideFragment.newInstance();
            case BackStackEntry.SessionPano:
                return PanoFragment.newInstance();
            default:
                return null;
        }
    }

    /**
     * Only the project screen is closed by the orientation gesture.
     */
    private void backIfProject() {
        if (currentEntry.getType() == BackStackEntry.SessionProject) {
            onBackPressed();
        }
    }

    private String nameOrDefault(String value) {
        // Passing null takes the current entry's title; any non-null value is returned unchanged.
        return (currentEntry == null)?
            (value == null)? "": value:
            (value == null)? BackStackEntry.titleOf(currentEntry): value;
    }

    private String titleOrDefault(String value) {
        // Passing null takes the current entry's program name; with no current entry the value is
        // returned as given, even null.
        return (currentEntry == null)? value: (value == null)? BackStackEntry.programNameOf(currentEntry): value;
    }

    /**
     * Must be called after pushEntry, since it reads currentEntry; it also switches orientation
     * listening to match the new top entry.
     */
    private Pair currentFragmentPair() {
        setOrientationListening(orientationRequired && currentEntry.getType() == BackStackEntry.SessionProject);
        String tag = currentEntry.getFragmentTag();
        if (tag == null) {
            return null;
        }
        BaseFragment fragment = (BaseFragment)getFragmentManager().findFragmentByTag(tag);
        // When a fragment with this tag is already attached, e.g. a card opened from another card,
        // the "_2" tag is used and the entry marked replaced so findFragment looks it up under
        // that tag.
        if (fragment != null && fragment.isAdded()) { //crea un nuevo tag
            tag = tag + "_2";
            fragment = (BaseFragment)getFragmentManager().findFragmentByTag(tag);
            currentEntry.setReplaced(true);
        }

        // An existing but detached fragment under the tag is reused; otherwise a new one is
        // created for the entry type.
        if (fragment == null) {
            fragment = createFragment(BackStackEntry.typeOf(currentEntry));
        }
        return new Pair(tag, fragment);
    }

    private BaseFragment findFragment(BackStackEntry entry) {
        if (entry != null) {
            String tag = BackStackEntry.isReplaced(entry) ? entry.getFragmentTag() + "_2" : entry.getFragmentTag();
            return (BaseFragment) getFragmentManager().findFragmentByTag(tag);
        }

        return null;
    }

    /**
     * Collects the fragments beneath the new top entry: every overlay entry down to and including
     * the first non-overlay entry. E.g. for [project, guide, overlay, card] it returns the overlay
     * and guide fragments with false, since the guide is not a card.
     */
    private Pair backStackPairs() {
        BackStackEntry candidate = entryBelow(0);
        if (candidate != null) {
            List<BaseFragment> list = new ArrayList<>();
            for (int i = 0; candidate != null && candidate.isTagEntry(); candidate = entryBelow(++i)) {
                list.add(findFragment(candidate));
            }
            if (candidate != null) {
                list.add(findFragment(candidate));
            }
            return new Pair(list, (candidate != null && candidate.isCardType()));
        }
        return null;
    }

    /**
     * c=true hides the listed fragments, false removes them; the transition count is one for the
     * added fragment plus one per listed fragment.
     */
    private boolean addFragment(Pair data, int enter, int exit, int beginCancel, int endCancel, List removeList, boolean c) {
        if (data != null) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction()
                    .setCustomAnimations(enter, exit, beginCancel, endCancel)
                    .add(R.id.main_container, (Fragment)data.second, (String)data.first);
            int popCount = 1;
            if (removeList != null && removeList.size() > 0) {
                for (Object fragment: removeList) {
                    if (c) {
                        fragmentTransaction.hide((Fragment)fragment);
                    } else {
                        fragmentTransaction.remove((Fragment)fragment);
                    }
                    popCount++;
                }
            }
            fragmentTransaction.addToBackStack(null).commit();
            if (currentEntry != null) {
                BackStackEntry.setTransitionCount(currentEntry, popCount);
                setForeground(true, BackStackEntry.transitionCountOf(currentEntry));
            }
            return true;
        }

        return false;
    }

    /**
     * pos 0 is the entry directly under the top; a stack of size pos + 1 or less yields null.
     */
    private BackStackEntry entryBelow(int pos) {
        if (navigationStack.size() > pos + 1) {
            return (BackStackEntry)navigationStack.get(navigationStack.size() - pos - 2);
        }

        return null;
    }

    private boolean replaceFragment(Pair data, int enter, int exit, int beginCancel, int endCancel) {
        if (data != null) {
            getFragmentManager().beginTransaction()
                .setCustomAnimations(enter, exit, beginCancel, endCancel)
                .replace(R.id.main_container, (Fragment)data.second, (String)data.first)
                .addToBackStack(null).commit();
            if (currentEntry != null) {
                // A replace counts as one fragment operation for busy tracking and for the later
                // back pop.
                BackStackEntry.setTransitionCount(currentEntry, 1);
                setForeground(true, BackStackEntry.transitionCountOf(currentEntry));
            }
            return true;
        }

        return false;
    }

    private void notifyPreviousFragment(BackStackEntry old, BackStackEntry current) {
        // Only overlay entries pass a result down, and the pending guide screen never does; the
        // result goes to the fragment that is now on top, with the overlay's tag.
        if (old.isTagEntry()) {
            BaseFragment previousFragment = findFragment(old);
            if (previousFragment != null && !old.getTag().equals("GuidePendingFragment")) {
                BaseFragment toNotify = findFragment(current);
                if (toNotify != null) {
                    toNotify.onBundleReceived(previousFragment.getResult(), old.getFragmentTag());
                }
            }
        }
    }

    private boolean popBack() {
        Pair data = backStackPairs();
        if (data != null) {
            // An overlay over a card removes the card fragments beneath; over any other screen
            // they are only hidden, so they keep their state.
            return ((Boolean)data.second)?
                addFragment(currentFragmentPair(), R.animator.fragment_slide_in_up, R.animator.fragment_slide_out_up,
                    R.animator.fragment_slide_in_down, R.animator.fragment_slide_out_down, (List)data.first, false):
                addFragment(currentFragmentPair(), R.animator.fragment_slide_in_up, R.animator.fragment_slide_none,
                    R.animator.fragment_instant_slide_none, R.animator.fragment_slide_out_down, (List)data.first, true);
        }
        return false;
    }

    private void setOrientationListening(boolean listen) {
        // Calls the listener only when the wanted state changes.
        if (listen != orientationListening) {
            orientationListening = listen;
            if (orientationListener != null) {
                if (listen) {
                    orientationListener.enable();
                } else {
                    orientationListener.disable();
                }
            }
        }
    }

    /**
     * Recounts panoCount from the entries and retains every guide again through pushEntry, leaving
     * the last entry current.
     */
    private void restoreStack(ArrayList list) {
        navigationStack = new ArrayList();
        panoCount = 0;
        if (list != null) {
            for (Object entry : list) {
                pushEntry((BackStackEntry)entry);
            }
        }
    }

    private void saveCurrentState() {
        BaseFragment fragment = findFragment(currentEntry);

        // The state goes into the entry's own arguments bundle, created on first use, and only
        // when the fragment reports it can go back.
        if (fragment != null && fragment.canGoBack()) {
            fragment.onSaveInstanceState(currentEntry.ensureArguments());
        }
    }

    /**
     * Releases once per guide-holding entry, matching the retains made by pushEntry.
     */
    private void releaseGuides() {
        for (BackStackEntry entry: (ArrayList<BackStackEntry>)navigationStack) {
            if (entry.hasGuide()) {
                releaseWelsaTra(BackStackEntry.guideIdOf(entry));
            }
        }
    }

    /**
     * The first request for an id creates a holder, and later requests retain it. Each call pushes
     * the guide's texts onto the translation stack, so every call must be paired with one
     * releaseWelsaTra, which pops them.
     */
    @Override
    public WelsaTra getImageAt(int guideId) {
        GuideHolder holder = (GuideHolder)guideHolders.get(guideId);
        if (holder == null) {
            holder = new GuideHolder(new WelsaTra(guideId));
            guideHolders.put(guideId, holder);
        } else {
            holder.retain();
        }
        TextManager.getInstance().pushTranslations(((WelsaTra) holder.getValue()).getFichaTexts());
        return (WelsaTra) holder.getValue();
    }

    @Override
    public void selectImage(WelsaTra item) {
        // Pairs a getImageAt made for this item's guide id.
        releaseWelsaTra(item.getGuideId());
    }

    private void releaseWelsaTra(int guideId) {
        GuideHolder holder = (GuideHolder)guideHolders.get(guideId);
        if (holder != null) {
            // Each release pops one translation set; when release() returns false the guide data
            // is released and the holder removed, so the next getImageAt creates a new holder.
            TextManager.getInstance().popTranslations();
            if (!holder.release()) {
                ((WelsaTra) holder.getValue()).release();
                guideHolders.remove(guideId);
            }
        } else {
            // An unknown id is only logged and pops no translations.
            Log.e("JGMainActivity", String.format(Locale.ENGLISH, "try to release a unretained welsaTra %d", guideId));
        }
    }
    //endregion
}
