/*
 * Holds the settings state for one selected renderer and mirrors most changes both into
 * per-renderer app settings, keyed by rendererId, and out to the device through the player
 * controller. Most getters read the stored value back, and most setters ignore null, persist the
 * value, then send it. A few controls keep a local value with a timestamp so that for 3.5 seconds
 * after a change the just-set value is shown instead of the stored one. loadState resets the
 * capability fields and rebuilds them from the firmware version and controller checks, and a field
 * at 0 or above counts as resolved. setRendererName must run first, because every per-renderer
 * read and write uses rendererId.
 */
package app.settings4;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.data.AudioOutput;
import app.data.ClockType;
import app.data.ExpiringToken;
import app.data.SleepTimer;
import app.data.SyncMode;
import app.history.AppSettings;
import app.log.Logger;
import app.log.PackageUtils;
import app.player.PlayerController;
import app.remote.AudioFormat;
import app.remote.BitDepthSelection;
import app.remote.DeviceInfo;
import app.remote.DopMode;
import app.remote.FileKind;
import app.remote.FileType;
import app.remote.RateIndex;
import app.remote.SettingKey;
import app.remote.ToggleMode;
import app.remote.VendorChecks;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;

import java.util.HashMap;

/**
 * A ViewModel, so one instance outlives configuration changes of the screen that observes its
 * LiveData fields.
 */
public class RendererViewModel2 extends ViewModel {
    /**
     * Log tag for the name-editing debug lines in setDisplayName.
     */
    public static final String TAG = "r1.n";

    /**
     * Maps a renderer id to the string reply of queryRendererValue. Every read and write
     * synchronizes on the map itself, because the query callback writes into it as well as the
     * UI-facing methods.
     */
    public final HashMap<String, String> resamplingValues = new HashMap<>();

    /**
     * Posted true when a queried value for the current renderer has been stored, so observers
     * should call getCachedRendererValue again.
     */
    public MutableLiveData<Boolean> valuesChanged = new MutableLiveData<>();

    /**
     * Posted when a name edit is cleared or applied, so the name field can reload from
     * getDisplayName.
     */
    public MutableLiveData<Boolean> nameReset = new MutableLiveData<>();

    /**
     * Posted with the new id only when setRendererName actually switches renderers.
     */
    public MutableLiveData<String> rendererIdLive = new MutableLiveData<>();

    /**
     * Posted at the end of every setDisplayName call, whichever branch ran.
     */
    public MutableLiveData<Boolean> settingsRefresh = new MutableLiveData<>();

    /**
     * Posted by checkBalanceTimeout when, once the debounce window has ended, the stored balance
     * differs from the last value set locally.
     */
    public MutableLiveData<Boolean> volumeLive = new MutableLiveData<>();

    /**
     * Posted when volume control is switched off, at the same time the stored max volume is reset
     * to 100.
     */
    public MutableLiveData<Boolean> volumeReset = new MutableLiveData<>();

    /**
     * Null until setRendererName receives a non-empty value, and used as the key for every
     * per-renderer setting below.
     */
    public String rendererId;

    /**
     * Cleared whenever the renderer changes, so the next getDisplayName resolves the name again.
     */
    public String displayNameCache;

    /**
     * Only one of the inputs to updateResamplingState, which also needs a DSD or USB model and the
     * stored enable flag.
     */
    public boolean resamplingActive;

    /**
     * 0 after resetState; parseMagicAudioVersion raises it to 1 for versions 3 and 4, and to 2 for
     * version 5 and above.
     */
    public int audioVersion = 0;

    /**
     * The state fields below start at -1 (stateM at -2), except stateL, stateR and stateY, which
     * start at 0. resetState assigns these same starting values, so a new field or a changed
     * default has to be added in both places or loadState will keep stale values.
     */
    public int stateL = 0;

    public int stateM = -2;

    public int stateN = -1;

    public int stateO = -1;

    public int stateP = -1;

    public int stateQ = -1;

    public int stateR = 0;

    /**
     * parseMagicAudioVersion sets this from its internal stateValue, and loadState raises it to 1
     * on DSD or USB models unless it is still -1.
     */
    public int stateS = -1;

    /**
     * Set to 1 only for a DSD model whose firmware version is above 7; otherwise it stays -1.
     */
    public int stateT = -1;

    /**
     * Set by loadState for DSD models. It adds the DSD rates to what setResamplingBitDepth
     * re-sends and is one of the conditions in updateResamplingState.
     */
    public boolean dsdMode = false;

    /**
     * Set by loadState for USB models. It makes getResamplingMode choose a storage mode from the
     * digital output.
     */
    public boolean usbMode = false;

    public boolean flagW = false;

    /**
     * Not reset by resetState but reassigned on every loadState from the controller. When false,
     * getDsd256 reads 0 and setDsd256 does nothing.
     */
    public boolean dsd256Mode = false;

    public int stateY = 0;

    public int stateZ = -1;

    public int stateA = -1;

    public int stateB = -1;

    public int stateC = -1;

    public int stateD = -1;

    public int stateE = -1;

    public int stateF = -1;

    public int stateG = -1;

    public int stateH = -1;

    public int stateI = -1;

    public int stateJ = -1;

    /**
     * Each value/time pair below holds the last value set locally and the elapsedRealtime of that
     * set; isWithinDelay on the time decides whether the getter returns the local value or the
     * stored one.
     */
    public int fpBrightnessValue;

    public long fpBrightnessTime;

    public int fpModeValue;

    public long fpModeTime;

    public boolean volumeControlValue;

    public long volumeControlTime;

    public int maxVolValue;

    public long maxVolTime;

    public int analogBalanceValue;

    public long analogBalanceTime;

    /**
     * elapsedRealtime of the last balance send. It stays 0 until the first send, which lets the
     * first change go out immediately.
     */
    public long balanceLastSent;

    /**
     * True while a delayed sendPendingBalance is queued, so a burst of changes schedules only one
     * delayed send.
     */
    public boolean balancePending;

    /**
     * Window, in milliseconds, during which a locally set value takes precedence over the stored
     * one.
     */
    public final long debounceMs = 3500;

    /**
     * Bound to the main looper, so the delayed balance and flag-refresh runnables run on the main
     * thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Non-null while a checkBalanceTimeout run is scheduled. It is cleared when the window ends,
     * so the next change can schedule a new check.
     */
    public Runnable balanceRunnable;

    /**
     * True when a positive version matched none of the listed cases in parseMagicAudioVersion,
     * which then enables the options of all known versions.
     */
    public boolean unknownVersion;

    /**
     * Any stored output code other than the analog one, such as SPDIF or USB, counts as digital.
     */
    public Boolean isDigitalOutNotAnalog() {
        int value = getDigitalOut();
        return value != AudioOutput.ANALOG.getCode();
    }

    /**
     * An empty value leaves rendererId unchanged and opens the renderer option screen. The same id
     * is a no-op, so observers and the name cache are left alone. A new id is posted and clears
     * displayNameCache.
     */
    public void setRendererName(String value) {
        if (TextUtils.isEmpty(value)) {
            AppStateViewModel.getInstance().openSettings(AppStateViewModel.SettingsScreen.SETTING_RENDERER_OPTION);
        } else if (rendererId == null || !rendererId.equals(value)) {
            rendererId = value;
            rendererIdLive.postValue(value);
            displayNameCache = null;
        }
    }

    /**
     * A time of 0 or less means "never set", for example maxVolTime after getMaxVolume clears it.
     * Example: a value set at 10,000 ms and checked at 13,000 ms gives 3,000 < 3,500, so the local
     * value is used; checked at 13,500 ms it is not.
     */
    public final boolean isWithinDelay(long time) {
        if (time <= 0) return false;
        return (SystemClock.elapsedRealtime() - time) < debounceMs;
    }

    public boolean isServerSynced() {
        return PlayerController.getInstance().isVeltabexSupported();
    }

    public boolean isServerReady() {
        return PlayerController.getInstance().isServerReady();
    }

    public boolean isLoggedIn() {
        return PlayerController.getInstance().isRendererSelected();
    }

    public boolean isDsdMode() {
        return dsdMode;
    }

    public boolean isUsbMode() {
        return usbMode;
    }

    /**
     * Resolution order is the cache, then the stored override name if its token matches the
     * current rendererId, then the controller's renderer name. The first result is cached until
     * the renderer changes or a new name is set.
     */
    public String getDisplayName() {
        if (displayNameCache != null) return displayNameCache;
        String name;
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        ExpiringToken token = settings.rendererOverrideName.getValue();
        if (token != null && token.matchesKey(rendererId)) {
            name = token.token;
        } else {
            name = PlayerController.getInstance().getRendererName();
        }
        if (displayNameCache == null) {
            displayNameCache = name;
        }
        return name;
    }

    /**
     * The branches are: empty asks the view to reset; a leading "#" is sent as the product room
     * but never cached or stored as an override; a name that differs from the cache is sent,
     * cached and stored; a name equal to the cache sends nothing. The loading flag and
     * settingsRefresh are posted in every case.
     */
    public void setDisplayName(String editedName) {
        Logger.debug(TAG, "editedName:" + editedName + ",displayName:" + displayNameCache);
        if (TextUtils.isEmpty(editedName)) {
            Logger.debug(TAG, "editedName empty -> reset");
            nameReset.postValue(true);
        } else if (editedName.startsWith("#")) {
            Logger.debug(TAG, "editedName special char");
            AppSettings settings = ConfigManager.getInstance().getAppSettings();
            // The name is only sent when the current renderer matches the renderer UUID stored in
            // app settings; otherwise nothing is sent, but the trailing loading and refresh posts
            // still happen.
            if (PackageUtils.matches(rendererId, settings.getRendererUUID())) {
                PlayerController.getInstance().setProductRoom(editedName);
                nameReset.postValue(true);
            }
        } else if (!editedName.equals(displayNameCache)) {
            Logger.debug(TAG, "editedName diff name");
            AppSettings settings = ConfigManager.getInstance().getAppSettings();
            if (PackageUtils.matches(rendererId, settings.getRendererUUID())) {
                Logger.debug(TAG, "editedName uuid pass");
                displayNameCache = editedName;
                PlayerController.getInstance().setProductRoom(editedName);
                nameReset.postValue(true);
                // Storing the name as a token keyed by rendererId lets getDisplayName prefer it
                // over the controller's name for this renderer only.
                settings.rendererOverrideName.postValue(new ExpiringToken(rendererId, editedName));
            }
        }
        AppStateViewModel.getInstance().loading.postValue(true);
        settingsRefresh.postValue(true);
    }

    /**
     * These openers only push a settings page; they read and change no renderer state.
     */
    public void openVeltabex() {
        AppStateViewModel.getInstance().openSettingsPage(AppStateViewModel.SettingsScreen.SETTING_VELTABEX);
    }

    public void openTidal() {
        AppStateViewModel.getInstance().openSettingsPage(AppStateViewModel.SettingsScreen.SETTING_TIDAL);
    }

    public void openSpotify() {
        AppStateViewModel.getInstance().openSettingsPage(AppStateViewModel.SettingsScreen.SETTING_SPOTIFY);
    }

    public void openPlex() {
        AppStateViewModel.getInstance().openSettingsPage(AppStateViewModel.SettingsScreen.SETTING_PLEX);
    }

    public void openOutput() {
        AppStateViewModel.getInstance().openSettingsPage(AppStateViewModel.SettingsScreen.SETTING_OUTPUT);
    }

    public void openSongCast() {
        AppStateViewModel.getInstance().openSettingsPage(AppStateViewModel.SettingsScreen.SETTING_SONG_CAST);
    }

    public void openRadio() {
        AppStateViewModel.getInstance().openSettingsPage(AppStateViewModel.SettingsScreen.SETTING_RADIO);
    }

    /**
     * The renderer id goes into the page title and the given name into the subtitle.
     */
    public void openRendererAbout(String name) {
        AppStateViewModel.NavigationTarget item = new AppStateViewModel.NavigationTarget(AppStateViewModel.SettingsScreen.SETTING_RENDERER_ABOUT);
        item.title = rendererId;
        item.subtitle = name;
        AppStateViewModel.getInstance().openNavigation(item);
    }

    public void openRendererOptions() {
        AppStateViewModel.getInstance().openSettings(AppStateViewModel.SettingsScreen.SETTING_RENDERER_OPTION);
    }

    public boolean isUnknownVersion() {
        return unknownVersion;
    }

    public int getAudioVersion() {
        return audioVersion;
    }

    public boolean hasFlagW() {
        return flagW;
    }

    /**
     * Each hasResolved check is true at 0 or above. Before loadState runs, stateL, stateR and
     * stateY read as resolved because they start at 0, and every other state field reads as
     * unresolved.
     */
    public boolean hasResolvedZ() {
        return stateZ >= 0;
    }

    public boolean hasResolvedA() {
        return stateA >= 0;
    }

    public boolean hasResolvedB() {
        return stateB >= 0;
    }

    public boolean hasResolvedC() {
        return stateC >= 0;
    }

    public boolean hasResolvedD() {
        return stateD >= 0;
    }

    public boolean hasResolvedE() {
        return stateE >= 0;
    }

    public boolean hasResolvedF() {
        return stateF >= 0;
    }

    public boolean hasResolvedG() {
        return stateG >= 0;
    }

    public boolean hasResolvedH() {
        return stateH >= 0;
    }

    public boolean hasResolvedI() {
        return stateI >= 0;
    }

    public boolean hasResolvedJ() {
        return stateJ >= 0;
    }

    public boolean hasResolvedL() {
        return stateL >= 0;
    }

    public boolean hasResolvedM() {
        return stateM >= 0;
    }

    public boolean hasResolvedN() {
        return stateN >= 0;
    }

    public boolean hasResolvedO() {
        return stateO >= 0;
    }

    public boolean hasResolvedP() {
        return stateP >= 0;
    }

    public boolean hasResolvedQ() {
        return stateQ >= 0;
    }

    public boolean hasResolvedR() {
        return stateR >= 0;
    }

    public boolean hasResolvedS() {
        return stateS >= 0;
    }

    public boolean hasResolvedT() {
        return stateT >= 0;
    }

    public boolean hasResolvedY() {
        return stateY >= 0;
    }

    /**
     * Both toggles change only the local flag and recompute the shuffle state; nothing is
     * persisted or sent to the device.
     */
    public void enableResampling() {
        resamplingActive = true;
        updateResamplingState();
    }

    public void disableResampling() {
        resamplingActive = false;
        updateResamplingState();
    }

    /**
     * A null stored flag means no setting exists for this renderer, and the shuffle state is then
     * left untouched. Example: resamplingActive true and usbMode true with a stored false gives
     * false, which is pushed to AppStateViewModel.
     */
    public final void updateResamplingState() {
        Boolean enable = getResamplingEnable();
        if (enable == null) return;
        boolean value = resamplingActive && (dsdMode || usbMode) && enable;
        AppStateViewModel.getInstance().setShuffle(value);
    }

    public Boolean getResamplingEnable() {
        return ConfigManager.getInstance().getAppSettings().getRendererResamplingEnable(rendererId);
    }

    /**
     * Persist, send, then recompute, so the shuffle state reflects the new flag straight away.
     */
    public void setResamplingEnable(Boolean value) {
        if (value == null) return;
        ConfigManager.getInstance().getAppSettings().setRendererResamplingEnable(rendererId, value);
        PlayerController.getInstance().sendResamplingEnable(value);
        updateResamplingState();
    }

    /**
     * The id is the server uuid captured when the query was made. A reply for a renderer that is
     * no longer current is dropped without being stored or notified.
     */
    private void putValueIfCurrent(String rendererId, String response) {
        if (this.rendererId != null && this.rendererId.equals(rendererId)) {
            synchronized (resamplingValues) {
                resamplingValues.put(rendererId, response);
            }
            valuesChanged.postValue(true);
        }
    }

    /**
     * Stores without any current-renderer check and without posting valuesChanged.
     */
    public void putRendererValue(String rendererId, String value) {
        synchronized (resamplingValues) {
            resamplingValues.put(rendererId, value);
        }
    }

    /**
     * Returns whatever is cached at once, which can be null or empty. If it is empty, a query is
     * started and a later reply fills the map through putValueIfCurrent and posts valuesChanged,
     * so callers get the value on their next read.
     */
    public String getCachedRendererValue() {
        String result;
        synchronized (resamplingValues) {
            result = resamplingValues.get(rendererId);
        }
        if (TextUtils.isEmpty(result)) {
            PlayerController controller = PlayerController.getInstance();
            DeviceInfo device = controller.getCurrentServer();
            if (device != null && device.uuid != null) {
                // Captured before the async call so the reply is matched against the server that
                // was actually queried.
                final String uuid = device.uuid;
                controller.queryRendererValue(0, response -> putValueIfCurrent(uuid, response));
            }
        }
        return result;
    }

    /**
     * Inside the window the local value is returned only while volume control is on. If it is off,
     * the timestamp is zeroed, so this and later reads fall through to the stored value (which
     * setVolumeControl set to 100).
     */
    public int getMaxVolume() {
        if (isWithinDelay(maxVolTime)) {
            if (isVolumeControlOn()) {
                return maxVolValue;
            }
            maxVolTime = 0;
        }
        AppSettings value = ConfigManager.getInstance().getAppSettings();
        return value.getRendererMaxVol(rendererId);
    }

    /**
     * Values outside 30..100 are ignored entirely. Inside the range the value is always stored,
     * but an identical value within 1,000 ms of the last send is not sent again. Example: 50 at
     * t=0 and 50 at t=800 sends once; 50 again at t=1,200 sends.
     */
    public void setMaxVolume(int value) {
        if (value < 30 || value > 100) return;
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.setRendererMaxVol(rendererId, value);
        long now = SystemClock.elapsedRealtime();
        if (maxVolValue == value && now - maxVolTime <= 1000) {
            return;
        }
        maxVolValue = value;
        maxVolTime = now;
        PlayerController controller = PlayerController.getInstance();
        controller.sendMaxVol(value);
    }

    /**
     * The result is clamped to -20..20 whichever source it comes from, so an out-of-range stored
     * value shows at the nearest limit.
     */
    public int getAnalogBalance() {
        int value;
        if (isWithinDelay(analogBalanceTime)) {
            value = analogBalanceValue;
        } else {
            AppSettings setting = ConfigManager.getInstance().getAppSettings();
            value = setting.getRendererAnalogBalance(rendererId);
        }
        return Math.max(-20, Math.min(20, value));
    }

    /**
     * Same range and duplicate rules as setMaxVolume, over -20..20. Example: last sent at t=1,000
     * and a change at t=1,300 gives dt=300, so a send is queued after max(100, 200)=200 ms. A
     * change at t=1,450 waits max(100, 50)=100 ms. Changes while a send is queued only update
     * analogBalanceValue.
     */
    public void setAnalogBalance(int value) {
        if (value < -20 || value > 20) return;
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.setRendererAnalogBalance(rendererId, value);
        long now = SystemClock.elapsedRealtime();
        if (analogBalanceValue == value && now - analogBalanceTime <= 1000) {
            return;
        }
        analogBalanceValue = value;
        analogBalanceTime = now;
        long dt = now - balanceLastSent;
        // Sends at most one balance update every 500 ms; later ones are sent delayed
        if (balanceLastSent > 0 && dt <= 500) {
            if (!balancePending) {
                balancePending = true;
                long delay = Math.max(100, 500 - dt);
                handler.postDelayed(this::sendPendingBalance, delay);
            }
        } else {
            PlayerController controller = PlayerController.getInstance();
            controller.sendAnalogBalance(value);
            balanceLastSent = SystemClock.elapsedRealtime();
            balancePending = false;
        }
        // One timeout check per burst of changes; it keeps rescheduling itself while changes
        // continue.
        if (balanceRunnable == null) {
            balanceRunnable = this::checkBalanceTimeout;
            handler.postDelayed(balanceRunnable, debounceMs);
        }
    }

    /**
     * Sends the latest analogBalanceValue, not the value that was current when the send was
     * queued.
     */
    private void sendPendingBalance() {
        if (!balancePending) return;
        PlayerController controller = PlayerController.getInstance();
        controller.sendAnalogBalance(analogBalanceValue);
        balanceLastSent = SystemClock.elapsedRealtime();
        balancePending = false;
    }

    /**
     * While the window is still open, it reschedules for the remaining time, at least 500 ms.
     * Example: last change 1,000 ms ago gives max(500, 2,500) = 2,500 ms. Once the window has
     * passed, getAnalogBalance reads the stored value, and a mismatch with the local value posts
     * volumeLive.
     */
    private void checkBalanceTimeout() {
        Runnable checkRunnable = balanceRunnable;
        if (checkRunnable == null) return;
        if (isWithinDelay(analogBalanceTime)) {
            long delay = SystemClock.elapsedRealtime() - analogBalanceTime;
            delay = Math.max(500, debounceMs - delay);
            handler.postDelayed(checkRunnable, delay);
        } else {
            if (analogBalanceValue != getAnalogBalance()) {
                volumeLive.postValue(true);
            }
            // Clearing this lets the next setAnalogBalance schedule a fresh check.
            balanceRunnable = null;
        }
    }

    /**
     * A missing or unrecognised stored value reads as DISABLE.
     */
    public SyncMode getOutputClockSource() {
        AppSettings value = ConfigManager.getInstance().getAppSettings();
        SyncMode result = SyncMode.fromValue(value.getRendererOutputClkSource(rendererId));
        if (result == null) {
            result = SyncMode.DISABLE;
        }
        return result;
    }

    public void setOutputClockSource(SyncMode value) {
        if (value == null) return;
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.setRendererOutputClkSource(rendererId, value.getValue());
        PlayerController controller = PlayerController.getInstance();
        controller.sendOutputClkSource(value.getValue());
    }

    /**
     * A missing or unrecognised stored value reads as DISCRETE.
     */
    public ClockType getPlaybackClockSource() {
        AppSettings value = ConfigManager.getInstance().getAppSettings();
        ClockType result = ClockType.fromValue(value.getRendererPlaybackClkSource(rendererId));
        if (result == null) {
            result = ClockType.DISCRETE;
        }
        return result;
    }

    public void setPlaybackClockSource(ClockType value) {
        if (value == null) return;
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.setRendererPlaybackClkSource(rendererId, value.getValue());
        PlayerController controller = PlayerController.getInstance();
        controller.sendPlaybackClkSource(value.getValue());
    }

    public Boolean getMagicPlay() {
        AppSettings value = ConfigManager.getInstance().getAppSettings();
        return value.getRendererMagicPlayEnable(rendererId);
    }

    /**
     * The boolean setters from here on share one pattern: null is ignored, otherwise the value is
     * stored for this renderer and then sent through the controller. The matching getters return
     * the stored Boolean unchanged, which may be null.
     */
    public void setMagicPlay(Boolean value) {
        if (value == null) return;
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.setRendererMagicPlayEnable(rendererId, value);
        PlayerController controller = PlayerController.getInstance();
        controller.sendMagicPlayEnable(value);
    }

    /**
     * Inside the window, a stored value that disagrees with the local one is overridden, and a
     * controller flag refresh is posted for one second later. Each such read posts another
     * refresh. After the window, the stored value wins.
     */
    public Boolean isVolumeControlOn() {
        AppSettings config = ConfigManager.getInstance().getAppSettings();
        boolean value = config.getRendererVolumeControlMode(rendererId) != ToggleMode.OFF;
        if (isWithinDelay(volumeControlTime) && value != volumeControlValue) {
            handler.postDelayed(RendererViewModel2::refreshRendererFlags, 1000);
            return volumeControlValue;
        }
        return value;
    }

    /**
     * The timestamp is taken before persisting, so reads during the next 3.5 s return this value.
     * Switching off also stores max volume 100, which is not sent to the device here.
     */
    public void setVolumeControl(Boolean value) {
        if (value == null) return;
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        PlayerController controller = PlayerController.getInstance();
        volumeControlValue = value;
        volumeControlTime = SystemClock.elapsedRealtime();
        ToggleMode mode = value ? ToggleMode.ON : ToggleMode.OFF;
        settings.setRendererVolumeControlMode(rendererId, mode);
        controller.sendVolumeControlMode(mode.getValue());
        controller.updateRendererFlags();
        if (!value) {
            volumeReset.postValue(true);
            settings.setRendererMaxVol(rendererId, 100);
        }
    }

    public Boolean getLeedhVol() {
        AppSettings config = ConfigManager.getInstance().getAppSettings();
        return config.getRendererLeedhVol(rendererId);
    }

    public void setLeedhVol(Boolean value) {
        if (value == null) return;
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.setRendererLeedhVol(rendererId, value);
        PlayerController controller = PlayerController.getInstance();
        controller.sendLeedhVol(value);
    }

    public Boolean getInvertPhase() {
        AppSettings config = ConfigManager.getInstance().getAppSettings();
        return config.getRendererInvertPhaseEnable(rendererId);
    }

    public void setInvertPhase(Boolean value) {
        if (value == null) return;
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.setRendererInvertPhaseEnable(rendererId, value);
        PlayerController controller = PlayerController.getInstance();
        controller.sendInvertPhaseEnable(value);
    }

    public Boolean getRoonEnable() {
        AppSettings config = ConfigManager.getInstance().getAppSettings();
        return config.getRendererRoonEnable(rendererId);
    }

    public void setRoon(Boolean value) {
        if (value == null) return;
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.setRendererRoonEnable(rendererId, value);
        PlayerController controller = PlayerController.getInstance();
        controller.sendRoonEnable(value);
    }

    public Boolean getSongCastEnable() {
        AppSettings config = ConfigManager.getInstance().getAppSettings();
        return config.getRendererSongCastEnable(rendererId);
    }

    public void setSongCast(Boolean value) {
        if (value == null) return;
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.setRendererSongCastEnable(rendererId, value);
        PlayerController controller = PlayerController.getInstance();
        controller.sendSongCastEnable(value);
    }

    public Boolean getNetworkLed() {
        AppSettings config = ConfigManager.getInstance().getAppSettings();
        return config.getRendererNetworkLEDEnable(rendererId);
    }

    public void setNetworkLed(Boolean value) {
        if (value == null) return;
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.setRendererNetworkLEDEnable(rendererId, value);
        PlayerController controller = PlayerController.getInstance();
        controller.sendNetworkLEDEnable(value);
    }

    public Boolean getExternalClock() {
        AppSettings config = ConfigManager.getInstance().getAppSettings();
        return config.getRendererExternalClkSource(rendererId);
    }

    public void setExternalClock(Boolean value) {
        if (value == null) return;
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.setRendererExternalClkSource(rendererId, value);
        PlayerController controller = PlayerController.getInstance();
        controller.sendExternalClkSource(value);
    }

    public Boolean getUsFilterDsd() {
        AppSettings config = ConfigManager.getInstance().getAppSettings();
        return config.getRendererUSFilterDSD(rendererId);
    }

    public void setUsFilterDsd(Boolean value) {
        if (value == null) return;
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.setRendererUSFilterDSD(rendererId, value);
        PlayerController controller = PlayerController.getInstance();
        controller.sendUSFilterDSD(value);
    }

    public Boolean getAutoCheckFirmware() {
        AppSettings config = ConfigManager.getInstance().getAppSettings();
        return config.getRendererAutoCheckFirmware(rendererId);
    }

    /**
     * The previous value is read before it is overwritten, so the firmware check is only started
     * or stopped on a real change; storing the same value again does nothing else.
     */
    public void setAutoCheckFirmware(Boolean value) {
        if (value == null) return;
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        boolean previous = settings.getRendererAutoCheckFirmware(rendererId);
        settings.setRendererAutoCheckFirmware(rendererId, value);
        if (value == previous) return;
        PlayerController controller = PlayerController.getInstance();
        if (value) {
            controller.getRendererControl().startFirmwareCheck();
        } else {
            controller.getRendererControl().stopFirmwareCheck();
        }
    }

    public Integer getSleepTimer() {
        AppSettings value = ConfigManager.getInstance().getAppSettings();
        return value.getRendererSleep(rendererId);
    }

    /**
     * The raw code is stored even when SleepTimer does not recognise it. An unrecognised code is
     * sent the same way as NEVER.
     */
    public void setSleepTimer(Integer value) {
        if (value == null) return;
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.setRendererSleep(rendererId, value);
        SleepTimer mode = SleepTimer.fromCode(value);
        if (mode == null) {
            mode = SleepTimer.NEVER;
        }
        PlayerController controller = PlayerController.getInstance();
        switch (mode) {
            case AFTER_1_HOUR:
                controller.sendSleep(1, 60);
                break;
            case AFTER_15_MIN:
                controller.sendSleep(1, 15);
                break;
            default:
                controller.sendSleep(0, 0);
                break;
        }
    }

    /**
     * Stored and sent as 1 or 0; the getter treats any nonzero stored level as true.
     */
    public void setAnalogAudioLevel(Boolean value) {
        if (value == null) return;
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        int level = value ? 1 : 0;
        settings.setRendererAnalogAudioLevel(rendererId, level);
        PlayerController controller = PlayerController.getInstance();
        controller.sendAnalogAudioLevel(level);
    }

    public Boolean getAnalogAudioLevel() {
        AppSettings config = ConfigManager.getInstance().getAppSettings();
        return config.getRendererAnalogAudioLevel(rendererId) != 0;
    }

    /**
     * A null value reads as unsupported.
     */
    public boolean isPlexSupported() {
        AppSettings config = ConfigManager.getInstance().getAppSettings();
        return config.currentRendererSupportPlex.getValue() == Boolean.TRUE;
    }

    public boolean supportsMqa() {
        return PlayerController.getInstance().controller.isMqaSupported();
    }

    public boolean supportsRoon() {
        return PlayerController.getInstance().controller.isRaatSupported();
    }

    public boolean supportsSongCast() {
        return PlayerController.getInstance().controller.isSongcastSupported();
    }

    /**
     * Routed through setDigitalOut, so choosing analog here also applies the DSD-to-PCM reset.
     */
    public void setSpdif(Boolean value) {
        if (value == null) return;
        setDigitalOut(value ? AudioOutput.SPDIF.getCode() : AudioOutput.ANALOG.getCode());
    }

    public Boolean getDeemphasis() {
        AppSettings config = ConfigManager.getInstance().getAppSettings();
        return config.getRendererDeemphasis(rendererId);
    }

    public void setDeemphasis(Boolean value) {
        if (value == null) return;
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.setRendererDeemphasis(rendererId, value);
        PlayerController controller = PlayerController.getInstance();
        controller.sendDeemphasis(value);
    }

    public Integer getDsd512() {
        return 0;
    }

    public Integer getDigitalOut() {
        AppSettings config = ConfigManager.getInstance().getAppSettings();
        return config.getRendererDigitalOut(rendererId);
    }

    /**
     * Switching to analog first forces DSD-to-PCM to DISABLE, and sends that only if the stored
     * mode differed. It goes out before the output change. Other output codes skip this step.
     */
    public void setDigitalOut(Integer value) {
        if (value == null) return;
        AppSettings config = ConfigManager.getInstance().getAppSettings();
        PlayerController controller = PlayerController.getInstance();
        if (value == AudioOutput.ANALOG.getCode()) {
            int mode = config.getRendererResamplingDSD2PCM(rendererId);
            int newValue = DopMode.DISABLE.getValue();
            if (mode != newValue) {
                config.setRendererResamplingDSD2PCM(rendererId, newValue);
                controller.sendResamplingDSD2PCM(newValue);
            }
        }
        config.setRendererDigitalOut(rendererId, value);
        controller.sendDigitalOut(value);
    }

    /**
     * Within 3.5 s of a set, the local value is returned instead of the stored one.
     */
    public Integer getFpBrightness() {
        if (isWithinDelay(fpBrightnessTime)) {
            return fpBrightnessValue;
        }
        AppSettings value = ConfigManager.getInstance().getAppSettings();
        return value.getRendererFPBrightness(rendererId);
    }

    /**
     * Unlike setMaxVolume, there is no range check or duplicate filter, so every call stores and
     * sends.
     */
    public void setFpBrightness(Integer value) {
        if (value == null) return;
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.setRendererFPBrightness(rendererId, value);
        fpBrightnessValue = value;
        fpBrightnessTime = SystemClock.elapsedRealtime();
        PlayerController controller = PlayerController.getInstance();
        controller.sendFPBrightness(value);
    }

    /**
     * Same local-value window as getFpBrightness.
     */
    public Integer getFpMode() {
        if (isWithinDelay(fpModeTime)) {
            return fpModeValue;
        }
        AppSettings config = ConfigManager.getInstance().getAppSettings();
        return config.getRendererFPMode(rendererId);
    }

    public void setFpMode(Integer value) {
        if (value == null) return;
        AppSettings config = ConfigManager.getInstance().getAppSettings();
        config.setRendererFPMode(rendererId, value);
        fpModeValue = value;
        fpModeTime = SystemClock.elapsedRealtime();
        PlayerController controller = PlayerController.getInstance();
        controller.sendFPMode(value);
    }

    public Integer getMqaMode() {
        AppSettings config = ConfigManager.getInstance().getAppSettings();
        return config.getRendererMQAMode(rendererId);
    }

    public void setMqaMode(Integer mode) {
        if (mode == null) return;
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.setRendererMQAMode(rendererId, mode);
        PlayerController controller = PlayerController.getInstance();
        controller.sendMQAMode(mode);
    }

    public BitDepthSelection getResamplingBitDepth() {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        return BitDepthSelection.fromValue(settings.getRendererResamplingBitDepth(rendererId));
    }

    /**
     * After the bit depth is sent, each PCM rate, and on DSD models DSD128 and DSD64, is read back
     * from storage and re-applied from the highest rate down. DSD256 is not re-sent. A stored rate
     * that AudioFormat does not recognise is skipped inside applyResamplingRate.
     */
    public void setResamplingBitDepth(BitDepthSelection value) {
        if (value == null) return;
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.setRendererResamplingBitDepth(rendererId, value.getValue());
        PlayerController controller = PlayerController.getInstance();
        controller.sendResamplingBitDepth(value);
        if (dsdMode) {
            SettingKey key = SettingKey.DSD128;
            setDsd128(getResamplingRate(key));
            key = SettingKey.DSD64;
            setDsd64(getResamplingRate(key));
        }
        SettingKey key = SettingKey.PCM_384K;
        setResampling384k(getResamplingRate(key));
        key = SettingKey.PCM_352K8;
        setResampling352k8(getResamplingRate(key));
        key = SettingKey.PCM_192K;
        setResampling192k(getResamplingRate(key));
        key = SettingKey.PCM_176K4;
        setResampling176k4(getResamplingRate(key));
        key = SettingKey.PCM_96K;
        setResampling96k(getResamplingRate(key));
        key = SettingKey.PCM_88K2;
        setResampling88k2(getResamplingRate(key));
        key = SettingKey.PCM_48K;
        setResampling48k(getResamplingRate(key));
        key = SettingKey.PCM_44K1;
        setResampling44k1(getResamplingRate(key));
    }

    /**
     * Only USB models pick the storage mode from the digital output. Example: usbMode with SPDIF
     * output gives FileType.SPDIF. Every other case gives LOSSLESS, so one SettingKey can map to a
     * different stored rate per output.
     */
    public final FileType getResamplingMode() {
        FileType mode;
        if (usbMode) {
            Integer digitalOut = getDigitalOut();
            if (digitalOut != null && digitalOut == AudioOutput.SPDIF.getCode()) {
                mode = FileType.SPDIF;
            } else if (digitalOut != null && digitalOut == AudioOutput.USB.getCode()) {
                mode = FileType.USB;
            } else {
                mode = FileType.LOSSLESS;
            }
        } else {
            mode = FileType.LOSSLESS;
        }
        return mode;
    }

    /**
     * Returns null when no storage key exists for this key and mode, and 0 when the key exists but
     * nothing has been stored.
     */
    public final Integer getResamplingRate(SettingKey key) {
        Integer value = null;
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        FileType mode = getResamplingMode();
        String preference = AppSettings.getResamplingDataKey(key, mode);
        if (preference != null) {
            value = settings.getRendererInt(rendererId, preference, 0);
        }
        return value;
    }

    /**
     * A null or unrecognised value stores and sends nothing. A recognised value with no storage
     * key for this mode is still sent, just not stored. The mode, the key and the format are each
     * converted into the controller's index types.
     */
    public final void applyResamplingRate(SettingKey key, Integer value) {
        PlayerController controller;
        if (value == null) return;
        AudioFormat format = AudioFormat.fromValue(value);
        if (format == null) return;
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        FileType mode = getResamplingMode();
        String preference = AppSettings.getResamplingDataKey(key, mode);
        if (preference != null) {
            settings.setRendererInt(rendererId, preference, value);
        }
        controller = PlayerController.getInstance();
        controller.sendResamplingRate(FileKind.fromFileType(mode), RateIndex.fromSetting(key), RateIndex.fromAudioFormat(format));
    }

    public DopMode getDsdFreq() {
        AppSettings config = ConfigManager.getInstance().getAppSettings();
        return DopMode.fromValue(config.getRendererResamplingDSDFreq(rendererId));
    }

    public void setDsdFreq(DopMode mode) {
        if (mode == null) return;
        AppSettings config = ConfigManager.getInstance().getAppSettings();
        config.setRendererResamplingDSDFreq(rendererId, mode.getValue());
        PlayerController controller = PlayerController.getInstance();
        controller.sendResamplingDSDFreq(mode);
    }

    public boolean isDsd256() {
        return dsd256Mode;
    }

    /**
     * Reads 0 when DSD256 is unsupported, without consulting storage.
     */
    public Integer getDsd256() {
        if (!dsd256Mode) {
            return 0;
        }
        return getResamplingRate(SettingKey.DSD256);
    }

    public void setDsd256(Integer value) {
        if (!dsd256Mode) {
            return;
        }
        SettingKey key = SettingKey.DSD256;
        applyResamplingRate(key, value);
    }

    public Integer getDsd128() {
        return getResamplingRate(SettingKey.DSD128);
    }

    public void setDsd128(Integer value) {
        SettingKey key = SettingKey.DSD128;
        applyResamplingRate(key, value);
    }

    public Integer getDsd64() {
        return getResamplingRate(SettingKey.DSD64);
    }

    public void setDsd64(Integer value) {
        SettingKey key = SettingKey.DSD64;
        applyResamplingRate(key, value);
    }

    public DopMode getDsd2PcmMode() {
        AppSettings config = ConfigManager.getInstance().getAppSettings();
        return DopMode.fromValue(config.getRendererResamplingDSD2PCM(rendererId));
    }

    public void setDsd2PcmMode(DopMode mode) {
        if (mode == null) return;
        AppSettings config = ConfigManager.getInstance().getAppSettings();
        config.setRendererResamplingDSD2PCM(rendererId, mode.getValue());
        PlayerController controller = PlayerController.getInstance();
        controller.sendResamplingDSD2PCM(mode.getValue());
    }

    public Integer getResampling352k8() {
        return getResamplingRate(SettingKey.PCM_352K8);
    }

    public void setResampling352k8(Integer value) {
        SettingKey key = SettingKey.PCM_352K8;
        applyResamplingRate(key, value);
    }

    public Integer getResampling192k() {
        return getResamplingRate(SettingKey.PCM_192K);
    }

    public void setResampling192k(Integer value) {
        SettingKey key = SettingKey.PCM_192K;
        applyResamplingRate(key, value);
    }

    public Integer getResampling384k() {
        return getResamplingRate(SettingKey.PCM_384K);
    }

    public void setResampling384k(Integer value) {
        SettingKey key = SettingKey.PCM_384K;
        applyResamplingRate(key, value);
    }

    public Integer getResampling176k4() {
        return getResamplingRate(SettingKey.PCM_176K4);
    }

    public void setResampling176k4(Integer value) {
        SettingKey key = SettingKey.PCM_176K4;
        applyResamplingRate(key, value);
    }

    public Integer getResampling96k() {
        return getResamplingRate(SettingKey.PCM_96K);
    }

    public void setResampling96k(Integer value) {
        SettingKey key = SettingKey.PCM_96K;
        applyResamplingRate(key, value);
    }

    public Integer getResampling88k2() {
        return getResamplingRate(SettingKey.PCM_88K2);
    }

    public void setResampling88k2(Integer value) {
        SettingKey key = SettingKey.PCM_88K2;
        applyResamplingRate(key, value);
    }

    public Integer getResampling48k() {
        return getResamplingRate(SettingKey.PCM_48K);
    }

    public void setResampling48k(Integer value) {
        SettingKey key = SettingKey.PCM_48K;
        applyResamplingRate(key, value);
    }

    public Integer getResampling44k1() {
        return getResamplingRate(SettingKey.PCM_44K1);
    }

    public void setResampling44k1(Integer value) {
        SettingKey key = SettingKey.PCM_44K1;
        applyResamplingRate(key, value);
    }

    /**
     * Reconnects only when the disconnect did not succeed.
     */
    public void onSourceDisconnected(boolean success) {
        if (!success) {
            PlayerController controller = PlayerController.getInstance();
            controller.reconnectServer();
        }
    }

    /**
     * On failure, goes back to the settings root, forces a refresh and puts the player into
     * standby, in that order.
     */
    public void onOutputDisconnected(boolean success) {
        if (!success) {
            AppStateViewModel.getInstance().requestSettingsRoot();
            PlayerController controller = PlayerController.getInstance();
            controller.setForceRefresh(true);
            controller.enterStandby();
        }
    }

    public void setDsd512(Integer value) {
    }

    /**
     * Restores the initial values of the capability fields. dsd256Mode, unknownVersion and
     * resamplingActive are not touched here.
     */
    public final void resetState() {
        audioVersion = 0;
        stateL = 0;
        stateM = -2;
        stateN = -1;
        stateO = -1;
        stateP = -1;
        stateQ = -1;
        stateR = 0;
        stateS = -1;
        stateT = -1;
        dsdMode = false;
        usbMode = false;
        flagW = false;
        stateY = 0;
        stateZ = -1;
        stateA = -1;
        stateB = -1;
        stateC = -1;
        stateD = -1;
        stateE = -1;
        stateF = -1;
        stateG = -1;
        stateH = -1;
        stateI = -1;
        stateJ = -1;
    }

    /**
     * Order matters: reset, bail out to renderer options if there is no server (leaving the reset
     * values), parse the firmware version, then apply model checks, where later assignments win.
     * Example: a basic model that is also a DSD model ends with stateO at -1 as well. Plex
     * capability sets stateP to 0 last, overriding every earlier -1.
     */
    public void loadState() {
        resetState();

        AppSettings config = ConfigManager.getInstance().getAppSettings();
        PlayerController controller = PlayerController.getInstance();

        if (controller.getCurrentServer() == null) {
            AppStateViewModel.getInstance().openSettings(AppStateViewModel.SettingsScreen.SETTING_RENDERER_OPTION);
            return;
        }

        if (controller.isRendererSelected() && controller.isRadioSupported()) {
            stateQ = 0;
        }

        int version = config.getRendererMagicAudioVersion();
        parseMagicAudioVersion(version);

        stateT = -1;
        // The output clock row is for a renderer that reports its output clock source.
        if (config.getRendererOutputClkSource(rendererId) != null) stateJ = 0;
        DeviceInfo server = controller.getCurrentServer();
        // Requires an exact model string; a null server or model skips this check.
        if (server != null && server.model != null && server.model.equals("S1")) {
            stateP = -1;
        }

        if (controller.isBasicModel()) {
            stateM = -2;
            stateP = -1;
            stateR = -1;
            stateS = -1;
            stateY = -1;
        }

        if (controller.isDsdModel() || VendorChecks.isDsdModel(server)) {
            stateM = -2;
            stateP = -1;
            stateR = -1;
            stateO = -1;
            dsdMode = true;
            // Only raised to 1 when version parsing left it available. Example: version 14 without
            // analog balance support keeps -1.
            if (stateS != -1) stateS = 1;
            if (version > 7) stateT = 1;
        }

        if (controller.isUsbModel()) {
            stateP = -1;
            usbMode = true;
            if (stateS != -1) stateS = 1;
        }

        if (controller.isPlaylistReady()) {
            flagW = true;
        }
        dsd256Mode = controller.isDsd256Supported();
        if (controller.isRendererPlexCapable()) {
            stateP = 0;
        }
        // Recomputed last because dsdMode and usbMode may have just changed.
        updateResamplingState();
    }

    /**
     * A version of 0 or less changes nothing, not even unknownVersion. Example: version 9 sets
     * stateZ and stateA per their checks, then stateValue 1, versionValue 2, stateL 1, stateN and
     * stateO 0 and stateM 0, ending with stateS 1 and audioVersion 2. Version 3 ends with stateS 0
     * and audioVersion 1, leaving stateL untouched.
     */
    public final void parseMagicAudioVersion(int version) {
        PlayerController controller = PlayerController.getInstance();
        if (version > 0) {
            unknownVersion = false;
            Integer stateValue = null;
            Integer versionValue = null;
            // Each version falls through to the options of the lower versions
            switch (version) {
                default:
                    unknownVersion = true;
                case 18:
                    if (controller.isServerDbReady()) {
                        stateG = 0;
                    }
                case 14:
                    if (controller.isLedControl()) {
                        stateE = 0;
                    }
                    if (controller.isAnalogBalanceSupported()) {
                        stateF = 0;
                    } else {
                        // The -1 here survives the fall-through, because the lower cases only fill
                        // stateValue while it is still null. Example: version 14 without analog
                        // balance support ends with stateS = -1.
                        stateValue = -1;
                    }
                    if (controller.isExternalClockSupported()) {
                        stateH = 0;
                        stateI = 0;
                    }
                case 13:
                    if (controller.isInputCapable()) {
                        stateD = 0;
                    }
                case 11:
                case 12:
                    if (controller.isUsFilterSupported()) {
                        stateC = 0;
                    }
                case 10:
                    if (controller.isSpotifySupported()) {
                        stateB = 0;
                    }
                case 9:
                    if (controller.isLeedhVolumeSupported()) {
                        stateZ = 0;
                    }
                    if (controller.isTidalReady()) {
                        stateA = 0;
                    }
                case 8:
                    if (stateValue == null) {
                        stateValue = 1;
                    }
                case 5:
                case 6:
                case 7:
                    // Versions 5 and above reach this line, so they end at 2. Versions 3 and 4
                    // skip it and get 1 in case 3.
                    versionValue = 2;
                case 4:
                    stateL = 1;
                case 3:
                    if (versionValue == null) {
                        versionValue = 1;
                    }
                case 2:
                    stateN = 0;
                    stateO = 0;
                    if (stateValue == null) {
                        stateValue = 0;
                    }
                case 1:
                    stateM = 0;
            }
            // A null leaves the reset value in place. Example: version 1 only sets stateM, so
            // stateS stays -1 and audioVersion stays 0.
            if (stateValue != null) stateS = stateValue;
            if (versionValue != null) audioVersion = versionValue;
        }
    }

    /**
     * Static, so the delayed post in isVolumeControlOn captures no reference to this instance.
     */
    public static void refreshRendererFlags() {
        PlayerController controller = PlayerController.getInstance();
        controller.updateRendererFlags();
    }
}
