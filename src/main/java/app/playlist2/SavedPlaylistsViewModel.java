/*
 * Backs the saved-playlists list: it scans the configured playlist directory and loads, renames or
 * deletes files by their position in playlistNames. File work and rescans run on a HandlerThread
 * created by start(). The async methods use handler without a null check, so start() must run
 * before any of them. Each successful rename or delete triggers a full rescan. Loading reads the
 * gzip-compressed serialized String[] that PlaylistSaveViewModel writes and replaces the player
 * queue with it.
 */
package app.playlist2;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.history.AppSettings;
import app.log.Logger;

import app.player.PlayerController;

import app.settings.AppStateViewModel;
import app.settings.ConfigManager;
import app.settings.PlaylistListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

public class SavedPlaylistsViewModel extends ViewModel
{
    public static String logTag = "q1.e";

    public MutableLiveData<ArrayList<String>> playlists = new MutableLiveData<>();
    /**
     * Position being acted on, or null when nothing is selected; renameSelected and
     * requestLoadPlaylist clear it when they finish.
     */
    public MutableLiveData<Integer> selectedIndex = new MutableLiveData<>();
    public MutableLiveData<Integer> contextIndex = new MutableLiveData<>();
    /**
     * Carries the name of a playlist whose load needs confirmation because it would clear the
     * current queue.
     */
    public MutableLiveData<String> confirmPrompt = new MutableLiveData<>();
    public MutableLiveData<Boolean> usingFallbackLive = new MutableLiveData<>();

    public Handler handler;
    public String filter;
    public boolean usingFallback;

    /**
     * Result of the last rescan, which the position-based methods index into; renameSelected edits
     * it in place.
     */
    public ArrayList<String> playlistNames;

    public PlaylistListener listener;

    private void renameAndRefresh(String oldName, String newName)
    {
        if (this.renamePlaylistFile(oldName, newName))
        {
            this.reloadPlaylists();
        }
    }

    /**
     * Edits and republishes the list before the file is renamed, so the new name shows at once.
     * The worker then renames the file and rescans, which replaces the list with the names
     * actually on disk, including any _N suffix. An empty or unchanged name, or an index out of
     * range, renames nothing. Loading and the selection reset are still posted in every case
     * except a null index or list.
     */
    public void renameSelected(String newName)
    {
        Integer selectedIdx = this.selectedIndex.getValue();
        ArrayList<String> names = this.playlistNames;

        if (selectedIdx == null || names == null)
        {
            return;
        }

        if (!TextUtils.isEmpty(newName) && selectedIdx >= 0 && selectedIdx < names.size())
        {
            String currentName = names.get(selectedIdx);
            if (!TextUtils.equals(currentName, newName))
            {
                names.set(selectedIdx, newName);
                this.playlists.postValue(this.playlistNames);
                this.renamePlaylistAsync(currentName, newName);
            }
        }

        AppStateViewModel.getInstance().loading.postValue(true);
        this.selectedIndex.postValue(null);
    }

    /**
     * refreshing is posted false right away, before the worker has read the file.
     */
    public void loadPlaylist(String name)
    {
        this.loadPlaylistAsync(name);
        AppStateViewModel.getInstance().refreshing.postValue(false);
    }

    /**
     * Canonical-path containment check: the added separator keeps a sibling such as lists2 from
     * matching lists, and names whose .. segments resolve outside the directory fail.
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

    private void deleteAndRefresh(String name)
    {
        if (this.deletePlaylistFile(name))
        {
            this.reloadPlaylists();
        }
    }

    public final void deletePlaylistAsync(final String name)
    {
        this.handler.post(() -> SavedPlaylistsViewModel.this.deleteAndRefresh(name));
    }

    /**
     * Returns true only when the file exists inside the directory and File.delete succeeds, and
     * only then calls the listener. An unset directory, empty name, missing directory or missing
     * file each return false with no side effect.
     */
    public final boolean deletePlaylistFile(String name)
    {
        String dir = ConfigManager.getInstance().getAppSettings().getPlaylistDir();

        if (dir.isEmpty() || TextUtils.isEmpty(name))
        {
            return false;
        }

        File playlistDir = new File(dir);
        if (!playlistDir.exists())
        {
            return false;
        }

        File playlistFile = new File(playlistDir, name);
        if (!isInPlaylistDir(playlistDir, playlistFile))
        {
            return false;
        }

        if (playlistFile.exists())
        {
            boolean deleted = playlistFile.delete();
            if (deleted && this.listener != null)
            {
                this.listener.onItemRemoved(name);
            }

            return deleted;
        }

        return false;
    }

    public final void renamePlaylistAsync(final String oldName, final String newName)
    {
        this.handler.post(() -> SavedPlaylistsViewModel.this.renameAndRefresh(oldName, newName));
    }

    /**
     * If Mix and Mix_1 already exist, renaming to Mix produces Mix_2. Equal old and new names
     * would find the file itself and pick a suffix, which renameSelected avoids by skipping
     * unchanged names. Containment is checked after the free name is chosen. The listener receives
     * the requested newName, not the suffixed name actually used.
     */
    public final boolean renamePlaylistFile(String oldName, String newName)
    {
        String dir = ConfigManager.getInstance().getAppSettings().getPlaylistDir();

        if (dir.isEmpty() || TextUtils.isEmpty(oldName) || TextUtils.isEmpty(newName))
        {
            return false;
        }

        File playlistDir = new File(dir);
        if (!playlistDir.exists())
        {
            return false;
        }

        File oldFile = new File(playlistDir, oldName);
        File newFile = new File(playlistDir, newName);
        int index = 0;
        // Append a counter until the target name is free.
        while (newFile.exists())
        {
            index++;
            newFile = new File(playlistDir, newName + "_" + index);
        }

        if (!isInPlaylistDir(playlistDir, oldFile) || !isInPlaylistDir(playlistDir, newFile))
        {
            return false;
        }

        boolean renamed = oldFile.renameTo(newFile);
        if (renamed && this.listener != null)
        {
            this.listener.onItemRenamed(oldName, newName);
        }

        return renamed;
    }

    public final void setUsingFallback(boolean usingFallback)
    {
        if (this.usingFallback != usingFallback)
        {
            this.usingFallback = usingFallback;
            this.usingFallbackLive.postValue(usingFallback);
        }
    }

    public final void reloadLater()
    {
        this.handler.post(() -> SavedPlaylistsViewModel.this.reloadPlaylists());
    }

    /**
     * Same scan as PlaylistSaveViewModel.refreshPlaylists but without a filterEnabled switch: a
     * non-empty filter always applies as a case-sensitive substring test. When nothing matches,
     * every name is listed instead.
     */
    public final synchronized void reloadPlaylists()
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

                String[] sorted = all.clone();
                Arrays.sort(sorted);

                for (String playlistName : sorted)
                {
                    if (TextUtils.isEmpty(playlistName))
                    {
                        continue;
                    }

                    if (TextUtils.isEmpty(currentFilter) || playlistName.contains(currentFilter))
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
                    fallback = !matching.isEmpty();
                }
            }
            else
            {
                settings.setPlaylistSavePresent(false);
            }

            this.setUsingFallback(fallback);

            this.playlistNames = matching;
            this.playlists.postValue(this.playlistNames);

            // refreshing is posted false only when nothing is listed.
            if (this.playlistNames.size() == 0)
            {
                AppStateViewModel.getInstance().refreshing.postValue(false);
            }
        }
        catch (Exception e)
        {
            Logger.error(logTag, e.toString());
        }
    }

    /**
     * The playlist loaded is names[index]; name is only checked for being non-empty. With
     * confirm-clear on, a confirmation is posted when the replacing setting is set or the queue
     * holds items. For example, a queue of 3 tracks posts confirmPrompt instead of loading. An
     * empty queue with replacing off loads directly, as does any load with confirm-clear off.
     * Loading and the selection reset are posted even for an out-of-range index.
     */
    public void requestLoadPlaylist(String name, int index)
    {
        ArrayList<String> names = this.playlistNames;
        if (names == null)
        {
            return;
        }

        if (!TextUtils.isEmpty(name) && index >= 0 && index < names.size())
        {
            String itemName = names.get(index);
            if (ConfigManager.getInstance().getAppSettings().getPlaylistConfirmClear())
            {
                final boolean replacing = ConfigManager.getInstance().getAppSettings().isPlaylistReplacing();
                final int[] ids = PlayerController.getInstance().getPlaylistIds();
                if (replacing || (ids != null && ids.length != 0))
                {
                    this.confirmPrompt.postValue(itemName);
                }
                else
                {
                    this.loadPlaylist(itemName);
                }
            }
            else
            {
                this.loadPlaylist(itemName);
            }
        }

        AppStateViewModel.getInstance().loading.postValue(true);
        this.selectedIndex.postValue(null);
    }

    /**
     * Gives an empty string instead of null for an out-of-range position or a null entry.
     */
    @NonNull
    public String getPlaylistName(int position)
    {
        String item = null;
        final ArrayList<String> names = this.playlistNames;
        if (names != null && position >= 0 && position < names.size())
        {
            item = names.get(position);
        }

        return item == null ? "" : item;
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
        this.reloadLater();
    }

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
     * Applies in any state, unlike the save dialog's filter. Null becomes empty, and an empty
     * filter clears the fallback flag before the rescan runs.
     */
    public void setFilter(String filter)
    {
        if (filter == null)
        {
            filter = "";
        }

        this.filter = filter;
        if (filter.isEmpty())
        {
            this.setUsingFallback(false);
        }
        this.reloadLater();
    }

    public final void loadPlaylistAsync(final String name)
    {
        this.handler.post(() -> SavedPlaylistsViewModel.this.loadPlaylistOnWorker(name));
    }

    private void loadPlaylistOnWorker(String name)
    {
        this.loadPlaylistFile(name);
    }

    /**
     * The name must resolve inside the directory and the file must exist. The array is read in
     * full before the queue is touched, so an unreadable or malformed file leaves the current
     * queue unchanged and only logs the error.
     */
    public final void loadPlaylistFile(String name)
    {
        try
        {
            String dir = ConfigManager.getInstance().getAppSettings().getPlaylistDir();

            if (dir.isEmpty())
            {
                return;
            }

            File playlistDir = new File(dir);
            if (!playlistDir.exists())
            {
                return;
            }

            File playlistFile = new File(playlistDir, name);
            if (!isInPlaylistDir(playlistDir, playlistFile) || !playlistFile.exists())
            {
                return;
            }

            ObjectInputStream ois = new ObjectInputStream(new GZIPInputStream(new FileInputStream(playlistFile)));
            String[] paths = (String[]) ois.readObject();

            // Clearing first makes the loaded playlist replace the queue instead of appending to
            // it.
            PlayerController.getInstance().postClearQueue();
            PlayerController.getInstance().postAddToQueue(paths, -1, false);

            ois.close();
        }
        catch (Exception e)
        {
            Logger.error(logTag, e.toString());
        }
    }

    public void clearSelection()
    {
        AppStateViewModel.getInstance().loading.postValue(true);
        this.selectedIndex.postValue(null);
    }

    /**
     * If something is selected, the selection is cleared and loading is posted true; otherwise
     * refreshing is posted false.
     */
    public void cancelSelection()
    {
        if (this.selectedIndex.getValue() != null)
        {
            AppStateViewModel.getInstance().loading.postValue(true);
            this.selectedIndex.postValue(null);
        }
        else
        {
            AppStateViewModel.getInstance().refreshing.postValue(false);
        }
    }

    /**
     * name is ignored; only the position is stored.
     */
    public void setSelectedIndex(String name, int index)
    {
        this.selectedIndex.postValue(index);
    }

    public void setContextIndex(String name, int index)
    {
        this.contextIndex.postValue(index);
    }

    /**
     * Resolves the position against the last scan and deletes on the worker. A missing list or an
     * out-of-range index does nothing.
     */
    public void requestDeletePlaylist(int index)
    {
        ArrayList<String> names = this.playlistNames;
        if (names == null)
        {
            return;
        }

        if (index >= 0 && index < names.size())
        {
            String picked = names.get(index);
            this.deletePlaylistAsync(picked);
        }
    }

    public void onDismiss()
    {
    }
}
