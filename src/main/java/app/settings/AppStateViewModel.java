/*
 * Holds app-wide UI state in one lazily created instance: MutableLiveData fields that screens
 * observe, a few plain fields mirrored into LiveData, and the small value classes and enums
 * carried in those values. Setters post through postValue, so observers see a change later on the
 * main thread, while the plain fields pendingRequest, shuffleOn, fullscreenOn and busy change at
 * once and can be read straight away. The navigation methods post loading as true before posting a
 * NavigationTarget. A play request lives in both pendingRequest and requestLive; startRequest and
 * startRequestWith replace it, and clearRequest removes both.
 */
package app.settings;

import androidx.lifecycle.MutableLiveData;

import app.data.MediaType;
import app.library.model.MediaItem;

import com.drataro.upnpcontroller.data.EBrowseSort;

import java.util.ArrayList;

/**
 * Singleton holding shared UI state as LiveData.
 */
public class AppStateViewModel {
    /**
     * getInstance creates this on its first call and returns the same object afterward while the
     * field is unchanged.
     */
    public static AppStateViewModel instance;

    public static AppStateViewModel getInstance() {
        if (instance == null) {
            instance = new AppStateViewModel();
        }

        return instance;
    }

    /**
     * Plain value holder pairing a sort order with an item and a free payload; every field starts
     * null.
     */
    public static class SortedItem {
        public EBrowseSort sort;
        public MediaItem item;
        public Object payload;
    }

    /**
     * Every field stays null, or 0 for timestamp, until a caller fills it.
     */
    public static class PlaylistRequest {
        public String source;
        public String name;
        public ArrayList<MediaItem> items;
        public AppStateViewModel.ImportMode mode;
        public long timestamp;
    }

    public static class SelectionState {
        public MediaItem item;
        public MediaType service;
        public String query;
        public int startIndex;
        public int endIndex;
        /**
         * Where a popup for the item opens: selectedRow and focusedRow relative to the root view,
         * -1 while only the screen position startIndex and endIndex is known.
         */
        public int selectedRow = -1;
        public int focusedRow = -1;
    }

    /**
     * The constructor sets only the type; payload stays null unless startRequestWith fills it.
     */
    public static class PlayRequest {
        public RequestType type;
        public Object payload;

        public PlayRequest(RequestType type) {
            this.type = type;
        }
    }

    /**
     * The constructor sets only screen; title and subtitle start null.
     */
    public static class NavigationTarget {
        public SettingsScreen screen;
        public String title;
        public String subtitle;

        public NavigationTarget(SettingsScreen screen) {
            this.screen = screen;
        }
    }

    public enum SettingsScreen {
        SETTING_ROOT,
        SETTING_RENDERER_LIST,
        SETTING_RENDERER_OPTION,
        SETTING_RENDERER_ABOUT,
        SETTING_SERVER_LIST,
        SETTING_SERVER_OPTION,
        SETTING_SERVER_ABOUT,
        SETTING_ABOUT,
        SETTING_LANG,
        SETTING_SONG_CAST,
        SETTING_OUTPUT,
        SETTING_RADIO,
        SETTING_TIDAL,
        SETTING_VELTABEX,
        SETTING_SPOTIFY,
        SETTING_PLEX
    }

    public enum SpotifyLoginMode {
        SPOTIFY,
        SPOTIFY_OR_POPUP,
        SPOTIFY_WITH_CONFIRM,
        GOOGLE_PLAY_SPOTIFY
    }

    public enum ImportMode {
        ADD_VELTABEX,
        REPLACE_VELTABEX,
        ADD_TIDAL,
        REPLACE_TIDAL,
    }

    /**
     * The single constant carries code 1.
     */
    public enum RequestType {
        FULL_ALBUM(1);

        public int code;
        private RequestType(int code) {
            this.code = code;
        }
    }
    /**
     * Posts to settingsNavigation, while openSettingsRoot posts the same kind of target to
     * navigationLive; observers of one do not see the other.
     */
    public void requestSettingsRoot() {
        loading.postValue(true);
        settingsNavigation.postValue(new NavigationTarget(SettingsScreen.SETTING_ROOT));
    }

    public void openSettings(SettingsScreen screen) {
        loading.postValue(true);
        settingsNavigation.postValue(new NavigationTarget(screen));
    }

    /**
     * pendingRequest mirrors requestLive, busy mirrors busyLive, shuffleOn mirrors shuffleLive and
     * fullscreenOn mirrors isFocused.
     */
    public PlayRequest pendingRequest;
    public boolean shuffleOn;
    public boolean fullscreenOn;
    public boolean busy;
    /**
     * Clears the plain field at once and posts null, so requestLive observers receive null after
     * the main thread runs the post.
     */
    public void clearRequest() {
        this.pendingRequest = null;
        this.requestLive.postValue(null);
    }

    public boolean isBusy() {
        return this.busy;
    }

    /**
     * Reads the plain field, not requestLive, so the answer reflects a startRequest or
     * clearRequest made just before, even if its post has not been delivered yet.
     */
    public final boolean hasRequest(RequestType type) {
        return (this.pendingRequest != null && this.pendingRequest.type == type);
    }

    public MutableLiveData<Boolean> connected = new MutableLiveData<>();
    public MutableLiveData<Boolean> refreshing = new MutableLiveData<>();
    public MutableLiveData<SortedItem> currentRenderer = new MutableLiveData<>();

    public MutableLiveData<SortedItem> selectedItem = new MutableLiveData<>();
    public MutableLiveData<Boolean> hasSelection = new MutableLiveData<>();

    public MutableLiveData<String> veltabexLoginSuccess = new MutableLiveData<>();
    public MutableLiveData<String> subtitleText = new MutableLiveData<>();
    public MutableLiveData<Boolean> canPlay = new MutableLiveData<>();
    public MutableLiveData<Boolean> canSkip = new MutableLiveData<>();
    public MutableLiveData<Boolean> veltabexPlaylistEmpty = new MutableLiveData<>();
    public MutableLiveData<Boolean> canRepeat = new MutableLiveData<>();
    public MutableLiveData<String> statusText = new MutableLiveData<>();
    public MutableLiveData<Boolean> showTidalLogin = new MutableLiveData<>();
    public MutableLiveData<Boolean> isMuted = new MutableLiveData<>();
    public MutableLiveData<Boolean> isBuffering = new MutableLiveData<>();
    public MutableLiveData<Boolean> tidalPlaylistEmpty = new MutableLiveData<>();

    public MutableLiveData<Boolean> isConnecting = new MutableLiveData<>();

    public MutableLiveData<Boolean> isSettingOn = new MutableLiveData<>();
    public MutableLiveData<Boolean> isEnabled = new MutableLiveData<>();

    public MutableLiveData<String> errorText = new MutableLiveData<>();

    public MutableLiveData<Boolean> isEditing = new MutableLiveData<>();

    public MutableLiveData<MediaItem> leftPanel = new MutableLiveData<>();

    public MutableLiveData<MediaItem> rightPanel = new MutableLiveData<>();

    public MutableLiveData<Boolean> isLocked = new MutableLiveData<>();

    public MutableLiveData<EBrowseSort> browseSort = new MutableLiveData<>();

    public MutableLiveData<EBrowseSort> defaultSort = new MutableLiveData<>();

    public MutableLiveData<Boolean> isFavorite = new MutableLiveData<>();

    public MutableLiveData<Boolean> loading = new MutableLiveData<>();

    public MutableLiveData<Boolean> isVisible = new MutableLiveData<>();

    public MutableLiveData<Boolean> isExpanded = new MutableLiveData<>();
    public MutableLiveData<Boolean> isChecked = new MutableLiveData<>();

    public MutableLiveData<Boolean> isFocused = new MutableLiveData<>();

    public MutableLiveData<String> detailText = new MutableLiveData<>();

    public MutableLiveData<Boolean> isSelected = new MutableLiveData<>();

    public MutableLiveData<Boolean> isHighlighted = new MutableLiveData<>();

    public MutableLiveData<Long> positionMs = new MutableLiveData<>();
    public MutableLiveData<Long> durationMs = new MutableLiveData<>();
    public MutableLiveData<Boolean> isSeeking = new MutableLiveData<>();
    public MutableLiveData<PlayRequest> requestLive = new MutableLiveData<>();

    public MutableLiveData<NavigationTarget> navigationLive = new MutableLiveData<>();
    public MutableLiveData<NavigationTarget> settingsNavigation = new MutableLiveData<>();
    public MutableLiveData<Boolean> shuffleLive = new MutableLiveData<>();

    public MutableLiveData<String> searchQuery = new MutableLiveData<>();
    public MutableLiveData<String> browserUrl = new MutableLiveData<>();
    public MutableLiveData<String> hintText = new MutableLiveData<>();
    public MutableLiveData<SpotifyLoginMode> spotifyLaunch = new MutableLiveData<>();

    public MutableLiveData<SelectionState> importMode = new MutableLiveData<>();

    public MutableLiveData<MediaItem> selectedTrack = new MutableLiveData<>();

    public MutableLiveData<PlaylistRequest> playlistRequest = new MutableLiveData<>();
    public MutableLiveData<Boolean> busyLive = new MutableLiveData<>();

    /**
     * Observed by MainActivity. A dialog or alert stays up while its value is TRUE or non-null;
     * MainActivity posts null once it is handled or dismissed.
     */
    public MutableLiveData<Boolean> wideSetting = new MutableLiveData<>();
    public MutableLiveData<Boolean> showServerList = new MutableLiveData<>();
    public MutableLiveData<Boolean> showSearch = new MutableLiveData<>();
    public MutableLiveData<String> veltabexLoginError = new MutableLiveData<>();
    public MutableLiveData<String> tidalLoginError = new MutableLiveData<>();
    public MutableLiveData<Boolean> tidalOAuthRequest = new MutableLiveData<>();
    public MutableLiveData<Boolean> showGetSpotify = new MutableLiveData<>();
    public MutableLiveData<Boolean> showOpenSpotify = new MutableLiveData<>();
    public MutableLiveData<MediaItem> rename = new MutableLiveData<>();
    public MutableLiveData<MediaItem> fileInfo = new MutableLiveData<>();
    public MutableLiveData<Boolean> refreshRequest = new MutableLiveData<>();
    public MutableLiveData<Boolean> unselectMusicLibrary = new MutableLiveData<>();
    public MutableLiveData<String> message = new MutableLiveData<>();
    public MutableLiveData<Boolean> pagerLocked = new MutableLiveData<>();

    /**
     * Posted by BrowseViewModel for the browse screen's views.
     */
    public MutableLiveData<Boolean> searchFinished = new MutableLiveData<>();
    public MutableLiveData<Boolean> sortKeyVisible = new MutableLiveData<>();
    public MutableLiveData<Boolean> veltabexOrderMenuVisible = new MutableLiveData<>();

    public void setSpotifyLoginMode(SpotifyLoginMode mode) {
        this.spotifyLaunch.postValue(mode);
    }

    public void openSettingsRoot() {
        loading.postValue(true);
        navigationLive.postValue(new NavigationTarget(SettingsScreen.SETTING_ROOT));
    }

    public void openSettingsPage(SettingsScreen screen) {
        loading.postValue(true);
        navigationLive.postValue(new NavigationTarget(screen));
    }

    /**
     * Posts the caller's target as given, so its title and subtitle reach navigationLive
     * observers.
     */
    public void openNavigation(NavigationTarget target) {
        loading.postValue(true);
        navigationLive.postValue(target);
    }

    public void setSearchQuery(String text) {
        searchQuery.postValue(text);
    }

    /**
     * The text goes to browserUrl.
     */
    public void setFilterText(String text) {
        browserUrl.postValue(text);
    }
    /**
     * busy and busyLive are always updated together; isBusy reads the plain field.
     */
    public void setBusy(boolean isBusy) {
        this.busy = isBusy;
        busyLive.postValue(isBusy);
    }
    /**
     * Posts only on a real change; shuffleOn starts false, so setShuffle(false) before any true
     * posts nothing and shuffleLive stays unset.
     */
    public void setShuffle(boolean shuffle) {
        if (shuffle != this.shuffleOn) {
            this.shuffleOn = shuffle;
            this.shuffleLive.postValue(shuffle);
        }
    }

    /**
     * Enabling while a FULL_ALBUM request is pending, or disabling while none is, changes nothing,
     * so repeated calls post no duplicate values.
     */
    public void setFullAlbum(boolean enable) {
        if (enable) {
            if (!hasRequest(RequestType.FULL_ALBUM)) {
                startRequest(RequestType.FULL_ALBUM);
            }
        } else {
            if (hasRequest(RequestType.FULL_ALBUM)) {
                clearRequest();
            }
        }
    }

    /**
     * The fullscreen state is posted to isFocused, and only when it changes.
     */
    public void setFullscreen(boolean value) {
        if (this.fullscreenOn != value) {
            this.fullscreenOn = value;
            this.isFocused.postValue(value);
        }
    }


    /**
     * Replaces any pending request with a new one carrying no payload.
     */
    public void startRequest(RequestType type) {
        PlayRequest request = new PlayRequest(type);
        this.pendingRequest = request;
        this.requestLive.postValue(request);
    }

    /**
     * Attaches the payload before the request is stored and posted, so observers never see the
     * request without it.
     */
    public void startRequestWith(RequestType type, Object payload) {
        PlayRequest request = new PlayRequest(type);
        request.payload = payload;
        this.pendingRequest = request;
        this.requestLive.postValue(request);
    }

}
