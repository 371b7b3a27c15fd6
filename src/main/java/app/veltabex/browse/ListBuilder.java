/*
 * Static helpers turn parsed response models (albums, artists, playlists, tracks, genres, mixed
 * content items and dynamic lists) into library records and fill ItemBatch objects with them, with
 * optional sorting. The *FromModel methods unwrap a model and pass it to build*, which calls
 * buildSorted* or buildTrackBatch with no sort options. Those builders convert each entry with a
 * to*Record/to*Request method, copy the two SortOptions flags onto it, and sort only when a field
 * and direction are both set. Track records also carry DIDL-Lite XML built by toDidlMetadata from
 * fields set earlier in toTrackRecord. The class holds no mutable state.
 */
package app.veltabex.browse;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.drataro.upnpcontroller.manager.veltabex.models.Album;
import com.drataro.upnpcontroller.manager.veltabex.models.Albums;
import com.drataro.upnpcontroller.manager.veltabex.models.AlbumsModel;
import com.drataro.upnpcontroller.manager.veltabex.models.Artist;
import com.drataro.upnpcontroller.manager.veltabex.models.Artists;
import com.drataro.upnpcontroller.manager.veltabex.models.ArtistsModel;
import com.drataro.upnpcontroller.manager.veltabex.models.Content;
import com.drataro.upnpcontroller.manager.veltabex.models.DynamicModel;
import com.drataro.upnpcontroller.manager.veltabex.models.Genre;
import com.drataro.upnpcontroller.manager.veltabex.models.Genres;
import com.drataro.upnpcontroller.manager.veltabex.models.GenresModel;
import com.drataro.upnpcontroller.manager.veltabex.models.Goody;
import com.drataro.upnpcontroller.manager.veltabex.models.Image;
import com.drataro.upnpcontroller.manager.veltabex.models.Item;
import com.drataro.upnpcontroller.manager.veltabex.models.People;
import com.drataro.upnpcontroller.manager.veltabex.models.Playlist;
import com.drataro.upnpcontroller.manager.veltabex.models.Playlists;
import com.drataro.upnpcontroller.manager.veltabex.models.PlaylistsModel;
import com.drataro.upnpcontroller.manager.veltabex.models.Track;
import com.drataro.upnpcontroller.manager.veltabex.models.Tracks;
import com.drataro.upnpcontroller.manager.veltabex.models.TracksModel;

import app.library.model.AlbumRecord;
import app.library.model.AlbumRequest;
import app.library.model.ArtistRecord;
import app.library.model.ItemBatch;
import app.library.model.MediaItem;
import app.library.model.PagedQueryParams;
import app.library.model.PlaylistRequest;
import app.library.model.VeltabexRequest;

import app.log.Logger;

import app.resources.StringResources;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Converts Veltabex response models into library records and item batches, and holds the comparators
 * used to sort those batches.
 */
public class ListBuilder {

    /**
     * Log tag passed to Logger.error when a track's release date cannot be formatted in
     * toTrackRecord.
     */
    public static final String TAG = "m0.e";

    /**
     * Orders text case-insensitively first, so "abba" and "Beatles" sort alphabetically regardless
     * of case, and falls back to the case-sensitive order only on a tie, so two distinct strings
     * never compare equal. Example: "Abba" vs "abba" ties ignoring case, then compareTo gives
     * 'A'(65) - 'a'(97) = -32, so "Abba" sorts first. Both arguments must be non-null; every
     * caller checks for null before calling.
     */
    public static int compareStrings(@NonNull String leftStr, @NonNull String rightStr)
    {
        int result = leftStr.compareToIgnoreCase(rightStr);
        if (result == 0) {
            // Without this tie-break, strings differing only in case would compare as 0 and their
            // order would depend on the sort's input order.
            result = leftStr.compareTo(rightStr);
        }
        return result;
    }
    
    /**
     * Comparator for track records used by buildTrackBatch through compareTracks. It picks the
     * primary key from sortOptions.sortField, then for every handled field breaks ties by the
     * record key. Descending order is applied by negating the final result. A null item is ordered
     * after any non-null one, and the early returns for null skip the negation, so nulls stay at
     * the end in both directions.
     */
    @SuppressLint("SimpleDateFormat")
    public static int compareTrackItems(MediaItem leftItem, MediaItem rightItem,
                                        SortOptions sortOptions)
    {
        int result = 0;
        // Cleared only by the default branch, so fields this comparator does not handle return 0
        // and keep the input order (Collections.sort is stable) instead of falling back to the
        // key.
        boolean flag = true;
        
        if (leftItem == null && rightItem == null) {
            return 0;
        }
        if (leftItem == null) {
            return 1;
        }
        if (rightItem == null) {
            return -1;
        }
        // sortOptions must be non-null with a non-null sortField, because switching on a null enum
        // throws NullPointerException; the builders check this before sorting.
        switch (sortOptions.sortField) {
            // Uses the favorite time (endTime) when flagB is set and the purchase time (seed)
            // otherwise, matching the fields filled by toTrackRecord. A missing time is -1, so in
            // ascending order records without a date come before dated ones.
            case ORDER_DATE:
                if (leftItem instanceof PagedQueryParams &&
                    rightItem instanceof PagedQueryParams) {
                    long leftTime, rightTime;
                    // Favorite date or purchase date.
                    if (sortOptions.flagB) {
                        leftTime = ((PagedQueryParams)leftItem).endTime;
                        rightTime = ((PagedQueryParams)rightItem).endTime;
                    } else {
                        leftTime = ((PagedQueryParams)leftItem).seed;
                        rightTime = ((PagedQueryParams)rightItem).seed;
                    }
                    // Only the sign of the difference is kept. The long difference is never
                    // narrowed to an int, so large epoch values cannot wrap into the wrong sign.
                    if (leftTime - rightTime > 0) {
                        result = 1;
                    } else if (leftTime - rightTime < 0) {
                        result = -1;
                    }
                }
                break;
            case ORDER_RELEASE_DATE:
                if (leftItem instanceof AlbumRequest &&
                    ((AlbumRequest)leftItem).albumId != null) {
                    // Compare by album release date.
                    if (rightItem instanceof AlbumRequest &&
                        ((AlbumRequest)rightItem).albumId != null)
                    {
                        // albumId holds the text written by toTrackRecord in the "yyyy-MM-dd
                        // HH:mm:ss" form at GMT+1. A bare "yyyy-MM-dd" date is tried only when the
                        // longer pattern throws ParseException. Both formats use the same zone, so
                        // the two records parse consistently.
                        SimpleDateFormat shortFmt = new
                                SimpleDateFormat("yyyy-MM-dd");
                        shortFmt.setTimeZone(TimeZone.getTimeZone("GMT+1"));

                        SimpleDateFormat longFmt = new
                                SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        longFmt.setTimeZone(TimeZone.getTimeZone("GMT+1"));
                        try {
                            Date date1;
                            try {
                                date1 = longFmt.parse(
                                    ((AlbumRequest)leftItem).albumId);
                            } catch (ParseException e1) {
                                date1 = shortFmt.parse(
                                    ((AlbumRequest)leftItem).albumId);
                            }
                            Date date2;
                            try {
                                date2 = longFmt.parse(
                                    ((AlbumRequest)rightItem).albumId);
                            } catch (ParseException e1) {
                                date2 = shortFmt.parse(
                                    ((AlbumRequest)rightItem).albumId);
                            }
                            // Parsed dates are compared by their epoch milliseconds, with a null
                            // date ordered before a non-null one.
                            if (date1 == null) {
                                if (date2 == null) {
                                    break;
                                } else {
                                    result = -1;
                                }
                            } else if (date2 == null) {
                                result = 1;
                            } else {
                                if ((date1.getTime() - date2.getTime()) > 0) {
                                    result = 1;
                                } else if ((date1.getTime() - date2.getTime()) < 0) {
                                    result = -1;
                                }
                            }
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                    result = 1;
                } else {
                    result = -1;
                }
                break;
            // Compares album titles, stored in sourceKey with any " [Explicit]" suffix already
            // appended, so an explicit and a clean edition of the same album are two distinct
            // values.
            case ORDER_ALBUM:
                if (leftItem.sourceKey == null) {
                    if (rightItem.sourceKey == null) {
                        break;
                    }
                    result = -1;
                } else if (rightItem.sourceKey == null) {
                    result = 1;
                } else {
                    result = compareStrings(leftItem.sourceKey,
                            rightItem.sourceKey);
                }
                break;
            case ORDER_NAME:
                break;
            // Sorts by duration in seconds taken from totalCount. Example: 200 vs 180 gives 20, so
            // the 200-second track goes after the shorter one in ascending order.
            case ORDER_LENGTH:
                result =  leftItem.totalCount - rightItem.totalCount;
                break;
            // Artist lists are joined with ", " and compared as one string, so ["A", "B"] is
            // compared as "A, B". A record with no tag list sorts before one that has a list.
            case ORDER_ARTIST:
                ArrayList<String> leftArtists = leftItem.tags;
                if (leftArtists == null) {
                    if (rightItem.tags == null) {
                        break;
                    }
                    result = -1;
                } else if (rightItem.tags == null) {
                    result = 1;
                } else {
                    result = compareStrings(TextUtils.join(", ", leftArtists),
                            TextUtils.join(", ", rightItem.tags));
                }
                break;
            default:
                flag = false;
        }
        
        // The record key (title) is the common tie-breaker. ORDER_NAME reaches here with result 0
        // and is therefore sorted purely by key, with null keys first.
        if ((result == 0) && flag) {
            if (leftItem.key == null) {
                result = rightItem.key == null ? 0 : -1;
            } else if (rightItem.key == null) {
                result = 1;
            } else {
                result = compareStrings(leftItem.key, rightItem.key);
            }
        }
        // Negation reverses every branch above, including the null-key tie-breaks, but not the
        // early returns for null items.
        if (sortOptions.sortDirection == VeltabexRequest.SortDirection.ORDER_DESC) {
            result = -result;
        }
        return result;
    }

    /**
     * Adapter with the sort options first, used by the lambdas in buildTrackBatch; it only
     * reorders the arguments.
     */
    public static int compareTracks(SortOptions sortOptions, MediaItem leftItem,
                                      MediaItem rightItem) {
        return compareTrackItems(leftItem, rightItem, sortOptions);
    }
    
    /**
     * Builds an AlbumRecord from an album, or returns null for a null album. The title gets "
     * [Explicit]" only when it is non-empty and the parental warning is exactly Boolean.TRUE, so a
     * null flag counts as not explicit. albumTitle receives the album id. name becomes a request
     * path such as "album/get?album_id=<id>".
     */
    public static AlbumRecord toAlbumRecord(Album album)
    {
        AlbumRecord albumRecord = null;
            
        if (album != null) {
            String albumName = album.getTitle();
            
            if (!TextUtils.isEmpty(albumName) && 
                album.isParentalWarning() == Boolean.TRUE)
            {
                albumName += " [Explicit]";
            }
            albumRecord = new AlbumRecord(albumName);
            // Album id.
            albumRecord.albumTitle = album.getId();
            albumRecord.name = "album/get" + "?" + "album_id" + "=" + albumRecord.albumTitle;           
            // URI
            Image coverImage = album.getImage();
            // sortKey holds the large cover image URL. It stays unset when the album has no image
            // or no large variant.
            if (coverImage != null && coverImage.getLarge() != null) {
                albumRecord.sortKey = coverImage.getLarge();
            }
            // Album artist.
            Artist artist = album.getArtist();
            if (artist != null && artist.getName() != null) {
                albumRecord.addTag(artist.getName());
            }
            
            // rootKey carries the hi-res marker that toDidlMetadata writes as the resolution
            // attribute of the res element. A null or false hi-res flag leaves it unset.
            if (album.isHires() == Boolean.TRUE) {
                albumRecord.rootKey = "VELTABEX_HI_RES";
            }
            
            // Release, favorite and purchase times become -1 when absent. The comparators treat
            // endTime as favorite time and seed as purchase time, and compareAlbumItems sorts
            // release dates by startTime.
            albumRecord.startTime = longOrMinusOne(album.getReleasedAt());
            albumRecord.endTime = longOrMinusOne(album.getFavoritedAt());
            albumRecord.seed = longOrMinusOne(album.getPurchasedAt());

            // rating and score carry the maximum bit depth and sampling rate as returned;
            // albumYear receives the media count, defaulting to 0.
            albumRecord.rating = album.getMaximumBitDepth();
            albumRecord.score = album.getMaximumSamplingRate();
            albumRecord.albumYear = intOrDefault(album.getMediaCount(), 0);
            
            // Takes the first goody whose URL ends in ".pdf" in any letter case; later PDFs are
            // ignored, and a null URL is skipped.
            List<Goody> goodies = album.getGoodies();
            if (goodies != null) {
                for (Goody goody : goodies) {
                    if (goody.getUrl() != null &&
                        goody.getUrl().toLowerCase().endsWith(".pdf"))
                    {
                        albumRecord.keyword = goody.getUrl();
                        break;
                    }
                }
            }
        }
        return albumRecord;
    }
    
    /**
     * Builds an ArtistRecord, or returns null for a null artist. The numeric id defaults to -1, so
     * an artist without an id gets the path "artist/get?artist_id=-1".
     */
    public static ArtistRecord toArtistRecord(Artist artist)
    {
        ArtistRecord artistRecord = null;
            
        if (artist != null) {
            artistRecord = new ArtistRecord(artist.getName());
            
            artistRecord.artistId = longOrMinusOne(artist.getId());
            artistRecord.name = "artist/get" + "?" + "artist_id" + "=" + artistRecord.artistId;
            
            // endTime and seed hold favorite and purchase times, the two fields compareArtistItems
            // chooses between for ORDER_DATE.
            artistRecord.endTime = longOrMinusOne(artist.getFavoritedAt());
            artistRecord.seed = longOrMinusOne(artist.getPurchasedAt());
            
             // URI
            if (artist.getPicture() != null) {
                artistRecord.sortKey = artist.getPicture();
            } else {
                // The image's large URL is used only when the artist has no picture URL; the
                // picture always wins when present.
                Image coverImage = artist.getImage();
                if (coverImage != null && coverImage.getLarge() != null) {
                    artistRecord.sortKey = coverImage.getLarge();
                }
            }
        }
        return artistRecord;
    }

    /**
     * Builds a PlaylistRequest, or returns null for a null playlist. pageSize receives the
     * creation time narrowed with intValue, which is the value comparePlaylistItems subtracts for
     * ORDER_DATE.
     */
    public static PlaylistRequest toPlaylistRequest(Playlist playlist)
    {
        PlaylistRequest playlistRequest = null;
            
        if (playlist != null) {
            playlistRequest = new PlaylistRequest(playlist.getName());
            
            playlistRequest.playlistId = longOrMinusOne(playlist.getId());
            playlistRequest.name = "playlist/get" + "?" + "playlist_id" + "=" + playlistRequest.playlistId;
            
            // Creation time.
            playlistRequest.pageSize = playlist.getCreatedAt() != null ? playlist.getCreatedAt().intValue() : 0;
            
            // Uses the first entry of the 300-pixel image list as the artwork URL. That entry must
            // be a String, or the cast throws ClassCastException.
            List<?> images = playlist.getImages300();
            if (images != null && !images.isEmpty()) {
                playlistRequest.sortKey = (String) images.get(0);
            }
        }
        return playlistRequest;
    }

    /**
     * Comparator for album records, shaped like compareTrackItems: nulls last in both directions,
     * a field-specific primary key, the record key as tie-breaker for handled fields, and negation
     * for descending order. Unhandled fields return 0 and keep the input order.
     */
    @SuppressLint("SimpleDateFormat")
    public static int compareAlbumItems(MediaItem leftItem, MediaItem rightItem,
                                        SortOptions sortOptions)
    {
        int result = 0;
        boolean flag = true;
        
        if (leftItem == null && rightItem == null) {
            return 0;
        }
        if (leftItem == null) {
            return 1;
        }
        if (rightItem == null) {
            return -1;
        }
        switch (sortOptions.sortField) {
            case ORDER_DATE:
                if (leftItem instanceof PagedQueryParams &&
                    rightItem instanceof PagedQueryParams) {
                    long leftTime, rightTime;
                    // Favorite date or purchase date.
                    if (sortOptions.flagB) {
                        leftTime = ((PagedQueryParams)leftItem).endTime;
                        rightTime = ((PagedQueryParams)rightItem).endTime;
                    } else {
                        leftTime = ((PagedQueryParams)leftItem).seed;
                        rightTime = ((PagedQueryParams)rightItem).seed;
                    }
                    if (leftTime - rightTime > 0) {
                        result = 1;
                    } else if (leftTime - rightTime < 0) {
                        result = -1;
                    }
                }
                break;
            case ORDER_RELEASE_DATE:
                // Release date comes from startTime, which toAlbumRecord fills from the release
                // timestamp or -1. Records that are not PagedQueryParams fall through with 0 and
                // are ordered by key.
                if (leftItem instanceof PagedQueryParams &&
                    rightItem instanceof PagedQueryParams)
                {
                    long timeDifferene = ((PagedQueryParams)leftItem).startTime - ((PagedQueryParams)rightItem).startTime;
                    if (timeDifferene > 0) {
                        result = 1;
                    } else if (timeDifferene < 0) {
                        result = -1;
                    }
                }
                break;
            case ORDER_NAME:
                break;
            // Reverses the index difference, so a larger index sorts first in ascending order.
            // Example: left index 3, right index 7 gives 4, placing the left record after the
            // right.
            case ORDER_RELEVANT:
                result = rightItem.index - leftItem.index;
                break;
            case ORDER_ARTIST:
                ArrayList<String> leftArtists = leftItem.tags;
                if (leftArtists == null) {
                    if (rightItem.tags == null) {
                        break;
                    }
                    result = -1;
                } else if (rightItem.tags == null) {
                    result = 1;
                } else {
                    result = compareStrings(TextUtils.join(", ", leftArtists),
                            TextUtils.join(", ", rightItem.tags));
                }
                break;
            default:
                flag = false;
        }
        
        if ((result == 0) && flag) {
            if (leftItem.key == null) {
                result = rightItem.key == null ? 0 : -1;
            } else if (rightItem.key == null) {
                result = 1;
            } else {
                result = compareStrings(leftItem.key, rightItem.key);
            }
        }
        if (sortOptions.sortDirection == VeltabexRequest.SortDirection.ORDER_DESC) {
            result = -result;
        }
        return result;
    }

    public static int compareAlbums(SortOptions sortOptions, MediaItem leftItem,
                                      MediaItem rightItem) {
        return compareAlbumItems(leftItem, rightItem, sortOptions);
    }

    /**
     * Comparator for artist records, limited to ORDER_DATE (favorite or purchase time chosen by
     * flagB) and ORDER_NAME (key only). Every other field returns 0 and keeps the input order.
     * Nulls sort last and descending order negates the result.
     */
    @SuppressLint("SimpleDateFormat")
    public static int compareArtistItems(MediaItem leftItem, MediaItem rightItem,
                                         SortOptions sortOptions)
    {
        int result = 0;
        boolean flag = true;

        if (leftItem == null && rightItem == null) {
            return 0;
        }
        if (leftItem == null) {
            return 1;
        }
        if (rightItem == null) {
            return -1;
        }

        switch (sortOptions.sortField) {
            case ORDER_DATE:
                if (leftItem instanceof PagedQueryParams &&
                    rightItem instanceof PagedQueryParams)
                {
                    long leftTime, rightTime;
                    // Favorite date or purchase date.
                    if (sortOptions.flagB) {
                        leftTime = ((PagedQueryParams)leftItem).endTime;
                        rightTime = ((PagedQueryParams)rightItem).endTime;
                    } else {
                        leftTime = ((PagedQueryParams)leftItem).seed;
                        rightTime = ((PagedQueryParams)rightItem).seed;
                    }
                    if (leftTime - rightTime > 0) {
                        result = 1;
                    } else if (leftTime - rightTime < 0) {
                        result = -1;
                    }
                }
                break;
            case ORDER_NAME:
                break;
            default:
                flag = false;
        }

        if ((result == 0) && flag) {
            if (leftItem.key == null) {
                result = rightItem.key == null ? 0 : -1;
            } else if (rightItem.key == null) {
                result = 1;
            } else {
                result = compareStrings(leftItem.key, rightItem.key);
            }
        }
        if (sortOptions.sortDirection == VeltabexRequest.SortDirection.ORDER_DESC) {
            result = -result;
        }
        return result;
    }

    public static int compareArtists(SortOptions sortOptions, MediaItem leftItem,
                                       MediaItem rightItem) {
        return compareArtistItems(leftItem, rightItem, sortOptions);
    }

    /**
     * Comparator for playlist records. ORDER_DATE compares the creation time held in pageSize,
     * ORDER_NAME the key, and ties fall back to the key. Other fields return 0; nulls sort last
     * regardless of direction.
     */
    @SuppressLint("SimpleDateFormat")
    public static int comparePlaylistItems(MediaItem leftItem, MediaItem rightItem,
                                           SortOptions sortOptions)
    {
        int result = 0;
        boolean flag = true;
        
        if (leftItem == null && rightItem == null) {
            return 0;
        }
        if (leftItem == null) {
            return 1;
        }
        if (rightItem == null) {
            return -1;
        }
        switch (sortOptions.sortField) {
            case ORDER_DATE:
                if (leftItem instanceof PagedQueryParams &&
                    rightItem instanceof PagedQueryParams)
                {
                    // Plain int subtraction of the two creation values. Example: 1000 vs 400 gives
                    // 600, so the later playlist sorts after the earlier one in ascending order.
                    result = ((PagedQueryParams)leftItem).pageSize -
                             ((PagedQueryParams)rightItem).pageSize;
                }
                break;
            case ORDER_NAME:
                break;
            default:
                flag = false;
        }
        
        if ((result == 0) && flag) {
            if (leftItem.key == null) {
                result = rightItem.key == null ? 0 : -1;
            } else if (rightItem.key == null) {
                result = 1;
            } else {
                result = compareStrings(leftItem.key, rightItem.key);
            }
        }
        if (sortOptions.sortDirection == VeltabexRequest.SortDirection.ORDER_DESC) {
            result = -result;
        }
        return result;
    }

    public static int comparePlaylists(SortOptions sortOptions, MediaItem leftItem,
                                         MediaItem rightItem) {
        return comparePlaylistItems(leftItem, rightItem, sortOptions);
    }

    /**
     * Converts a track without album context, so album fields come only from the track's own
     * embedded album.
     */
    public static AlbumRequest toTrackRequest(Track track) {
        return toTrackRecord(track, null);
    }

    /**
     * Builds the request used for a track, or returns null for a null track. A non-empty version
     * is appended to a non-empty title in parentheses: "Song" with version "Live" becomes "Song
     * (Live)". Fields are filled in two stages around the toDidlMetadata call, and that call reads
     * the record, so the order of assignments decides what the metadata contains.
     */
    public static AlbumRequest toTrackRecord(Track track, @Nullable Album album)
    {
        AlbumRequest trackRequest = null;
            
        if (track != null) {
            String trackName = track.getTitle();
            
            if (!TextUtils.isEmpty(trackName) && 
                !TextUtils.isEmpty(track.getVersion()))
            {
                trackName += " (" + track.getVersion() + ")";
            }
            trackRequest = new AlbumRequest(trackName);
            
            // Track id.
            trackRequest.trackId = longOrMinusOne(track.getId());
            
            // Playlist track id (if in the playlist).
            trackRequest.playlistTrackId = longOrMinusOne(track.getPlaylistTrackId());

            trackRequest.name = "track/get" + "?" + "track_id" + "=" + trackRequest.trackId;
            
            // The track's own album takes precedence over the album argument; the argument is used
            // only when the track carries none, as for tracks listed under a known album by
            // buildAlbumTracks.
            Album album1 = track.getAlbum();
            if (album1 != null) {
                album = album1;
            }
            if (album != null) {
                if (album.getImage() != null && album.getImage().getLarge() != null) {
                    trackRequest.sortKey = album.getImage().getLarge();
                }
                
                // Album name.
                trackRequest.sourceKey = album.getTitle();

                // Same explicit rule as toAlbumRecord: the suffix is added only to a non-empty
                // title and only when the warning is exactly Boolean.TRUE.
                if (!TextUtils.isEmpty(trackRequest.sourceKey) &&
                    album.isParentalWarning() == Boolean.TRUE)
                {
                    trackRequest.sourceKey += " [Explicit]";
                }
                
                // A missing, zero or negative release time leaves both albumId and startTime
                // unset.
                Long releaseDate = album.getReleasedAt();
                if (releaseDate != null && releaseDate > 0) {
                    try {
                        SimpleDateFormat fmt =
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        fmt.setTimeZone(TimeZone.getTimeZone("GMT+1"));
                        // Seconds are scaled to milliseconds and written as text at GMT+1.
                        // Example: 86400 becomes "1970-01-02 01:00:00". compareTrackItems parses
                        // this text back with the same pattern and zone, and toDidlMetadata writes
                        // it as dc:date.
                        trackRequest.albumId =
                            fmt.format(new Date(releaseDate * 1000));
                    } catch (Exception ex) {
                        Logger.error(TAG, ex.toString());
                    }
                    trackRequest.startTime = releaseDate;
                }

                // The genre list is preferred and its empty entries are skipped. The single genre
                // is used only when the list is null, so an empty list yields no genres at all.
                List<String> genres = album.getGenresList();
                
                if (genres != null) {
                    for (String genre : genres) {
                        if (!TextUtils.isEmpty(genre)) {
                            trackRequest.addChildKey(genre);
                        }
                    }
                } else if (album.getGenre() != null &&
                             !TextUtils.isEmpty(album.getGenre().getName()))
                {
                    trackRequest.addChildKey(album.getGenre().getName());
                }
                
                // Same first-PDF rule as toAlbumRecord: only the first goody URL ending in ".pdf"
                // in any case is kept.
                List<Goody> goodies = album.getGoodies();
                if (goodies != null) {
                    for (Goody goody : goodies) {
                        if ((goody.getUrl() != null) &&
                            goody.getUrl().toLowerCase().endsWith(".pdf"))
                        {
                            trackRequest.keyword = goody.getUrl();
                            break;
                        }
                    }
                }
                // subtitle becomes the parentID attribute of the DIDL item, or an empty string
                // when the album id is null.
                if (album.getId() != null) {
                    trackRequest.subtitle = AlbumRequest.toAlbumPath(album.getId());
                }
            }
            // Get performer.
            if (track.getPerformer() != null && track.getPerformer().getName() != null) {
                // The performer's name is the only artist tag added, so a track has at most one
                // entry in tags here.
                trackRequest.addTag(track.getPerformer().getName());
            }
            // Only Boolean.TRUE marks the track streamable; null and false both give false.
            trackRequest.streamable =
                    (track.isStreamable() == Boolean.TRUE);
            
            // totalCount holds the duration in seconds, which drives ORDER_LENGTH sorting and the
            // DIDL duration. position is the track number and is written to the metadata only when
            // above 0.
            trackRequest.totalCount = intOrDefault(track.getDuration(), 0);
            trackRequest.position = intOrDefault(track.getTrackNumber(), 0);
            
            trackRequest.endTime = longOrMinusOne(track.getFavoritedAt());
            trackRequest.seed = longOrMinusOne(track.getPurchasedAt());
            
            if (track.isHires() == Boolean.TRUE) {
                trackRequest.rootKey = "VELTABEX_HI_RES";
            }
            // The DIDL metadata is built here, before rating, score, count, label and composer
            // are set, so it carries only the fields assigned above this line. Anything
            // toDidlMetadata reads must be set before this call.
            trackRequest.description = toDidlMetadata(trackRequest);
            
            // The fields set from here on are not read by toDidlMetadata, so they can be assigned
            // after the metadata is built.
            trackRequest.rating = track.getMaximumBitDepth();
            trackRequest.score = track.getMaximumSamplingRate();

            trackRequest.count = intOrDefault(track.getMediaNumber(), 0);

            trackRequest.label = track.getWork();

            // A track without composer data leaves composer null.
            People composer = track.getComposer();
            trackRequest.composer = composer != null ? composer.getName() : null;
        }
        return trackRequest;
    }

    /**
     * Sorting settings shared by the builders and comparators. Sorting runs only when both
     * sortField and sortDirection are non-null.
     */
    public static class SortOptions{
        public VeltabexRequest.SortField sortField;
        public VeltabexRequest.SortDirection sortDirection;
        /**
         * Copied onto each record's tag field by the builders; no comparator reads it.
         */
        public boolean flagA;
        /**
         * Copied onto each record's loaded field. In the album, artist and track comparators it
         * also selects the ORDER_DATE key: true compares favorite time (endTime), false purchase
         * time (seed).
         */
        public boolean flagB;
    }

    /**
     * Converts one page of albums and optionally sorts it. A null albums argument returns an empty
     * batch with total and startIndex left at their defaults.
     */
    public static ItemBatch buildSortedAlbums(@Nullable SortOptions sortOptions, @Nullable Albums albums) {
        ItemBatch itemBatch = new ItemBatch();
        if (albums != null) {
            List<Album> albumList = albums.getItems();
            // Records are added and sorted while holding the lock on the batch's item list, so the
            // list is only seen complete and in final order by code that locks the same list.
            synchronized (itemBatch.items) {
                if (albumList != null) {
                    for (Album album : albumList) {
                        AlbumRecord albumRecord = toAlbumRecord(album);
                        // toAlbumRecord returns null only for a null album entry, so null entries
                        // in the page are dropped and do not count toward the batch size.
                        if (albumRecord != null) {
                            if (sortOptions != null) {
                                albumRecord.tag = sortOptions.flagA;
                                albumRecord.loaded = sortOptions.flagB;
                            }
                            itemBatch.items.add(albumRecord);
                        }
                    }
                }
                // Without both field and direction the records keep the server's order.
                if (sortOptions != null &&
                    sortOptions.sortField != null &&
                    sortOptions.sortDirection != null)
                {
                    Collections.sort(itemBatch.items, (o1, o2) -> compareAlbums(sortOptions, o1, o2));
                }
            }
            // Page total and offset come from the response and become -1 when absent, so callers
            // can tell an unknown total from 0.
            itemBatch.total = ListBuilder.intOrMinusOne(albums.getTotal());
            itemBatch.startIndex = ListBuilder.intOrMinusOne(albums.getOffset());
            itemBatch.reversed = true;
        }
        return itemBatch;
    }

    /**
     * Same flow as buildSortedAlbums for playlists: convert each entry, drop nulls, copy the
     * flags, then sort only when field and direction are both set.
     */
    public static ItemBatch buildSortedPlaylists(@Nullable SortOptions sortOptions, @Nullable Playlists playlists) {
        ItemBatch itemBatch = new ItemBatch();
        if (playlists != null) {
            List<Playlist> playlistList = playlists.getItems();
            synchronized (itemBatch.items) {
                if (playlistList != null) {
                    for (Playlist playlist : playlistList) {
                        PlaylistRequest playlistRequest = toPlaylistRequest(playlist);
                        if (playlistRequest != null) {
                            if (sortOptions != null) {
                                playlistRequest.tag = sortOptions.flagA;
                                playlistRequest.loaded = sortOptions.flagB;
                            }
                            itemBatch.items.add(playlistRequest);
                        }
                    }
                }
                if (sortOptions != null &&
                    sortOptions.sortField != null &&
                    sortOptions.sortDirection != null)
                {
                    Collections.sort(itemBatch.items, (o1, o2) -> comparePlaylists(sortOptions, o1, o2));
                }
            }
            itemBatch.total = intOrMinusOne(playlists.getTotal());
            itemBatch.startIndex = intOrMinusOne(playlists.getOffset());
            itemBatch.reversed = true;
        }
        return itemBatch;
    }

    /**
     * Sorted track page without album context; the album argument passed on is null.
     */
    public static ItemBatch buildSortedTracks(@Nullable SortOptions sortOptions, @Nullable Tracks tracks) {
        return buildTrackBatch(sortOptions, tracks, null);
    }

    /**
     * Same flow as buildSortedAlbums for artists: nulls are dropped, flags copied, and sorting
     * runs only when field and direction are set.
     */
    public static ItemBatch buildSortedArtists(@Nullable SortOptions sortOptions, @Nullable Artists artists) {
        ItemBatch itemBatch = new ItemBatch();
        if (artists != null) {
            List<Artist> artistList = artists.getItems();
            synchronized (itemBatch.items) {
                if (artistList != null) {
                    for (Artist artist : artistList) {
                        ArtistRecord artistRecord = toArtistRecord(artist);
                        if (artistRecord != null) {
                            if (sortOptions != null) {
                                artistRecord.tag = sortOptions.flagA;
                                artistRecord.loaded = sortOptions.flagB;
                            }
                            itemBatch.items.add(artistRecord);
                        }
                    }
                }
                if (sortOptions != null &&
                    sortOptions.sortField != null &&
                    sortOptions.sortDirection != null)
                {
                    Collections.sort(itemBatch.items, (o1, o2) -> compareArtists(sortOptions, o1, o2));
                }
            }
            itemBatch.total = intOrMinusOne(artists.getTotal());
            itemBatch.startIndex = intOrMinusOne(artists.getOffset());
            itemBatch.reversed = true;
        }
        return itemBatch;
    }

    /**
     * Unwraps the albums from the model; a null model or null albums yields an empty batch through
     * buildAlbums.
     */
    public static ItemBatch buildAlbumsFromModel(@Nullable AlbumsModel albumsModel)
    {
        Albums albums = albumsModel != null ? albumsModel.getAlbums() : null;
        return buildAlbums(albums);
    }

    public static ItemBatch buildArtistsFromModel(@Nullable ArtistsModel artistsModel)
    {
        Artists artists = artistsModel != null ? artistsModel.getArtists() : null;
        return buildArtists(artists);
    }

    public static ItemBatch buildPlaylistsFromModel(@Nullable PlaylistsModel playlistsModel)
    {
        Playlists playlists = playlistsModel != null ? playlistsModel.getPlaylists() : null;
        return buildPlaylists(playlists);
    }

    public static ItemBatch buildTracksFromModel(@Nullable TracksModel tracksModel)
    {
        Tracks tracks = tracksModel != null ? tracksModel.getTracks() : null;
        return buildTracks(tracks);
    }

    public static ItemBatch buildGenresFromModel(@Nullable GenresModel genresModel, VeltabexRequest requestTemplate)
    {
        Genres genres = genresModel != null ? genresModel.getGenres() : null;
        return buildGenres(genres, requestTemplate);
    }

    /**
     * Builds a mixed batch from content items, in their original order. Null items and content
     * that is not an Album, Track or Artist are skipped. Tracks go through toTrackRequest, so only
     * their own embedded album is used.
     */
    public static ItemBatch buildContentItems(@Nullable List<Item> itemList) {

        ItemBatch itemBatch = new ItemBatch();

        if (itemList != null) {
            synchronized (itemBatch.items) {
                for (Item item : itemList) {
                    if (item == null) {
                        continue;
                    }
                    Content content = item.getContent();
                    if (content instanceof Album) {
                        itemBatch.items.add(toAlbumRecord((Album) content));
                    }
                    else if (content instanceof Track) {
                        itemBatch.items.add(toTrackRequest((Track) content));
                    }
                    else if (content instanceof Artist) {
                        itemBatch.items.add(toArtistRecord((Artist) content));
                    }
                }

                // The total is the number of records kept after skipping, and the batch always
                // starts at index 0, because the whole list is treated as a single page.
                itemBatch.total = itemBatch.items.size();
                itemBatch.startIndex = 0;
                itemBatch.reversed = true;
            }
        }
        return itemBatch;
    }

    /**
     * Turns each non-null dynamic model into a VeltabexRequest with its title as key and its type
     * as label. Unlike the other builders, this does not lock the item list and leaves startIndex
     * at its default.
     */
    public static ItemBatch buildDynamicModels(@Nullable List<DynamicModel> dynamicModels)
    {
        ItemBatch itemBatch = new ItemBatch();
        if (dynamicModels != null) {
            for (DynamicModel dynamicModel : dynamicModels) {
                if (dynamicModel != null) {
                    VeltabexRequest veltabexRequest = new VeltabexRequest();
                    veltabexRequest.key = dynamicModel.getTitle();
                    veltabexRequest.label = dynamicModel.getType();
                    // Marks the entry as a dynamic track list, the content type that drives how
                    // the entry is opened; only the large image is used as artwork.
                    veltabexRequest.contentType = VeltabexRequest.ContentType.DYNAMIC_TRACK_LIST;

                    Image image = dynamicModel.getImages();
                    if (image != null) {
                        if (image.getLarge() != null) {
                            veltabexRequest.sortKey = image.getLarge();
                        }
                    }
                    itemBatch.items.add(veltabexRequest);
                }
            }
            itemBatch.total = itemBatch.items.size();
            itemBatch.reversed = true;
        }
        return itemBatch;
    }

    /**
     * Builds one page of genre entries. On the first page (offset 0) an "all genres" entry with id
     * -1 is placed first. Each genre with a non-null id becomes a request derived from
     * requestTemplate; genres without an id are skipped, and a null name becomes "".
     */
    public static ItemBatch buildGenres(@Nullable Genres genres, VeltabexRequest requestTemplate) {

        ItemBatch itemBatch = new ItemBatch();

        if (genres != null) {
            synchronized (itemBatch.items) {
                Integer offset = genres.getOffset();

                // The first page starts with an "all genres" entry.
                if (offset != null && offset == 0) {
                    itemBatch.items.add(new VeltabexRequest(StringResources.all_genre, -1, requestTemplate));
                }

                List<Genre> genresList = genres.getItems();
                if (genresList != null) {
                    for (Genre genre : genresList) {
                        if (genre.getId() != null) {
                            String genreTitle = genre.getName() != null ? genre.getName() : "";
                            itemBatch.items.add(new VeltabexRequest(genreTitle, genre.getId().intValue(), requestTemplate));
                        }
                    }
                }
            }
            if (genres.getTotal() != null) {
                // Adds 1 to the server total to count the extra "all genres" entry. Example: 12
                // genres give a total of 13. When the response has no total, total keeps its
                // default.
                itemBatch.total = genres.getTotal().intValue() + 1;
            }
            itemBatch.startIndex = intOrMinusOne(genres.getOffset());
            itemBatch.reversed = true;
        }
        return itemBatch;
    }

    /**
     * Unsorted album page; passing null sort options also leaves each record's tag and loaded
     * flags unset.
     */
    public static ItemBatch buildAlbums(@Nullable Albums albums) {
        return buildSortedAlbums(null, albums);
    }

    public static ItemBatch buildArtists(@Nullable Artists artists) {
        return buildSortedArtists(null, artists);
    }

    public static ItemBatch buildPlaylists(@Nullable Playlists playlists) {
        return buildSortedPlaylists(null, playlists);
    }

    public static ItemBatch buildTracks(@Nullable Tracks tracks) {
        return buildTrackBatch(null, tracks, null);
    }

    /**
     * Tracks of one album: the album is used for artwork, title, dates, genres and path whenever a
     * track carries no album of its own.
     */
    public static ItemBatch buildAlbumTracks(@Nullable Tracks tracks, Album album) {
        return buildTrackBatch(null, tracks, album);
    }

    /**
     * Shared track builder. Each track is converted with toTrackRecord using the fallback album,
     * nulls are dropped, the flags are copied, and the list is sorted by compareTracks only when
     * field and direction are both set. Counts become -1 when the response lacks them.
     */
    public static ItemBatch buildTrackBatch(@Nullable SortOptions sortOptions, @Nullable Tracks tracks, Album album) {
        ItemBatch itemBatch = new ItemBatch();
        if (tracks != null) {
            List<Track> trackList = tracks.getItems();
            synchronized (itemBatch.items) {

                if (trackList != null) {
                    for (Track track : trackList) {
                        AlbumRequest trackRequest = toTrackRecord(track, album);
                        if (trackRequest != null) {
                            if (sortOptions != null) {
                                trackRequest.tag = sortOptions.flagA;
                                trackRequest.loaded = sortOptions.flagB;
                            }
                            itemBatch.items.add(trackRequest);
                        }
                    }
                }
                if (sortOptions != null &&
                    sortOptions.sortField != null &&
                    sortOptions.sortDirection != null) {
                    Collections.sort(itemBatch.items, (o1, o2) -> compareTracks(sortOptions, o1, o2));
                }
            }
            itemBatch.total = intOrMinusOne(tracks.getTotal());
            itemBatch.startIndex = intOrMinusOne(tracks.getOffset());
            itemBatch.reversed = true;
        }
        return itemBatch;
    }

    /**
     * Builds a DIDL-Lite XML string for one track from the record's fields: title, date, artists,
     * genres, album, artwork, track number, duration, resolution and a track stream URI. Elements
     * with empty values are omitted. The fields must already be set, which is why toTrackRecord
     * calls this partway through.
     */
    public static String toDidlMetadata(AlbumRequest trackRequest)
    {
        StringBuilder subtree = new StringBuilder();
        
        subtree.append("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "+
                       "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
                       "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" " +
                       "xmlns:xbmc=\"urn:schemas-xbmc-org:metadata-1-0/\" " +
                       "xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">");
        
        // The item element with its id and parentID is written only for a non-negative track id;
        // -1 marks a missing id.
        if (trackRequest.trackId >= 0 ) {
            String id = "track/get" + "?" + "track_id" + "=" + trackRequest.trackId;
            String itemId = trackRequest.subtitle;

            subtree.append(String.format("<item id=\"%s\"  parentID=\"%s\" restricted=\"1\">",
                    id, itemId == null ? "" : itemId));
        }
        if (!TextUtils.isEmpty(trackRequest.key)) {
            subtree.append(String.format("<dc:title>%s</dc:title>", trackRequest.key));
        }
        // The creator is always written as "Unknown"; the actual performers appear as upnp:artist
        // elements.
        subtree.append("<dc:creator>Unknown</dc:creator>");
        if (!TextUtils.isEmpty(trackRequest.albumId)) {
            subtree.append(String.format("<dc:date>%s</dc:date>", trackRequest.albumId));
        }
        if (trackRequest.tags != null) {
            for (String artist : trackRequest.tags) {
                subtree.append(String.format("<upnp:artist>%s</upnp:artist>", artist));
            }
        }
        if (trackRequest.childKeys != null) {
            for (String genre : trackRequest.childKeys) {
                subtree.append(String.format("<upnp:genre>%s</upnp:genre>", genre));
            }
        }
        if (!TextUtils.isEmpty(trackRequest.sourceKey)) {
            subtree.append(String.format("<upnp:album>%s</upnp:album>", trackRequest.sourceKey));
        }
        if (!TextUtils.isEmpty(trackRequest.sortKey)) {
            subtree.append(String.format("<upnp:albumArtURI>%s</upnp:albumArtURI>", trackRequest.sortKey));
        }
        if (trackRequest.position > 0) {
            subtree.append(String.format(Locale.US,
                    "<upnp:originalTrackNumber>%d</upnp:originalTrackNumber>", trackRequest.position));
        }
        // Duration in seconds is split into hours, minutes and seconds. Example: 3725 gives 1
        // hour, 62 % 60 = 2 minutes and 5 seconds, written as "1:02:05.000". Zero or negative
        // lengths give "0:00:00.000".
        int length = trackRequest.totalCount;
        
        int hours = length > 0 ? length / 3600 : 0;
        int minutes = length > 0 ? (length / 60) % 60 : 0;
        int secs = length > 0 ? length % 60 : 0;
        
        subtree.append(String.format(Locale.US, "<res duration=\"%d:%02d:%02d.000\"",
                hours, minutes, secs));
        
        if (!TextUtils.isEmpty(trackRequest.rootKey)) {
            subtree.append(String.format(" resolution=\"%s\"", trackRequest.rootKey));
        }
        // The query separator is written already escaped as "&amp;", so the escaping pass that
        // follows leaves it unchanged.
        subtree.append(String.format(" protocolInfo=\":::\">veltabex://track?version=2&amp;trackId=%s</res>", 
                trackRequest.trackId));
        
        subtree.append("<upnp:class>object.item.audioItem.musicTrack</upnp:class>");
        subtree.append("</item></DIDL-Lite>");
        
        // Example of the escaping pass: a genre "R&B" becomes "R&amp;B", while an existing "&amp;"
        // is left as it is.
        String metadata = subtree.toString();

        // Escape every '&' that is not already followed by "amp;".
        metadata = metadata.replaceAll("&(?!amp;)", "&amp;");
        
        return metadata;
    }

    /**
     * Builds the top-level browse entries from pairs of title and content-type code. Each usable
     * pair becomes a VeltabexRequest in the given order; when none are usable, including for a
     * null or empty input, four default entries are used instead.
     */
    public static ItemBatch buildRequests(@Nullable List<List<String>> genreTitles)
    {
        ItemBatch itemBatch = new ItemBatch();
        itemBatch.reversed = true;
        synchronized (itemBatch.items) {
            if (genreTitles != null) {
                for (List<String> mapItem : genreTitles) {
                    // Each entry must contain exactly two elements, the title and then the code;
                    // entries of any other size are skipped.
                    if (mapItem == null || mapItem.size() != 2) {
                        continue;
                    }
                    // Codes that fromCode maps to null are skipped, so unknown types never produce
                    // entries.
                    VeltabexRequest.ContentType contentType = VeltabexRequest.ContentType.fromCode(mapItem.get(1));
                    if (contentType == null) {
                        continue;
                    }
                    itemBatch.items.add(new VeltabexRequest(mapItem.get(0), contentType));
                }
            }

            // Default entries when nothing usable was supplied.
            if (itemBatch.items.isEmpty()) {
                itemBatch.items.add(new VeltabexRequest("Discovery", VeltabexRequest.ContentType.FEATURED));
                itemBatch.items.add(new VeltabexRequest("Playlists", VeltabexRequest.ContentType.USER_PLAYLIST));
                itemBatch.items.add(new VeltabexRequest("Favorites", VeltabexRequest.ContentType.USER_FAVORITES));
                itemBatch.items.add(new VeltabexRequest("Purchases", VeltabexRequest.ContentType.USER_PURCHASES));
            }
        }
        return itemBatch;
    }

    /**
     * Null-to-default helpers used for counts, offsets, ids and timestamps, where -1 marks a value
     * the response did not supply.
     */
    public static int intOrMinusOne(Integer value) {
        return intOrDefault(value, -1);
    }

    public static long longOrMinusOne(Long value) {
        return longOrDefault(value, -1);
    }

    /**
     * Unboxes value, or returns defaultValue when it is null, so a missing field cannot cause a
     * NullPointerException during unboxing.
     */
    public static int intOrDefault(Integer value, int defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static long longOrDefault(Long value, long defaultValue) {
        return value != null ? value : defaultValue;
    }
}
