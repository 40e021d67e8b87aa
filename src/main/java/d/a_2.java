/*
 * Static helpers that load a drawable through AppCompat's shared ResourceManagerInternal and a
 * color state list through ContextCompat, each for a resource id.
 */
package d;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;

public abstract class a_2 {

  public static Drawable b(Context context, int resId) {
    return ResourceManagerInternal.get().getDrawable(context, resId);
  }

  public static ColorStateList a(Context context, int resId) {
    return ContextCompat.getColorStateList(context, resId);
  }
}
