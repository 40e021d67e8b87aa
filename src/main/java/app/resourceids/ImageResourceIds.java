/*
 * Integer constants, one for each named image resource, for code that looks these images up by id.
 */
package app.resourceids;

public abstract class ImageResourceIds {
    /**
     * Assigned in the static initializer, so unlike the others this field is not a compile-time
     * constant and is not copied into classes that read it.
     */
    public static final int common_full_open_on_phone;

   	/**
   	 * Compile-time constants that the compiler copies into every class that refers to them, so
   	 * changing a value requires recompiling those classes.
   	 */
   	public static final int common_google_signin_btn_icon_dark = 2131230827;

   	public static final int common_google_signin_btn_icon_dark_focused = 2131230828;
   	public static final int common_google_signin_btn_icon_dark_normal = 2131230829;
   	public static final int common_google_signin_btn_icon_dark_normal_background = 2131230830;
   	public static final int common_google_signin_btn_icon_disabled = 2131230831;
   	public static final int common_google_signin_btn_icon_light = 2131230832;
   	public static final int common_google_signin_btn_icon_light_focused = 2131230833;
   	public static final int common_google_signin_btn_icon_light_normal = 2131230834;
   	public static final int common_google_signin_btn_icon_light_normal_background = 2131230835;
   	public static final int common_google_signin_btn_text_dark = 2131230836;
   	public static final int common_google_signin_btn_text_dark_focused = 2131230837;
   	public static final int common_google_signin_btn_text_dark_normal = 2131230838;
   	public static final int common_google_signin_btn_text_dark_normal_background = 2131230839;
   	public static final int common_google_signin_btn_text_disabled = 2131230840;
   	public static final int common_google_signin_btn_text_light = 2131230841;
   	public static final int common_google_signin_btn_text_light_focused = 2131230842;
   	public static final int common_google_signin_btn_text_light_normal = 2131230843;
   	public static final int common_google_signin_btn_text_light_normal_background = 2131230844;
    
   	public static final int googleg_disabled_color_18 = 2131230852;
   	public static final int googleg_standard_color_18 = 2131230853;

   	static {
   		common_full_open_on_phone = 2131230826;
   	}
}
