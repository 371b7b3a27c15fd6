/*
 * Holds fixed integer constants, one per configuration flag name, so other code can refer to each
 * value by name instead of by number; nothing here computes or changes them.
 */
package app.resources;

public final class ConfigIds {
    /**
     * The values run consecutively, each one greater than the constant above it, in declaration
     * order from this line to the last.
     */
    public static final int abc_action_bar_embed_tabs = 2131034112;
    public static final int abc_config_actionMenuItemAllCaps = 2131034113;
    public static final int isTablet = 2131034114;
    public static final int mtrl_btn_textappearance_all_caps = 2131034115;
    public static final int now_play_support_expend = 2131034116;
    public static final int oauth_use_internal_browse = 2131034117;
    public static final int set_text_bold_by_font = 2131034118;
    public static final int setting_support_adv_func = 2131034119;
    public static final int setting_support_back_button_layout = 2131034120;
    public static final int setting_support_factory_reset = 2131034121;
    public static final int setting_support_network_led = 2131034122;
    public static final int setting_support_panel = 2131034123;
    public static final int setting_support_power = 2131034124;
    public static final int setting_support_sampling = 2131034125;
    public static final int setting_support_select_theme = 2131034126;
    public static final int setting_support_set_output = 2131034127;
    public static final int setting_support_set_volume = 2131034128;
    public static final int setting_support_show_release_note = 2131034129;
    public static final int setting_support_show_update_info_btn = 2131034130;
    public static final int setting_support_show_volume_control = 2131034131;
    public static final int setting_support_sleep = 2131034132;
    public static final int tablet_show_extra_divider = 2131034133;
}
