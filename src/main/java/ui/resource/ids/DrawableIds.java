/*
 * Maps drawable names to int identifiers through public static final fields; there are no methods,
 * so the class is only a table of numbers that other code reads. Most fields are constant
 * variables whose values the compiler inlines into each reading class. Seven blank finals get
 * their values in the static block at class initialization, so only reading those forces this
 * class to initialize. Values rise strictly in declaration order, from 2131230727 at the first
 * field to 2131230993 at the last, and none repeats, so a new entry must take an unused number.
 */
package ui.resource.ids;

public final class DrawableIds {

    /**
     * The first run of fields, from here down to abc_vector_test, takes the consecutive values
     * 2131230727 through 2131230812 with no number skipped, one per field in declaration order.
     */
    public static final int abc_ab_share_pack_mtrl_alpha =
            2131230727;

    public static final int abc_action_bar_item_background_material =
            2131230728;

    public static final int abc_btn_borderless_material =
            2131230729;

    public static final int abc_btn_check_material =
            2131230730;

    public static final int abc_btn_check_material_anim =
            2131230731;

    /**
     * This pair differs only in its numeric suffix and takes adjacent values 2131230732 and
     * 2131230733. The same pattern recurs for the radio pair below and for the switch pair at
     * 2131230740 and 2131230741.
     */
    public static final int abc_btn_check_to_on_mtrl_000 =
            2131230732;

    public static final int abc_btn_check_to_on_mtrl_015 =
            2131230733;

    public static final int abc_btn_colored_material =
            2131230734;

    public static final int abc_btn_default_mtrl_shape =
            2131230735;

    public static final int abc_btn_radio_material =
            2131230736;

    public static final int abc_btn_radio_material_anim =
            2131230737;

    public static final int abc_btn_radio_to_on_mtrl_000 =
            2131230738;

    public static final int abc_btn_radio_to_on_mtrl_015 =
            2131230739;

    public static final int abc_btn_switch_to_on_mtrl_00001 =
            2131230740;

    public static final int abc_btn_switch_to_on_mtrl_00012 =
            2131230741;

    public static final int abc_cab_background_internal_bg =
            2131230742;

    public static final int abc_cab_background_top_material =
            2131230743;

    public static final int abc_cab_background_top_mtrl_alpha =
            2131230744;

    public static final int abc_control_background_material =
            2131230745;

    public static final int abc_dialog_material_background =
            2131230746;

    public static final int abc_edit_text_material =
            2131230747;

    public static final int abc_ic_ab_back_material =
            2131230748;

    public static final int abc_ic_arrow_drop_right_black_24dp =
            2131230749;

    public static final int abc_ic_clear_material =
            2131230750;

    public static final int abc_ic_commit_search_api_mtrl_alpha =
            2131230751;

    public static final int abc_ic_go_search_api_material =
            2131230752;

    public static final int abc_ic_menu_copy_mtrl_am_alpha =
            2131230753;

    public static final int abc_ic_menu_cut_mtrl_alpha =
            2131230754;

    public static final int abc_ic_menu_overflow_material =
            2131230755;

    public static final int abc_ic_menu_paste_mtrl_am_alpha =
            2131230756;

    public static final int abc_ic_menu_selectall_mtrl_alpha =
            2131230757;

    public static final int abc_ic_menu_share_mtrl_alpha =
            2131230758;

    public static final int abc_ic_search_api_material =
            2131230759;

    /**
     * The three star sizes take 2131230760, 2131230761 and 2131230762, and the half variants
     * continue directly with 2131230763 to 2131230765, so size order matches value order within
     * each group.
     */
    public static final int abc_ic_star_black_16dp =
            2131230760;

    public static final int abc_ic_star_black_36dp =
            2131230761;

    public static final int abc_ic_star_black_48dp =
            2131230762;

    public static final int abc_ic_star_half_black_16dp =
            2131230763;

    public static final int abc_ic_star_half_black_36dp =
            2131230764;

    public static final int abc_ic_star_half_black_48dp =
            2131230765;

    public static final int abc_ic_voice_search_api_material =
            2131230766;

    public static final int abc_item_background_holo_dark =
            2131230767;

    public static final int abc_item_background_holo_light =
            2131230768;

    public static final int abc_list_divider_material =
            2131230769;

    public static final int abc_list_divider_mtrl_alpha =
            2131230770;

    public static final int abc_list_focused_holo =
            2131230771;

    public static final int abc_list_longpressed_holo =
            2131230772;

    /**
     * In each dark and light pair shown, dark is declared first, so the light field is its dark
     * twin's value plus one, as with 2131230773 and 2131230774 here.
     */
    public static final int abc_list_pressed_holo_dark =
            2131230773;

    public static final int abc_list_pressed_holo_light =
            2131230774;

    public static final int abc_list_selector_background_transition_holo_dark =
            2131230775;

    public static final int abc_list_selector_background_transition_holo_light =
            2131230776;

    public static final int abc_list_selector_disabled_holo_dark =
            2131230777;

    public static final int abc_list_selector_disabled_holo_light =
            2131230778;

    public static final int abc_list_selector_holo_dark =
            2131230779;

    public static final int abc_list_selector_holo_light =
            2131230780;

    public static final int abc_menu_hardkey_panel_mtrl_mult =
            2131230781;

    public static final int abc_popup_background_mtrl_mult =
            2131230782;

    public static final int abc_ratingbar_indicator_material =
            2131230783;

    public static final int abc_ratingbar_material =
            2131230784;

    public static final int abc_ratingbar_small_material =
            2131230785;

    public static final int abc_scrubber_control_off_mtrl_alpha =
            2131230786;

    public static final int abc_scrubber_control_to_pressed_mtrl_000 =
            2131230787;

    public static final int abc_scrubber_control_to_pressed_mtrl_005 =
            2131230788;

    public static final int abc_scrubber_primary_mtrl_alpha =
            2131230789;

    public static final int abc_scrubber_track_mtrl_alpha =
            2131230790;

    public static final int abc_seekbar_thumb_material =
            2131230791;

    public static final int abc_seekbar_tick_mark_material =
            2131230792;

    public static final int abc_seekbar_track_material =
            2131230793;

    public static final int abc_spinner_mtrl_am_alpha =
            2131230794;

    public static final int abc_spinner_textfield_background_material =
            2131230795;

    public static final int abc_switch_thumb_material =
            2131230796;

    public static final int abc_switch_track_mtrl_alpha =
            2131230797;

    public static final int abc_tab_indicator_material =
            2131230798;

    public static final int abc_tab_indicator_mtrl_alpha =
            2131230799;

    public static final int abc_text_cursor_material =
            2131230800;

    /**
     * The text-select handle fields run left, middle, right, each with dark then light, giving six
     * consecutive values from 2131230801 to 2131230806.
     */
    public static final int abc_text_select_handle_left_mtrl_dark =
            2131230801;

    public static final int abc_text_select_handle_left_mtrl_light =
            2131230802;

    public static final int abc_text_select_handle_middle_mtrl_dark =
            2131230803;

    public static final int abc_text_select_handle_middle_mtrl_light =
            2131230804;

    public static final int abc_text_select_handle_right_mtrl_dark =
            2131230805;

    public static final int abc_text_select_handle_right_mtrl_light =
            2131230806;

    public static final int abc_textfield_activated_mtrl_alpha =
            2131230807;

    public static final int abc_textfield_default_mtrl_alpha =
            2131230808;

    public static final int abc_textfield_search_activated_mtrl_alpha =
            2131230809;

    public static final int abc_textfield_search_default_mtrl_alpha =
            2131230810;

    public static final int abc_textfield_search_material =
            2131230811;

    public static final int abc_vector_test =
            2131230812;

    /**
     * After abc_vector_test at 2131230812 the next value is 2131230816, so from here the values
     * stay ascending but are no longer consecutive throughout.
     */
    public static final int avd_hide_password =
            2131230816;

    public static final int avd_show_password =
            2131230817;

    /**
     * The checkbox and radio fields take the contiguous block 2131230821 to 2131230828. Each state
     * field is followed by the transition away from that state, for example checked at 2131230821
     * and then checked-to-unchecked at 2131230822.
     */
    public static final int btn_checkbox_checked_mtrl =
            2131230821;

    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation =
            2131230822;

    public static final int btn_checkbox_unchecked_mtrl =
            2131230823;

    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation =
            2131230824;

    public static final int btn_radio_off_mtrl =
            2131230825;

    public static final int btn_radio_off_to_on_mtrl_animation =
            2131230826;

    public static final int btn_radio_on_mtrl =
            2131230827;

    public static final int btn_radio_on_to_off_mtrl_animation =
            2131230828;

    public static final int design_fab_background =
            2131230869;

    public static final int design_ic_visibility =
            2131230870;

    public static final int design_ic_visibility_off =
            2131230871;

    /**
     * This blank final is assigned 2131230872 in the static block, which slots between
     * design_ic_visibility_off at 2131230871 and design_snackbar_background at 2131230873.
     * Ascending order therefore holds across inline and static-block values alike. Because it is
     * not a constant variable, readers fetch it at run time instead of embedding the number.
     */
    public static final int design_password_eye;

    public static final int design_snackbar_background =
            2131230873;

    public static final int ic_clock_black_24dp =
            2131230903;

    public static final int ic_keyboard_black_24dp =
            2131230905;

    public static final int ic_mtrl_checked_circle =
            2131230910;

    public static final int ic_mtrl_chip_checked_black =
            2131230911;

    public static final int ic_mtrl_chip_checked_circle =
            2131230912;

    public static final int ic_mtrl_chip_close_circle =
            2131230913;

    public static final int material_cursor_drawable =
            2131230931;

    /**
     * This field and material_ic_edit_black_24dp below are blank finals with values 2131230932 and
     * 2131230934, interleaved with the inline 2131230933 of material_ic_clear_black_24dp. Moving
     * either one to an inline initializer would turn it into a compile-time constant, so callers
     * compiled against it would keep an embedded copy of its value.
     */
    public static final int material_ic_calendar_black_24dp;

    public static final int material_ic_clear_black_24dp =
            2131230933;

    public static final int material_ic_edit_black_24dp;

    public static final int material_ic_keyboard_arrow_left_black_24dp =
            2131230935;

    public static final int material_ic_keyboard_arrow_next_black_24dp =
            2131230936;

    public static final int material_ic_keyboard_arrow_previous_black_24dp =
            2131230937;

    public static final int material_ic_keyboard_arrow_right_black_24dp =
            2131230938;

    public static final int material_ic_menu_arrow_down_black_24dp =
            2131230939;

    public static final int material_ic_menu_arrow_up_black_24dp =
            2131230940;

    public static final int mtrl_dialog_background =
            2131230942;

    /**
     * Like mtrl_ic_cancel and mtrl_navigation_bar_item_background further down, this blank final
     * cannot appear as a switch case label or an annotation value. Only fields with inline
     * constant initializers count as constant expressions.
     */
    public static final int mtrl_dropdown_arrow;

    public static final int mtrl_ic_arrow_drop_down =
            2131230944;

    public static final int mtrl_ic_arrow_drop_up =
            2131230945;

    public static final int mtrl_ic_cancel;

    public static final int mtrl_ic_error =
            2131230947;

    public static final int mtrl_navigation_bar_item_background;

    /**
     * The popup-menu pair takes 2131230949 and 2131230950, with the dark variant following the
     * plain one by one.
     */
    public static final int mtrl_popupmenu_background =
            2131230949;

    public static final int mtrl_popupmenu_background_dark =
            2131230950;

    public static final int mtrl_tabs_default_indicator =
            2131230951;

    /**
     * Set to 2131230952 in the static block. The following notification fields resume at
     * 2131230954 and run consecutively to 2131230965.
     */
    public static final int navigation_empty_icon;

    public static final int notification_action_background =
            2131230954;

    public static final int notification_bg =
            2131230955;

    public static final int notification_bg_low =
            2131230956;

    public static final int notification_bg_low_normal =
            2131230957;

    public static final int notification_bg_low_pressed =
            2131230958;

    public static final int notification_bg_normal =
            2131230959;

    public static final int notification_bg_normal_pressed =
            2131230960;

    public static final int notification_icon_background =
            2131230961;

    public static final int notification_template_icon_bg =
            2131230962;

    public static final int notification_template_icon_low_bg =
            2131230963;

    public static final int notification_tile_bg =
            2131230964;

    public static final int notify_panel_notification_icon_bg =
            2131230965;

    /**
     * Changing a constant such as 2131230989 here updates only classes recompiled against this
     * one, since the old number stays embedded in previously compiled readers.
     */
    public static final int test_custom_background =
            2131230989;

    /**
     * The tooltip pair closes the table with 2131230992 and 2131230993, the largest values here.
     */
    public static final int tooltip_frame_dark =
            2131230992;

    public static final int tooltip_frame_light =
            2131230993;

    // Assigned at class initialization rather than as compile-time constants.
    static {
        // The seven assignments run in ascending value order, matching the field declarations.
        // Each blank final must be assigned exactly once here or the class fails to compile.
        design_password_eye = 2131230872;
        material_ic_calendar_black_24dp = 2131230932;
        material_ic_edit_black_24dp = 2131230934;
        mtrl_dropdown_arrow = 2131230943;
        mtrl_ic_cancel = 2131230946;
        mtrl_navigation_bar_item_background = 2131230948;
        navigation_empty_icon = 2131230952;
    }
}
