/*
 * Base fragment for screens hosted by a GalleryBridge. On attach it takes the host as its bridge,
 * and on detach it clears it. Loading state, image selection, result records and event filtering
 * are forwarded to the bridge only while it is set. The hidden flag is saved with the instance
 * state, and a restored fragment is hidden again in onCreate. Progress info is built lazily from
 * the page settings the bridge returns for getFragmentName().
 */
package app.view;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import app.config2.GalleryBridge;
import app.config2.MainActivity.BackStackEntry;
import app.diag.LogManager;

import java.lang.reflect.Field;

import app.action.PendingAction;
import app.action.ProgressSource;

public abstract class BaseFragment extends Fragment {
    /**
     * Null before attach and after onDetach; every forwarding method checks it first.
     */
    protected GalleryBridge bridge;
    /**
     * Cached by getProgressInfo() and reset to null in onCreate.
     */
    private ProgressSource metrics;
    protected boolean hidden;
    /**
     * Reflective handle on the platform Fragment's private child manager field; it stays null if
     * the field does not exist, and onDetach then skips the reset.
     */
    private static final Field childFragmentManagerField;

    protected abstract String getFragmentName();

    static {
        // Looked up once when the class loads; a missing field is only logged.
        Field childFragmentManagerField2 = null;
        try {
            Field childFragmentManagerField3 = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManagerField3.setAccessible(true);
            childFragmentManagerField2 = childFragmentManagerField3;
        } catch (NoSuchFieldException e) {
            Log.e("GuideApp", "Error getting mChildFragmentManager field", e);
        }
        childFragmentManagerField = childFragmentManagerField2;
    }

    /**
     * Returns null while no bridge is attached.
     */
    protected BackStackEntry buildPageInfo() {
        GalleryBridge galleryBridge = bridge;
        if (galleryBridge != null) {
            return galleryBridge.getSettings(getFragmentName());
        }
        return null;
    }

    ProgressSource getProgressInfo() {
        if (metrics == null) {
            metrics = new ProgressSource() {
                // The page settings are read once, when the first getProgressInfo() call creates
                // this object; the getters then keep returning values from that entry.
                private BackStackEntry entry = BaseFragment.this.buildPageInfo();

                @Override
                public int getPackageId() {
                    return entry.getPackageId();
                }

                @Override
                public int getItemId() {
                    return entry.getItemId();
                }

                @Override
                public int getGuideId() {
                    return entry.getGuideId();
                }
            };
        }
        return metrics;
    }

    public boolean canGoBack() {
        return false;
    }

    public Bundle getResult() {
        return null;
    }

    protected void onAnimationCanceled() {
        Log.e("GuideApp", "animation Canceled" + getClass().getSimpleName());
    }

    protected void notifyAnimationEnd(boolean enter) {
        GalleryBridge galleryBridge = bridge;
        if (galleryBridge != null) {
            galleryBridge.setLoading(enter);
        }
    }

    @Override
    public Context getContext() {
        // The platform Fragment.getContext() exists only from API 23, so older versions fall back
        // to the hosting activity.
        if (Build.VERSION.SDK_INT < 23) {
            return getActivity();
        }
        return super.getContext();
    }

    /**
     * The payload is logged before filtering; the result is true only when a bridge is attached
     * and matchesFilter accepts the event together with this page's progress info.
     */
    public boolean handleEvent(PendingAction event) {
        boolean handled = false;
        if (event == null) {
            return false;
        }
        LogManager.logData(79, event.getPayload());
        GalleryBridge galleryBridge = bridge;
        if (galleryBridge != null && galleryBridge.matchesFilter(event, getProgressInfo())) {
            handled = true;
        }
        return handled;
    }

    /**
     * Throws ClassCastException when the host does not implement GalleryBridge; the message names
     * this fragment's class.
     */
    public void attachListener(Context context) {
        this.bridge = context instanceof GalleryBridge ? (GalleryBridge) context : null;
        if (this.bridge == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(context.toString());
            sb.append(" must implement ");
            sb.append(getClass().getName());
            throw new ClassCastException(sb.toString());
        }
    }

    protected void setPanel(int page) {
        GalleryBridge galleryBridge = bridge;
        if (galleryBridge != null) {
            galleryBridge.showImage(page);
        }
    }

    public void onBundleReceived(Bundle args, String key) {
    }

    protected void reportResult(String screenId, int result, BackStackEntry config, String code1, String code2) {
        GalleryBridge galleryBridge = bridge;
        if (galleryBridge == null) {
            return;
        }
        // A result of 255 is routed to handleEvent as a PendingAction for screenId instead of
        // being saved; any other value reads config, so config must be non-null on that path.
        if (result == 255) {
            handleEvent(new PendingAction(screenId));
        } else {
            galleryBridge.saveRecord(screenId, result, config.getGuideId(), config.getPackageId(), config.getItemId(), config.getProgramName(), code1, code2);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // attachListener only assigns the field, so running it from both onAttach overloads for
        // the same host gives the same bridge.
        attachListener(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.hidden = false;
        // Cleared so a re-created fragment builds its progress info again from the current bridge.
        this.metrics = null;
        // Restores the flag written in onSaveInstanceState by hiding this fragment in a new
        // transaction.
        if (savedInstanceState != null && savedInstanceState.getBoolean("hiddenFragment", false)) {
            this.hidden = true;
            getFragmentManager().beginTransaction().hide(this).commit();
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {
        // A value of 0 means no animator resource, so the end is reported right away; if loading
        // returns null, the super result is used.
        if (nextAnim != 0) {
            Animator anim = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
            if (anim != null) {
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Loading is reported only when the animation ends; a cancel is just
                        // logged.
                        BaseFragment.this.notifyAnimationEnd(enter);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        BaseFragment.this.onAnimationCanceled();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                return anim;
            }
        } else {
            notifyAnimationEnd(enter);
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so that a detached fragment no longer points at the activity.
        this.bridge = null;
        if (childFragmentManagerField != null) {
            try {
                // Resets the platform's child manager field; any failure is logged and detach goes
                // on.
                childFragmentManagerField.set(this, null);
            } catch (Exception e) {
                Log.e("GuideApp", "Error setting mChildFragmentManager field", e);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden2) {
        super.onHiddenChanged(hidden2);
        // Tracked so that onSaveInstanceState can store the current visibility.
        this.hidden = hidden2;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("hiddenFragment", this.hidden);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }
}
