/*
 * Holds int identifiers for animator and motion-spec entries as public static final fields, with
 * no methods and no mutable state. Some fields are constant variables initialized inline, so the
 * compiler copies their values into any class that reads them. The rest are blank finals set in
 * the static block, so reads go through the field and cause this class to be initialized first.
 * Values increase in declaration order and no two fields share one.
 */
package ui.resource.ids;

public final class AnimatorIds {

    public static final int design_appbar_state_list_animator =
            2130837504;

    /**
     * As a blank final, this field must be assigned exactly once in the static block or the class
     * fails to compile. Because it is not a constant expression, it cannot serve as a switch case
     * label or an annotation element value.
     */
    public static final int design_fab_hide_motion_spec;

    public static final int design_fab_show_motion_spec;

    public static final int linear_indeterminate_line1_head_interpolator;

    public static final int linear_indeterminate_line1_tail_interpolator;

    public static final int linear_indeterminate_line2_head_interpolator;

    public static final int linear_indeterminate_line2_tail_interpolator;

    /**
     * Inlined into callers at compile time, so changing 2130837517 here only reaches code that is
     * recompiled against this class.
     */
    public static final int mtrl_btn_state_list_anim =
            2130837517;

    public static final int mtrl_btn_unelevated_state_list_anim =
            2130837518;

    public static final int mtrl_card_state_list_anim =
            2130837519;

    public static final int mtrl_chip_state_list_anim =
            2130837520;

    public static final int mtrl_extended_fab_change_size_collapse_motion_spec;

    public static final int mtrl_extended_fab_change_size_expand_motion_spec;

    public static final int mtrl_extended_fab_hide_motion_spec;

    public static final int mtrl_extended_fab_show_motion_spec;

    public static final int mtrl_extended_fab_state_list_animator =
            2130837525;

    public static final int mtrl_fab_hide_motion_spec =
            2130837526;

    public static final int mtrl_fab_show_motion_spec =
            2130837527;

    public static final int mtrl_fab_transformation_sheet_collapse_spec;

    public static final int mtrl_fab_transformation_sheet_expand_spec;

    // Assigned at class initialization rather than as compile-time constants.
    static {
        design_fab_hide_motion_spec = 2130837505;
        design_fab_show_motion_spec = 2130837506;
        linear_indeterminate_line1_head_interpolator = 2130837513;
        linear_indeterminate_line1_tail_interpolator = 2130837514;
        linear_indeterminate_line2_head_interpolator = 2130837515;
        linear_indeterminate_line2_tail_interpolator = 2130837516;
        mtrl_extended_fab_change_size_collapse_motion_spec = 2130837521;
        mtrl_extended_fab_change_size_expand_motion_spec = 2130837522;
        mtrl_extended_fab_hide_motion_spec = 2130837523;
        mtrl_extended_fab_show_motion_spec = 2130837524;
        mtrl_fab_transformation_sheet_collapse_spec = 2130837528;
        mtrl_fab_transformation_sheet_expand_spec = 2130837529;
    }
}
