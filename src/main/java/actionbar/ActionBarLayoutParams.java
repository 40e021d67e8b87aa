package actionbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

import resources.Styleable;

/**
 * Margin layout parameters that additionally carry a gravity for the
 * associated view.
 */
public abstract class ActionBarLayoutParams extends ViewGroup.MarginLayoutParams {

	/**
	 * Gravity for the view associated with these LayoutParams.
	 *
	 * @see Gravity
	 */
	public int gravity;

	/**
	 * Creates a new set of layout parameters with the specified width
	 * and height, vertically centered at the start.
	 *
	 * @param width the width, either {@link #WRAP_CONTENT},
	 *        {@link #MATCH_PARENT}, or a fixed size in pixels
	 * @param height the height, either {@link #WRAP_CONTENT},
	 *        {@link #MATCH_PARENT}, or a fixed size in pixels
	 */
	@SuppressWarnings("WeakerAccess")
	public ActionBarLayoutParams(final int width, final int height) {
		super(width, height);

		// Vertically centered at the start is the default; the attribute constructor instead
		// defaults to 0, meaning no gravity.
		gravity = Gravity.CENTER_VERTICAL | Gravity.START;
	}

	/**
	 * Creates a new set of layout parameters from the given attributes,
	 * reading the gravity from the layout_gravity attribute.
	 *
	 * @param c the context
	 * @param attrs the attribute set
	 */
	public ActionBarLayoutParams(final Context c, final AttributeSet attrs) {
		super(c, attrs);

		gravity = 0;
		// The typed array must be recycled after reading, so keep any new attribute reads before
		// the recycle call.
		TypedArray a = c.obtainStyledAttributes(attrs, Styleable.ActionBarLayout);

		// When layout_gravity is absent the gravity stays 0 rather than the center-vertical
		// default.
		gravity = a.getInt(Styleable.ActionBarLayout_android_layout_gravity, 0);

		a.recycle();
	}

	@SuppressWarnings("unused")
	public ActionBarLayoutParams(final ViewGroup.LayoutParams source) {
		super(source);
		
		// A plain LayoutParams source carries no gravity, so it is reset to 0 instead of copied.
		gravity = 0;
	}

	/**
	 * Copy constructor. Clones the width, height, margin values, and
	 * gravity of the source.
	 *
	 * @param source The layout params to copy from.
	 */
	@SuppressWarnings("unused")
	public ActionBarLayoutParams(final ActionBarLayoutParams source) {
		super(source);

		// Only this subclass source has a gravity to copy; margins come from the superclass copy.
		gravity = source.gravity;
	}
}
