/*
 * Maps names to integer identifiers for drawable entries, as the trailing comments label them,
 * through public static final int fields that callers read directly. Forty-five fields have no
 * initializer and receive their number in the static block at the end; the rest are constants
 * fixed where they are declared. The class has no methods and no mutable state. The only order it
 * relies on is that the JVM runs the static block when the class is first initialized, before
 * those forty-five fields are visible to other code.
 */
package app.res;

/**
 * Final and without an explicit constructor, so it cannot be subclassed but can still be
 * instantiated through the implicit public constructor. Such an instance holds nothing, since
 * every member is static.
 */
public final class DrawableRes {
    /**
     * Blank final holding the lowest value in the class, 0x7f080006, assigned in the static block.
     * Since it is not a constant variable, a caller reads it from this class at run time, and it
     * cannot be used as a case label; assigning it zero or two times stops the class from
     * compiling.
     */
    public static final int abc_ab_share_pack_mtrl_alpha; // drawable.abc_ab_share_pack_mtrl_alpha : int
    /**
     * Initialized in place, so this is a compile-time constant that other classes copy into their
     * own code. That lets it appear as a case label, but it also means a changed number only
     * reaches callers once they are recompiled.
     */
    public static final int abc_action_bar_item_background_material = 0x7f080007; // drawable.abc_action_bar_item_background_material : int
    /**
     * The three blank finals from here get 0x7f080008, 0x7f080009 and 0x7f08000a in the static
     * block. They sit right after the initialized entry at 0x7f080007, so the values stay one
     * apart down the list.
     */
    public static final int abc_btn_borderless_material; // drawable.abc_btn_borderless_material : int
    public static final int abc_btn_check_material; // drawable.abc_btn_check_material : int
    public static final int abc_btn_check_material_anim; // drawable.abc_btn_check_material_anim : int
    /**
     * The two check-to-on entries hold 0x7f08000b and 0x7f08000c. They sit between blank finals
     * whose numbers, 0x7f08000a before and 0x7f08000d after, come from the static block.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08000b; // drawable.abc_btn_check_to_on_mtrl_000 : int
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7f08000c; // drawable.abc_btn_check_to_on_mtrl_015 : int
    /**
     * Four blank finals in a row, assigned 0x7f08000d through 0x7f080010, fill the gap before the
     * radio-to-on constants at 0x7f080011 and 0x7f080012.
     */
    public static final int abc_btn_colored_material; // drawable.abc_btn_colored_material : int
    public static final int abc_btn_default_mtrl_shape; // drawable.abc_btn_default_mtrl_shape : int
    public static final int abc_btn_radio_material; // drawable.abc_btn_radio_material : int
    public static final int abc_btn_radio_material_anim; // drawable.abc_btn_radio_material_anim : int
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080011; // drawable.abc_btn_radio_to_on_mtrl_000 : int
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080012; // drawable.abc_btn_radio_to_on_mtrl_015 : int
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080013; // drawable.abc_btn_switch_to_on_mtrl_00001 : int
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080014; // drawable.abc_btn_switch_to_on_mtrl_00012 : int
    /**
     * Three more blank finals, 0x7f080015 to 0x7f080017, follow the switch-to-on constant at
     * 0x7f080014 and precede the control background at 0x7f080018.
     */
    public static final int abc_cab_background_internal_bg; // drawable.abc_cab_background_internal_bg : int
    public static final int abc_cab_background_top_material; // drawable.abc_cab_background_top_material : int
    public static final int abc_cab_background_top_mtrl_alpha; // drawable.abc_cab_background_top_mtrl_alpha : int
    public static final int abc_control_background_material = 0x7f080018; // drawable.abc_control_background_material : int
    public static final int abc_dialog_material_background; // drawable.abc_dialog_material_background : int
    public static final int abc_edit_text_material; // drawable.abc_edit_text_material : int
    public static final int abc_ic_ab_back_material = 0x7f08001b; // drawable.abc_ic_ab_back_material : int
    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f08001c; // drawable.abc_ic_arrow_drop_right_black_24dp : int
    public static final int abc_ic_clear_material = 0x7f08001d; // drawable.abc_ic_clear_material : int
    /**
     * Given 0x7f08001e in the static block, between the clear icon at 0x7f08001d and the go-search
     * icon at 0x7f08001f. This shows how closely the blank finals and the initialized fields
     * interleave in this table.
     */
    public static final int abc_ic_commit_search_api_mtrl_alpha; // drawable.abc_ic_commit_search_api_mtrl_alpha : int
    public static final int abc_ic_go_search_api_material = 0x7f08001f; // drawable.abc_ic_go_search_api_material : int
    /**
     * The menu icons below alternate between the two kinds of field: copy and cut get 0x7f080020
     * and 0x7f080021 from the static block, overflow is 0x7f080022 in place, and paste, select-all
     * and share get 0x7f080023 to 0x7f080025. Every value in the class is distinct, so a new entry
     * must take a number no field already holds.
     */
    public static final int abc_ic_menu_copy_mtrl_am_alpha; // drawable.abc_ic_menu_copy_mtrl_am_alpha : int
    public static final int abc_ic_menu_cut_mtrl_alpha; // drawable.abc_ic_menu_cut_mtrl_alpha : int
    public static final int abc_ic_menu_overflow_material = 0x7f080022; // drawable.abc_ic_menu_overflow_material : int
    public static final int abc_ic_menu_paste_mtrl_am_alpha; // drawable.abc_ic_menu_paste_mtrl_am_alpha : int
    public static final int abc_ic_menu_selectall_mtrl_alpha; // drawable.abc_ic_menu_selectall_mtrl_alpha : int
    public static final int abc_ic_menu_share_mtrl_alpha; // drawable.abc_ic_menu_share_mtrl_alpha : int
    /**
     * From here to abc_list_divider_material the values run in place from 0x7f080026 to
     * 0x7f080030. After that, abc_list_divider_mtrl_alpha's blank final takes 0x7f080031 before
     * the constants resume at 0x7f080032.
     */
    public static final int abc_ic_search_api_material = 0x7f080026; // drawable.abc_ic_search_api_material : int
    public static final int abc_ic_star_black_16dp = 0x7f080027; // drawable.abc_ic_star_black_16dp : int
    public static final int abc_ic_star_black_36dp = 0x7f080028; // drawable.abc_ic_star_black_36dp : int
    public static final int abc_ic_star_black_48dp = 0x7f080029; // drawable.abc_ic_star_black_48dp : int
    public static final int abc_ic_star_half_black_16dp = 0x7f08002a; // drawable.abc_ic_star_half_black_16dp : int
    public static final int abc_ic_star_half_black_36dp = 0x7f08002b; // drawable.abc_ic_star_half_black_36dp : int
    public static final int abc_ic_star_half_black_48dp = 0x7f08002c; // drawable.abc_ic_star_half_black_48dp : int
    public static final int abc_ic_voice_search_api_material = 0x7f08002d; // drawable.abc_ic_voice_search_api_material : int
    public static final int abc_item_background_holo_dark = 0x7f08002e; // drawable.abc_item_background_holo_dark : int
    public static final int abc_item_background_holo_light = 0x7f08002f; // drawable.abc_item_background_holo_light : int
    public static final int abc_list_divider_material = 0x7f080030; // drawable.abc_list_divider_material : int
    public static final int abc_list_divider_mtrl_alpha; // drawable.abc_list_divider_mtrl_alpha : int
    public static final int abc_list_focused_holo = 0x7f080032; // drawable.abc_list_focused_holo : int
    public static final int abc_list_longpressed_holo = 0x7f080033; // drawable.abc_list_longpressed_holo : int
    public static final int abc_list_pressed_holo_dark = 0x7f080034; // drawable.abc_list_pressed_holo_dark : int
    public static final int abc_list_pressed_holo_light = 0x7f080035; // drawable.abc_list_pressed_holo_light : int
    public static final int abc_list_selector_background_transition_holo_dark = 0x7f080036; // drawable.abc_list_selector_background_transition_holo_dark : int
    public static final int abc_list_selector_background_transition_holo_light = 0x7f080037; // drawable.abc_list_selector_background_transition_holo_light : int
    public static final int abc_list_selector_disabled_holo_dark = 0x7f080038; // drawable.abc_list_selector_disabled_holo_dark : int
    public static final int abc_list_selector_disabled_holo_light = 0x7f080039; // drawable.abc_list_selector_disabled_holo_light : int
    public static final int abc_list_selector_holo_dark = 0x7f08003a; // drawable.abc_list_selector_holo_dark : int
    public static final int abc_list_selector_holo_light = 0x7f08003b; // drawable.abc_list_selector_holo_light : int
    /**
     * Five blank finals, from here through the small rating bar, take 0x7f08003c to 0x7f080040.
     * They follow the light list selector at 0x7f08003b and precede the scrubber constants from
     * 0x7f080041.
     */
    public static final int abc_menu_hardkey_panel_mtrl_mult; // drawable.abc_menu_hardkey_panel_mtrl_mult : int
    public static final int abc_popup_background_mtrl_mult; // drawable.abc_popup_background_mtrl_mult : int
    public static final int abc_ratingbar_indicator_material; // drawable.abc_ratingbar_indicator_material : int
    public static final int abc_ratingbar_material; // drawable.abc_ratingbar_material : int
    public static final int abc_ratingbar_small_material; // drawable.abc_ratingbar_small_material : int
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f080041; // drawable.abc_scrubber_control_off_mtrl_alpha : int
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080042; // drawable.abc_scrubber_control_to_pressed_mtrl_000 : int
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080043; // drawable.abc_scrubber_control_to_pressed_mtrl_005 : int
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080044; // drawable.abc_scrubber_primary_mtrl_alpha : int
    public static final int abc_scrubber_track_mtrl_alpha = 0x7f080045; // drawable.abc_scrubber_track_mtrl_alpha : int
    /**
     * Eight consecutive blank finals, the seekbar, spinner, switch and first tab indicator
     * entries, take 0x7f080046 to 0x7f08004d. The tab indicator constant below, at 0x7f08004e, is
     * the only initialized field between this run and the next.
     */
    public static final int abc_seekbar_thumb_material; // drawable.abc_seekbar_thumb_material : int
    public static final int abc_seekbar_tick_mark_material; // drawable.abc_seekbar_tick_mark_material : int
    public static final int abc_seekbar_track_material; // drawable.abc_seekbar_track_material : int
    public static final int abc_spinner_mtrl_am_alpha; // drawable.abc_spinner_mtrl_am_alpha : int
    public static final int abc_spinner_textfield_background_material; // drawable.abc_spinner_textfield_background_material : int
    public static final int abc_switch_thumb_material; // drawable.abc_switch_thumb_material : int
    public static final int abc_switch_track_mtrl_alpha; // drawable.abc_switch_track_mtrl_alpha : int
    public static final int abc_tab_indicator_material; // drawable.abc_tab_indicator_material : int
    public static final int abc_tab_indicator_mtrl_alpha = 0x7f08004e; // drawable.abc_tab_indicator_mtrl_alpha : int
    /**
     * Twelve blank finals follow, from the text cursor to the search text field, assigned
     * 0x7f08004f to 0x7f08005a in the static block. The vector test entry then closes the
     * contiguous run at 0x7f08005b.
     */
    public static final int abc_text_cursor_material; // drawable.abc_text_cursor_material : int
    public static final int abc_text_select_handle_left_mtrl_dark; // drawable.abc_text_select_handle_left_mtrl_dark : int
    public static final int abc_text_select_handle_left_mtrl_light; // drawable.abc_text_select_handle_left_mtrl_light : int
    public static final int abc_text_select_handle_middle_mtrl_dark; // drawable.abc_text_select_handle_middle_mtrl_dark : int
    public static final int abc_text_select_handle_middle_mtrl_light; // drawable.abc_text_select_handle_middle_mtrl_light : int
    public static final int abc_text_select_handle_right_mtrl_dark; // drawable.abc_text_select_handle_right_mtrl_dark : int
    public static final int abc_text_select_handle_right_mtrl_light; // drawable.abc_text_select_handle_right_mtrl_light : int
    public static final int abc_textfield_activated_mtrl_alpha; // drawable.abc_textfield_activated_mtrl_alpha : int
    public static final int abc_textfield_default_mtrl_alpha; // drawable.abc_textfield_default_mtrl_alpha : int
    public static final int abc_textfield_search_activated_mtrl_alpha; // drawable.abc_textfield_search_activated_mtrl_alpha : int
    public static final int abc_textfield_search_default_mtrl_alpha; // drawable.abc_textfield_search_default_mtrl_alpha : int
    public static final int abc_textfield_search_material; // drawable.abc_textfield_search_material : int
    /**
     * Last of the unbroken run that starts at 0x7f080006: 0x5b minus 0x06 is 0x55 (85), so 86
     * values cover the 86 fields from abc_ab_share_pack_mtrl_alpha to here.
     */
    public static final int abc_vector_test = 0x7f08005b; // drawable.abc_vector_test : int
    /**
     * The values jump from 0x7f08005b to 0x7f080074, a step of 0x19 (25). The checkbox and radio
     * entries then run one apart through 0x7f08007b, all initialized in place.
     */
    public static final int btn_checkbox_checked_mtrl = 0x7f080074; // drawable.btn_checkbox_checked_mtrl : int
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f080075; // drawable.btn_checkbox_checked_to_unchecked_mtrl_animation : int
    public static final int btn_checkbox_unchecked_mtrl = 0x7f080076; // drawable.btn_checkbox_unchecked_mtrl : int
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f080077; // drawable.btn_checkbox_unchecked_to_checked_mtrl_animation : int
    public static final int btn_radio_off_mtrl = 0x7f080078; // drawable.btn_radio_off_mtrl : int
    public static final int btn_radio_off_to_on_mtrl_animation = 0x7f080079; // drawable.btn_radio_off_to_on_mtrl_animation : int
    public static final int btn_radio_on_mtrl = 0x7f08007a; // drawable.btn_radio_on_mtrl : int
    public static final int btn_radio_on_to_off_mtrl_animation = 0x7f08007b; // drawable.btn_radio_on_to_off_mtrl_animation : int
    /**
     * Another step, from 0x7f08007b to 0x7f0801f7. The notification entries then rise by one
     * through 0x7f080202, so only the ascending order, and not contiguity, holds across groups.
     */
    public static final int notification_action_background = 0x7f0801f7; // drawable.notification_action_background : int
    public static final int notification_bg = 0x7f0801f8; // drawable.notification_bg : int
    public static final int notification_bg_low = 0x7f0801f9; // drawable.notification_bg_low : int
    public static final int notification_bg_low_normal = 0x7f0801fa; // drawable.notification_bg_low_normal : int
    public static final int notification_bg_low_pressed = 0x7f0801fb; // drawable.notification_bg_low_pressed : int
    public static final int notification_bg_normal = 0x7f0801fc; // drawable.notification_bg_normal : int
    public static final int notification_bg_normal_pressed = 0x7f0801fd; // drawable.notification_bg_normal_pressed : int
    public static final int notification_icon_background = 0x7f0801fe; // drawable.notification_icon_background : int
    public static final int notification_template_icon_bg = 0x7f0801ff; // drawable.notification_template_icon_bg : int
    public static final int notification_template_icon_low_bg = 0x7f080200; // drawable.notification_template_icon_low_bg : int
    public static final int notification_tile_bg = 0x7f080201; // drawable.notification_tile_bg : int
    public static final int notify_panel_notification_icon_bg = 0x7f080202; // drawable.notify_panel_notification_icon_bg : int
    /**
     * The two tooltip frames, 0x7f080263 and 0x7f080264, hold the highest values in the class,
     * after a step up from 0x7f080202.
     */
    public static final int tooltip_frame_dark = 0x7f080263; // drawable.tooltip_frame_dark : int
    public static final int tooltip_frame_light = 0x7f080264; // drawable.tooltip_frame_light : int

    static {
        // Runs once during class initialization and assigns each of the forty-five blank finals
        // exactly once. The order of the lines has no effect, because no assignment reads another
        // field. Each literal must fill the matching slot in the ascending sequence; for example,
        // 0x7f080006 here precedes the constant 0x7f080007 declared above.
        abc_ab_share_pack_mtrl_alpha = 0x7f080006;
        abc_btn_borderless_material = 0x7f080008;
        abc_btn_check_material = 0x7f080009;
        abc_btn_check_material_anim = 0x7f08000a;
        abc_btn_colored_material = 0x7f08000d;
        abc_btn_default_mtrl_shape = 0x7f08000e;
        abc_btn_radio_material = 0x7f08000f;
        abc_btn_radio_material_anim = 0x7f080010;
        abc_cab_background_internal_bg = 0x7f080015;
        abc_cab_background_top_material = 0x7f080016;
        abc_cab_background_top_mtrl_alpha = 0x7f080017;
        abc_dialog_material_background = 0x7f080019;
        abc_edit_text_material = 0x7f08001a;
        abc_ic_commit_search_api_mtrl_alpha = 0x7f08001e;
        abc_ic_menu_copy_mtrl_am_alpha = 0x7f080020;
        abc_ic_menu_cut_mtrl_alpha = 0x7f080021;
        abc_ic_menu_paste_mtrl_am_alpha = 0x7f080023;
        abc_ic_menu_selectall_mtrl_alpha = 0x7f080024;
        abc_ic_menu_share_mtrl_alpha = 0x7f080025;
        abc_list_divider_mtrl_alpha = 0x7f080031;
        abc_menu_hardkey_panel_mtrl_mult = 0x7f08003c;
        abc_popup_background_mtrl_mult = 0x7f08003d;
        abc_ratingbar_indicator_material = 0x7f08003e;
        abc_ratingbar_material = 0x7f08003f;
        abc_ratingbar_small_material = 0x7f080040;
        abc_seekbar_thumb_material = 0x7f080046;
        abc_seekbar_tick_mark_material = 0x7f080047;
        abc_seekbar_track_material = 0x7f080048;
        abc_spinner_mtrl_am_alpha = 0x7f080049;
        abc_spinner_textfield_background_material = 0x7f08004a;
        abc_switch_thumb_material = 0x7f08004b;
        abc_switch_track_mtrl_alpha = 0x7f08004c;
        abc_tab_indicator_material = 0x7f08004d;
        abc_text_cursor_material = 0x7f08004f;
        abc_text_select_handle_left_mtrl_dark = 0x7f080050;
        abc_text_select_handle_left_mtrl_light = 0x7f080051;
        abc_text_select_handle_middle_mtrl_dark = 0x7f080052;
        abc_text_select_handle_middle_mtrl_light = 0x7f080053;
        abc_text_select_handle_right_mtrl_dark = 0x7f080054;
        abc_text_select_handle_right_mtrl_light = 0x7f080055;
        abc_textfield_activated_mtrl_alpha = 0x7f080056;
        abc_textfield_default_mtrl_alpha = 0x7f080057;
        abc_textfield_search_activated_mtrl_alpha = 0x7f080058;
        abc_textfield_search_default_mtrl_alpha = 0x7f080059;
        abc_textfield_search_material = 0x7f08005a;
    }
}
