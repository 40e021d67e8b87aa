package com.meldetec.rutando.visitaVillanueva;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's ShadowActivity.onBackPressed only finishes the activity; the platform's first pops
 * the activity's fragment back stack, which is how MainActivity.clearScreen closes its panels (GPS
 * options, lists, cards). Use with @Config(shadows = FragmentBackShadow.class).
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
        FragmentManager manager = activity.getFragmentManager();
        // After state is saved, popBackStackImmediate throws, hence the check. The activity
        // finishes only when no fragment was popped.
        if (!manager.isStateSaved() && manager.popBackStackImmediate())
            return;
        super.onBackPressed();
    }
}
