/*
 * Lists SongCast devices and serves as the callback for their list items. loadDevices fetches
 * devices from PlayerController, keeps them in a field and posts them to observers.
 * getSelectedDeviceId then scans that same field to mark the device whose metadata names the
 * current sender. onDeviceSelected starts casting from a tapped device unless it is already the
 * active sender.
 */
package app.settings4;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

import app.library.model.MediaItem;
import app.player.PlayerController;
import app.remote.DeviceInfo;
import app.remote.SourceType;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;
import ui.holder.DeviceItemViewHolder;

public class SongCastViewModel extends ViewModel implements DeviceItemViewHolder.DeviceCallback {
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The list from the last loadDevices call. It is null until then, and in that case
     * getSelectedDeviceId reports no selection.
     */
    public ArrayList<DeviceInfo> devices;

    public MutableLiveData<ArrayList<DeviceInfo>> devicesLiveData = new MutableLiveData<>();

    @Override
    public String getSelectedDeviceId() {
        // No device is marked while the current source is anything other than SongCast.
        if (ConfigManager.getInstance().getAppSettings().getCurrentSource() != SourceType.SOURCE_TYPE_SONGCAST)
            return null;

        if (devices != null) {
            PlayerController player = PlayerController.getInstance();
            String selfId = player.getSongcastSender();
            // Null entries are skipped. The first device whose album imageUrl equals the current
            // SongCast sender, ignoring case, wins.
            for (DeviceInfo entry : devices) {
                if (entry == null) continue;
                MediaItem album = player.parseMediaObject(player.getSongcastMeta(entry.uuid));
                if (album != null && selfId != null && selfId.equalsIgnoreCase(album.imageUrl)) {
                    return entry.uuid;
                }
            }
        }
        return null;
    }

    @Override
    public void onDeviceSelected(DeviceInfo renderer, int position) {
        // Returns quietly for a null renderer, an empty uuid, or empty SongCast metadata.
        if (renderer == null || TextUtils.isEmpty(renderer.uuid))
            return;

        PlayerController player = PlayerController.getInstance();
        String serverId = player.getSongcastMeta(renderer.uuid);
        if (TextUtils.isEmpty(serverId))
            return;

        MediaItem album = player.parseMediaObject(serverId);
        if (album != null) {
            String selfId = player.getSongcastSender();

            // Casting starts when there is no sender, when the source is not SongCast, or when the
            // sender differs from the album's imageUrl. For example, with source SongCast and a
            // sender equal to imageUrl ignoring case, nothing restarts and only the navigation
            // below runs.
            if (selfId == null || ConfigManager.getInstance().getAppSettings().getCurrentSource() != SourceType.SOURCE_TYPE_SONGCAST || !selfId.equalsIgnoreCase(album.imageUrl))
                player.startSongCast(album.imageUrl, serverId);

            // The settings root is requested whether or not casting started, but only when the
            // metadata parsed to an album.
            AppStateViewModel.getInstance().requestSettingsRoot();
        }
    }

    public void loadDevices() {
        devices = PlayerController.getInstance().getSongcastDevices();
        devicesLiveData.postValue(devices);
    }

    public void openSongCastSettings() {
        AppStateViewModel.getInstance().openSettings(AppStateViewModel.SettingsScreen.SETTING_SONG_CAST);
    }
}
