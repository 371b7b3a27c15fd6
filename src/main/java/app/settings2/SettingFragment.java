/*
 * Builds the main settings screen as one flat list of mixed row objects shown by a
 * MultiTypeAdapter: Counter headers, the current renderer and server rows, Setting labels,
 * ChoicePreference rows bound to getter and setter pairs that forward to SettingsViewModel,
 * Indicator spacers and an About MenuItem. While the fragment is resumed, six AppSettings LiveData
 * are observed. Renderer and server changes replace the row at a fixed index and push the list to
 * the adapter, processing changes only redraw, and offline changes reload the server row. onPause
 * and onResume also report the screen for analysis.
 */
package app.settings2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.ArtistScope;
import app.data.ExpiringToken;
import app.history.AppSettings;
import app.log.UiUtils;
import app.resources.AttributeIds;
import app.resources.ConfigIds;
import app.resources.Dimens;
import app.resources.LayoutRes;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.settings.ConfigManager;
import app.settings3.ChoicePreference;
import app.settings3.Counter;
import app.settings3.DeviceInfo;
import app.settings3.Indicator;
import app.settings3.MenuItem;
import app.settings3.ServerDetector;
import app.settings3.Setting;
import app.settings4.SettingsViewModel;
import ui.holder.DeviceOptionHolder;
import ui.holder.DeviceOptionViewHolder;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;
import com.drataro.upnpcontroller.widget.MultiTypeAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class SettingFragment extends Fragment {
  public final static String TAG = SettingFragment.class.getName();
  public ImageView backButton;
  public RecyclerView recyclerView;
  public SettingsViewModel viewModel;
  /**
   * Filled in place by buildItems and handed to the adapter. Index 1 holds the renderer row and
   * index 3 the server row, as deviceIndex and libraryIndex expect.
   */
  public final ArrayList<Object> items = new ArrayList<>();
  
  
  /**
   * Starts from the shared map and adds factories for the renderer row type (DeviceInfo) and the
   * server row type (ServerDetector), both bound to the view model. viewModel must therefore be
   * set before the adapter is built.
   */
  public LinkedHashMap<Class<?>, MovableItemAdapter.ViewHolderFactory<?>> createAdapterTypeMap(@NonNull Context context) {
    LinkedHashMap<Class<?>, MovableItemAdapter.ViewHolderFactory<?>> ret = UiUtils.createAdapterMap(context);
    ret.put(DeviceInfo.class, new DeviceOptionViewHolder.DeviceOptionFactory(context, viewModel));
    ret.put(ServerDetector.class, new DeviceOptionHolder.Factory(context, viewModel));
    return ret;
  }
  
  /**
   * A null value is ignored. Any other value reloads the server row at libraryIndex and pushes the
   * list to the adapter.
   */
  private void onOfflineModeChanged(Boolean offlineMode) {
    if(offlineMode != null) {
      setLibraryItem(viewModel.loadServerState());
      refreshAdapter();
    }
  }
  
  /**
   * The first four rows must stay in this order: header at 0, renderer at deviceIndex 1, library
   * header at 2, server at libraryIndex 3. setDeviceItem and setLibraryItem overwrite those
   * positions by number, while later rows depend on configuration and have no fixed positions.
   */
  public void buildItems() {
    items.clear();
    Context context = getContext();
    // With no context both ids stay null, and the two header Counters receive null through
    // setMinimum and setMaximum.
    Integer bkgColorId = null;
    Integer fontColorId = null;
    if(context != null) {
      bkgColorId = UiUtils.resolveResourceId(context, AttributeIds.settingDeviceHeaderBkColor);
      fontColorId = UiUtils.resolveResourceId(context, AttributeIds.settingDeviceHeaderFontColor);
    }
    items.add(new Counter(StringResources.lumin).setMinimum(bkgColorId).setMaximum(fontColorId));
    items.add(viewModel.loadRendererState());
    // The music library header gets the same two resolved ids as the renderer header; the
    // operation header below is built without them.
    items.add(new Counter(StringResources.music_library).setMinimum(bkgColorId).setMaximum(fontColorId));
    items.add(viewModel.loadServerState());
    items.add(new Counter(StringResources.operation));
    items.add(new Setting(StringResources.tap_on_song_list));
    // This constructor also takes a values array listed by position beside the labels: single_tap
    // beside true and double_tap beside false. Reads go to getDirectPlay and writes to
    // setDirectPlay.
    items.add(
        new ChoicePreference<>(
            new int[]{
                StringResources.single_tap,
                StringResources.double_tap
            },
            new Boolean[]{
                true,
                false
            },
            this::getTapOnSongList,
            this::setTapOnSongList
        )
    );
    // Same two-value form: play_now sits beside true and play_later beside false, backed by the
    // view model's play-now flag.
    items.add(
        new ChoicePreference<>(
            new int[]{
                StringResources.play_now,
                StringResources.play_later
            },
            new Boolean[]{
                true,
                false
            },
            this::getPlayNowMode,
            this::setPlayNowMode
        )
    );
    // Indicator(15) rows separate the preference groups.
    items.add(new Indicator(15));
    items.add(new Setting(StringResources.add_album_to_playlist));
    // Unlike the two rows above, no values array is given here; the three labels full, auto and
    // off are backed by the Integer play-with-album value.
    items.add(
        new ChoicePreference<>(
            new int[]{
                StringResources.full,
                StringResources.auto,
                StringResources.off
            },
            this::getAddAlbumToPlaylist,
            this::setAddAlbumToPlaylist
        )
    );
    items.add(new Indicator(15));
    items.add(new Setting(StringResources.tap_to_play_in_playlist));
    items.add(
        new ChoicePreference<>(
            new int[]{
                StringResources.single_tap,
                StringResources.double_tap
            },
            this::getTapToPlayInPlaylist,
            this::setTapToPlayInPlaylist
        )
    );
    items.add(new Indicator(15));
    items.add(new Setting(StringResources.confirm_when_clear_playlist));
    items.add(
        new ChoicePreference<>(
            new int[]{
                StringResources.off,
                StringResources.on
            },
            this::getConfirmClearPlaylist,
            this::setConfirmClearPlaylist
        )
    );
    items.add(new Indicator(15));
    items.add(new Setting(StringResources.follow_now_playing));
    items.add(
        new ChoicePreference<>(
            new int[]{
                StringResources.off,
                StringResources.on
            },
            this::getFollowNowPlaying,
            this::setFollowNowPlaying
        )
    );
    items.add(new Indicator(15));
    items.add(new Setting(StringResources.disable_auto_lock));
    items.add(
        new ChoicePreference<>(
            new int[]{
                StringResources.off,
                StringResources.playing,
                StringResources.charging
            },
            this::getAutoLockMode,
            this::setAutoLockMode
        )
    );
    items.add(new Indicator(15));
    items.add(new Counter(StringResources.appearance));
    // The theme label and choice are skipped when there is no context or when the config flag
    // setting_support_select_theme is false. The Indicator after this block is still added in both
    // cases.
    if(context != null && context.getResources().getBoolean(ConfigIds.setting_support_select_theme)) {
      items.add(new Setting(StringResources.theme));
      items.add(
          new ChoicePreference<>(
              new int[]{
                  StringResources.light,
                  StringResources.dark,
                  StringResources.white,
                  StringResources.black
              },
              this::getTheme,
              this::setTheme
          )
      );
    }
    items.add(new Indicator(15));
    // When the tablet UI is shown, the music panel group and its trailing Indicator are both
    // skipped.
    if (!ConfigManager.getInstance().getAppSettings().showTabletUI()) {
      items.add(new Setting(StringResources.music_panel));
      items.add(
          new ChoicePreference<>(
              new int[]{
                  StringResources.top,
                  StringResources.bottom
              },
              this::getMusicPanelAtTop,
              this::setMusicPanelAtTop
          )
      );
      items.add(new Indicator(15));
    }
    items.add(new Setting(StringResources.artwork_description_alignment));
    items.add(
        new ChoicePreference<>(
            new int[]{
                StringResources.center,
                StringResources.edge
            },
            this::getArtworkDescriptionAlignment,
            this::setArtworkDescriptionAlignment
        )
    );
    items.add(new Indicator(15));
    items.add(new Setting(StringResources.artwork_shadow));
    items.add(
        new ChoicePreference<>(
            new int[]{
                StringResources.off,
                StringResources.on
            },
            this::getArtworkShadow,
            this::setArtworkShadow
        )
    );
    items.add(new Indicator(15));
    items.add(new Setting(StringResources.stream_icon_location));
    // Three labels, title_label, cover_art and off, are backed by the Integer value the view model
    // calls steam icon location.
    items.add(
        new ChoicePreference<>(
            new int[]{
                StringResources.title_label,
                StringResources.cover_art,
                StringResources.off
            },
            this::getStreamIconLocation,
            this::setStreamIconLocation
        )
    );
    items.add(new Indicator(15));
    items.add(new Setting(StringResources.group_by_album_in_playlist));
    items.add(
        new ChoicePreference<>(
            new int[]{
                StringResources.off,
                StringResources.on
            },
            this::getGroupByAlbumInPlaylist,
            this::setGroupByAlbumInPlaylist
        )
    );
    items.add(new Indicator(15));
    items.add(new Setting(StringResources.playlist_numbering));
    // setScale receives the pixel size of setting_radio_small_text_size. getResources needs the
    // fragment to be attached, unlike the context-guarded steps above.
    items.add(
        new ChoicePreference<>(
            new int[]{
                StringResources.playlist_index,
                StringResources.track_number
            },
            this::getPlaylistNumbering,
            this::setPlaylistNumbering
        ).setScale(getResources().getDimension(Dimens.setting_radio_small_text_size))
    );
    items.add(new Indicator(15));
    items.add(new Setting(StringResources.group_album_by));
    // The values are the ArtistScope codes, so picking album_artist passes ALBUM_ARTIST.getCode()
    // to setGroupAlbumByArtistType.
    items.add(
        new ChoicePreference<>(
            new int[]{
                StringResources.album_artist,
                StringResources.song_artist
            },
            new Integer[]{
                ArtistScope.ALBUM_ARTIST.getCode(),
                ArtistScope.SONG_ARTIST.getCode()
            },
            this::getGroupAlbumBy,
            this::setGroupAlbumBy
        )
    );
    items.add(new Indicator(15));
    items.add(new Setting(StringResources.group_by_musical_work));
    items.add(
        new ChoicePreference<>(
            new int[]{
                StringResources.off,
                StringResources.on
            },
            this::getGroupByMusicalWork,
            this::setGroupByMusicalWork
        )
    );
    items.add(new Indicator(15));
    items.add(new Setting(StringResources.artist_or_composer_sorted_by));
    items.add(
        new ChoicePreference<>(
            new int[]{
                StringResources.album_name,
                StringResources.album_year
            },
            this::getArtistSortedBy,
            this::setArtistSortedBy
        )
    );
    items.add(new Indicator(15));
    items.add(new Setting(StringResources.composer_tab));
    items.add(
        new ChoicePreference<>(
            new int[]{
                StringResources.off,
                StringResources.on
            },
            this::getComposerTab,
            this::setComposerTab
        )
    );
    items.add(new Indicator(15));
    items.add(new Setting(StringResources.full_screen_album_art_metadata_display));
    items.add(
        new ChoicePreference<>(
            new int[]{
                StringResources.none,
                StringResources.transient_cap,
                StringResources.permanent
            },
            this::getFullScreenArtMetadata,
            this::setFullScreenArtMetadata
        )
    );
    items.add(new Indicator(15));
    items.add(new Setting(StringResources.a_z_index_bar));
    // The A-Z index bar labels are ordered on, off, auto and are backed by the Integer index bar
    // value from the view model.
    items.add(
        new ChoicePreference<>(
            new int[]{
                StringResources.on,
                StringResources.off,
                StringResources.auto
            },
            this::getAZIndexBar,
            this::setAZIndexBar
        )
    );
    items.add(new Indicator(15));
    items.add(new Setting(StringResources.search_mode));
    items.add(
        new ChoicePreference<>(
            new int[]{
                StringResources.filter,
                StringResources.find
            },
            this::getSearchMode,
            this::setSearchMode
        )
    );
    // The backward and forward navigation group, with its leading Indicator, appears only when
    // AppSettings.isSupportBackButtonLayout is true.
    if(ConfigManager.getInstance().getAppSettings().isSupportBackButtonLayout) {
      items.add(new Indicator(15));
      items.add(new Setting(StringResources.backward_and_forward_navigation));
      items.add(
          new ChoicePreference<>(
              new int[]{
                  StringResources.off,
                  StringResources.on
              },
              this::getBackwardForwardNavigation,
              this::setBackwardForwardNavigation
          )
      );
    }
    items.add(new Indicator(15));
    // On tablets the tablet UI switch is offered with its own trailing Indicator. Elsewhere the
    // list goes straight to the app label.
    if (ConfigManager.getInstance().getAppSettings().isTablet()) {
      // display tablet_user_interface option
      items.add(new Setting(StringResources.tablet_user_interface));
      items.add(
          new ChoicePreference<>(
              new int[]{StringResources.off, StringResources.on},
              this::getTabletUserInterface,
              this::setTabletUserInterface
          )
      );
      items.add(new Indicator(15));
    }
    
    if(context != null) {
      // The s_app template is filled with app_name to make the label. Without a context the label
      // is skipped and the About row follows the previous spacer directly.
      items.add(new Setting(String.format(context.getString(StringResources.s_app), context.getString(StringResources.app_name))));
    }
    // Tapping About calls openAboutSettings through onAboutClicked, with dismissOnTap set on the
    // row.
    items.add(new MenuItem(StringResources.about, this::onAboutClicked).dismissOnTap());
    
    items.add(new Setting(""));
  }
  
  /**
   * Each getter and setter below only forwards to SettingsViewModel. The ChoicePreference rows
   * hold method references to them and call them when reading or changing a choice.
   */
  private Boolean getGroupByAlbumInPlaylist() {
    return viewModel.getGroupByAlbumInPlaylist();
  }
  
  private void setGroupByAlbumInPlaylist(final Boolean groupByAlbum) {
    viewModel.setGroupByAlbumInPlaylist(groupByAlbum);
  }
  
  private Boolean getPlaylistNumbering() {
    return viewModel.getPlaylistShowTrackNum();
  }
  
  private void setPlaylistNumbering(final Boolean trackNum) {
    viewModel.setPlaylistShowTrackNum(trackNum);
  }
  
  /**
   * The Integer codes here are the ArtistScope values listed in the group-album-by row.
   */
  private Integer getGroupAlbumBy() {
    return viewModel.getGroupAlbumByArtistType();
  }
  
  private void setGroupAlbumBy(final Integer artistType) {
    viewModel.setGroupAlbumByArtistType(artistType);
  }
  
  private Boolean getGroupByMusicalWork() {
    return viewModel.getTrackGroupingMode();
  }
  
  private void setGroupByMusicalWork(final Boolean isActivated) {
    viewModel.setTrackGroupingMode(isActivated);
  }
  
  private Integer getArtistSortedBy() {
    return viewModel.getArtistSecondarySort();
  }
  
  private void setArtistSortedBy(final Integer artistSecondarySort) {
    viewModel.setArtistSecondarySort(artistSecondarySort);
  }
  
  private Boolean getComposerTab() {
    return viewModel.getComposerTab();
  }
  
  private void setComposerTab(final Boolean position) {
    viewModel.setComposerTab(position);
  }
  
  private Integer getFullScreenArtMetadata() {
    return viewModel.getFullScreenAlbumDisplayMode();
  }
  
  private void setFullScreenArtMetadata(final Integer mode) {
    viewModel.setFullScreenAlbumDisplayMode(mode);
  }
  
  private Integer getAZIndexBar() {
    return viewModel.getIndexBar();
  }
  
  private Boolean getPlayNowMode() {
    return viewModel.getPlayNow();
  }
  
  private void setPlayNowMode(final Boolean playNow) {
    viewModel.setPlayNow(playNow);
  }
  
  private void setAZIndexBar(final Integer show) {
    viewModel.setIndexBar(show);
  }
  
  private Integer getSearchMode() {
    return viewModel.getSearchMode();
  }
  
  private void setSearchMode(final Integer searchMode) {
    viewModel.setSearchMode(searchMode);
  }
  
  private Boolean getBackwardForwardNavigation() {
    return viewModel.getShowBackButtonLayout();
  }
  
  private void setBackwardForwardNavigation(final Boolean backButton) {
    viewModel.setShowBackButtonLayout(backButton);
  }
  
  private Boolean getTabletUserInterface() {
    return viewModel.getTabletUI();
  }
  
  private void setTabletUserInterface(final Boolean tabletUI) {
    viewModel.setTabletUI(tabletUI);
  }
  
  private void onAboutClicked() {
    viewModel.openAboutSettings();
  }
  
  private Integer getAddAlbumToPlaylist() {
    return viewModel.getPlayWithAlbum();
  }
  
  private void setAddAlbumToPlaylist(final Integer addAlbumMode) {
    viewModel.setPlayWithAlbum(addAlbumMode);
  }
  
  /**
   * The tap-to-play-in-playlist row is backed by the view model's double-tap-playlist flag.
   */
  private Boolean getTapToPlayInPlaylist() {
    return viewModel.getDoubleTapPlaylist();
  }
  
  private void setTapToPlayInPlaylist(final Boolean tapToPlay) {
    viewModel.setDoubleTapPlaylist(tapToPlay);
  }
  
  private Boolean getConfirmClearPlaylist() {
    return viewModel.getPlaylistConfirmClear();
  }
  
  private void setConfirmClearPlaylist(final Boolean confirmClearPlaylist) {
    viewModel.setPlaylistConfirmClear(confirmClearPlaylist);
  }
  
  private Boolean getFollowNowPlaying() {
    return viewModel.getFollowNowPlaying();
  }
  
  private void setFollowNowPlaying(final Boolean followNowPlaying) {
    viewModel.setFollowNowPlaying(followNowPlaying);
  }
  
  private Integer getAutoLockMode() {
    return viewModel.getAutoLockScreen();
  }
  
  private void setAutoLockMode(final Integer autoLockScreen) {
    viewModel.setAutoLockScreen(autoLockScreen);
  }
  
  private Integer getTheme() {
    return viewModel.getColorTheme();
  }
  
  private void setTheme(final Integer theme) {
    viewModel.setColorTheme(theme);
  }
  
  /**
   * The music panel row, labelled top and bottom, reads and writes the view model's
   * music-panel-at-bottom flag.
   */
  private Boolean getMusicPanelAtTop() {
    return viewModel.getMusicPanelAtBottom();
  }
  
  private void setMusicPanelAtTop(final Boolean musicPanelAtBottom) {
    viewModel.setMusicPanelAtBottom(musicPanelAtBottom);
  }
  
  private Integer getArtworkDescriptionAlignment() {
    return viewModel.getArtworkAlignment();
  }
  
  private void setArtworkDescriptionAlignment(final Integer alignment) {
    viewModel.setArtworkAlignment(alignment);
  }
  
  private Boolean getArtworkShadow() {
    return viewModel.getArtworkShadow();
  }
  
  private void setArtworkShadow(final Boolean shadow) {
    viewModel.setArtworkShadow(shadow);
  }
  
  private Integer getStreamIconLocation() {
    return viewModel.getSteamIconLocation();
  }
  
  private void setStreamIconLocation(final Integer streamIconLocation) {
    viewModel.setSteamIconLocation(streamIconLocation);
  }
  
  /**
   * The tap-on-song-list row is backed by the view model's direct-play flag.
   */
  private Boolean getTapOnSongList() {
    return viewModel.getDirectPlay();
  }
  
  private void setTapOnSongList(final Boolean directPlay) {
    viewModel.setDirectPlay(directPlay);
  }
  
  /**
   * The new uuid itself is not used; the renderer row is reloaded from the view model instead.
   */
  public final Observer<String> rendererUuidObserver = uuid -> onRendererUuidChanged(uuid);
  
  private void onRendererUuidChanged(final String uuid) {
    DeviceInfo rendererState = viewModel.loadRendererState();
    setDeviceItem(rendererState);
    refreshAdapter();
  }
  
  /**
   * Name changes take the same path as uuid changes: reload the renderer row, replace it at
   * deviceIndex and refresh the adapter.
   */
  public final Observer<ExpiringToken> rendererNameObserver = name -> onRendererNameChanged(name);
  
  private void onRendererNameChanged(final ExpiringToken rendererName) {
    DeviceInfo rendererState = viewModel.loadRendererState();
    setDeviceItem(rendererState);
    refreshAdapter();
  }
  
  /**
   * Fixed positions that match the order of the first four rows in buildItems.
   */
  public final int deviceIndex = 1;
  public final int libraryIndex = 3;
  
  /**
   * Rebuilds the whole list first when it has at most one row, so that index 1 exists. For
   * example, an empty list is rebuilt, and then its fresh renderer row at 1 is replaced by
   * deviceItem.
   */
  public final void setDeviceItem(DeviceInfo deviceItem) {
    int size = items.size();
    if (size <= 1)
      buildItems();
    items.set(deviceIndex, deviceItem);
  }
  
  /**
   * The same guard for index 3: a list of three or fewer rows is rebuilt before the server row is
   * replaced.
   */
  public final void setLibraryItem(ServerDetector serverItem) {
    int size = items.size();
    if (size <= libraryIndex)
      buildItems();
    items.set(libraryIndex, serverItem);
  }
  
  public final Observer<String> serverUuidObserver = uuid -> onServerUuidChanged(uuid);
  
  private void onServerUuidChanged(final String uuid) {
    ServerDetector serverState = viewModel.loadServerState();
    setLibraryItem(serverState);
    refreshAdapter();
  }
  
  /**
   * Server uuid and name changes both reload the server row at libraryIndex and refresh the
   * adapter.
   */
  public final Observer<ExpiringToken> serverNameObserver = name -> onServerNameChanged(name);
  
  private void onServerNameChanged(final ExpiringToken name) {
    ServerDetector serverState = viewModel.loadServerState();
    setLibraryItem(serverState);
    refreshAdapter();
  }
  
  public final Observer<Boolean> offlineObserver = value -> onOfflineModeChanged(value);
  public final Observer<Boolean> processingObserver = flag -> onProcessingChanged(flag);
  
  /**
   * A null value is ignored. Otherwise no row is rebuilt; the current rows are only redrawn.
   */
  private void onProcessingChanged(final Boolean status) {
    if(status != null) {
      notifyAdapterChanged();
    }
  }
  
  /**
   * Removes the six observers that observeViewModel adds. They are final fields, so the same
   * instances are passed to removeObserver.
   */
  public void unobserveViewModel() {
    AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
    appSettings.currentRendererUUID.removeObserver(rendererUuidObserver);
    appSettings.rendererOverrideName.removeObserver(rendererNameObserver);
    appSettings.currentServerUUID.removeObserver(serverUuidObserver);
    appSettings.serverOverrideName.removeObserver(serverNameObserver);
    appSettings.currentServerDBIsProcessingLive.removeObserver(processingObserver);
    appSettings.currentServerIsOfflineModeLive.removeObserver(offlineObserver);
  }
  
  /**
   * Does nothing when the RecyclerView or its adapter is not set yet; otherwise redraws every row.
   */
  public void notifyAdapterChanged() {
    if (recyclerView != null) {
      RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * The fragment is the lifecycle owner. A LiveData that already holds a value delivers it to a
   * newly added observer once the fragment is started, so each resume can rerun the handlers
   * above.
   */
  public void observeViewModel() {
    AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
    appSettings.currentRendererUUID.observe(this, rendererUuidObserver);
    appSettings.rendererOverrideName.observe(this, rendererNameObserver);
    appSettings.currentServerUUID.observe(this, serverUuidObserver);
    appSettings.serverOverrideName.observe(this, serverNameObserver);
    appSettings.currentServerDBIsProcessingLive.observe(this, processingObserver);
    appSettings.currentServerIsOfflineModeLive.observe(this, offlineObserver);
  }
  
  /**
   * refreshDevPicVersion runs before the rows are built. buildItems then fills the list, and
   * refreshAdapter creates the adapter on first use.
   */
  public void setupContent(Bundle savedInstanceState) {
    viewModel.refreshDevPicVersion();
    buildItems();
    refreshAdapter();
    
    backButton.setOnClickListener(this::onBackClicked);
  }
  
  public void bindViews(View rootView) {
    backButton = rootView.findViewById(ViewIds.iv_back);
    recyclerView = rootView.findViewById(ViewIds.rv_list);
  }
  
  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // Order matters here. buildItems and createAdapterTypeMap read viewModel, so createViewModel
    // must precede setupContent, and bindViews must set recyclerView before refreshAdapter uses
    // it.
    View view = inflater.inflate(LayoutRes.fragment_setting, container, false);
    bindViews(view);
    createViewModel();
    setupContent(savedInstanceState);
    return view;
  }
  
  @Override
  public void onPause() {
    // Observers are removed first, and then the last page is reported for analysis.
    super.onPause();
    unobserveViewModel();
    // Analysis
    ConfigManager.getInstance().getAppSettings().reportLastPage();
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // Observers are re-added before the analysis screen name is set.
    observeViewModel();
    // Analysis
    ConfigManager.getInstance().getAppSettings().setAnalysisScreen("setting", SettingFragment.class.getSimpleName());
  }
  
  public void createViewModel() {
    // ViewModelProvider(this) gives a SettingsViewModel scoped to this fragment, which is kept
    // across configuration changes.
    ViewModelProvider provider = new ViewModelProvider(this);
    viewModel = provider.get(SettingsViewModel.class);
  }
  
  private void onBackClicked(final View view) {
    viewModel.refreshSettings();
  }
  
  /**
   * Reuses an existing MovableItemAdapter by giving it the list again. Otherwise, when a context
   * exists, builds a MultiTypeAdapter from createAdapterTypeMap with a vertical
   * LinearLayoutManager. With no adapter and no context nothing is set, and the next call tries
   * again.
   */
  public final void refreshAdapter() {
    RecyclerView.Adapter<?> currentAdapter = recyclerView.getAdapter();
    if (currentAdapter instanceof MovableItemAdapter) {
      ((MovableItemAdapter) currentAdapter).setItems(items);
    } else {
      Context context = getContext();
      if (context != null) {
        currentAdapter = new MultiTypeAdapter<>(items, createAdapterTypeMap(context));
        recyclerView.setAdapter(currentAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
      }
    }
  }
  
}
