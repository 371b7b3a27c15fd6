/*
 * Copies layout ids from the generated res.R.layout class into static final int fields named after
 * each layout, grouped by prefix into dialogs, fragments, list view holders and widgets. The class
 * has no methods and no mutable state, and each field is set once when the class initialises. A
 * value is only an id: inflating it, for example through LayoutInflater.inflate, resolves the
 * layout file and any configuration-specific variant at run time.
 */
package app.resources;

/**
 * Layout resource ids. Code inflates layouts only through these values.
 */
public final class LayoutRes {
    /**
     * Dialog layouts start here; each id names an XML layout rather than a view, so every inflate
     * builds a new view tree.
     */
    public static final int dialog_browse_item = res.R.layout.dialog_browse_item;
    /**
     * Reads the same source field as LayoutIds.dialog_general_list, so both constants always hold
     * the same id and either can be passed where this layout is wanted.
     */
    public static final int dialog_general_list = res.R.layout.dialog_general_list;
    public static final int dialog_general_loading = res.R.layout.dialog_general_loading;
    public static final int dialog_item_progress = res.R.layout.dialog_item_progress;
    public static final int dialog_playlist_edit = res.R.layout.dialog_playlist_edit;
    public static final int dialog_playlist_save = res.R.layout.dialog_playlist_save;
    public static final int dialog_upgrade = res.R.layout.dialog_upgrade;
    public static final int dialog_volume_control = res.R.layout.dialog_volume_control;
    public static final int dialog_time_control = res.R.layout.dialog_time_control;
    public static final int dialog_web_view = res.R.layout.dialog_web_view;
    /**
     * Fragment layouts start here; phone and tablet forms such as fragment_browse and
     * fragment_browse_tablet are separate ids, so a caller must pick one explicitly, as neither
     * resolves to the other.
     */
    public static final int fragment_browse = res.R.layout.fragment_browse;
    public static final int fragment_browse_album = res.R.layout.fragment_browse_album;
    public static final int fragment_browse_list = res.R.layout.fragment_browse_list;
    public static final int fragment_browse_tablet = res.R.layout.fragment_browse_tablet;
    public static final int fragment_db_loading = res.R.layout.fragment_db_loading;
    public static final int fragment_fullscreen_album = res.R.layout.fragment_fullscreen_album;
    public static final int fragment_now_playing = res.R.layout.fragment_now_playing;
    public static final int fragment_now_playing_expand = res.R.layout.fragment_now_playing_expand;
    public static final int fragment_now_playing_subpage = res.R.layout.fragment_now_playing_subpage;
    public static final int fragment_now_playing_tablet = res.R.layout.fragment_now_playing_tablet;
    public static final int fragment_playlist = res.R.layout.fragment_playlist;
    public static final int fragment_playlist_tablet = res.R.layout.fragment_playlist_tablet;
    public static final int fragment_setting = res.R.layout.fragment_setting;
    public static final int fragment_spotify = res.R.layout.fragment_spotify;
    /**
     * Row layouts for list view holders start here, one id per kind of row.
     */
    public static final int view_holder_browse_album_item = res.R.layout.view_holder_browse_album_item;
    public static final int view_holder_browse_all_song_album_item = res.R.layout.view_holder_browse_all_song_album_item;
    public static final int view_holder_browse_all_song_item = res.R.layout.view_holder_browse_all_song_item;
    public static final int view_holder_browse_all_song_song_item = res.R.layout.view_holder_browse_all_song_song_item;
    public static final int view_holder_browse_header_item = res.R.layout.view_holder_browse_header_item;
    public static final int view_holder_browse_item_item = res.R.layout.view_holder_browse_item_item;
    public static final int view_holder_browse_sort_item = res.R.layout.view_holder_browse_sort_item;
    public static final int view_holder_content = res.R.layout.view_holder_content;
    public static final int view_holder_device_item = res.R.layout.view_holder_device_item;
    public static final int view_holder_device_with_option = res.R.layout.view_holder_device_with_option;
    public static final int view_holder_edit = res.R.layout.view_holder_edit;
    /**
     * Equal to LayoutIds.view_holder_general_list, since both read
     * res.R.layout.view_holder_general_list.
     */
    public static final int view_holder_general_list = res.R.layout.view_holder_general_list;
    public static final int view_holder_header = res.R.layout.view_holder_header;
    public static final int view_holder_padding = res.R.layout.view_holder_padding;
    public static final int view_holder_playlist_album = res.R.layout.view_holder_playlist_album;
    public static final int view_holder_playlist_load_item = res.R.layout.view_holder_playlist_load_item;
    public static final int view_holder_playlist_song = res.R.layout.view_holder_playlist_song;
    public static final int view_holder_radio = res.R.layout.view_holder_radio;
    public static final int view_holder_radio_item = res.R.layout.view_holder_radio_item;
    public static final int view_holder_section = res.R.layout.view_holder_section;
    public static final int view_holder_slider_bar = res.R.layout.view_holder_slider_bar;
    public static final int view_holder_string = res.R.layout.view_holder_string;
    public static final int view_holder_switch = res.R.layout.view_holder_switch;
    public static final int view_holder_text_icon = res.R.layout.view_holder_text_icon;
    public static final int view_holder_text_pair = res.R.layout.view_holder_text_pair;
    public static final int view_holder_two_side_slider_bar = res.R.layout.view_holder_two_side_slider_bar;
    /**
     * Widget layouts for the browse sort and switch bars end the list. Adding a layout means
     * adding a field here that reads the matching res.R.layout entry, because a name alone does
     * not link the two.
     */
    public static final int widget_browse_sort_bar = res.R.layout.widget_browse_sort_bar;
    public static final int widget_browse_switch_bar = res.R.layout.widget_browse_switch_bar;
}
