/*
 * Declares named int constants for layouts, in the same shape as the drawable table. Here every
 * value has the upper half 0x7F0B instead of 0x7F07, so no value in this class equals a value in
 * the drawable class. The values rise strictly in the order of the names, with gaps between some
 * groups.
 */
package app.res;

/**
 * The class is final and has only static compile-time constants, so code that uses it copies the
 * literals in. A changed value only takes effect in classes that are compiled again.
 */
public final class Layouts
{
    /**
     * The abc_ layouts take 0x7F0B0000 through 0x7F0B001B without a gap, which is 28 values, one
     * for each line up to abc_tooltip.
     */
    public static final int abc_action_bar_title_item                = 0x7F0B0000;
    public static final int abc_action_bar_up_container              = 0x7F0B0001;
    public static final int abc_action_menu_item_layout              = 0x7F0B0002;
    public static final int abc_action_menu_layout                   = 0x7F0B0003;
    public static final int abc_action_mode_bar                      = 0x7F0B0004;
    public static final int abc_action_mode_close_item_material      = 0x7F0B0005;
    public static final int abc_activity_chooser_view                = 0x7F0B0006;
    public static final int abc_activity_chooser_view_list_item      = 0x7F0B0007;
    public static final int abc_alert_dialog_button_bar_material     = 0x7F0B0008;
    public static final int abc_alert_dialog_material                = 0x7F0B0009;
    public static final int abc_alert_dialog_title_material          = 0x7F0B000A;
    public static final int abc_cascading_menu_item_layout           = 0x7F0B000B;
    public static final int abc_dialog_title_material                = 0x7F0B000C;
    public static final int abc_expanded_menu_layout                 = 0x7F0B000D;
    public static final int abc_list_menu_item_checkbox              = 0x7F0B000E;
    public static final int abc_list_menu_item_icon                  = 0x7F0B000F;
    public static final int abc_list_menu_item_layout                = 0x7F0B0010;
    public static final int abc_list_menu_item_radio                 = 0x7F0B0011;
    public static final int abc_popup_menu_header_item_layout        = 0x7F0B0012;
    public static final int abc_popup_menu_item_layout               = 0x7F0B0013;
    public static final int abc_screen_content_include               = 0x7F0B0014;
    public static final int abc_screen_simple                        = 0x7F0B0015;
    public static final int abc_screen_simple_overlay_action_mode    = 0x7F0B0016;
    public static final int abc_screen_toolbar                       = 0x7F0B0017;
    public static final int abc_search_dropdown_item_icons_2line     = 0x7F0B0018;
    public static final int abc_search_view                          = 0x7F0B0019;
    public static final int abc_select_dialog_material               = 0x7F0B001A;
    /**
     * This line is indented differently from its neighbours, but its value still follows on from
     * 0x1A.
     */
    public static final int abc_tooltip                             = 0x7F0B001B;
    /**
     * There is a gap here of 0x10, from 0x1B to 0x2B. custom_dialog sorts after every abc_ name
     * because 'c' comes after 'a', and it stands alone between two gaps.
     */
    public static final int custom_dialog                            = 0x7F0B002B;
    /**
     * The next step is from 0x2B to 0x73. Within the notification_ names there are further gaps:
     * 0x74 to 0x7B, and 0x7C to 0x80.
     */
    public static final int notification_action                      = 0x7F0B0073;
    public static final int notification_action_tombstone            = 0x7F0B0074;
    public static final int notification_template_custom_big         = 0x7F0B007B;
    public static final int notification_template_icon_group         = 0x7F0B007C;
    public static final int notification_template_part_chronometer   = 0x7F0B0080;
    public static final int notification_template_part_time          = 0x7F0B0081;
    /**
     * The three select_dialog_ names are consecutive, 0x82 to 0x84, because "item" < "multichoice"
     * < "singlechoice".
     */
    public static final int select_dialog_item_material              = 0x7F0B0082;
    public static final int select_dialog_multichoice_material       = 0x7F0B0083;
    public static final int select_dialog_singlechoice_material      = 0x7F0B0084;
    /**
     * This last field comes after a gap of 4, from 0x84 to 0x88. At 0x7F0B0088 it is the largest
     * value in the class.
     */
    public static final int support_simple_spinner_dropdown_item     = 0x7F0B0088;
}
