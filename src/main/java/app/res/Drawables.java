/*
 * Declares a table of named int constants for drawables and nothing else: no methods, no state and
 * no order of calls to keep. Each value has the same upper half, 0x7F07, and only the lower half
 * tells two entries apart. The values rise strictly in the order the names are listed, and that
 * order is alphabetical, so a lookup by name or by value can scan in the same direction. Callers
 * read the fields directly, and because each one is a compile-time constant, its literal is copied
 * into every class that uses it.
 */
package app.res;

/**
 * The class is final so it cannot be subclassed, and since it has only static fields, nothing is
 * gained by creating an instance.
 */
public final class Drawables
{
    /**
     * Each field is static final and set from a literal, so it is a constant expression: it can be
     * used as a case label in a switch. Changing its value here does not reach classes that were
     * compiled against the old value until they are compiled again. Worked example: 0x7F070006 is
     * 0x7F07 times 65536 plus 6, which is 2131165190. That is below Integer.MAX_VALUE, so the
     * value stays positive.
     */
    public static final int abc_ab_share_pack_mtrl_alpha                 = 0x7F070006;
    public static final int abc_action_bar_item_background_material      = 0x7F070007;
    public static final int abc_btn_borderless_material                  = 0x7F070008;
    public static final int abc_btn_check_material                       = 0x7F070009;
    public static final int abc_btn_check_material_anim                  = 0x7F07000A;
    /**
     * Names that differ only in a trailing number, such as _000 and _015 here, still get adjacent
     * values one apart, in the order the names sort, not in the order of their numbers.
     */
    public static final int abc_btn_check_to_on_mtrl_000                 = 0x7F07000B;
    public static final int abc_btn_check_to_on_mtrl_015                 = 0x7F07000C;
    public static final int abc_btn_colored_material                     = 0x7F07000D;
    public static final int abc_btn_default_mtrl_shape                   = 0x7F07000E;
    public static final int abc_btn_radio_material                       = 0x7F07000F;
    public static final int abc_btn_radio_material_anim                  = 0x7F070010;
    public static final int abc_btn_radio_to_on_mtrl_000                 = 0x7F070011;
    public static final int abc_btn_radio_to_on_mtrl_015                 = 0x7F070012;
    /**
     * The suffixes _00001 and _00012 are compared as text, not as numbers, when the names are
     * sorted, which is why these two sit next to each other.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001              = 0x7F070013;
    public static final int abc_btn_switch_to_on_mtrl_00012              = 0x7F070014;
    public static final int abc_cab_background_internal_bg               = 0x7F070015;
    public static final int abc_cab_background_top_material              = 0x7F070016;
    public static final int abc_cab_background_top_mtrl_alpha            = 0x7F070017;
    public static final int abc_control_background_material              = 0x7F070018;
    public static final int abc_dialog_material_background               = 0x7F070019;
    public static final int abc_edit_text_material                       = 0x7F07001A;
    /**
     * From here on, icon names are grouped by their shared text first. Their values still go up by
     * exactly one per line, so 0x7F07001B to 0x7F07002D covers this whole run without a gap.
     */
    public static final int abc_ic_ab_back_material                      = 0x7F07001B;
    public static final int abc_ic_arrow_drop_right_black_24dp           = 0x7F07001C;
    public static final int abc_ic_clear_material                        = 0x7F07001D;
    public static final int abc_ic_commit_search_api_mtrl_alpha          = 0x7F07001E;
    public static final int abc_ic_go_search_api_material                = 0x7F07001F;
    public static final int abc_ic_menu_copy_mtrl_am_alpha               = 0x7F070020;
    public static final int abc_ic_menu_cut_mtrl_alpha                   = 0x7F070021;
    public static final int abc_ic_menu_overflow_material                = 0x7F070022;
    public static final int abc_ic_menu_paste_mtrl_am_alpha              = 0x7F070023;
    public static final int abc_ic_menu_selectall_mtrl_alpha             = 0x7F070024;
    public static final int abc_ic_menu_share_mtrl_alpha                 = 0x7F070025;
    public static final int abc_ic_search_api_material                   = 0x7F070026;
    /**
     * The three sizes in each group sort as 16dp, 36dp, 48dp, and "black" sorts before
     * "half_black", so the plain set takes 0x27 to 0x29 and the half set takes 0x2A to 0x2C.
     */
    public static final int abc_ic_star_black_16dp                       = 0x7F070027;
    public static final int abc_ic_star_black_36dp                       = 0x7F070028;
    public static final int abc_ic_star_black_48dp                       = 0x7F070029;
    public static final int abc_ic_star_half_black_16dp                  = 0x7F07002A;
    public static final int abc_ic_star_half_black_36dp                  = 0x7F07002B;
    public static final int abc_ic_star_half_black_48dp                  = 0x7F07002C;
    public static final int abc_ic_voice_search_api_material             = 0x7F07002D;
    /**
     * The _dark and _light variants are always adjacent, and the _dark one gets the lower value,
     * because "dark" sorts before "light".
     */
    public static final int abc_item_background_holo_dark                = 0x7F07002E;
    public static final int abc_item_background_holo_light               = 0x7F07002F;
    public static final int abc_list_divider_material                    = 0x7F070030;
    public static final int abc_list_divider_mtrl_alpha                  = 0x7F070031;
    public static final int abc_list_focused_holo                        = 0x7F070032;
    public static final int abc_list_longpressed_holo                    = 0x7F070033;
    public static final int abc_list_pressed_holo_dark                   = 0x7F070034;
    public static final int abc_list_pressed_holo_light                  = 0x7F070035;
    /**
     * These two names are longer than the padding width used above, so the column alignment
     * breaks. The values still follow on by one: 0x36, then 0x37.
     */
    public static final int abc_list_selector_background_transition_holo_dark = 0x7F070036;
    public static final int abc_list_selector_background_transition_holo_light = 0x7F070037;
    public static final int abc_list_selector_disabled_holo_dark         = 0x7F070038;
    public static final int abc_list_selector_disabled_holo_light        = 0x7F070039;
    public static final int abc_list_selector_holo_dark                  = 0x7F07003A;
    public static final int abc_list_selector_holo_light                 = 0x7F07003B;
    /**
     * The lower half keeps rising by one through this stretch. Code must still look each value up
     * by name and never assume it is one more than the previous field, because the gaps further
     * down break that rule.
     */
    public static final int abc_menu_hardkey_panel_mtrl_mult             = 0x7F07003C;
    public static final int abc_popup_background_mtrl_mult               = 0x7F07003D;
    public static final int abc_ratingbar_indicator_material             = 0x7F07003E;
    public static final int abc_ratingbar_material                       = 0x7F07003F;
    public static final int abc_ratingbar_small_material                 = 0x7F070040;
    public static final int abc_scrubber_control_off_mtrl_alpha          = 0x7F070041;
    public static final int abc_scrubber_control_to_pressed_mtrl_000     = 0x7F070042;
    public static final int abc_scrubber_control_to_pressed_mtrl_005     = 0x7F070043;
    public static final int abc_scrubber_primary_mtrl_alpha              = 0x7F070044;
    public static final int abc_scrubber_track_mtrl_alpha                = 0x7F070045;
    public static final int abc_seekbar_thumb_material                   = 0x7F070046;
    public static final int abc_seekbar_tick_mark_material               = 0x7F070047;
    public static final int abc_seekbar_track_material                   = 0x7F070048;
    public static final int abc_spinner_mtrl_am_alpha                    = 0x7F070049;
    public static final int abc_spinner_textfield_background_material    = 0x7F07004A;
    public static final int abc_switch_thumb_material                    = 0x7F07004B;
    public static final int abc_switch_track_mtrl_alpha                  = 0x7F07004C;
    public static final int abc_tab_indicator_material                   = 0x7F07004D;
    public static final int abc_tab_indicator_mtrl_alpha                 = 0x7F07004E;
    public static final int abc_text_cursor_material                     = 0x7F07004F;
    /**
     * The left, middle and right handles each come as a dark and light pair, giving six
     * consecutive values from 0x50 to 0x55.
     */
    public static final int abc_text_select_handle_left_mtrl_dark        = 0x7F070050;
    public static final int abc_text_select_handle_left_mtrl_light       = 0x7F070051;
    public static final int abc_text_select_handle_middle_mtrl_dark      = 0x7F070052;
    public static final int abc_text_select_handle_middle_mtrl_light     = 0x7F070053;
    public static final int abc_text_select_handle_right_mtrl_dark       = 0x7F070054;
    public static final int abc_text_select_handle_right_mtrl_light      = 0x7F070055;
    public static final int abc_textfield_activated_mtrl_alpha           = 0x7F070056;
    public static final int abc_textfield_default_mtrl_alpha             = 0x7F070057;
    public static final int abc_textfield_search_activated_mtrl_alpha    = 0x7F070058;
    public static final int abc_textfield_search_default_mtrl_alpha      = 0x7F070059;
    public static final int abc_textfield_search_material                = 0x7F07005A;
    /**
     * abc_vector_test ends the abc_ run at 0x7F07005B. The next field starts at 0x7F07005E, so
     * adding 1 to this value gives 0x7F07005C, which matches no field declared here.
     */
    public static final int abc_vector_test                              = 0x7F07005B;
    /**
     * From here on, the values jump between groups. For example, 0x7F070065 is followed by
     * 0x7F07010F, a step of 0xAA, or 170. Arithmetic on the values cannot be used to walk from one
     * name to the next.
     */
    public static final int btn_checkbox_checked_mtrl                    = 0x7F07005E;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7F07005F;
    public static final int btn_checkbox_unchecked_mtrl                  = 0x7F070060;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7F070061;
    public static final int btn_radio_off_mtrl                           = 0x7F070062;
    public static final int btn_radio_off_to_on_mtrl_animation           = 0x7F070063;
    public static final int btn_radio_on_mtrl                            = 0x7F070064;
    public static final int btn_radio_on_to_off_mtrl_animation           = 0x7F070065;
    /**
     * The notification_ group runs without a gap from 0x7F07010F to 0x7F070119, which is eleven
     * values.
     */
    public static final int notification_action_background               = 0x7F07010F;
    public static final int notification_bg                              = 0x7F070110;
    public static final int notification_bg_low                          = 0x7F070111;
    public static final int notification_bg_low_normal                   = 0x7F070112;
    public static final int notification_bg_low_pressed                  = 0x7F070113;
    public static final int notification_bg_normal                       = 0x7F070114;
    public static final int notification_bg_normal_pressed               = 0x7F070115;
    public static final int notification_icon_background                 = 0x7F070116;
    public static final int notification_template_icon_bg                = 0x7F070117;
    public static final int notification_template_icon_low_bg            = 0x7F070118;
    public static final int notification_tile_bg                         = 0x7F070119;
    /**
     * "notify_" sorts after every "notification_" name, because at their first difference 'y'
     * comes after 'i'. So this field follows that group, at 0x7F07011A.
     */
    public static final int notify_panel_notification_icon_bg            = 0x7F07011A;
    /**
     * The list ends with a second jump, from 0x7F07011A to 0x7F070121, which is a step of 7. The
     * dark and light pair then takes the last two values, and 0x7F070122 is the largest value in
     * the class.
     */
    public static final int tooltip_frame_dark                           = 0x7F070121;
    public static final int tooltip_frame_light                          = 0x7F070122;
}
