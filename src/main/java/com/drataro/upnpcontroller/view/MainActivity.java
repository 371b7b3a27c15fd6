/*
 * Hosts the controller's main screen and turns shared LiveData state into UI: pages, panels,
 * dialogs, setting screens and system intents. onCreate picks a phone or tablet layout, binds
 * views and fetches the activity-scoped view models. It then builds either a five-page looping
 * ViewPager or fixed playlist and browse containers, and starts watching Wi-Fi. Each onResume
 * subscribes a fixed set of Observer fields to AppSettings, AppStateViewModel, the connection view
 * model and the inherited authManager, and each onPause removes those same instances. Most
 * handlers show or dismiss one dialog and then post null back to the LiveData that triggered them,
 * so each value works as a one-shot request.
 */
package com.drataro.upnpcontroller.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.log.Logger;
import app.log.PackageUtils;
import app.log.UiUtils;
import util.ViewCapture;

import res.R;

import app.data.PowerState;
import app.data.Builder;
import app.data.ResultCallback;
import app.data.ToggleListener;

import app.history.AppSettings;

import app.settings.AppStateViewModel;
import app.settings.ConfigManager;

import auth.AuthManager;

import app.settings2.AboutFragment;
import app.settings2.InternetRadioFragment;
import app.settings2.LanguageFragment;
import app.settings2.LoadingDialogFragment;
import app.settings2.DigitalAudioFragment;
import app.settings2.PlexSettingsFragment;
import app.settings2.VeltabexSettingFragment;
import app.settings2.DeviceSettingsFragment;
import app.settings2.RendererListFragment;
import app.settings2.SettingsFragment;
import app.settings2.AboutFragment2;
import app.settings2.MusicLibraryFragment;
import app.settings2.SettingsFragment2;
import app.settings2.SettingFragment;
import app.settings2.SenderFragment;
import app.settings2.SpotifySettingFragment;
import app.settings2.TidalFragment;

import app.ui.BrowseFragment;
import app.ui.PlaylistEditDialog;
import app.ui.BrowseItemDialog;
import app.ui.BrowseListDialog;
import app.ui.VeltabexListDialog;
import browse.SearchDialog;
import app.ui.UpnpServerDialog;
import app.ui.GeneralListDialog2;
import app.ui.GeneralListDialog;
import app.ui.UpgradeDialog;
import app.ui.WebViewDialog;

import app.nowplaying.FullscreenAlbumFragment;
import app.nowplaying.NowPlayingFragment;
import app.nowplaying.NowPlayingSubpageFragment;

import app.library.model.Labeled;
import app.library.model.PlaylistFilterRequest;
import app.library.model.RemoteItem;
import app.library.model.MediaItem;
import app.library.model.PlaylistRequest;

import app.playlist.PlaylistFragment;
import app.playlist.PlaylistSaveDialog;

import app.fragment.DummyFragment;
import app.fragment.FakePageFragment;

import app.playback.PlayerViewModel;
import app.playlist2.PlaylistSaveViewModel;
import app.playlist2.PlaylistViewModel;
import app.browse3.BrowseViewModel;
import app.settings4.VeltabexLoginViewModel;
import app.settings4.TidalAuthViewModel;
import app.ui2.TabPagerAdapter;
import viewmodel.ConnectionViewModel;

import app.remote.PlaybackState;
import app.remote.SourceKey;
import app.remote.SourceType;
import app.remote.SourceStatus;

import com.drataro.upnpcontroller.widget.LockableViewPager;
import com.drataro.upnpcontroller.widget.PowerConnectionReceiver;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends SupportOAuthActivity {

    public static final String TAG = "MainActivity";

    // show and hide now playing
    public View recreateView;

    public Dialog notFoundDialog;

    public PowerConnectionReceiver powerReceiver; // receive charging related broadcast

    /**
     * Kept so unregisterNetworkCallback can reach the manager; it stays null until
     * registerNetworkCallback runs from onCreate.
     */
    public ConnectivityManager connectivityManager;

    public Dialog veltabexLoginDialog;

    /**
     * The Wi-Fi callback currently registered, or null; unregisterNetworkCallback clears it, so
     * calling that method twice unregisters only once.
     */
    public ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Elapsed-realtime when the Veltabex login dialog was last shown, used for the loginDelayMs gate.
     */
    public long veltabexLoginTime;

    public Dialog messageDialog;

    /**
     * Elapsed-realtime of the last back press that showed the exit toast. 0 means no exit is
     * armed, and every other path through onBackPressed resets it to 0.
     */
    public long lastBackPressTime;

    public Dialog veltabexErrorDialog;

    public Dialog veltabexSuccessDialog;

    public Dialog veltabexPlaylistDialog;

    public Dialog tidalLoginDialog;

    public long tidalLoginTime;

    /**
     * Mirrors whether updateKeepScreen last added FLAG_KEEP_SCREEN_ON to the window, so the window
     * flags are only touched when the wanted state differs from this cache.
     */
    public boolean keepScreenOn;

    public Dialog tidalLoginErrorDialog;

    public Dialog tidalPlaylistDialog;

    public Dialog getSpotifyDialog;

    public Dialog openSpotifyDialog;

    public Dialog plexSignInDialog;

    public ConnectionViewModel mainViewModel;

    /**
     * True while the Plex sign-in dialog shows its waiting text with its buttons disabled.
     * onPlexWaitingSignIn compares against it to act only on changes, and both opening and
     * dismissing the dialog reset it to false.
     */
    public boolean plexWaitingSignIn;

    public PlayerViewModel playerViewModel;

    public PlaylistViewModel serverViewModel;

    /**
     * Pending 10-second timeout posted on rootView by onPlexLoading, or null; while it is
     * non-null, a repeated TRUE does not queue a second timeout.
     */
    public Runnable plexTimeoutRunnable;

    public PlaylistSaveViewModel rendererViewModel;

    public BrowseViewModel playlistViewModel;

    public VeltabexLoginViewModel plexViewModel;

    public TidalAuthViewModel dialogViewModel;

    public Dialog playlistFullDialog;

    public ViewPager pager;

    public View upperDivider;

    public Dialog serverBusyDialog;

    public View bottomDivider;

    // for viewpager
    public TabPagerAdapter pagerAdapter;

    public Dialog serverScanningDialog;

    public Dialog veltabexSaveToServerDialog;

    /**
     * Page fragment that accepted the current ACTION_DOWN in onPagerTouch. It receives the rest of
     * the gesture until the gesture ends or the pager starts scrolling, and is then cleared.
     */
    public View.OnTouchListener activeTouchListener;

    /**
     * Set by onPageScrolled and cleared on each ACTION_DOWN, so onPagerTouch can tell that the
     * current gesture has turned into a page swipe.
     */
    public boolean pagerScrolled;

    public Dialog renameDialog;

    public View dotsView; // container for the page dots

    public View rootView;

    public Dialog volumeWarningDialog;

    public AlertDialog fileInfoDialog;

    public View overlayView;

    /**
     * Decoded text now shown in the file-info dialog, or null while the raw path is shown. The
     * Copy button copies this when it is set, and the neutral button toggles it.
     */
    public String decodedMessage;

    public View nowPlayingView;

    public View nowPlayingBottomView;

    public View scaleRefView;

    public View settingBkView; // background behind setting (dim outside area)

    public Dialog musicLibraryDialog;

    public View settingView; // setting panel

    /**
     * Minimum gap between two login prompts for the same service. Example: a Veltabex login shown
     * at 5000 ms and requested again at 7000 ms is dropped (2000 < 3000); a request at 8500 ms
     * opens it.
     */
    public final long loginDelayMs = 3000L;

    /**
     * Each observer is kept in a final field because a method reference builds a new Observer
     * object every time it is evaluated. removeObservers can only detach what addObservers
     * attached by passing these same instances.
     */
    public final Observer<Boolean> refreshSettingObserver = this::onRefreshToApplySetting;

    /**
     * Pager offset seen at the previous updateFakePages call. Null forces the next call to
     * recapture both fake pages, and resetPageOffset sets it back to null on each resume.
     */
    public Float lastPageOffset = null;

    /**
     * Whole-page pager position last settled on, recorded by updateFakePages. It goes back to -1
     * after a recapture, so the same page does not trigger another recapture until the pager
     * settles there again.
     */
    public int lastPageIndex = -1;

    public final Observer<String> serverIdObserver = this::onServerIdChanged;
    public final Observer<Boolean> offlineModeObserver = this::onOfflineModeChanged;
    public final Observer<AppSettings.ServerDbReady> serverDbReadyObserver = this::onServerDbReady;
    public final Observer<AppSettings.ServerDBProgress> serverDbProgressObserver = this::onServerDbProgress;
    public final Observer<Boolean> chargingObserver = this::onChargingChanged;
    public final Observer<PlaybackState> rendererStateObserver = this::onRendererStateChanged;
    public final Observer<Integer> autoLockScreenObserver = this::onAutoLockScreenChanged;
    public final Observer<String> rendererIdObserver = this::onRendererIdChanged;
    public final Observer<Boolean> tidalSupportObserver = this::onTidalSupportChanged;
    public final Observer<Boolean> veltabexSupportObserver = this::onVeltabexSupportChanged;
    public final Observer<Boolean> spotifySupportObserver = this::onSpotifySupportChanged;
    public final Observer<Boolean> radioSupportObserver = this::onRadioSupportChanged;
    public final Observer<Integer> volumeObserver = this::onVolumeChanged;
    public final Observer<Long> durationObserver = this::onDurationChanged;
    public final Observer<MediaItem> currentMediaObserver = this::onCurrentMediaChanged;
    public final Observer<Integer> songIdObserver = this::onSongIdChanged;
    public final Observer<SourceType> sourceObserver = this::onSourceChanged;
    public final Observer<Boolean> musicPanelAtBottomObserver = this::onMusicPanelAtBottomChanged;
    public final Observer<ArrayList<SourceKey>> sourceListObserver = this::onSourceListChanged;
    public final Observer<Integer> veltabexTokenObserver = this::onVeltabexTokenChanged;
    /**
     * The static handlers here and below use no activity state; they only relay values from the
     * settings LiveData into AppStateViewModel or its setters.
     */
    public final Observer<String> veltabexLoginErrorMsgObserver = MainActivity::onVeltabexLoginErrorMsg;
    public final Observer<Integer> tidalTokenObserver = this::onTidalTokenChanged;
    public final Observer<String> tidalLoginErrorMsgObserver = MainActivity::onTidalLoginErrorMsg;
    public final Observer<SourceStatus> upgradeDisplayObserver = this::onUpgradeDisplay;
    public final Observer<Boolean> tabletFullScreenObserver = this::onTabletFullScreenChanged;
    public final Observer<String> doubleCheckDbObserver = this::onDoubleCheckDbData;
    public final Observer<Boolean> serverUnselectObserver = MainActivity::onServerUnselect;
    public final Observer<Boolean> playlistFullObserver = this::onPlaylistFull;
    public final Observer<Boolean> serverBusyObserver = this::onServerBusy;
    public final Observer<Boolean> serverScanningObserver = this::onServerScanning;
    public final Observer<String> plexCodeObserver = this::onPlexCodeChanged;
    public final Observer<Boolean> plexEnableObserver = this::onPlexEnableChanged;
    public final Observer<Boolean> volumeInvalidObserver = this::onVolumeInvalid;
    public final Observer<AppStateViewModel.PlayRequest> overlayObserver = this::onOverlayChanged;

    // back stack name of every setting page
    public final HashMap<AppStateViewModel.SettingsScreen, String> settingTags =
            new HashMap<AppStateViewModel.SettingsScreen, String>() {
                {
                    // Each tag is used both as the fragment tag and as the back stack entry name
                    // in showSettingPage. onCloseSetting searches the back stack by it and
                    // isSettingShown finds pages by it, so two screens sharing a tag could not be
                    // told apart there.
                    put(AppStateViewModel.SettingsScreen.SETTING_ROOT, SettingFragment.TAG);
                    put(AppStateViewModel.SettingsScreen.SETTING_RENDERER_LIST, RendererListFragment.TAG);
                    put(AppStateViewModel.SettingsScreen.SETTING_RENDERER_OPTION, SettingsFragment.TAG);
                    put(AppStateViewModel.SettingsScreen.SETTING_RENDERER_ABOUT, DeviceSettingsFragment.TAG);
                    put(AppStateViewModel.SettingsScreen.SETTING_SERVER_LIST, MusicLibraryFragment.TAG);
                    put(AppStateViewModel.SettingsScreen.SETTING_SERVER_OPTION, SettingsFragment2.TAG);
                    put(AppStateViewModel.SettingsScreen.SETTING_SERVER_ABOUT, AboutFragment2.TAG);
                    put(AppStateViewModel.SettingsScreen.SETTING_ABOUT, AboutFragment.TAG);
                    put(AppStateViewModel.SettingsScreen.SETTING_LANG, LanguageFragment.TAG);
                    put(AppStateViewModel.SettingsScreen.SETTING_SONG_CAST, SenderFragment.TAG);
                    put(AppStateViewModel.SettingsScreen.SETTING_OUTPUT, DigitalAudioFragment.TAG);
                    put(AppStateViewModel.SettingsScreen.SETTING_RADIO, InternetRadioFragment.TAG);
                    put(AppStateViewModel.SettingsScreen.SETTING_TIDAL, TidalFragment.TAG);
                    put(AppStateViewModel.SettingsScreen.SETTING_VELTABEX, VeltabexSettingFragment.TAG);
                    put(AppStateViewModel.SettingsScreen.SETTING_SPOTIFY, SpotifySettingFragment.TAG);
                    put(AppStateViewModel.SettingsScreen.SETTING_PLEX, PlexSettingsFragment.TAG);
                }
            };

    public final Observer<AppStateViewModel.NavigationTarget> openSettingObserver = this::onOpenSetting;
    public final Observer<AppStateViewModel.NavigationTarget> closeSettingObserver = this::onCloseSetting;
    public final Observer<Boolean> settingWidthObserver = this::onSettingWidthChanged;
    public final Observer<Boolean> playlistMenuObserver = this::onPlaylistMenuDialogChanged;
    public final Observer<Boolean> playlistSaveObserver = this::onPlaylistSaveDialogChanged;
    public final Observer<Boolean> veltabexLoginObserver = this::onVeltabexLogin;
    public final Observer<String> veltabexLoginErrorObserver = this::onVeltabexLoginError;
    public final Observer<String> veltabexLoginSuccessObserver = this::onVeltabexLoginSuccess;
    public final Observer<Boolean> rendererListObserver = this::onRendererListDialog;
    public final Observer<Boolean> serverListObserver = this::onServerListDialog;
    public final Observer<Boolean> veltabexPlaylistEmptyObserver = this::onVeltabexPlaylistEmpty;
    public final Observer<Boolean> tidalLoginObserver = this::onTidalLogin;
    public final Observer<String> tidalLoginErrorObserver = this::onTidalLoginError;
    public final Observer<Boolean> tidalOAuthObserver = this::onTidalOAuthRequest;
    public final Observer<Boolean> sourceListDialogObserver = this::onSourceListDialog;
    public final Observer<Boolean> sleepTimerObserver = this::onSleepTimerDialog;
    public final Observer<Boolean> tidalPlaylistEmptyObserver = this::onTidalPlaylistEmpty;
    public final Observer<AppStateViewModel.SortedItem> itemOptionsObserver = this::onItemOptions;
    public final Observer<AppStateViewModel.SortedItem> containerOptionsObserver = this::onContainerOptions;
    public final Observer<Boolean> searchObserver = this::onSearchDialog;
    public final Observer<Boolean> getSpotifyObserver = this::onGetSpotify;
    public final Observer<Boolean> openSpotifyObserver = this::onOpenSpotify;
    public final Observer<String> plexSignInCodeObserver = this::onPlexSignInCode;
    public final Observer<Boolean> plexLoadingObserver = this::onPlexLoading;
    public final Observer<Boolean> plexWaitingObserver = this::onPlexWaitingSignIn;
    public final Observer<AppStateViewModel.SelectionState> popupMenuObserver = this::onPopupMenu;
    public final Observer<String> webDialogObserver = this::onWebDialogUrl;
    public final Observer<String> browserUrlObserver = this::onBrowserUrl;
    public final Observer<String> externalUrlObserver = this::onExternalUrl;
    public final Observer<AppStateViewModel.SpotifyLoginMode> spotifyLaunchObserver = this::onSpotifyLaunch;
    public final Observer<AppStateViewModel.PlaylistRequest> savePlaylistConfirmObserver = this::onSavePlaylistConfirm;
    public final Observer<MediaItem> renameObserver = this::onRename;
    public final Observer<MediaItem> fileInfoObserver = this::onFileInfo;
    public final Observer<Boolean> refreshRequestObserver = this::onRefreshRequest;
    public final Observer<Boolean> upgradingObserver = this::onUpgrading;
    public final Observer<Boolean> unselectMusicLibraryObserver = this::onUnselectMusicLibrary;
    public final Observer<Boolean> notFoundObserver = this::onNotFound;
    public final Observer<Boolean> loadingObserver = this::onLoading;
    public final Observer<String> messageObserver = this::onMessage;
    public final Observer<Boolean> hideKeyboardObserver = this::onHideKeyboard;
    public final Observer<Boolean> pagerLockObserver = this::onPagerLockChanged;
    public final Observer<Boolean> nowPlayingModeObserver = this::onNowPlayingModeChanged;
    public final Observer<Integer> pageRequestObserver = this::onPageRequest;
    public final Observer<Boolean> authStartedObserver = this::onAuthStarted;
    public final Observer<AuthManager.Result> authResultObserver = this::onAuthResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tablet flag decides the layout here and, through initViews, the orientation. Views
        // missing from the chosen layout come back null from findViews.
        setContentView(ConfigManager.getInstance().getSettings().showTabletUI() ? R.layout.activity_main_tablet : R.layout.activity_main);
        findViews(); // get all views

        // The view models must exist before initViews, which calls mainViewModel.init and
        // playlistViewModel.initBrowse and reads mainViewModel while positioning the pager.
        initViewModels();

        initViews(savedInstanceState);

        // call after initViews which will instantiate pagerAdapter
        registerNetworkCallback();
    }

    /**
     * Factory for every now-playing fragment that showNowPlayingPanel installs; mode is
     * PAGE_MODE_EXPAND or PAGE_MODE_DEFAULT.
     */
    public NowPlayingFragment createNowPlayingFragment(int mode) {
        return NowPlayingFragment.newInstance(mode);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void initViews(Bundle savedInstanceState) {
        // Tablets may rotate freely; other devices stay in portrait, following the sensor.
        if (ConfigManager.getInstance().getSettings().showTabletUI()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        mainViewModel.init();
        playlistViewModel.initBrowse();

        // One transaction collects the fixed-container fragments and is committed after the
        // branch. In the pager branch it stays empty because the adapter manages the pages.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // A layout with a ViewPager gets the swiping pages; otherwise playlist and browse live in
        // their own containers.
        if (pager != null) {

            // Five page builders. The three real pages sit between two fake pages that show
            // snapshots of the opposite end, so a swipe past the last real page lands on the first
            // one and the reverse.
            ArrayList fragments = new ArrayList<>();
            fragments.add((Builder<FakePageFragment>) FakePageFragment::new); // fake first page for endless scrolling
            fragments.add((Builder<NowPlayingSubpageFragment>) NowPlayingSubpageFragment::new);
            fragments.add((Builder<PlaylistFragment>) this::createPlaylistFragment);
            fragments.add((Builder<BrowseFragment>) BrowseFragment::new);
            fragments.add((Builder<FakePageFragment>) FakePageFragment::new); // fake last page for endless scrolling

            // Taken before the adapter exists, this is 5; getRealPageCount then gives 3 once
            // pagerAdapter is assigned.
            int maxSize = fragments.size();

            pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), this, fragments);
            int realSize = getRealPageCount();

            pager.setAdapter(pagerAdapter);
            // A limit of 4 keeps all five page fragments alive, so updateFakePages can snapshot
            // the real pages' views at any time.
            pager.setOffscreenPageLimit(maxSize - 1);

            // The start page comes from mainViewModel.selectIndex with the last real index and the
            // real count, shifted by one to step past the leading fake page.
            pager.setCurrentItem(toPagerPosition(mainViewModel.selectIndex(realSize - 1, realSize)), false);

            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                private void moveTo(int newPosition) {
                    pager.setCurrentItem(newPosition, false);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    pagerScrolled = true;
                    float offset = position + positionOffset;
                    updateFakePages(offset);
                    updateDots(offset);
                }

                @Override
                public void onPageSelected(int position) {
                    // the real position counting from 0 to size-1
                    int realPosition = toRealPosition(position);
                    // Hands the real page index, not the pager index, to
                    // mainViewModel.onVolumeChanged.
                    mainViewModel.onVolumeChanged(realPosition);

                    // loading is observed by onHideKeyboard, so posting TRUE here closes the soft
                    // keyboard whenever the page changes.
                    AppStateViewModel.getInstance().loading.postValue(Boolean.TRUE);

                    refreshDividers();

                    // A round trip through the real index detects a fake page. Example with 5
                    // pages: landing on pager 4 gives real 0, whose pager position is 1, so 100 ms
                    // later the pager jumps to 1 without animation. Landing on pager 0 gives real
                    // 2 and a jump to 3.
                    int newPosition = toPagerPosition(realPosition);

                    // leave a fake page for the matching real page
                    if (newPosition != position) {
                        pager.postDelayed(() -> moveTo(newPosition), 100L);
                    }

                    // The dots receive the raw pager position; updateDots maps it to the real
                    // index itself.
                    updateDots(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            // onPagerTouch always returns false, so the pager still receives every event and can
            // swipe.
            pager.setOnTouchListener((v, event) -> onPagerTouch(v, event));
        } else {
            // Without a pager the activity may be recreated with its fragments restored. Existing
            // playlist and browse fragments found by tag are reused and flagged instead of being
            // replaced.
            FragmentManager fm = getSupportFragmentManager();
            Fragment playlist = fm.findFragmentByTag(PlaylistFragment.TAG);
            if (playlist instanceof PlaylistFragment) {
                ((PlaylistFragment) playlist).markNeedsReload();
            } else {
                // A fresh fragment is flagged the same way as a reused one, so both paths end in
                // the same state.
                PlaylistFragment newPlaylist = createPlaylistFragment();
                ft.replace(R.id.fl_playlist_view, newPlaylist, PlaylistFragment.TAG);
                newPlaylist.markNeedsReload();
            }

            Fragment browse = getSupportFragmentManager().findFragmentByTag(BrowseFragment.TAG);
            if (browse instanceof BrowseFragment) {
                ((BrowseFragment) browse).markPendingObserve();
            } else {
                BrowseFragment newBrowse = new BrowseFragment();
                ft.replace(R.id.fl_browse_view, newBrowse, BrowseFragment.TAG);
                newBrowse.markPendingObserve();
            }

            // Tapping the dimmed area outside the setting panel asks mainViewModel to dismiss.
            // After recreation the panel and its background are shown again only if the root
            // setting fragment survived.
            if (settingBkView != null) {
                settingBkView.setOnClickListener(v -> mainViewModel.dismissDialog());

                Fragment sf = getSupportFragmentManager().findFragmentByTag(SettingFragment.TAG);
                settingBkView.setVisibility(sf != null ? View.VISIBLE : View.GONE);
                settingView.setVisibility(sf != null ? View.VISIBLE : View.GONE);
            }
        }

        // Committed even when empty, which is the case in the pager branch.
        ft.commit();

        // Places the now-playing fragment and the dividers for the current renderer state and
        // panel position.
        refreshNowPlayingPanel();
        refreshDividers();

        // Hides the cover that onRefreshToApplySetting shows on tablets before recreate.
        recreateView.setVisibility(View.GONE);

        // to get size of root view
        rootView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                onRootLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
    }

    /**
     * Publishes the root view's position and size to the settings on each layout. A collapsed
     * layout with zero width or height is ignored, so the last real size is kept.
     */
    public static void onRootLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
            int oldRight, int oldBottom) {
        int width = right - left;
        int height = bottom - top;
        if (width > 0 && height > 0) {
            ConfigManager.getInstance().getSettings().updateRootViewInfo(left, top, width, height);
        }
    }

    /**
     * Routes touches from the pager to at most one page fragment that implements
     * View.OnTouchListener. ACTION_DOWN is offered to the fragments until one returns true. Move
     * events are not forwarded, but once the pager scrolls, the chosen listener gets a synthetic
     * ACTION_OUTSIDE and is dropped. UP, CANCEL or OUTSIDE goes to the chosen listener and ends
     * the gesture.
     */
    private boolean onPagerTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pagerScrolled = false;
            TabPagerAdapter adapter = pagerAdapter;
            if (adapter != null) {
                adapter.forEachFragment((position, fragment) -> dispatchTouchToFragment(v, event, position, fragment));
            }
        } else if (MotionEvent.ACTION_UP != event.getAction() && MotionEvent.ACTION_CANCEL != event.getAction()
                && MotionEvent.ACTION_OUTSIDE != event.getAction()) {
            if (pagerScrolled && activeTouchListener != null) {
                // the pager is scrolling, so the touch leaves the fragment
                MotionEvent outside = MotionEvent.obtain(event);
                outside.setAction(MotionEvent.ACTION_OUTSIDE);
                activeTouchListener.onTouch(pager, outside);
                outside.recycle();
                activeTouchListener = null;
            }
        } else {
            View.OnTouchListener listener = activeTouchListener;
            if (listener != null) {
                listener.onTouch(v, event);
                activeTouchListener = null;
            }
        }
        // Never consumes the event, which leaves swipe handling to the pager.
        return false;
    }

    /**
     * First one wins: once a fragment claims the ACTION_DOWN by returning true, the fragments
     * visited after it by forEachFragment are skipped.
     */
    private void dispatchTouchToFragment(View v, MotionEvent event, int position, Fragment fragment) {
        if (activeTouchListener == null && fragment instanceof View.OnTouchListener) {
            View.OnTouchListener listener = (View.OnTouchListener) fragment;
            if (listener.onTouch(v, event)) {
                activeTouchListener = listener;
            }
        }
    }

    /**
     * The provider is scoped to this activity, so each get returns the same view model instance
     * across configuration-change recreation.
     */
    public void initViewModels() {
        ViewModelProvider vmp = new ViewModelProvider(this);
        mainViewModel = vmp.get(ConnectionViewModel.class);
        playerViewModel = vmp.get(PlayerViewModel.class);
        serverViewModel = vmp.get(PlaylistViewModel.class);
        rendererViewModel = vmp.get(PlaylistSaveViewModel.class);
        playlistViewModel = vmp.get(BrowseViewModel.class);
        plexViewModel = vmp.get(VeltabexLoginViewModel.class);
        dialogViewModel = vmp.get(TidalAuthViewModel.class);
    }

    public PlaylistFragment createPlaylistFragment() {
        return new PlaylistFragment();
    }

    /**
     * Views absent from the current layout come back null, which is why the panel, divider and
     * dots code checks them before use.
     */
    public void findViews() {
        pager = (ViewPager) findViewById(R.id.vp_pager);
        upperDivider = findViewById(R.id.upper_divider);
        bottomDivider = findViewById(R.id.bottom_divider);
        dotsView = findViewById(R.id.cl_dots);
        rootView = findViewById(R.id.cl_root);
        overlayView = findViewById(R.id.fl_overlay);
        nowPlayingView = findViewById(R.id.fl_now_playing_view);
        nowPlayingBottomView = findViewById(R.id.fl_now_playing_view_bottom);
        scaleRefView = findViewById(R.id.v_scale_ref);
        settingBkView = findViewById(R.id.v_setting_bk);
        settingView = findViewById(R.id.cv_setting);
        recreateView = findViewById(R.id.fl_recreate);
    }

    /**
     * Called with whether a renderer is selected. It stores the flag in mainViewModel.running,
     * which refreshDividers, refreshNowPlayingPanel and the panel observers read. It also shows or
     * hides the page dots and locks the pager when no renderer is selected or pagerLocked is TRUE.
     */
    public final void setRendererShown(boolean rendererShown) {
        mainViewModel.running = rendererShown;

        // visible/invisible for dots
        View dots = dotsView;
        if (dots != null) {
            dots.setVisibility(rendererShown ? View.VISIBLE : View.INVISIBLE);
        }

        // enable/disable scrolling of the pages
        Boolean b = AppStateViewModel.getInstance().pagerLocked.getValue();
        // Uses the same lock rule as onPagerLockChanged, so either path leaves the pager in the
        // same state.
        if (pager instanceof LockableViewPager) {
            ((LockableViewPager) pager).setLocked(b == Boolean.TRUE || !rendererShown);
        }

        // go to the default page when no renderer
        if (pager != null && !rendererShown) {
            PagerAdapter pa = pager.getAdapter();
            if (pa != null && pa.getCount() > 0) {
                // With no renderer, the pager returns to mainViewModel.getPendingIndex, shifted
                // past the fake page; an index that maps outside the adapter is ignored.
                int currentPosition = toPagerPosition(mainViewModel.getPendingIndex());
                if (currentPosition >= 0 && currentPosition < pa.getCount()) {
                    pager.setCurrentItem(currentPosition, false);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {

        // The view model gets the first chance, with a callback that exits playlist edit mode;
        // true means the press was used.
        if (mainViewModel.handleBackPressed(() -> serverViewModel.exitEditMode())) {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();

        // Open back stack entries or dialog fragments are unwound by the default handling, which
        // also disarms any pending exit.
        if (fm.getBackStackEntryCount() > 0 || UiUtils.hasDialogFragment(this)) {
            lastBackPressTime = 0;
            super.onBackPressed();
            hideSettingIfNeeded(); // when user choose to click device back button, needs handling
        } else {
            // Browse navigating up a level, or a busy-server notice, uses the press instead of
            // exiting.
            if (playlistViewModel.navigateUp() || mainViewModel.showServerBusy()) {
                lastBackPressTime = 0;
                return;
            }

            Context ctx = getBaseContext();
            if (ctx != null) {
                // Double press to exit within 2 seconds. Example: a press at 10000 ms arms the
                // exit, and another at 11500 ms exits (12000 > 11500). A press at 12500 ms instead
                // shows the toast again and re-arms at 12500.
                boolean isExit = lastBackPressTime + 2000 > SystemClock.elapsedRealtime();
                if (isExit) {
                    lastBackPressTime = 0;
                    super.onBackPressed();
                } else {
                    lastBackPressTime = SystemClock.elapsedRealtime();
                    try {
                        // Toast failures are logged so that a back press cannot crash the activity
                        // here.
                        Toast.makeText(ctx, ctx.getText(R.string.exit_confirm_message), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Logger.error(TAG, e.toString());
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Wi-Fi callbacks stop before teardown so they cannot reach a destroyed activity;
        // mainViewModel's pending stop timeout is cancelled as well.
        unregisterNetworkCallback();
        super.onDestroy();
        ConnectionViewModel viewModel = mainViewModel;
        if (viewModel != null) {
            viewModel.cancelStopTimeout();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Observers come off on pause and go back on in onResume. LiveData hands its latest value
        // to each newly added observer, which is why one-shot requests are reset to null after
        // handling.
        removeObservers();
        mainViewModel.onPause();
        TabPagerAdapter adapter = pagerAdapter;
        if (adapter != null) {
            adapter.forEachFragment((position, fragment) -> {
                if (fragment instanceof ToggleListener) {
                    ((ToggleListener) fragment).onOn();
                }
            });
        }
        // The battery receiver is registered only while resumed. Unregister errors are logged, and
        // the field is cleared so onResume registers a fresh receiver.
        PowerConnectionReceiver receiver = powerReceiver;
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (Exception ex) {
                Logger.error(TAG, ex.toString());
            }
            powerReceiver = null;
        }
    }

    @Override
    public void onResume() {
        Logger.debug(TAG, "onResume");
        super.onResume();
        mainViewModel.onResume();
        // Resubscribing here replays every current LiveData value, so the UI catches up with
        // changes made while paused.
        addObservers();
        // Forces updateFakePages to recapture both fake pages on the next scroll, since the real
        // pages may have changed while paused.
        resetPageOffset();
        TabPagerAdapter adapter = pagerAdapter;
        if (adapter != null) {
            adapter.forEachFragment((position, fragment) -> {
                if (fragment instanceof ToggleListener) {
                    ((ToggleListener) fragment).onOff();
                }
            });
        }
        if (powerReceiver == null) {
            // Registered for battery-changed broadcasts; the null check keeps a single receiver at
            // a time.
            registerReceiver(powerReceiver = new PowerConnectionReceiver(),
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        AppSettings settings = ConfigManager.getInstance().getSettings();
        // On tablets, the current screen is reported to the settings as main.
        if (settings.isTablet()) {
            settings.setAnalysisScreen("main", MainActivity.class.getSimpleName());
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        ConnectionViewModel viewModel = mainViewModel;
        if (viewModel != null) {
            // Hands outState to the connection view model through its onRestoreState.
            viewModel.onRestoreState(outState);
        }
        // Both Ctrl flags are cleared when state is saved, so Ctrl is not taken as held later even
        // if its key-up never reaches this activity.
        ConfigManager.getInstance().getSettings().setHardwareRightCtrl(false);
        ConfigManager.getInstance().getSettings().setHardwareLeftCtrl(false);
    }

    /**
     * Watches key presses for two things. Ctrl with minus, numpad minus or D-pad down posts the
     * current elapsed time to positionMs, and Ctrl with equals, numpad plus or D-pad up posts it
     * to durationMs. It also tracks left and right Ctrl on a QWERTY keyboard. Every event still
     * goes on to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        AppSettings settings = ConfigManager.getInstance().getSettings();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            // A repeat count of 0 means a held key posts once, not once per auto-repeat. Ctrl
            // counts as held if either the tracked hardware flags or the event's meta state say
            // so.
            if (event.getRepeatCount() == 0
                    && (settings.isHardwareCtrlPressing() || (event.getMetaState() & KeyEvent.META_CTRL_ON) != 0)) {
                Logger.info(TAG, "key pressed" + keyCode);
                if (keyCode == KeyEvent.KEYCODE_MINUS || keyCode == KeyEvent.KEYCODE_NUMPAD_SUBTRACT
                        || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    AppStateViewModel.getInstance().positionMs.postValue(SystemClock.elapsedRealtime());
                }
                if (keyCode == KeyEvent.KEYCODE_EQUALS || keyCode == KeyEvent.KEYCODE_NUMPAD_ADD
                        || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    AppStateViewModel.getInstance().durationMs.postValue(SystemClock.elapsedRealtime());
                }
            }
            // Ctrl key-downs are recorded only with a hardware QWERTY keyboard, but the key-up
            // branch below clears the flags on any keyboard.
            if (hasHardwareKeyboard()) {
                if (keyCode == KeyEvent.KEYCODE_CTRL_LEFT) {
                    settings.setHardwareLeftCtrl(true);
                } else if (keyCode == KeyEvent.KEYCODE_CTRL_RIGHT) {
                    settings.setHardwareRightCtrl(true);
                }
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_CTRL_LEFT) {
                settings.setHardwareLeftCtrl(false);
            } else if (keyCode == KeyEvent.KEYCODE_CTRL_RIGHT) {
                settings.setHardwareRightCtrl(false);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Any failure while reading the configuration counts as no hardware keyboard.
     */
    public final boolean hasHardwareKeyboard() {
        try {
            return getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void onRefreshToApplySetting(Boolean refresh) {
        if (refresh == Boolean.TRUE) {
            AppSettings settings = ConfigManager.getInstance().getSettings();
            // The flag is cleared before recreate; otherwise the new instance would receive TRUE
            // again on its first resume and recreate over and over.
            settings.needRefreshToApplySetting.postValue(null);
            if (settings.isTablet()) {
                // On tablets, a cover view hides the screen until initViews of the new instance
                // hides it.
                recreateView.setVisibility(View.VISIBLE);
            }
            recreate();
        }
    }

    private void onServerIdChanged(String serverId) {
        playlistViewModel.setServerUuid(serverId);
    }

    private void onOfflineModeChanged(Boolean offline) {
        playlistViewModel.refreshSorts();
    }

    /**
     * Passes ready.first to playlistViewModel.onServerReset, then clears the event so it is not
     * replayed on resume.
     */
    private void onServerDbReady(AppSettings.ServerDbReady ready) {
        if (ready != null) {
            playlistViewModel.onServerReset(ready.first);
            ConfigManager.getInstance().getSettings().serverDBReadyEvent.postValue(null);
        }
    }

    /**
     * This handler and the three after it only feed updateKeepScreen, which rereads all of its
     * inputs itself; null values are skipped.
     */
    private void onServerDbProgress(AppSettings.ServerDBProgress progress) {
        if (progress != null) {
            updateKeepScreen();
        }
    }

    private void onChargingChanged(Boolean charging) {
        if (charging != null) {
            updateKeepScreen();
        }
    }

    private void onRendererStateChanged(PlaybackState state) {
        if (state != null) {
            updateKeepScreen();
        }
    }

    private void onAutoLockScreenChanged(Integer mode) {
        if (mode != null) {
            updateKeepScreen();
        }
    }

    /**
     * A renderer id change retargets the player and browse view models. An empty or null id counts
     * as no renderer: dots hidden, pager locked and returned to the pending page, now-playing
     * panel hidden.
     */
    private void onRendererIdChanged(String rendererId) {
        playerViewModel.setSourceId(rendererId);
        playlistViewModel.setServerKey(rendererId);
        setRendererShown(!TextUtils.isEmpty(rendererId));
        refreshNowPlayingPanel();
    }

    private void onTidalSupportChanged(Boolean enabled) {
        if (enabled != null) {
            playlistViewModel.setTidalEnabled(enabled);
        }
    }

    private void onVeltabexSupportChanged(Boolean enabled) {
        if (enabled != null) {
            playlistViewModel.setVeltabexEnabled(enabled);
        }
    }

    private void onSpotifySupportChanged(Boolean enabled) {
        if (enabled != null) {
            playlistViewModel.setSpotifyEnabled(enabled);
        }
    }

    private void onRadioSupportChanged(Boolean enabled) {
        if (enabled != null) {
            playlistViewModel.setRadioEnabled(enabled);
        }
    }

    /**
     * This handler and onDurationChanged pass each new value to the player view model together
     * with the renderer's matching maximum from settings.
     */
    private void onVolumeChanged(Integer volume) {
        if (volume != null) {
            AppSettings settings = ConfigManager.getInstance().getSettings();
            playerViewModel.onVolumeChanged(volume, settings.rendererMaxVolume);
        }
    }

    private void onDurationChanged(Long duration) {
        if (duration != null) {
            AppSettings settings = ConfigManager.getInstance().getSettings();
            playerViewModel.onPlaybackPosition(duration, settings.rendererMaxDuration);
        }
    }

    private void onCurrentMediaChanged(MediaItem item) {
        playerViewModel.setCurrentTrack(item);
    }

    private void onSongIdChanged(Integer id) {
        playerViewModel.setPlaylistPosition(id);
    }

    private void onSourceChanged(SourceType source) {
        playerViewModel.setSourceType(source);
    }

    /**
     * When no renderer is selected, the position is replaced by null, which makes
     * showNowPlayingPanel and showDividers hide both panel containers and both dividers.
     */
    private void onMusicPanelAtBottomChanged(Boolean atBottom) {
        if (atBottom != null) {
            // Large mode means standbyLiveData is TRUE; null or FALSE gives the default mode.
            boolean large = mainViewModel.standbyLiveData.getValue() == Boolean.TRUE;
            if (!mainViewModel.running) {
                atBottom = null;
            }
            showNowPlayingPanel(large, atBottom);
            showDividers(atBottom);
        }
    }

    private void onSourceListChanged(ArrayList<SourceKey> list) {
        playlistViewModel.setInputSources(list);
    }

    private void onVeltabexTokenChanged(Integer version) {
        if (version != null) {
            mainViewModel.onVeltabexLogin();
        }
    }

    /**
     * Relays the renderer's error text to veltabexLoginError, which onVeltabexLoginError shows as
     * a dialog, then clears the source so the same error is not relayed twice.
     */
    public static void onVeltabexLoginErrorMsg(String errorMsg) {
        if (errorMsg != null) {
            AppStateViewModel.getInstance().veltabexLoginError.postValue(errorMsg);
            ConfigManager.getInstance().getSettings().rendererVeltabexLoginErrorMsg.postValue(null);
        }
    }

    private void onTidalTokenChanged(Integer version) {
        if (version != null) {
            mainViewModel.refreshMedia();
        }
    }

    public static void onTidalLoginErrorMsg(String errorMsg) {
        if (errorMsg != null) {
            AppStateViewModel.getInstance().tidalLoginError.postValue(errorMsg);
            ConfigManager.getInstance().getSettings().rendererTidalLoginErrorMsg.postValue(null);
        }
    }

    private void onUpgradeDisplay(SourceStatus info) {
        mainViewModel.onRendererChanged(info);
    }

    /**
     * In tablet full screen the scale reference view is removed from the layout; any other value,
     * null included, shows it.
     */
    private void onTabletFullScreenChanged(Boolean fullScreen) {
        View view = scaleRefView;
        if (view != null) {
            view.setVisibility(fullScreen == Boolean.TRUE ? View.GONE : View.VISIBLE);
        }
    }

    private void onDoubleCheckDbData(String data) {
        if (data != null) {
            playlistViewModel.startDoubleCheck(data);
        }
    }

    public static void onServerUnselect(Boolean unselecting) {
        if (unselecting != null) {
            AppStateViewModel.getInstance().setFullscreen(unselecting);
        }
    }

    /**
     * showResAlert reaches the dialog field through a getter and setter pair. The getter tells
     * whether the dialog is already open, and the setter stores a new dialog and clears the field
     * on dismiss. The last runnable resets the event after the dialog closes.
     */
    private void onPlaylistFull(Boolean full) {
        showResAlert(full, () -> playlistFullDialog, dialog -> playlistFullDialog = dialog, R.string.error,
                R.string.playlist_is_full,
                () -> ConfigManager.getInstance().getSettings().playlistFullEvent.postValue(null));
    }

    private void onServerBusy(Boolean busy) {
        showResAlert(busy, () -> serverBusyDialog, dialog -> serverBusyDialog = dialog, R.string.information,
                R.string.library_is_scanning_new_music_please_wait,
                () -> ConfigManager.getInstance().getSettings().serverDBBusyEvent.postValue(null));
    }

    private void onServerScanning(Boolean scanning) {
        showResAlert(scanning, () -> serverScanningDialog, dialog -> serverScanningDialog = dialog, R.string.information,
                R.string.library_is_scanning_new_music_please_wait,
                () -> ConfigManager.getInstance().getSettings().serverDBScanningEvent.postValue(null));
    }

    private void onPlexCodeChanged(String code) {
        mainViewModel.onPlexCodeChanged(code);
    }

    private void onPlexEnableChanged(Boolean enabled) {
        mainViewModel.onPlexStateChanged(enabled);
    }

    private void onVolumeInvalid(Boolean invalid) {
        showResAlert(invalid, () -> volumeWarningDialog, dialog -> volumeWarningDialog = dialog, R.string.warning,
                R.string.recheck_volume,
                () -> ConfigManager.getInstance().getSettings().rendererUpdateVolInvalidEvent.postValue(null));
    }

    /**
     * Fills the full-screen overlay. A FULL_ALBUM request shows the album fragment, built from the
     * payload when it is Labeled. Any other type, a null type or a null request puts a
     * DummyFragment in the overlay and hides it.
     */
    private void onOverlayChanged(AppStateViewModel.PlayRequest request) {
        FragmentManager fm = getSupportFragmentManager();
        if (request != null) {
            AppStateViewModel.RequestType type = request.type;
            if (type != null) {
                switch (type) {
                    case FULL_ALBUM: {
                        Object data = request.payload;
                        FullscreenAlbumFragment fragment = data instanceof Labeled
                                ? FullscreenAlbumFragment.newInstance((Labeled) data)
                                : new FullscreenAlbumFragment();
                        fm.beginTransaction().replace(R.id.fl_overlay, fragment, FullscreenAlbumFragment.TAG).commit();
                        overlayView.setVisibility(View.VISIBLE);
                        return;
                    }
                    default: {
                        // Closing a visible overlay unlocks the pager; a hidden overlay leaves the
                        // lock untouched.
                        if (overlayView.getVisibility() == View.VISIBLE) {
                            AppStateViewModel.getInstance().pagerLocked.postValue(Boolean.FALSE);
                        }
                        fm.beginTransaction().replace(R.id.fl_overlay, new DummyFragment(), DummyFragment.TAG).commit();
                        overlayView.setVisibility(View.INVISIBLE);
                        return;
                    }
                }
            }
        }
        fm.beginTransaction().replace(R.id.fl_overlay, new DummyFragment(), DummyFragment.TAG).commit();
        overlayView.setVisibility(View.INVISIBLE);
    }

    /**
     * Adds the requested setting page and reveals the dim background and the panel only when a
     * page was added. The request is cleared either way, so it is not replayed on resume.
     */
    private void onOpenSetting(AppStateViewModel.NavigationTarget request) {
        if (request != null) {
            if (showSettingPage(request)) {
                View bk = settingBkView;
                if (bk != null) {
                    bk.setVisibility(View.VISIBLE);
                }
                View setting = settingView;
                if (setting != null) {
                    setting.setVisibility(View.VISIBLE);
                }
            }
            AppStateViewModel.getInstance().navigationLive.postValue(null);
        }
    }

    // pop the back stack down to and including the requested setting page
    private void onCloseSetting(AppStateViewModel.NavigationTarget request) {
        // Screens without a tag skip popping but still run hideSettingIfNeeded and clear the
        // request.
        if (request != null) {
            String tag = settingTags.get(request.screen);
            if (tag != null) {
                FragmentManager fm = getSupportFragmentManager();
                // popCount ends as the number of entries from the top down to and including the
                // match. Example: stack ROOT, RENDERER_LIST, RENDERER_OPTION with a request for
                // RENDERER_LIST. Index 2 does not match (popCount becomes 2), index 1 matches, so
                // two pops leave ROOT. With no match nothing is popped.
                int popCount = 1;
                boolean found = false;
                for (int index = fm.getBackStackEntryCount() - 1; index >= 0; index--) {
                    if (tag.equals(fm.getBackStackEntryAt(index).getName())) {
                        found = true;
                        break;
                    }
                    popCount++;
                }
                if (found) {
                    for (int n = 0; n < popCount; n++) {
                        // Immediate pops let hideSettingIfNeeded see the final set of fragments
                        // right after the loop.
                        fm.popBackStackImmediate();
                    }
                }
            }
            hideSettingIfNeeded();
            AppStateViewModel.getInstance().settingsNavigation.postValue(null);
        }
    }

    /**
     * Tablet only: switches the panel between the wide and the normal tablet width dimension; null
     * leaves it as it is.
     */
    private void onSettingWidthChanged(Boolean wide) {
        if (wide != null && ConfigManager.getInstance().getSettings().showTabletUI()) {
            View setting = settingView;
            if (setting != null) {
                ViewGroup.LayoutParams layoutParams = setting.getLayoutParams();
                layoutParams.width = (int) (wide
                        ? getResources().getDimension(R.dimen.setting_wide_width_tablet)
                        : getResources().getDimension(R.dimen.setting_width_tablet));
                settingView.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * The dialog fragments here and below are driven by showDialogFragment, which uses the tag so
     * the same dialog is not shown twice.
     */
    public void onPlaylistSaveDialogChanged(Boolean show) {
        showDialogFragment(show, PlaylistSaveDialog.TAG, PlaylistSaveDialog::new);
    }

    public void onPlaylistMenuDialogChanged(Boolean show) {
        showDialogFragment(show, app.playlist.PlaylistEditDialog.TAG, app.playlist.PlaylistEditDialog::new);
    }

    /**
     * TRUE opens the Veltabex credential dialog if none is open; any other value dismisses it.
     * Requests within loginDelayMs of the last show are dropped, and the request LiveData is
     * reset.
     */
    private void onVeltabexLogin(Boolean show) {
        if (show == Boolean.TRUE) {
            if (veltabexLoginDialog == null) {
                long now = SystemClock.elapsedRealtime();
                if (now - veltabexLoginTime < loginDelayMs) {
                    AppStateViewModel.getInstance().hasSelection.postValue(null);
                    return;
                }
                int theme = UiUtils.resolveResourceId(this, R.attr.dialog_theme);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);
                builder.setTitle(R.string.veltabex_login);
                builder.setMessage(R.string.enter_veltabex_login_email_and_password);
                builder.setCancelable(false);
                // Inflated without a parent because the dialog adopts the view through setView.
                View v = LayoutInflater.from(this).inflate(R.layout.dialog_item_login, null, false);
                EditText etLogin = (EditText) v.findViewById(R.id.et_login);
                EditText etPassword = (EditText) v.findViewById(R.id.et_password);
                builder.setView(v);
                // The button reads the fields when clicked, so the text typed at that moment is
                // what gets sent.
                builder.setPositiveButton(R.string.ok, (dialog, which) ->
                        plexViewModel.login(etLogin.getText().toString(), etPassword.getText().toString()));
                builder.setNeutralButton(R.string.sign_up, (dialog, which) -> plexViewModel.openSignup());
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> plexViewModel.stopLogin());
                veltabexLoginDialog = builder.create();
                // The dismiss listener clears the field, which allows a new dialog, and resets
                // hasSelection so the request is not replayed on resume.
                veltabexLoginDialog.setOnDismissListener(dialog -> {
                    veltabexLoginDialog = null;
                    AppStateViewModel.getInstance().hasSelection.postValue(null);
                });
                // The gate counts from when the dialog was shown, not from when it closed.
                veltabexLoginTime = now;
                veltabexLoginDialog.show();
            }
        } else {
            Dialog dialog = veltabexLoginDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Shows a login error dialog if none is open; a null value closes it.
     */
    private void onVeltabexLoginError(String errorMsg) {
        if (errorMsg != null) {
            if (veltabexErrorDialog == null) {
                int theme = UiUtils.resolveResourceId(this, R.attr.dialog_theme);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);
                builder.setTitle(R.string.veltabex_login_error);
                builder.setMessage(errorMsg);
                builder.setCancelable(false);
                // A message starting with "invalid", in any letter case, offers only the
                // clear-login button. Other errors offer OK, which stops the login, plus
                // clear-login.
                if (errorMsg.toLowerCase().startsWith("invalid")) {
                    builder.setPositiveButton(R.string.clear_login, (dialog, which) -> plexViewModel.logout());
                } else {
                    builder.setPositiveButton(R.string.ok, (dialog, which) -> plexViewModel.stopLogin());
                    builder.setNegativeButton(R.string.clear_login, (dialog, which) -> plexViewModel.logout());
                }
                veltabexErrorDialog = builder.create();
                veltabexErrorDialog.setOnDismissListener(dialog -> {
                    veltabexErrorDialog = null;
                    AppStateViewModel.getInstance().veltabexLoginError.postValue(null);
                });
                veltabexErrorDialog.show();
            }
        } else {
            Dialog dialog = veltabexErrorDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Shows the returned text followed by the login-success string. OK only closes, and closing
     * resets veltabexLoginSuccess.
     */
    private void onVeltabexLoginSuccess(String msg) {
        if (msg != null) {
            if (veltabexSuccessDialog == null) {
                int theme = UiUtils.resolveResourceId(this, R.attr.dialog_theme);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);
                builder.setTitle(R.string.veltabex_login);
                builder.setMessage(msg + "\n\n" + getString(R.string.login_success));
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                });
                veltabexSuccessDialog = builder.create();
                veltabexSuccessDialog.setOnDismissListener(dialog -> {
                    veltabexSuccessDialog = null;
                    AppStateViewModel.getInstance().veltabexLoginSuccess.postValue(null);
                });
                veltabexSuccessDialog.show();
            }
        } else {
            Dialog dialog = veltabexSuccessDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    private void onRendererListDialog(Boolean show) {
        showDialogFragment(show, VeltabexListDialog.TAG, VeltabexListDialog::new);
    }

    private void onServerListDialog(Boolean show) {
        showDialogFragment(show, UpnpServerDialog.TAG, UpnpServerDialog::new);
    }

    private void onVeltabexPlaylistEmpty(Boolean empty) {
        showResAlert(empty, () -> veltabexPlaylistDialog, dialog -> veltabexPlaylistDialog = dialog, R.string.veltabex_error,
                R.string.playlist_contains_0_veltabex_tracks,
                () -> AppStateViewModel.getInstance().veltabexPlaylistEmpty.postValue(null));
    }

    /**
     * Same flow as onVeltabexLogin. However, tidalLoginTime is shared with onTidalOAuthRequest, so
     * a credential dialog and an OAuth start block each other for loginDelayMs.
     */
    private void onTidalLogin(Boolean show) {
        if (show == Boolean.TRUE) {
            if (tidalLoginDialog == null) {
                long now = SystemClock.elapsedRealtime();
                if (now - tidalLoginTime < loginDelayMs) {
                    AppStateViewModel.getInstance().showTidalLogin.postValue(null);
                    return;
                }
                int theme = UiUtils.resolveResourceId(this, R.attr.dialog_theme);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);
                builder.setTitle(R.string.tidal_login);
                builder.setMessage(R.string.enter_tidal_login_id_and_password);
                builder.setCancelable(false);
                View v = LayoutInflater.from(this).inflate(R.layout.dialog_item_login, null, false);
                EditText etLogin = (EditText) v.findViewById(R.id.et_login);
                EditText etPassword = (EditText) v.findViewById(R.id.et_password);
                builder.setView(v);
                builder.setPositiveButton(R.string.ok, (dialog, which) ->
                        dialogViewModel.loginWithCredentials(etLogin.getText().toString(), etPassword.getText().toString()));
                builder.setNeutralButton(R.string.sign_up, (dialog, which) -> dialogViewModel.openTidalWebsite());
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialogViewModel.clearState());
                tidalLoginDialog = builder.create();
                tidalLoginDialog.setOnDismissListener(dialog -> {
                    tidalLoginDialog = null;
                    AppStateViewModel.getInstance().showTidalLogin.postValue(null);
                });
                tidalLoginTime = now;
                tidalLoginDialog.show();
            }
        } else {
            Dialog dialog = tidalLoginDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    private void onTidalLoginError(String errorMsg) {
        if (errorMsg != null) {
            if (tidalLoginErrorDialog == null) {
                int theme = UiUtils.resolveResourceId(this, R.attr.dialog_theme);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);
                builder.setTitle(R.string.tidal_login_error);
                builder.setMessage(errorMsg);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok, (dialog, which) -> dialogViewModel.clearState());
                builder.setNegativeButton(R.string.clear_login, (dialog, which) -> dialogViewModel.logout());
                tidalLoginErrorDialog = builder.create();
                tidalLoginErrorDialog.setOnDismissListener(dialog -> {
                    tidalLoginErrorDialog = null;
                    AppStateViewModel.getInstance().tidalLoginError.postValue(null);
                });
                tidalLoginErrorDialog.show();
            }
        } else {
            Dialog dialog = tidalLoginErrorDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Starts the inherited authManager's OAuth login at most once per loginDelayMs. A request
     * inside the gap is cleared and playlistViewModel's pending tidalRunnable is cancelled.
     * Otherwise the time is stamped first, then the login starts and the request is cleared.
     */
    private void onTidalOAuthRequest(Boolean request) {
        if (request == Boolean.TRUE) {
            long now = SystemClock.elapsedRealtime();
            if (now - tidalLoginTime < loginDelayMs) {
                AppStateViewModel.getInstance().tidalOAuthRequest.postValue(null);
                playlistViewModel.cancelPending(playlistViewModel.tidalRunnable);
                return;
            }
            tidalLoginTime = now;
            authManager.startOAuthLogin();
            AppStateViewModel.getInstance().tidalOAuthRequest.postValue(null);
        }
    }

    private void onSourceListDialog(Boolean show) {
        showDialogFragment(show, GeneralListDialog.TAG, GeneralListDialog::new);
    }

    private void onSleepTimerDialog(Boolean show) {
        showDialogFragment(show, GeneralListDialog2.TAG, GeneralListDialog2::new);
    }

    private void onTidalPlaylistEmpty(Boolean empty) {
        showResAlert(empty, () -> tidalPlaylistDialog, dialog -> tidalPlaylistDialog = dialog, R.string.tidal_error,
                R.string.playlist_contains_0_tidal_tracks,
                () -> AppStateViewModel.getInstance().tidalPlaylistEmpty.postValue(null));
    }

    /**
     * A non-null selection shows the item options dialog and null dismisses it; the selection
     * itself is not passed to the dialog here.
     */
    private void onItemOptions(AppStateViewModel.SortedItem request) {
        showDialogFragment(request != null, BrowseListDialog.TAG, BrowseListDialog::new);
    }

    private void onContainerOptions(AppStateViewModel.SortedItem request) {
        showDialogFragment(request != null, PlaylistEditDialog.TAG, PlaylistEditDialog::new);
    }

    private void onSearchDialog(Boolean show) {
        showDialogFragment(show, SearchDialog.TAG, SearchDialog::new);
    }

    /**
     * Offers to get the app. The positive button sets GOOGLE_PLAY_SPOTIFY as the login mode and
     * resets the request. Cancel has no action of its own; dismissal still resets showGetSpotify.
     */
    private void onGetSpotify(Boolean show) {
        if (show == Boolean.TRUE) {
            if (getSpotifyDialog == null) {
                int theme = UiUtils.resolveResourceId(this, R.attr.dialog_theme);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);
                builder.setTitle(R.string.spotify);
                String instruction = getString(R.string.spotify_instruction);
                View v = LayoutInflater.from(this).inflate(R.layout.dialog_item_open_spotify, null, false);
                ((TextView) v.findViewById(R.id.tv_spotify)).setText(instruction);
                builder.setView(v);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.get_spotify, (dialog, which) -> {
                    AppStateViewModel.getInstance().setSpotifyLoginMode(AppStateViewModel.SpotifyLoginMode.GOOGLE_PLAY_SPOTIFY);
                    AppStateViewModel.getInstance().showGetSpotify.postValue(null);
                });
                builder.setNegativeButton(R.string.cancel, null);
                getSpotifyDialog = builder.create();
                getSpotifyDialog.setOnDismissListener(dialog -> {
                    getSpotifyDialog = null;
                    AppStateViewModel.getInstance().showGetSpotify.postValue(null);
                });
                getSpotifyDialog.show();
            }
        } else {
            Dialog dialog = getSpotifyDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    // spotify instruction
    private void onOpenSpotify(Boolean show) {
        // Same shape as onGetSpotify, but the positive button calls
        // mainViewModel.openSpotifyOrPopup.
        if (show == Boolean.TRUE) {
            if (openSpotifyDialog == null) {
                int theme = UiUtils.resolveResourceId(this, R.attr.dialog_theme);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);
                builder.setTitle(R.string.spotify);
                String instruction = getString(R.string.spotify_instruction);
                View v = LayoutInflater.from(this).inflate(R.layout.dialog_item_open_spotify, null, false);
                ((TextView) v.findViewById(R.id.tv_spotify)).setText(instruction);
                builder.setView(v);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.open_spotify, (dialog, which) -> mainViewModel.openSpotifyOrPopup());
                builder.setNegativeButton(R.string.cancel, null);
                openSpotifyDialog = builder.create();
                openSpotifyDialog.setOnDismissListener(dialog -> {
                    openSpotifyDialog = null;
                    AppStateViewModel.getInstance().showOpenSpotify.postValue(null);
                });
                openSpotifyDialog.show();
            }
        } else {
            Dialog dialog = openSpotifyDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    // plex sign in
    private void onPlexSignInCode(String code) {
        // A non-null code either opens the sign-in dialog or, if one is open, refreshes its text
        // with the new code; null closes it. Opening also clears the waiting flag, cancels
        // mainViewModel's stop timeout and clears the busy state.
        if (code != null) {
            String message = getString(R.string.plex_sign_in_msg) + "\n\n" + code;
            Dialog current = plexSignInDialog;
            if (current == null) {
                plexWaitingSignIn = false;
                mainViewModel.cancelStopTimeout();
                AppStateViewModel.getInstance().setBusy(false);

                int theme = UiUtils.resolveResourceId(this, R.attr.dialog_theme);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);

                builder.setTitle(R.string.plex_sign_in_title);
                builder.setMessage(message);

                builder.setCancelable(false);
                // No listener is passed here, so the button can be wired after show; a listener
                // set through the builder would close the dialog on every click.
                builder.setPositiveButton(R.string.plex_sign_in, null);
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                    mainViewModel.disablePlex(); // called by user cancel
                });
                plexSignInDialog = builder.create();
                plexSignInDialog.setOnDismissListener(dialog -> {
                    plexSignInDialog = null;
                    plexWaitingSignIn = false;
                    AppStateViewModel.getInstance().showOpenSpotify.postValue(null);
                });

                plexSignInDialog.show();

                ((AlertDialog) plexSignInDialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
                    // The dialog closes only when mainViewModel.requestPlexLink returns true;
                    // otherwise it stays open for another try.
                    if (mainViewModel.requestPlexLink()) {
                        plexSignInDialog.cancel();
                    }
                });
            } else if (current instanceof AlertDialog) {
                // While waiting, the waiting note is appended, so an updated code does not drop
                // it.
                String text = plexWaitingSignIn ? message + "\n\n" + getString(R.string.plex_waiting_sign_in) : message;
                ((AlertDialog) plexSignInDialog).setMessage(text);
            }
        } else {
            Dialog dialog = plexSignInDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Shows a loading dialog under its own tag, so it can coexist with the general loading dialog.
     * Turning on queues a 10-second timeout that posts FALSE to isEditing, the LiveData this
     * handler observes, which closes the dialog. Turning off cancels the timeout.
     */
    private void onPlexLoading(Boolean loading) {
        showDialogFragment(loading, LoadingDialogFragment.TAG + "-Plex", LoadingDialogFragment::new);
        if (loading && plexTimeoutRunnable == null) {
            // stop the plex loading after a timeout
            Runnable runnable = plexTimeoutRunnable =
                    () -> AppStateViewModel.getInstance().isEditing.postValue(Boolean.FALSE);
            // When the timeout fires, the FALSE it posts comes back to this handler, and the
            // branch below clears the field.
            rootView.postDelayed(runnable, 10000L);
        } else if (!loading) {
            Runnable runnable = plexTimeoutRunnable;
            if (runnable != null) {
                try {
                    rootView.removeCallbacks(runnable);
                    plexTimeoutRunnable = null;
                } catch (Exception ex) {
                    Logger.error(TAG, ex.toString());
                }
            }
        }
    }

    /**
     * Acts only when the waiting state changes, the sign-in dialog is open and errorText still
     * holds the code. The message is then rebuilt with or without the waiting note, and both
     * buttons are disabled while waiting.
     */
    private void onPlexWaitingSignIn(Boolean state) {
        boolean waiting = state;
        if (plexSignInDialog instanceof AlertDialog && plexWaitingSignIn != waiting) {
            String plexCode = AppStateViewModel.getInstance().errorText.getValue();
            if (plexCode != null) {
                AlertDialog realAlertDialog = (AlertDialog) plexSignInDialog;

                View plex = realAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                View plexNegative = realAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                String s = getString(R.string.plex_sign_in_msg) + "\n" + plexCode;
                String message = waiting ? s + "\n\n" + getString(R.string.plex_waiting_sign_in) : s;
                realAlertDialog.setMessage(message);
                plex.setEnabled(!waiting);
                plexNegative.setEnabled(!waiting);
                plexWaitingSignIn = waiting;
            }
        }
    }

    /**
     * Non-null shows the item popup if none is up, locking the pager and setting isHighlighted
     * while it shows. Null unlocks, clears the highlight and dismisses the popup if present.
     */
    private void onPopupMenu(AppStateViewModel.SelectionState request) {
        FragmentManager fm = getSupportFragmentManager();
        String tag = BrowseItemDialog.TAG;
        Fragment fragment = fm.findFragmentByTag(tag);
        if (request != null) {
            if (fragment == null) {
                View root = rootView;
                if (root != null) {
                    // position relative to the root view
                    if (request.selectedRow < 0 || request.focusedRow < 0) {
                        // Negative coordinates mean the caller supplied only screen coordinates.
                        // These are converted relative to the root view. For example, a screen x
                        // (startIndex) of 300 with the root at screen x 40 gives 260.
                        Point point = UiUtils.getScreenLocation(root);
                        request.selectedRow = request.startIndex - point.x;
                        request.focusedRow = request.endIndex - point.y;
                    }
                    MutableLiveData<Boolean> locked = AppStateViewModel.getInstance().pagerLocked;
                    Boolean showing = Boolean.TRUE;
                    locked.postValue(showing);
                    AppStateViewModel.getInstance().isHighlighted.postValue(showing);
                    // Shown through the fragment manager under a fixed tag, so the lookup above
                    // finds it next time.
                    BrowseItemDialog.newInstance(request).show(getSupportFragmentManager(), tag);
                }
            }
        } else {
            MutableLiveData<Boolean> locked = AppStateViewModel.getInstance().pagerLocked;
            Boolean showing = Boolean.FALSE;
            locked.postValue(showing);
            AppStateViewModel.getInstance().isHighlighted.postValue(showing);
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismiss();
            }
        }
    }

    /**
     * A URL opens an in-app web dialog if none is showing; null dismisses it. The URL value is not
     * reset here.
     */
    private void onWebDialogUrl(String url) {
        FragmentManager fm = getSupportFragmentManager();
        String tag = WebViewDialog.TAG;
        Fragment fragment = fm.findFragmentByTag(tag);
        if (url != null) {
            if (fragment == null) {
                WebViewDialog.newInstance(url).show(fm, tag);
            }
        } else if (fragment instanceof WebViewDialog) {
            ((WebViewDialog) fragment).dismiss();
        }
    }

    // bring up browser
    private void onBrowserUrl(String url) {
        // An empty URL is just cleared. Otherwise a fixed browser package is tried first with
        // ACTION_MAIN, and if no activity matches, a plain ACTION_VIEW lets the system pick.
        // Failures are logged, and the request is cleared in each case.
        if (url != null) {
            if (TextUtils.isEmpty(url)) {
                AppStateViewModel.getInstance().browserUrl.postValue(null);
                return;
            }
            try {
                // use chrome if it is installed
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage("com.android.chrome");
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // Chrome browser presumably not installed so allow user to choose instead
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException ex2) {
                    Logger.error(getClass().getSimpleName(), ex2.toString());
                } catch (IllegalStateException ex2) {
                    Logger.error(getClass().getSimpleName(), ex2.toString());
                }
            } catch (IllegalStateException ex) {
                Logger.error(getClass().getSimpleName(), ex.toString());
            }
            AppStateViewModel.getInstance().browserUrl.postValue(null);
        }
    }

    /**
     * Opens the URL with ACTION_VIEW; any failure is logged at debug level, and hintText, the
     * LiveData this handler observes, is reset.
     */
    private void onExternalUrl(String url) {
        if (url != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (Exception ex) {
                Logger.debug(TAG, ex.toString());
            }
            AppStateViewModel.getInstance().hintText.postValue(null);
        }
    }

    /**
     * SPOTIFY opens the app and falls back to the store. SPOTIFY_OR_POPUP falls back to the
     * get-app dialog. SPOTIFY_WITH_CONFIRM opens the app if its package is installed and otherwise
     * asks first. GOOGLE_PLAY_SPOTIFY goes straight to the store. The request is cleared
     * afterwards.
     */
    private void onSpotifyLaunch(AppStateViewModel.SpotifyLoginMode mode) {
        if (mode != null) {
            switch (mode) {
                case SPOTIFY:
                    openSpotify(true);
                    break;
                case SPOTIFY_OR_POPUP:
                    openSpotify(false);
                    break;
                case SPOTIFY_WITH_CONFIRM:
                    if (PackageUtils.isPackageInstalled(this, "com.spotify.music")) {
                        openSpotify(true);
                        break;
                    }
                    AppStateViewModel.getInstance().showGetSpotify.postValue(Boolean.TRUE);
                    break;
                case GOOGLE_PLAY_SPOTIFY:
                    openSpotifyInStore();
                    break;
                default:
                    break;
            }
            AppStateViewModel.getInstance().spotifyLaunch.postValue(null);
        }
    }

    /**
     * Builds one confirmation dialog for a playlist request. Its positive button sends
     * request.name, request.source or request.timestamp, together with request.items, to the
     * matching rendererViewModel call. Cancel only closes, and closing resets playlistRequest.
     */
    private void onSavePlaylistConfirm(AppStateViewModel.PlaylistRequest request) {
        if (request != null) {
            if (veltabexSaveToServerDialog == null) {
                int theme = UiUtils.resolveResourceId(this, R.attr.dialog_theme);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);
                AppStateViewModel.ImportMode mode = request.mode;
                // Veltabex modes use saveToVeltabex or replaceVeltabex. ADD_TIDAL saves to Tidal. Every
                // other mode is treated as overwriting an existing playlist with the same name.
                if (mode != AppStateViewModel.ImportMode.ADD_VELTABEX && mode != AppStateViewModel.ImportMode.REPLACE_VELTABEX) {
                    if (mode == AppStateViewModel.ImportMode.ADD_TIDAL) {
                        builder.setTitle(R.string.save_tidal);
                        builder.setMessage(String.format(getString(R.string.save_the_current_playlist_to_tidal_as_s_q),
                                request.name));
                        builder.setPositiveButton(R.string.yes, (dialog, which) ->
                                rendererViewModel.createTidalPlaylist(request.name, request.items));
                    } else {
                        builder.setTitle(R.string.playlist_name_already_exists);
                        builder.setMessage(R.string.do_you_want_to_overwrite_it_q);
                        builder.setPositiveButton(R.string.yes, (dialog, which) ->
                                rendererViewModel.saveTidalPlaylist(request.source, request.items));
                    }
                } else if (mode == AppStateViewModel.ImportMode.ADD_VELTABEX) {
                    builder.setTitle(R.string.save_veltabex);
                    builder.setMessage(String.format(getString(R.string.save_the_current_playlist_to_veltabex_as_s_q),
                            request.name));
                    builder.setPositiveButton(R.string.yes, (dialog, which) ->
                            rendererViewModel.saveVeltabexPlaylist(request.name, request.items));
                } else {
                    builder.setTitle(R.string.playlist_name_already_exists);
                    builder.setMessage(R.string.do_you_want_to_overwrite_it_q);
                    builder.setPositiveButton(R.string.yes, (dialog, which) ->
                            rendererViewModel.addToVeltabexPlaylist(request.timestamp, request.items));
                }
                builder.setNegativeButton(R.string.cancel, null);

                veltabexSaveToServerDialog = builder.create();
                veltabexSaveToServerDialog.setOnDismissListener(dialog -> {
                    veltabexSaveToServerDialog = null;
                    AppStateViewModel.getInstance().playlistRequest.postValue(null);
                });
                veltabexSaveToServerDialog.show();
            }
        } else {
            Dialog dialog = veltabexSaveToServerDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Edits the name of a playlist or input source in a dialog that stays open until the rename is
     * accepted. A RemoteItem gets the input wording; other items get the playlist wording.
     */
    private void onRename(MediaItem item) {
        if (item != null) {
            if (renameDialog == null) {
                boolean isInput = item instanceof RemoteItem;
                int theme = UiUtils.resolveResourceId(this, R.attr.dialog_theme);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);
                builder.setTitle(getString(isInput ? R.string.new_input_name : R.string.new_playlist_name) + ":");
                builder.setCancelable(true);
                View v = LayoutInflater.from(this).inflate(R.layout.dialog_item_rename, null, false);
                EditText etInput = (EditText) v.findViewById(R.id.et_input);
                TextView tvError = (TextView) v.findViewById(R.id.tv_error);
                // Pre-filled with item.key, with the cursor placed at its end.
                etInput.setText(item.key);
                String title = item.key;
                if (title != null) {
                    etInput.setSelection(title.length());
                }
                etInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Any edit hides the previous error.
                        tvError.setVisibility(View.GONE);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                builder.setView(v);

                builder.setPositiveButton(R.string.ok, null);
                builder.setNegativeButton(R.string.cancel, null);

                renameDialog = builder.create();
                renameDialog.setOnDismissListener(dialog -> {
                    renameDialog = null;
                    AppStateViewModel.getInstance().rename.postValue(null);
                });
                // The positive button is rewired after show, because a builder listener would
                // close the dialog even when the rename fails.
                renameDialog.setOnShowListener(dialog -> {
                    // validate before closing the dialog
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button -> {
                        // Default error text by kind of item, replaced below for input names that
                        // are too long.
                        int error = isInput ? R.string.invalid_input_name : R.string.invalid_playlist_name;
                        boolean isNameSaved;
                        if (item instanceof PlaylistRequest) {
                            isNameSaved = playlistViewModel.renameVeltabexPlaylist((PlaylistRequest) item,
                                    etInput.getText().toString());
                        } else if (item instanceof PlaylistFilterRequest) {
                            isNameSaved = playlistViewModel.renameTidalPlaylist((PlaylistFilterRequest) item,
                                    etInput.getText().toString());
                        } else if (item instanceof RemoteItem) {
                            isNameSaved = playlistViewModel.renameInput((RemoteItem) item,
                                    etInput.getText().toString());
                            try {
                                // Counted in bytes of the platform default charset, which is UTF-8
                                // on Android. Example: 24 characters of two bytes each give 48,
                                // over the 47 limit, so a failed rename shows the too-long
                                // message. The check runs after renameInput and only picks which
                                // error to show.
                                int inputNameBytes = etInput.getText().toString().getBytes().length;
                                // maximum byte length of an input name
                                if (inputNameBytes > 47) {
                                    error = R.string.input_name_too_long;
                                }
                            } catch (Exception ex) {
                                Logger.error(TAG, ex.toString());
                            }
                        } else {
                            // Other item types have no rename call and just close.
                            isNameSaved = true;
                        }
                        if (isNameSaved) {
                            dialog.dismiss();
                        } else {
                            // show error message under edit text
                            tvError.setText(error);
                            tvError.setVisibility(View.VISIBLE);
                        }
                    });
                });
                renameDialog.show();
            }
        } else {
            Dialog dialog = renameDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Shows an item's parentKey as file info. A null parentKey is cleared without a dialog, and
     * null dismisses the dialog. When playlistViewModel.isMinimServer is true, a neutral button
     * toggles between the raw text and a decoded form.
     */
    private void onFileInfo(MediaItem info) {
        if (info != null && info.parentKey == null) {
            AppStateViewModel.getInstance().fileInfo.postValue(null);
        } else if (info != null) {
            Logger.debug(TAG, "mediaInfo:" + info.parentKey);
            if (fileInfoDialog == null) {
                // Each new dialog starts on the raw text.
                decodedMessage = null;
                int theme = UiUtils.resolveResourceId(this, R.attr.dialog_theme);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);
                builder.setTitle(R.string.file_info);
                builder.setMessage(info.parentKey);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.ok, null);
                if (playlistViewModel.isMinimServer()) {
                    builder.setNeutralButton(R.string.minimserver_decode, null);
                }
                // Copies whichever text is showing: the decoded form if set, else the raw
                // parentKey.
                builder.setNegativeButton(R.string.copy, (dialog, which) -> {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    String message = decodedMessage;
                    clipboard.setPrimaryClip(ClipData.newPlainText("label", message == null ? info.parentKey : message));
                });

                fileInfoDialog = builder.create();
                fileInfoDialog.setOnDismissListener(dialog -> {
                    fileInfoDialog = null;
                    AppStateViewModel.getInstance().fileInfo.postValue(null);
                });
                fileInfoDialog.show();
                // The neutral button exists only when it was added above, so a null check guards
                // the rewiring. Setting its listener after show keeps the dialog open on each
                // toggle.
                Button button = fileInfoDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                if (button != null) {
                    button.setOnClickListener(v -> {
                        // decode or show the original
                        AlertDialog dialog = fileInfoDialog;
                        if (dialog != null) {
                            if (decodedMessage != null) {
                                decodedMessage = null;
                                dialog.setMessage(info.parentKey);
                                Logger.debug(TAG, "setMessage:" + info.parentKey);
                                button.setText(R.string.minimserver_decode);
                            } else {
                                try {
                                    // Segments after a star that start with two hex characters
                                    // become percent escapes, others get their star back, and the
                                    // whole string is then URL-decoded as UTF-8. Example: a*20b*x
                                    // becomes a%20b*x, which decodes to "a b*x".
                                    String[] values = info.parentKey.split("\\*");
                                    StringBuilder buf = new StringBuilder(values.length > 0 ? values[0] : "");
                                    for (int i = 1; i < values.length; i++) {
                                        if (values[i].matches("^[0-9,a-fA-F][0-9,a-fA-F].*")) {
                                            buf.append("%");
                                            buf.append(values[i]);
                                        } else {
                                            buf.append("*");
                                            buf.append(values[i]);
                                        }
                                    }
                                    decodedMessage = URLDecoder.decode(buf.toString(), "UTF-8");
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                fileInfoDialog.setMessage(decodedMessage);
                                Logger.debug(TAG, "setMessage:" + decodedMessage);
                                button.setText(R.string.original);
                            }
                        }
                    });
                }
            }
        } else {
            AlertDialog dialog = fileInfoDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Asks mainViewModel to reset the UPnP session, then clears the request.
     */
    private void onRefreshRequest(Boolean request) {
        if (request != null) {
            mainViewModel.resetUpnpSession();
            AppStateViewModel.getInstance().refreshRequest.postValue(null);
        }
    }

    /**
     * isVisible drives both the upgrade dialog and the keep-screen-on rule, so updateKeepScreen
     * runs on every change.
     */
    private void onUpgrading(Boolean upgrading) {
        showDialogFragment(upgrading, UpgradeDialog.TAG, UpgradeDialog::new);
        updateKeepScreen();
    }

    /**
     * Confirmation dialog: OK calls playlistViewModel.unselectMusicLibrary, and closing resets the
     * request.
     */
    private void onUnselectMusicLibrary(Boolean show) {
        if (show == Boolean.TRUE) {
            if (musicLibraryDialog == null) {
                int theme = UiUtils.resolveResourceId(this, R.attr.dialog_theme);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);
                builder.setTitle(R.string.music_library);
                builder.setMessage(R.string.unselect_the_music_library_q);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok, (dialog, which) -> playlistViewModel.unselectMusicLibrary());
                builder.setNegativeButton(R.string.cancel, null);
                musicLibraryDialog = builder.create();
                musicLibraryDialog.setOnDismissListener(dialog -> {
                    musicLibraryDialog = null;
                    AppStateViewModel.getInstance().unselectMusicLibrary.postValue(null);
                });
                musicLibraryDialog.show();
            }
        } else {
            Dialog dialog = musicLibraryDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * A title-only alert: a null message id leaves the body empty.
     */
    private void onNotFound(Boolean notFound) {
        showResAlert(notFound, () -> notFoundDialog, dialog -> notFoundDialog = dialog, R.string.not_found, null,
                () -> AppStateViewModel.getInstance().isChecked.postValue(null));
    }

    private void onLoading(Boolean loading) {
        showDialogFragment(loading, LoadingDialogFragment.TAG, LoadingDialogFragment::new);
    }

    /**
     * Shows the text of any non-null message without a title; null dismisses it.
     */
    private void onMessage(String message) {
        showTextAlert(message != null, () -> messageDialog, dialog -> messageDialog = dialog, null, message,
                () -> AppStateViewModel.getInstance().message.postValue(null));
    }

    /**
     * hideSoftInputFromWindow returns true only if it actually hid the keyboard, and only then is
     * loading reset to null; a request made with no keyboard showing stays TRUE.
     */
    private void onHideKeyboard(Boolean hide) {
        if (hide != null && hide && ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0)) {
            AppStateViewModel.getInstance().loading.postValue(null); // if hidden, mark as already handled
        }
    }

    private void onPagerLockChanged(Boolean locked) {
        ViewPager viewPager = pager;
        if (viewPager instanceof LockableViewPager) {
            ((LockableViewPager) viewPager).setLocked(locked == Boolean.TRUE || !mainViewModel.running);
        }
    }

    /**
     * Rebuilds the panel in large or default mode, keeping the saved panel position only while a
     * renderer is selected.
     */
    private void onNowPlayingModeChanged(Boolean large) {
        if (large != null) {
            Boolean atBottom = mainViewModel.running
                    ? Boolean.valueOf(ConfigManager.getInstance().getSettings().getMusicPanelAtBottom())
                    : null;
            showNowPlayingPanel(large, atBottom);
        }
    }

    /**
     * Animated move to a real page index shifted past the fake page; errors are logged, and the
     * request is cleared.
     */
    private void onPageRequest(Integer page) {
        if (page != null) {
            ViewPager viewPager = pager;
            if (viewPager != null) {
                try {
                    viewPager.setCurrentItem(toPagerPosition(page));
                } catch (Exception ex) {
                    Logger.error(TAG, ex.toString());
                }
            }
            mainViewModel.indexLiveData.postValue(null);
        }
    }

    /**
     * An auth start makes dialogViewModel ensure a display name; the flag itself is left as it is.
     */
    private void onAuthStarted(Boolean started) {
        if (started == Boolean.TRUE) {
            dialogViewModel.ensureDisplayName();
        }
    }

    /**
     * Passes the OAuth result to dialogViewModel, then clears authManager.authResult so the result
     * is handled once.
     */
    private void onAuthResult(AuthManager.Result result) {
        if (result != null) {
            dialogViewModel.onAuthorized(result);
            AuthManager manager = authManager;
            if (manager != null) {
                manager.authResult.postValue(null);
            }
        }
    }

    public void onWifiLost() {
        mainViewModel.onWifiLost();
    }

    public void onWifiAvailable() {
        mainViewModel.onWifiAvailable();
    }

    public final void unregisterNetworkCallback() {
        ConnectivityManager manager = connectivityManager;
        if (manager != null) {
            ConnectivityManager.NetworkCallback callback = networkCallback;
            if (callback != null) {
                manager.unregisterNetworkCallback(callback);
                networkCallback = null;
            }
        }
    }

    /**
     * Divider placement follows the saved panel position while a renderer is selected; without a
     * renderer both dividers hide.
     */
    public final void refreshDividers() {
        showDividers(mainViewModel.running
                ? Boolean.valueOf(ConfigManager.getInstance().getSettings().getMusicPanelAtBottom())
                : null);
    }

    /**
     * Only bottomDivider is null-checked, and upperDivider is used under that same check. A
     * divider shows only when mainViewModel.hasNonZeroVolume is true and a position is known: the
     * lower one for a bottom panel, the upper one for a top panel.
     */
    public final void showDividers(Boolean atBottom) {
        if (bottomDivider != null) {
            if (mainViewModel.hasNonZeroVolume() && atBottom != null) {
                if (atBottom) {
                    upperDivider.setVisibility(View.GONE);
                    bottomDivider.setVisibility(View.VISIBLE);
                } else {
                    upperDivider.setVisibility(View.VISIBLE);
                    bottomDivider.setVisibility(View.GONE);
                }
            } else {
                upperDivider.setVisibility(View.GONE);
                bottomDivider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Selects one of three dots for the real page nearest the given position. Example with 5
     * pages: 3.6 rounds to pager 4, which is real 0, so dot 0 is selected. A missing dot view
     * throws, and the exception is caught and logged.
     */
    public final void updateDots(float position) {
        View dots = dotsView;
        if (dots != null) {
            try {
                View dot0 = dots.findViewById(R.id.v_dot_0);
                View dot1 = dotsView.findViewById(R.id.v_dot_1);
                View dot2 = dotsView.findViewById(R.id.v_dot_2);
                int realPosition = toRealPosition(Math.round(position));
                dot0.setSelected(realPosition == 0);
                dot1.setSelected(realPosition == 1);
                dot2.setSelected(realPosition == 2);
            } catch (NullPointerException e) {
                Logger.debug(TAG, e.toString());
            }
        }
    }

    /**
     * Decides whether the screen stays on, checking in this order: isVisible TRUE; then the
     * auto-lock mode, where PLAYING keeps it on unless playback is stopped or paused and CHARGING
     * keeps it on while charging; then any foreground or background server database processing.
     */
    public final void updateKeepScreen() {
        AppSettings settings = ConfigManager.getInstance().getSettings();
        PowerState lockMode = PowerState.fromCode(settings.getAutoLockScreen());
        boolean keepOn = AppStateViewModel.getInstance().isVisible.getValue() == Boolean.TRUE;
        if (!keepOn && lockMode != null) {
            switch (lockMode) {
                // A null renderer state is neither stopped nor paused, so it keeps the screen on.
                case PLAYING: {
                    PlaybackState state = settings.rendererCurrentState.getValue();
                    keepOn = state != PlaybackState.LUMIN_STOPPED && state != PlaybackState.LUMIN_PAUSED;
                    break;
                }
                case CHARGING:
                    keepOn = settings.isChargingLive.getValue() == Boolean.TRUE;
                    break;
                default:
                    break;
            }
        }
        if (!keepOn) {
            AppSettings.ServerDBProgress progress = settings.currentServerDBProgressLive.getValue();
            if (progress != null) {
                keepOn = progress.processing || progress.backgroundProcessing;
            }
        }
        Window window = getWindow();
        // Window flags change only on a real transition, which keepScreenOn tracks.
        if (keepOn != keepScreenOn && window != null) {
            if (keepOn) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Logger.debug(TAG, "updateKeepScreen keepOn");
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Logger.debug(TAG, "updateKeepScreen not keepOn");
            }
            keepScreenOn = keepOn;
        }
    }

    /**
     * Rebuilds the now-playing panel from current state; this method and the panel observers all
     * end in showNowPlayingPanel.
     */
    public final void refreshNowPlayingPanel() {
        showNowPlayingPanel(mainViewModel.standbyLiveData.getValue() == Boolean.TRUE,
                mainViewModel.running
                        ? Boolean.valueOf(ConfigManager.getInstance().getSettings().getMusicPanelAtBottom())
                        : null);
    }

    /**
     * Places a fresh now-playing fragment. Without a bottom container, the top container is shown
     * and used whatever atBottom says. With one, true uses the bottom container and false the top,
     * and the other gets a DummyFragment. Null hides both containers and adds nothing.
     */
    public final void showNowPlayingPanel(boolean large, Boolean atBottom) {
        View bottomView = nowPlayingBottomView;
        int panelId;
        int emptyId;
        if (bottomView == null) {
            panelId = R.id.fl_now_playing_view;
            nowPlayingView.setVisibility(View.VISIBLE);
            emptyId = -1;
        } else if (atBottom != null) {
            if (atBottom) {
                panelId = R.id.fl_now_playing_view_bottom;
                emptyId = R.id.fl_now_playing_view;
                nowPlayingBottomView.setVisibility(View.VISIBLE);
                nowPlayingView.setVisibility(View.GONE);
            } else {
                panelId = R.id.fl_now_playing_view;
                emptyId = R.id.fl_now_playing_view_bottom;
                nowPlayingBottomView.setVisibility(View.GONE);
                nowPlayingView.setVisibility(View.VISIBLE);
            }
        } else {
            bottomView.setVisibility(View.GONE);
            nowPlayingView.setVisibility(View.GONE);
            panelId = -1;
            emptyId = -1;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Each call creates a new NowPlayingFragment that replaces whatever is in the chosen
        // container. The unused container gets a DummyFragment, so only one now-playing fragment
        // is attached.
        NowPlayingFragment fragment = createNowPlayingFragment(large ? NowPlayingFragment.PAGE_MODE_EXPAND : NowPlayingFragment.PAGE_MODE_DEFAULT);
        if (panelId != -1) {
            ft.replace(panelId, fragment, NowPlayingFragment.TAG);
        }
        if (emptyId != -1) {
            ft.replace(emptyId, new DummyFragment(), DummyFragment.TAG);
        }
        ft.commit();
    }

    public final void resetPageOffset() {
        lastPageOffset = null;
    }

    // copy the neighbouring real pages into the fake first and last pages
    public final void updateFakePages(float position) {
        // Keeps the two fake pages showing snapshots of the opposite real page: the first fake
        // gets the last real page and the last fake the first real one. Both are captured when no
        // previous offset is known. They are captured again when the pager moves off the first or
        // last real page after resting there.
        try {
            int count = pagerAdapter.getCount();
            // Needs both fake pages plus at least two real pages.
            if (count < 4) {
                return;
            }
            // With 5 pages, last is 4 and lastReal is 3.
            int last = count - 1;
            int lastReal = last - 1;
            View firstView = pagerAdapter.getCachedFragment(0).getView();
            View firstRealView = pagerAdapter.getCachedFragment(1).getView();
            View lastRealView = pagerAdapter.getCachedFragment(lastReal).getView();
            View lastView = pagerAdapter.getCachedFragment(last).getView();
            if (getBaseContext() != null && firstView != null && firstRealView != null && lastRealView != null
                    && lastView != null) {
                ImageView firstFake = (ImageView) firstView.findViewById(R.id.iv_fake_page);
                ImageView lastFake = (ImageView) lastView.findViewById(R.id.iv_fake_page);
                if (lastPageOffset == null) {
                    ViewCapture.capture(firstFake, lastRealView);
                    ViewCapture.capture(lastFake, firstRealView);
                } else {
                    int index = lastPageIndex;
                    // Example: after resting on pager 1 (lastPageIndex 1), a scroll to 1.3 or 0.7
                    // recaptures both fakes and clears the index; staying exactly at 1.0 does
                    // nothing.
                    if (index == 1 && position != 1.0) {
                        ViewCapture.capture(lastFake, firstRealView);
                        ViewCapture.capture(firstFake, lastRealView);
                        lastPageIndex = -1;
                    } else if (index == lastReal && position != lastReal) {
                        ViewCapture.capture(firstFake, lastRealView);
                        ViewCapture.capture(lastFake, firstRealView);
                        lastPageIndex = -1;
                    }
                }
                // Only whole positions record an index, so 2.4 leaves lastPageIndex unchanged
                // while 3.0 sets it to 3.
                lastPageOffset = position;
                if (Math.round(position) == position) {
                    lastPageIndex = Math.round(position);
                }
            }
        } catch (NullPointerException e) {
            // A page fragment or view that is not there yet throws here; the error is logged and
            // the next scroll tries again.
            Logger.debug(TAG, e.toString());
        }
    }

    /** True if any setting page is shown **/
    public final boolean isSettingShown() {
        // The setting panel counts as shown while the root setting page or the radio page is
        // present.
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(SettingFragment.TAG) != null) {
            return true;
        }
        return fm.findFragmentByTag(InternetRadioFragment.TAG) != null;
    }

    /**
     * Adds the page for request.screen on top of the setting container, named by its settingTags
     * entry so onCloseSetting can find it. Returns false when the screen has no tag or no page.
     */
    public boolean showSettingPage(@NonNull AppStateViewModel.NavigationTarget request) {
        String tag = settingTags.get(request.screen);
        if (tag != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment fragment = null;
            switch (request.screen) {
                case SETTING_ROOT:
                    // Opening the root page posts loading TRUE, which hides the soft keyboard
                    // through onHideKeyboard.
                    AppStateViewModel.getInstance().loading.postValue(Boolean.TRUE);
                    fragment = new SettingFragment();
                    break;
                case SETTING_RENDERER_LIST:
                    fragment = new RendererListFragment();
                    break;
                case SETTING_RENDERER_OPTION:
                    fragment = SettingsFragment.newInstance(request.title, request.subtitle);
                    break;
                case SETTING_RENDERER_ABOUT:
                    fragment = DeviceSettingsFragment.newInstance(request.title, request.subtitle);
                    break;
                case SETTING_SERVER_LIST:
                    fragment = new MusicLibraryFragment();
                    break;
                case SETTING_SERVER_OPTION:
                    fragment = new SettingsFragment2();
                    break;
                case SETTING_SERVER_ABOUT:
                    fragment = AboutFragment2.newInstance(request.title, request.subtitle);
                    break;
                case SETTING_ABOUT:
                    fragment = new AboutFragment();
                    break;
                case SETTING_LANG:
                    fragment = new LanguageFragment();
                    break;
                case SETTING_SONG_CAST:
                    fragment = new SenderFragment();
                    break;
                case SETTING_OUTPUT:
                    fragment = new DigitalAudioFragment();
                    break;
                case SETTING_RADIO:
                    fragment = new InternetRadioFragment();
                    break;
                case SETTING_TIDAL:
                    fragment = new TidalFragment();
                    break;
                case SETTING_VELTABEX:
                    fragment = new VeltabexSettingFragment();
                    break;
                case SETTING_SPOTIFY:
                    fragment = new SpotifySettingFragment();
                    break;
                case SETTING_PLEX:
                    fragment = new PlexSettingsFragment();
                    break;
                default:
                    break;
            }
            if (fragment != null) {
                // Adding instead of replacing keeps the earlier pages underneath, so popping the
                // back stack reveals them.
                ft.add(R.id.fl_setting, fragment, tag);
                ft.addToBackStack(tag);
                ft.commit();
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the streaming app through its URI scheme, naming this package as referrer. If nothing
     * handles the intent, storeIfMissing chooses between the store listing and the get-app dialog.
     */
    public final void openSpotify(boolean storeIfMissing) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("spotify:"));
            intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + getPackageName()));
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            if (storeIfMissing) {
                openSpotifyInStore();
            } else {
                AppStateViewModel.getInstance().showGetSpotify.postValue(Boolean.TRUE);
            }
        }
    }

    /**
     * Tries the store app's market scheme first, then the store web page; if neither opens, the
     * error is logged.
     */
    public final void openSpotifyInStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.spotify.music")));
        } catch (ActivityNotFoundException ex) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + "com.spotify.music")));
            } catch (ActivityNotFoundException ex2) {
                Logger.error(TAG, ex2.toString());
            }
        }
    }

    /**
     * Resolves string ids before delegating; a null message id gives a dialog with no body.
     */
    public void showResAlert(Boolean show, @NonNull Builder<Dialog> getter, @NonNull ResultCallback<Dialog> setter,
            int titleId, Integer messageId, Runnable onDismiss) {
        showTextAlert(show, getter, setter, getString(titleId), messageId != null ? getString(messageId) : null,
                onDismiss);
    }

    /**
     * Every text alert has an OK button and can be cancelled with back or an outside touch.
     */
    public void showTextAlert(Boolean show, @NonNull Builder<Dialog> getter, @NonNull ResultCallback<Dialog> setter,
            String title, String message, Runnable onDismiss) {
        showAlert(show, getter, setter, title, message, getString(R.string.ok), true, onDismiss);
    }

    /**
     * Shared dialog toggle. getter reads the field holding the open dialog. TRUE creates a dialog
     * only when that is null, stores it through setter and shows it; any other value dismisses an
     * open one. On dismiss the setter receives null and onDismiss runs, which in each caller here
     * resets the triggering LiveData.
     */
    public void showAlert(Boolean show, @NonNull Builder<Dialog> getter, @NonNull ResultCallback<Dialog> setter,
            String title, String message, String positiveText, boolean cancelable, Runnable onDismiss) {
        Dialog dialog = getter.build();
        if (show == Boolean.TRUE) {
            if (dialog == null) {
                int theme = UiUtils.resolveResourceId(this, R.attr.dialog_theme);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);
                if (title != null) {
                    builder.setTitle(title);
                }
                if (message != null) {
                    builder.setMessage(message);
                }
                builder.setPositiveButton(positiveText, null);
                builder.setCancelable(cancelable);
                Dialog newDialog = builder.create();
                // Stored before show, so a second TRUE arriving meanwhile finds it and does
                // nothing.
                setter.onResult(newDialog);
                newDialog.setOnDismissListener(d -> {
                    setter.onResult(null);
                    if (onDismiss != null) {
                        onDismiss.run();
                    }
                });
                newDialog.show();
            }
        } else if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Number of real pages: the adapter count minus the two fakes, e.g. 5 gives 3. Two or fewer
     * pages, or no adapter, gives 0.
     */
    public final int getRealPageCount() {
        TabPagerAdapter adapter = pagerAdapter;
        if (adapter != null) {
            int count = adapter.getCount();
            if (count > 2) {
                return count - 2;
            }
        }
        return 0;
    }

    // real position to pager position, skipping the fake first page
    public final int toPagerPosition(int position) {
        // Example with 5 pages: real 0 maps to pager 1 and real 2 to pager 3. Negative indexes,
        // and adapters with 2 pages or fewer, pass through unchanged.
        TabPagerAdapter adapter = pagerAdapter;
        return adapter != null && position >= 0 && adapter.getCount() > 2 ? position + 1 : position;
    }

    /**
     * Shows or dismisses a DialogFragment found by tag, treating a null tag as the empty string.
     * TRUE builds and shows a dialog only when none is live under the tag; any other value
     * dismisses the one found.
     */
    public void showDialogFragment(Boolean show, String tag, Builder<DialogFragment> builder) {
        if (tag == null) {
            tag = "";
        }
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);
        // A dialog already dismissed, whose removal is still pending, is gone: a TRUE that comes
        // meanwhile (another device's upgrade offer as the last one closes) shows a new one.
        if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                && !((DialogFragment) fragment).getDialog().isShowing()) {
            fragment = null;
        }
        if (show == Boolean.TRUE) {
            if (fragment == null && builder != null) {
                DialogFragment dialog = builder.build();
                if (dialog != null) {
                    dialog.show(fm, tag);
                }
            }
        } else if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismiss();
        }
    }

    // pager position to real position, the fake pages map to the opposite end
    public final int toRealPosition(int position) {
        // Example with 5 pages, 3 of them real: pager 1 to 3 map to real 0 to 2. Fake pager 0 maps
        // to real 2 and fake pager 4 to real 0, via (position - 1 + 3) % 3.
        TabPagerAdapter adapter = pagerAdapter;
        if (adapter != null && position >= 0) {
            int count = adapter.getCount();
            if (count > 2) {
                int realSize = count - 2;
                position--;
                position = (position + realSize) % realSize;
            }
        }
        return position;
    }

    /**
     * Once the fragment manager no longer holds the root or radio setting page, the dim background
     * and the panel are hidden, and loading TRUE hides the soft keyboard. Nothing happens if the
     * background is already hidden.
     */
    public final void hideSettingIfNeeded() {
        View bk = settingBkView;
        if (bk != null && bk.getVisibility() == View.VISIBLE && !isSettingShown()) {
            AppStateViewModel.getInstance().loading.postValue(Boolean.TRUE);
            View background = settingBkView;
            if (background != null) {
                background.setVisibility(View.GONE);
            }
            View setting = settingView;
            if (setting != null) {
                setting.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Exact mirror of addObservers: each LiveData here must match its observe call there, or a
     * handler stays attached across pauses or never comes back.
     */
    public void removeObservers() {
        AppSettings settings = ConfigManager.getInstance().getSettings();
        settings.needRefreshToApplySetting.removeObserver(refreshSettingObserver);
        settings.currentServerUUID.removeObserver(serverIdObserver);
        settings.currentServerIsOfflineModeLive.removeObserver(offlineModeObserver);
        settings.serverDBReadyEvent.removeObserver(serverDbReadyObserver);
        settings.currentServerDBProgressLive.removeObserver(serverDbProgressObserver);
        settings.isChargingLive.removeObserver(chargingObserver);
        settings.rendererCurrentState.removeObserver(rendererStateObserver);
        settings.autoLockScreenLive.removeObserver(autoLockScreenObserver);
        settings.currentRendererUUID.removeObserver(rendererIdObserver);
        settings.currentRendererTidalSupportAndEnable.removeObserver(tidalSupportObserver);
        settings.currentRendererVeltabexSupportAndEnable.removeObserver(veltabexSupportObserver);
        settings.currentRendererSupportRadio.removeObserver(radioSupportObserver);
        settings.currentRendererSpotiySupportAndEnable.removeObserver(spotifySupportObserver);
        settings.rendererVolume.removeObserver(volumeObserver);
        settings.rendererCurrentDuration.removeObserver(durationObserver);
        settings.rendererCurrentMedia.removeObserver(currentMediaObserver);
        settings.rendererSongId.removeObserver(songIdObserver);
        settings.currentSource.removeObserver(sourceObserver);
        settings.musicPanelAtBottomLive.removeObserver(musicPanelAtBottomObserver);
        settings.rendererSourceList.removeObserver(sourceListObserver);
        settings.rendererVeltabexTokenVer.removeObserver(veltabexTokenObserver);
        settings.rendererVeltabexLoginErrorMsg.removeObserver(veltabexLoginErrorMsgObserver);
        settings.rendererTidalTokenVer.removeObserver(tidalTokenObserver);
        settings.rendererTidalLoginErrorMsg.removeObserver(tidalLoginErrorMsgObserver);
        settings.upgradeDisplay.removeObserver(upgradeDisplayObserver);
        settings.tabletFullScreenLive.removeObserver(tabletFullScreenObserver);
        settings.doubleCheckDBDataLive.removeObserver(doubleCheckDbObserver);
        settings.doingServerUnselect.removeObserver(serverUnselectObserver);
        settings.playlistFullEvent.removeObserver(playlistFullObserver);
        settings.serverDBBusyEvent.removeObserver(serverBusyObserver);
        settings.serverDBScanningEvent.removeObserver(serverScanningObserver);
        settings.currentPlexCodeLive.removeObserver(plexCodeObserver);
        settings.currentPlexEnableLive.removeObserver(plexEnableObserver);
        settings.rendererUpdateVolInvalidEvent.removeObserver(volumeInvalidObserver);
        AppStateViewModel.getInstance().requestLive.removeObserver(overlayObserver);
        AppStateViewModel.getInstance().navigationLive.removeObserver(openSettingObserver);
        AppStateViewModel.getInstance().settingsNavigation.removeObserver(closeSettingObserver);
        AppStateViewModel.getInstance().wideSetting.removeObserver(settingWidthObserver);
        AppStateViewModel.getInstance().refreshing.removeObserver(playlistMenuObserver);
        AppStateViewModel.getInstance().connected.removeObserver(playlistSaveObserver);
        AppStateViewModel.getInstance().hasSelection.removeObserver(veltabexLoginObserver);
        AppStateViewModel.getInstance().veltabexLoginError.removeObserver(veltabexLoginErrorObserver);
        AppStateViewModel.getInstance().veltabexLoginSuccess.removeObserver(veltabexLoginSuccessObserver);
        AppStateViewModel.getInstance().canPlay.removeObserver(rendererListObserver);
        AppStateViewModel.getInstance().showServerList.removeObserver(serverListObserver);
        AppStateViewModel.getInstance().veltabexPlaylistEmpty.removeObserver(veltabexPlaylistEmptyObserver);
        AppStateViewModel.getInstance().showTidalLogin.removeObserver(tidalLoginObserver);
        AppStateViewModel.getInstance().tidalLoginError.removeObserver(tidalLoginErrorObserver);
        AppStateViewModel.getInstance().tidalOAuthRequest.removeObserver(tidalOAuthObserver);
        AppStateViewModel.getInstance().isMuted.removeObserver(sourceListDialogObserver);
        AppStateViewModel.getInstance().isBuffering.removeObserver(sleepTimerObserver);
        AppStateViewModel.getInstance().tidalPlaylistEmpty.removeObserver(tidalPlaylistEmptyObserver);
        AppStateViewModel.getInstance().currentRenderer.removeObserver(itemOptionsObserver);
        AppStateViewModel.getInstance().selectedItem.removeObserver(containerOptionsObserver);
        AppStateViewModel.getInstance().showSearch.removeObserver(searchObserver);
        AppStateViewModel.getInstance().showGetSpotify.removeObserver(getSpotifyObserver);
        AppStateViewModel.getInstance().showOpenSpotify.removeObserver(openSpotifyObserver);
        AppStateViewModel.getInstance().errorText.removeObserver(plexSignInCodeObserver);
        AppStateViewModel.getInstance().isEditing.removeObserver(plexLoadingObserver);
        AppStateViewModel.getInstance().busyLive.removeObserver(plexWaitingObserver);
        AppStateViewModel.getInstance().importMode.removeObserver(popupMenuObserver);
        AppStateViewModel.getInstance().searchQuery.removeObserver(webDialogObserver);
        AppStateViewModel.getInstance().browserUrl.removeObserver(browserUrlObserver);
        AppStateViewModel.getInstance().hintText.removeObserver(externalUrlObserver);
        AppStateViewModel.getInstance().spotifyLaunch.removeObserver(spotifyLaunchObserver);
        AppStateViewModel.getInstance().playlistRequest.removeObserver(savePlaylistConfirmObserver);
        AppStateViewModel.getInstance().rename.removeObserver(renameObserver);
        AppStateViewModel.getInstance().fileInfo.removeObserver(fileInfoObserver);
        AppStateViewModel.getInstance().refreshRequest.removeObserver(refreshRequestObserver);
        AppStateViewModel.getInstance().isVisible.removeObserver(upgradingObserver);
        AppStateViewModel.getInstance().unselectMusicLibrary.removeObserver(unselectMusicLibraryObserver);
        AppStateViewModel.getInstance().isChecked.removeObserver(notFoundObserver);
        AppStateViewModel.getInstance().isFocused.removeObserver(loadingObserver);
        AppStateViewModel.getInstance().message.removeObserver(messageObserver);
        AppStateViewModel.getInstance().loading.removeObserver(hideKeyboardObserver);
        AppStateViewModel.getInstance().pagerLocked.removeObserver(pagerLockObserver);
        mainViewModel.standbyLiveData.removeObserver(nowPlayingModeObserver);
        mainViewModel.indexLiveData.removeObserver(pageRequestObserver);
        // authManager is inherited and may be null; in that case its observers are skipped here,
        // as they are in addObservers.
        AuthManager manager = authManager;
        if (manager != null) {
            manager.authStarted.removeObserver(authStartedObserver);
            authManager.authResult.removeObserver(authResultObserver);
        }
    }

    /**
     * Reports Wi-Fi that is already active, then registers for later Wi-Fi availability and loss.
     */
    public final void registerNetworkCallback() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // API 23 and later check the active network's transport; older versions match the active
        // network's type name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (manager.getActiveNetwork() != null) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    onWifiAvailable();
                }
            }
        } else {
            NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                String typeName = activeNetworkInfo.getTypeName();
                if (typeName != null && typeName.toLowerCase().contains("wifi")) {
                    onWifiAvailable();
                }
            }
        }
        // Stored before registering so that unregisterNetworkCallback can reach the manager.
        connectivityManager = manager;
        // The request matches Wi-Fi transport only, so onAvailable and onLost track Wi-Fi
        // networks; both forward to mainViewModel through the activity.
        manager.registerNetworkCallback(
                new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        MainActivity.this.onWifiAvailable();
                    }

                    @Override
                    public void onLost(Network network) {
                        MainActivity.this.onWifiLost();
                    }
                });
    }

    /**
     * Observes with this activity as lifecycle owner, so delivery also pauses while the activity
     * is stopped. Each LiveData delivers its current value once the activity is active, which is
     * how state changed while paused reaches the UI.
     */
    public void addObservers() {
        AppSettings settings = ConfigManager.getInstance().getSettings();
        settings.needRefreshToApplySetting.observe(this, refreshSettingObserver);
        settings.currentServerUUID.observe(this, serverIdObserver);
        settings.currentServerIsOfflineModeLive.observe(this, offlineModeObserver);
        settings.serverDBReadyEvent.observe(this, serverDbReadyObserver);
        settings.currentServerDBProgressLive.observe(this, serverDbProgressObserver);
        settings.isChargingLive.observe(this, chargingObserver);
        settings.rendererCurrentState.observe(this, rendererStateObserver);
        settings.autoLockScreenLive.observe(this, autoLockScreenObserver);
        settings.currentRendererUUID.observe(this, rendererIdObserver);
        settings.currentRendererTidalSupportAndEnable.observe(this, tidalSupportObserver);
        settings.currentRendererVeltabexSupportAndEnable.observe(this, veltabexSupportObserver);
        settings.currentRendererSupportRadio.observe(this, radioSupportObserver);
        settings.currentRendererSpotiySupportAndEnable.observe(this, spotifySupportObserver);
        settings.rendererVolume.observe(this, volumeObserver);
        settings.rendererCurrentDuration.observe(this, durationObserver);
        settings.rendererCurrentMedia.observe(this, currentMediaObserver);
        settings.rendererSongId.observe(this, songIdObserver);
        settings.currentSource.observe(this, sourceObserver);
        settings.musicPanelAtBottomLive.observe(this, musicPanelAtBottomObserver);
        settings.rendererSourceList.observe(this, sourceListObserver);
        settings.rendererVeltabexTokenVer.observe(this, veltabexTokenObserver);
        settings.rendererVeltabexLoginErrorMsg.observe(this, veltabexLoginErrorMsgObserver);
        settings.rendererTidalTokenVer.observe(this, tidalTokenObserver);
        settings.rendererTidalLoginErrorMsg.observe(this, tidalLoginErrorMsgObserver);
        settings.upgradeDisplay.observe(this, upgradeDisplayObserver);
        settings.tabletFullScreenLive.observe(this, tabletFullScreenObserver);
        settings.doubleCheckDBDataLive.observe(this, doubleCheckDbObserver);
        settings.doingServerUnselect.observe(this, serverUnselectObserver);
        settings.playlistFullEvent.observe(this, playlistFullObserver);
        settings.serverDBBusyEvent.observe(this, serverBusyObserver);
        settings.serverDBScanningEvent.observe(this, serverScanningObserver);
        settings.currentPlexCodeLive.observe(this, plexCodeObserver);
        settings.currentPlexEnableLive.observe(this, plexEnableObserver);
        settings.rendererUpdateVolInvalidEvent.observe(this, volumeInvalidObserver);
        AppStateViewModel.getInstance().requestLive.observe(this, overlayObserver);
        AppStateViewModel.getInstance().navigationLive.observe(this, openSettingObserver);
        AppStateViewModel.getInstance().settingsNavigation.observe(this, closeSettingObserver);
        AppStateViewModel.getInstance().wideSetting.observe(this, settingWidthObserver);
        AppStateViewModel.getInstance().refreshing.observe(this, playlistMenuObserver);
        AppStateViewModel.getInstance().connected.observe(this, playlistSaveObserver);
        AppStateViewModel.getInstance().hasSelection.observe(this, veltabexLoginObserver);
        AppStateViewModel.getInstance().veltabexLoginError.observe(this, veltabexLoginErrorObserver);
        AppStateViewModel.getInstance().veltabexLoginSuccess.observe(this, veltabexLoginSuccessObserver);
        AppStateViewModel.getInstance().canPlay.observe(this, rendererListObserver);
        AppStateViewModel.getInstance().showServerList.observe(this, serverListObserver);
        AppStateViewModel.getInstance().veltabexPlaylistEmpty.observe(this, veltabexPlaylistEmptyObserver);
        AppStateViewModel.getInstance().showTidalLogin.observe(this, tidalLoginObserver);
        AppStateViewModel.getInstance().tidalLoginError.observe(this, tidalLoginErrorObserver);
        AppStateViewModel.getInstance().tidalOAuthRequest.observe(this, tidalOAuthObserver);
        AppStateViewModel.getInstance().isMuted.observe(this, sourceListDialogObserver);
        AppStateViewModel.getInstance().isBuffering.observe(this, sleepTimerObserver);
        AppStateViewModel.getInstance().tidalPlaylistEmpty.observe(this, tidalPlaylistEmptyObserver);
        AppStateViewModel.getInstance().currentRenderer.observe(this, itemOptionsObserver);
        AppStateViewModel.getInstance().selectedItem.observe(this, containerOptionsObserver);
        AppStateViewModel.getInstance().showSearch.observe(this, searchObserver);
        AppStateViewModel.getInstance().showGetSpotify.observe(this, getSpotifyObserver);
        AppStateViewModel.getInstance().showOpenSpotify.observe(this, openSpotifyObserver);
        AppStateViewModel.getInstance().errorText.observe(this, plexSignInCodeObserver);
        AppStateViewModel.getInstance().isEditing.observe(this, plexLoadingObserver);
        AppStateViewModel.getInstance().busyLive.observe(this, plexWaitingObserver);
        AppStateViewModel.getInstance().importMode.observe(this, popupMenuObserver);
        AppStateViewModel.getInstance().searchQuery.observe(this, webDialogObserver);
        AppStateViewModel.getInstance().browserUrl.observe(this, browserUrlObserver);
        AppStateViewModel.getInstance().hintText.observe(this, externalUrlObserver);
        AppStateViewModel.getInstance().spotifyLaunch.observe(this, spotifyLaunchObserver);
        AppStateViewModel.getInstance().playlistRequest.observe(this, savePlaylistConfirmObserver);
        AppStateViewModel.getInstance().rename.observe(this, renameObserver);
        AppStateViewModel.getInstance().fileInfo.observe(this, fileInfoObserver);
        AppStateViewModel.getInstance().refreshRequest.observe(this, refreshRequestObserver);
        AppStateViewModel.getInstance().isVisible.observe(this, upgradingObserver);
        AppStateViewModel.getInstance().unselectMusicLibrary.observe(this, unselectMusicLibraryObserver);
        AppStateViewModel.getInstance().isChecked.observe(this, notFoundObserver);
        AppStateViewModel.getInstance().isFocused.observe(this, loadingObserver);
        AppStateViewModel.getInstance().message.observe(this, messageObserver);
        AppStateViewModel.getInstance().loading.observe(this, hideKeyboardObserver);
        AppStateViewModel.getInstance().pagerLocked.observe(this, pagerLockObserver);
        mainViewModel.standbyLiveData.observe(this, nowPlayingModeObserver);
        mainViewModel.indexLiveData.observe(this, pageRequestObserver);
        AuthManager manager = authManager;
        if (manager != null) {
            manager.authStarted.observe(this, authStartedObserver);
            authManager.authResult.observe(this, authResultObserver);
        }
    }

}
