/*
 * Converts paged streaming-service model objects (tracks, albums, artists, playlists, mixes,
 * groups and top hits) into ItemBatch lists of app request and item objects, and builds the fixed
 * section menus for root browsing, search, favorites and artist pages. Page mappers copy the
 * offset and total, run each element through mapTrack, mapAlbum, mapArtist or mapPlaylist, drop
 * elements that map to null and optionally stamp BrowseOptions values onto each result. The
 * element mappers turn image ids into sized artwork URLs through imageUrl. mapTrack ends by
 * rendering the track as DIDL-Lite XML through buildDidl, which reads the fields mapTrack has just
 * set. All methods are static and share no state, and every batch returned is newly built.
 */
package app.media2;

import android.text.TextUtils;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Album;
import com.drataro.upnpcontroller.manager.tidal.v1.models.AlbumItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.AlbumModel;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Albums;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Artist;
import com.drataro.upnpcontroller.manager.tidal.v1.models.ArtistItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.ArtistModel;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Artists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Content;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Group;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Image;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Item;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Mix;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Playlist;
import com.drataro.upnpcontroller.manager.tidal.v1.models.PlaylistItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.PlaylistModel;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Playlists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.TopHitsModel;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Track;
import com.drataro.upnpcontroller.manager.tidal.v1.models.TrackItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.TrackModel;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Tracks;

import app.R;
import app.data.Result;
import app.library.model.Album2;
import app.library.model.AlbumListRequest;
import app.library.model.ArtistRequest;
import app.library.model.ContentRequest;
import app.library.model.ItemBatch;
import app.library.model.ItemParams;
import app.library.model.MixRequest;
import app.library.model.PlaylistFilterRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * All members are static and keep nothing between calls, so they can be called in any order and
 * from any thread without setup.
 */
public class TidalMapper {

    /**
     * Caller-filled settings that the page mappers copy onto each mapped item and that
     * browseSections uses to decide extra root entries; passing null options means nothing is
     * copied or added.
     */
    public static class BrowseOptions {
        /**
         * The default of -1 keeps the My Music entry out of browseSections; any value of 0 or more
         * adds it, so an empty favorites list still shows the entry.
         */
        public int favoritesCount = -1;
        /**
         * Only a value above 0 adds the My Mix entry in browseSections.
         */
        public int mixCount = 0;
        /**
         * Copied into each mapped item's loaded field by the page mappers that take options.
         */
        public boolean explicitAllowed;
        /**
         * Copied into each mapped item's tag field by the page mappers that take options.
         */
        public boolean shuffled;
        /**
         * Only mapTracksPage reads this; it goes into playlistEtag and, when non-null, turns on
         * absolute position numbering in trackCount.
         */
        public String parentId;
    }

    /**
     * Same as mapTracksPage with null options, so items keep their defaults for loaded, tag,
     * playlistEtag and trackCount.
     */
    public static ItemBatch mapTracks(Tracks tracks) {
        return mapTracksPage(null, tracks);
    }

    /**
     * Maps one page of tracks; a null page gives an empty batch whose reversed, startIndex and
     * total stay at the ItemBatch defaults.
     */
    public static ItemBatch mapTracksPage(BrowseOptions browseOptions, Tracks tracks) {
        ItemBatch result = new ItemBatch();
        if (tracks == null) {
            return result;
        }
        result.reversed = true;
        // A missing offset becomes -1, which later turns off the position numbering below.
        result.startIndex = offsetOf(tracks.getOffset());
        result.total = intOrDefault(tracks.getTotalNumberOfItems(), 0);
        if (tracks.getItems() != null) {
            // The list's monitor is held for the whole fill, so code that synchronizes on the same
            // list does not see a half-built page.
            synchronized (result.items) {
                for (int i = 0; i < tracks.getItems().size(); i++) {
                    Track item = tracks.getItems().get(i);
                    // Null tracks map to null and are dropped, so an item's index in the batch can
                    // be lower than i.
                    Album2 mapped = mapTrack(item);
                    if (mapped != null) {
                        if (browseOptions != null) {
                            mapped.loaded = browseOptions.explicitAllowed;
                            mapped.tag = browseOptions.shuffled;
                            mapped.playlistEtag = browseOptions.parentId;
                            if (mapped.playlistEtag != null && result.startIndex >= 0) {
                                // Absolute position in the remote list, e.g. offset 50 and i 3
                                // give 53; because i also counts dropped null tracks, positions
                                // stay aligned with the source list.
                                mapped.trackCount = result.startIndex + i;
                            } else {
                                // -1 marks no position, either because no parent id was given or
                                // because the page offset was unknown.
                                mapped.trackCount = -1;
                            }
                        }
                        result.items.add(mapped);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds an album entry with a positional field mapping: duration receives the album id,
     * albumTitle the release date, tags the artist names and trackCount the number of volumes.
     */
    public static AlbumListRequest mapAlbum(Album item) {
        if (item == null) {
            return null;
        }
        String title = item.getTitle();
        // The suffix is only added to a non-empty title and only when the flag is Boolean.TRUE, so
        // a null flag counts as not explicit.
        if (!TextUtils.isEmpty(title) && item.getExplicit() == Boolean.TRUE) {
            title += " [Explicit]";
        }
        AlbumListRequest result = new AlbumListRequest(title);
        // A missing id becomes -1.
        result.duration = idOrNegative(item.getId());
        result.albumTitle = item.getReleaseDate();
        // Quality is decided in two steps: HI_RES audio quality sets MQA_HI_RES first, then a
        // HIRES_LOSSLESS media tag overrides it, so an album with both ends up as
        // TIDAL_HI_RES_LOSSLESS.
        if ("HI_RES".equalsIgnoreCase(item.getAudioQuality())) {
            result.rootKey = "MQA_HI_RES";
        }
        if (item.getMediaMetadata() != null) {
            List<String> tags = item.mediaMetadata.getTags();
            if (tags != null) {
                for (String tag : tags) {
                    if ("HIRES_LOSSLESS".equalsIgnoreCase(tag)) {
                        result.rootKey = "TIDAL_HI_RES_LOSSLESS";
                        // The first match is enough, since every matching tag sets the same value.
                        break;
                    }
                }
            }
        }
        if (item.getArtists() != null) {
            for (Artist artist : item.getArtists()) {
                // Each artist name is passed to addTag in list order.
                result.addTag(artist.getName());
            }
        }
        // keyword keeps the raw cover id; sortKey gets the 640x640 artwork URL built from it, or
        // null when there is no cover.
        result.keyword = item.getCover();
        result.sortKey = imageUrl(result.keyword, ContentRequest.ListSource.ALBUM, 3);
        result.trackCount = intOrDefault(item.getNumberOfVolumes(), 0);
        return result;
    }

    /**
     * Same page pattern as mapTracksPage but without options; albums that map to null are skipped.
     */
    public static ItemBatch mapAlbums(Albums items) {
        ItemBatch result = new ItemBatch();
        if (items == null) {
            return result;
        }
        result.reversed = true;
        result.startIndex = offsetOf(items.getOffset());
        result.total = intOrDefault(items.getTotalNumberOfItems(), 0);
        if (items.getItems() != null) {
            synchronized (result.items) {
                for (Album item : items.getItems()) {
                    AlbumListRequest mapped = mapAlbum(item);
                    if (mapped != null) {
                        result.items.add(mapped);
                    }
                }
            }
        }
        return result;
    }

    /**
     * since receives the artist id, or -1 when missing, and artistSections later passes it to each
     * sub-request; sortKey is the 480x480 picture URL.
     */
    public static ArtistRequest mapArtist(Artist item) {
        if (item == null) {
            return null;
        }
        ArtistRequest result = new ArtistRequest(item.getName());
        result.since = idOrNegative(item.getId());
        result.keyword = item.getPicture();
        result.sortKey = imageUrl(result.keyword, ContentRequest.ListSource.ARTIST, 3);
        return result;
    }

    /**
     * Same page pattern as mapAlbums, using mapArtist for each element.
     */
    public static ItemBatch mapArtists(Artists items) {
        ItemBatch result = new ItemBatch();
        if (items == null) {
            return result;
        }
        result.reversed = true;
        result.startIndex = offsetOf(items.getOffset());
        result.total = intOrDefault(items.getTotalNumberOfItems(), 0);
        if (items.getItems() != null) {
            synchronized (result.items) {
                for (Artist item : items.getItems()) {
                    ArtistRequest mapped = mapArtist(item);
                    if (mapped != null) {
                        result.items.add(mapped);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Dispatches on the runtime type of the item's content, checked in the order Track, Album,
     * Artist, Playlist; any other content type, a null item or null content yields null, which
     * callers treat as skip.
     */
    public static ItemParams mapItem(Item item) {
        if (item == null) {
            return null;
        }
        Content content = item.getValue();
        if (content == null) {
            return null;
        }
        if (content instanceof Track) {
            return mapTrack((Track) content);
        }
        if (content instanceof Album) {
            return mapAlbum((Album) content);
        }
        if (content instanceof Artist) {
            return mapArtist((Artist) content);
        }
        if (content instanceof Playlist) {
            return mapPlaylist((Playlist) content);
        }
        return null;
    }

    /**
     * Copies the uuid and the raw image id; sortKey gets the 640x428 playlist image URL, or null
     * when the playlist has no image.
     */
    public static PlaylistFilterRequest mapPlaylist(Playlist item) {
        if (item == null) {
            return null;
        }
        PlaylistFilterRequest result = new PlaylistFilterRequest(item.getTitle());
        result.playlistUuid = item.getUuid();
        result.keyword = item.getImage();
        result.sortKey = imageUrl(result.keyword, ContentRequest.ListSource.PLAYLIST, 3);
        return result;
    }

    /**
     * Playlist page with null options, so loaded and tag keep their defaults.
     */
    public static ItemBatch playlistsPage(Playlists items) {
        return playlistsPageWithOptions(null, items);
    }

    /**
     * Like mapTracksPage but only loaded and tag are copied from the options; no parent id or
     * position is set for playlists.
     */
    public static ItemBatch playlistsPageWithOptions(BrowseOptions browseOptions, Playlists items) {
        ItemBatch result = new ItemBatch();
        if (items == null) {
            return result;
        }
        result.reversed = true;
        result.startIndex = offsetOf(items.getOffset());
        result.total = intOrDefault(items.getTotalNumberOfItems(), 0);
        if (items.getItems() != null) {
            synchronized (result.items) {
                for (Playlist item : items.getItems()) {
                    ItemParams mapped = mapPlaylist(item);
                    if (mapped != null) {
                        if (browseOptions != null) {
                            mapped.loaded = browseOptions.explicitAllowed;
                            mapped.tag = browseOptions.shuffled;
                        }
                        result.items.add(mapped);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds a playable track entry with a positional field mapping: albumId gets the track id,
     * sourceKey the album title, position the track number, count the volume number, totalCount
     * the duration and artistName the stream start date.
     */
    public static Album2 mapTrack(Track item) {
        if (item == null) {
            return null;
        }
        String title = item.getTitle();
        // The version is appended in parentheses, e.g. title Song and version Live give Song
        // (Live); it is skipped when the title is empty.
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(item.getVersion())) {
            title += " (" + item.getVersion() + ")";
        }
        Album2 result = new Album2(title);
        result.albumId = idOrNegative(item.getId());
        // Only Boolean.TRUE makes the track streamable; a null flag means not streamable.
        result.streamable = item.getAllowStreaming() == Boolean.TRUE;
        if (item.getAlbum() != null) {
            result.sourceKey = item.getAlbum().getTitle();
            if (!TextUtils.isEmpty(result.sourceKey)  && item.getAlbum().getExplicit() == Boolean.TRUE) {
                result.sourceKey += " [Explicit]";
            }
            result.keyword = item.getAlbum().getCover();
            // keyword keeps the album cover id, which buildDidl reuses for the 1280x1280 album
            // art.
            result.sortKey = imageUrl(result.keyword, ContentRequest.ListSource.ALBUM, 3);
            // subtitle is only set when the album id is known; buildDidl writes it as parentID and
            // writes an empty parentID otherwise.
            if (item.getAlbum().getId() != null) {
                result.subtitle = Album2.albumUri(item.getAlbum().getId());
            }
        }
        if (item.getArtists() != null) {
            for (Artist artist : item.getArtists()) {
                result.addTag(artist.getName());
            }
        }
        result.position = intOrDefault(item.getTrackNumber(), 0);
        result.count = intOrDefault(item.getVolumeNumber(), 0);
        result.totalCount = intOrDefault(item.getDuration(), 0);
        result.artistName = item.getStreamStartDate();
        // Same two-step quality rule as mapAlbum: the HIRES_LOSSLESS tag wins over HI_RES audio
        // quality.
        if ("HI_RES".equalsIgnoreCase(item.getAudioQuality())) {
            result.rootKey = "MQA_HI_RES";
        }
        if (item.getMediaMetadata() != null) {
            List<String> tags = item.mediaMetadata.getTags();
            if (tags != null) {
                for (String tag : tags) {
                    if ("HIRES_LOSSLESS".equalsIgnoreCase(tag)) {
                        result.rootKey = "TIDAL_HI_RES_LOSSLESS";
                        break;
                    }
                }
            }
        }
        // Must run last, since buildDidl reads every field set above.
        result.description = buildDidl(result);
        return result;
    }

    /**
     * Track-item page with null options, so loaded and tag keep their defaults.
     */
    public static ItemBatch trackItemsPage(TrackItems items) {
        return trackItemsPageWithOptions(null, items);
    }

    /**
     * Each entry wraps its track, which is taken from getAnyData; null wrappers and null tracks
     * are dropped.
     */
    public static ItemBatch trackItemsPageWithOptions(BrowseOptions browseOptions, TrackItems items) {
        ItemBatch result = new ItemBatch();
        if (items == null) {
            return result;
        }
        result.reversed = true;
        result.startIndex = offsetOf(items.getOffset());
        result.total = intOrDefault(items.getTotalNumberOfItems(), 0);
        if (items.getItems() != null) {
            synchronized (result.items) {
                for (TrackModel item : items.getItems()) {
                    Track track = item == null? null : item.getAnyData();
                    ItemParams mapped = mapTrack(track);
                    if (mapped != null) {
                        if (browseOptions != null) {
                            mapped.loaded = browseOptions.explicitAllowed;
                            mapped.tag = browseOptions.shuffled;
                        }
                        result.items.add(mapped);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Unwraps each AlbumModel through getItem; null wrappers are skipped here and null albums are
     * dropped after mapAlbum returns null.
     */
    public static ItemBatch albumItemsPage(BrowseOptions browseOptions, AlbumItems items) {
        ItemBatch result = new ItemBatch();
        if (items == null) {
            return result;
        }
        result.reversed = true;
        result.startIndex = offsetOf(items.getOffset());
        result.total = intOrDefault(items.getTotalNumberOfItems(), 0);
        if (items.getItems() != null) {
            synchronized (result.items) {
                for (AlbumModel item : items.getItems()) {
                    if (item != null) {
                        ItemParams mapped = mapAlbum(item.getItem());
                        if (mapped != null) {
                            if (browseOptions != null) {
                                mapped.loaded = browseOptions.explicitAllowed;
                                mapped.tag = browseOptions.shuffled;
                            }
                            result.items.add(mapped);
                        }
                    }
                }
            }
        }
        return result;
    }


    /**
     * Same unwrap-and-map pattern as albumItemsPage, using mapArtist for each ArtistModel.
     */
    public static ItemBatch artistItemsPage(BrowseOptions browseOptions, ArtistItems items) {
        ItemBatch result = new ItemBatch();
        if (items == null) {
            return result;
        }
        result.reversed = true;
        result.startIndex = offsetOf(items.getOffset());
        result.total = intOrDefault(items.getTotalNumberOfItems(), 0);
        if (items.getItems() != null) {
            synchronized (result.items) {
                for (ArtistModel item : items.getItems()) {
                    if (item != null) {
                        ItemParams mapped = mapArtist(item.getItem());
                        if (mapped != null) {
                            if (browseOptions != null) {
                                mapped.loaded = browseOptions.explicitAllowed;
                                mapped.tag = browseOptions.shuffled;
                            }
                            result.items.add(mapped);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same unwrap-and-map pattern as albumItemsPage, using mapPlaylist for each PlaylistModel.
     */
    public static ItemBatch playlistItemsPage(BrowseOptions browseOptions, PlaylistItems items) {
        ItemBatch result = new ItemBatch();
        if (items == null) {
            return result;
        }
        result.reversed = true;
        result.startIndex = offsetOf(items.getOffset());
        result.total = intOrDefault(items.getTotalNumberOfItems(), 0);
        if (items.getItems() != null) {
            synchronized (result.items) {
                for (PlaylistModel item : items.getItems()) {
                    if (item != null) {
                        ItemParams mapped = mapPlaylist(item.getItem());
                        if (mapped != null) {
                            if (browseOptions != null) {
                                mapped.loaded = browseOptions.explicitAllowed;
                                mapped.tag = browseOptions.shuffled;
                            }
                            result.items.add(mapped);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Turns each mix into a MixRequest with its title and id, the names of its non-null artists as
     * tags and an M-size image as sortKey.
     */
    public static ItemBatch mixSections(List<Mix> mixes) {
        ItemBatch result = new ItemBatch();
        if (mixes == null) {
            return result;
        }
        result.reversed = true;
        for (Mix mix : mixes) {
            MixRequest section = new MixRequest(mix.getTitle(), mix.getId());
            if (mix.getArtists() != null) {
                for (Artist item : mix.getArtists()) {
                    if (item != null)
                        section.addTag(item.getName());
                }
            }
            // Prefers the url of the M entry in mixImages and falls back to the M string in
            // images; with neither, sortKey stays unset.
            if (mix.getMixImages() != null && mix.getMixImages().get("M") != null) {
                Image image = mix.getMixImages().get("M");
                section.sortKey = image.getUrl();
            } else  if (mix.getImages() != null && mix.getImages().get("M") != null) {
                section.sortKey = mix.getImages().get("M");
            }
            result.items.add(section);
        }
        return result;
    }

    /**
     * Builds the root menu: each path pair [title, category/subcategory] becomes a ContentRequest,
     * e.g. [Genres, genres/rock] gives title Genres, category genres and subcategory rock, while
     * [Rising, rising] gives a null subcategory.
     */
    public static ItemBatch browseSections(BrowseOptions browseOptions, List<List<String>> paths) {
        ItemBatch result = new ItemBatch();
        result.reversed = true;
        synchronized (result.items) {
            if (paths != null) {
                for (List<String> item : paths) {
                    // Null pairs and pairs of any other length are skipped.
                    if (item != null && item.size() == 2) {
                        String[] splits = item.get(1).split("/");
                        // String.split drops trailing empty parts, so a path of just / yields no
                        // parts and is skipped.
                        if (splits.length > 0) {
                            String category = splits[0];
                            String subCategory = splits.length > 1? splits[1]: null;
                            result.items.add(new ContentRequest(item.get(0), category, subCategory));
                        }
                    }
                }
            }
            if (result.items.isEmpty()) { // default root items when no sections were given.
                // The defaults also apply when every given pair was skipped, because the check
                // looks at the built list rather than at paths.
                result.items.add(new ContentRequest("What's New", "featured"));
                result.items.add(new ContentRequest("TIDAL Rising", "rising"));
                result.items.add(new ContentRequest("Playlists", "moods"));
                result.items.add(new ContentRequest("Genres", "genres"));
                result.items.add(new ContentRequest("Masters", "master", "recommended"));
            }
            // The favorites and mix entries are appended after either the given or the default
            // sections.
            if (browseOptions != null) {
                if (browseOptions.favoritesCount >= 0) {
                    result.items.add(new ContentRequest("My Music", ContentRequest.ListSource.USER_FAVORITES));
                }
                if (browseOptions.mixCount > 0) {
                    result.items.add(new MixRequest("My Mix"));
                }
            }
        }
        return result;
    }

    /**
     * Writes the group's media types into the passed section, changing the caller's object, then
     * lists one entry per type; a null group returns an empty batch with reversed left unset.
     */
    public static ItemBatch groupSections(Group group, ContentRequest section) {
        if (group == null) {
            return new ItemBatch();
        }
        section.types = groupMediaTypes(group);
        return folderSections(section);
    }

    /**
     * Each group becomes a child request that keeps the parent's query, uses the group path as
     * subcategory and carries the group's media types.
     */
    public static ItemBatch groupList(List<Group> groups, ContentRequest section) {
        ItemBatch result = new ItemBatch();
        if (groups == null) {
            return result;
        }
        result.reversed = true;
        synchronized (result.items) {
            for (Group group : groups) {
                ContentRequest subSection = new ContentRequest(group.getName(), section.query, group.getPath());
                subSection.types = groupMediaTypes(group);
                result.items.add(subSection);
            }
        }
        return result;
    }

    /**
     * Entries always come in the order playlists, artists, albums, tracks, whatever the order of
     * section.types; null types give an empty batch, while an empty list gives an empty batch with
     * reversed set.
     */
    public static ItemBatch folderSections(ContentRequest section) {
        ItemBatch result = new ItemBatch();
        if (section.types == null) {
            return result;
        }
        result.reversed = true;
        synchronized (result.items) {
            if (section.types.contains(ContentRequest.ListType.PLAYLIST)) {
                result.items.add(new ContentRequest(R.string.playlists, ContentRequest.ListType.PLAYLIST, section));
            }
            if (section.types.contains(ContentRequest.ListType.ARTIST)) {
                result.items.add(new ContentRequest(R.string.artists, ContentRequest.ListType.ARTIST, section));
            }
            if (section.types.contains(ContentRequest.ListType.ALBUM)) {
                result.items.add(new ContentRequest(R.string.albums, ContentRequest.ListType.ALBUM, section));
            }
            if (section.types.contains(ContentRequest.ListType.TRACK)) {
                result.items.add(new ContentRequest(R.string.tracks, ContentRequest.ListType.TRACK, section));
            }
        }
        return result;
    }

    /**
     * Checks the four has-flags in the same order folderSections lists them; a group with none set
     * gives an empty list, so folderSections then shows nothing.
     */
    public static ArrayList<ContentRequest.ListType> groupMediaTypes(Group group) {
        ArrayList<ContentRequest.ListType> result = new ArrayList<>();
        if (group.getHasPlaylists()) {
            result.add(ContentRequest.ListType.PLAYLIST);
        }
        if (group.getHasArtists()) {
            result.add(ContentRequest.ListType.ARTIST);
        }
        if (group.getHasAlbums()) {
            result.add(ContentRequest.ListType.ALBUM);
        }
        if (group.getHasTracks()) {
            result.add(ContentRequest.ListType.TRACK);
        }
        return result;
    }

    /**
     * Four fixed search entries, each bound to the given section; a null section gives an empty
     * batch.
     */
    public static ItemBatch searchSections(ContentRequest section) {
        ItemBatch result = new ItemBatch();
        if (section == null) {
            return result;
        }
        result.reversed = true;
        synchronized (result.items) {
            result.items.add(new ContentRequest(R.string.s___artist, ContentRequest.ListType.ARTIST, section));
            result.items.add(new ContentRequest(R.string.s___album, ContentRequest.ListType.ALBUM, section));
            result.items.add(new ContentRequest(R.string.s___playlist, ContentRequest.ListType.PLAYLIST, section));
            result.items.add(new ContentRequest(R.string.s___track, ContentRequest.ListType.TRACK, section));
        }
        return result;
    }

    /**
     * Enriches the four search entries with preview artwork from the first artist, album and track
     * of the results, then appends each mapped top hit; a null model or section falls back to
     * plain searchSections.
     */
    public static ItemBatch topHitsSections(ContentRequest section, TopHitsModel model) {
        if (section == null || model == null) {
            return searchSections(section);
        }
        ItemBatch result = new ItemBatch();
        synchronized (result.items) {
            ContentRequest artistSection = new ContentRequest(R.string.s___artist, ContentRequest.ListType.ARTIST, section);
            if (model.getArtists() != null && model.getArtists().getItems() != null
                    && !model.getArtists().getItems().isEmpty()) {
                Artist artist = model.getArtists().getItems().get(0);
                ArtistRequest request = mapArtist(artist);
                // A null first artist maps to null, so sortKey is set to null in that case.
                artistSection.sortKey = request != null? request.sortKey: null;
            }
            // mediaType is set on every entry of this batch, the four sections and each top hit
            // alike.
            artistSection.mediaType = true;
            result.items.add(artistSection);
            ContentRequest albumSection = new ContentRequest(R.string.s___album, ContentRequest.ListType.ALBUM, section);
            if (model.getAlbums() != null && model.getAlbums().getItems() != null
                    && !model.getAlbums().getItems().isEmpty()) {
                Album album = model.getAlbums().getItems().get(0);
                AlbumListRequest request = mapAlbum(album);
                albumSection.sortKey = request != null? request.sortKey: null;
            }
            albumSection.mediaType = true;
            result.items.add(albumSection);
            // No preview artwork is looked up for the playlist entry.
            ContentRequest playlistSection = new ContentRequest(R.string.s___playlist, ContentRequest.ListType.PLAYLIST, section);
            playlistSection.mediaType = true;
            result.items.add(playlistSection);
            ContentRequest trackSection = new ContentRequest(R.string.s___track, ContentRequest.ListType.TRACK, section);
            if (model.getTracks() != null && model.getTracks().getItems() != null
                    && !model.getTracks().getItems().isEmpty()) {
                Track track = model.getTracks().getItems().get(0);
                Album2 request = mapTrack(track);
                trackSection.sortKey = request != null? request.sortKey: null;
            }
            trackSection.mediaType = true;
            result.items.add(trackSection);
            // Top hits follow the four sections in model order; content that mapItem cannot map is
            // left out.
            ArrayList<Item> topHits = model.getTopHits();
            if (topHits != null && !topHits.isEmpty()) {
                for (Item item : topHits) {
                    ItemParams mapped = mapItem(item);
                    if (mapped != null) {
                        mapped.mediaType = true;
                        result.items.add(mapped);
                    }
                }
            }
        }
        result.reversed = true;
        return result;
    }

    /**
     * Five fixed entries: favorite albums, artists, playlists and tracks, plus a playlists entry
     * of type USER_PLAYLIST; a null section gives an empty batch.
     */
    public static ItemBatch favoriteSections(ContentRequest section) {
        ItemBatch result = new ItemBatch();
        if (section == null) {
            return result;
        }
        result.reversed = true;
        synchronized (result.items) {
            result.items.add(new ContentRequest(R.string.favorite_albums, ContentRequest.ListType.ALBUM, section));
            result.items.add(new ContentRequest(R.string.favorite_artists, ContentRequest.ListType.ARTIST, section));
            result.items.add(new ContentRequest(R.string.favorite_playlists, ContentRequest.ListType.PLAYLIST, section));
            result.items.add(new ContentRequest(R.string.favorite_tracks, ContentRequest.ListType.TRACK, section));
            result.items.add(new ContentRequest(R.string.playlists, ContentRequest.ListType.USER_PLAYLIST, section));
        }
        return result;
    }

    /**
     * Lists album, EP and single, compilation and track requests for one artist; each carries
     * artist.since, which mapArtist filled with the artist id, and uses the artist's key as
     * search.
     */
    public static ItemBatch artistSections(ArtistRequest artist) {
        ItemBatch result = new ItemBatch();
        if (artist == null) {
            return result;
        }
        synchronized (result.items) {
            result.items.add(new ArtistRequest(R.string.album,
                    ContentRequest.ListType.ALBUM, artist.since).withSearch(artist.key));
            result.items.add(new ArtistRequest(R.string.ep__and__single,
                    ArtistRequest.ReleaseType.EP_SINGLES, artist.since).withSearch(artist.key));
            result.items.add(new ArtistRequest(R.string.compilation,
                    ArtistRequest.ReleaseType.COMPILATIONS, artist.since).withSearch(artist.key));
            result.items.add(new ArtistRequest(R.string.favorite_tracks,
                    ContentRequest.ListType.TRACK, artist.since).withSearch(artist.key));
        }
        result.reversed = true;
        return result;
    }

    // size runs from 1 (smallest) upwards; any other value picks the largest image
    public static String imageUrl(String photoUrl, ContentRequest.ListSource source, int size) {
        // A null or empty id gives null, which the element mappers store as sortKey unchanged.
        if (photoUrl == null || photoUrl.length() == 0) {
            return null;
        }
        // Dashes in the id become path separators, e.g. id ab-cd-ef gives .../images/ab/cd/ef, and
        // the size suffix is appended below.
        String url = "https://resources.tidal.com/images/" + photoUrl.replace('-', '/');
        if (source == ContentRequest.ListSource.PLAYLIST) {
            // Playlist images use a wide 3:2 shape, while album and artist images are square.
            switch (size) {
                case 1: return url + "/160x107.jpg";
                case 2: return url + "/320x214.jpg";
                case 3: return url + "/640x428.jpg";
                default: return url + "/1080x720.jpg";
            }
        } else if (source == ContentRequest.ListSource.ALBUM) {
            switch (size) {
                case 1: return url + "/80x80.jpg";
                case 2: return url + "/320x320.jpg";
                case 3: return url + "/640x640.jpg";
                default: return url + "/1280x1280.jpg";
            }
        } else if (source == ContentRequest.ListSource.ARTIST) {
            switch (size) {
                case 1: return url + "/160x160.jpg";
                case 2: return url + "/320x320.jpg";
                case 3: return url + "/480x480.jpg";
                default: return url + "/750x750.jpg";
            }
        }
        // Any other source, including null, gets a 320x320 image whatever the size.
        return url + "/320x320.jpg";

    }

    /**
     * Returns the Etag entry of the result's source, or null when the result or its source is
     * missing.
     */
    public static <T> String etagOf(Result<T> result) {
        if (result != null && result.source != null) {
            return result.source.get("Etag");
        }
        return null;
    }

    /**
     * Produces a DIDL-Lite XML item describing one track for UPnP control, reading the fields
     * mapTrack fills: albumId for the id and stream URL, key as title, tags as artists, sourceKey
     * as album, keyword for art, position, totalCount as duration and rootKey as resolution.
     */
    public static String buildDidl(Album2 album) {
        StringBuilder result = new StringBuilder();
        result.append("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" ")
                .append("xmlns:dc=\"http://purl.org/dc/elements/1.1/\" ")
                .append("xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" ")
                .append("xmlns:xbmc=\"urn:schemas-xbmc-org:metadata-1-0/\" ")
                .append("xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">");
        String id = "tracks/" + album.albumId;
        String parentId = album.subtitle;
        // Text values go through xmlText so ampersands, angle brackets and quotes cannot break the
        // markup; a null subtitle becomes an empty parentID.
        result.append(String.format("<item id=\"%s\"  parentID=\"%s\" restricted=\"1\">", xmlText(id), parentId == null? "" : xmlText(parentId)));
        if (!TextUtils.isEmpty(album.key)) {
            result.append(String.format("<dc:title>%s</dc:title>", xmlText(album.key)));
        }
        // The creator is fixed; the artist names go into separate upnp:artist entries.
        result.append("<dc:creator>Unknown</dc:creator>");
        if (!TextUtils.isEmpty(album.artistName)) {
            result.append(String.format("<dc:date>%s</dc:date>", xmlText(album.artistName)));
        }
        if (album.tags != null) {
            for (String tag: album.tags) {
                result.append(String.format("<upnp:artist>%s</upnp:artist>", xmlText(tag)));
            }
        }
        if (!TextUtils.isEmpty(album.sourceKey)) {
            result.append(String.format("<upnp:album>%s</upnp:album>", xmlText(album.sourceKey)));
        }
        if (!TextUtils.isEmpty(album.keyword)) {
            // Art is requested at the largest album size, 1280x1280, unlike the 640x640 sortKey.
            String coverUrl = imageUrl(album.keyword, ContentRequest.ListSource.ALBUM, 4);
            result.append(String.format("<upnp:albumArtURI>%s</upnp:albumArtURI>", xmlText(coverUrl)));
        }
        // The track number is left out when it is 0, which is also what a missing track number
        // maps to.
        if (album.position > 0) {
            result.append(String.format(Locale.US, "<upnp:originalTrackNumber>%d</upnp:originalTrackNumber>", album.position));
        }
        int hours = 0, minutes = 0, seconds = 0;
        // totalCount is treated as seconds, e.g. 215 gives 0:03:35.000; zero or negative values
        // are written as 0:00:00.000.
        if (album.totalCount > 0) {
            int duration = album.totalCount;
            hours = duration / 3600;
            minutes = (duration / 60) % 60;
            seconds = duration % 60;
        }
        result.append(String.format(Locale.US, "<res duration=\"%d:%02d:%02d.000\"", hours, minutes, seconds)); // 1:10:50.000
        // The quality string from mapTrack becomes the resolution attribute and is omitted when no
        // quality was detected.
        if (!TextUtils.isEmpty(album.rootKey)) {
            String profile = album.rootKey;
            result.append(String.format(" resolution=\"%s\"", xmlText(profile)));
        }
        // The stream URL is written with &amp; because it goes straight into the XML; albumId
        // carries the track id, or -1 when it was missing.
        result.append(String.format(Locale.US, " protocolInfo=\":::\">tidal://track?version=1&amp;trackId=%d</res>", album.albumId));
        result.append("<upnp:class>object.item.audioItem.musicTrack</upnp:class>");
        result.append("</item></DIDL-Lite>");
        return result.toString();
    }

    /**
     * Escapes through TextUtils.htmlEncode and passes null through; String.format would print a
     * null as the text null, which is why callers check for empty values first.
     */
    private static String xmlText(String s) {
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    /**
     * -1 marks an unknown page offset; mapTracksPage skips position numbering for it.
     */
    public static int offsetOf(Integer offset) {
        return intOrDefault(offset, -1);
    }

    /**
     * Unboxes with a fallback so missing counts and numbers never throw on unboxing.
     */
    public static int intOrDefault(Integer v, int def) {
        return v != null? v: def;
    }

    /**
     * -1 stands for a missing id in mapped items and in the track id that buildDidl writes.
     */
    public static long idOrNegative(Long id) {
        return longOrDefault(id, -1L);
    }

    public static long longOrDefault(Long l, long def) {
        return l != null? l: def;
    }
}
