/*
 * Shows Tidal login and service controls backed by a TidalSettingsViewModel. onCreateView binds
 * the views, gets the view model and builds the rows at once. A single observer instance, created
 * in the constructor, watches login, enabled and Tidal Connect state. While the fragment is
 * resumed, any non-null change rebuilds the rows, rebinds the adapter and forces a full redraw.
 * Taps and choices only forward to the view model.
 */
package app.settings2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.Builder;
import app.history.AppSettings;
import app.log.UiUtils;
import app.resources.LayoutRes;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.settings.ConfigManager;
import app.settings3.ChoicePreference;
import app.settings3.Indicator;
import app.settings3.MenuItem;
import app.settings3.Setting;
import app.settings4.TidalSettingsViewModel;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;
import com.drataro.upnpcontroller.widget.MultiTypeAdapter;

import java.util.ArrayList;

/**
 * Tidal account and service settings. Rows are rebuilt on state changes and then rebound
 * through their suppliers.
 */
public class TidalFragment extends Fragment {
    public static final String TAG = TidalFragment.class.getName();
    public TidalFragment() {
        super();
        // One instance is shared by all three LiveData sources, so removeObserver in onPause
        // matches exactly what onResume added.
        onTidalChanged = this::onTidalConnectChanged;
    }

    public TidalSettingsViewModel viewModel;
    public TextView titleView;
    public ImageView backButton;
    public RecyclerView recyclerView;

    /**
     * Row list shared with the adapter and refilled in place by rebuildItems.
     */
    public final ArrayList<Object> items = new ArrayList<>();
    public Observer<Boolean> onTidalChanged;
    @Override
    public void onPause() {
        super.onPause();
        unregisterObservers();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerObservers();
    }

    @Override
    @Nullable
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View root = inflater.inflate(LayoutRes.fragment_setting, container, false);
        bindViews(root);
        initViewModel();
        setupListeners(savedInstanceState);
        return root;
    }

    public final void bindViews(View root) {
        titleView = root.findViewById(ViewIds.tv_title);
        backButton = root.findViewById(ViewIds.iv_back);
        recyclerView = root.findViewById(ViewIds.rv_list);
    }

    public final void initViewModel() {
        viewModel = new ViewModelProvider(this).get(TidalSettingsViewModel.class);
    }

    public final void setupListeners(@Nullable Bundle savedInstanceState) {
        // This first build does not wait for a LiveData value, so the list is filled as soon as
        // the view exists.
        rebuildItems();
        updateAdapter();
        titleView.setText(StringResources.tidal_setting);
        backButton.setOnClickListener(v -> onBackClicked(v));
    }

    /**
     * Paired suppliers keep complementary rows in step. The user-id row and logout are enabled
     * only when logged in, and login only when logged out; enable and disable Tidal follow the
     * enabled flag the same way. The user id text is read once here, so a changed login needs the
     * rebuild that the observer triggers.
     */
    public final void rebuildItems() {
        items.clear();
        Builder<Boolean> loginEnabledBuilder = () -> getLoginEnabled();
        Builder<Boolean> loginDisabledBuilder = () -> getLoginDisabled();
        // The header text comes from a supplier: the username label while logged in, otherwise the
        // login label.
        items.add(new Setting(() -> getAccountTitle()));
        items.add(new MenuItem(viewModel.getTidalUserId()).setEnabledSupplier(loginEnabledBuilder));
        items.add(new Indicator(15).setVisibleSupplier(loginEnabledBuilder));
        items.add(new MenuItem(StringResources.login, () -> login()).setEnabledSupplier(loginDisabledBuilder).keepOpen());
        items.add(new MenuItem(StringResources.logout, () -> logout()).setEnabledSupplier(loginEnabledBuilder));
        items.add(new Indicator(15));
        Builder<Boolean> tidalEnabledBuilder = () -> getTidalEnabled();
        Builder<Boolean> tidalDisabledBuilder = () -> getTidalDisabled();
        items.add(new MenuItem(StringResources.enable_tidal, () -> enableTidal()).setEnabledSupplier(tidalDisabledBuilder));
        items.add(new MenuItem(StringResources.disable_tidal, () -> disableTidal()).setEnabledSupplier(tidalEnabledBuilder));
        // The Tidal Connect on/off choice exists only when the view model reports support. Its
        // current value comes from getLogoutEnabled, which reads the Tidal Connect flag.
        if (viewModel.supportsTidal()) {
            items.add(new Indicator(15));
            items.add(new Setting(StringResources.tidal_connect));
            items.add(new ChoicePreference<>(new int[]{StringResources.off, StringResources.on},
                    () -> getLogoutEnabled(), (v) -> setTidalConnectEnabled(v)));
        }
    }
    /**
     * The enable and disable getters are exact negations of isTidalEnabled, so exactly one of the
     * two Tidal menu rows is enabled.
     */
    private Boolean getTidalEnabled() {
        return viewModel.isTidalEnabled();
    }
    private Boolean getTidalDisabled() {
        return !viewModel.isTidalEnabled();
    }
    private void enableTidal() {viewModel.enableTidal();}
    private void disableTidal() {viewModel.disableTidal();}
    /**
     * Null values are ignored; any real change rebuilds and rebinds the list.
     */
    private void onTidalConnectChanged(Boolean value) {
        if (value != null) {
            // updateAdapter then refreshList: a reused adapter is handed the rebuilt list and is
            // then told to rebind every row.
            rebuildItems();
            updateAdapter();
            refreshList();
        }
    }
    private void onBackClicked(View v) {
        viewModel.openTidalSettings();
    }
    private Boolean getLoginEnabled() {
        return viewModel.isTidalLoggedIn();
    }
    private Boolean getLogoutEnabled() {
        return viewModel.getTidalConnectEnabled();
    }
    private void setTidalConnectEnabled(Boolean v) { viewModel.setTidalConnectEnabled(v);}
    /**
     * Negation of getLoginEnabled, so login and logout are never enabled together.
     */
    private Boolean getLoginDisabled() {
        return !viewModel.isTidalLoggedIn();
    }
    private String getAccountTitle() {
        return viewModel.isTidalLoggedIn() ? getString(StringResources.tidal_username) : getString(StringResources.login);
    }
    private void login() {
        viewModel.onTidalLoginStarted();
    }
    private void logout() {viewModel.onTidalLogout();}

    /**
     * Registered with the fragment as owner. On each resume LiveData replays the current values,
     * so any non-null value triggers a rebuild.
     */
    public final void registerObservers() {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.currentTidalConnectEnableLive.observe(this, onTidalChanged);
        viewModel.tidalLoggedInLiveData.observe(this, onTidalChanged);
        viewModel.tidalEnabledLiveData.observe(this, onTidalChanged);
    }

    public final void unregisterObservers() {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.currentTidalConnectEnableLive.removeObserver(onTidalChanged);
        viewModel.tidalLoggedInLiveData.removeObserver(onTidalChanged);
        viewModel.tidalEnabledLiveData.removeObserver(onTidalChanged);
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reuses an existing MovableItemAdapter by giving it the row list. Otherwise it attaches a new
     * MultiTypeAdapter and a LinearLayoutManager, but only when a Context is available.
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
}
