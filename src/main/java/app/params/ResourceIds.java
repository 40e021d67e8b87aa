/*
 * Declares a fixed set of named int constants that the code can refer to by name rather than by
 * raw value. Most are compile-time constants written inline. The seven shader fields are instead
 * blank finals filled in by the static initializer, so they are not constant expressions: other
 * classes read them at run time rather than inlining them, and they cannot serve as switch case
 * labels. The class is abstract and declares only static members, so it is never created with new.
 */
package app.params;

/**
 * The suppression silences access-narrowing inspections, since these constants are public although
 * nothing in this class reads them.
 */
@SuppressWarnings("WeakerAccess")
public abstract class ResourceIds
{
    /**
     * The 27 abc_ constants take consecutive values 2131820545 through 2131820571 in declaration
     * order, so inserting one in the middle would shift every later value.
     */
    public static final int abc_action_bar_home_description = 2131820545;
    public static final int abc_action_bar_up_description = 2131820546;
    public static final int abc_action_menu_overflow_description = 2131820547;
    public static final int abc_action_mode_done = 2131820548;
    public static final int abc_activity_chooser_view_see_all = 2131820549;
    public static final int abc_activitychooserview_choose_application = 2131820550;
    public static final int abc_capital_off = 2131820551;
    public static final int abc_capital_on = 2131820552;
    public static final int abc_menu_alt_shortcut_label = 2131820553;
    public static final int abc_menu_ctrl_shortcut_label = 2131820554;
    public static final int abc_menu_delete_shortcut_label = 2131820555;
    public static final int abc_menu_enter_shortcut_label = 2131820556;
    public static final int abc_menu_function_shortcut_label = 2131820557;
    public static final int abc_menu_meta_shortcut_label = 2131820558;
    public static final int abc_menu_shift_shortcut_label = 2131820559;
    public static final int abc_menu_space_shortcut_label = 2131820560;
    public static final int abc_menu_sym_shortcut_label = 2131820561;
    public static final int abc_prepend_shortcut_label = 2131820562;
    public static final int abc_search_hint = 2131820563;
    public static final int abc_searchview_description_clear = 2131820564;
    public static final int abc_searchview_description_query = 2131820565;
    public static final int abc_searchview_description_search = 2131820566;
    public static final int abc_searchview_description_submit = 2131820567;
    public static final int abc_searchview_description_voice = 2131820568;
    public static final int abc_shareactionprovider_share_with = 2131820569;
    public static final int abc_shareactionprovider_share_with_application = 2131820570;
    public static final int abc_toolbar_collapse_description = 2131820571;
    /**
     * The 18 common_ constants form a second consecutive run, 2131820664 through 2131820681,
     * separate from the abc_ run.
     */
    public static final int common_google_play_services_enable_button = 2131820664;
    public static final int common_google_play_services_enable_text = 2131820665;
    public static final int common_google_play_services_enable_title = 2131820666;
    public static final int common_google_play_services_install_button = 2131820667;
    public static final int common_google_play_services_install_text = 2131820668;
    public static final int common_google_play_services_install_title = 2131820669;
    public static final int common_google_play_services_notification_channel_name = 2131820670;
    public static final int common_google_play_services_notification_ticker = 2131820671;
    public static final int common_google_play_services_unknown_issue = 2131820672;
    public static final int common_google_play_services_unsupported_text = 2131820673;
    public static final int common_google_play_services_update_button = 2131820674;
    public static final int common_google_play_services_update_text = 2131820675;
    public static final int common_google_play_services_update_title = 2131820676;
    public static final int common_google_play_services_updating_text = 2131820677;
    public static final int common_google_play_services_wear_update_text = 2131820678;
    public static final int common_open_on_phone = 2131820679;
    public static final int common_signin_button_text = 2131820680;
    public static final int common_signin_button_text_long = 2131820681;
    public static final int status_bar_notification_info_overflow = 2131820833;

    /**
     * These two values fall between the other runs, and no value here is shared with any other
     * constant in the class.
     */
    public static final int app_name = 2131820646;
    public static final int search_menu_title = 2131820825;

    /**
     * Blank finals with no initializer; each must be assigned exactly once in the static block
     * below, or compilation fails.
     */
    public static final int shaderFragment;
    public static final int shaderAR;
    public static final int shader2D_Rot;
    public static final int shader2D;

    public static final int atlasShader2D_Rot;
    public static final int atlasShaderAR;
    public static final int atlasShader2D;

    static {
        // Assignment order is free because no field reads another here; the atlas values
        // 2131820647 to 2131820649 directly follow app_name, and the shader values 2131820827 to
        // 2131820830 directly follow search_menu_title at 2131820825.
        atlasShader2D = 2131820647;
        atlasShader2D_Rot = 2131820648;
        atlasShaderAR = 2131820649;
        shader2D = 2131820827;
        shader2D_Rot = 2131820828;
        shaderAR = 2131820829;
        shaderFragment = 2131820830;
    }
}
