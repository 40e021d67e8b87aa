package app.pending;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Back as Android does it: Activity.onBackPressed pops the fragment back stack first and finishes
 * the activity only when there is nothing to pop. Robolectric's ShadowActivity finishes at once,
 * so MainActivity.clearScreen (its fragment screens, the pending screen) would close the activity.
 */
@Implements(Activity.class)
public class FragmentBackShadow extends ShadowActivity
{
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void onBackPressed()
    {
        FragmentManager fragments = activity.getFragmentManager();
        if (!fragments.isStateSaved() && fragments.popBackStackImmediate())
            return;
        activity.finish();
    }
}
