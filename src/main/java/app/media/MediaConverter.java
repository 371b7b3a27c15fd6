/*
 * Maps Platinum objects onto the app's models field by field, without validating any values.
 * toDataObject picks the MediaItem subtype from the scheme of the item URI. It then copies the
 * MediaObject fields, mostly into fields with other names, such as the title into key and the
 * album artist into genres. toRadioData and toDeviceInfo copy a radio channel and a device into
 * FirmwareInfo and DeviceInfo. Each of these methods returns null for a null input and keeps no
 * state.
 */
package app.media;

import android.net.Uri;

import app.library.model.Album2;
import app.library.model.AlbumRequest;
import app.library.model.MediaItem;
import app.log.Logger;
import app.remote.DeviceInfo;
import app.remote.FirmwareInfo;

import com.plutinosoft.platinum.DeviceData;
import com.plutinosoft.platinum.MediaObject;
import com.plutinosoft.platinum.RadioChannel;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Converts Platinum UPnP objects (media objects, radio channels, devices) into the app's data objects.
 */
public class MediaConverter {

    public static final String LOG_TAG = "a1.a";

    /**
     * Returns null only for a null input. A "veltabex" item URI yields an AlbumRequest and a "tidal"
     * one an Album2, each carrying the trackId query value as an int. Any other scheme, or no URI,
     * yields a plain MediaItem.
     */
    public static MediaItem toDataObject(MediaObject poj) {
        if (poj == null) {
            return null;
        }

        MediaItem mdo = null;
        String uri = poj.getItemURI();

        if (uri != null) {
            // Uri.parse does not reject malformed strings, so an unusual URI just yields a scheme
            // that matches neither branch.
            Uri u = Uri.parse(uri);
            if ("veltabex".equals(u.getScheme())) {
                AlbumRequest ar = new AlbumRequest(poj.getTitle());
                mdo = ar;
                ar.streamable = true;
                // A missing trackId gives null, and Integer.parseInt(null) throws, so the item
                // falls back to a plain MediaItem.
                String track = u.getQueryParameter("trackId");
                try {
                    ar.trackId = Integer.parseInt(track);
                } catch (Exception e) {
                    Logger.error(LOG_TAG, e.toString());
                    mdo = null;
                }
            } else if ("tidal".equals(u.getScheme())) {
                Album2 ar = new Album2(poj.getTitle());
                mdo = ar;
                ar.streamable = true;
                String track = u.getQueryParameter("trackId");
                try {
                    // For this type the trackId value is stored in albumId.
                    ar.albumId = Integer.parseInt(track);
                } catch (Exception e) {
                    Logger.error(LOG_TAG, e.toString());
                    mdo = null;
                }
            }
        }

        // Without a parsable track id the item falls back to a plain MediaItem.
        if (mdo == null) {
            mdo = new MediaItem();
        }
        // From here on the fields are set on whichever type was chosen: the object id goes to
        // name, the parent id to subtitle, the title to key, the album to sourceKey and the album
        // art to sortKey.
        mdo.name = poj.getObjectId();
        mdo.subtitle = poj.getParentId();
        mdo.key = poj.getTitle();
        mdo.sourceKey = poj.getAlbum();
        mdo.sortKey = poj.getAlbumArt();

        // tags, childKeys and genres are always new lists, left empty when the source array is
        // null.
        mdo.tags = new ArrayList<>();
        mdo.childKeys = new ArrayList<>();
        if (poj.getArtist() != null) {
            mdo.tags.addAll(Arrays.asList(poj.getArtist()));
        }

        mdo.genres = new ArrayList<>();
        if (poj.getAlbumArtist() != null) {
            mdo.genres.addAll(Arrays.asList(poj.getAlbumArtist()));
        }
        mdo.coverUrl = poj.getRadioNPAlbumArt();

        if (poj.getGenre() != null) {
            mdo.childKeys.addAll(Arrays.asList(poj.getGenre()));
        }
        // The item URI is copied into both parentKey and imageUrl.
        mdo.parentKey = poj.getItemURI();
        mdo.rootKey = poj.getResolution();
        mdo.position = poj.getTrack();
        mdo.totalCount = poj.getDuration();
        mdo.description = poj.getDIDL();
        mdo.imageUrl = poj.getItemURI();
        mdo.link = poj.getDate();
        mdo.extra = poj.getObjectType();
        return mdo;
    }

    public static FirmwareInfo toRadioData(RadioChannel poj) {
        if (poj != null) {
            FirmwareInfo rdo = new FirmwareInfo();
            // The channel's Id, MetaData and Uri are stored in versionCode, checksum and url.
            rdo.versionCode = poj.Id;
            rdo.checksum = poj.MetaData;
            rdo.url = poj.Uri;
            return rdo;
        }
        return null;
    }

    public static DeviceInfo toDeviceInfo(DeviceData poj) {
        if (poj != null) {
            DeviceInfo ddo = new DeviceInfo();
            ddo.uuid = poj.getUUID();
            ddo.model = poj.getModelName();
            // Names differ: the friendly name goes to version, the icon URL to ipAddress and the
            // device URL to serialNumber.
            ddo.version = poj.getFriendlyName();
            ddo.manufacturer = poj.getManufacturerName();
            ddo.ipAddress = poj.getIconUrl();
            ddo.serialNumber = poj.getDeviceURL();
            return ddo;
        }
        return null;
    }

}
