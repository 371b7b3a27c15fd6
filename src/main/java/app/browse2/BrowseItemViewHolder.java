/*
 * Fills one browse-list row from a BrowseEntry: a type icon, a label, and shortcut icons for
 * Last.fm and AllMusic links and for device, Tidal and Veltabex searches. bind decides which
 * shortcuts appear from the entry type and from permission checks on the shared BrowseViewModel3.
 * For the device icon it also checks that the current renderer is the saved server, then loads
 * that server's picture. Every click is routed back to the same callback, and
 * BrowseItemHolderFactory hands each new holder the one Context and callback it was given.
 */
package app.browse2;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.browse.BrowseEntry;
import app.browse.BrowseEntry.EntryType;
import app.history.AppSettings;
import app.log.ArtworkLoader;
import app.log.UiUtils;
import app.player.PlayerController;
import app.remote.DeviceInfo;
import app.resources.AttributeIds;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.settings.ConfigManager;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;

import app.browse3.BrowseViewModel3;

import app.ui2.BaseViewHolder;

public class BrowseItemViewHolder extends BaseViewHolder<BrowseEntry> {
    public final Context context;
    public final TextView labelText;
    public final ImageView typeIcon;
    public final ImageView fmSearchIcon;
    public final ImageView musicSearchIcon;
    public final ImageView deviceSearchIcon;
    public final ImageView tidalSearchIcon;
    public final ImageView veltabexSearchIcon;
    public final View dividerView;
    /**
     * Receives every click and answers the permission checks; the holder keeps no state of its own
     * between binds.
     */
    public final BrowseViewModel3 dataCallback;

    public BrowseItemViewHolder(Context context, BrowseViewModel3 dataCallback,
            ViewGroup viewGroup, int i) {
        super(context, viewGroup, i);
        this.context = context;
        this.dataCallback = dataCallback;
        typeIcon = (ImageView) view.findViewById(ViewIds.iv_data);
        labelText = (TextView) view.findViewById(ViewIds.tv_data);
        fmSearchIcon = (ImageView) view.findViewById(ViewIds.iv_fm_search);
        musicSearchIcon = (ImageView) view.findViewById(ViewIds.iv_music_search);
        deviceSearchIcon = (ImageView) view.findViewById(ViewIds.iv_device_search);
        tidalSearchIcon = (ImageView) view.findViewById(ViewIds.iv_tidal_search);
        veltabexSearchIcon = (ImageView) view.findViewById(ViewIds.iv_veltabex_search);
        dividerView = view.findViewById(ViewIds.v_divider);
    }

    /**
     * Sets the icon visible first because a recycled row may have been hidden by the default
     * branch of an earlier bind.
     */
    public void setTypeIcon(ImageView imageView, EntryType entryType) {
        imageView.setVisibility(View.VISIBLE);
        // Switching on a null enum throws NullPointerException, so a missing type is mapped to
        // UNKNOWN, which falls to the default branch.
        if (entryType == null) {
            entryType = EntryType.UNKNOWN;
        }
        switch (entryType) {
            case GENRE:
                // Each icon is a theme attribute resolved against the context, so the drawable
                // follows the active theme.
                imageView.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.tab_icon_genre));
                return;
            case ARTIST:
                imageView.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.tab_icon_artist));
                return;
            case ALBUM:
                imageView.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.tab_icon_album));
                return;
            case SONG:
                imageView.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.tab_icon_song));
                return;
            case TIDAL_MISC:
                imageView.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.tab_icon_tidal));
                return;
            case VELTABEX_MISC:
                imageView.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.tab_icon_veltabex));
                return;
            case VELTABEX_INFO:
                imageView.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.hi_res_audio));
                return;
            case YEAR:
                imageView.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.tab_icon_year));
                return;
            case MOD_TIME:
                imageView.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.tab_icon_latest_added));
                return;
            case COMPOSER:
                imageView.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.tab_icon_composer));
                return;
            case INPUT:
                imageView.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.tab_icon_input));
                return;
            case EDIT_NAME:
                imageView.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.popup_edit_icon));
                return;
            case FILE_INFO:
                imageView.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.info_button));
                return;
            case RADIO:
                imageView.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.tab_icon_radio));
                return;
            case FOLDER:
                imageView.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.tab_icon_folder));
                return;
            // UNKNOWN and every type not listed here land here. INVISIBLE rather than GONE keeps
            // the icon's space, so labels stay aligned with rows that do have icons.
            default:
                imageView.setVisibility(View.INVISIBLE);
                return;
        }
    }

    @Override
    public void bind(BrowseEntry entry, int position) {
        // A null entry leaves every view exactly as the previous bind left it.
        if (entry == null) {
            return;
        }
        setTypeIcon(typeIcon, entry.type);
        // A custom title takes precedence over the entry's own name.
        if (entry.hasCustomTitle()) {
            labelText.setText(entry.getCustomTitle());
        } else {
            labelText.setText(entry.name);
        }
        // The Last.fm link is offered for albums and artists only; the AllMusic link also covers
        // songs.
        boolean showFmSearch = entry.type == EntryType.ALBUM || entry.type == EntryType.ARTIST;
        boolean showMusicSearch = entry.type == EntryType.ALBUM || entry.type == EntryType.ARTIST
                || entry.type == EntryType.SONG;
        boolean showDeviceSearch = false;
        boolean showTidalSearch = false;
        boolean showVeltabexSearch = false;
        // Service shortcuts exist only for album, artist and song entries, and each one also needs
        // the callback's permission. The device icon is gated by shouldShowVeltabexOption.
        if (entry.type == EntryType.ALBUM || entry.type == EntryType.ARTIST
                || entry.type == EntryType.SONG) {
            showDeviceSearch = dataCallback.shouldShowVeltabexOption();
            showTidalSearch = dataCallback.canUseTidal();
            showVeltabexSearch = dataCallback.canUseVeltabexSupport();
        }
        fmSearchIcon.setVisibility(showFmSearch ? View.VISIBLE : View.GONE);
        musicSearchIcon.setVisibility(showMusicSearch ? View.VISIBLE : View.GONE);
        if (showDeviceSearch) {
            // Picture version, server UUID and renderer are all needed to decide whether the
            // device icon can be shown.
            AppSettings settings = ConfigManager.getInstance().getAppSettings();
            long picVersion = settings.getDevPicVersion();
            String serverUuid = settings.getServerUUID();
            DeviceInfo currentRenderer = PlayerController.getInstance().getCurrentRenderer();
            // With no live renderer, offline mode falls back to the device stored for the saved
            // server.
            if (currentRenderer == null && settings.serverIsOfflineMode()) {
                currentRenderer = settings.loadServerDevice(serverUuid);
            }
            // The device icon is only shown for the currently connected server.
            if (TextUtils.isEmpty(serverUuid) || currentRenderer == null ||
                    !TextUtils.equals(currentRenderer.uuid, serverUuid)) {
                showDeviceSearch = false;
            } else {
                // The stored version and the current picVersion are both handed to the loader, and
                // the callback writes picVersion back under the same key for later binds to
                // compare against.
                String cachedPicVersion = settings.getServerString(serverUuid, "SERVER_PIC_VER_TAG", null);
                ArtworkLoader.loadWithCallback(context, deviceSearchIcon, currentRenderer.ipAddress,
                        UiUtils.resolveResourceId(context, AttributeIds.device_blank_35x35),
                        String.valueOf(picVersion), cachedPicVersion,
                        () -> saveServerPicVersion(settings, serverUuid, picVersion));
            }
        }
        deviceSearchIcon.setVisibility(showDeviceSearch ? View.VISIBLE : View.GONE);
        tidalSearchIcon.setVisibility(showTidalSearch ? View.VISIBLE : View.GONE);
        veltabexSearchIcon.setVisibility(showVeltabexSearch ? View.VISIBLE : View.GONE);
        // Listeners are re-attached on every bind so that each lambda captures the entry now
        // shown, not one from before recycling.
        fmSearchIcon.setOnClickListener(v -> onFmSearchClick(entry, v));
        musicSearchIcon.setOnClickListener(v -> onMusicSearchClick(entry, v));
        // A row is clickable only when onItemClick has something to do: a custom action or a
        // searchable type.
        if (entry.action != null || entry.type == EntryType.ALBUM || entry.type == EntryType.ARTIST
                || entry.type == EntryType.SONG) {
            view.setOnClickListener(v -> onItemClick(entry, v));
        } else {
            view.setOnClickListener(null);
            // setOnClickListener(null) does not reset the clickable flag set by an earlier bind's
            // listener, so it is cleared explicitly.
            view.setClickable(false);
        }
        deviceSearchIcon.setOnClickListener(v -> onDeviceSearchClick(entry, v));
        tidalSearchIcon.setOnClickListener(v -> onTidalSearchClick(entry, v));
        veltabexSearchIcon.setOnClickListener(v -> onVeltabexSearchClick(entry, v));
        // i stays -1 without an adapter, which keeps the divider visible.
        int i = -1;
        RecyclerView.Adapter<?> adapter = this.adapter;
        if (adapter != null) {
            i = adapter.getItemCount();
        }
        // The divider is hidden only under the last row. With 5 items, position 4 hides it and
        // position 3 shows it; an empty or missing adapter always shows it.
        dividerView.setVisibility(i <= 0 || position != i - 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Stores the picture version as a string under the per-server key that bind reads back.
     */
    public static void saveServerPicVersion(AppSettings settings, String serverUuid, long picVersion) {
        settings.setServerString(serverUuid, "SERVER_PIC_VER_TAG", String.valueOf(picVersion));
    }

    private void onFmSearchClick(BrowseEntry entry, View v) {
        dataCallback.openLastFmLink(entry.type, entry.name);
    }

    private void onMusicSearchClick(BrowseEntry entry, View v) {
        dataCallback.openAllMusicLink(entry.type, entry.name);
    }

    /**
     * A custom action runs instead of, never in addition to, the type-based search. Types other
     * than album, artist and song do nothing.
     */
    private void onItemClick(BrowseEntry entry, View v) {
        Runnable action = entry.action;
        if (action != null) {
            action.run();
            return;
        }
        if (entry.type == EntryType.ALBUM) {
            dataCallback.searchAlbum(entry.name);
        } else if (entry.type == EntryType.ARTIST) {
            dataCallback.searchArtist(entry.name);
        } else if (entry.type == EntryType.SONG) {
            dataCallback.searchTrack(entry.name);
        }
    }

    /**
     * Device search uses a different callback method for each of the three searchable types; any
     * other type is ignored.
     */
    private void onDeviceSearchClick(BrowseEntry entry, View v) {
        if (entry.type == EntryType.ALBUM) {
            dataCallback.searchAlbumSimple(entry.name);
        } else if (entry.type == EntryType.ARTIST) {
            dataCallback.searchArtistUpnp(entry.name);
        } else if (entry.type == EntryType.SONG) {
            dataCallback.searchSong(entry.name);
        }
    }

    /**
     * Tidal search follows the same three-way split, ignoring other types.
     */
    private void onTidalSearchClick(BrowseEntry entry, View v) {
        if (entry.type == EntryType.ALBUM) {
            dataCallback.searchAlbumTidal(entry.name);
        } else if (entry.type == EntryType.ARTIST) {
            dataCallback.searchArtistTidal(entry.name);
        } else if (entry.type == EntryType.SONG) {
            dataCallback.searchTrackTidal(entry.name);
        }
    }

    /**
     * Veltabex search follows the same three-way split, ignoring other types.
     */
    private void onVeltabexSearchClick(BrowseEntry entry, View v) {
        if (entry.type == EntryType.ALBUM) {
            dataCallback.searchAlbumCleaned(entry.name);
        } else if (entry.type == EntryType.ARTIST) {
            dataCallback.searchArtistVeltabex(entry.name);
        } else if (entry.type == EntryType.SONG) {
            dataCallback.searchTrackVeltabex(entry.name);
        }
    }

    /**
     * Creates every row with the same item layout, passing along the Context and callback given at
     * construction.
     */
    public static class BrowseItemHolderFactory implements MovableItemAdapter.ViewHolderFactory<BrowseItemViewHolder> {
        public final Context context;
        public final BrowseViewModel3 dataCallback;

        public BrowseItemHolderFactory(Context context, BrowseViewModel3 dataCallback) {
            this.context = context;
            this.dataCallback = dataCallback;
        }

        @Override
        public BrowseItemViewHolder createViewHolder(ViewGroup viewGroup) {
            return new BrowseItemViewHolder(context, dataCallback, viewGroup,
                    LayoutRes.view_holder_browse_item_item);
        }
    }
}
