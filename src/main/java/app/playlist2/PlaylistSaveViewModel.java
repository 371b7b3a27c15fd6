/*
 * Saves the player's current queue as a playlist, either as a local file or through two remote
 * services, and keeps the dialog's state in LiveData fields that views observe. Local saves take
 * the queue's track descriptions on the caller's thread and write them on a HandlerThread created
 * by start(). refreshPlaylists runs on that same worker: it lists the playlist directory, applies
 * the optional name filter and republishes playlistNames, which saveOrConfirmName checks for name
 * clashes. The remote paths collect matching queue items, list the user's playlists, and post an
 * add or replace request to AppStateViewModel. writeFile and refreshPlaylists are synchronized on
 * the instance, so a write and a directory scan never interleave.
 */
package app.playlist2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.library.model.Album2;
import app.library.model.AlbumRequest;
import app.library.model.ItemBatch;
import app.library.model.MediaItem;
import app.library.model.PlaylistFilterRequest;
import app.library.model.PlaylistRequest;
import app.library.model.ContentRequest;
import app.library.model.VeltabexRequest;

import app.history.AppSettings;

import app.log.Logger;

import app.media2.MediaLoader;

import app.player.PlayerController;

import app.playlist.ui.StringItemHolder;

import app.veltabex.browse.BrowseManager;

import app.settings.AppStateViewModel;
import app.settings.ConfigManager;
import app.settings.PlaylistListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

public class PlaylistSaveViewModel extends ViewModel implements StringItemHolder.ClickListener
{
    /**
     * Selects which save flow is open; a null value in mode means no flow is open. Each constant
     * carries a fixed code from 0 to 3.
     */
    public enum PlaylistMode
    {
        OverwritePlaylist(0),
        NewPlaylist(1),
        TidalPlaylist(2),
        VeltabexPlaylist(3);

        public final int code;

        PlaylistMode(int code)
        {
            this.code = code;
        }
    }

    public static final String logTag = "q1.k";

    /**
     * postValue applies later on the main thread, so getValue in onItemClick, setFilter and
     * cancelMode can still see the previous flow right after a change is posted.
     */
    public MutableLiveData<PlaylistMode> mode = new MutableLiveData<>();
    public MutableLiveData<String> overwriteRequest = new MutableLiveData<>();
    public MutableLiveData<String> nameConfirm = new MutableLiveData<>();
    public MutableLiveData<Boolean> usingFallbackLive = new MutableLiveData<>();
    public MutableLiveData<String> newNameRequest = new MutableLiveData<>();
    public MutableLiveData<ArrayList<String>> playlists = new MutableLiveData<>();

    /**
     * Created by start(); while it is null, saveOnWorker and refreshLater do nothing.
     */
    public Handler handler;
    public String filter;
    /**
     * When false, refreshPlaylists lists every name whatever the filter holds.
     */
    public boolean filterEnabled;
    /**
     * True when the last scan found no name matching a non-empty filter and listed all names
     * instead; mirrored to usingFallbackLive.
     */
    public boolean usingFallback;

    public ArrayList<String> playlistNames;

    public PlaylistListener listener;

    /**
     * Callback for the BrowseManager listing of the user's playlists. Nothing is posted unless
     * batch.reversed is set. The first PlaylistRequest whose key equals playlistName turns the
     * import into REPLACE_VELTABEX and puts its playlistId in timestamp; without a match it is
     * ADD_VELTABEX. For example, name "Road" with a batch item keyed "Road" and playlistId 42
     * posts a replace request with timestamp 42.
     */
    public static void postVeltabexPlaylistRequest(String playlistName, ArrayList<MediaItem> items, ItemBatch batch)
    {
        if (!batch.reversed)
        {
            return;
        }

        Long playlistId = null;
        for (MediaItem item : batch.items)
        {
            if (item instanceof PlaylistRequest && playlistName.equals(item.key))
            {
                playlistId = ((PlaylistRequest) item).playlistId;
                break;
            }
        }

        AppStateViewModel.PlaylistRequest request = new AppStateViewModel.PlaylistRequest();
        request.items = items;
        if (playlistId != null)
        {
            request.mode = AppStateViewModel.ImportMode.REPLACE_VELTABEX;
            request.timestamp = playlistId;
        }
        else
        {
            request.mode = AppStateViewModel.ImportMode.ADD_VELTABEX;
        }
        request.name = playlistName;
        AppStateViewModel.getInstance().playlistRequest.postValue(request);
    }

    /**
     * Same pattern for the MediaLoader listing: the first PlaylistFilterRequest keyed by
     * playlistName supplies playlistUuid as source and selects REPLACE_TIDAL, and no match selects
     * ADD_TIDAL.
     */
    public static void postTidalPlaylistRequest(String playlistName, ArrayList<MediaItem> items, ItemBatch batch)
    {
        if (!batch.reversed)
        {
            return;
        }

        String sourceName = null;
        for (MediaItem item : batch.items)
        {
            if (item instanceof PlaylistFilterRequest && playlistName.equals(item.key))
            {
                sourceName = ((PlaylistFilterRequest) item).playlistUuid;
                break;
            }
        }

        AppStateViewModel.PlaylistRequest request = new AppStateViewModel.PlaylistRequest();
        request.items = items;
        if (sourceName != null)
        {
            request.mode = AppStateViewModel.ImportMode.REPLACE_TIDAL;
            request.source = sourceName;
        }
        else
        {
            request.mode = AppStateViewModel.ImportMode.ADD_TIDAL;
        }
        request.name = playlistName;
        AppStateViewModel.getInstance().playlistRequest.postValue(request);
    }

    public void startNewPlaylist()
    {
        this.mode.postValue(PlaylistMode.NewPlaylist);
    }

    /**
     * A null or empty name is ignored. A name already in playlistNames goes to overwriteRequest
     * for confirmation instead of being written. Any other name is saved on the worker right away,
     * and connected is posted false.
     */
    public void saveOrConfirmName(String name)
    {
        if (!TextUtils.isEmpty(name))
        {
            final ArrayList<String> names = this.playlistNames;
            if (names != null && names.contains(name))
            {
                this.overwriteRequest.postValue(name);
            }
            else
            {
                this.saveOnWorker(name);
                AppStateViewModel.getInstance().connected.postValue(false);
            }
        }
    }

    private void clearMode()
    {
        this.mode.postValue(null);
    }

    /**
     * Posts loading true now and clears mode 500 ms later on the calling thread's Looper, so the
     * caller must be on a thread that has one.
     */
    public void resetModeDelayed()
    {
        AppStateViewModel.getInstance().loading.postValue(true);
        new Handler(Looper.myLooper()).postDelayed(() -> PlaylistSaveViewModel.this.clearMode(), 500L);
    }

    /**
     * loading is posted before the name check, so an empty name still posts it but saves nothing.
     * Only AlbumRequest entries from the queue are kept, in queue order. If there are none,
     * veltabexPlaylistEmpty is posted and the service is not contacted.
     */
    public void saveToVeltabex(String name)
    {
        AppStateViewModel.getInstance().loading.postValue(true);

        if (TextUtils.isEmpty(name))
        {
            return;
        }

        final int[] ids = PlayerController.getInstance().getPlaylistIds();
        ArrayList<MediaItem> veltabexItems = new ArrayList<>();
        if (ids != null)
        {
            for (int id : ids)
            {
                MediaItem item = PlayerController.getInstance().getPlaylistItem(id);
                if (item instanceof AlbumRequest)
                {
                    veltabexItems.add(item);
                }
            }
        }

        if (veltabexItems.size() == 0)
        {
            AppStateViewModel.getInstance().veltabexPlaylistEmpty.postValue(true);
        }
        else
        {
            // Lists the user's playlists so the callback can choose between replacing a playlist
            // with this name and adding a new one. The lambda captures the collected items.
            final VeltabexRequest request = new VeltabexRequest("", VeltabexRequest.ContentType.USER_PLAYLIST);
            BrowseManager.getInstance().loadChildren(request, batch -> PlaylistSaveViewModel.postVeltabexPlaylistRequest(name, veltabexItems, batch));
        }
    }

    /**
     * Does the same as saveToVeltabex for Album2 queue entries. An empty selection is reported
     * through tidalPlaylistEmpty, and the name is resolved against the MediaLoader listing.
     */
    public void saveToTidal(String name)
    {
        AppStateViewModel.getInstance().loading.postValue(true);

        if (TextUtils.isEmpty(name))
        {
            return;
        }

        final int[] ids = PlayerController.getInstance().getPlaylistIds();
        ArrayList<MediaItem> tidalItems = new ArrayList<>();
        if (ids != null)
        {
            for (int id : ids)
            {
                MediaItem item = PlayerController.getInstance().getPlaylistItem(id);
                if (item instanceof Album2)
                {
                    tidalItems.add(item);
                }
            }
        }

        if (tidalItems.size() == 0)
        {
            AppStateViewModel.getInstance().tidalPlaylistEmpty.postValue(true);
        }
        else
        {
            final ContentRequest request = new ContentRequest("", ContentRequest.ListSource.USER_FAVORITES).setType(ContentRequest.ListType.USER_PLAYLIST);
            MediaLoader.getInstance().loadAll(request, batch -> PlaylistSaveViewModel.postTidalPlaylistRequest(name, tidalItems, batch));
        }
    }

    /**
     * Drops any earlier filter before opening the overwrite flow. No rescan is queued here, so the
     * names shown stay as last listed until setFilter or start refreshes them.
     */
    public void startOverwrite()
    {
        this.filter = null;
        this.mode.postValue(PlaylistMode.OverwritePlaylist);
    }

    /**
     * Unlike saveOrConfirmName this does not check playlistNames, so an existing file with this
     * name is replaced. It also closes the flow by posting mode null.
     */
    public void saveAndFinish(String name)
    {
        if (!TextUtils.isEmpty(name))
        {
            this.saveOnWorker(name);
            AppStateViewModel.getInstance().loading.postValue(true);
            this.mode.postValue(null);
            AppStateViewModel.getInstance().connected.postValue(false);
        }
    }

    public void addToVeltabexPlaylist(long playlistId, ArrayList<MediaItem> veltabexItems)
    {
        BrowseManager.getInstance().loadTracksInPlaylist(playlistId, veltabexItems);
        AppStateViewModel.getInstance().connected.postValue(false);
    }

    public void createTidalPlaylist(String name, ArrayList<MediaItem> tidalItems)
    {
        MediaLoader.getInstance().queueItemsToSession(name, null, tidalItems);
        AppStateViewModel.getInstance().connected.postValue(false);
    }

    public void startVeltabexPlaylist()
    {
        this.mode.postValue(PlaylistMode.VeltabexPlaylist);
    }

    public void startTidalPlaylist()
    {
        this.mode.postValue(PlaylistMode.TidalPlaylist);
    }

    /**
     * The track list is taken on the calling thread, so queue changes after this call do not reach
     * the file. Before start() nothing is saved.
     */
    public final void saveOnWorker(String name)
    {
        if (TextUtils.isEmpty(name))
        {
            return;
        }

        final ArrayList<String> paths = this.getSelectedTrackNames();
        if (this.handler != null)
        {
            this.handler.post(() -> PlaylistSaveViewModel.this.writeFileAsync(paths, name));
        }
    }

    /**
     * Compares canonical paths, which resolve .. segments and symlinks, and requires the file path
     * to start with the directory plus a separator. For dir /data/lists, the name Mix passes, but
     * ../x (resolving to /data/x) and a path under /data/lists2 both fail. The added separator is
     * what rejects lists2. Any IOException counts as outside.
     */
    private static boolean isInPlaylistDir(File dir, File file)
    {
        try
        {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    private void writeFileAsync(ArrayList<String> paths, String name)
    {
        this.writeFile(paths, name);
    }

    /**
     * Returns without writing if no directory is configured, the directory cannot be created, or
     * the name resolves outside it. The paths are stored as one String[] using Java serialization
     * inside gzip, the format SavedPlaylistsViewModel.loadPlaylistFile reads. Every exception is
     * only logged.
     */
    public final synchronized void writeFile(@NonNull ArrayList<String> paths, @NonNull String name)
    {
        try
        {
            final AppSettings settings = ConfigManager.getInstance().getAppSettings();
            final String dir = settings.getPlaylistDir();
            if (dir.isEmpty())
            {
                return;
            }

            File playlistDir = new File(dir);
            if (!playlistDir.exists() && !playlistDir.mkdirs())
            {
                return;
            }

            File playlistFile = new File(playlistDir, name);
            if (!isInPlaylistDir(playlistDir, playlistFile))
            {
                return;
            }

            ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(playlistFile)));
            oos.writeObject(paths.toArray(new String[0]));
            oos.flush();
            oos.close();

            // Marks that a saved playlist exists, then passes the written name to the listener's
            // onItemRemoved.
            settings.setPlaylistSavePresent(true);
            if (this.listener != null)
            {
                this.listener.onItemRemoved(name);
            }
        }
        catch (Exception e)
        {
            Logger.error(logTag, e.toString());
        }
    }

    /**
     * Posts only on an actual change, so repeated scans with the same outcome do not notify
     * observers again.
     */
    public final void setUsingFallback(boolean usingFallback)
    {
        if (this.usingFallback != usingFallback)
        {
            this.usingFallback = usingFallback;
            this.usingFallbackLive.postValue(usingFallback);
        }
    }

    public final void refreshLater()
    {
        if (this.handler != null)
        {
            this.handler.post(() -> PlaylistSaveViewModel.this.refreshPlaylists());
        }
    }

    /**
     * Lists the directory, sorts the names and drops empty entries. With filterEnabled and a
     * non-empty filter, only names containing the filter are kept, and the test is case-sensitive.
     * For files b, a and ab with filter b, the list is ab, b. With filter z nothing matches, so
     * all three are listed and the fallback flag is set.
     */
    public final synchronized void refreshPlaylists()
    {
        try
        {
            final AppSettings settings = ConfigManager.getInstance().getAppSettings();
            final String dir = settings.getPlaylistDir();

            if (dir.isEmpty())
            {
                return;
            }

            File playlistDir = new File(dir);
            if (!playlistDir.exists() && !playlistDir.mkdirs())
            {
                return;
            }

            final String[] all = playlistDir.list();
            final ArrayList<String> matching = new ArrayList<>();
            final String currentFilter = this.filter;
            boolean fallback = false;

            if (all != null)
            {
                settings.setPlaylistSavePresent(all.length > 0);

                // String ordering puts uppercase names before lowercase ones.
                String[] sorted = all.clone();
                Arrays.sort(sorted);

                for (String playlistName : sorted)
                {
                    if (TextUtils.isEmpty(playlistName))
                    {
                        continue;
                    }

                    if (!this.filterEnabled || TextUtils.isEmpty(currentFilter) || playlistName.contains(currentFilter))
                    {
                        matching.add(playlistName);
                    }
                }

                // Nothing matched the filter: list every playlist instead.
                if (matching.isEmpty() && !TextUtils.isEmpty(currentFilter))
                {
                    for (String playlistName : sorted)
                    {
                        if (!TextUtils.isEmpty(playlistName))
                        {
                            matching.add(playlistName);
                        }
                    }
                    // Set only when there is something to fall back to; an empty directory leaves
                    // it false.
                    fallback = !matching.isEmpty();
                }
            }
            else
            {
                // A null directory listing publishes an empty list and records that no saved
                // playlist exists.
                settings.setPlaylistSavePresent(false);
            }

            this.setUsingFallback(fallback);
            this.playlistNames = matching;
            this.playlists.postValue(this.playlistNames);
        }
        catch (Exception e)
        {
            Logger.error(logTag, e.toString());
        }
    }

    /**
     * Only NewPlaylist sends the tapped name to newNameRequest. Every other mode, null included,
     * treats the tap as a request to overwrite that playlist. index is unused.
     */
    @Override
    public void onItemClick(String name, int index)
    {
        if (this.mode.getValue() == PlaylistMode.NewPlaylist)
        {
            this.newNameRequest.postValue(name);
        }
        else
        {
            this.overwriteRequest.postValue(name);
        }
    }

    /**
     * Walks the queue in id order and keeps each item's description, skipping missing items and
     * empty descriptions. These strings are what a saved file holds. A null id array gives an
     * empty list.
     */
    public final ArrayList<String> getSelectedTrackNames()
    {
        int[] ids = PlayerController.getInstance().getPlaylistIds();
        ArrayList<String> paths = new ArrayList<>();
        if (ids != null)
        {
            for (int id : ids)
            {
                MediaItem item = PlayerController.getInstance().getPlaylistItem(id);
                if (item == null)
                {
                    continue;
                }

                if (!TextUtils.isEmpty(item.description))
                {
                    paths.add(item.description);
                }
            }
        }

        return paths;
    }

    /**
     * The worker thread is created only on the first call. Every call resets the filter and queues
     * a rescan.
     */
    public void start()
    {
        if (this.handler == null)
        {
            final HandlerThread thread = new HandlerThread(logTag);
            thread.start();
            this.handler = new Handler(thread.getLooper());
        }

        this.filter = null;
        this.refreshLater();
    }

    /**
     * quitSafely lets messages that are already due finish, such as a pending write, and drops
     * delayed ones.
     */
    @Override
    protected void onCleared()
    {
        if (this.handler != null)
        {
            this.handler.getLooper().quitSafely();
        }
        super.onCleared();
    }

    /**
     * Ignored unless the overwrite flow is open. Null is treated as empty, and an empty filter
     * clears the fallback flag at once instead of waiting for the scan.
     */
    public void setFilter(String filter)
    {
        final PlaylistMode control = this.mode.getValue();
        if (control != PlaylistMode.OverwritePlaylist)
        {
            return;
        }

        if (filter == null)
        {
            filter = "";
        }

        this.filter = filter;
        if (filter.isEmpty())
        {
            this.setUsingFallback(false);
        }
        this.refreshLater();
    }

    /**
     * A null or false renderer flag counts as unavailable, and BrowseManager.hasToken must also
     * hold.
     */
    public boolean isVeltabexAvailable()
    {
        return (ConfigManager.getInstance().getAppSettings().currentRendererVeltabexSupportAndEnable.getValue() == Boolean.TRUE) && BrowseManager.hasToken();
    }

    public boolean isTidalAvailable()
    {
        return (ConfigManager.getInstance().getAppSettings().currentRendererTidalSupportAndEnable.getValue() == Boolean.TRUE) && MediaLoader.isRendererReady();
    }

    public void saveTidalPlaylist(String name, ArrayList<MediaItem> items)
    {
        MediaLoader.getInstance().queueItems(name, items);
        AppStateViewModel.getInstance().connected.postValue(false);
    }

    public void saveVeltabexPlaylist(String name, ArrayList<MediaItem> items)
    {
        BrowseManager.getInstance().addTracksToPlaylistByName(name, items);
        AppStateViewModel.getInstance().connected.postValue(false);
    }

    /**
     * If a flow is open, it is closed and loading is posted true; if none is open, connected is
     * posted false instead.
     */
    public void cancelMode()
    {
        final PlaylistMode current = this.mode.getValue();
        if (current != null)
        {
            AppStateViewModel.getInstance().loading.postValue(true);
            this.mode.postValue(null);
        }
        else
        {
            AppStateViewModel.getInstance().connected.postValue(false);
        }
    }
}
