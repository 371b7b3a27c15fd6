/*
 * Lists renderers in a RecyclerView, driven by LiveData. onCreateView binds views, gets a
 * RendererListViewModel and calls refresh. Rows appear only when rendererListLiveData delivers a
 * non-null list to rendererListObserver, which rebuilds items and either updates a movable adapter
 * or installs a MultiTypeAdapter with a renderer row factory. A non-null rendererVersion makes the
 * view model reload, and any currentRendererUUID change redraws the rows. All three observers are
 * registered in onResume and removed in onPause.
 */
package app.settings2;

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

import app.history.AppSettings;

import app.log.UiUtils;

import app.resources.LayoutRes;
import app.resources.StringResources;
import app.resources.ViewIds;

import app.settings.ConfigManager;

import app.settings3.Indicator;
import app.settings3.DeviceInfo;

import app.settings4.RendererListViewModel;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;
import com.drataro.upnpcontroller.widget.MultiTypeAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import ui.holder.RendererItemViewHolder;

public class RendererListFragment extends Fragment {
    public static final String TAG = RendererListFragment.class.getName();

    public RecyclerView recyclerView;
    public TextView titleText;
    public ImageView backButton;

    /**
     * Not final: rendererListObserver assigns a new list on each delivery instead of clearing this
     * one.
     */
    public ArrayList<Object> items = new ArrayList<>();

    public RendererListViewModel viewModel;

    public void initViewModel() {
        viewModel = new ViewModelProvider(this).get(RendererListViewModel.class);
    }

    private void onBackClick(View view) {
        viewModel.openRendererSettings();
    }

    public void setupView(Bundle savedInstanceState) {
        // Only requests data. Rows are filled later by rendererListObserver, once
        // registerObservers has run in onResume.
        viewModel.refresh();

        titleText.setText(StringResources.lumin);

        backButton.setOnClickListener(this::onBackClick);
    }

    public void bindViews(View view) {
        titleText = view.findViewById(ViewIds.tv_title);
        backButton = view.findViewById(ViewIds.iv_back);
        recyclerView = view.findViewById(ViewIds.rv_list);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.fragment_setting, container, false);

        bindViews(view);
        initViewModel();
        setupView(savedInstanceState);

        return view;
    }

    // Observers
    public final Observer<String> uuidObserver = new Observer<String>() {
        @Override
        public void onChanged(String value) {
            // Any value, including null, triggers a redraw of the existing rows; items is not
            // rebuilt here.
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    public final Observer<Integer> versionObserver = new Observer<Integer>() {
        @Override
        public void onChanged(Integer value) {
            // Null versions are ignored; any other value makes the view model reload.
            if (value != null) {
                viewModel.reload();
            }
        }
    };

    public final Observer<ArrayList<DeviceInfo>> rendererListObserver = new Observer<ArrayList<DeviceInfo>>() {
        @Override
        public void onChanged(ArrayList<DeviceInfo> devices) {
            Context context = getContext();
            // Null lists and detached fragments are ignored. Otherwise items becomes one Indicator
            // followed by every DeviceInfo in order, so three devices give four rows.
            if (devices != null && context != null) {
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                items = new ArrayList<>();

                items.add(new Indicator(10));
                items.addAll(devices);

                if (adapter instanceof MovableItemAdapter) {
                    MovableItemAdapter itemAdapter = (MovableItemAdapter) adapter;
                    itemAdapter.setItems(items);
                } else {
                    // First delivery, or an adapter that is not movable: adds a DeviceInfo
                    // factory, tied to this view model, to the shared adapter map.
                    LinkedHashMap map = UiUtils.createAdapterMap(context);
                    // LinkedHashMap.put overwrites, so any factory the map already had for
                    // DeviceInfo is replaced by this one.
                    map.put(DeviceInfo.class, new RendererItemViewHolder.RendererItemFactory(context, viewModel));
                    recyclerView.setAdapter(new MultiTypeAdapter<>(items, map));
                    recyclerView.setLayoutManager(new LinearLayoutManager(context));
                }
            }
        }
    };

    /**
     * Removes the same three observer instances that registerObservers added; the fields let
     * removeObserver match them.
     */
    public void unregisterObservers() {
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        appSettings.rendererVersion.removeObserver(versionObserver);
        appSettings.currentRendererUUID.removeObserver(uuidObserver);
        viewModel.rendererListLiveData.removeObserver(rendererListObserver);
    }

    public void registerObservers() {
        // Device changed
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        // Registered with the fragment as owner on each resume. LiveData then delivers current
        // values, so a list already held by the view model is shown right away.
        appSettings.rendererVersion.observe(this, versionObserver);
        appSettings.currentRendererUUID.observe(this, uuidObserver);

        // Device list changed
        viewModel.rendererListLiveData.observe(this, rendererListObserver);
    }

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
}
