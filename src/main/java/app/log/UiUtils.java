/*
 * Gathers static UI helpers: visibility toggles over groups of views, text formatting for bit
 * depth, bitrate, sample rate and duration, theme attribute lookups, sort-order icons and labels,
 * and titles for media items. The bit-depth and sample-rate formatters and the index-bar lookup
 * read ConfigManager.getInstance().getAppSettings() on every call, so a settings change shows on
 * the next call. enableFastScroll joins the index-bar logic to a fast-scroll list by installing a
 * provider that calls getIndexBarLetter per position. The class keeps no state beyond its log tag.
 */
package app.log;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import app.data.AutoMode;
import ui.holder.ContentHolder;
import ui.holder.EditTextHolder;
import ui.holder.HeaderHolder;
import ui.holder.PaddingHolder;
import ui.holder.RadioGroupViewHolder;
import ui.holder.SectionViewHolder;
import ui.holder.SliderHolder;
import ui.holder.SliderHolder2;
import ui.holder.SwitchHolder;
import ui.holder.TextIconHolder;
import ui.holder.TextPairHolder;
import app.library.model.AlbumDraft;
import app.library.model.AlbumFilterRequest;
import app.library.model.AudioInput;
import app.library.model.BrowsableItem;
import app.library.model.ContainerItem;
import app.library.model.ContentRequest;
import app.library.model.ItemBatch;
import app.library.model.ItemParams;
import app.library.model.MediaItem;
import app.library.model.PagedQueryParams;
import app.library.model.VeltabexRequest;
import app.library.model.RemoteItem;
import app.library.model.StreamProvider;
import app.history.AppSettings;
import app.remote.AudioProperties;
import app.resources.AttributeIds;
import app.resources.StringResources;
import app.settings3.Action;
import app.settings3.ChoicePreference;
import app.settings3.ChoiceQueue;
import app.settings3.Counter;
import app.settings3.Indicator;
import app.settings3.MenuItem;
import app.settings3.Message;
import app.settings3.Option;
import app.settings3.ProgressConfig;
import app.settings3.Setting;
import app.settings3.Tile;
import app.settings3.TopProgressConfig;
import app.settings.ConfigManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class UiUtils {
    /**
     * Log tag passed to Logger by the error and debug calls below, and returned by getTag.
     */
    public static final String TAG = "c1.h";

    public static void tintTextViews(@NonNull Context context, List<? extends View> views, @AttrRes int attr) {
        ColorStateList colors;
        // The color list is resolved once and shared by all TextViews. A null view list skips the
        // lookup entirely, and entries that are not TextViews are left alone.
        if (views != null && (colors = resolveColorStateList(context, attr)) != null) {
            for (View view : views) {
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(colors);
                }
            }
        }
    }

    // Makes the given views visible and sets the remaining views of the list to GONE.
    public static void showOnlyGone(List<View> all, List<View> shown) {
        // The shown views become VISIBLE first. Every other entry of the full list is then set to
        // GONE, with entries matched to shown by equals.
        if (shown != null) {
            for (View view : shown) {
                view.setVisibility(View.VISIBLE);
            }
            if (all != null) {
                // Works on a copy so that removeAll leaves the caller's list unchanged.
                ArrayList others = new ArrayList(all);
                others.removeAll(shown);
                Iterator it = others.iterator();
                while (it.hasNext()) {
                    View view = (View) it.next();
                    view.setVisibility(View.GONE);
                }
                return;
            }
            return;
        }
        // With no shown list, every view in the full list is hidden.
        if (all != null) {
            for (View view : all) {
                view.setVisibility(View.GONE);
            }
        }
    }

    // Makes the given views invisible and the remaining views of the list visible.
    public static void hideOnly(List<View> all, List<View> hidden) {
        // With views A, B and C and hidden holding only B, B becomes INVISIBLE and A and C become
        // VISIBLE. A null hidden list makes every view visible.
        if (hidden != null) {
            for (View view : hidden) {
                view.setVisibility(View.INVISIBLE);
            }
            if (all != null) {
                ArrayList others = new ArrayList(all);
                others.removeAll(hidden);
                Iterator it = others.iterator();
                while (it.hasNext()) {
                    View view = (View) it.next();
                    view.setVisibility(View.VISIBLE);
                }
                return;
            }
            return;
        }
        if (all != null) {
            for (View view : all) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    // Makes the given views visible and sets the remaining views of the list to INVISIBLE.
    public static void showOnlyInvisible(List<View> all, List<View> shown) {
        if (shown != null) {
            for (View view : shown) {
                view.setVisibility(View.VISIBLE);
            }
            // The remaining views keep their space by going INVISIBLE rather than GONE. When the
            // full list is null, only the shown views change.
            if (all != null) {
                ArrayList others = new ArrayList(all);
                others.removeAll(shown);
                Iterator it = others.iterator();
                while (it.hasNext()) {
                    View view = (View) it.next();
                    view.setVisibility(View.INVISIBLE);
                }
                return;
            }
            return;
        }
        if (all != null) {
            for (View view : all) {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    public static String getTag() {
        return TAG;
    }

    @NonNull
    public static String formatBitDepth(long bitDepth) {
        // Zero means no value and gives an empty string. Otherwise the app setting picks "24 bit"
        // or "24bit" for 24.
        if (bitDepth == 0) {
            return "";
        }
        return ConfigManager.getInstance().getAppSettings().displayBitDepthWithSpace() ? String.format(Locale.US, "%d bit", new Object[]{Long.valueOf(bitDepth)}) : String.format(Locale.US, "%dbit", new Object[]{Long.valueOf(bitDepth)});
    }

    @NonNull
    public static String formatBitrate(long bitrate) {
        // Zero and negative rates give an empty string.
        if (bitrate <= 0) {
            return "";
        }
        double value = (double) bitrate;
        int unitIndex = 0;
        // Divides by 1000 at most twice, so unitIndex picks bps, kbps or Mbps. The test is strict,
        // so exactly 1000 stays "1000 bps".
        while (value > 1000.0d && unitIndex < 2) {
            value /= 1000.0d;
            unitIndex++;
        }
        // Four significant digits. For example, 320000 becomes 320.0, formatted as "320.0" and
        // then trimmed to "320 kbps". 1411200 becomes 1.4112, formatted as "1.411 Mbps".
        String result = String.format(Locale.US, "%.4g", new Object[]{Double.valueOf(value)});
        // Only all-zero fractions are trimmed. 2000000 gives "2.000", trimmed to "2", and 10000
        // gives "10.00", trimmed to "10". 1500000 keeps "1.500 Mbps" because its fraction is not
        // all zeros.
        if (result.endsWith(".000")) {
            result = result.substring(0, result.length() - 4);
        } else if (result.endsWith(".00")) {
            result = result.substring(0, result.length() - 3);
        } else if (result.endsWith(".0")) {
            result = result.substring(0, result.length() - 2);
        }
        if (unitIndex != 0) {
            if (unitIndex != 1) {
                if (unitIndex == 2) {
                    result = result + " Mbps";
                }
            } else {
                result = result + " kbps";
            }
        } else {
            result = result + " bps";
        }
        return result;
    }

    @NonNull
    public static String formatSampleRate(long sampleRate) {
        // Uses four digits and the app setting that controls a space before the unit.
        return formatFrequency(sampleRate, 4, ConfigManager.getInstance().getAppSettings().displaySampleRateWithSpace());
    }

    @NonNull
    public static String formatFrequency(long frequency, int digits, boolean withSpace) {
        String empty = "";
        if (frequency <= 0) {
            return "";
        }
        double value = (double) frequency;
        int unitIndex = 0;
        // Divides by 1000 at most twice, so Hz, kHz and MHz are the only units.
        while (value > 1000.0d && unitIndex < 2) {
            value /= 1000.0d;
            unitIndex++;
        }
        String result;
        long wholeValue = (long) value;
        // Whole values print without a fraction, so 48000 becomes 48.0 and then "48kHz", or "48
        // kHz" with the space setting.
        if (value == ((double) wholeValue)) {
            result = String.format(Locale.US, "%d%s", new Object[]{Long.valueOf(wholeValue), withSpace ? " " : empty});
        } else {
            // Truncates the decimal text to digits + 1 characters
            String format = String.format(Locale.US, "%%.%ds", new Object[]{Integer.valueOf(digits + 1)});
            // The %s precision cuts the text of the number and does not round. 44100 gives 44.1,
            // shown as "44.1kHz". 2822400 gives 2.8224, which with digits 4 becomes "2.822MHz",
            // and 2.8228 would also become "2.822".
            String truncated = String.format(format, new Object[]{Double.valueOf(value)});
            // When the cut lands just after the decimal point, the dot is dropped. With digits 3,
            // 123.4 is cut to "123." and ends as "123".
            if (truncated.endsWith(".")) {
                truncated = truncated.substring(0, truncated.length() - 1);
            }
            StringBuilder sb = new StringBuilder();
            sb.append(truncated);
            sb.append(withSpace ? " " : empty);
            result = sb.toString();
        }
        if (unitIndex != 0) {
            if (unitIndex != 1) {
                if (unitIndex == 2) {
                    result = result + "MHz";
                }
            } else {
                result = result + "kHz";
            }
        } else {
            result = result + "Hz";
        }
        return result;
    }

    @NonNull
    public static String formatDuration(long seconds) {
        // Input is in seconds. Values from 60000 up are clamped to 59999, which shows as "999:59".
        // Negative values give "---", and 125 gives "2:05".
        if (seconds >= 60000) {
            seconds = 59999;
        }
        if (seconds < 0) {
            return "---";
        }
        return String.format(Locale.US, "%d:%02d", new Object[]{Long.valueOf(seconds / 60), Long.valueOf(seconds % 60)});
    }

    /**
     * The checks run in order: container key and value, then the remote service URL, then the
     * cover URL, then the album art. An item with none of these gives null.
     */
    public static AudioInput toItemKey(MediaItem mediaItem) {
        // mediaItem must be non-null, because the later branches read its fields directly.
        if (mediaItem instanceof ContainerItem) {
            return new AudioInput(mediaItem.key, mediaItem.value);
        }
        if (mediaItem instanceof RemoteItem) {
            RemoteItem remoteItem = (RemoteItem) mediaItem;
            return AudioInput.fromName(remoteItem.serviceUrl, remoteItem.connected);
        } else if (!TextUtils.isEmpty(mediaItem.coverUrl)) {
            return new AudioInput(mediaItem.coverUrl);
        } else {
            if (!TextUtils.isEmpty(mediaItem.sortKey)) {
                AudioInput audioInput = new AudioInput(mediaItem.sortKey);
                // The connected-server IP map is attached only when the parent and root keys
                // resolve to StreamProvider.None.
                if (StreamProvider.fromUri(mediaItem.parentKey, mediaItem.rootKey) == StreamProvider.None) {
                    AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
                    // The map object itself is the lock, so code that changes the map under the
                    // same monitor cannot run during setExtras.
                    synchronized (appSettings.connectedServerIPMap) {
                        audioInput.setExtras(appSettings.connectedServerIPMap);
                    }
                }
                return audioInput;
            }
        }
        return null;
    }

    @NonNull
    public static String describePhase(Context context, AudioProperties audioProperties) {
        int resId;
        // A missing context or missing properties give an empty string.
        if (context == null || audioProperties == null) {
            return "";
        }
        boolean invertPhase = audioProperties.invertPhase;
        // An inverted phase is checked first. It pairs with de-emphasis, then DoP, then DSD, in
        // that order, so DoP wins over DSD when both are set.
        if (invertPhase && audioProperties.deEmphasis) {
            resId = StringResources.de_emp_and_inv_ph;
        } else if (invertPhase) {
            if (audioProperties.dop) {
                resId = StringResources.dop__and__inv_ph;
            } else if (!audioProperties.dsd) {
                return context.getString(StringResources.invert_phase);
            } else {
                resId = StringResources.dsd__and__inv_ph;
            }
        } else if (audioProperties.deEmphasis) {
            resId = StringResources.de_emphasis;
        } else if (!audioProperties.dsdInput) {
            // For non-DSD input, PCM input shows the DoP label when dop is set and the PCM-to-DSD
            // label when dsd is set. Anything else gives an empty string.
            return audioProperties.pcmInput ? audioProperties.dop ? context.getString(StringResources.dsd_dop) : audioProperties.dsd ? context.getString(StringResources.pcm_to_dsd) : "" : "";
        } else {
            // For DSD input, only DoP produces a label.
            if (audioProperties.dop) {
                return context.getString(StringResources.dsd_dop);
            }
            return "";
        }
        return context.getString(resId);
    }

    public static boolean resolveBooleanAttr(@NonNull Context context, @AttrRes int attr) {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, references are followed to their final value. A fresh TypedValue
        // has data 0, so an attribute the theme lacks reads as false.
        context.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data != 0;
    }

    @ColorInt
    public static int resolveColorAttr(@NonNull Context context, @AttrRes int attr) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attr, typedValue, true);
        // For a color attribute this is the ARGB value. An attribute the theme lacks leaves 0.
        return typedValue.data;
    }

    public static ColorStateList resolveColorStateList(@NonNull Context context, @AttrRes int attr) {
        // Works only when the attribute points to a color resource, because the lookup goes
        // through the resource id rather than the inline data.
        return ContextCompat.getColorStateList(context, resolveResourceId(context, attr));
    }

    public static String joinArtistNames(MediaItem mediaItem) {
        String joined;
        String empty = "";
        if (mediaItem == null) {
            return empty;
        }
        // Tags are preferred. For example, ["A", "B"] gives "A, B". Genres are used only when the
        // tags are null or empty, and the result is an empty string when neither list exists.
        ArrayList<String> tags = mediaItem.tags;
        if (tags != null) {
            joined = TextUtils.join(", ", tags);
        } else {
            joined = empty;
        }
        if (joined.length() != 0) {
            return joined;
        }
        ArrayList<String> genres = mediaItem.genres;
        return genres != null ? TextUtils.join(", ", genres) : joined;
    }

    public static LinkedHashMap<Class<?>, MovableItemAdapter.ViewHolderFactory<?>> createAdapterMap(Context context) {
        // Maps each item class to the factory that builds its view holder, kept in insertion
        // order. ChoicePreference and ChoiceQueue each get their own radio-group factory instance.
        LinkedHashMap<Class<?>, MovableItemAdapter.ViewHolderFactory<?>> linkedHashMap = new LinkedHashMap<>();
        linkedHashMap.put(Counter.class, new HeaderHolder.HeaderHolderFactory(context));
        linkedHashMap.put(MenuItem.class, new ContentHolder.Factory(context));
        linkedHashMap.put(Setting.class, new SectionViewHolder.SectionFactory(context));
        linkedHashMap.put(ChoicePreference.class, new RadioGroupViewHolder.RadioGroupFactory(context));
        linkedHashMap.put(ChoiceQueue.class, new RadioGroupViewHolder.RadioGroupFactory(context));
        linkedHashMap.put(Message.class, new TextPairHolder.TextPairHolderFactory(context));
        linkedHashMap.put(Option.class, new SwitchHolder.Factory(context));
        linkedHashMap.put(Tile.class, new EditTextHolder.EditTextHolderFactory(context));
        linkedHashMap.put(Indicator.class, new PaddingHolder.PaddingHolderFactory(context));
        linkedHashMap.put(TopProgressConfig.class, new SliderHolder2.SliderHolderFactory(context));
        linkedHashMap.put(ProgressConfig.class, new SliderHolder.Factory(context));
        linkedHashMap.put(Action.class, new TextIconHolder.TextIconHolderFactory(context));
        // LinkedHashMap accepts a null key, so this entry stores a ContentHolder factory under
        // null.
        linkedHashMap.put(null, new ContentHolder.Factory(context));
        return linkedHashMap;
    }

    public static int albumTabIcon(@NonNull Context context, VeltabexRequest.SortField sortField, VeltabexRequest.ContentType contentType) {
        int attr;
        // Guards the switch, because switching on a null enum throws a NullPointerException.
        if (sortField != null) {
            switch (sortField) {
                // Returns a drawable resource id read from the theme. ORDER_RELEVANT shares the
                // artist icon, and ORDER_RELEASE_DATE and ORDER_LENGTH share the year icon.
                case ORDER_DATE:
                    return resolveResourceId(context, AttributeIds.tab_icon_latest_added);
                case ORDER_RELEVANT:
                case ORDER_ARTIST:
                    return resolveResourceId(context, AttributeIds.tab_icon_artist);
                case ORDER_ALBUM:
                    return resolveResourceId(context, AttributeIds.tab_icon_album);
                case ORDER_RELEASE_DATE:
                case ORDER_LENGTH:
                    return resolveResourceId(context, AttributeIds.tab_icon_year);
                default:
                    break;
            }
        }
        // Used when no sort field is given or it has no case above. ALBUM and ARTIST get their own
        // icons, and any other content type, null included, gets the song icon.
        attr = contentType == VeltabexRequest.ContentType.ALBUM ? AttributeIds.tab_icon_album : contentType == VeltabexRequest.ContentType.ARTIST ? AttributeIds.tab_icon_artist : AttributeIds.tab_icon_song;
        return resolveResourceId(context, attr);
    }

    public static int contentTabIcon(@NonNull Context context, ContentRequest.SortField sortField, ContentRequest.ListType listType) {
        int attr;
        if (sortField != null) {
            switch (sortField) {
                case ORDER_DATE:
                    return resolveResourceId(context, AttributeIds.tab_icon_latest_added);
                case ORDER_ARTIST:
                    return resolveResourceId(context, AttributeIds.tab_icon_artist);
                case ORDER_ALBUM:
                    return resolveResourceId(context, AttributeIds.tab_icon_album);
                case ORDER_RELEASE_DATE:
                case ORDER_LENGTH:
                    return resolveResourceId(context, AttributeIds.tab_icon_year);
                // ORDER_NULL has an icon attribute of its own in this variant.
                case ORDER_NULL:
                    return resolveResourceId(context, AttributeIds.tab_icon_tidal);
                default:
                    break;
            }
        }
        // Same fallback as albumTabIcon, keyed on the list type instead of the content type.
        attr = listType == ContentRequest.ListType.ALBUM ? AttributeIds.tab_icon_album : listType == ContentRequest.ListType.ARTIST ? AttributeIds.tab_icon_artist : AttributeIds.tab_icon_song;
        return resolveResourceId(context, attr);
    }

    public static String orderLabel(@NonNull Context context, VeltabexRequest.SortField sortField, VeltabexRequest.ContentType contentType) {
        int resId;
        if (sortField != null) {
            switch (sortField) {
                case ORDER_DATE:
                    return context.getString(StringResources.order_date_added);
                case ORDER_RELEVANT:
                    return context.getString(StringResources.order_popular);
                case ORDER_ARTIST:
                    return context.getString(StringResources.order_artist);
                case ORDER_ALBUM:
                    return context.getString(StringResources.order_album);
                case ORDER_RELEASE_DATE:
                    return context.getString(StringResources.order_release_date);
                case ORDER_LENGTH:
                    return context.getString(StringResources.order_track_length);
                default:
                    break;
            }
        }
        // Without a matched sort field, artist lists are labelled by name and every other type by
        // title.
        if (contentType == VeltabexRequest.ContentType.ARTIST) {
            resId = StringResources.order_name;
        } else {
            resId = StringResources.order_title;
        }
        return context.getString(resId);
    }

    public static String searchOrderLabel(@NonNull Context context, ContentRequest.SortField sortField, ContentRequest.ListType listType) {
        int resId;
        if (sortField != null) {
            switch (sortField) {
                case ORDER_DATE:
                    return context.getString(StringResources.order_date_added);
                case ORDER_ARTIST:
                    return context.getString(StringResources.order_artist);
                case ORDER_ALBUM:
                    return context.getString(StringResources.order_album);
                case ORDER_RELEASE_DATE:
                    return context.getString(StringResources.order_release_date);
                case ORDER_LENGTH:
                    return context.getString(StringResources.order_track_length);
                // ORDER_NULL maps to the default title string here, with no matching case in
                // orderLabel.
                case ORDER_NULL:
                    return context.getString(StringResources.default_title);
                default:
                    break;
            }
        }
        if (listType == ContentRequest.ListType.ARTIST) {
            resId = StringResources.order_name;
        } else {
            resId = StringResources.order_title;
        }
        return context.getString(resId);
    }

    public static int resolveResourceId(@NonNull Context context, @AttrRes int attr) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attr, typedValue, true);
        // The result is 0 when the theme lacks the attribute or when it resolves to an inline
        // value instead of a resource.
        return typedValue.resourceId;
    }

    public static String getItemTitle(Context context, MediaItem mediaItem) {
        String label;
        if (mediaItem == null) {
            return null;
        }
        // An empty key on these album types gives the disc string, a space and count. For example,
        // count 2 gives "<disc> 2". context must be non-null on the disc and draft paths.
        if ((mediaItem instanceof AlbumFilterRequest) && TextUtils.isEmpty(mediaItem.key)) {
            StringBuilder sb = new StringBuilder();
            sb.append(context.getString(StringResources.disc));
            sb.append(" ");
            sb.append(mediaItem.count);
            return sb.toString();
        } else if (mediaItem instanceof AlbumDraft) {
            if (TextUtils.isEmpty(mediaItem.key)) {
                StringBuilder sb = new StringBuilder();
                sb.append(context.getString(StringResources.disc));
                sb.append(" ");
                sb.append(mediaItem.count);
                return sb.toString();
            }
            AlbumDraft albumDraft = (AlbumDraft) mediaItem;
            // A genre, when present, is appended in parentheses after the key.
            if (TextUtils.isEmpty(albumDraft.genre)) {
                return mediaItem.key;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(mediaItem.key);
            sb.append(" (");
            sb.append(albumDraft.genre);
            sb.append(")");
            return sb.toString();
        } else if ((mediaItem instanceof ContentRequest) && ((ContentRequest) mediaItem).source == ContentRequest.ListSource.RELATED) {
            if (context == null) {
                return null;
            }
            ContentRequest contentRequest = (ContentRequest) mediaItem;
            ContentRequest.ListType listType = contentRequest.type;
            if (listType == ContentRequest.ListType.ALBUM) {
                label = context.getString(StringResources.related_albums);
            } else if (listType == ContentRequest.ListType.ARTIST) {
                label = context.getString(StringResources.related_artists);
            } else {
                label = context.getString(StringResources.suggested_tracks);
            }
            if (mediaItem.key == null) {
                return label;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(label);
            sb.append(" (");
            sb.append(mediaItem.key);
            sb.append(")");
            return sb.toString();
        } else {
            boolean hasOffset = false;
            int offset = 0;
            // offset holds a string resource id. Only paged and item-parameter requests carry one,
            // so any other item falls through and returns its key.
            if (mediaItem instanceof PagedQueryParams) {
                PagedQueryParams pagedQueryParams = (PagedQueryParams) mediaItem;
                hasOffset = pagedQueryParams.hasOffset;
                offset = pagedQueryParams.offset;
            } else if (mediaItem instanceof ItemParams) {
                ItemParams itemParams = (ItemParams) mediaItem;
                hasOffset = itemParams.hasOffset;
                offset = itemParams.offset;
            }
            if (!hasOffset) {
                return mediaItem.key;
            } else if (context == null) {
                return null;
            } else {
                try {
                    // The resource may be a format string that search requests fill with their
                    // query. A bad id or a mismatched format ends in the catch.
                    String string = context.getString(offset);
                    // Both search kinds insert their query into the resolved string through its
                    // format specifier.
                    if ((mediaItem instanceof VeltabexRequest) && ((VeltabexRequest) mediaItem).contentType == VeltabexRequest.ContentType.SEARCH) {
                        string = String.format(string, new Object[]{((VeltabexRequest) mediaItem).query});
                    }
                    if (mediaItem instanceof ContentRequest) {
                        ContentRequest contentRequest = (ContentRequest) mediaItem;
                        if (contentRequest.source == ContentRequest.ListSource.SEARCH) {
                            return String.format(string, new Object[]{contentRequest.query});
                        }
                    }
                    return string;
                } catch (Exception e) {
                    Logger.error(TAG, e.toString());
                    return null;
                }
            }
        }
    }

    /**
     * A null view gives the origin. Otherwise the result is the view's top-left corner in screen
     * coordinates.
     */
    public static Point getScreenLocation(View view) {
        if (view == null) {
            return new Point(0, 0);
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        return new Point(x, y);
    }

    public static boolean hasDialogFragment(FragmentActivity fragmentActivity) {
        // Returns true as soon as any fragment now in the support manager is a DialogFragment.
        // fragmentActivity must be non-null.
        List<Fragment> fragments = fragmentActivity.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof DialogFragment) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isPointInView(View view, int x, int y) {
        if (view != null) {
            try {
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                int left = location[0];
                int top = location[1];
                // Both edges are inclusive and the measured size is used. A view at (100, 200)
                // measuring 50 by 20 accepts x from 100 to 150 and y from 200 to 220.
                return x >= left && x <= view.getMeasuredWidth() + left && y >= top && y <= view.getMeasuredHeight() + top;
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
                return false;
            }
        }
        return false;
    }

    public static String getIndexBarLetter(boolean indexBar, ItemBatch batch, boolean isPending, int pos) {
        // Gives a section letter for the fast-scroll bubble. Nothing is shown unless the index bar
        // is requested and the batch exists and is reversed.
        if (!indexBar || batch == null || !batch.reversed) {
            return "";
        }
        ArrayList pendingCopy;
        // Each list is copied under its own lock, so the reads below work on snapshots while other
        // threads change the batch.
        synchronized (batch.pending) {
            pendingCopy = new ArrayList<>(batch.pending);
        }
        ArrayList itemsCopy;
        synchronized (batch.items) {
            itemsCopy = new ArrayList<>(batch.items);
        }
        // The app setting can still switch the index bar off after the caller asked for it.
        if (ConfigManager.getInstance().getAppSettings().getIndexBar() == AutoMode.OFF.getCode()) {
            return "";
        }
        ArrayList<String> keys = batch.keys;
        ArrayList<Integer> positions = batch.positions;
        if (keys == null || positions == null) {
            // Without keys or positions, a letter is taken from the item itself, and only once the
            // batch is closed.
            if (!batch.closed) {
                return "";
            }
            MediaItem item = null;
            if (isPending) {
                if (pos >= 0 && pos < pendingCopy.size()) {
                    item = (MediaItem) pendingCopy.get(pos);
                }
            } else {
                if (pos >= 0 && pos < itemsCopy.size()) {
                    item = (MediaItem) itemsCopy.get(pos);
                }
            }
            String title = (item == null) ? null : item.key;
            if (title == null || title.isEmpty()) {
                return "";
            }
            char p = title.charAt(0);
            // The first character is bucketed. Digits and ASCII letters show as themselves,
            // anything below '0' shows "!", '@' shows "9", '_' shows "Z", and anything above 'z',
            // such as 'é', shows "#".
            return (p < '0'
                    ? "!"
                    : (p <= '9'
                    ? String.valueOf(p)
                    : (p < 'A'
                    ? "9"
                    : (p <= 'Z'
                    ? String.valueOf(p)
                    : (p < 'a'
                    ? "Z"
                    : (p <= 'z' ? String.valueOf(p) : "#"))))));
        } else if (pos < 0
                || (isPending && pos >= pendingCopy.size())
                || (!isPending && pos >= itemsCopy.size())) {
            return "";
        }

        // For pending items, the value searched is the item's mediaType field rather than its list
        // position. Pending items that are not BrowsableItem get no letter.
        int posx = pos;
        if (isPending) {
            MediaItem item = (MediaItem) pendingCopy.get(pos);
            if (!(item instanceof BrowsableItem)) {
                return "";
            }
            BrowsableItem bitem = (BrowsableItem) item;
            posx = bitem.mediaType;
        }
        int j = -1;
        // positions must be ascending for this scan to work, because it stops at the first entry
        // above posx and keeps the last one at or below it. With keys [A, B, C], positions [0, 10,
        // 25] and posx 12, the result is "B". A posx below the first entry, or any null position,
        // gives an empty string.
        for (int i = 0; i < keys.size() && i < positions.size(); i++) {
            Integer val = positions.get(i);
            if (val == null) {
                return "";
            } else if (posx < val.intValue()) {
                break;
            }
            j = i;
        }
        String label = (j < 0) ? null : keys.get(j);
        Logger.debug(TAG, pos + ":" + label);
        return (label == null) ? "" : label;
    }

    public static void runWhenLaidOut(View view, Runnable runnable) {
        if (view == null || runnable == null) {
            return;
        }
        // A nonzero measured width means layout has already happened, so the runnable runs at once
        // on the calling thread.
        if (view.getMeasuredWidth() != 0) {
            runnable.run();
            return;
        }
        // Holds Boolean.TRUE once the runnable has been run
        ArrayList done = new ArrayList();
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!done.contains(Boolean.TRUE)) {
                    try {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        runnable.run();
                        done.add(Boolean.TRUE);
                    } catch (Exception e) {
                        Logger.error(UiUtils.getTag(), e.toString());
                    }
                }
            }
        });
    }

    public static void enableFastScroll(RecyclerView recyclerView, ItemBatch itemBatch, boolean isPending, boolean indexBar) {
        if (recyclerView instanceof FastScrollRecyclerView) {
            FastScrollRecyclerView fastScrollRecyclerView = (FastScrollRecyclerView) recyclerView;
            // The standard scrollbar is turned off, so only the fast-scroll thumb is drawn.
            fastScrollRecyclerView.setFastScrollEnabled(true);
            fastScrollRecyclerView.setVerticalScrollBarEnabled(false);
            RecyclerView.Adapter adapter = fastScrollRecyclerView.getAdapter();
            // The adapter must already be set before this call, or no section provider is
            // installed. The provider captures this batch and these flags, so a new batch needs
            // another call.
            if (adapter instanceof MovableItemAdapter) {
                ((MovableItemAdapter) adapter).setSectionNameProvider(i -> getIndexBarLetter(indexBar, itemBatch, isPending, i));
            }
        }
    }
}
