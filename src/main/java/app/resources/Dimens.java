/*
 * Copies dimension ids from the generated res.R.dimen class into static final int fields, one per
 * resource, each with the same name as its source. Each value is an id, not a size. Turning it
 * into pixels needs a run-time lookup through Android Resources, which applies the device density
 * and any qualifier-specific value.
 */
package app.resources;

/**
 * Dimension resource ids. Code reads sizes only through these values.
 */
public final class Dimens {
    /**
     * Holds whatever id res.R.dimen assigns at build time, so the number can change between builds
     * and should not be stored or compared across them.
     */
    public static final int browse_black_button_layout_shift_y = res.R.dimen.browse_black_button_layout_shift_y;
    public static final int browse_grid_default_width = res.R.dimen.browse_grid_default_width;
    public static final int browse_grid_min_width = res.R.dimen.browse_grid_min_width;
    public static final int dialog_popup_padding_right = res.R.dimen.dialog_popup_padding_right;
    public static final int dialog_popup_padding_top = res.R.dimen.dialog_popup_padding_top;
    public static final int dialog_popup_padding_top_table = res.R.dimen.dialog_popup_padding_top_table;
    public static final int one_dp = res.R.dimen.one_dp;
    public static final int playlist_item_height = res.R.dimen.playlist_item_height;
    public static final int playlist_playing_font_size = res.R.dimen.playlist_playing_font_size;
    public static final int playlist_shorter_item_height = res.R.dimen.playlist_shorter_item_height;
    public static final int scroll_bar_block_size = res.R.dimen.scroll_bar_block_size;
    public static final int setting_radio_small_text_size = res.R.dimen.setting_radio_small_text_size;
    public static final int setting_radio_text_size = res.R.dimen.setting_radio_text_size;
    public static final int switch_bar_large_btn_size = res.R.dimen.switch_bar_large_btn_size;
    public static final int tablet_bar_dialog_width = res.R.dimen.tablet_bar_dialog_width;
    public static final int tablet_playlist_dialog_width = res.R.dimen.tablet_playlist_dialog_width;
}
