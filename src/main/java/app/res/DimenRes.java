/*
 * Holds integer identifiers for dimension entries, one public static final int per name, with the
 * trailing comment on each line giving the qualified entry that field stands for. Most fields get
 * their number where they are declared, while twelve are declared bare and receive theirs in the
 * static block at the end, so the table is only complete once that block has run. Callers read the
 * fields directly: the class has no methods and no mutable state, and the only order it needs is
 * the JVM's own initialization of the class on first use.
 */
package app.res;

/**
 * Declared final, so it cannot be subclassed. It keeps the implicit public no-argument
 * constructor, so an instance can be made, but that instance carries nothing because every field
 * is static.
 */
public final class DimenRes {
    /**
     * A field with an initializer like this one is a constant variable. Other classes that name it
     * copy the number into their own code and can use it as a case label, so case
     * DimenRes.abc_action_bar_content_inset_material: compiles. A changed number here only reaches
     * those callers once they are recompiled as well.
     */
    public static final int abc_action_bar_content_inset_material = 0x7f0702bc; // dimen.abc_action_bar_content_inset_material : int
    /**
     * Values climb by exactly one from each field to the next in sorted name order: 0x7f0702bc
     * above, 0x7f0702bd here, 0x7f0702be next. Counting the static block's numbers, the run
     * continues without a gap through 0x7f070309 at abc_text_size_title_material_toolbar, which
     * gives 78 distinct values for the 78 abc_ fields.
     */
    public static final int abc_action_bar_content_inset_with_nav = 0x7f0702bd; // dimen.abc_action_bar_content_inset_with_nav : int
    public static final int abc_action_bar_default_height_material = 0x7f0702be; // dimen.abc_action_bar_default_height_material : int
    public static final int abc_action_bar_default_padding_end_material = 0x7f0702bf; // dimen.abc_action_bar_default_padding_end_material : int
    public static final int abc_action_bar_default_padding_start_material = 0x7f0702c0; // dimen.abc_action_bar_default_padding_start_material : int
    public static final int abc_action_bar_elevation_material = 0x7f0702c1; // dimen.abc_action_bar_elevation_material : int
    public static final int abc_action_bar_icon_vertical_padding_material = 0x7f0702c2; // dimen.abc_action_bar_icon_vertical_padding_material : int
    public static final int abc_action_bar_overflow_padding_end_material = 0x7f0702c3; // dimen.abc_action_bar_overflow_padding_end_material : int
    public static final int abc_action_bar_overflow_padding_start_material = 0x7f0702c4; // dimen.abc_action_bar_overflow_padding_start_material : int
    /**
     * Blank final with no initializer, so the static block must assign it exactly once; leaving it
     * unassigned, or assigning it twice, stops the class from compiling. Because it is not a
     * constant variable, callers load it from this class at run time, which triggers class
     * initialization. It also cannot serve as a case label or an annotation argument, unlike the
     * initialized fields around it.
     */
    public static final int abc_action_bar_stacked_max_height; // dimen.abc_action_bar_stacked_max_height : int
    /**
     * Gets 0x7f0702c6 in the static block. With the field above at 0x7f0702c5, the pair fills the
     * two slots between 0x7f0702c4 for the overflow start padding and 0x7f0702c7 for the subtitle
     * bottom margin, so the run stays unbroken.
     */
    public static final int abc_action_bar_stacked_tab_max_width; // dimen.abc_action_bar_stacked_tab_max_width : int
    public static final int abc_action_bar_subtitle_bottom_margin_material = 0x7f0702c7; // dimen.abc_action_bar_subtitle_bottom_margin_material : int
    public static final int abc_action_bar_subtitle_top_margin_material = 0x7f0702c8; // dimen.abc_action_bar_subtitle_top_margin_material : int
    public static final int abc_action_button_min_height_material = 0x7f0702c9; // dimen.abc_action_button_min_height_material : int
    public static final int abc_action_button_min_width_material = 0x7f0702ca; // dimen.abc_action_button_min_width_material : int
    public static final int abc_action_button_min_width_overflow_material = 0x7f0702cb; // dimen.abc_action_button_min_width_overflow_material : int
    public static final int abc_alert_dialog_button_bar_height = 0x7f0702cc; // dimen.abc_alert_dialog_button_bar_height : int
    public static final int abc_alert_dialog_button_dimen = 0x7f0702cd; // dimen.abc_alert_dialog_button_dimen : int
    public static final int abc_button_inset_horizontal_material = 0x7f0702ce; // dimen.abc_button_inset_horizontal_material : int
    public static final int abc_button_inset_vertical_material = 0x7f0702cf; // dimen.abc_button_inset_vertical_material : int
    public static final int abc_button_padding_horizontal_material = 0x7f0702d0; // dimen.abc_button_padding_horizontal_material : int
    public static final int abc_button_padding_vertical_material = 0x7f0702d1; // dimen.abc_button_padding_vertical_material : int
    /**
     * Another blank-final pair, given 0x7f0702d2 and 0x7f0702d3 in the static block, sitting
     * between 0x7f0702d1 for the vertical button padding and 0x7f0702d4 for the control corner.
     * Every value in this class is distinct, so a new entry in this stretch needs a number no
     * other field already holds.
     */
    public static final int abc_cascading_menus_min_smallest_width; // dimen.abc_cascading_menus_min_smallest_width : int
    public static final int abc_config_prefDialogWidth; // dimen.abc_config_prefDialogWidth : int
    public static final int abc_control_corner_material = 0x7f0702d4; // dimen.abc_control_corner_material : int
    public static final int abc_control_inset_material = 0x7f0702d5; // dimen.abc_control_inset_material : int
    public static final int abc_control_padding_material = 0x7f0702d6; // dimen.abc_control_padding_material : int
    public static final int abc_dialog_corner_radius_material = 0x7f0702d7; // dimen.abc_dialog_corner_radius_material : int
    public static final int abc_dialog_fixed_height_major = 0x7f0702d8; // dimen.abc_dialog_fixed_height_major : int
    public static final int abc_dialog_fixed_height_minor = 0x7f0702d9; // dimen.abc_dialog_fixed_height_minor : int
    public static final int abc_dialog_fixed_width_major = 0x7f0702da; // dimen.abc_dialog_fixed_width_major : int
    public static final int abc_dialog_fixed_width_minor = 0x7f0702db; // dimen.abc_dialog_fixed_width_minor : int
    public static final int abc_dialog_list_padding_bottom_no_buttons = 0x7f0702dc; // dimen.abc_dialog_list_padding_bottom_no_buttons : int
    public static final int abc_dialog_list_padding_top_no_title = 0x7f0702dd; // dimen.abc_dialog_list_padding_top_no_title : int
    public static final int abc_dialog_min_width_major = 0x7f0702de; // dimen.abc_dialog_min_width_major : int
    public static final int abc_dialog_min_width_minor = 0x7f0702df; // dimen.abc_dialog_min_width_minor : int
    public static final int abc_dialog_padding_material = 0x7f0702e0; // dimen.abc_dialog_padding_material : int
    public static final int abc_dialog_padding_top_material = 0x7f0702e1; // dimen.abc_dialog_padding_top_material : int
    public static final int abc_dialog_title_divider_material = 0x7f0702e2; // dimen.abc_dialog_title_divider_material : int
    public static final int abc_disabled_alpha_material_dark = 0x7f0702e3; // dimen.abc_disabled_alpha_material_dark : int
    public static final int abc_disabled_alpha_material_light = 0x7f0702e4; // dimen.abc_disabled_alpha_material_light : int
    /**
     * Assigned 0x7f0702e5 in the static block, with the left text padding below at 0x7f0702e6.
     * Their initialized neighbors, the light disabled alpha at 0x7f0702e4 and the right text
     * padding at 0x7f0702e7, bracket the pair.
     */
    public static final int abc_dropdownitem_icon_width; // dimen.abc_dropdownitem_icon_width : int
    public static final int abc_dropdownitem_text_padding_left; // dimen.abc_dropdownitem_text_padding_left : int
    public static final int abc_dropdownitem_text_padding_right = 0x7f0702e7; // dimen.abc_dropdownitem_text_padding_right : int
    public static final int abc_edit_text_inset_bottom_material = 0x7f0702e8; // dimen.abc_edit_text_inset_bottom_material : int
    public static final int abc_edit_text_inset_horizontal_material = 0x7f0702e9; // dimen.abc_edit_text_inset_horizontal_material : int
    public static final int abc_edit_text_inset_top_material = 0x7f0702ea; // dimen.abc_edit_text_inset_top_material : int
    public static final int abc_floating_window_z = 0x7f0702eb; // dimen.abc_floating_window_z : int
    public static final int abc_list_item_height_large_material = 0x7f0702ec; // dimen.abc_list_item_height_large_material : int
    public static final int abc_list_item_height_material = 0x7f0702ed; // dimen.abc_list_item_height_material : int
    public static final int abc_list_item_height_small_material = 0x7f0702ee; // dimen.abc_list_item_height_small_material : int
    public static final int abc_list_item_padding_horizontal_material = 0x7f0702ef; // dimen.abc_list_item_padding_horizontal_material : int
    public static final int abc_panel_menu_list_width = 0x7f0702f0; // dimen.abc_panel_menu_list_width : int
    public static final int abc_progress_bar_height_material = 0x7f0702f1; // dimen.abc_progress_bar_height_material : int
    /**
     * Both search view sizes are set later to 0x7f0702f2 and 0x7f0702f3, which fill the space
     * between the progress bar height at 0x7f0702f1 and the seekbar track background height at
     * 0x7f0702f4.
     */
    public static final int abc_search_view_preferred_height; // dimen.abc_search_view_preferred_height : int
    public static final int abc_search_view_preferred_width; // dimen.abc_search_view_preferred_width : int
    public static final int abc_seekbar_track_background_height_material = 0x7f0702f4; // dimen.abc_seekbar_track_background_height_material : int
    public static final int abc_seekbar_track_progress_height_material = 0x7f0702f5; // dimen.abc_seekbar_track_progress_height_material : int
    public static final int abc_select_dialog_padding_start_material = 0x7f0702f6; // dimen.abc_select_dialog_padding_start_material : int
    public static final int abc_switch_padding = 0x7f0702f7; // dimen.abc_switch_padding : int
    public static final int abc_text_size_body_1_material = 0x7f0702f8; // dimen.abc_text_size_body_1_material : int
    public static final int abc_text_size_body_2_material = 0x7f0702f9; // dimen.abc_text_size_body_2_material : int
    public static final int abc_text_size_button_material = 0x7f0702fa; // dimen.abc_text_size_button_material : int
    public static final int abc_text_size_caption_material = 0x7f0702fb; // dimen.abc_text_size_caption_material : int
    public static final int abc_text_size_display_1_material = 0x7f0702fc; // dimen.abc_text_size_display_1_material : int
    public static final int abc_text_size_display_2_material = 0x7f0702fd; // dimen.abc_text_size_display_2_material : int
    public static final int abc_text_size_display_3_material = 0x7f0702fe; // dimen.abc_text_size_display_3_material : int
    public static final int abc_text_size_display_4_material = 0x7f0702ff; // dimen.abc_text_size_display_4_material : int
    public static final int abc_text_size_headline_material = 0x7f070300; // dimen.abc_text_size_headline_material : int
    public static final int abc_text_size_large_material = 0x7f070301; // dimen.abc_text_size_large_material : int
    public static final int abc_text_size_medium_material = 0x7f070302; // dimen.abc_text_size_medium_material : int
    public static final int abc_text_size_menu_header_material = 0x7f070303; // dimen.abc_text_size_menu_header_material : int
    public static final int abc_text_size_menu_material = 0x7f070304; // dimen.abc_text_size_menu_material : int
    public static final int abc_text_size_small_material = 0x7f070305; // dimen.abc_text_size_small_material : int
    public static final int abc_text_size_subhead_material = 0x7f070306; // dimen.abc_text_size_subhead_material : int
    public static final int abc_text_size_subtitle_material_toolbar = 0x7f070307; // dimen.abc_text_size_subtitle_material_toolbar : int
    public static final int abc_text_size_title_material = 0x7f070308; // dimen.abc_text_size_title_material : int
    public static final int abc_text_size_title_material_toolbar = 0x7f070309; // dimen.abc_text_size_title_material_toolbar : int
    /**
     * Here the values jump from 0x7f070309 to 0x7f07033a, a step of 0x31 (49). Across groups the
     * numbers only keep rising down the list and are not contiguous; within this compat group they
     * run one apart again, from 0x7f07033a to 0x7f070340.
     */
    public static final int compat_button_inset_horizontal_material = 0x7f07033a; // dimen.compat_button_inset_horizontal_material : int
    public static final int compat_button_inset_vertical_material = 0x7f07033b; // dimen.compat_button_inset_vertical_material : int
    public static final int compat_button_padding_horizontal_material = 0x7f07033c; // dimen.compat_button_padding_horizontal_material : int
    public static final int compat_button_padding_vertical_material = 0x7f07033d; // dimen.compat_button_padding_vertical_material : int
    public static final int compat_control_corner_material = 0x7f07033e; // dimen.compat_control_corner_material : int
    public static final int compat_notification_large_icon_max_height = 0x7f07033f; // dimen.compat_notification_large_icon_max_height : int
    public static final int compat_notification_large_icon_max_width = 0x7f070340; // dimen.compat_notification_large_icon_max_width : int
    /**
     * Further steps come between groups: 0x7f070340 to 0x7f070370 here, 0x7f070371 to 0x7f070377
     * at the highlight entries, and 0x7f07037d to 0x7f07046f at the first notification entry.
     * Inside each group the values still rise by one.
     */
    public static final int disabled_alpha_material_dark = 0x7f070370; // dimen.disabled_alpha_material_dark : int
    public static final int disabled_alpha_material_light = 0x7f070371; // dimen.disabled_alpha_material_light : int
    public static final int highlight_alpha_material_colored = 0x7f070377; // dimen.highlight_alpha_material_colored : int
    public static final int highlight_alpha_material_dark = 0x7f070378; // dimen.highlight_alpha_material_dark : int
    public static final int highlight_alpha_material_light = 0x7f070379; // dimen.highlight_alpha_material_light : int
    public static final int hint_alpha_material_dark = 0x7f07037a; // dimen.hint_alpha_material_dark : int
    public static final int hint_alpha_material_light = 0x7f07037b; // dimen.hint_alpha_material_light : int
    public static final int hint_pressed_alpha_material_dark = 0x7f07037c; // dimen.hint_pressed_alpha_material_dark : int
    public static final int hint_pressed_alpha_material_light = 0x7f07037d; // dimen.hint_pressed_alpha_material_light : int
    /**
     * The notification group is fully initialized in place and runs one apart from 0x7f07046f to
     * 0x7f07047d, fifteen constants in all, so any of them can appear in a switch statement
     * elsewhere.
     */
    public static final int notification_action_icon_size = 0x7f07046f; // dimen.notification_action_icon_size : int
    public static final int notification_action_text_size = 0x7f070470; // dimen.notification_action_text_size : int
    public static final int notification_big_circle_margin = 0x7f070471; // dimen.notification_big_circle_margin : int
    public static final int notification_content_margin_start = 0x7f070472; // dimen.notification_content_margin_start : int
    public static final int notification_large_icon_height = 0x7f070473; // dimen.notification_large_icon_height : int
    public static final int notification_large_icon_width = 0x7f070474; // dimen.notification_large_icon_width : int
    public static final int notification_main_column_padding_top = 0x7f070475; // dimen.notification_main_column_padding_top : int
    public static final int notification_media_narrow_margin = 0x7f070476; // dimen.notification_media_narrow_margin : int
    public static final int notification_right_icon_size = 0x7f070477; // dimen.notification_right_icon_size : int
    public static final int notification_right_side_padding_top = 0x7f070478; // dimen.notification_right_side_padding_top : int
    public static final int notification_small_icon_background_padding = 0x7f070479; // dimen.notification_small_icon_background_padding : int
    public static final int notification_small_icon_size_as_large = 0x7f07047a; // dimen.notification_small_icon_size_as_large : int
    public static final int notification_subtext_size = 0x7f07047b; // dimen.notification_subtext_size : int
    public static final int notification_top_pad = 0x7f07047c; // dimen.notification_top_pad : int
    public static final int notification_top_pad_large_text = 0x7f07047d; // dimen.notification_top_pad_large_text : int
    /**
     * The tooltip group spans 0x7f07048f to 0x7f070496 with no gap. Four fields (corner radius,
     * horizontal padding, margin and vertical padding) carry their number in the declaration, and
     * the other four are assigned in the static block.
     */
    public static final int tooltip_corner_radius = 0x7f07048f; // dimen.tooltip_corner_radius : int
    public static final int tooltip_horizontal_padding = 0x7f070490; // dimen.tooltip_horizontal_padding : int
    public static final int tooltip_margin = 0x7f070491; // dimen.tooltip_margin : int
    /**
     * Set to 0x7f070492 in the static block, and the threshold below to 0x7f070493, just after the
     * margin at 0x7f070491 and before the vertical padding at 0x7f070494.
     */
    public static final int tooltip_precise_anchor_extra_offset; // dimen.tooltip_precise_anchor_extra_offset : int
    public static final int tooltip_precise_anchor_threshold; // dimen.tooltip_precise_anchor_threshold : int
    public static final int tooltip_vertical_padding = 0x7f070494; // dimen.tooltip_vertical_padding : int
    /**
     * Both y offsets take the last two numbers in the class, 0x7f070495 and 0x7f070496, from the
     * static block. They follow the vertical padding at 0x7f070494.
     */
    public static final int tooltip_y_offset_non_touch; // dimen.tooltip_y_offset_non_touch : int
    public static final int tooltip_y_offset_touch; // dimen.tooltip_y_offset_touch : int

    static {
        // Runs once, when the JVM initializes the class and before any of the twelve blank finals
        // can be read from outside. Each line must target a different declared blank final. The
        // order of the lines does not matter, because no assignment reads another field.
        abc_action_bar_stacked_max_height = 0x7f0702c5;
        abc_action_bar_stacked_tab_max_width = 0x7f0702c6;
        abc_cascading_menus_min_smallest_width = 0x7f0702d2;
        abc_config_prefDialogWidth = 0x7f0702d3;
        abc_dropdownitem_icon_width = 0x7f0702e5;
        abc_dropdownitem_text_padding_left = 0x7f0702e6;
        // These are plain literals, so a caller reading a field after initialization sees the
        // number written here even if that caller was compiled earlier. By contrast, a caller that
        // copied one of the initialized constants above keeps the number it was compiled with.
        abc_search_view_preferred_height = 0x7f0702f2;
        abc_search_view_preferred_width = 0x7f0702f3;
        tooltip_precise_anchor_extra_offset = 0x7f070492;
        tooltip_precise_anchor_threshold = 0x7f070493;
        tooltip_y_offset_non_touch = 0x7f070495;
        tooltip_y_offset_touch = 0x7f070496;
    }
}
