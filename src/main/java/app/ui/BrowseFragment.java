/*
 * Runs the browse screen. It inflates a phone or tablet layout and connects the sort bar, switch
 * bar, filter field, title row and multi-select buttons to an activity-scoped BrowseViewModel. It
 * puts one child fragment into fl_browse, chosen from the view model's lastSort and the selected
 * switch option. startObserving registers all observers on app settings, AppStateViewModel and the
 * view model, and stopObserving removes them; the observing flag makes repeated calls to either
 * harmless. Many handlers act on a non-null value and then post null, so an observer that
 * registers again does not repeat the action.
 */
package app.ui;

import static java.lang.Boolean.TRUE;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.browse3.BrowseViewModel;
import app.data.SearchMode;
import app.data.ToggleListener;
import app.fragment.DummyFragment;
import app.history.AppSettings;
import app.library.model.ContentRequest;
import app.library.model.RemoteItem;
import app.library.model.ItemBatch;
import app.library.model.MediaItem;
import app.library.model.PlaylistItem;
import app.library.model.VeltabexRequest;
import app.log.Logger;
import app.log.PackageUtils;
import app.log.UiUtils;
import app.resources.AttributeIds;
import app.resources.ColorIds;
import app.resources.Dimens;
import app.resources.LayoutRes;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;

import com.google.android.material.textfield.TextInputLayout;
import com.drataro.upnpcontroller.data.EBrowseSort;
import com.drataro.upnpcontroller.widget.BrowseSortBar;
import com.drataro.upnpcontroller.widget.BrowseSwitchBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * As a ToggleListener it stops observing on onOn and starts again on onOff, passing both calls on
 * to the current child fragment when that child also implements the interface.
 */
public class BrowseFragment extends Fragment implements ToggleListener {
    public static final String TAG = BrowseFragment.class.getName();

    /**
     * bindViews fills the view fields from here on. Views that the chosen layout lacks stay null,
     * which is why the floating back and undo buttons and backButtonLayout are null-checked before
     * use.
     */
    public View touchView;
    public ImageView maxButton;
    public ImageView settingButton;
    public View controlBackground;
    public View controlBackgroundWithShadow;
    public View bottomShadow;
    public View inputButton;
    public BrowseSortBar sortBar;
    public BrowseSwitchBar switchBar;
    public TextInputLayout filterLayout;
    public EditText filterEdit;
    public ImageView searchIcon;
    public View searchPrevButton;
    public View searchNextButton;
    public ImageView backButton;
    public ImageView orderButton;
    public TextView titleView;
    public TextView titleButtonView;
    public ProgressBar progressBar;
    public TextView progressText;
    /**
     * Set while the progress dialog is open. On dismiss, onClearProgress nulls this field together
     * with progressBar and progressText, so the next qualifying update builds a fresh dialog
     * instead of updating views that are gone.
     */
    public Dialog progressDialog;
    /**
     * Non-null while the replace confirmation is showing. showReplaceDialog checks it so a
     * repeated TRUE does not stack a second dialog, and onReplaceDismissed nulls it.
     */
    public Dialog replaceDialog;
    public View progressGroup;
    public View multiSelectLayout;
    public View playNowButton, playNextButton, playLaterButton, replaceButton, selectAllButton, cancelSelectButton;

    public View backButtonLayout, floatingBackButton, floatingBackButtonBackground;
    public View undoBackButton, undoBackButtonBackground;

    /**
     * Set in bindViewModel from a ViewModelProvider keyed on the activity, so other fragments of
     * the same activity get the same instance. Handlers, title builders and the text watcher use
     * it without null checks, so it must be bound before any of them runs.
     */
    public BrowseViewModel viewModel;

    /**
     * The child most recently created by showSortFragment. onOn and onOff pass their calls on to
     * it.
     */
    public Fragment currentFragment;

    /**
     * Maps a sort to a theme attribute id, not a drawable. getSearchIconRes resolves the id
     * against the context's theme. Sorts with no entry, such as UPNP or INPUT, fall through to the
     * folder or search icon there.
     */
    public HashMap<EBrowseSort, Integer> sortIconMap = new HashMap<EBrowseSort, Integer>() {{
        put(EBrowseSort.SONG, AttributeIds.tab_icon_song);
        put(EBrowseSort.ALBUM, AttributeIds.tab_icon_album);
        put(EBrowseSort.YEAR, AttributeIds.tab_icon_year);
        put(EBrowseSort.GENRE, AttributeIds.tab_icon_genre);
        put(EBrowseSort.ARTIST, AttributeIds.tab_icon_artist);
        put(EBrowseSort.ALBUM_ARTIST, AttributeIds.tab_icon_artist);
        put(EBrowseSort.COMPOSER, AttributeIds.tab_icon_composer);
        put(EBrowseSort.LAST_MOD, AttributeIds.tab_icon_latest_added);
        put(EBrowseSort.RADIO, AttributeIds.tab_icon_radio);
        put(EBrowseSort.TIDAL, AttributeIds.tab_icon_tidal);
        put(EBrowseSort.VELTABEX, AttributeIds.tab_icon_veltabex);
    }};

    /**
     * Read from settings once in onCreateView. It picks the layout, gates the full-screen icon,
     * and makes onPause and onResume stop and start observation.
     */
    public boolean tabletUi;
    /**
     * True while the separate input button, rather than a sort bar entry, holds the selection.
     * onSortChanged uses it to ignore a null sort coming from the bar.
     */
    public boolean inputSelected;
    /**
     * Holds the switch index that updateTitle last showed for a switch-bar sort. The non-switch
     * branch puts it back to -1, so the next switch-bar title differs from any non-negative index
     * and clears the filter once.
     */
    public int lastSearchCount = -1;
    /**
     * Guards startObserving and stopObserving so each registers or removes observers only once,
     * however often lifecycle or toggle callbacks call them.
     */
    public boolean observing;

    /**
     * Each observer is a final field, so the exact instance passed to observe can later be given
     * to removeObserver. A lambda written at the call site would be a new object and would not
     * match.
     */
    public final Observer<Boolean> musicPanelObserver = this::onMusicPanelChanged;
    public final Observer<Integer> searchModeObserver = mode -> onSearchModeChanged(mode);
    public final Observer<Boolean> serverSearchObserver = enabled -> onServerSearchChanged(enabled);
    public final Observer<MediaItem> selectedTrackObserver = item -> onRendererMediaChanged(item);
    public final Observer<EBrowseSort> sortSelectedObserver = sort -> onSortSelected(sort);
    public final Observer<EBrowseSort> sortRemovedObserver = sort -> onSortReloaded(sort);
    public final Observer<Boolean> syncProcessingObserver = value -> onDoubleCheckChanged(value);
    public final Observer<Boolean> dataChangedObserver = value -> onSyncIdleChanged(value);
    public final Observer<String> filterTextObserver = value -> onSyncNameChanged(value);
    public final Observer<String> titleObserver = query -> onSyncSourceChanged(query);
    public final Observer<Boolean> tabletFullScreenObserver = seeking -> onCacheReadyChanged(seeking);
    public final Observer<ArrayList<EBrowseSort>> sortListObserver = list -> onSortListChanged(list);
    public final Observer<AppSettings.ServerDBProgress> dbProgressObserver = progress -> onSyncProgressChanged(progress);
    public final Observer<Boolean> dbProcessingObserver = value -> onPlaylistsChanged(value);
    public final Observer<Boolean> upnpOnlyObserver = value -> onQueueChanged(value);
    public final Observer<Integer> albumGroupObserver = option -> onAlbumGroupChanged(option);
    public final Observer<Boolean> composerTabObserver = value -> onComposerTabChanged(value);
    public final Observer<Boolean> offlineModeObserver = enabled -> onOfflineModeChanged(enabled);
    public final Observer<Boolean> fullScreenObserver = fullScreen -> updateFullScreenIcon(fullScreen);
    public final Observer<String> dbCheckObserver = value -> onDbCheckChanged(value);
    public final Observer<MediaItem> currentMediaObserver = item -> onCurrentMediaChanged(item);
    public final Observer<Boolean> backButtonLayoutObserver = value -> onBackButtonLayoutChanged(value);
    public final Observer<String> reloadObserver = id -> onReloadRequested(id);
    public final Observer<Boolean> groupingModeObserver = mode -> onGroupingModeChanged(mode);
    public final Observer<EBrowseSort> sortObserver = sort -> onSortOptionsChanged(sort);
    public final Observer<SearchMode> searchObserver = mode -> onSearchModeUiChanged(mode);
    public final Observer<Boolean> filterColorObserver = value -> onFilterColorChanged(value);
    public final Observer<String> filterObserver = value -> onFilterTextChanged(value);
    public final Observer<ItemBatch> internetRadioObserver = batch -> onRadioChanged(batch);
    public final Observer<Boolean> switchOptionObserver = loading -> onSwitchStateChanged(loading);
    public final Observer<HashMap<EBrowseSort, ArrayList<String>>> sortOptionsObserver = map -> onSelectedItemsChanged(map);
    public final Observer<Boolean> replaceObserver = visible -> showReplaceDialog(visible);
    public final Observer<Pair<Integer, Integer>> progressObserver = grid -> updateProgressDialog(grid);
    public final Observer<Boolean> multiSelectObserver = show -> updateBackButtonVisibility(show);
    public final Observer<Boolean> multiSelectCountObserver = pendingCount -> updateUndoBackButtonVisibility(pendingCount);

    /**
     * Set only by markPendingObserve and never cleared in this class. Once set, every tablet
     * onResume registers the observers again.
     */
    public boolean pendingObserve;

    public void markPendingObserve() {
        this.pendingObserve = true;
    }

    /**
     * Undoes startObserving. It removes every registration and cancels the view model's pending
     * refresh. When observing is already false it does nothing, so calling it again from onPause,
     * onOn and onDestroyView is harmless.
     */
    public final void stopObserving() {
        if (this.observing) {
            AppSettings settings = ConfigManager.getInstance().getAppSettings();
            settings.musicPanelAtBottomLive.removeObserver(this.musicPanelObserver);
            settings.settingSearchModeLive.removeObserver(this.searchModeObserver);
            settings.serverSearchOnOffLive.removeObserver(this.serverSearchObserver);
            settings.currentServerDBProgressLive.removeObserver(this.dbProgressObserver);
            settings.currentServerDBIsProcessingLive.removeObserver(this.dbProcessingObserver);
            settings.currentServerIsUpnpOnlyLive.removeObserver(this.upnpOnlyObserver);
            settings.groupAlbumByArtistTypeLive.removeObserver(this.albumGroupObserver);
            settings.showComposerTabLive.removeObserver(this.composerTabObserver);
            settings.currentServerIsOfflineModeLive.removeObserver(this.offlineModeObserver);
            settings.tabletFullScreenLive.removeObserver(this.fullScreenObserver);
            settings.doubleCheckDBDataLive.removeObserver(this.dbCheckObserver);
            settings.rendererCurrentMedia.removeObserver(this.currentMediaObserver);
            settings.showBackButtonLayout.removeObserver(this.backButtonLayoutObserver);
            settings.reloadServerDataEvent.removeObserver(this.reloadObserver);
            settings.trackGroupingModeLive.removeObserver(this.groupingModeObserver);

            // These LiveData objects are global singletons that outlive this fragment. Removing
            // the observers here keeps a stopped fragment from receiving their events.
            AppStateViewModel state = AppStateViewModel.getInstance();
            state.selectedTrack.removeObserver(this.selectedTrackObserver);
            state.browseSort.removeObserver(this.sortSelectedObserver);
            state.defaultSort.removeObserver(this.sortRemovedObserver);
            state.isFavorite.removeObserver(this.syncProcessingObserver);
            state.canRepeat.removeObserver(this.dataChangedObserver);
            state.hasSelection.removeObserver(this.dataChangedObserver);
            state.subtitleText.removeObserver(this.filterTextObserver);
            state.subtitleText.removeObserver(this.filterTextObserver);
            state.searchQuery.removeObserver(this.titleObserver);
            state.isSeeking.removeObserver(this.tabletFullScreenObserver);

            this.viewModel.sortListLive.removeObserver(this.sortListObserver);
            this.viewModel.sortLive.removeObserver(this.sortObserver);
            this.viewModel.searchModeLive.removeObserver(this.searchObserver);
            this.viewModel.enabledLive.removeObserver(this.filterColorObserver);
            this.viewModel.titleLive.removeObserver(this.filterObserver);
            this.viewModel.listLive.removeObserver(this.internetRadioObserver);
            this.viewModel.loadingLive.removeObserver(this.switchOptionObserver);
            this.viewModel.selectionLive.removeObserver(this.sortOptionsObserver);
            this.viewModel.confirmClearLive.removeObserver(this.replaceObserver);
            this.viewModel.gridSizeLive.removeObserver(this.progressObserver);
            this.viewModel.toggleLive.removeObserver(this.multiSelectObserver);
            this.viewModel.progressLive.removeObserver(this.multiSelectCountObserver);

            // The flag is cleared before cancelRefresh, so the fragment already counts as not
            // observing when the refresh is cancelled.
            this.observing = false;
            this.viewModel.cancelRefresh();
        }
    }

    /**
     * Registers the same observers that stopObserving removes, all tied to the view lifecycle
     * owner. LiveData delivers each current value once the owner is active, so every handler below
     * can run straight after this call with the latest value.
     */
    public final void startObserving() {
        if (!this.observing) {
            // getViewLifecycleOwner throws IllegalStateException when the fragment has no view.
            // onOff catches that case; the other callers run only while a view exists.
            LifecycleOwner owner = getViewLifecycleOwner();
            AppSettings settings = ConfigManager.getInstance().getAppSettings();
            settings.musicPanelAtBottomLive.observe(owner, this.musicPanelObserver);
            settings.settingSearchModeLive.observe(owner, this.searchModeObserver);
            settings.serverSearchOnOffLive.observe(owner, this.serverSearchObserver);
            settings.currentServerDBProgressLive.observe(owner, this.dbProgressObserver);
            settings.currentServerDBIsProcessingLive.observe(owner, this.dbProcessingObserver);
            settings.currentServerIsUpnpOnlyLive.observe(owner, this.upnpOnlyObserver);
            settings.groupAlbumByArtistTypeLive.observe(owner, this.albumGroupObserver);
            settings.showComposerTabLive.observe(owner, this.composerTabObserver);
            settings.currentServerIsOfflineModeLive.observe(owner, this.offlineModeObserver);
            settings.tabletFullScreenLive.observe(owner, this.fullScreenObserver);
            settings.doubleCheckDBDataLive.observe(owner, this.dbCheckObserver);
            settings.rendererCurrentMedia.observe(owner, this.currentMediaObserver);
            settings.showBackButtonLayout.observe(owner, this.backButtonLayoutObserver);
            settings.reloadServerDataEvent.observe(owner, this.reloadObserver);
            settings.trackGroupingModeLive.observe(owner, this.groupingModeObserver);

            AppStateViewModel state = AppStateViewModel.getInstance();
            state.selectedTrack.observe(owner, this.selectedTrackObserver);
            state.browseSort.observe(owner, this.sortSelectedObserver);
            state.defaultSort.observe(owner, this.sortRemovedObserver);
            state.isFavorite.observe(owner, this.syncProcessingObserver);
            state.canRepeat.observe(owner, this.dataChangedObserver);
            state.hasSelection.observe(owner, this.dataChangedObserver);
            state.subtitleText.observe(owner, this.filterTextObserver);
            state.searchQuery.observe(owner, this.titleObserver);
            state.isSeeking.observe(owner, this.tabletFullScreenObserver);

            this.viewModel.sortListLive.observe(owner, this.sortListObserver);
            this.viewModel.sortLive.observe(owner, this.sortObserver);
            this.viewModel.searchModeLive.observe(owner, this.searchObserver);
            this.viewModel.enabledLive.observe(owner, this.filterColorObserver);
            this.viewModel.titleLive.observe(owner, this.filterObserver);
            this.viewModel.listLive.observe(owner, this.internetRadioObserver);
            this.viewModel.loadingLive.observe(owner, this.switchOptionObserver);
            this.viewModel.selectionLive.observe(owner, this.sortOptionsObserver);
            this.viewModel.confirmClearLive.observe(owner, this.replaceObserver);
            this.viewModel.gridSizeLive.observe(owner, this.progressObserver);
            this.viewModel.toggleLive.observe(owner, this.multiSelectObserver);
            this.viewModel.progressLive.observe(owner, this.multiSelectCountObserver);

            this.observing = true;
            // Starts the view model's refresh only after every observer is in place, so the
            // results it posts reach the handlers. It also reports this screen's class name to the
            // analysis setting.
            this.viewModel.scheduleRefresh();
            settings.setAnalysisScreen("browse", BrowseFragment.class.getSimpleName());
        }
    }

    /**
     * Returns early when detached, which leaves viewModel null. It begins observing immediately
     * only if the activity is already resumed; otherwise observation starts later from onResume or
     * onOff.
     */
    public final void bindViewModel() {
        ComponentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        this.viewModel = new ViewModelProvider(activity).get(BrowseViewModel.class);
        if (activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            startObserving();
        }
    }

    private void onMaxClicked(View view) {
        this.viewModel.toggleTabletFullScreen();
    }

    private void onMusicPanelChanged(Boolean value) {
        if (value != null) {
            setMusicPanelVisible(value);
        }
    }

    /**
     * The mode value is not read. Both this handler and onServerSearchChanged ask the view model
     * to recompute the search mode from settings.
     */
    private void onSearchModeChanged(Integer mode) {
        this.viewModel.refreshSearchMode();
    }

    private void onServerSearchChanged(Boolean enabled) {
        this.viewModel.refreshSearchMode();
    }

    /**
     * The offline flag is not passed on. The title is rebuilt for lastSort, and updateTitle asks
     * the view model whether the library is offline.
     */
    private void onOfflineModeChanged(Boolean offline) {
        updateTitle(this.viewModel.lastSort);
    }

    /**
     * Returns false so the touch is not consumed and still reaches the views beneath. Only
     * ACTION_DOWN saves the current sort, which saves it once per gesture.
     */
    private boolean onTouchView(View view, MotionEvent event) {
        if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            this.viewModel.saveCurrentSort();
        }
        return false;
    }

    private void onSettingClicked(View view) {
        this.viewModel.openSettings();
    }

    private void onDoubleCheckChanged(Boolean value) {
        if (value != null) {
            this.viewModel.clearBrowse();
            // Posting null uses this value up as an event. The null arrives later and is skipped
            // by the null check, and an observer that registers again sees null instead of
            // repeating clearBrowse.
            AppStateViewModel.getInstance().isFavorite.postValue(null);
        }
    }

    private void onRendererMediaChanged(MediaItem item) {
        if (item != null) {
            this.viewModel.openLink(item);
            // Clears the consumed track so openLink does not run again when observers are
            // registered again.
            AppStateViewModel.getInstance().selectedTrack.postValue(null);
        }
    }

    /**
     * Anything other than Boolean.TRUE, null included, falls back to a default sort. Both
     * canRepeat and hasSelection feed this handler through the same observer.
     */
    private void onSyncIdleChanged(Boolean value) {
        if (value != TRUE) {
            this.viewModel.fallbackSort();
        }
    }

    private void onCurrentMediaChanged(MediaItem item) {
        updateTitle(this.viewModel.lastSort);
    }

    private void onBackButtonLayoutChanged(Boolean visibility) {
        updateBackButtonState();
    }

    private void onSyncSourceChanged(String name) {
        if (name == null) {
            this.viewModel.fallbackSort();
        }
    }

    private void onDbCheckChanged(String reset) {
        if (reset == null) {
            this.viewModel.refreshCurrentSort();
        }
    }

    /**
     * Only TRUE reloads. It then posts null, so a later registration does not reload a second
     * time.
     */
    private void onCacheReadyChanged(Boolean mode) {
        if (mode == TRUE) {
            this.viewModel.reloadAll();
            AppStateViewModel.getInstance().isSeeking.postValue(null);
        }
    }

    private void onSyncNameChanged(String sort) {
        if (sort == null) {
            this.viewModel.fallbackSort();
        }
    }

    /**
     * Applies a new list of available sorts. The bar is hidden but keeps its space when the list
     * is empty, and the input button is shown only when the list contains INPUT.
     */
    private void onSortListChanged(ArrayList<EBrowseSort> list) {
        if (list != null) {
            this.sortBar.setAvailable(list);
            this.sortBar.setVisibility(list.isEmpty() ? View.INVISIBLE : View.VISIBLE);
            if (list.contains(EBrowseSort.INPUT)) {
                this.inputButton.setVisibility(View.VISIBLE);
            } else {
                this.inputButton.setVisibility(View.GONE);
                // If INPUT is withdrawn while the input button holds the selection, the button is
                // deselected and the view model is told that nothing is selected.
                if (this.inputSelected) {
                    this.inputSelected = false;
                    this.inputButton.setSelected(false);
                    this.viewModel.selectSort(null, false);
                }
            }
            // The current sort is no longer offered: reset to the empty page
            if (!this.viewModel.hasActiveSorts()) {
                this.viewModel.lastSort = null;
                updateTitle(null);
                showSortFragment(true);
                updateProgressBar(this.viewModel.lastSort);
            }
        }
    }

    private void onSyncProgressChanged(AppSettings.ServerDBProgress progress) {
        updateSyncProgressBar(this.viewModel.lastSort, progress);
    }

    private void onQueueChanged(Boolean hide) {
        if (hide != null) {
            this.viewModel.reloadAll();
        }
    }

    private void onReloadRequested(String serverId) {
        if (serverId != null) {
            this.viewModel.onServerReset(serverId);
            // Posting null consumes the reset event, so each server reset is handled once per
            // post.
            ConfigManager.getInstance().getAppSettings().reloadServerDataEvent.postValue(null);
        }
    }

    private void onPlaylistsChanged(Boolean value) {
        if (value != null) {
            this.viewModel.refreshDbState();
        }
    }

    private void onComposerTabChanged(Boolean value) {
        if (value != null) {
            this.viewModel.onGroupingChanged(value);
        }
    }

    /**
     * Runs on every dismissal: OK, cancel, back or outside touch. Posting null to confirmClearLive
     * makes showReplaceDialog see a non-TRUE value, and with the field already null that leaves
     * nothing further to dismiss.
     */
    private void onReplaceDismissed(DialogInterface dialog) {
        this.replaceDialog = null;
        this.viewModel.confirmClearLive.postValue(null);
    }

    /**
     * Drops the references so updateProgressDialog does not write into a dismissed dialog's views
     * and creates a new dialog next time.
     */
    private void onClearProgress(DialogInterface dialog) {
        this.progressDialog = null;
        this.progressBar = null;
        this.progressText = null;
    }

    /**
     * Selects INPUT through the button, marks the sort bar to match, and tells the view model that
     * the user made the change (true).
     */
    private void onInputSortClicked(View view) {
        this.inputSelected = true;
        this.inputButton.setSelected(true);
        this.sortBar.setSelected(EBrowseSort.INPUT);
        this.viewModel.selectSort(EBrowseSort.INPUT, true);
    }

    /**
     * A null sort while the input button is selected returns at once, so the input selection
     * stays. Any other call first clears the input selection and then passes the installed-package
     * check to the view model as a callback rather than as a value.
     */
    private void onSortChanged(EBrowseSort sort, boolean byUser) {
        if (sort == null && this.inputSelected) {
            return;
        }
        if (this.inputSelected) {
            this.inputSelected = false;
            this.inputButton.setSelected(false);
        }
        this.viewModel.selectSortInternal(sort, byUser, () -> isSpotifyInstalled());
    }

    /**
     * Returns false when the fragment has no context, for example after detaching, so the check
     * never dereferences a null context.
     */
    private Boolean isSpotifyInstalled() {
        Context context = getContext();
        return context != null && PackageUtils.isPackageInstalled(context, "com.spotify.music");
    }

    private void onSwitchOptionClicked(BrowseSwitchBar.SwitchOption option) {
        this.viewModel.applySwitchSelection(option);
    }

    private void onBackClicked(View view) {
        this.viewModel.onUpPressed();
    }

    private void onTitleButtonClicked(View view) {
        this.viewModel.showSortSettings();
    }

    private void onAlbumGroupChanged(Integer option) {
        if (option != null) {
            this.viewModel.onSortsChanged(option);
        }
    }

    /**
     * A null value only calls the settings getter, throws the result away, and returns without
     * redrawing. Otherwise the current sort is redrawn only when the view model reports that the
     * grouping really changed.
     */
    private void onGroupingModeChanged(Boolean groupingMode) {
        if (groupingMode == null) {
            ConfigManager.getInstance().getAppSettings().getTrackGroupingMode();
            return;
        }
        if (!this.viewModel.isTrackGroupingChanged(groupingMode)) {
            return;
        }
        showSort(this.viewModel.lastSort);
    }

    private void onOrderClicked(View view) {
        this.viewModel.showOrderMenu();
    }

    private void onSortOptionsChanged(EBrowseSort sort) {
        // The input button shows as selected only when the sort is INPUT and the button is
        // visible. Every other case clears it, which keeps inputSelected in step with the view
        // model's sort.
        if (sort == EBrowseSort.INPUT && this.inputButton.getVisibility() == View.VISIBLE) {
            this.inputSelected = true;
            this.inputButton.setSelected(true);
        } else {
            this.inputSelected = false;
            this.inputButton.setSelected(false);
        }
        this.sortBar.setSelected(sort);
        this.sortBar.scrollToSelected();
        showSort(sort);
        updateSearchButtons();
    }

    private void onReplaceClicked(View view) {
        this.viewModel.replaceWithSelection();
    }

    private void onPlayNextClicked(View view) {
        this.viewModel.insertSelection();
    }

    /**
     * The multi-select bar is shown only when the selection list for lastSort is non-empty. A null
     * map or no entry for lastSort hides it without touching the title. For example, {ALBUM: [a,
     * b]} with lastSort ALBUM shows the bar and puts the count into the title.
     */
    private void onSelectedItemsChanged(HashMap<EBrowseSort, ArrayList<String>> selections) {
        if (selections != null) {
            ArrayList<String> items = selections.get(this.viewModel.lastSort);
            if (items != null) {
                boolean show = !items.isEmpty();
                this.multiSelectLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                if (show) {
                    // The select-all button shows only when isGroupedSort() is true.
                    this.selectAllButton.setVisibility(!this.viewModel.isGroupedSort() ? View.GONE : View.VISIBLE);
                }
                updateTitle(this.viewModel.lastSort);
                return;
            }
        }
        this.multiSelectLayout.setVisibility(View.INVISIBLE);
    }

    private void onPlayLaterClicked(View view) {
        this.viewModel.addLast();
    }

    /**
     * Does nothing without a context. A null mode hides the filter field and its icon but keeps
     * their space, and it does not rebuild the title.
     */
    private void onSearchModeUiChanged(SearchMode mode) {
        Context context = getContext();
        if (context != null) {
            if (mode == null) {
                this.filterLayout.setVisibility(View.INVISIBLE);
                this.searchIcon.setVisibility(View.INVISIBLE);
            } else {
                EBrowseSort sort = this.viewModel.lastSort;
                this.searchIcon.setImageResource(getSearchIconRes(context, sort, mode));
                // Only the hint depends on the mode; for every non-null mode the field and icon
                // become visible.
                switch (mode) {
                    case Search:
                        this.filterEdit.setHint(StringResources.search);
                        break;
                    case Filter:
                        this.filterEdit.setHint(StringResources.filter);
                        break;
                    case Find:
                        this.filterEdit.setHint(StringResources.find);
                        break;
                }
                this.filterLayout.setVisibility(View.VISIBLE);
                this.searchIcon.setVisibility(View.VISIBLE);
                updateTitle(sort);
            }
            updateSearchButtons();
        }
    }

    private void onBackButtonClicked(View view) {
        this.viewModel.handleBack();
    }

    /**
     * Acts only in tablet UI with a bound max button. Null and FALSE both show the expand icon;
     * only TRUE shows the contract icon.
     */
    private void updateFullScreenIcon(Boolean fullScreen) {
        Context context = getContext();
        if (this.tabletUi && this.maxButton != null && context != null) {
            int id = fullScreen == Boolean.TRUE ? AttributeIds.button_icon_contract : AttributeIds.button_icon_expand;
            int res = UiUtils.resolveResourceId(context, id);
            this.maxButton.setImageResource(res);
        }
    }

    private void onUndoBackButtonClicked(View view) {
        this.viewModel.navigateForward();
    }

    /**
     * Only TRUE shows the floating back button and its background; null hides them. Then the whole
     * layout's visibility is worked out again.
     */
    private void updateBackButtonVisibility(Boolean state) {
        if (this.floatingBackButton != null) {
            int visibility = state == TRUE ? View.VISIBLE : View.INVISIBLE;
            this.floatingBackButton.setVisibility(visibility);
            this.floatingBackButtonBackground.setVisibility(visibility);
        }
        updateBackButtonState();
    }

    /**
     * The position check needs screen positions and measured widths, which exist only after
     * layout. It is therefore deferred with runWhenLaidOut and not run at once.
     */
    public final void updateBackButtonLayout() {
        Context context = getContext();
        if (this.backButtonLayout != null && context != null) {
            UiUtils.runWhenLaidOut(this.backButtonLayout, () -> adjustBackButtonPosition(context));
        }
    }

    /**
     * The dialog is shown only for the VELTABEX sort with an order set and second greater than first.
     * For example, (3, 10) shows 3 of 10 with "3/10"; (10, 10) or a null grid dismisses it.
     */
    private void updateProgressDialog(Pair<Integer, Integer> grid) {
        // getOrderFor is read before the grid is looked at: with no order for VELTABEX the payload
        // is null and any open dialog is dismissed.
        EBrowseSort sort = this.viewModel.lastSort;
        Object item = this.viewModel.getOrderFor(sort);
        Pair<Integer, Integer> payload = sort == EBrowseSort.VELTABEX && item != null ? grid : null;
        if (payload != null && payload.second <= payload.first) {
            payload = null;
        }
        if (payload != null) {
            Context context = getContext();
            if (context != null) {
                // The message is empty when the total is not positive. For example, (-1, 0) passes
                // the second-greater-than-first check but shows no text.
                String message = payload.second > 0 ? payload.first + "/" + payload.second : "";
                // The dialog and its views are built only once. Later updates change the same bar
                // and text until it is dismissed.
                if (this.progressDialog == null) {
                    int id = AttributeIds.dialog_theme;
                    int res = UiUtils.resolveResourceId(context, id);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, res);
                    builder.setCancelable(true);
                    LayoutInflater inflater = LayoutInflater.from(context);
                    @SuppressLint("InflateParams")
                    View view = inflater.inflate(LayoutRes.dialog_item_progress, null, false);
                    this.progressBar = view.findViewById(ViewIds.pb_progress);
                    this.progressText = view.findViewById(ViewIds.tv_progress);
                    this.progressBar.setMax(payload.second);
                    this.progressBar.setProgress(payload.first);
                    this.progressText.setText(message);
                    builder.setView(view);

                    this.progressDialog = builder.create();
                    this.progressDialog.setOnDismissListener(this::onClearProgress);
                    this.progressDialog.show();
                } else {
                    if (this.progressBar != null) {
                        this.progressBar.setMax(payload.second);
                        this.progressBar.setProgress(payload.first);
                    }
                    if (this.progressText != null) {
                        this.progressText.setText(message);
                    }
                }
            }
        } else if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }

    private boolean onFilterEditorAction(TextView view, int actionId, KeyEvent event) {
        try {
            // Search, Next and Done actions each apply the field's text to lastSort and report the
            // action handled.
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_NEXT ||
                    actionId == EditorInfo.IME_ACTION_DONE) {
                this.viewModel.applySearch(this.viewModel.lastSort, this.filterEdit.getText().toString());
                return true;
            }
            // Covers hardware Enter. Only the key-down half triggers a search, so one press does
            // not apply it twice.
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                this.viewModel.applySearch(this.viewModel.lastSort, this.filterEdit.getText().toString());
                return true;
            }
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
        return false;
    }

    private void onSearchNextClicked(View view) {
        this.viewModel.findNext();
    }

    private void onSearchPrevClicked(View view) {
        this.viewModel.findPrevious();
    }

    /**
     * Works like updateBackButtonVisibility for the undo button: only TRUE shows it, then the
     * layout visibility is worked out again.
     */
    private void updateUndoBackButtonVisibility(Boolean state) {
        if (this.undoBackButton != null) {
            int visibility = state == TRUE ? View.VISIBLE : View.INVISIBLE;
            this.undoBackButton.setVisibility(visibility);
            this.undoBackButtonBackground.setVisibility(visibility);
        }
        updateBackButtonState();
    }

    public final void updateBackButtonState() {
        if (this.backButtonLayout != null) {
            boolean setting = ConfigManager.getInstance().getAppSettings().getShowBackButtonLayout();
            boolean multiSelect = this.viewModel.toggleLive.getValue() == TRUE;
            boolean pendingMove = this.viewModel.progressLive.getValue() == TRUE;
            // The layout is shown only when the setting is on and either the multi-select or the
            // pending-move flag is TRUE. For example, setting on with toggleLive null and
            // progressLive TRUE shows it; setting off always hides it.
            boolean visible = setting && (multiSelect || pendingMove);
            this.backButtonLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Builds the title row for a sort. The switch statement sets a base title, and then either the
     * switch-bar branch or the plain-title branch decides which views show. Without a context it
     * does nothing. A null sort leaves the title empty.
     */
    public final void updateTitle(EBrowseSort sort) {
        Context context = getContext();
        if (context != null) {
            // The four candidate views are passed together with the subset chosen below, so every
            // view not in showViews is handled by the same call at the end.
            List<View> hideViews = Arrays.asList(this.backButton, this.orderButton, this.titleView, this.titleButtonView);
            ArrayList<View> showViews = new ArrayList<>();
            String title = "";
            if (sort != null) {
                switch (sort) {
                    case INPUT:
                        title = getString(StringResources.input);
                        MediaItem media = ConfigManager.getInstance().getAppSettings().rendererCurrentMedia.getValue();
                        // The media title is added only when the renderer's current media is a
                        // RemoteItem.
                        if (media instanceof RemoteItem) {
                            // For example, an input label followed by ": " and the item's key.
                            title = title + ": " + media.key;
                        }
                        break;
                    // The song title is built as label, summed duration, filter suffix, then
                    // selected count, for example label + ": 420 (filtered), " + selected label +
                    // ": 2".
                    case SONG:
                        title = getString(StringResources.song) + ": ";
                        title = appendSongCount(title, sort);
                        title = appendFilterSuffix(context, title, sort);
                        title = appendSelectedCount(title, sort);
                        break;
                    case ALBUM:
                        title = getString(StringResources.album) + ": ";
                        title = appendAlbumCount(title, sort);
                        title = appendFilterSuffix(context, title, sort);
                        title = appendSelectedCount(title, sort);
                        break;
                    // YEAR and LAST_MOD show a key range rather than a count; see
                    // appendTrackRange.
                    case YEAR:
                        title = getString(StringResources.year) + ": ";
                        title = appendTrackRange(title, sort);
                        title = appendFilterSuffix(context, title, sort);
                        title = appendSelectedCount(title, sort);
                        break;
                    case GENRE:
                        title = getString(StringResources.genre) + ": ";
                        title = appendItemCount(title, sort);
                        title = appendFilterSuffix(context, title, sort);
                        title = appendSelectedCount(title, sort);
                        break;
                    case ARTIST:
                        title = getString(StringResources.song_artist) + ": ";
                        title = appendItemCount(title, sort);
                        title = appendFilterSuffix(context, title, sort);
                        title = appendSelectedCount(title, sort);
                        break;
                    case ALBUM_ARTIST:
                        title = getString(StringResources.album_artist) + ": ";
                        title = appendItemCount(title, sort);
                        title = appendFilterSuffix(context, title, sort);
                        title = appendSelectedCount(title, sort);
                        break;
                    case COMPOSER:
                        title = getString(StringResources.composer) + ": ";
                        title = appendItemCount(title, sort);
                        title = appendFilterSuffix(context, title, sort);
                        title = appendSelectedCount(title, sort);
                        break;
                    case LAST_MOD:
                        title = getString(StringResources.last_modified) + ": ";
                        title = appendTrackRange(title, sort);
                        title = appendFilterSuffix(context, title, sort);
                        title = appendSelectedCount(title, sort);
                        break;
                    case RADIO:
                        title = getString(StringResources.internet_radio) + ": ";
                        ItemBatch radio = this.viewModel.listLive.getValue();
                        // Only the batch's sort is matched before its size is appended; if
                        // listLive holds another sort's batch, the title is left as the bare
                        // label.
                        if (radio != null && radio.sort == sort) {
                            title += radio.size();
                        }
                        break;
                    // UPNP and the next two sorts use a plain name with no counts, filter suffix
                    // or selection count.
                    case UPNP:
                        title = this.viewModel.getServerName();
                        break;
                    case TIDAL:
                        title = getString(StringResources.tidal);
                        break;
                    case VELTABEX:
                        title = getString(StringResources.veltabex);
                        break;
                }
            }
            // Switch-bar sorts show the clickable titleButtonView, and the other sorts show the
            // plain titleView.
            if (this.viewModel.hasSwitchBar(sort)) {
                MediaItem saved = this.viewModel.getStoredItem(sort);
                String search = UiUtils.getItemTitle(context, saved);
                if (this.viewModel.isSelectable(sort)) {
                    search = context.getString(StringResources.search) + ": " + search;
                }
                // A non-null result replaces the title from the switch statement, so switch-bar
                // sorts are titled from their stored item and not from the sort label.
                String text = appendTotalDuration(context, search, sort);
                if (text != null) {
                    title = text;
                }
                title = appendFilterSuffix(context, title, sort);
                this.titleButtonView.setText(title);
                if (!TextUtils.isEmpty(title)) {
                    showViews.add(this.titleButtonView);
                }
                // The back button appears only below the root level of a switch-bar sort.
                if (!this.viewModel.isAtRoot(sort)) {
                    showViews.add(this.backButton);
                }

                int index = this.viewModel.getSortIndex(sort);
                // lastSearchCount holds the switch index last shown. Changing sort index clears
                // the filter once. setText("") fires the TextWatcher, which calls onSearchTextChanged with an
                // empty string.
                if (this.lastSearchCount != index) {
                    this.filterEdit.setText("");
                    this.viewModel.resetSortState(sort);
                    this.lastSearchCount = index;
                }
            } else {
                showViews.add(this.titleView);
                // An offline library is prefixed with the offline label in brackets and drawn in
                // the theme's disabled text color; otherwise the normal browse title color is
                // restored.
                if (this.viewModel.isOfflineLibrary(sort)) {
                    String offline = "(" + context.getString(StringResources.offline) + ") ";
                    title = offline + title;
                    int disabled = UiUtils.resolveColorAttr(context, AttributeIds.settingCellTextFontDisableColor);
                    this.titleView.setTextColor(disabled);
                } else {
                    int fontColor = UiUtils.resolveColorAttr(context, AttributeIds.browseTitleFontColor);
                    this.titleView.setTextColor(fontColor);
                }
                this.titleView.setText(title);
                this.lastSearchCount = -1;
            }
            // The order button shows whenever the sort has an order. The icon changes only for the
            // two matching request and field type pairs; other combinations keep the icon already
            // set.
            Object order = this.viewModel.getOrderFor(sort);
            if (order != null) {
                showViews.add(this.orderButton);
                Object stored = this.viewModel.getStoredItem(sort);
                if (stored instanceof ContentRequest && order instanceof ContentRequest.SortField) {
                    ContentRequest request = (ContentRequest) stored;
                    int icon = UiUtils.contentTabIcon(context, (ContentRequest.SortField) order, request.type);
                    this.orderButton.setImageResource(icon);
                } else if (stored instanceof VeltabexRequest && order instanceof VeltabexRequest.SortField) {
                    VeltabexRequest request = (VeltabexRequest) stored;
                    // An ARTIST content request takes the album icon; every other request uses its
                    // targetType.
                    VeltabexRequest.ContentType type = (request.contentType == VeltabexRequest.ContentType.ARTIST) ? VeltabexRequest.ContentType.ALBUM : request.targetType;
                    int icon = UiUtils.albumTabIcon(context, (VeltabexRequest.SortField) order, type);
                    this.orderButton.setImageResource(icon);
                }
            }
            UiUtils.showOnlyGone(hideViews, showViews);
        }
    }

    /**
     * Changes what the browse area shows. resolveLoading may swap the requested sort for another
     * one, and that result is what gets shown.
     */
    public final void showSort(EBrowseSort sort) {
        EBrowseSort frag = this.viewModel.resolveLoading(sort);
        List<BrowseSwitchBar.SwitchOption> options = this.viewModel.getSwitchOptions(frag);
        // Rebuilds only when the resolved sort differs from lastSort, no content fragment is
        // attached, or the switch options changed. Calling it again for the same state does
        // nothing.
        if (frag != this.viewModel.lastSort || isSortEmpty() || !this.switchBar.sameAvailable(options)) {
            // The switch bar shows only with at least two options. For example, a single option
            // hides it but keeps its space.
            this.switchBar.setVisibility(options != null && options.size() > 1 ? View.VISIBLE : View.INVISIBLE);
            this.switchBar.updateAvailable(options, this.viewModel.getSwitchPosition(frag));
            updateTitle(frag);
            // Dropping focus and resetting the text color clears any error styling or editing
            // state left by the previous sort.
            this.filterEdit.clearFocus();
            Context context = getContext();
            if (context != null) {
                int cursor = ContextCompat.getColor(context, ColorIds.edit_text_cursor_color);
                this.filterEdit.setTextColor(cursor);
            } else {
                this.filterEdit.setTextColor(-7829368);
            }
            // lastSort must change before setText. The edit field's TextWatcher calls onSearchTextChanged
            // with lastSort, so this order files the restored text under the new sort. It must
            // also change before showSortFragment, which reads lastSort.
            if (this.viewModel.lastSort != frag) {
                this.viewModel.lastSort = frag;
                this.filterEdit.setText(this.viewModel.getSearchText(frag));
            }
            // true forces a replace even when a fragment with the same tag exists. Two sorts that
            // map to the same fragment type therefore each get an instance built for their own
            // sort.
            showSortFragment(true);
            updateProgressBar(this.viewModel.lastSort);
        }
    }

    public final void showSortFragment(boolean always) {
        EBrowseSort sort = this.viewModel.lastSort;
        BrowseSwitchBar.SwitchOption option = this.switchBar.getSelected();
        String tag;

        // Special sorts are checked before the switch option. A null or unknown option for an
        // ordinary sort falls through to the empty DummyFragment.
        if (sort == null || sort == EBrowseSort.UNSORTED) {
            this.currentFragment = new DummyFragment();
            tag = DummyFragment.TAG;
        } else if (sort == EBrowseSort.LOADING) {
            this.currentFragment = new LoadingFragment();
            tag = LoadingFragment.TAG;
        } else if (sort == EBrowseSort.SPOTIFY) {
            this.currentFragment = new SpotifyFragment();
            tag = SpotifyFragment.TAG;
        } else if (option == BrowseSwitchBar.SwitchOption.SONG) {
            this.currentFragment = SongListFragment.newInstance(sort);
            tag = SongListFragment.TAG;
        } else if (option == BrowseSwitchBar.SwitchOption.ALBUM) {
            this.currentFragment = AlbumBrowseFragment.newInstance(sort);
            tag = AlbumBrowseFragment.TAG;
        } else if (option == BrowseSwitchBar.SwitchOption.HEADER) {
            this.currentFragment = BrowseListFragment.newInstance(sort);
            tag = BrowseListFragment.TAG;
        } else {
            this.currentFragment = new DummyFragment();
            tag = DummyFragment.TAG;
        }
        Fragment existing = getChildFragmentManager().findFragmentByTag(tag);
        // With always false, an attached fragment with the same tag is kept, and the new instance
        // is only kept in currentFragment.
        if (existing == null || always) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(ViewIds.fl_browse, this.currentFragment, tag);
            transaction.commit();
            // recordSwitch is skipped for the dummy page, because no sort or option applies to it.
            if (!DummyFragment.TAG.equals(tag)) {
                this.viewModel.recordSwitch(sort, option);
            }
        }
    }

    /**
     * Prev and next are shown only when lastSort is a searchable list, the mode is Find, editing
     * is not TRUE, and the search text is non-empty. Otherwise they are GONE and take no space.
     */
    public final void updateSearchButtons() {
        SearchMode mode = this.viewModel.searchModeLive.getValue();
        Boolean editing = this.viewModel.enabledLive.getValue();
        String search = this.viewModel.getSearchText(this.viewModel.lastSort);
        boolean active = this.viewModel.isSortSearchableList(this.viewModel.lastSort) &&
                mode == SearchMode.Find && editing != TRUE && !TextUtils.isEmpty(search);
        this.searchPrevButton.setVisibility(active ? View.VISIBLE : View.GONE);
        this.searchNextButton.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    /**
     * The bottom shadow shows only while the music panel is at the bottom, and it is hidden
     * without giving up its space.
     */
    public final void setMusicPanelVisible(boolean visible) {
        this.bottomShadow.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Pulls the latest progress from settings, for callers that have no progress value at hand.
     */
    public final void updateProgressBar(EBrowseSort sort) {
        AppSettings.ServerDBProgress progress = ConfigManager.getInstance().getAppSettings().currentServerDBProgressLive.getValue();
        updateSyncProgressBar(sort, progress);
    }

    public final void updateSyncProgressBar(EBrowseSort sort, AppSettings.ServerDBProgress progress) {
        // Shown only when progress exists, the sort is a searchable list, and background
        // processing is on. For example, progress with backgroundProcessing false hides it.
        boolean visible = progress != null && this.viewModel.isSortSearchableList(sort) && progress.backgroundProcessing;
        this.progressGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Applies an outside sort request as a non-user change, then posts null so the request is
     * handled once.
     */
    private void onSortSelected(EBrowseSort sort) {
        if (sort != null) {
            this.viewModel.selectSort(sort, false);
            AppStateViewModel.getInstance().browseSort.postValue(null);
        }
    }

    /**
     * Resets the sort only if it is the current one; posting null uses up the request.
     */
    private void onSortReloaded(EBrowseSort sort) {
        if (sort != null) {
            this.viewModel.resetSortIfCurrent(sort);
            AppStateViewModel.getInstance().defaultSort.postValue(null);
        }
    }

    /**
     * Brings the switch bar in line with the view model's stored option before choosing the child,
     * since showSortFragment reads the bar's selection.
     */
    private void onSwitchStateChanged(Boolean value) {
        if (value != null) {
            BrowseSwitchBar.SwitchOption option = this.viewModel.getSwitchPosition(this.viewModel.lastSort);
            if (this.switchBar.getSelected() != option) {
                this.switchBar.setSelected(option);
            }
            // false keeps an existing child of the same type and only attaches one when none is
            // present. Clearing loadingLive afterwards makes each signal work once.
            showSortFragment(false);
            this.viewModel.loadingLive.postValue(null);
        }
    }

    private void onRadioChanged(ItemBatch batch) {
        if (batch != null) {
            EBrowseSort sort = batch.sort;
            // Batches for a sort other than lastSort are ignored. Streaming sorts are also
            // re-shown, so changed switch options or a missing child are picked up.
            if (sort != null && this.viewModel.lastSort == sort) {
                updateTitle(sort);
                if (this.viewModel.isStreamingSort(this.viewModel.lastSort)) {
                    showSort(this.viewModel.lastSort);
                }
            }
        }
    }

    private void showReplaceDialog(Boolean visible) {
        if (visible == TRUE) {
            Context context = getContext();
            // Returns if a dialog is already showing or the fragment is detached, so repeated TRUE
            // values open at most one dialog.
            if (this.replaceDialog != null || context == null) {
                return;
            }
            int id = AttributeIds.dialog_theme;
            int res = UiUtils.resolveResourceId(context, id);
            AlertDialog.Builder builder = new AlertDialog.Builder(context, res);
            builder.setTitle(StringResources.replace);
            builder.setMessage(StringResources.replace_current_playlist_q);
            builder.setCancelable(true);
            // OK replaces the queue with the selection. AlertDialog then dismisses itself, and
            // onReplaceDismissed runs.
            builder.setPositiveButton(StringResources.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    viewModel.replaceWithSelection();
                }
            });
            // A null listener still closes the dialog, so cancel leads to the same dismiss path as
            // OK.
            builder.setNegativeButton(StringResources.cancel, null);

            this.replaceDialog = builder.create();
            this.replaceDialog.setOnDismissListener(this::onReplaceDismissed);
            this.replaceDialog.show();
        } else {
            // Any non-TRUE value, null included, closes an open dialog.
            if (this.replaceDialog != null)
                this.replaceDialog.dismiss();
        }
    }

    private void onSelectAllClicked(View view) {
        this.viewModel.selectAll();
    }

    private void onCancelSelectClicked(View view) {
        this.viewModel.clearCurrentSelections();
    }

    private void onPlayNowClicked(View view) {
        this.viewModel.addAndPlay();
    }

    // Shifts the back button down when it would overlap the multi-select bar
    private void adjustBackButtonPosition(Context context) {
        Point current = UiUtils.getScreenLocation(this.backButtonLayout);
        int limit = UiUtils.getScreenLocation(this.multiSelectLayout).x;
        // A GONE select-all button frees its space. The limit is moved by width minus right
        // margin, so the check uses the narrower bar.
        if (this.selectAllButton.getVisibility() == View.GONE) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) this.selectAllButton.getLayoutParams();
            limit -= params.width - params.rightMargin;
        }
        // For example, with the bar at x 600, select-all GONE with width 96 and margin 16, the
        // limit is 520. A back layout at x 400 with width 150 reaches 550, so it shifts down by
        // the dimension value; otherwise the translation goes back to 0.
        boolean shouldShift = current.x + this.backButtonLayout.getMeasuredWidth() >= limit;
        int shift = (int) context.getResources().getDimension(Dimens.browse_black_button_layout_shift_y);
        this.backButtonLayout.setTranslationY(shouldShift ? shift : 0.0f);
    }

    private void onFilterTextChanged(String text) {
        if (text != null) {
            // setText fires the text watcher, which stores the text under lastSort and refreshes
            // the search buttons. Posting null then uses up the request.
            this.filterEdit.setText(text);
            this.viewModel.titleLive.postValue(null);
        }
    }

    private void onFilterColorChanged(Boolean value) {
        // TRUE shows the text in red; anything else uses a fixed color value. The search buttons
        // are refreshed because enabledLive is one of their conditions.
        this.filterEdit.setTextColor(value == TRUE ? Color.RED : -7829368);
        updateSearchButtons();
    }

    /**
     * The map entry wins for any mode. UPNP with any mode other than Search takes the folder icon,
     * and everything else takes the search icon. For example, UPNP with Filter gives the folder
     * icon, and UPNP with Search gives the search icon.
     */
    public final int getSearchIconRes(Context context, EBrowseSort sort, SearchMode mode) {
        Integer id = this.sortIconMap.get(sort);
        if (id != null) {
            return UiUtils.resolveResourceId(context, id);
        }
        if (sort == EBrowseSort.UPNP && mode != SearchMode.Search) {
            int res = AttributeIds.tab_icon_folder;
            return UiUtils.resolveResourceId(context, res);
        }
        return UiUtils.resolveResourceId(context, AttributeIds.tab_icon_search);
    }

    /**
     * Counts as empty when the switch bar offers no options or when none of the four content
     * fragment tags is attached; a DummyFragment alone counts as empty.
     */
    public final boolean isSortEmpty() {
        if (this.switchBar.getAvailableCount() <= 0) {
            return true;
        }
        return this.getChildFragmentManager().findFragmentByTag(LoadingFragment.TAG) == null &&
                this.getChildFragmentManager().findFragmentByTag(SongListFragment.TAG) == null &&
                this.getChildFragmentManager().findFragmentByTag(AlbumBrowseFragment.TAG) == null &&
                this.getChildFragmentManager().findFragmentByTag(BrowseListFragment.TAG) == null;
    }

    /**
     * Stops observing before the child is told, so this fragment stops reacting before the child
     * does.
     */
    @Override
    public void onOn() {
        stopObserving();
        if (this.currentFragment instanceof ToggleListener) {
            ((ToggleListener) this.currentFragment).onOn();
        }
    }

    /**
     * Observers are registered again and the back-button position is checked again. The child is
     * notified even if that setup threw.
     */
    @Override
    public void onOff() {
        try {
            startObserving();
            updateBackButtonLayout();
        } catch (IllegalStateException e) {
            Logger.warn(TAG, e.toString());
        }
        if (this.currentFragment instanceof ToggleListener) {
            ((ToggleListener) this.currentFragment).onOff();
        }
    }

    /**
     * Appends the filtered label in brackets only when the sort has search text, the mode is
     * Filter, and the current batch is not from cache. For example, "Album: 12" becomes "Album: 12
     * (filtered)".
     */
    public final String appendFilterSuffix(@NonNull Context context, String title, EBrowseSort sort) {
        ItemBatch batch = this.viewModel.listLive.getValue();
        boolean cached = batch != null && batch.fromCache;
        if (!TextUtils.isEmpty(this.viewModel.getSearchText(sort)) && this.viewModel.searchModeLive.getValue() == SearchMode.Filter && (!cached)) {
            String filtered = context.getString(StringResources.filtered);
            return title + " (" + filtered + ")";
        }
        return title;
    }

    /**
     * Appends the size of the pending list, read while holding that list's monitor, only when the
     * current batch belongs to this sort and is reversed.
     */
    public final String appendItemCount(String title, EBrowseSort sort) {
        ItemBatch batch = this.viewModel.listLive.getValue();
        if (batch != null && batch.sort == sort && batch.reversed) {
            synchronized (batch.pending) {
                title += batch.pending.size();
            }
        }
        return title;
    }

    // Appends the range from the last to the first non-empty key
    public final String appendTrackRange(String title, EBrowseSort sort) {
        // For example, keys ["", "1990", "", "2001", ""] give last 3 and min 1, so "2001-1990" is
        // appended. A single non-empty key is appended alone, and all-empty keys append nothing.
        ItemBatch batch = this.viewModel.listLive.getValue();
        if (batch != null && batch.sort == sort && batch.reversed && batch.keys != null) {
            int last = -1;
            int min = -1;
            for (int index = 0; index < batch.keys.size(); index++) {
                if (!TextUtils.isEmpty(batch.keys.get(index))) {
                    last = index;
                }
            }
            for (int index = batch.keys.size() - 1; index >= 0; index--) {
                if (!TextUtils.isEmpty(batch.keys.get(index))) {
                    min = index;
                }
            }
            if (last >= 0 && min >= 0) {
                if (last != min) {
                    title += batch.keys.get(last) + "-" + batch.keys.get(min);
                } else {
                    title += batch.keys.get(min);
                }
            }
        }
        return title;
    }

    /**
     * Adds ", " + the selected label + ": " + the count when the sort's selection list is
     * non-empty. Without a context or a map the title comes back unchanged.
     */
    public final String appendSelectedCount(String title, EBrowseSort sort) {
        HashMap<EBrowseSort, ArrayList<String>> selections = this.viewModel.selectionLive.getValue();
        Context context = getContext();
        if (selections != null && context != null) {
            ArrayList<String> items = selections.get(sort);
            if (items != null && !items.isEmpty()) {
                String selected = context.getString(StringResources.selected);
                title += ", " + selected + ": " + items.size();
            }
        }
        return title;
    }

    public final String appendSongCount(String title, EBrowseSort sort) {
        ItemBatch batch = this.viewModel.listLive.getValue();
        if (batch != null) {
            ArrayList<MediaItem> items;
            // Copies the items while holding the list's monitor, then sums outside it, so the lock
            // is held only for the copy.
            synchronized (batch.items) {
                items = new ArrayList<>(batch.items);
            }
            // Only PlaylistItem entries add to the sum. For example, durations 180 and 240 with
            // one other item append 420. When the batch's sort differs or it is not reversed,
            // nothing is appended.
            if (batch.sort == sort && batch.reversed) {
                int duration = 0;
                for (MediaItem item : items) {
                    if (item instanceof PlaylistItem) {
                        duration += ((PlaylistItem) item).duration;
                    }
                }
                title += duration;
            }
        }
        return title;
    }

    /**
     * Despite its name, this appends an item count such as " (25 " + items label + ")". It returns
     * the title unchanged when there is no batch or the sort is not selectable.
     */
    public final String appendTotalDuration(@NonNull Context context, String title, EBrowseSort sort) {
        ItemBatch batch = this.viewModel.listLive.getValue();
        if (batch == null) {
            return title;
        }
        if (!this.viewModel.isSelectable(sort)) {
            return title;
        }
        // Appends " (N items)" only when isSelectable is true and the batch is a reversed one for
        // this sort.
        if (batch != null && batch.sort == sort && batch.reversed) {
            title += " (" + batch.size() + " " + context.getString(StringResources.items) + ")";
            return title;
        }
        return title;
    }

    /**
     * Appends the item list's size, read while holding its monitor, under the same sort and
     * reversed conditions as the other counts.
     */
    public final String appendAlbumCount(String title, EBrowseSort sort) {
        ItemBatch batch = this.viewModel.listLive.getValue();
        if (batch != null && batch.sort == sort && batch.reversed) {
            synchronized (batch.items) {
                title += batch.items.size();
            }
        }
        return title;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        // The layout is fixed when the view is created. Changing the tablet setting later has no
        // effect on this view.
        this.tabletUi = settings.showTabletUI();
        int layout = this.tabletUi ? LayoutRes.fragment_browse_tablet : LayoutRes.fragment_browse;
        View view = inflater.inflate(layout, container, false);
        // Views are bound first because setupListeners and the observers started by bindViewModel
        // read the view fields.
        bindViews(view);
        bindViewModel();
        setupListeners(savedInstanceState);
        return view;
    }

    /**
     * Resets the observing flag while removing observers, so a view created later can register
     * them again on its own owner.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopObserving();
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void setupListeners(@Nullable Bundle savedInstanceState) {
        this.touchView.setOnTouchListener(this::onTouchView);
        this.maxButton.setOnClickListener(this::onMaxClicked);
        this.settingButton.setOnClickListener(this::onSettingClicked);
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        boolean musicPanelAtBottom = settings.getMusicPanelAtBottom();
        // Applies the current music-panel setting at once, before any observer delivers it.
        setMusicPanelVisible(musicPanelAtBottom);

        this.sortBar.setOnSortChangedListener(this::onSortChanged);
        this.switchBar.setOnOptionClickedListener(this::onSwitchOptionClicked);
        this.inputButton.setOnClickListener(this::onInputSortClicked);
        this.backButton.setOnClickListener(this::onBackClicked);
        this.titleButtonView.setOnClickListener(this::onTitleButtonClicked);
        this.orderButton.setOnClickListener(this::onOrderClicked);
        this.playNowButton.setOnClickListener(this::onPlayNowClicked);
        this.playNextButton.setOnClickListener(this::onPlayNextClicked);
        this.playLaterButton.setOnClickListener(this::onPlayLaterClicked);
        this.replaceButton.setOnClickListener(this::onReplaceClicked);
        this.selectAllButton.setOnClickListener(this::onSelectAllClicked);
        this.cancelSelectButton.setOnClickListener(this::onCancelSelectClicked);
        this.filterEdit.setOnEditorActionListener(this::onFilterEditorAction);

        // Only afterTextChanged is used, so typing, clearing and programmatic setText all end in
        // the same store-and-refresh step.
        this.filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Each edit runs onSearchTextChanged for the current sort. This also fires on programmatic
            // setText.
            @Override
            public void afterTextChanged(Editable s) {
                BrowseFragment.this.viewModel.onSearchTextChanged(BrowseFragment.this.viewModel.lastSort, BrowseFragment.this.filterEdit.getText().toString());
                BrowseFragment.this.updateSearchButtons();
            }
        });
        this.searchNextButton.setOnClickListener(this::onSearchNextClicked);
        this.searchPrevButton.setOnClickListener(this::onSearchPrevClicked);
        if (this.floatingBackButton != null) {
            this.floatingBackButton.setOnClickListener(this::onBackButtonClicked);
        }
        if (this.undoBackButton != null) {
            this.undoBackButton.setOnClickListener(this::onUndoBackButtonClicked);
        }
        if (this.backButtonLayout != null) {
            // The empty listener makes the layout clickable, so taps on its empty area are
            // consumed there and do not reach views beneath it.
            this.backButtonLayout.setOnClickListener(BrowseFragment::onEmptyClick);
        }
    }

    public static void onEmptyClick(View view) {
    }

    /**
     * The tablet and phone layouts may differ; a missing id gives null instead of failing here.
     */
    public final void bindViews(View view) {
        this.touchView = view.findViewById(ViewIds.v_touch);
        this.maxButton = view.findViewById(ViewIds.iv_max);
        this.settingButton = view.findViewById(ViewIds.iv_setting);
        this.controlBackground = view.findViewById(ViewIds.v_control_background);
        this.controlBackgroundWithShadow = view.findViewById(ViewIds.v_control_background_with_shadow);
        this.bottomShadow = view.findViewById(ViewIds.v_bottom_view_shadow);
        this.inputButton = view.findViewById(ViewIds.iv_input);
        this.sortBar = view.findViewById(ViewIds.bsb_sort);
        this.switchBar = view.findViewById(ViewIds.bsb_switch);
        this.filterLayout = view.findViewById(ViewIds.til_filter);
        this.filterEdit = view.findViewById(ViewIds.et_filter);
        this.searchIcon = view.findViewById(ViewIds.iv_search_filter);
        this.searchPrevButton = view.findViewById(ViewIds.iv_search_prev);
        this.searchNextButton = view.findViewById(ViewIds.iv_search_next);
        this.backButton = view.findViewById(ViewIds.iv_back);
        this.orderButton = view.findViewById(ViewIds.iv_order);
        this.titleView = view.findViewById(ViewIds.tv_title);
        this.titleButtonView = view.findViewById(ViewIds.tv_title_button);
        this.progressGroup = view.findViewById(ViewIds.group_pb);
        this.multiSelectLayout = view.findViewById(ViewIds.l_multi_select);
        this.playNowButton = view.findViewById(ViewIds.iv_multi_sel_play_now);
        this.playNextButton = view.findViewById(ViewIds.iv_multi_sel_play_next);
        this.playLaterButton = view.findViewById(ViewIds.iv_multi_sel_play_later);
        this.replaceButton = view.findViewById(ViewIds.iv_multi_sel_replace);
        this.selectAllButton = view.findViewById(ViewIds.iv_multi_sel_select_all);
        this.cancelSelectButton = view.findViewById(ViewIds.iv_multi_sel_cancel);
        this.backButtonLayout = view.findViewById(ViewIds.l_back_button);
        this.floatingBackButton = view.findViewById(ViewIds.iv_back_button);
        this.floatingBackButtonBackground = view.findViewById(ViewIds.v_back_button_background);
        this.undoBackButton = view.findViewById(ViewIds.iv_undo_back_button);
        this.undoBackButtonBackground = view.findViewById(ViewIds.v_undo_back_button_background);
    }

    @Override
    public void onResume() {
        super.onResume();
        // In tablet UI observation is restarted on resume only after markPendingObserve has been
        // called. The back-button position is checked again on every resume.
        if (this.tabletUi && this.pendingObserve) {
            startObserving();
        }
        updateBackButtonLayout();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the tablet UI stops observing on pause; on phones observers stay registered until
        // onOn or onDestroyView.
        if (this.tabletUi) {
            stopObserving();
        }
    }
}
