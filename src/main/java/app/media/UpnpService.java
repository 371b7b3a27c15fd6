/*
 * Adapts a native UPnP control layer, reached through the LuminController and SQLService
 * singletons, to the app's PlaybackController interface. Commands from the app mostly pass
 * straight to LuminController. Queries that the native side answers by event are sent by the
 * setXCallback methods, which store a callback that the matching onX event method later calls.
 * Other events are forwarded to one weakly held PlaybackListener, and a few (volume, playing,
 * state code, firmware version) are also cached in volatile fields that the getters read.
 * initialize must run first: it starts a one-second volume poll on a worker thread, registers this
 * object with UPnP_Manager, prepares the database folder and starts the network. release undoes
 * all of that, while stopNetworking and startNetworkIfNeeded pause and resume only the network.
 */
package app.media;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import app.data.BooleanCallback;
import app.data.IntCallback;
import app.data.ResultCallback;
import app.history.AppSettings;
import app.library.model.MediaItem;
import app.log.Logger;
import app.log.PackageUtils;
import app.player.DeviceDatabase;
import app.player.PlaybackController;
import app.player.PlayerController;
import app.remote.ConfigKey;
import app.remote.DeviceInfo;
import app.remote.FirmwareInfo;
import app.remote.SettingKey;
import app.remote.ProcessState;
import app.remote.SourceKey;
import app.remote.ToggleMode;
import app.remote.VendorChecks;
import app.settings.ConfigManager;

import com.velvenia.LuminController;
import com.velvenia.SQLService;
import com.plutinosoft.platinum.DeviceData;
import com.plutinosoft.platinum.MediaObject;
import com.plutinosoft.platinum.SourceRef;
import com.plutinosoft.platinum.UPnP;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import streamplayer.controller.UPnP_Manager;

/**
 * Plays several roles in one object, and initialize hands this same instance to UPnP_Manager as
 * both its listener and its internal listener, so the manager's events land in the onX methods
 * below.
 */
public class UpnpService implements PlaybackController, PlaybackController.PlaybackListener, UpnpEventListener {
   public static final String TAG = "a1.d";
   /**
    * Static, so every instance shares one cache; getDataCache replaces it when it is null or
    * reports itself unavailable.
    */
   public static DataCache sharedSession;
   /**
    * Created lazily by getWorkerHandler on its own HandlerThread; the volume poll runs there, not
    * on the thread that called initialize.
    */
   public Handler workerHandler;
   /**
    * Delay before the first poll run and between later runs, in milliseconds.
    */
   public final int pollIntervalMs = 1000;
   /**
    * String callbacks from registerStringCallback, held weakly so registering never keeps the
    * caller alive. notifyStringCallbacks prunes entries whose target was collected, clearCallbacks
    * empties the list, and every access locks on the list itself.
    */
   public final ArrayList<WeakReference<ResultCallback<String>>> weakCallbacks = new ArrayList<>();
   /**
    * Pending one-shot volume listeners: the poll hands each one the current volume once and then
    * removes it. Every access locks on the list itself, and clearCallbacks empties it.
    */
   public final ArrayList<IntCallback> listeners = new ArrayList<>();
   /**
    * Resampling-detail listeners keyed by the first argument of getResamplingDetailAsync.
    * onResamplingDetail parses the type string of each reply and looks the listener up by that
    * number, and a later request with the same key replaces the earlier listener.
    */
   public final HashMap<Integer, PlaybackController.QuadStringListener> actionCallbacks = new HashMap<>();
   /**
    * Weak so this service never keeps the app's listener alive; getListener returns null before
    * setPlaybackListener runs or once the listener is collected, and the forwarding methods then
    * drop the event.
    */
   public WeakReference<PlaybackController.PlaybackListener> listenerRef;
   /**
    * Created by initialize and set back to null only by release; stopNetworking keeps the object
    * so startNetworkIfNeeded can restart it.
    */
   public UPnP upnp;
   /**
    * True while the network is not running: it starts true, turns false once initialize or
    * startNetworkIfNeeded starts the network, and turns true again after stopNetworking or
    * release. resumeIfNeeded only discovers devices while it is false.
    */
   public boolean idle = true;
   public UPnP_Manager upnpManager;
   public LuminController controller;
   /**
    * The last values the renderer reported through its events, read by the getters that have no
    * call of their own in the native layer.
    */
   public volatile int lastVolume;
   public volatile boolean lastPlaying;
   public volatile int lastStateCode;
   public volatile String lastFirmwareVersion;
   /**
    * Progress listeners keyed by the id passed to setIntCallback. onProgressUpdated(id, ms)
    * delivers to the listener with the same id and ignores ids that have none.
    */
   public final HashMap<Integer, IntCallback> intCallbacks = new HashMap<>();
   public PlaybackController.LongValueListener timestampListener;
   /**
    * Each single-callback field below holds at most one listener, set by its setter and read by
    * the matching onX method. A new setter call replaces the old listener and a null one silences
    * that event; setUriCallback is the one setter that keeps the old listener on null.
    */
   public IntCallback volumeStepCallback;
   public IntCallback queueIndexCallback;
   public IntCallback seekCallback;
   public IntCallback mqaModeCallback;
   public IntCallback durationCallback;
   public IntCallback volumeCallback;
   public IntCallback trackCountCallback;
   public IntCallback stateCallback;
   public IntCallback ratingCallback;
   public IntCallback positionCallback;
   public BooleanCallback playingCallback;
   public BooleanCallback pausedCallback;
   public BooleanCallback stoppedCallback;
   public BooleanCallback connectedCallback;
   public BooleanCallback readyCallback;
   public BooleanCallback skipCallback;
   public BooleanCallback loadingCallback;
   public BooleanCallback bufferingCallback;
   public BooleanCallback errorCallback;
   public BooleanCallback metadataCallback;
   public BooleanCallback likedCallback;
   public BooleanCallback onPlayStateChanged;
   public BooleanCallback enabledCallback;
   public BooleanCallback muteCallback;
   public BooleanCallback shuffleCallback;
   public BooleanCallback repeatCallback;
   public ResultCallback<String> uriCallback;
   public ResultCallback<String> titleCallback;
   public ResultCallback<String> artistCallback;
   public ResultCallback<String> deviceNameCallback;
   // Polls the volume level once per second and hands it to pending listeners
   public Runnable pollRunnable = new Runnable() {
      @Override
      public void run() {
         // The copy is made under the lock so callbacks run without holding it, and a listener
         // added meanwhile waits for the next run.
         ArrayList<IntCallback> listenersCopy;
         synchronized(UpnpService.this.listeners) {
            listenersCopy = new ArrayList<>(UpnpService.this.listeners);
         }

         // Listeners are served only when the cached volume is above zero. At 0, which is also the
         // value before any onVolumeChanged event, they stay queued and are tried again one
         // interval later.
         if (listenersCopy.size() > 0) {
            int value = UpnpService.this.getVolumeLevel();
            if (value > 0) {
               Iterator<IntCallback> iterator = listenersCopy.iterator();

               while(iterator.hasNext()) {
                  iterator.next().onResult(value);
               }

               // Removes only the listeners that were just served, so one added during delivery is
               // kept for the next run.
               synchronized(UpnpService.this.listeners) {
                  UpnpService.this.listeners.removeAll(listenersCopy);
               }

               listenersCopy.clear();
            }
         }

         // Reschedules itself on the worker thread whatever happened above, so the loop keeps
         // going until release removes the runnable.
         UpnpService.this.getWorkerHandler().postDelayed(this, UpnpService.this.pollIntervalMs);
      }
   };

   public UpnpService() {
   }

   /**
    * Rebuilds the shared cache from the settings' context when there is none or the current one is
    * unavailable, then returns the static field, so all callers get the same instance until it
    * stops being available.
    */
   @Override
   public DeviceDatabase getDataCache() {
      DataCache cache = sharedSession;
      if (cache == null || !cache.isAvailable()) {
         AppSettings settings = ConfigManager.getInstance().getAppSettings();
         sharedSession = new DataCache(settings.getContext());
      }
      return sharedSession;
   }

   @Override
   public void setCredential(String serviceId, String userName, String password) {
      LuminController.getInstance().setCredentialAccount(serviceId, userName, password);
   }

   @Override
   public SourceKey getCurrentSource() {
      SourceRef sourceRef = LuminController.getInstance().getSelectedSourceRef();
      if (sourceRef == null) {
         return null;
      }
      int sourceIndex = this.getSourceIndex();
      return new SourceKey(sourceRef.SourceName, sourceRef.SourceType, sourceRef.IsVisible, sourceIndex);
   }

   @Override
   public void deleteDatabase(String uuid) {
      SQLService.getInstance().removeServer(uuid);
      AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
      File file = new File(appSettings.getDiskDir(), uuid + ".db");
      if (file.exists()) {
         file.delete();
      }
   }

   /**
    * Like every event method here that forwards to the app, it reads the listener through
    * getListener and drops the event when none is alive.
    */
   @Override
   public void onPlaybackError() {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onPlaybackError();
      }
   }

   @Override
   public void onPausedChanged(boolean paused) {
      BooleanCallback callback = this.pausedCallback;
      if (callback != null) {
         callback.onResult(paused);
      }
   }

   @Override
   public void removeServer(String server) {
      LuminController.getInstance().removeServer(server);
   }

   @Override
   public void setDeviceNameCallback(int id, ResultCallback<String> onDeviceNameListener) {
      LuminController.getInstance().getAboutString(id);
      this.deviceNameCallback = onDeviceNameListener;
   }

   @Override
   public void onTrackCountChanged(int count) {
      IntCallback callback = this.trackCountCallback;
      if (callback != null) {
         callback.onResult(count);
      }
   }

   @Override
   public void setVolumeLevel(int value) {
      LuminController.getInstance().setVolume(value);
   }

   @Override
   public void onDetailChanged(ConfigKey key, String value) {
      PlayerController.getInstance().getServerControl().upgrade.handleMessage(key, value);
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onDetailChanged(key, value);
      }
   }

   @Override
   public void onTrackCompleted(int item) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onTrackCompleted(item);
      }
   }

   @Override
   public boolean isRadioSupported() {
      return LuminController.getInstance().isRadioSupported();
   }

   @Override
   public void onPlaybackStatus(String status) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onPlaybackStatus(status);
      }
   }

   @Override
   public void seekTo(int id) {
      // The queue id is passed on as its decimal string, so 42 becomes "42".
      LuminController.getInstance().seekId(Long.toString(id));
   }

   @Override
   public boolean searchDevice(String userName, String password) {
      return LuminController.getInstance().searchUpnpDevice(userName, password);
   }

   @Override
   public void setServerName(String name) {
      LuminController.getInstance().luminServerSetServerName(name);
   }

   @Override
   public String convertDidl(String didlHeader, String mediaList, int type) {
      return LuminController.getInstance().convertDidl(didlHeader, mediaList, type);
   }

   @Override
   public void play() {
      LuminController.getInstance().play();
   }

   @Override
   public void setShuffleCallback(BooleanCallback onShuffleListener) {
      LuminController.getInstance().getPosInfo();
      this.shuffleCallback = onShuffleListener;
   }

   @Override
   public void setMute(boolean value) {
      LuminController.getInstance().setMute(value);
   }

   @Override
   public void onPlayingChanged(boolean playing) {
      this.lastPlaying = playing;
      BooleanCallback callback = this.playingCallback;
      if (callback != null) {
         callback.onResult(playing);
      }
   }

   @Override
   public void onPlaybackMessage(String message) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onPlaybackMessage(message);
      }
   }

   @Override
   public int getServerState() {
      return LuminController.getInstance().getServerState();
   }

   @Override
   public void setVolumeStepCallback(IntCallback onVolumeStepListener) {
      LuminController.getInstance().getMaxVolume();
      this.volumeStepCallback = onVolumeStepListener;
   }

   @Override
   public void onDeviceChanged(DeviceInfo device) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onDeviceChanged(device);
      }
   }

   @Override
   public int getVolumeLevel() {
      return this.lastVolume;
   }

   @Override
   public void onPlaylistUpdated() {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onPlaylistUpdated();
      }
   }

   @Override
   public void seekSecondAbsolute(int s) {
      LuminController.getInstance().seekSecondAbsolute(s);
   }

   @Override
   public void setUltraSonicFilterDsdEnable(boolean enabled) {
      LuminController.getInstance().setUltraSonicFilterDsdEnable(enabled);
   }

   @Override
   public ArrayList<MediaItem> browseMedia(String username, String searchValue, int offset, int size) {
      MediaObject[] objects = LuminController.getInstance().searchServer(username, searchValue, offset, size);
      if (objects != null) {
         ArrayList<MediaItem> items = new ArrayList<>();
         for (MediaObject currentMediaObject : objects) {
            items.add(MediaConverter.toDataObject(currentMediaObject));
         }
         return items;
      }
      return null;
   }

   @Override
   public void onLoadingStateChanged(boolean loading) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onLoadingStateChanged(loading);
      }
   }

   @Override
   public void setAnalogBalance(int value) {
      LuminController.getInstance().setAnalogBalance(value);
   }

   @Override
   public void onStateCodeChanged(int code) {
      this.lastStateCode = code;
      IntCallback callback = this.stateCallback;
      if (callback != null) {
         callback.onResult(code);
      }
   }

   @Override
   public void setExternalClockEnable(boolean enabled) {
      LuminController.getInstance().setExternalClockEnable(enabled);
   }

   @Override
   public void setArtistCallback(ResultCallback<String> onArtistListener) {
      LuminController.getInstance().getMediaInfo();
      this.artistCallback = onArtistListener;
   }

   @Override
   public void updateServer(String uuid, String value) {
      SQLService.getInstance().updateServer(uuid, value);
   }

   @Override
   public void onConfigValueChanged(ConfigKey key, String value) {
      PlayerController.getInstance().getRendererControl().upgrade.handleMessage(key, value);
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onConfigValueChanged(key, value);
      }
   }

   @Override
   public void onAlbumDetail(String detail) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onAlbumDetail(detail);
      }
   }

   @Override
   public void onAlbumsRefreshed() {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onAlbumsRefreshed();
      }
   }

   @Override
   public void setStoppedCallback(BooleanCallback onStoppedListener) {
      LuminController.getInstance().getPosInfo();
      this.stoppedCallback = onStoppedListener;
   }

   @Override
   public void setTidalToken(String token) {
      LuminController.getInstance().setTidalToken(token);
   }

   @Override
   public void stopNetworking() {
      LuminController.getInstance().releaseInstance();
      UPnP upnp = this.upnp;
      if (upnp != null) {
         upnp.stopNetwork();
      }

      this.idle = true;
   }

   @Override
   public boolean isMqaSupported() {
      return LuminController.getInstance().isMQASupport();
   }

   @Override
   public void onLikedChanged(boolean liked) {
      BooleanCallback callback = this.likedCallback;
      if (callback != null) {
         callback.onResult(liked);
      }
   }

   @Override
   public void setRepeat(boolean value) {
      LuminController.getInstance().setRepeat(value);
   }

   @Override
   public boolean isTidalEnabled() {
      return LuminController.getInstance().isTidalEnabled();
   }

   @Override
   public void setEnabledCallback(BooleanCallback onEnabledListener) {
      LuminController.getInstance().getPosInfo();
      this.enabledCallback = onEnabledListener;
   }

   @Override
   public void setAnalogOutputLevel(int value) {
      LuminController.getInstance().setAnalogOutputLevel(value);
   }

   @Override
   public boolean isMagicAudioSupported() {
      return LuminController.getInstance().isMagicAudioSupport();
   }

   @Override
   public void setDsd2Pcm(int value) {
      LuminController.getInstance().setDsd2Pcm(value);
   }

   @Override
   public void onPlaylistEnded() {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onPlaylistEnded();
      }
   }

   @Override
   public void getCredential(String key) {
      // The account name arrives through onCredentialNameChanged.
      LuminController.getInstance().getCredentialAccount(key);
   }

   @Override
   public boolean isLinnSupported() {
      return LuminController.getInstance().isLinnSupport();
   }

   @Override
   public void pause() {
      LuminController.getInstance().pause();
   }

   @Override
   public void setTidalUserName(String value) {
      LuminController.getInstance().setTidalUserName(value);
   }

   @Override
   public boolean isTidalSupported() {
      return LuminController.getInstance().isTidalSupport();
   }

   @Override
   public void next() {
      LuminController.getInstance().next();
   }

   @Override
   public void onSourceStateChanged(boolean en) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onSourceStateChanged(en);
      }
   }

   @Override
   public void setDeemphasis(boolean enabled) {
      LuminController.getInstance().setDeemphasis(enabled);
   }

   @Override
   public void onServerReady() {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onServerReady();
      }
   }

   @Override
   public void stop() {
      LuminController.getInstance().stop();
   }

   @Override
   public boolean isSongcastSupported() {
      return LuminController.getInstance().isSongcastSupport();
   }

   @Override
   public void previous() {
      LuminController.getInstance().previous();
   }

   @Override
   public void setPausedCallback(BooleanCallback onPausedListener) {
      LuminController.getInstance().getPosInfo();
      this.pausedCallback = onPausedListener;
   }

   @Override
   public int[] getPlaylistIds() {
      return LuminController.getInstance().getCurrentPlaylist();
   }

   @Override
   public void onIndexSelected(int index) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onIndexSelected(index);
      }
   }

   @Override
   public void setPlaybackClockSource(String id) {
      LuminController.getInstance().setPlaybackClockSource(id);
   }

   @Override
   public DeviceInfo getCurrentServer() {
      return MediaConverter.toDeviceInfo(LuminController.getInstance().getCurrentServer());
   }

   @Override
   public void setMetadataCallback(BooleanCallback onMetadataListener) {
      LuminController.getInstance().getMediaInfo();
      this.metadataCallback = onMetadataListener;
   }

   @Override
   public void onLoaded() {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onLoaded();
      }
   }

   @Override
   public void setFpMode(int value) {
      LuminController.getInstance().setFPMode(value);
   }

   @Override
   public void onBufferProgress(int progress) {
      BooleanCallback callback = this.onPlayStateChanged;
      if (callback != null) {
         callback.onResult(progress != 0);
      }
   }

   @Override
   public void onDeviceNameChanged(String deviceName) {
      ResultCallback<String> callback = this.deviceNameCallback;
      if (callback != null) {
         callback.onResult(deviceName);
      }
   }

   @Override
   public int getTrackCount() {
      return LuminController.getInstance().getTrackMax();
   }

   @Override
   public void onSeekPositionChanged(int position) {
      IntCallback callback = this.seekCallback;
      if (callback != null) {
         callback.onResult(position);
      }
   }

   @Override
   public byte[] getAlbumArtBytes() {
      // The native layer hands over no album art bytes; the art is at the item's albumArtURI.
      byte[] artBytes = null;
      if (artBytes == null) {
         return null;
      }

      byte[] result = new byte[artBytes.length];
      System.arraycopy(artBytes, 0, result, 0, artBytes.length);
      return result;
   }

   @Override
   public boolean isRaatSupported() {
      return LuminController.getInstance().isRAATSupport();
   }

   @Override
   public void onRepeatChanged(boolean repeat) {
      BooleanCallback callback = this.repeatCallback;
      if (callback != null) {
         callback.onResult(repeat);
      }
   }

   @Override
   public void onMetadataChanged(boolean changed) {
      BooleanCallback callback = this.metadataCallback;
      if (callback != null) {
         callback.onResult(changed);
      }
   }

   @Override
   public void setNetworkLED(boolean enabled) {
      LuminController.getInstance().setNetworkLED(enabled);
   }

   @Override
   public void setTuneInLogin() {
      LuminController.getInstance().setTuneInLogin();
   }

   @Override
   public void onVolumeChanged(int volume) {
      this.lastVolume = volume;
      IntCallback callback = this.volumeCallback;
      if (callback != null) {
         callback.onResult(volume);
      }
   }

   @Override
   public void onPlaybackStarted() {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onPlaybackStarted();
      }
   }

   @Override
   public void onSourceChanged(DeviceInfo device) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onSourceChanged(device);
      }
   }

   @Override
   public void setUriCallback(ResultCallback<String> onUriListener) {
      LuminController.getInstance().getMediaInfo();
      if (onUriListener != null) {
         this.uriCallback = onUriListener;
      }
   }

   @Override
   public void setRepeatCallback(BooleanCallback onRepeatListener) {
      LuminController.getInstance().getPosInfo();
      this.repeatCallback = onRepeatListener;
   }

   @Override
   public void onShuffleChanged(boolean shuffle) {
      BooleanCallback callback = this.shuffleCallback;
      if (callback != null) {
         callback.onResult(shuffle);
      }
   }

   @Override
   public void setFirmwareProtocol(int protocol) {
      LuminController.getInstance().luminServerFirmwareProtocol(protocol);
   }

   @Override
   public void setProductRoom(String value) {
      LuminController.getInstance().setProductRoom(value);
   }

   @Override
   public int getUntaggedCount() {
      return LuminController.getInstance().totalMatch("0$untagged");
   }

   @Override
   public int getTagCount(String tag) {
      return LuminController.getInstance().totalMatch(tag);
   }

   @Override
   public boolean isVeltabexSupported() {
      return LuminController.getInstance().isVeltabexSupport();
   }

   @Override
   public String getCurrentTitle() {
      MediaObject item = LuminController.getInstance().getCurrentPlaylistItem();
      return item != null ? item.getTitle() : null;
   }

   @Override
   public void onFirmwareProgress(int progress) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onFirmwareProgress(progress);
      }
   }

   @Override
   public void refreshCurrentArtist(String value) {
      LuminController.getInstance().getMediaInfo();
   }

   @Override
   public void removeMediaInBatch(int[] ids) {
      LuminController.getInstance().removeMediaInBatch(ids);
   }

   @Override
   public void onSkipChanged(boolean skip) {
      BooleanCallback callback = this.skipCallback;
      if (callback != null) {
         callback.onResult(skip);
      }
   }

   @Override
   public void setDurationCallback(IntCallback onDurationListener) {
      this.durationCallback = onDurationListener;
      LuminController.getInstance().getPosInfo();
   }

   @Override
   public void setSongcastMode(boolean enabled) {
      LuminController.getInstance().setSongcastMode(enabled);
   }

   @Override
   public void setVolControlDisable(int value) {
      LuminController.getInstance().setVolControlDisable(value);
   }

   @Override
   public void setOutputEnabled(int output, boolean enabled) {
      LuminController.getInstance().setOutputEnable(output, enabled);
   }

   @Override
   public void onPlaybackStopped() {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onPlaybackStopped();
      }
   }

   @Override
   public void onSeekResult(int result) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onSeekResult(result);
      }
   }

   @Override
   public int loadServer(String server) {
      return SQLService.getInstance().loadServer(server);
   }

   @Override
   public void onMuteStateChanged(boolean muted) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onMuteStateChanged(muted);
      }
   }

   @Override
   @NonNull
   public ArrayList<DeviceInfo> getRendererList() {
      ArrayList<DeviceInfo> arrayList = new ArrayList<>();
      DeviceData[] array = LuminController.getInstance().getRendererList();
      if (array != null) {
         for (DeviceData deviceData : array) {
            DeviceInfo deviceInfo = MediaConverter.toDeviceInfo(deviceData);
            if (deviceInfo != null) {
               arrayList.add(deviceInfo);
            }
         }
      }
      return arrayList;
   }

   @Override
   public void openMediaAfterCurrent(String[] metas) {
      LuminController.getInstance().openMediaAfterCurrent(metas);
   }

   @Override
   @NonNull
   public ArrayList<DeviceInfo> getSongcastDevices() {
      ArrayList<DeviceInfo> arrayList = new ArrayList<>();
      DeviceData[] array = LuminController.getInstance().getSongcastList();
      if (array != null) {
         for (DeviceData deviceData : array) {
            DeviceInfo deviceInfo = MediaConverter.toDeviceInfo(deviceData);
            if (deviceInfo != null) {
               arrayList.add(deviceInfo);
            }
         }
      }
      return arrayList;
   }

   @Override
   public void setTidalConnectEnable(boolean enabled) {
      LuminController.getInstance().setTidalConnectEnable(enabled);
   }

   @Override
   public void setCurrentRenderer(String name) {
      this.clearCallbacks();
      LuminController.getInstance().setCurrentRenderer(name);
   }

   @Override
   public void senderMetadata() {
      LuminController.getInstance().senderMetadata();
   }

   @Override
   public void openMediaAndPlayDelayed(String[] uris) {
      LuminController.getInstance().stop();

      try {
         Thread.sleep(500L);
      } catch (InterruptedException ex) {
         ex.printStackTrace();
      }

      LuminController.getInstance().openMediaAndPlay(uris);
   }

   @Override
   public ArrayList<SourceKey> getSourceList() {
      SourceRef[] entries = LuminController.getInstance().getSourceRefs();
      ArrayList<SourceKey> sources = new ArrayList<>();
      if (entries != null) {
         for(int i = 0; i < entries.length; ++i) {
            SourceRef sourceRef = entries[i];
            sources.add(new SourceKey(sourceRef.SourceName, sourceRef.SourceType, sourceRef.IsVisible, i));
         }
      }

      return sources;
   }

   @Override
   public void setInvertPhaseEnable(boolean enabled) {
      LuminController.getInstance().setInvertPhaseEnable(enabled);
   }

   @Override
   public void onServerMessage(String message) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onServerMessage(message);
      }
   }

   @Override
   public void onStatusCode(int code) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onStatusCode(code);
      }
   }

   @Override
   public void setResamplingDetail(int fileKind, int fromRate, int toRate, int bitDepth, int reserved) {
      LuminController.getInstance().setResamplingDetail(fileKind, fromRate, toRate, bitDepth, reserved);
   }

   @Override
   public boolean isPlexSupported() {
      return LuminController.getInstance().isPlexSupport();
   }

   @Override
   public void onReceiverChanged(boolean en) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onReceiverChanged(en);
      }
   }

   @Override
   public void onTitleChanged(String title) {
      ResultCallback<String> callback = this.titleCallback;
      if (callback != null) {
         callback.onResult(title);
      }
   }

   @Override
   public void setRatingCallback(IntCallback onRatingListener) {
      LuminController.getInstance().getMediaInfo();
      this.ratingCallback = onRatingListener;
   }

   @Override
   public void openMedia(String[] metas) {
      LuminController.getInstance().openMedia(metas);
   }

   @Override
   public String getProductRoom(String uuid) {
      return LuminController.getInstance().getProductRoom(uuid);
   }

   @Override
   public boolean isServerRescanSupported() {
      return LuminController.getInstance().isServerRescanSupport();
   }

   @Override
   public String getTuneInId() {
      return LuminController.getInstance().getTuneInId();
   }

   @Override
   public void onErrorMessage(String message) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onErrorMessage(message);
      }
   }

   @Override
   public String getServerDbPath(String uuid) {
      return SQLService.getInstance().getServerDbPath(uuid);
   }

   @Override
   public void onLoadingChanged(boolean loading) {
      ConfigManager.getInstance().getAppSettings().setServerDBProcessing(loading);
      BooleanCallback callback = this.loadingCallback;
      if (callback != null) {
         callback.onResult(loading);
      }
   }

   @Override
   public void stopConversion() {
      SQLService.getInstance().stopConversion();
   }

   @Override
   public void onConnectedChanged(boolean connected) {
      BooleanCallback callback = this.connectedCallback;
      if (callback != null) {
         callback.onResult(connected);
      }
   }

   @Override
   public void setServerNetworkLed(boolean value) {
      LuminController.getInstance().luminServerSetNetworkLED(value);
   }

   @Override
   public void setErrorCallback(BooleanCallback onErrorListener) {
      LuminController.getInstance().getPosInfo();
      this.errorCallback = onErrorListener;
   }

   @Override
   public void setTimestampListener(PlaybackController.LongValueListener timestampListener) {
      this.timestampListener = timestampListener;
      LuminController.getInstance().getPosInfo();
   }

   @Override
   public boolean isVolumeControlSupported() {
      return LuminController.getInstance().isVolumeControlSupport();
   }

   @Override
   public void selectServer(String svr) {
      SQLService.getInstance().stopConversion();
      LuminController.getInstance().setCurrentServer(svr);
   }

   @Override
   public void onSearchDone(boolean done) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onSearchDone(done);
      }
   }

   @Override
   public void onPathChanged(String path) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onPathChanged(path);
      }
   }

   @Override
   public MediaItem parseMediaObject(String didl) {
      return MediaConverter.toDataObject(MediaObject.getMediaObjectFromDIDL(didl));
   }

   @Override
   public String getServerDbVersion() {
      // Empty when the server has no library database (the device answers 0).
      int version = LuminController.getInstance().getServerDbVersion();
      return version > 0 ? String.valueOf(version) : "";
   }

   @Override
   public void receiverPlay() {
      LuminController.getInstance().receiverPlay();
   }

   @Override
   public void resumeIfNeeded() {
      if (!this.idle) {
         LuminController.getInstance().discoverDevices();
      }
   }

   @Override
   public void onDeviceUpdate(DeviceInfo device, boolean isNew) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onDeviceUpdate(device, isNew);
      }
   }

   @Override
   public void onBufferingChanged(boolean buffering) {
      BooleanCallback callback = this.bufferingCallback;
      if (callback != null) {
         callback.onResult(buffering);
      }
   }

   @Override
   public void setPlayStateCallback(BooleanCallback playStateCallback) {
      LuminController.getInstance().getPosInfo();
      this.onPlayStateChanged = playStateCallback;
   }

   @Override
   public void refreshPlexUser() {
      LuminController.getInstance().getPlexUserInfo();
   }

   @Override
   public void moveMedia(int id, int afterId) {
      LuminController.getInstance().moveMedia(id, afterId);
   }

   @Override
   public boolean isAnalogBalanceSupported() {
      return LuminController.getInstance().isAnalogBalanceSupport();
   }

   @Override
   public void onPlaybackReset() {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onPlaybackReset();
      }
   }

   @Override
   public void setOauth(String devName, String producer, String productName, String serverId, String productCode, int deviceId, String pluginType) {
      LuminController.getInstance().setOauth(devName, producer, productName, serverId, productCode, deviceId, pluginType);
   }

   @Override
   public void onMediaSourceChanged(String source) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onMediaSourceChanged(source);
      }
   }

   @Override
   public void setFpBrightnessServer(int value) {
      LuminController.getInstance().luminServerSetFPBrightness(value);
   }

   @Override
   public void setResampling(int value) {
      LuminController.getInstance().setResampling(value);
   }

   @Override
   public void resetVolumeControl() {
      LuminController.getInstance().getVolControlDisable();
   }

   @Override
   public void setSourceIndex(int value) {
      LuminController.getInstance().setSourceByIndex(value);
   }

   @Override
   public void onDurationChanged(int duration) {
      IntCallback callback = this.durationCallback;
      if (callback != null) {
         callback.onResult(duration);
      }
   }

   @Override
   public void removeRenderer(String name) {
      LuminController.getInstance().removeRenderer(name);
   }

   @Override
   public void setSourceByIdx(int value) {
      LuminController.getInstance().setSourceByIndex(value);
   }

   @Override
   public void onProgressUpdated(int id, int ms) {
      IntCallback callback = this.intCallbacks.get(id);
      if (callback != null) {
         callback.onResult(ms);
      }
   }

   @Override
   public String getServerDbHash() {
      return LuminController.getInstance().getServerDbHash();
   }

   @Override
   public void onStoppedChanged(boolean stopped) {
      BooleanCallback callback = this.stoppedCallback;
      if (callback != null) {
         callback.onResult(stopped);
      }
   }

   @Override
   public void setMuteCallback(BooleanCallback onMuteListener) {
      LuminController.getInstance().getMute();
      this.muteCallback = onMuteListener;
   }

   @Override
   public void setSkipCallback(BooleanCallback onSkipListener) {
      LuminController.getInstance().getPosInfo();
      this.skipCallback = onSkipListener;
   }

   @Override
   public void onMuteChanged(boolean muted) {
      BooleanCallback callback = this.muteCallback;
      if (callback != null) {
         callback.onResult(muted);
      }
   }

   @Override
   public void refreshMute() {
      LuminController.getInstance().getMute();
   }

   @Override
   public void setRendererName(String name) {
      LuminController.getInstance().setProductRoom(name);
   }

   @Override
   public void setPlaybackListener(PlaybackController.PlaybackListener playbackListener) {
      this.listenerRef = new WeakReference<>(playbackListener);
   }

   @Override
   public void setStandby(boolean standby) {
      LuminController.getInstance().setStandby(standby);
   }

   @Override
   public void onSongTitleChanged(String title) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onSongTitleChanged(title);
      }
   }

   @Override
   public void applyAnalogOutputLevel(int value) {
      LuminController.getInstance().setAnalogOutputLevel(value);
   }

   @Override
   public void onPositionChanged(int position) {
      IntCallback callback = this.positionCallback;
      if (callback != null) {
         callback.onResult(position);
      }
   }

   @Override
   public void setSpotifyEnable(boolean enabled) {
      LuminController.getInstance().setSpotifyEnable(enabled);
   }

   @Override
   public boolean isSpotifySupported() {
      return LuminController.getInstance().isSpotifySupport();
   }

   @Override
   public void refreshPlexEnable() {
      LuminController.getInstance().getPlexEnable();
   }

   @Override
   public void registerStringCallback(int id, ResultCallback<String> callback) {
      if (callback != null) {
         synchronized(this.weakCallbacks) {
            this.weakCallbacks.add(new WeakReference<>(callback));
         }
      }

      LuminController.getInstance().luminServerGetAboutString(id);
   }

   @Override
   public void downloadLuminServerFirmware(int firmwareId) {
      LuminController.getInstance().luminServerFirmwareDownload(firmwareId);
   }

   @Override
   public void setQueueIndexCallback(IntCallback onQueueIndexListener) {
      // Stores the listener before the getIDArray request; refreshRadioList sends the same request
      // without touching any listener.
      this.queueIndexCallback = onQueueIndexListener;
      LuminController.getInstance().getIDArray();
   }

   @Override
   public void setPlexEnable(boolean enabled) {
      LuminController.getInstance().setPlexEnable(enabled);
   }

   @Override
   public void setConnectedCallback(BooleanCallback onConnectedListener) {
      LuminController.getInstance().getPosInfo();
      this.connectedCallback = onConnectedListener;
   }

   @Override
   public void requestLuminServerFirmware(int firmwareId) {
      LuminController.getInstance().luminServerFirmwareGetCurrent(firmwareId);
   }

   @Override
   public boolean isUsFilterSupported() {
      return LuminController.getInstance().isUsFilterSupport1();
   }

   @Override
   public void setTrackCountCallback(IntCallback onTrackListener) {
      LuminController.getInstance().getMediaInfo();
      this.trackCountCallback = onTrackListener;
   }

   @Override
   public boolean isInputLabelSupported() {
      return LuminController.getInstance().isInputLabelSupport();
   }

   @Override
   public String getSongcastSender() {
      return LuminController.getInstance().getSongcastSender();
   }

   @Override
   public void setLeedhVolumeEnable(boolean enabled) {
      LuminController.getInstance().setLeedhVolumeEnable(enabled);
   }

   @Override
   public void onSongArtistChanged(String artist) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onSongArtistChanged(artist);
      }
   }

   @Override
   public String getCurrentProductRoom() {
      return LuminController.getInstance().getCurrentProductRoom();
   }

   @Override
   public void startNetworkIfNeeded() {
      if (this.idle) {
         try {
            Thread.sleep(500L);
            if (this.upnp != null) {
               // getInstance runs a new _init when stopNetworking released the controller
               LuminController.getInstance();
               Thread.sleep(500L);
               this.upnp.startNetwork();
               // idle is cleared as soon as startNetwork returns, before subscription and
               // discovery, so an exception in those later steps still leaves the state as
               // running.
               this.idle = false;
               Thread.sleep(1500L);
               LuminController.getInstance().subscribeLinnService();
               LuminController.getInstance().discoverDevices();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   @Override
   public boolean isLeedhVolumeSupported() {
      return LuminController.getInstance().isLeedhVolumeSupport();
   }

   @Override
   public void checkLuminServerFirmware(int firmwareId) {
      LuminController.getInstance().luminServerFirmwareCheckNew(firmwareId);
   }

   @Override
   public void setShuffle(boolean value) {
      LuminController.getInstance().setShuffle(value);
   }

   @Override
   public boolean isServerFPBrightnessSupported() {
      return LuminController.getInstance().isServerFPBrightnessSupport();
   }

   @Override
   public void onEnabledChanged(boolean enabled) {
      BooleanCallback callback = this.enabledCallback;
      if (callback != null) {
         callback.onResult(enabled);
      }
   }

   @Override
   public void onSongUrlChanged(String url) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onSongUrlChanged(url);
      }
   }

   @Override
   public void setSpotifyNormalization(boolean value) {
      LuminController.getInstance().setSpotifyNormalization(value);
   }

   @Override
   public void onErrorStateChanged(boolean error) {
      BooleanCallback callback = this.errorCallback;
      if (callback != null) {
         callback.onResult(error);
      }
   }

   @Override
   public void upgradeLuminServer(int firmwareId) {
      LuminController.getInstance().luminServerFirmwareUpgrade(firmwareId);
   }

   @Override
   public int getTotalCount() {
      return LuminController.getInstance().getPlaylistCount();
   }

   @Override
   public void refreshVolume() {
      LuminController.getInstance().getVolume();
   }

   @Override
   public void setInputLabel(int index, String value) {
      LuminController.getInstance().setInputLabel(index, value);
   }

   @Override
   public void factoryResetLuminServer(int firmwareId) {
      LuminController.getInstance().luminServerFirmwareFactoryReset(firmwareId);
   }

   @Override
   public void onTimestampUpdated(int id, long timestamp) {
      PlaybackController.LongValueListener listener = this.timestampListener;
      if (listener != null) {
         listener.onValue(id, timestamp);
      }
   }

   @Override
   public void downloadMagicAudioFirmware(int firmwareId) {
      LuminController.getInstance().getMagicAudioFirmwareDownload(firmwareId);
   }

   @Override
   public void requestMagicAudioFirmware(int firmwareId) {
      LuminController.getInstance().getMagicAudioFirmwareGetCurrent(firmwareId);
   }

   @Override
   public boolean isRendererSelected() {
      return LuminController.getInstance().isRendererSelected();
   }

   @Override
   public void openMediaAt(String[] metas, Integer index, boolean isExternal) {
      if (index == null) {
         LuminController.getInstance().openMediaAt(metas, 0, isExternal);
      } else if (index.intValue() == -1) {
         LuminController.getInstance().openMediaResolved(metas, -1, isExternal);
      } else {
         LuminController.getInstance().openMediaAt(metas, index, isExternal);
      }
   }

   @Override
   public void onPresetChanged(int preset) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onPresetChanged(preset);
      }
   }

   @Override
   public void setCredentialEnabled(String value, boolean enabled) {
      LuminController.getInstance().setCredentialEnabled(value, enabled);
   }

   @Override
   public void onFolderChanged(boolean changed) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onFolderChanged(changed);
      }
   }

   @Override
   public void onPlayerReset() {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onPlayerReset();
      }
   }

   @Override
   public void onPlaylistChanged(String playlistName) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onPlaylistChanged(playlistName);
      }
   }

   @Override
   public void onSourceNameChanged(String name) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onSourceNameChanged(name);
      }
   }

   @Override
   public void onToggleModeChanged(ToggleMode mode) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onToggleModeChanged(mode);
      }
   }

   @Override
   public void onDeviceSelected(DeviceInfo device) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onDeviceSelected(device);
      }
   }

   @Override
   public void setDefaultRadioEnable(boolean enabled) {
      LuminController.getInstance().setDefaultRadioEnable(enabled);
   }

   @Override
   public int getCurrentSongIndex() {
      return LuminController.getInstance().getCurrentSongIndex();
   }

   @Override
   public boolean isDefaultRadioSupported() {
      return LuminController.getInstance().isDefaultRadioSupport();
   }

   @Override
   public boolean isVeltabexEnabled() {
      return LuminController.getInstance().isVeltabexEnabled();
   }

   @Override
   public void setRaatEnable(boolean enabled) {
      LuminController.getInstance().setRAATEnable(enabled);
   }

   @Override
   public DeviceInfo getCurrentRenderer() {
      return MediaConverter.toDeviceInfo(LuminController.getInstance().getCurrentRenderer());
   }

   @Override
   public void onSongcastChanged(boolean songcast) {
      PlaybackController.PlaybackListener listener = this.getListener();
      if (listener != null) {
         listener.onSongcastChanged(songcast);
      }
   }

   @Override
   public boolean isUsingTidalOAuth() {
      return LuminController.getInstance().isUsingTidalOAuth();
   }

   @Override
   public void rescanLuminServer() {
      LuminController.getInstance().luminServerRescan();
   }

   @Override
   public void onRatingChanged(int rating) {
      IntCallback callback = this.ratingCallback;
      if (callback != null) {
         callback.onResult(rating);
      }
   }

   @Override
   public boolean subscribeLinnService() {
      return LuminController.getInstance().subscribeLinnService();
   }

   @Override
   public void setVeltabexToken(String token) {
      // The native layer has no setter for the Veltabex token: the renderer gets it at login.
   }

   @Override
   public void onPositionUpdated(long position, long duration) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onPositionUpdated(position, duration);
      }
   }

   @Override
   public void onRendererListChanged() {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onRendererListChanged();
      }
   }

   @Override
   public void openMediaAndPlay(String[] paths) {
      LuminController.getInstance().openMediaAndPlay(paths);
   }

   @Override
   public void onServerChanged(String server) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onServerChanged(server);
      }
   }

   @Override
   public void setMqaMode(int value) {
      LuminController.getInstance().setMQAMode(value);
      LuminController.getInstance().getMQAMode();
   }

   @Override
   public String getTidalCountryCode() {
      return LuminController.getInstance().getTidalCountryCode();
   }

   @Override
   public boolean isTidalConnectSupported() {
      return LuminController.getInstance().isTidalConnectSupport();
   }

   @Override
   public void checkMagicAudioFirmware(int firmwareId) {
      LuminController.getInstance().getMagicAudioFirmwareCheckNew(firmwareId);
   }

   @Override
   public void setTidalCountryCode(String countryCode) {
      // The native layer has no setter for the country code alone; setOauth carries it.
   }

   @Override
   public boolean isExternalClockSupported() {
      return LuminController.getInstance().isExternalClockSupport();
   }

   @Override
   public boolean isLuminServer() {
      return LuminController.getInstance().isLuminserver();
   }

   @Override
   public void onShuffleModeChanged(boolean enabled) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onShuffleModeChanged(enabled);
      }
   }

   @Override
   public void onServerListChanged() {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onServerListChanged();
      }
   }

   @Override
   public void onVolumeStepChanged(int step) {
      IntCallback callback = this.volumeStepCallback;
      if (callback != null) {
         callback.onResult(step);
      }
   }

   @Override
   public void onQueueIndexChanged(int index) {
      IntCallback callback = this.queueIndexCallback;
      if (callback != null) {
         callback.onResult(index);
      }
   }

   @Override
   public void upgradeMagicAudioFirmware(int firmwareId) {
      LuminController.getInstance().getMagicAudioFirmwareUpgrade(firmwareId);
   }

   @Override
   public void refreshLuminServerSwitch() {
      LuminController.getInstance().luminServerGetSmbEnable();
   }

   @Override
   public void onArtistChanged(String artist) {
      ResultCallback<String> callback = this.artistCallback;
      if (callback != null) {
         callback.onResult(artist);
      }
   }

   @Override
   public boolean isLuminX1() {
      return LuminController.getInstance().isLuminX1();
   }

   @Override
   public boolean hasServerDb(String uuid) {
      return SQLService.getInstance().hasServerDb(uuid);
   }

   @Override
   public void upgradeMagicAudioFirmwareDownload(int firmwareId) {
      LuminController.getInstance().getMagicAudioFirmwareDownloadUpgrade(firmwareId);
   }

   @Override
   public void checkLastMagicAudioFirmware(int firmwareId) {
      LuminController.getInstance().getMagicAudioFirmwareLastCheckNew(firmwareId);
   }

   @Override
   public void onPlayerIndexChanged(int index) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onPlayerIndexChanged(index);
      }
   }

   @Override
   public void onDatabaseReplaced(String uuid, String path) {
      Logger.debug(TAG, "currentDBReplaceCallback uuid:" + uuid + " path:" + path);
      // The version is recorded and the library reads the new file; the app is told it is ready.
      SQLService.getInstance().updateServer(uuid, getServerDbVersion());
      // The cache entry for the uuid is dropped only after the new version is stored, and the
      // upnp-only flag is cleared before the ready event is posted, so observers of
      // serverDBReadyEvent find the settings already updated.
      getDataCache().deleteDatabase(uuid);
      ConfigManager.getInstance().getAppSettings().setServerIsUpnpOnly(false);
      // The event carries the uuid as its first value and the new database path as its second.
      AppSettings.ServerDbReady ready = new AppSettings.ServerDbReady();
      ready.first = uuid;
      ready.second = path;
      ConfigManager.getInstance().getAppSettings().serverDBReadyEvent.postValue(ready);
   }

   @Override
   public void setIntCallback(int callbackId, IntCallback intCallback) {
      LuminController.getInstance().getMagicAudioFirmwareProgress(callbackId);
      this.intCallbacks.put(callbackId, intCallback);
   }

   @Override
   public void downloadDatabaseInBackground(String uuid) {
      SQLService.getInstance().downloadDatabaseInBackground(uuid);
   }

   @Override
   public void updateMagicAudioProgress(int progress) {
      LuminController.getInstance().getMagicAudioFirmwareProgress(progress);
   }

   @Override
   public void setMqaModeCallback(IntCallback onMqaModeListener) {
      LuminController.getInstance().getMQAMode();
      this.mqaModeCallback = onMqaModeListener;
   }

   @Override
   public void setLedControl(boolean enabled) {
      LuminController.getInstance().setNetworkLED(enabled);
   }

   @Override
   public void onRepeatStateChanged(boolean enabled) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onRepeatStateChanged(enabled);
      }
   }

   @Override
   public void unselectMediaRenderer() {
      LuminController.getInstance().unselectMediaRenderer();
   }

   @Override
   public void reportLuminServerProgress(int progress) {
      LuminController.getInstance().luminServerFirmwareProgress(progress);
   }

   @Override
   public String getVeltabexAppId() {
      return LuminController.getInstance().getVeltabexAppId();
   }

   @Override
   public void setStateCallback(IntCallback onStateListener) {
      this.stateCallback = onStateListener;
      LuminController.getInstance().getPosInfo();
   }

   @Override
   public boolean isLuminAmp() {
      return LuminController.getInstance().isLuminAmp();
   }

   @Override
   public void onAlbumChangedString(String album) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onAlbumChangedString(album);
      }
   }

   @Override
   public boolean isLuminD3() {
      return LuminController.getInstance().isLuminD3();
   }

   @Override
   public String getTidalUserName() {
      return LuminController.getInstance().getTidalUserName();
   }

   @Override
   public void setVolumeCallback(IntCallback onVolumeListener) {
      LuminController.getInstance().getVolume();
      this.volumeCallback = onVolumeListener;
   }

   @Override
   public void onCredentialNameChanged(String changed) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onCredentialNameChanged(changed);
      }
   }

   @Override
   public void onPlaylistNameChanged(String name) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onPlaylistNameChanged(name);
      }
   }

   @Override
   public void onUriChanged(String uri) {
      ResultCallback<String> callback = this.uriCallback;
      if (callback != null) {
         callback.onResult(uri);
      }
   }

   @Override
   public void onStandbyChanged(boolean standby) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onStandbyChanged(standby);
      }
   }

   @Override
   public int getPlayerState() {
      return this.lastStateCode;
   }

   @Override
   public boolean isLuminW1() {
      if (LuminController.getInstance().isLuminDAC()) {
         return true;
      }
      DeviceInfo renderer = this.getCurrentRenderer();
      return renderer != null && (VendorChecks.MODEL_NAME.equalsIgnoreCase(renderer.model) || VendorChecks.ALT_MODEL_NAME.equalsIgnoreCase(renderer.model));
   }

   @Override
   public void resetMagicAudioFirmware(int firmwareId) {
      LuminController.getInstance().getMagicAudioFirmwareFactoryReset(firmwareId);
   }

   @Override
   public void onProgressChanged(int current, int total) {
      ConfigManager.getInstance().getAppSettings().setCurrentDBScanProgress(current, total);
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onProgressChanged(current, total);
      }
   }

   @Override
   public void onSenderChanged(boolean sender) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onSenderChanged(sender);
      }
   }

   @Override
   public void onPlaybackIndexChanged(int index) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onPlaybackIndexChanged(index);
      }
   }

   @Override
   public void onUpnpInfo(String resampleMode, String outType, String volMax) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onUpnpInfo(resampleMode, outType, volMax);
      }
   }

   @Override
   public boolean isLuminSupportDSD256() {
      return LuminController.getInstance().isLuminSupportDsd256();
   }

   @Override
   public void initialize() {
      // The first poll runs one interval after this call, on the worker thread.
      this.getWorkerHandler().postDelayed(this.pollRunnable, this.pollIntervalMs);
      if (this.upnpManager == null) {
         this.upnpManager = UPnP_Manager.getInstance();
         this.upnpManager.setListener(this);
         this.upnpManager.setInternalListener(this);
      }

      if (this.controller == null) {
         this.controller = LuminController.getInstance();
      }

      if (Logger.isVerbose()) {
         Logger.verboseLog(TAG, "!!!!!!!!!!!!!!!!Debug mode ON");
         Logger.verboseLog(TAG, "ARCH " + System.getProperty("os.arch"));

         // Lists the loaded platinum native libraries from the process memory map
         try {
            Set<String> fileSet = new HashSet<>();
            String fileAddress = "/proc/" + android.os.Process.myPid() + "/maps";
            BufferedReader bfr = new BufferedReader(new FileReader(fileAddress));

            String line;
            // Each line of the maps file describes one mapped region and ends with the file path
            // after the last space; the set keeps each library once, since a library can span
            // several regions.
            while((line = bfr.readLine()) != null) {
               if (line.endsWith(".so") && line.contains("libplatinum")) {
                  fileSet.add(line.substring(line.lastIndexOf(" ") + 1));
               }
            }

            for (String file : fileSet) {
               Log.v("Ldd", file);
            }

            bfr.close();
         } catch (FileNotFoundException e) {
            e.printStackTrace();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      // The Database folder is created when missing, and SQLService is given its path only when a
      // context is available; with no context the database path is not set here.
      Context context = ConfigManager.getInstance().getAppSettings().getContext();
      File subDir = null;
      if (context != null) {
         subDir = PackageUtils.getSubDir(context, "Database");
         if (!subDir.exists()) {
            subDir.mkdir();
         }
      }

      if (subDir != null) {
         SQLService.getInstance().initDbPath(subDir.toString());
      }

      // Three cases: idle with no UPnP object creates and starts one, idle with an existing one
      // restarts it the way startNetworkIfNeeded does, and a running network only triggers
      // discovery.
      if (this.idle) {
         try {
            Thread.sleep(500L);
            if (this.upnp == null) {
               Thread.sleep(10L);
               // The first start creates the UPnP object, attaches the controller's handle as its
               // control point and starts it, about 510 ms after reaching this branch.
               this.upnp = new UPnP();
               this.upnp.addCtrlPoint(LuminController.getInstance().getHandle());
               this.upnp.start();
               this.idle = false;
               LuminController.getInstance().discoverDevices();
            } else {
               // getInstance runs a new _init when stopNetworking released the controller
               LuminController.getInstance();
               Thread.sleep(500L);
               this.upnp.startNetwork();
               this.idle = false;
               Thread.sleep(1500L);
               LuminController.getInstance().subscribeLinnService();
               LuminController.getInstance().discoverDevices();
            }

            Logger.debug(TAG, "init finish");
         } catch (Exception e) {
            e.printStackTrace();
         }
      } else {
         LuminController.getInstance().discoverDevices();
      }
   }

   @Override
   public boolean isRaatEnabled() {
      // The native layer answers getRAATEnable only through an event; there is no synchronous read.
      return false;
   }

   @Override
   public void setMagicAudioFirmwareProtocol(int firmwareId) {
      LuminController.getInstance().getMagicAudioFirmwareProtocol(firmwareId);
   }

   @Override
   public void release() {
      Logger.debug(TAG, "release");
      LuminController.getInstance().releaseInstance();
      UPnP upnp = this.upnp;
      if (upnp != null) {
         upnp.stopNetwork();
         this.upnp = null;
      }

      this.idle = true;
      LuminController.releaseInstance();

      try {
         // Removing the runnable ends the poll loop, because pollRunnable only reschedules itself
         // when it runs.
         this.getWorkerHandler().removeCallbacks(this.pollRunnable);
      } catch (Exception ex) {
         Logger.error(TAG, ex.toString());
      }

      System.gc();
   }

   @Override
   @NonNull
   public ArrayList<DeviceInfo> getServerList() {
      ArrayList<DeviceInfo> arrayList = new ArrayList<>();
      DeviceData[] array = LuminController.getInstance().getServerList();
      if (array != null) {
         for (DeviceData deviceData : array) {
            DeviceInfo deviceInfo = MediaConverter.toDeviceInfo(deviceData);
            if (deviceInfo != null) {
               arrayList.add(deviceInfo);
            }
         }
      }
      return arrayList;
   }

   @Override
   public void refreshTime() {
      LuminController.getInstance().getTime();
   }

   @Override
   public void setChannelBit(int value) {
      LuminController.getInstance().setMaxVolume(value);
   }

   @Override
   public void setPositionCallback(IntCallback onPositionListener) {
      this.positionCallback = onPositionListener;
      LuminController.getInstance().getPosInfo();
   }

   @Override
   public void setReceiverSender(String sender, String receiver) {
      LuminController.getInstance().receiverSetSender(sender, receiver);
   }

   @Override
   public boolean getSearchCap() {
      // A server that can search reports its capabilities; none or an empty list means it cannot.
      return !TextUtils.isEmpty(LuminController.getInstance().getSearchCap());
   }

   /**
    * Not part of the interface; getCurrentSource uses it for the index of the selected source.
    */
   public int getSourceIndex() {
      return LuminController.getInstance().getSourceIdx();
   }

   @Override
   public MediaItem getMediaItem(int id) {
      return MediaConverter.toDataObject(LuminController.getInstance().getPlaylistItem(id));
   }

   @Override
   public void unselectMediaServer() {
      LuminController.getInstance().unselectMediaServer();
   }

   @Override
   public void changeRadioChannel(int id) {
      LuminController.getInstance().radioChannelChange(id);
   }

   @Override
   public boolean isPlaying() {
      return this.lastPlaying;
   }

   @Override
   public int[] getSelectedIds() {
      return LuminController.getInstance().getCurrentRadioList();
   }

   @Override
   public void onRoomNameChanged(String name) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onRoomNameChanged(name);
      }
   }

   /**
    * Read fresh on every event, so a new setPlaybackListener takes effect for the next event;
    * returns null when nothing was set or the listener has been collected.
    */
   public final PlaybackController.PlaybackListener getListener() {
      WeakReference<PlaybackController.PlaybackListener> ref = this.listenerRef;
      if (ref != null) {
         return ref.get();
      }
      return null;
   }

   @Override
   public void onConnectionStateChanged(boolean connected) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onConnectionStateChanged(connected);
      }
   }

   @Override
   public void getResamplingDetailAsync(int volMax, int isVol, int outType, int volList, PlaybackController.QuadStringListener callback) {
      this.actionCallbacks.put(volMax, callback);
      LuminController.getInstance().getResamplingDetail(volMax, isVol, outType, volList);
   }

   @Override
   public void notifyStringCallbacks(String value) {
      ArrayList<WeakReference<ResultCallback<String>>> deadRefs = new ArrayList<>();
      ArrayList<WeakReference<ResultCallback<String>>> snapshot;
      synchronized(this.weakCallbacks) {
         snapshot = new ArrayList<>(this.weakCallbacks);
      }

      Iterator<WeakReference<ResultCallback<String>>> iterator = snapshot.iterator();

      while(iterator.hasNext()) {
         WeakReference<ResultCallback<String>> cb = iterator.next();
         ResultCallback<String> registered = cb.get();
         if (registered != null) {
            registered.onResult(value);
            continue;
         }
         deadRefs.add(cb);
      }

      if (deadRefs.size() > 0) {
         synchronized(this.weakCallbacks) {
            this.weakCallbacks.removeAll(deadRefs);
         }
      }
   }

   @Override
   public FirmwareInfo getRadioData(int id) {
      return MediaConverter.toRadioData(LuminController.getInstance().getRadioChannel(id));
   }

   @Override
   public void onProcessStateChanged(ProcessState state) {
      ConfigManager.getInstance().getAppSettings().setCurrentServerDBState(state);
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onProcessStateChanged(state);
      }
   }

   @Override
   public void setSeekCallback(IntCallback onSeekListener) {
      this.seekCallback = onSeekListener;
      LuminController.getInstance().getPosInfo();
   }

   @NonNull
   public final Handler getWorkerHandler() {
      if (this.workerHandler == null) {
         HandlerThread thread = new HandlerThread(TAG);
         thread.start();
         this.workerHandler = new Handler(thread.getLooper());
      }
      return this.workerHandler;
   }

   @Override
   public void refreshServerList() {
      LuminController.getInstance().discoverDevices();
   }

   @Override
   public boolean isLedControl() {
      return LuminController.getInstance().isLEDControl();
   }

   @Override
   @NonNull
   public ArrayList<DeviceInfo> getSenderList() {
      ArrayList<DeviceInfo> arrayList = new ArrayList<>();
      DeviceData[] array = LuminController.getInstance().getSongcastList();
      if (array != null) {
         for (DeviceData deviceData : array) {
            DeviceInfo deviceInfo = MediaConverter.toDeviceInfo(deviceData);
            if (deviceInfo != null) {
               arrayList.add(deviceInfo);
            }
         }
      }
      return arrayList;
   }

   @Override
   public int getCurrentSongId() {
      return LuminController.getInstance().getCurrentTrackIdx();
   }

   @Override
   public String getTidalToken() {
      return LuminController.getInstance().getTidalToken();
   }

   @Override
   public void onFirmwareVersionChanged(String version) {
      this.lastFirmwareVersion = version;
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onFirmwareVersionChanged(version);
      }
   }

   /**
    * Takes each lock in turn, never both at once. The single-listener fields and the keyed maps
    * are left as they are.
    */
   public final void clearCallbacks() {
      synchronized(this.listeners) {
         this.listeners.clear();
      }

      synchronized(this.weakCallbacks) {
         this.weakCallbacks.clear();
      }
   }

   @Override
   public String getFirmwareVersion() {
      return this.lastFirmwareVersion;
   }

   @Override
   public void setVeltabexEnable(boolean enabled) {
      LuminController.getInstance().setCredentialEnabled(AppSettings.VELTABEX_SERVICE_ID, enabled);
   }

   @Override
   public void setInputSource(int value) {
      LuminController.getInstance().setSourceByIndex(value);
   }

   @Override
   public void setAccount(String userName, String password) {
      if (!TextUtils.isEmpty(userName)) {
         LuminController.getInstance().reloginCredentialService(userName, password);
      }
   }

   @Override
   public void refreshRadioList() {
      LuminController.getInstance().getIDArray();
   }

   @Override
   public void onSongcastListChanged() {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onSongcastListChanged();
      }
   }

   @Override
   public void setBufferingCallback(BooleanCallback onBufferingListener) {
      LuminController.getInstance().getPosInfo();
      this.bufferingCallback = onBufferingListener;
   }

   @Override
   public void setScreensaver(int value) {
      // value is in minutes; the renderer takes hours and minutes
      LuminController.getInstance().setScreensaver(value / 60, value % 60);
   }

   @Override
   public void onReadyChanged(boolean ready) {
      BooleanCallback callback = this.readyCallback;
      if (callback != null) {
         callback.onResult(ready);
      }
   }

   @Override
   public void setTitleCallback(ResultCallback<String> onTitleListener) {
      LuminController.getInstance().getMediaInfo();
      this.titleCallback = onTitleListener;
   }

   @Override
   public void onMqaModeChanged(int mode) {
      IntCallback callback = this.mqaModeCallback;
      if (callback != null) {
         callback.onResult(mode);
      }
   }

   @Override
   public void setReadyCallback(BooleanCallback onReady) {
      LuminController.getInstance().getPosInfo();
      this.readyCallback = onReady;
   }

   @Override
   public void selectSource(String source) {
      LuminController.getInstance().setSourceByType(source);
   }

   @Override
   public MediaItem getCurrentMediaItem() {
      return MediaConverter.toDataObject(LuminController.getInstance().getCurrentPlaylistItem());
   }

   @Override
   public void setTidalEnable(boolean enabled) {
      LuminController.getInstance().setCredentialEnabled(AppSettings.TIDAL_SERVICE_ID_V1, enabled);
   }

   @Override
   public void setAutoPlay(boolean enabled) {
      LuminController.getInstance().setMagicPlayEnable(enabled);
   }

   @Override
   public void onClockSourceChanged(String source) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onClockSourceChanged(source);
      }
   }

   @Override
   public void onResamplingDetail(String type, String value1, String value2, String value3) {
      try {
         int typeId = Integer.parseInt(type);
         PlaybackController.QuadStringListener listener = this.actionCallbacks.get(typeId);
         // PCM output falls back to the listener registered for DSD
         if (listener == null && typeId == SettingKey.PCM_OUT_BIT.getValue()) {
            listener = this.actionCallbacks.get(SettingKey.DSD.getValue());
         }
         // With no listener the reply is dropped; a found listener stays in the map for later
         // replies.
         if (listener != null) {
            listener.onResult(typeId, value1, value2, value3);
         }
      } catch (NumberFormatException e) {
         Logger.error(TAG, e.toString());
      }
   }

   @Override
   public void refreshAlbums() {
      LuminController.getInstance().luminServerGetServerState();
   }

   @Override
   public void setLoadingCallback(BooleanCallback onLoadingListener) {
      LuminController.getInstance().getPosInfo();
      this.loadingCallback = onLoadingListener;
   }

   @Override
   public void setFpBrightness(int value) {
      LuminController.getInstance().setFPBrightness(value);
   }

   @Override
   public void onDeviceMessage(String name, String message) {
      PlaybackController.PlaybackListener playbackListener = this.getListener();
      if (playbackListener != null) {
         playbackListener.onDeviceMessage(name, message);
      }
   }

   @Override
   public void releaseController() {
      LuminController.getInstance().releaseInstance();
   }

   @Override
   public void setPlayingCallback(BooleanCallback onPlayingListener) {
      LuminController.getInstance().getPosInfo();
      this.playingCallback = onPlayingListener;
   }
}
