/*
 * Shows the settings list for the current music server and keeps it in step with LiveData from a
 * ServerSettingViewModel and the shared AppSettings. onCreateView binds the views, gets the view
 * model and asks it to load server info. Rows are built only when serverUuidChanged reaches
 * summaryObserver, which rebuilds the list, rebinds the adapter and sets the title. Observers are
 * attached in onResume and detached in onPause, so the latest values are replayed on every resume.
 * Three dialog observers turn TRUE values into confirm dialogs and reset their LiveData to null on
 * dismiss, and two index fields let the name and port tiles be patched in place.
 */
package app.settings2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.Builder;
import app.history.AppSettings;
import app.log.UiUtils;
import app.resources.AttributeIds;
import app.resources.LayoutRes;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.settings.ConfigManager;
import app.settings3.ChoicePreference;
import app.settings3.Counter;
import app.settings3.Indicator;
import app.settings3.MenuItem;
import app.settings3.Option;
import app.settings3.Setting;
import app.settings3.Tile;
import app.settings4.ServerSettingViewModel;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;
import com.drataro.upnpcontroller.widget.MultiTypeAdapter;

import java.util.ArrayList;

public class SettingsFragment2 extends Fragment {
    public static final String TAG = SettingsFragment2.class.getName();

    /**
     * Root container that takes focus when the view model reports settingsUpdated.
     */
    public View rootView;
    public ImageView backButton;
    public TextView titleView;
    public RecyclerView recyclerView;

    public ServerSettingViewModel viewModel;
    /**
     * Each dialog field is non-null only while its dialog is showing. The observers check it so a
     * repeated TRUE never stacks a second dialog, and the dismiss listener clears it.
     */
    public Dialog invalidPortDialog;
    public Dialog reloadLibraryDialog;
    public Dialog removeLibraryDialog;

    public final ArrayList<Object> items = new ArrayList<>();
    /**
     * Position of the server-name tile in items, or -1 when no such tile was built (USB server or
     * not connected). It is set to the list size just before the tile is added.
     */
    public int luminNameIndex = -1;
    public Tile luminNameItem;
    /**
     * Same scheme for the remote-port tile, which is built for every server type except USB.
     */
    public int remotePortIndex = -1;
    public Tile remotePortItem;
    public Tile remoteHostItem;
    /**
     * Forwards the current server UUID from AppSettings into the view model.
     */
    public Observer<String> uuidObserver = new Observer<String>() {
        @Override
        public void onChanged(String s) {
            viewModel.setServerUuid(s);
        }
    };
    /**
     * Full refresh: recreate every row, rebind the adapter and show the server name as the title.
     * This is the only caller of rebuildItems.
     */
    public Observer<String> summaryObserver = new Observer<String>() {
        @Override
        public void onChanged(String s) {
            rebuildItems();
            updateAdapter();
            titleView.setText(viewModel.getServerName());
        }
    };
    public Observer<Boolean> focusObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            // Null is the consumed state. Posting null afterwards makes the next delivery land
            // here and be skipped, and it keeps a resume from replaying the focus request.
            if (aBoolean != null) {
                rootView.requestFocus();
                viewModel.settingsUpdated.postValue(null);
            }
        }
    };

    /**
     * Handles a renamed server without rebuilding. For a non-null event the title is updated, and
     * the name tile is patched and rebound only when its text differs from the new name.
     */
    public Observer<Boolean> nameObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            if (aBoolean != null) {
                String name = viewModel.getServerName();
                titleView.setText(name);
                // The index must lie inside the list and be positive, which also excludes the -1
                // set when no name tile exists; index 0 always holds the leading Indicator.
                if (items.size() > luminNameIndex && luminNameIndex > 0) {
                    Object item = items.get(luminNameIndex);
                    if (item instanceof Tile && name != null) {
                        Tile tile = (Tile)item;
                        String current = tile.getFirstLine();
                        if (!name.equals(current)) {
                            tile.setFirstLine(name);
                            updateAdapter();
                        }
                    }
                }
                viewModel.customNameChanged.postValue(null);
            }
        }
    };

    /**
     * A TRUE value opens one invalid-port alert, and FALSE or null dismisses an open one.
     * Dismissing by either path runs onDialogDismissed, which clears the field and resets
     * portInvalid to null so a later resume does not show the alert again. It also puts the stored
     * port back into the port tile.
     */
    public Observer<Boolean> invalidPortObserver = new Observer<Boolean>() {

        private void onDialogDismissed(DialogInterface dialog) {
            invalidPortDialog = null;
            viewModel.portInvalid.postValue(null);
            refreshNameItem();
        }

        @Override
        public void onChanged(Boolean aBoolean) {
            Context context = getContext();
            if (context != null) {
                if (aBoolean == Boolean.TRUE) {
                    if (invalidPortDialog == null) {
                        // The dialog theme comes from a theme attribute resolved against the
                        // current Context.
                        int themeId = UiUtils.resolveResourceId(context, AttributeIds.dialog_theme);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, themeId);
                        builder.setMessage(StringResources.invalid_input_port);
                        builder.setPositiveButton(StringResources.ok, null);
                        invalidPortDialog = builder.create();
                        invalidPortDialog.setOnDismissListener(dialog -> onDialogDismissed(dialog));
                        invalidPortDialog.show();
                    }
                } else if (invalidPortDialog != null)
                    invalidPortDialog.dismiss();
            }
        }
    };

    /**
     * Confirms reloading the library: Yes calls deleteServer, and No only closes. Any dismissal
     * clears the field and resets refreshRequested to null, so the question is not asked again
     * when observers are re-attached.
     */
    public Observer<Boolean> reloadLibraryObserver = new Observer<Boolean>() {

        private void onDialogDismissed(DialogInterface dialog) {
            reloadLibraryDialog = null;
            viewModel.refreshRequested.postValue(null);
        }

        @Override
        public void onChanged(Boolean aBoolean) {
            Context context = getContext();
            if (context != null) {
                if (aBoolean == Boolean.TRUE) {
                    if (reloadLibraryDialog == null) {
                        int themeId = UiUtils.resolveResourceId(context, AttributeIds.dialog_theme);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, themeId);
                        builder.setMessage(StringResources.reload_music_library_q);
                        // A button with a null listener still closes the dialog, so No (and OK in
                        // the port alert) just dismisses and falls through to the dismiss
                        // listener.
                        builder.setNegativeButton(StringResources.no, null);
                        builder.setPositiveButton(StringResources.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                viewModel.deleteServer();
                            }
                        });
                        reloadLibraryDialog = builder.create();
                        reloadLibraryDialog.setOnDismissListener(dialog -> onDialogDismissed(dialog));
                        reloadLibraryDialog.show();
                    }
                } else if (reloadLibraryDialog != null) {
                    reloadLibraryDialog.dismiss();
                }
            }
        }
    };

    /**
     * Same flow for removing the library: Yes calls forgetServer, and dismissal resets
     * clearRequested to null.
     */
    public Observer<Boolean> removeLibraryObserver = new Observer<Boolean>() {

        private void onDialogDismissed(DialogInterface dialog) {
            removeLibraryDialog = null;
            viewModel.clearRequested.postValue(null);
        }

        @Override
        public void onChanged(Boolean aBoolean) {
            Context context = getContext();
            if (context != null) {
                if (aBoolean == Boolean.TRUE) {
                    if (removeLibraryDialog == null) {
                        int themeId = UiUtils.resolveResourceId(context, AttributeIds.dialog_theme);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, themeId);
                        builder.setMessage(StringResources.remove_music_library_q);
                        builder.setNegativeButton(StringResources.no, null);
                        builder.setPositiveButton(StringResources.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                viewModel.forgetServer();
                            }
                        });
                        removeLibraryDialog = builder.create();
                        removeLibraryDialog.setOnDismissListener(dialog -> onDialogDismissed(dialog));
                        removeLibraryDialog.show();
                    }
                } else if (removeLibraryDialog != null) {
                    removeLibraryDialog.dismiss();
                }
            }
        }
    };

    @Override
    @Nullable
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Order matters: the views must be bound before setupListeners touches backButton, and the
        // view model must exist before loadServerInfo is called on it.
        View root = inflater.inflate(LayoutRes.fragment_setting, container, false);
        bindViews(root);
        initViewModel();
        setupListeners(savedInstanceState);
        return root;
    }

    public final void bindViews(View root) {
        rootView = root.findViewById(ViewIds.cl_root);
        titleView = root.findViewById(ViewIds.tv_title);
        backButton = root.findViewById(ViewIds.iv_back);
        recyclerView = root.findViewById(ViewIds.rv_list);
    }

    public final void initViewModel() {
        viewModel = new ViewModelProvider(this).get(ServerSettingViewModel.class);
    }

    /**
     * Rows are not built here. The list stays empty and no adapter is attached until
     * summaryObserver runs, which can only happen after onResume registers it.
     */
    public final void setupListeners(@Nullable Bundle savedInstanceState) {
        viewModel.loadServerInfo();
        backButton.setOnClickListener(v -> onBackClicked(v));
    }

    private void onBackClicked(View v) {
        viewModel.openServerOptions();
    }

    /**
     * Rebuilds every row from the view model's current flags. The indices are reset first, so a
     * layout without name or port tiles never keeps stale positions. Example for a connected
     * server that is neither MinimServer nor USB and has no shared folder: Indicator, reload,
     * update, remove, Indicator, About and the name header occupy positions 0 to 6, so
     * luminNameIndex becomes 7.
     */
    public final void rebuildItems() {
        items.clear();
        luminNameIndex = -1;
        remotePortIndex = -1;

        items.add(new Indicator(10));
        // MinimServer adds a rescan entry and a separator, both gated on online mode.
        if (viewModel.isMinimServer()) {
            items.add(new MenuItem(StringResources.minimserver_rescan, () -> rescanMinimServer()).setEnabledSupplier(() -> getMinimServerEnabled()));
            items.add(new Indicator(15).setVisibleSupplier(() -> getLibraryRescanEnabled()));
        }
        // The reload entry is enabled only while the view model reports online.
        items.add(new MenuItem(StringResources.reload_music_library, () -> reloadMusicLibrary()).setEnabledSupplier(() -> getReloadEnabled()));
        // For a USB server, only the top rows up to the reload item are shown. No name
        // or remote tiles are created, and both indices stay -1.
        if (viewModel.isUsbServer())
            return;

        items.add(new MenuItem(StringResources.update_music_library, () -> updateMusicLibrary()).setEnabledSupplier(() -> getUpdateEnabled()));
        items.add(new MenuItem(StringResources.remove_music_library, () -> removeMusicLibrary()).setEnabledSupplier(() -> getRemoveEnabled()));
        if (viewModel.hasSharedFolder()) {
            items.add(new Indicator(15));
            items.add(new Option(StringResources.upnp_search, () -> getUpnpSearchEnabled(), (v) -> setUpnpSearchEnabled(v)));
        }

        if (viewModel.isConnected()) {
            // One supplier drives both the separator's visibility and the About entry's enabled
            // state, so the two change together.
            Builder<Boolean> aboutEnabledBuilder = () -> getAboutEnabled();
            items.add(new Indicator(15).setVisibleSupplier(aboutEnabledBuilder));
            items.add(new MenuItem(StringResources.about, () -> openAbout()).setEnabledSupplier(aboutEnabledBuilder).dismissOnTap());
            items.add(new Setting(StringResources.lumin_name));

            // Read before the add, so the index equals the tile's position.
            luminNameIndex = items.size();
            luminNameItem = new Tile(viewModel.getServerName()).setOnTap((t) -> onLuminNameEdited(t));
            items.add(luminNameItem);
            items.add(new Setting(StringResources.check_for_firmware_updates));
            // The labels Yes and No map to the values true and false passed to the setter.
            items.add(new ChoicePreference<>(new int[] {StringResources.yes, StringResources.no}, new Boolean[] {true, false},
                    () -> getFirmwareCheckEnabled(), (v) -> setFirmwareCheckEnabled(v)));
            if (viewModel.canUpdateFirmware()) {
                items.add(new Setting(StringResources.front_panel_display));
                items.add(new ChoicePreference<>(new int[] {StringResources.bright, StringResources.normal, StringResources.dim, StringResources.off}, () -> getFrontPanelBrightness(), (v) -> setFrontPanelBrightness(v)));
            }
            if (viewModel.canUpdateDatabase()) {
                items.add(new Setting(StringResources.network_led));
                items.add(new ChoicePreference<>(new int[]{StringResources.off, StringResources.on}, () -> getNetworkLedEnabled(), (v) -> setNetworkLedEnabled(v)));
            }
            if (viewModel.isNetworkScanEnabled()) {
                items.add(new Indicator(15));
                items.add(new Option(StringResources.smb_enable, () -> getSmbEnabled(), (v) -> setSmbEnabled(v)));
            }
            // This rescan entry clears the server cache through scanLuminLibrary.
            if (viewModel.isAutoScanEnabled()) {
                items.add(new Indicator(15));
                items.add(new MenuItem(StringResources.lumin_library_rescan, () -> scanLuminLibrary()));
            }
        }

        // Remote rows are added for every non-USB server, connected or not. The host and port rows
        // are enabled only while remote mode is on, through this shared supplier.
        Builder<Boolean> remoteAccessEnabledBuilder = () -> getRemoteAccessEnabled();
        items.add(new Indicator(15));
        items.add(new Option(StringResources.remote_access, remoteAccessEnabledBuilder, (v) -> setRemoteAccessEnabled(v)));
        items.add(new Counter(StringResources.remote_host).setEnabledSupplier(remoteAccessEnabledBuilder));
        // The host and port tile texts are captured from the view model when the rows are built.
        remoteHostItem = new Tile(viewModel.getRemoteHost()).setOnTap((t) -> onRemoteHostEdited(t)).setEnabledSupplier(remoteAccessEnabledBuilder);
        items.add(remoteHostItem);
        items.add(new Counter(StringResources.remote_port).setEnabledSupplier(remoteAccessEnabledBuilder));
        // Same before-add capture as the name index; refreshNameItem relies on it.
        remotePortIndex = items.size();
        remotePortItem = new Tile(viewModel.getRemotePort()).setOnTap((t) -> onRemotePortEdited(t)).dismissOnTap().setEnabledSupplier(remoteAccessEnabledBuilder);
        items.add(remotePortItem);
    }

    private void rescanMinimServer() {
        viewModel.rescanMinimServer();
    }
    /**
     * Each getter and setter here only forwards to the view model. The rows built above hold
     * references to these methods rather than copies of the values.
     */
    private Boolean getMinimServerEnabled() {
        return viewModel.isOnlineMode();
    }
    private Boolean getReloadEnabled() {
        return viewModel.isOnline();
    }
    private Boolean getUpdateEnabled() {
        return viewModel.isServerOnline();
    }
    private Boolean getRemoveEnabled() {
        return viewModel.isOfflineOnly();
    }
    private Boolean getUpnpSearchEnabled() {
        return viewModel.isSearchEnabled();
    }
    private void setUpnpSearchEnabled(boolean v) {
        viewModel.setSearchEnabled(v);
    }
    private Boolean getAboutEnabled() {
        return viewModel.hasServerUrl();
    }
    private void openAbout() {
        viewModel.openServerAbout();
    }
    /**
     * Writes the tile's current first line as the new server name.
     */
    private void onLuminNameEdited(Tile t) {
        viewModel.setServerName(t.getFirstLine());
    }
    private Boolean getFirmwareCheckEnabled() {
        return viewModel.isAutoCheckFirmware();
    }
    private void setFirmwareCheckEnabled(Boolean v) {
        viewModel.setAutoCheckFirmware(v);
    }
    private Integer getFrontPanelBrightness() {
        return viewModel.getBrightness();
    }
    private void setFrontPanelBrightness(Integer lelve) {
        viewModel.setBrightness(lelve);
    }
    private Boolean getNetworkLedEnabled() {
        return viewModel.getNetworkLedEnabled();
    }
    private void setNetworkLedEnabled(Boolean v) {
        viewModel.setNetworkLedEnabled(v);
    }
    private Boolean getSmbEnabled() {
        return viewModel.isSmbEnabled();
    }
    private void setSmbEnabled(boolean v) {
        viewModel.setSmbEnabled(v);
    }
    private void scanLuminLibrary() {
        viewModel.clearServerCache();
    }
    private Boolean getRemoteAccessEnabled() { return viewModel.isRemoteModeEnabled();}
    private void setRemoteAccessEnabled(boolean v) {
        viewModel.setRemoteModeEnabled(v);
    }
    private void onRemoteHostEdited(Tile t) {
        viewModel.setRemoteHost(t.getFirstLine());
    }
    /**
     * The port text is passed on as typed; the invalid-port alert is driven separately through
     * portInvalid.
     */
    private void onRemotePortEdited(Tile t) {
        viewModel.setRemotePort(t.getFirstLine());
    }
    private Boolean getLibraryRescanEnabled() {
        return viewModel.isOnlineMode();
    }
    private void reloadMusicLibrary() {
        viewModel.requestRefresh();
    }
    private void updateMusicLibrary() { viewModel.clearServerIndex();}
    private void removeMusicLibrary() {
        viewModel.requestReset();
    }

    /**
     * Reuses an existing MovableItemAdapter by giving it the row list. Otherwise it attaches a new
     * MultiTypeAdapter and a vertical LinearLayoutManager, and it attaches nothing while the
     * fragment has no Context.
     */
    public final void updateAdapter() {
        RecyclerView.Adapter current = recyclerView.getAdapter();
        if (current instanceof MovableItemAdapter)
            ((MovableItemAdapter)current).setItems(items);
        else {
            Context context = getContext();
            if (context != null) {
                MultiTypeAdapter<Object, ?> adapter = new MultiTypeAdapter<>(items, UiUtils.createAdapterMap(context));
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            }
        }
    }

    /**
     * Sets parentDetected on the tiles kept in fields. Each may be null if rebuildItems never ran or
     * returned early.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (luminNameItem != null)
            luminNameItem.parentDetected = true;
        if (remoteHostItem != null)
            remoteHostItem.parentDetected = true;
        if (remotePortItem != null)
            remotePortItem.parentDetected = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Observers are attached only between onResume and onPause. On re-attach LiveData delivers
        // each holder's latest value, which is why the event holders are reset to null after
        // handling.
        unregisterObservers();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerObservers();
    }

    /**
     * Removes exactly the pairs added in registerObservers. booleanObserver is shared by three
     * AppSettings values and must be removed from each.
     */
    public final void unregisterObservers() {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.currentServerUUID.removeObserver(uuidObserver);
        settings.serverIsEnableRemoteModeLive.removeObserver(booleanObserver);
        settings.serverSearchOnOffLive.removeObserver(booleanObserver);
        settings.serverFPBrightnessLive.removeObserver(fpBrightnessObserver);
        settings.serverNetworkLEDLive.removeObserver(booleanObserver);

        viewModel.serverUuidChanged.removeObserver(summaryObserver);
        viewModel.settingsUpdated.removeObserver(focusObserver);
        viewModel.serverUrlChanged.removeObserver(stringObserver);
        viewModel.customNameChanged.removeObserver(nameObserver);
        viewModel.portInvalid.removeObserver(invalidPortObserver);
        viewModel.refreshRequested.removeObserver(reloadLibraryObserver);
        viewModel.clearRequested.removeObserver(removeLibraryObserver);
    }

    public final void registerObservers() {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        // The fragment itself is the lifecycle owner here, and onPause removes every registration
        // made in this method.
        settings.currentServerUUID.observe(this, uuidObserver);
        settings.serverIsEnableRemoteModeLive.observe(this, booleanObserver);
        settings.serverSearchOnOffLive.observe(this, booleanObserver);
        settings.serverFPBrightnessLive.observe(this, fpBrightnessObserver);
        settings.serverNetworkLEDLive.observe(this, booleanObserver);

        viewModel.serverUuidChanged.observe(this, summaryObserver);
        viewModel.settingsUpdated.observe(this, focusObserver);
        viewModel.serverUrlChanged.observe(this, stringObserver);
        viewModel.customNameChanged.observe(this, nameObserver);
        viewModel.portInvalid.observe(this, invalidPortObserver);
        viewModel.refreshRequested.observe(this, reloadLibraryObserver);
        viewModel.clearRequested.observe(this, removeLibraryObserver);
    }

    /**
     * Brightness, toggle and URL changes only rebind the existing rows through refreshList; null
     * values are skipped.
     */
    private void onFpBrightnessChanged(Integer value) {
        if (value != null)
            refreshList();
    }

    private void onToggleChanged(Boolean aBoolean) {
        if (aBoolean != null)
            refreshList();
    }

    /**
     * These are declared after the methods that use them, but as instance fields they are set
     * during construction, before any register call.
     */
    public final Observer<Integer> fpBrightnessObserver = integer -> onFpBrightnessChanged(integer);
    public final Observer<Boolean> booleanObserver = boolean1 -> onToggleChanged(boolean1);
    public final Observer<String> stringObserver = this::onTextChanged;

    @SuppressLint("NotifyDataSetChanged")
    public final void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void onTextChanged(String s) {
        if (s != null)
            refreshList();
    }

    // Restores the remote port tile to the stored port after an invalid input
    public final void refreshNameItem() {
        // Same guard as in nameObserver: the index must be positive and inside the list, so
        // nothing happens when no port tile exists. The tile is rebound only when its text differs
        // from the stored port.
        if (items.size() > remotePortIndex && remotePortIndex > 0) {
            String port = viewModel.getRemotePort();
            Object item = items.get(remotePortIndex);
            if (item instanceof Tile && port != null) {
                Tile tile = (Tile)item;
                String current = tile.getFirstLine();
                if (!port.equals(current)) {
                    tile.setFirstLine(port);
                    updateAdapter();
                }
            }
        }
    }

}
