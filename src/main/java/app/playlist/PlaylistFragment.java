/*
 * Shows the current renderer's playlist in a RecyclerView and keeps its buttons, now-playing
 * counter and clear dialog in step with a shared PlaylistViewModel and app-wide settings LiveData.
 * onCreateView binds the views, fetches the activity-scoped view model, then wires the click
 * handlers. The adapter is built lazily on an items delivery in albumSongListObserver. Every
 * observer is a final field, so registerObservers and unregisterObservers attach and detach the
 * very same instances, and the observing flag prevents double attachment. Click handlers only
 * forward to the view model, and the resulting LiveData changes flow back through the observers to
 * update the UI.
 */
package app.playlist;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.log.Logger;
import app.log.UiUtils;

import app.drag.DraggableAdapter;
import app.drag.ItemMoveCallback;

import app.history.AppSettings;

import app.library.model.MediaItem;
import app.library.model.MediaSnapshot;

import app.playlist.ui.PlaylistAlbumViewHolder;
import app.playlist.ui.PlaylistSongHolder;

import app.data.ToggleListener;

import app.resources.AttributeIds;
import app.resources.Dimens;
import app.resources.LayoutRes;
import app.resources.StringResources;
import app.resources.ViewIds;

import app.playlist2.PlaylistViewModel;

import app.settings.AppStateViewModel;
import app.settings.ConfigManager;

import app.ui2.ScrollControlledRecyclerView;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;
import com.drataro.upnpcontroller.widget.MultiTypeAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Implements ToggleListener: onOn detaches every observer and cancels a pending reload, and onOff
 * reattaches them and retries loading.
 */
public class PlaylistFragment extends Fragment implements ToggleListener {

    public static final String TAG = PlaylistFragment.class.getName();
    /**
     * Bundle key under which onSaveInstanceState stores the layout manager's scroll state and
     * restoreState reads it back.
     */
    public final String listStateKey = "LIST_TABLE_SAVE_KEY";
    public PlaylistViewModel viewModel;

    public RecyclerView playlistView;
    public View editGroup, clearGroup, saveGroup, loadGroup, nowPlayingGroup, topControlGroup, bottomControlGroup;
    public @Nullable ItemTouchHelper touchHelper;
    public MultiTypeAdapter<MediaItem, ?> adapter;
    public ImageView editButton, clearButton, saveButton, loadButton;
    public TextView nowPlayingText;
    public Dialog clearDialog;
    /**
     * Last playlist version seen by playlistUpdatedObserver; a reload happens only when a
     * delivered version differs from it.
     */
    public int playlistVersion;
    /**
     * isTablet is assigned in setupListeners and gates the pause/resume handling. needsReload is
     * set only through markNeedsReload and must be true for onResume to reattach the observers.
     */
    public boolean isTablet, needsReload;
    /**
     * True while the observers are attached; it makes registering and unregistering idempotent, so
     * repeated toggles never add or remove an observer twice.
     */
    public boolean observing;

    /*
     * View binding
     */
    public void bindViews(View rootView) {
        // Must run before initViewModel and setupListeners, because both read these fields to set
        // visibilities and click listeners.
        playlistView = rootView.findViewById(ViewIds.rv_list);

        editButton = rootView.findViewById(ViewIds.iv_edit);
        editGroup = rootView.findViewById(ViewIds.group_edit);

        clearButton = rootView.findViewById(ViewIds.iv_clear);
        clearGroup = rootView.findViewById(ViewIds.group_clear);

        saveButton = rootView.findViewById(ViewIds.iv_save);
        saveGroup = rootView.findViewById(ViewIds.group_save);

        loadButton = rootView.findViewById(ViewIds.iv_load);
        loadGroup = rootView.findViewById(ViewIds.group_load);

        nowPlayingText = rootView.findViewById(ViewIds.tv_now_playing);
        nowPlayingGroup = rootView.findViewById(ViewIds.group_now_playing);

        topControlGroup = rootView.findViewById(ViewIds.group_top_control);
        bottomControlGroup = rootView.findViewById(ViewIds.group_bottom_control);
    }

    @NonNull
    public LinkedHashMap<Class<?>, MovableItemAdapter.ViewHolderFactory<?>> createViewBinders(
            @NonNull Context context,
            @NonNull PlaylistViewModel viewModel,
            @NonNull ItemTouchHelper touchHelper) {
        // LinkedHashMap keeps insertion order, so the MediaSnapshot entry stays ahead of the song
        // entry, and it accepts the null key used for the song factory. Both factories receive the
        // same view model and touch helper.
        LinkedHashMap<Class<?>, MovableItemAdapter.ViewHolderFactory<?>> binders = new LinkedHashMap<>();
        binders.put(MediaSnapshot.class, new PlaylistAlbumViewHolder.PlaylistAlbumFactory(context, viewModel, touchHelper));
        binders.put(null, new PlaylistSongHolder.Factory(context, viewModel, touchHelper));
        return binders;
    }
    /*
     * Restore internal state
     */
    public final void restoreState(@NonNull Bundle savedState) {
        // Only stores the layout state in the view model; it is applied later, when
        // albumSongListObserver creates the LinearLayoutManager.
        viewModel.savedState = savedState.getParcelable(listStateKey);
    }

    /*
     * Toggle listener
     */
    @Override
    public void onOn() {
        unregisterObservers();
        viewModel.cancelReload();
    }

    public void markNeedsReload() {
        // Nothing in this class resets the flag, so once set, every tablet onResume reattaches the
        // observers.
        needsReload = true;
    }

    @Override
    public void onOff() {
        // getViewLifecycleOwner throws IllegalStateException when the fragment has no view, for
        // example before onCreateView or after onDestroyView. The exception is logged and the
        // retry below still runs.
        try { registerObservers();
        } catch(IllegalStateException e) {
            Logger.warn(TAG, e.toString());
        }
        viewModel.retryLoadIfMissing();
    }

    public void unregisterObservers() {
        if(observing) {
            // Removal mirrors registerObservers entry for entry; redrawObserver is removed from
            // each of the four LiveData it was added to.
            AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
            appSettings.currentRendererUUID.removeObserver(rendererUuidObserver);
            appSettings.playlistUpdated.removeObserver(playlistUpdatedObserver);
            appSettings.rendererCurrentMedia.removeObserver(rendererMediaObserver);
            appSettings.rendererSongId.removeObserver(rendererSongIdObserver);
            appSettings.groupByAlbumInPlaylistLive.removeObserver(groupByAlbumObserver);
            appSettings.doubleTapPlaylistLive.removeObserver(redrawObserver);
            appSettings.playlistShowTrackNumLive.removeObserver(redrawObserver);
            appSettings.artworkShadowLive.removeObserver(redrawObserver);
            appSettings.steamIconLocationLive.removeObserver(steamIconObserver);
            appSettings.musicPanelAtBottomLive.removeObserver(musicPanelObserver);
            appSettings.playlistSavePresentLive.removeObserver(playlistSaveObserver);
            viewModel.itemsLiveData.removeObserver(albumSongListObserver);
            viewModel.currentIndexLiveData.removeObserver(nowPlayingIndexObserver);
            viewModel.editModeLiveData.removeObserver(playingObserver);
            viewModel.scrollToLiveData.removeObserver(playlistPositionObserver);
            viewModel.confirmClearLiveData.removeObserver(clearDialogObserver);
            viewModel.groupByAlbumLiveData.removeObserver(redrawObserver);
            AppStateViewModel.getInstance().isHighlighted.removeObserver(scrollLockObserver);
            observing = false;
        }
    }

    public void registerObservers() {
        if (!observing) {
            // Tying the observers to the view lifecycle lets LiveData drop them by itself once the
            // view is destroyed.
            LifecycleOwner lifecycleOwner = getViewLifecycleOwner();
            AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
            appSettings.currentRendererUUID.observe(lifecycleOwner, rendererUuidObserver);
            appSettings.playlistUpdated.observe(lifecycleOwner, playlistUpdatedObserver);
            appSettings.rendererCurrentMedia.observe(lifecycleOwner, rendererMediaObserver);
            appSettings.rendererSongId.observe(lifecycleOwner, rendererSongIdObserver);
            appSettings.groupByAlbumInPlaylistLive.observe(lifecycleOwner, groupByAlbumObserver);
            // One observer instance may watch several LiveData; any of these display options
            // redraws every row.
            appSettings.doubleTapPlaylistLive.observe(lifecycleOwner, redrawObserver);
            appSettings.playlistShowTrackNumLive.observe(lifecycleOwner, redrawObserver);
            appSettings.artworkShadowLive.observe(lifecycleOwner, redrawObserver);
            appSettings.steamIconLocationLive.observe(lifecycleOwner, steamIconObserver);
            appSettings.musicPanelAtBottomLive.observe(lifecycleOwner, musicPanelObserver);
            appSettings.playlistSavePresentLive.observe(lifecycleOwner, playlistSaveObserver);
            viewModel.itemsLiveData.observe(lifecycleOwner, albumSongListObserver);
            viewModel.currentIndexLiveData.observe(lifecycleOwner, nowPlayingIndexObserver);
            viewModel.editModeLiveData.observe(lifecycleOwner, playingObserver);
            viewModel.scrollToLiveData.observe(lifecycleOwner, playlistPositionObserver);
            viewModel.confirmClearLiveData.observe(lifecycleOwner, clearDialogObserver);
            viewModel.groupByAlbumLiveData.observe(lifecycleOwner, redrawObserver);
            AppStateViewModel.getInstance().isHighlighted.observe(lifecycleOwner, scrollLockObserver);
            observing = true;
        }
    }

    /*
     * Initialize view model and register observers
     */
    public void initViewModel() {
        // The activity is a ComponentActivity, so the view model is shared at activity scope and
        // outlives this fragment's view.
        ComponentActivity activity = getActivity();
        if(activity != null) {
            viewModel = new ViewModelProvider(activity).get(PlaylistViewModel.class);
            // Observers are attached here only if the activity is already resumed; otherwise
            // attachment is left to onOff or onResume.
            if (activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                registerObservers();
                viewModel.retryLoadIfMissing();
            }
        }
        // Controls go opposite the music panel: a panel at the bottom gives show=false, which
        // reveals the top group and hides the bottom one.
        updateBottomControls(!ConfigManager.getInstance().getAppSettings().getMusicPanelAtBottom());
    }

    public final void updateClearButton() {
        // Comparing against Boolean.TRUE makes a null edit-mode value count as off.
        boolean editMode = viewModel.editModeLiveData.getValue() == Boolean.TRUE;
        ArrayList<MediaItem> items = viewModel.itemsLiveData.getValue();
        boolean isEmpty = items == null || items.isEmpty();
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        clearGroup.setVisibility(isEmpty || editMode? View.INVISIBLE : View.VISIBLE);
    }

    public void updateBottomControls(boolean show) {
        // findViewById returns null when the inflated layout lacks a view, so each group is
        // checked; show=true puts the controls in the bottom group.
        if(topControlGroup != null) topControlGroup.setVisibility(show? View.GONE : View.VISIBLE);
        if(bottomControlGroup != null) bottomControlGroup.setVisibility(show? View.VISIBLE : View.GONE);
    }

    public final void updateNowPlayingText(Integer index, Integer max) {
        if (index != null && max != null) {
            // The displayed position is one-based and falls back to 1 when out of range. Index 4
            // with max 10 shows "5/10", index 12 with max 10 shows "1/10", and a negative max is
            // first raised to 0.
            if (max < 0) max = 0;
            index = (index >= 0 && index < max) ? index : 0;
            index++;
            String numberPart = Integer.toString(index);
            int fontSize = (int) getResources().getDimension(Dimens.playlist_playing_font_size);
            String playerText = numberPart + "/" + max;
            SpannableString spannable = new SpannableString(playerText);
            // Only the digits of the current position get the larger absolute size; the slash and
            // the total keep the view's own text size.
            spannable.setSpan(new AbsoluteSizeSpan(fontSize), 0, numberPart.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            nowPlayingText.setText(spannable);
            nowPlayingGroup.setVisibility(View.VISIBLE);
        } else {
            // A null index or count, as before the first load, hides the group but keeps its
            // space.
            nowPlayingText.setText("");
            nowPlayingGroup.setVisibility(View.INVISIBLE);
        }
    }

    public final void updateButtons() {
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        // Save and load both need a renderer and edit mode off. Save also needs a non-empty list,
        // and load needs a stored playlist reported by hasSavedPlaylist.
        boolean renderer = appSettings.currentRendererUUID.getValue() != null;
        boolean editMode = viewModel.editModeLiveData.getValue() == Boolean.TRUE;
        boolean playlistFileExists = viewModel.hasSavedPlaylist();
        if(renderer && !editMode) {
            boolean numberExists = true;
            ArrayList<MediaItem> list = viewModel.itemsLiveData.getValue();
            if (list == null || list.isEmpty()) {
                numberExists = false;
            }
            saveGroup.setVisibility(numberExists ? View.VISIBLE : View.INVISIBLE);
            loadGroup.setVisibility(playlistFileExists ? View.VISIBLE : View.INVISIBLE);
        } else {
            saveGroup.setVisibility(View.INVISIBLE);
            loadGroup.setVisibility(View.INVISIBLE);
        }
    }

    /*
     * Displaying the view
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The same check is repeated in setupListeners, which stores it in the isTablet field;
        // this local only picks the layout.
        boolean isTablet = ConfigManager.getInstance().getAppSettings().showTabletUI();
        int resId = isTablet? LayoutRes.fragment_playlist_tablet : LayoutRes.fragment_playlist;
        View rootView = inflater.inflate(resId, container, false);
        // Order matters: views must be bound before initViewModel may update them, and
        // setupListeners uses the view model that initViewModel fetched.
        bindViews(rootView);
        initViewModel();
        setupListeners(savedInstanceState);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resetting observing here lets the next view register its observers again; otherwise
        // registerObservers would skip them.
        unregisterObservers();
        viewModel.cancelReload();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(isTablet) { // Tablet unregister playlist data/control related observers
            unregisterObservers();
            viewModel.cancelReload();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reattachment also requires needsReload; without it the observers stay detached after a
        // tablet pause.
        if(isTablet && needsReload) { // Tablet register playlist data/control related observers
            registerObservers();
            viewModel.retryLoadIfMissing();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The view or its layout manager is null before any view exists or before items first
        // arrive, since the layout manager is set in albumSongListObserver; nothing is saved then.
        if(playlistView != null) {
            RecyclerView.LayoutManager layoutManager = playlistView.getLayoutManager();
            if(layoutManager != null) {
                Parcelable listState = layoutManager.onSaveInstanceState();
                outState.putParcelable(listStateKey, listState);
            }
        }
        super.onSaveInstanceState(outState);
    }

    public void setupListeners(@Nullable Bundle savedInstanceState) {
        // Restoring must follow initViewModel because the state is written into the view model.
        if(savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
        this.isTablet = ConfigManager.getInstance().getAppSettings().showTabletUI();
        viewModel.loadGroupByAlbum();
        // Each click only asks the view model to act; any visible result comes back through the
        // observers.
        editButton.setOnClickListener(this::onEditClick);
        clearButton.setOnClickListener(this::onClearClick);
        saveButton.setOnClickListener(this::onSaveClick);
        loadButton.setOnClickListener(this::onLoadClick);
        nowPlayingText.setOnClickListener(this::onNowPlayingClick);
    }

    /*************
     * Listeners *
     *************/
    private void onEditClick(View view) {
        viewModel.toggleEditMode();
    }

    private void onClearClick(View view) {
        viewModel.requestClear();
    }

    private void onSaveClick(View view) {
        viewModel.postConnected();
    }

    private void onLoadClick(View view) {
        viewModel.postRefreshing();
    }

    private void onNowPlayingClick(View view) {
        viewModel.scrollToCurrent();
    }

    public final Observer<String> rendererUuidObserver = (String rendererUuid) -> {
        // A null UUID means no renderer. Buttons are refreshed either way, because updateButtons
        // hides save and load when there is no renderer.
        if(rendererUuid == null) {
            viewModel.resetPlaylist();
        } else {
            viewModel.loadPlaylistData();
        }
        updateButtons();
    };

    public final Observer<Integer> playlistUpdatedObserver = (Integer version) -> {
        // Comparing the Integer with the int field unboxes it, so this is a value comparison; a
        // null version is ignored.
        if(version != null && version != playlistVersion) {
            Logger.debug(TAG, "playlistUpdatedObserver");
            playlistVersion = version;
            viewModel.loadPlaylistData();
        }
    };

    public final Observer<MediaItem> rendererMediaObserver = (MediaItem name) -> {
        // Changes to both the current media and the song id lead to the same index recomputation.
        viewModel.updateCurrentIndex();
    };

    public final Observer<Integer> rendererSongIdObserver = (Integer songId) -> {
        viewModel.updateCurrentIndex();
    };

    public final Observer<Boolean> groupByAlbumObserver = (Boolean flag) -> {
        // A null value leaves the current grouping unchanged.
        if(flag != null) viewModel.setGroupByAlbum(flag);
    };

    @SuppressLint("NotifyDataSetChanged")
    public final Observer<Boolean> redrawObserver = (Boolean flag) -> {
        if(flag != null && adapter != null) adapter.notifyDataSetChanged();
    };

    @SuppressLint("NotifyDataSetChanged")
    public final Observer<Integer> steamIconObserver = (Integer which) -> {
        if(which != null && adapter != null) adapter.notifyDataSetChanged();
    };

    public final Observer<Boolean> musicPanelObserver = (Boolean flag) -> {
        // Inverted as in initViewModel: a music panel at the bottom places the controls at the
        // top.
        if(flag != null) updateBottomControls(!flag);
    };

    public final Observer<Boolean> playlistSaveObserver = (Boolean show) -> {
        updateButtons();
    };

    /**
     * Runs when ItemMoveCallback reports a finished drag. It clears isPaused, sends the adapter's
     * recorded from/to positions to moveItem, and then clears that record so a later drag does not
     * resend them.
     */
    private void onItemMoveFinished() {
        viewModel.isPaused = false;
        if(adapter instanceof DraggableAdapter) {
            DraggableAdapter draggableAdapter = (DraggableAdapter)adapter;
            viewModel.moveItem(draggableAdapter.getLastMovedFrom(), draggableAdapter.getLastMovedTo());
            draggableAdapter.clearLastMove();
        }
    }

    public final Observer<ArrayList<MediaItem>> albumSongListObserver = (ArrayList<MediaItem> songs) -> {
        Context context = getContext();
        if(context != null) {
            // The adapter receives its own copy, so it never holds the same list object as the
            // LiveData value.
            ArrayList<MediaItem> copiedValue = songs == null ? null : new ArrayList<>(songs);
            // The adapter is rebuilt when none exists or the RecyclerView has none, as with a view
            // recreated after onDestroyView, since the adapter field outlives the view.
            if (adapter == null || playlistView.getAdapter() == null) {
                Logger.debug(TAG, "albumSongListObserver init");
                // The touch helper is created first because both view-holder factories receive it.
                touchHelper = new ItemTouchHelper(new ItemMoveCallback(() -> {
                    onItemMoveFinished();
                }));
                LinkedHashMap<Class<?>, MovableItemAdapter.ViewHolderFactory<?>> viewHolderFactories = createViewBinders(context, viewModel, touchHelper);
                adapter = new MultiTypeAdapter<>(copiedValue, viewHolderFactories);
                playlistView.setAdapter(adapter);
                LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                // Restoring on the layout manager before setLayoutManager lets the first layout
                // start at the saved position.
                if (viewModel.savedState != null)
                    layoutManager.onRestoreInstanceState(viewModel.savedState);
                playlistView.setLayoutManager(layoutManager);
                touchHelper.attachToRecyclerView(playlistView);
            } else {
                Logger.debug(TAG, "albumSongListObserver redraw");
                adapter.setItems(copiedValue);
            }
        }
        // These updates run even without a context; edit is hidden for a null or empty list.
        editGroup.setVisibility((songs == null || songs.isEmpty())? View.INVISIBLE : View.VISIBLE);
        updateClearButton();
        updateButtons();
        // The count passed is the size of viewModel.songs, not the length of the displayed items
        // list.
        updateNowPlayingText(viewModel.currentIndexLiveData.getValue(), viewModel.songs == null? null : viewModel.songs.size());
    };

    @SuppressLint("NotifyDataSetChanged")
    public final Observer<Integer> nowPlayingIndexObserver = (Integer index) -> {
        // A full refresh, since the previously and newly playing rows are not tracked here.
        if(adapter != null) adapter.notifyDataSetChanged();
        updateNowPlayingText(index, viewModel.songs == null? null : viewModel.songs.size());
    };

    @SuppressLint("NotifyDataSetChanged")
    public final Observer<Boolean> playingObserver = (Boolean playing) -> {
        // Every row is refreshed, then the clear, save and load visibilities are recomputed, since
        // all three depend on edit mode.
        if(adapter != null) adapter.notifyDataSetChanged();
        updateClearButton();
        updateButtons();
    };

    public final Observer<Integer> playlistPositionObserver = (Integer newIndex) -> {
        if(newIndex != null) {
            // Out-of-range requests, including any made before the adapter exists, skip scrolling
            // but are still consumed below.
            if (newIndex >= 0 && adapter != null && newIndex < adapter.getItemCount()) {
                int actualIndex = newIndex;
                int headerIndex = viewModel.getHeaderIndex(newIndex);
                // When the item sits under an album header higher up, the code checks whether the
                // header and the item fit on screen together, so the header can be shown as well.
                if (headerIndex >= 0 && headerIndex < newIndex && playlistView != null) {
                    ArrayList<MediaItem> items = viewModel.itemsLiveData.getValue();
                    int height = playlistView.getMeasuredHeight();
                    if (items != null && height > 0) {
                        float albumHeight = getResources().getDimension(Dimens.playlist_shorter_item_height);
                        String albumArtistName = "";
                        float totalHeight = 0.0f;
                        MediaItem headerItem = items.get(headerIndex);
                        // Estimate the height from the header down to the requested item
                        if (headerItem instanceof MediaSnapshot) {
                            // The header counts at full item height. Each following row counts at
                            // the shorter height when its artist text is empty or equals the
                            // header's, otherwise at full height.
                            albumArtistName = UiUtils.joinArtistNames(headerItem);
                            totalHeight += getResources().getDimension(Dimens.playlist_item_height);
                            for (int i = headerIndex + 1; i <= newIndex; i++) {
                                MediaItem item = items.get(i);
                                String itemArtistName = UiUtils.joinArtistNames(item);
                                if (TextUtils.isEmpty(itemArtistName) || itemArtistName.equals(albumArtistName)) {
                                    totalHeight += albumHeight;
                                } else {
                                    totalHeight += getResources().getDimension(Dimens.playlist_item_height);
                                }
                            }
                        }
                        // Say full height is 72, shorter height 56 and view height 400. Header 3
                        // and target 7 with matching artists give 72+4*56=296, within 400+28, so
                        // the list scrolls to the header. Target 10 gives 464 and scrolls to the
                        // item. A header that is not a MediaSnapshot leaves totalHeight at 0, so
                        // the item is kept.
                        if (totalHeight != 0.0f && totalHeight <= height + albumHeight / 2.0f) {
                            actualIndex = headerIndex;
                        }
                    }
                }
                RecyclerView view = playlistView;
                RecyclerView.LayoutManager layoutManager = view != null ? view.getLayoutManager() : null;
                if (layoutManager instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(actualIndex, 0);
                }
            }
            // Resetting to null consumes the request, so a reattached observer is not handed the
            // same scroll again; the null delivery is ignored by the check above.
            viewModel.scrollToLiveData.postValue(null);
        }
    };

    public final Observer<Boolean> clearDialogObserver = (Boolean confirm) -> {
        Context context = getContext();
        if(context != null) {
            if(confirm == Boolean.TRUE) {
                // Only one dialog at a time: clearDialog stays non-null until its dismiss listener
                // runs.
                if (clearDialog == null) {
                    int theme = UiUtils.resolveResourceId(context, AttributeIds.dialog_theme);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, theme);
                    builder.setMessage(StringResources.clear_playlist_q);
                    builder.setCancelable(true);
                    builder.setNegativeButton(StringResources.no, null);
                    builder.setPositiveButton(StringResources.yes, this::onClearConfirmed);
                    clearDialog = builder.create();
                    // Any dismissal, whether by either button, the back key or an outside touch,
                    // passes through this listener.
                    clearDialog.setOnDismissListener(this::onClearDialogDismissed);
                    clearDialog.show();
                }
            } else {
                // A false or null value closes an open dialog, and its dismiss listener then
                // clears the field.
                if(clearDialog != null) {
                    clearDialog.dismiss();
                }
            }
        }
    };

    private void onClearConfirmed(DialogInterface dialog, int which) {
        // AlertDialog dismisses itself after a button press, so onClearDialogDismissed still runs
        // after this.
        viewModel.clearPlaylist();
    }

    private void onClearDialogDismissed(DialogInterface dialog) {
        clearDialog = null;
        // Posting null stops the LiveData from delivering TRUE again to a newly attached observer
        // and reopening the dialog. The null delivery that follows finds no dialog and does
        // nothing.
        viewModel.confirmClearLiveData.postValue(null);
    }

    public final Observer<Boolean> scrollLockObserver = (Boolean isLocked) -> {
        // Only a ScrollControlledRecyclerView supports locking; a null value unlocks it.
        if(playlistView instanceof ScrollControlledRecyclerView) {
            ScrollControlledRecyclerView refined = (ScrollControlledRecyclerView) playlistView;
            refined.setTouchLocked(isLocked == Boolean.TRUE);
        }
    };

}
