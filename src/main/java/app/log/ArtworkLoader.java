/*
 * Puts artwork into image views through Glide, choosing placeholder and error images and cache
 * signatures. Address-based calls pass the address through resolve, which prefixes a relative
 * address with the server's base address from a map. They then go through load, which shows only
 * the blank resource for an empty address and requests a square size when a width is given. Track
 * calls go through track, which picks a themed icon for passive inputs and otherwise resolves the
 * input's label. The app settings from ConfigManager choose between the shadowed and plain blank
 * images.
 */
package app.log;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.util.Map;

import app.history.AppSettings;
import app.library.model.AudioInput;
import app.settings.ConfigManager;

/**
 * Puts artwork into image views through Glide; the view holders clear the returned targets.
 */
public final class ArtworkLoader {

    /**
     * Cached per picture version; the callback runs once a new version is shown.
     */
    public static ViewTarget<ImageView, Drawable> loadWithCallback(Context context, ImageView view, String address,
            int blankRes, String version, String loadedVersion, Runnable onNewVersion) {
        RequestBuilder<Drawable> request = Glide.with(context).load(address)
                .placeholder(blankRes).error(blankRes)
                .signature(new ObjectKey(String.valueOf(version)));
        // The listener is attached only when a callback exists and the versions differ; with
        // version "3" and loadedVersion "3" nothing is reported.
        if (onNewVersion != null && !TextUtils.equals(version, loadedVersion)) {
            request = request.listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model,
                        @NonNull Target<Drawable> target, boolean isFirstResource) {
                    // Returning false lets Glide go on and show blankRes as the error image.
                    return false;
                }

                @Override
                public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model,
                        Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                    // This runs for any delivered resource, including one served from Glide's
                    // cache.
                    onNewVersion.run();
                    // Returning false leaves it to Glide to set the drawable on the view.
                    return false;
                }
            });
        }
        return request.into(view);
    }

    public static ViewTarget<ImageView, Drawable> displayArtwork(Context context, ImageView view, String serverUuid,
            String artworkUrl, int blankRes, int blankShadowRes) {
        // A width of 0 means no size override in load.
        return displayArtworkResized(context, view, serverUuid, artworkUrl, blankRes, blankShadowRes, 0);
    }

    public static ViewTarget<ImageView, Drawable> displayArtworkResized(Context context, ImageView view,
            String serverUuid, String artworkUrl, int blankRes, int blankShadowRes, int width) {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        String url = resolve(artworkUrl, serverUuid, settings.connectedServerIPMap);
        RequestBuilder<Drawable> request = load(context, url, blank(settings, blankRes, blankShadowRes), width);
        // Keying the cache on the server uuid keeps identical paths on different servers apart; a
        // null uuid keeps Glide's default key.
        if (serverUuid != null) {
            request = request.signature(new ObjectKey(serverUuid));
        }
        return request.into(view);
    }

    public static ViewTarget<ImageView, Drawable> loadUrlImage(Context context, ImageView view, String url,
            int blankRes, int blankShadowRes) {
        return loadUrlImageResized(context, view, url, blankRes, blankShadowRes, 0);
    }

    public static ViewTarget<ImageView, Drawable> loadUrlImageResized(Context context, ImageView view, String url,
            int blankRes, int blankShadowRes, int width) {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        return load(context, url, blank(settings, blankRes, blankShadowRes), width).into(view);
    }

    /**
     * A passive input shows its themed icon; otherwise the label is the artwork address.
     */
    public static ViewTarget<ImageView, Drawable> displayTrack(Context context, ImageView view, AudioInput input,
            int blankRes) {
        return track(context, input, blankRes).into(view);
    }

    public static ViewTarget<ImageView, Drawable> displayTrackWithShadow(Context context, ImageView view,
            AudioInput input, int blankRes, boolean animate) {
        RequestBuilder<Drawable> request = track(context, input, blankRes);
        // dontAnimate shows the image without Glide's transition.
        return (animate ? request : request.dontAnimate()).into(view);
    }

    public static ViewTarget<ImageView, Drawable> displayInternal(Context context, ImageView view, String albumName,
            AudioInput input, int blankRes, boolean animate) {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        // A file is looked up only when both the album name and the disk folder are non-empty,
        // inside the album art folder of the current server.
        File file = TextUtils.isEmpty(albumName) || TextUtils.isEmpty(settings.getDiskDir()) ? null
                : new File(settings.getAlbumArtFolder(settings.getServerUUID()), albumName);
        // Only an existing regular file is loaded; otherwise the input's own artwork is used.
        RequestBuilder<Drawable> request = file != null && file.isFile()
                ? Glide.with(context).load(file).placeholder(blankRes).error(blankRes)
                : track(context, input, blankRes);
        return (animate ? request : request.dontAnimate()).into(view);
    }

    private static RequestBuilder<Drawable> track(Context context, AudioInput input, int blankRes) {
        // With no input there is nothing to resolve, so the blank resource is loaded directly.
        if (input == null) {
            return Glide.with(context).load(blankRes);
        }
        if (input.isPassive()) {
            // A result of 0 means no icon was resolved, and the blank resource is shown instead.
            int iconRes = UiUtils.resolveResourceId(context, input.getCode());
            return Glide.with(context).load(iconRes != 0 ? iconRes : blankRes);
        }
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        // The input's extras act as the uuid-to-address map for resolving its label.
        String url = resolve(input.getLabel(), settings.getServerUUID(), input.getExtras());
        // The input id serves as the width; null or 0 leaves the size unchanged.
        Integer width = input.getInputId();
        RequestBuilder<Drawable> request = load(context, url, blankRes, width != null ? width : 0);
        if (input.getSourceId() != null) {
            // Artwork of a stream changes under one address; it is cached per play of the source.
            request = request.signature(new ObjectKey(input.startTime + input.getSourceId()));
        }
        return request;
    }

    private static RequestBuilder<Drawable> load(Context context, String url, int blankRes, int width) {
        // An empty address loads the blank resource itself, so no placeholder or error image is
        // needed.
        RequestBuilder<Drawable> request = TextUtils.isEmpty(url)
                ? Glide.with(context).load(blankRes)
                : Glide.with(context).load(url).placeholder(blankRes).error(blankRes);
        // A positive width asks for a square size; width 300 gives override(300, 300).
        return width > 0 ? request.override(width, width) : request;
    }

    private static int blank(AppSettings settings, int blankRes, int blankShadowRes) {
        return settings.showArtworkShadow() ? blankShadowRes : blankRes;
    }

    // An address without a scheme is relative to the server's address in the map.
    private static String resolve(String url, String serverUuid, Map<String, String> serverUrls) {
        if (TextUtils.isEmpty(url) || Uri.parse(url).getScheme() != null || serverUrls == null) {
            return url;
        }
        String base;
        // The lookup holds the map's lock, so writers that also lock this map are kept out during
        // the read.
        synchronized (serverUrls) {
            base = serverUrls.get(serverUuid);
        }
        // A server with no known base address leaves the relative address as it is.
        if (TextUtils.isEmpty(base)) {
            return url;
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return url.startsWith("/") ? base + url : base + "/" + url;
    }
}
