/*
 * Shows the save-playlist menu as a dialog and hosts the naming step as a child fragment. Building
 * the menu adds the save options, and picking one calls a start method on the activity-scoped
 * PlaylistSaveViewModel. The view model's mode LiveData then swaps the menu for a
 * PlaylistEditFragment, and back to the menu when the mode is cleared. Two further LiveData values
 * open overwrite and name-exists confirmation dialogs, and each dialog posts null on dismissal to
 * consume its request. The AppSettings LiveData resize the window and refresh the menu. Observers
 * are active between onResume and onPause.
 */
package app.playlist;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.fragment.DummyFragment;

import app.history.AppSettings;

import app.log.Logger;
import app.log.LayoutCompat;
import app.log.UiUtils;

import app.playlist2.PlaylistSaveViewModel;
import app.playlist2.PlaylistViewModel;

import app.resources.AttributeIds;
import app.resources.Dimens;
import app.resources.LayoutRes;
import app.resources.StringResources;
import app.resources.ViewIds;

import app.settings.AppStateViewModel;
import app.settings.ConfigManager;

import app.settings3.MenuItem;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;
import com.drataro.upnpcontroller.widget.MultiTypeAdapter;

import java.util.ArrayList;

public class PlaylistSaveDialog extends DialogFragment {
    public static final String TAG = PlaylistSaveDialog.class.getName();
    /**
     * Used as the enabled supplier of the overwrite menu item, so the item is enabled only while
     * this setting reports true.
     */
    public static Boolean isPlaylistSavePresent() {
        return ConfigManager.getInstance().getAppSettings().getPlaylistSavePresent();
    }
    public RecyclerView listView;
    public PlaylistSaveViewModel playlistViewModel;
    public PlaylistViewModel saveViewModel;
    public ImageView backButton;
    public View rootView;
    /**
     * True once state has been saved, so onDismiss can tell a dismissal that follows state saving
     * from one made by the user.
     */
    public boolean savingState;
    public View mainContainer;
    public View subFragmentContainer;
    /**
     * At most one of each confirmation dialog exists at a time; the reference is cleared in its
     * dismiss listener.
     */
    public Dialog overwriteDialog;
    public Dialog existsDialog;
    /**
     * Clearing the reference lets a later request open a new dialog. Posting null consumes the
     * request, and when that null reaches showOverwriteDialog it finds no dialog to dismiss.
     */
    private void onOverwriteDismissed(DialogInterface dialog) {
        this.overwriteDialog = null;
        this.playlistViewModel.overwriteRequest.postValue(null);
    }
    /**
     * Set once the window was stretched to full height, so a later smaller measurement restores
     * WRAP_CONTENT.
     */
    public boolean sizeOverridden = false;
    /**
     * Kept as fields so the same observer instances are registered in onResume and removed in
     * onPause.
     */
    public final Observer<AppSettings.RootViewInfo> rootInfoObserver;
    public final Observer<Boolean> savePresentObserver;
    public final Observer<PlaylistSaveViewModel.PlaylistMode> modeObserver;
    public final Observer<String> overwriteObserver;
    public final Observer<String> existsObserver;

    public PlaylistSaveDialog() {
        rootInfoObserver = this::onRootInfoChanged;
        savePresentObserver = this::onSavePresentChanged;
        modeObserver = this::onModeChanged;
        overwriteObserver = this::showOverwriteDialog;
        existsObserver = this::showExistsDialog;
    }

    private void createNewPlaylist() {
        this.playlistViewModel.startNewPlaylist();
    }

    private void overwriteExisting() {
        this.playlistViewModel.startOverwrite();
    }

    private void saveToTidal() {
        this.playlistViewModel.startTidalPlaylist();
    }

    private void saveToVeltabex() {
        this.playlistViewModel.startVeltabexPlaylist();
    }

    /**
     * Whenever the view model is set, back is consumed and passed to cancelMode; only when it is
     * missing does the dialog's default back behaviour run.
     */
    public boolean handleBackPressed() {
        PlaylistSaveViewModel playlistViewModel = this.playlistViewModel;
        if (playlistViewModel != null) {
            playlistViewModel.cancelMode();
            return true;
        }
        return false;
    }

    public static PlaylistSaveViewModel getPlaylistViewModel(PlaylistSaveDialog self) {
        return self.playlistViewModel;
    }

    private void onBackClicked(View view) {
        this.playlistViewModel.cancelMode();
    }

    /**
     * A non-null name opens a confirmation unless one is already showing, so repeated requests do
     * not stack dialogs. A null name dismisses any open one.
     */
    private void showOverwriteDialog(String playlistName) {
        if (playlistName != null) {
            Context context = getContext();
            if (this.overwriteDialog == null && context != null) {
                int dialogTheme = UiUtils.resolveResourceId(context,
                    AttributeIds.dialog_theme);
                AlertDialog.Builder builder = new AlertDialog.Builder(context,
                    dialogTheme);
                builder.setMessage(String.format(getString(
                    StringResources.are_you_sure_you_want_to_overwrite_s_q), playlistName));
                builder.setCancelable(true);
                builder.setPositiveButton(StringResources.ok,
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Confirming saves over the named playlist.
                        getPlaylistViewModel(PlaylistSaveDialog.this).saveAndFinish(playlistName);
                    }
                });
                // Cancel only dismisses, which still runs onOverwriteDismissed and clears the
                // request.
                builder.setNegativeButton(StringResources.cancel, null);
                this.overwriteDialog = builder.create();
                this.overwriteDialog.setOnDismissListener(this::onOverwriteDismissed);
                this.overwriteDialog.show();
            }
        } else {
            if (this.overwriteDialog != null) {
                this.overwriteDialog.dismiss();
            }
        }
    }

    /**
     * Same cleanup as onOverwriteDismissed, for the name-exists request.
     */
    private void onExistsDismissed(DialogInterface dialogInterface) {
        this.existsDialog = null;
        this.playlistViewModel.nameConfirm.postValue(null);
    }

    /**
     * Same pattern as showOverwriteDialog, driven by nameConfirm, which is raised when the entered
     * name already exists.
     */
    private void showExistsDialog(String playlistName) {
        if (playlistName != null) {
            Context context = getContext();
            if (this.existsDialog == null && context != null) {
                int dialogTheme = UiUtils.resolveResourceId(context,
                    AttributeIds.dialog_theme);
                AlertDialog.Builder builder = new AlertDialog.Builder(context,
                    dialogTheme);
                builder.setTitle(StringResources.playlist_name_already_exists);
                builder.setMessage(StringResources.do_you_want_to_overwrite_it_q);
                builder.setCancelable(true);
                builder.setPositiveButton(StringResources.yes,
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getPlaylistViewModel(PlaylistSaveDialog.this).saveAndFinish(playlistName);
                    }
                });
                builder.setNegativeButton(StringResources.cancel, null);
                this.existsDialog = builder.create();
                this.existsDialog.setOnDismissListener(this::onExistsDismissed);
                this.existsDialog.show();
            }
        } else {
            if (this.existsDialog != null) {
                this.existsDialog.dismiss();
            }
        }
    }

    /**
     * Compares this dialog's measured content with the root view size reported by AppSettings.
     */
    private void onRootInfoChanged(AppSettings.RootViewInfo rootInfo) {
        if (rootInfo != null) {
            int height = this.rootView.getMeasuredHeight();
            int width = this.rootView.getMeasuredWidth();
            Logger.debug(TAG, "root:" + rootInfo.right + "x" +
                rootInfo.bottom + " this:" + width + "x" + height);
            // Skipped until the content has been measured. Example: root bottom 1000 and content
            // height 1200, so the window becomes full height and sizeOverridden is set; a later
            // height of 900 restores WRAP_CONTENT. If the window was never stretched, nothing
            // changes.
            if (height > 0 && width > 0) {
                Dialog dialog = getDialog();
                if (dialog != null) {
                    Window window = dialog.getWindow();
                    if (window != null) {
                        // Stretch the dialog when its content is taller than the root view
                        if (height > rootInfo.bottom) {
                            this.sizeOverridden = true;
                            window.setLayout(getDialogWidth(),
                                WindowManager.LayoutParams.MATCH_PARENT);
                        } else if (this.sizeOverridden) {
                            window.setLayout(getDialogWidth(),
                                WindowManager.LayoutParams.WRAP_CONTENT);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilding the adapter makes the list re-query the overwrite item's enabled supplier.
     */
    private void onSavePresentChanged(Boolean isPresent) {
        updateAdapter();
    }

    /**
     * A null mode puts a DummyFragment in place of the edit fragment, which drops it and its
     * observers, and shows the menu again. Each change is made only on a visibility transition.
     */
    private void onModeChanged(PlaylistSaveViewModel.PlaylistMode mode) {
        if (mode == null) {
            if (this.subFragmentContainer.getVisibility() == View.VISIBLE) {
                getChildFragmentManager()
                    .beginTransaction()
                    .replace(ViewIds.fl_sub, new DummyFragment())
                    .commit();
                this.subFragmentContainer.setVisibility(View.GONE);
                this.mainContainer.setVisibility(View.VISIBLE);
            }
        } else if (this.subFragmentContainer.getVisibility() != View.VISIBLE) {
            // A non-null mode creates the edit fragment only when coming from the menu. Switching
            // between modes while it is visible keeps the existing child. It is created without
            // arguments, so it runs in save mode.
            getChildFragmentManager()
                .beginTransaction()
                .replace(ViewIds.fl_sub, new PlaylistEditFragment())
                .commit();
            this.subFragmentContainer.setVisibility(View.VISIBLE);
            this.mainContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Every observer added in observeViewModels is removed here, so both lists must stay in step.
     */
    public final void unobserveViewModels() {
        ConfigManager configManager = ConfigManager.getInstance();
        AppSettings appSettings = configManager.getAppSettings();
        appSettings.rootViewInfo.removeObserver(this.rootInfoObserver);
        appSettings.playlistSavePresentLive.removeObserver(this.savePresentObserver);
        this.playlistViewModel.mode.removeObserver(this.modeObserver);
        this.playlistViewModel.overwriteRequest.removeObserver(this.overwriteObserver);
        this.playlistViewModel.nameConfirm.removeObserver(this.existsObserver);
    }

    /**
     * Called from onResume, after initViewModels has set playlistViewModel.
     */
    public final void observeViewModels() {
        ConfigManager configManager = ConfigManager.getInstance();
        AppSettings appSettings = configManager.getAppSettings();
        appSettings.rootViewInfo.observe(this,this.rootInfoObserver);
        appSettings.playlistSavePresentLive.observe(this, this.savePresentObserver);
        this.playlistViewModel.mode.observe(this, this.modeObserver);
        this.playlistViewModel.overwriteRequest.observe(this, this.overwriteObserver);
        this.playlistViewModel.nameConfirm.observe(this, this.existsObserver);
    }

    /**
     * Activity scope means the child edit fragment gets the same PlaylistSaveViewModel instance.
     */
    public final void initViewModels() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            this.playlistViewModel = new ViewModelProvider(activity).get(PlaylistSaveViewModel.class);
            // Posting null makes the dialog open on the menu rather than in any mode left over
            // from earlier use.
            this.playlistViewModel.mode.postValue(null);
            this.saveViewModel = new ViewModelProvider(activity).get(PlaylistViewModel.class);
        }
    }

    /**
     * An existing MovableItemAdapter only gets new items. In any other case a new MultiTypeAdapter
     * is set over the items field, with row types taken from the map built by UiUtils, together
     * with a vertical layout manager; without a context nothing is set.
     */
    public final void updateAdapter() {
        RecyclerView.Adapter adapter = this.listView.getAdapter();
        if (adapter instanceof MovableItemAdapter) {
            MovableItemAdapter itemAdapter = (MovableItemAdapter) adapter;
            itemAdapter.setItems(this.items);
        } else {
            Context context = getContext();
            if (context != null) {
                this.listView.setAdapter(new MultiTypeAdapter<>(this.items,
                    UiUtils.createAdapterMap(context)));
                this.listView.setLayoutManager(new LinearLayoutManager(context));
            }
        }
    }

    /**
     * The menu entries, rebuilt by buildItems and handed to the adapter.
     */
    public final ArrayList<Object> items = new ArrayList<>();

    /**
     * Requires initViewModels to have set both view models. "Create new" is always listed, and
     * "overwrite" is always listed but enabled through the supplier. The Tidal entry needs both
     * Tidal availability and stream items, and the Veltabex entry needs both Veltabex availability and
     * local items.
     */
    public void buildItems() {
        // Cleared first, so calling buildItems again does not duplicate entries.
        this.items.clear();
        this.items.add(new MenuItem(StringResources.create_new, this::createNewPlaylist).keepOpen());
        this.items.add(new MenuItem(StringResources.overwrite_existing, this::overwriteExisting)
            .keepOpen().setEnabledSupplier(PlaylistSaveDialog::isPlaylistSavePresent));
        if (this.playlistViewModel.isTidalAvailable() && this.saveViewModel.hasStreamItems()) {
            this.items.add(new MenuItem(StringResources.save_tidal_item_to_tidal_playlist,
                this::saveToTidal).keepOpen());
        }
        if (this.playlistViewModel.isVeltabexAvailable() && this.saveViewModel.hasLocalItems()) {
            this.items.add(new MenuItem(StringResources.save_veltabex_item_to_veltabex_playlist,
                this::saveToVeltabex).keepOpen());
        }
        updateAdapter();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back is routed to handleBackPressed first. The no-title feature is requested here because
        // requestFeature must run before the dialog's content is set.
        Dialog dialog = new Dialog(requireContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (!handleBackPressed()) {
                    super.onBackPressed();
                }
            }
        };
        Window window = dialog.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            LayoutCompat.configureWindow(window);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutRes.dialog_playlist_save, container,false);
        // Reset for each new view, so a dismissal is treated as the user's until state is saved
        // again.
        this.savingState = false;
        // Views and view models must both be ready before setupListeners builds the menu, because
        // buildItems queries both view models.
        bindViews(root);
        initViewModels();
        setupListeners(savedInstanceState);
        return root;
    }

    /**
     * onSaveInstanceState sets savingState, so a dismissal that follows state saving skips this
     * block. A user dismissal clears the connected flag and puts the window's soft-input mode back
     * to adjust-pan.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!this.savingState) {
            AppStateViewModel.getInstance().connected.postValue(false);
            Dialog parentDialog = getDialog();
            if (parentDialog != null) {
                Window window = parentDialog.getWindow();
                if (window != null) {
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unobserveViewModels();
    }

    /**
     * Resuming clears savingState, because the fragment is active again after any earlier state
     * save.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.savingState = false;
        observeViewModels();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Dismissal after state saving is not treated as a user dismissal
        this.savingState = true;
    }

    /**
     * Sizes and anchors the window each time the dialog starts.
     */
    @SuppressLint("RtlHardcoded")
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(getDialogWidth(),
                    WindowManager.LayoutParams.WRAP_CONTENT);
                ConfigManager configManager = ConfigManager.getInstance();
                AppSettings appSettings = configManager.getAppSettings();
                boolean tabletUi = appSettings.showTabletUI();
                boolean positionBottom = appSettings.getMusicPanelAtBottom() && !tabletUi;
                // Example: phone layout with the music panel at the bottom gives TOP|LEFT; the
                // tablet layout always gives BOTTOM|LEFT. Gravity is always left, hence the
                // suppressed RTL lint.
                window.setGravity((positionBottom ? Gravity.TOP : Gravity.BOTTOM) | Gravity.LEFT);
            }
        }
    }

    /**
     * Builds the menu straight away, so buildItems needs both view models from initViewModels.
     */
    public final void setupListeners(Bundle savedInstanceState) {
        this.backButton.setOnClickListener(this::onBackClicked);
        buildItems();
    }

    /**
     * fl_sub is also the container id that onModeChanged replaces, so the layout must contain it.
     */
    public void bindViews(View root) {
        this.rootView = root.findViewById(ViewIds.fl_root);
        this.backButton = root.findViewById(ViewIds.iv_back);
        this.listView = root.findViewById(ViewIds.rv_list);
        this.subFragmentContainer = root.findViewById(ViewIds.fl_sub);
        this.mainContainer = root.findViewById(ViewIds.cl_main);
    }

    /**
     * Tablet layout with a context uses the tablet width dimension, truncated to whole pixels;
     * otherwise the window is full width.
     */
    public int getDialogWidth() {
        ConfigManager configManager = ConfigManager.getInstance();
        AppSettings appSettings = configManager.getAppSettings();
        Context context = getContext();
        if (appSettings.showTabletUI() && context != null) {
            return (int) context.getResources().getDimension(Dimens.tablet_playlist_dialog_width);
        }
        return WindowManager.LayoutParams.MATCH_PARENT;
    }
}
