/*
 * Static helpers that wrap View, TextView, ImageView, WebView and Context calls, mostly so that a
 * null argument becomes a no-op or a null or zero result instead of a crash. The drawable helpers
 * chain together: a name is resolved to an identifier, the identifier to a Drawable, and a list of
 * names to an AnimationDrawable. startAnimation and stopAnimation then act on such an
 * AnimationDrawable once it is set on an ImageView.
 */
package app.params;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public abstract class ViewUtils
{
    /**
     * Single-entry state sets for selected, activated and no state.
     */
    public static final int[] STATE_SELECTED =
            new int[]{android.R.attr.state_selected};
    public static final int[] STATE_ACTIVATED =
            new int[]{android.R.attr.state_activated};
    public static final int[] EMPTY_STATE = {};

    /**
     * Sets selection before asking for focus; a null view does nothing.
     */
    public static void setSelectedAndFocus(View v) {
        if (v != null) {
            v.setSelected(true);
            v.requestFocus();
        }
    }

    /**
     * Below API 23 the method answers true without any check, as permissions are then granted at
     * install; on API 23 and later the activity must not be null.
     */
    public static boolean hasPermission(Activity activity, String permission) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            return activity.checkSelfPermission(permission) ==
                    PackageManager.PERMISSION_GRANTED;
        }

        return true;
    }

    /**
     * A null context gives 0, the same value as a fully transparent color; API 23 and later use
     * the theme-aware Context.getColor, and older versions use Resources.getColor.
     */
    public static int getColorCompat(Context context, int id) {
        if (context == null) return 0;

        if (android.os.Build.VERSION.SDK_INT >= 23) {
            return context.getColor(id);
        } else {
            return context.getResources().getColor(id);
        }
    }

    /**
     * An id of 0 is taken as not found and gives null without calling getDrawable.
     */
    public static Drawable getDrawableCompat(Context context, int resId) {
        if (context == null || resId == 0) return null;

        return context.getDrawable(resId);
    }

    public static Drawable getDrawableByName(Context context, String name) {
        if (context == null || name == null) return null;

        Resources res = context.getResources();
        // The name is passed through CollectionUtils.stripExtension before lookup, and
        // getIdentifier yields 0 for an unknown name, which getDrawable turns into null.
        return getDrawableCompat(context,
                res.getIdentifier(CollectionUtils.stripExtension(name), "drawable",
                        context.getPackageName()));
    }

    /**
     * Frames loop because one-shot is off, and names that do not resolve are skipped; with
     * ["a","missing"] only one frame remains, so that plain Drawable is returned. If no names
     * resolve, or the context is null, the result is an AnimationDrawable with no frames.
     */
    public static Drawable buildAnimationDrawable(Context context, List<String> frames,
                                                  int duration)
    {
        if (frames == null) return null;

        AnimationDrawable animDrawable = new AnimationDrawable();
        animDrawable.setOneShot(false);

        Drawable frame;
        for (String frameName : frames) {
            frame = ViewUtils.getDrawableByName(context, frameName);
            if (frame != null) {
                animDrawable.addFrame(frame, duration);
            }
        }

        if (animDrawable.getNumberOfFrames() == 1) {
            return animDrawable.getFrame(0);
        } else {
            return animDrawable;
        }
    }

    public static View findView(View v, int id) {
        if (v == null) return null;

        return v.findViewById(id);
    }

    /**
     * The name is looked up as an "id" resource in the view's own package.
     */
    public static View findViewByName(View v, String id) {
        if (v == null) return null;

        return v.findViewById(
                v.getResources().getIdentifier(id, "id", v.getContext().getPackageName())
        );
    }

    /**
     * Gives null both when no such view exists and when it is INVISIBLE or GONE.
     */
    public static View findVisibleView(View v, int id){
        View view = findView(v, id);

        return view != null && view.getVisibility() == View.VISIBLE ? view : null;
    }

    /**
     * With a null html the view is hidden and false is returned. The asset base URL lets relative
     * links in the html load from the app's assets.
     */
    public static boolean loadHtml(WebView web, String html) {
        if (web == null || html == null) {
            setVisibilityValue(web, View.GONE);
            return false;
        } else {
            setVisibilityValue(web, View.VISIBLE);
            web.loadDataWithBaseURL("file:///android_asset/", html,
                    "text/html", "utf-8", null);

            return true;
        }
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * Removal only works with the same listener instance that was added.
     */
    public static void removeLayoutListener(View view,
                                            ViewTreeObserver.OnGlobalLayoutListener listener)
    {
        if (view == null || listener == null) return;

        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    /**
     * Returns the view it was given, null included, so calls can be chained.
     */
    public static View setOnClick(View view, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }

        return view;
    }

    public static void setEnabledState(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    /**
     * resourceId names the child to find; srcId is the image set on it, and only when that child
     * is an ImageView.
     */
    public static void setImageResourceById(View view, int resourceId, int srcId) {
        if (view == null) return;

        View child = view.findViewById(resourceId);
        if (child instanceof ImageView) {
            setImageResourceId((ImageView) child, srcId);
        }
    }

    public static void setImageResourceId(ImageView view, int resId) {
        if (view != null) {
            view.setImageResource(resId);
        }
    }

    public static void setSelectedState(View view, boolean selected) {
        if (view != null) {
            view.setSelected(selected);
        }
    }

    public static void setTextValue(TextView view, CharSequence value) {
        if (view != null) {
            view.setText(value);
        }
    }

    public static void setTextColorValue(TextView view, int color){
        if (view != null) {
            view.setTextColor(color);
        }
    }

    // The context and color id are ignored; the background is always made transparent.
    public static void setWebBackgroundTransparent(WebView view, Context context, int colorId) {
        if (view != null) {
            view.setBackgroundColor(0);
        }
    }

    public static void setVisibilityValue(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public static void setXPosition(View view, float x) {
        if (view != null) {
            view.setX(x);
        }
    }

    /**
     * A null drawable leaves the current image in place rather than clearing it.
     */
    public static void setImageDrawableIfNonNull(ImageView image, Drawable drawable){
        if (drawable != null && image != null) {
            image.setImageDrawable(drawable);
        }
    }

    /**
     * Only an AnimationDrawable is started; the view animation and fade durations are applied only
     * when the context is non-null and animId is non-zero, so with animId 0 the frames still start
     * but without them.
     */
    public static void startAnimation(ImageView image, Context context, int animId,
                                      int enterFadeDuration, int exitFadeDuration)
    {
        if (image == null) return;

        Drawable drawable = image.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            if (context != null && animId != 0) {
                image.setAnimation(AnimationUtils.loadAnimation(context, animId));
                AnimationDrawable animDrawable = (AnimationDrawable) drawable;
                animDrawable.setEnterFadeDuration(enterFadeDuration);
                animDrawable.setExitFadeDuration(exitFadeDuration);
            }

            ((AnimationDrawable) drawable).start();
        }
    }

    /**
     * Drawables that are not an AnimationDrawable are left as they are.
     */
    public static void stopAnimation(ImageView image) {
        if (image == null) return;

        Drawable drawable = image.getDrawable();

        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).stop();
        }
    }
}
