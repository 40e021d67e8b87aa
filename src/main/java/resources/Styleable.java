package resources;

/**
 * Attribute arrays and indices for obtainStyledAttributes, as appcompat's R.styleable gives them.
 */
public abstract class Styleable {
	public static final int[] ActionBarLayout = { android.R.attr.layout_gravity };
	/**
	 * Index of layout_gravity in ActionBarLayout; it must match the attribute's position in that
	 * array.
	 */
	public static final int ActionBarLayout_android_layout_gravity = 0;
}
