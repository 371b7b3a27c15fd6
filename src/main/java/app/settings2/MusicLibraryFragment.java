/*
 * Lists the music library servers reported by ServerListViewModel. initUi asks the view model to
 * refresh. The device list arrives through devicesLiveData once observers are registered in
 * onResume, and each delivery rebuilds the rows as one spacer followed by the devices. Two
 * app-wide settings LiveData are watched as well: a server version change triggers a reload, and a
 * current server UUID change rebinds every visible row. All three observers are removed in
 * onPause.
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
import app.settings3.ServerDetector;
import app.settings4.ServerListViewModel;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;
import com.drataro.upnpcontroller.widget.MultiTypeAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import ui.holder.DeviceItemHolder;

public class MusicLibraryFragment extends Fragment {
    public static final String TAG = MusicLibraryFragment.class.getName();

    public ServerListViewModel viewModel;

    public ImageView backButton;
    public TextView titleView;
    /**
     * Replaced with a new list on every device update rather than cleared, so it is null until the
     * first update arrives.
     */
    public ArrayList<Object> items;
    public RecyclerView listView;

    public final Observer<ArrayList<ServerDetector>> libraryObserver = new Observer<ArrayList<ServerDetector>>(){

        @Override
        public void onChanged(ArrayList<ServerDetector> devices) {
            // Both a non-null list and an attached context are needed. Otherwise the update is
            // dropped and the current rows stay on screen.
            Context context = getContext();
            if (devices != null && context != null) {
                RecyclerView.Adapter adapter = listView.getAdapter();
                items = new ArrayList<>();
                // A spacer of 10 sits at index 0, so three devices give four rows.
                items.add(new Indicator(10));
                items.addAll(devices);

                if (adapter instanceof MovableItemAdapter) {
                    ((MovableItemAdapter) adapter).setItems(items);
                } else {
                    // The shared adapter map gets an extra entry so ServerDetector items are bound
                    // by DeviceItemHolder, which also receives the view model. This only happens
                    // while no MovableItemAdapter is installed.
                    LinkedHashMap map = UiUtils.createAdapterMap(context);
                    map.put(ServerDetector.class, new DeviceItemHolder.Factory(context, viewModel));
                    listView.setAdapter(new MultiTypeAdapter<>(items, map));
                    listView.setLayoutManager(new LinearLayoutManager(context));
                }
            }
        }
    };

    public final Observer<Integer> serverVersionObserver = new Observer<Integer>(){

        @Override
        public void onChanged(Integer version) {
            if (version != null) {
                viewModel.reload();
            }
        }
    };

    /**
     * The new UUID value is not read. A full notifyDataSetChanged makes every device row rebind,
     * and does nothing before an adapter exists.
     */
    public final Observer<String> serverUuidObserver = new Observer<String>(){

        @Override
        public void onChanged(String uuid) {
            RecyclerView.Adapter adapter = listView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    private void onBackClicked(View v) {
        viewModel.openServerList();
    }

    public void initUi(Bundle savedInstanceState) {
        // The result is not read here; it reaches libraryObserver after onResume registers it.
        viewModel.refresh();
        titleView.setText(StringResources.music_library);
        backButton.setOnClickListener(v-> onBackClicked(v));
    }

    public void bindViews(View rootView) {
        titleView = rootView.findViewById(ViewIds.tv_title);
        backButton = rootView.findViewById(ViewIds.iv_back);
        listView = rootView.findViewById(ViewIds.rv_list);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutRes.fragment_setting, container, false);
        bindViews(rootView);
        initViewModel();
        initUi(savedInstanceState);
        return rootView;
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

    public void unregisterObservers() {
        // This must remove exactly the LiveData and observer pairs that registerObservers adds, or
        // a stale observer would stay attached to the shared AppSettings.
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        appSettings.serverVersion.removeObserver(serverVersionObserver);
        appSettings.currentServerUUID.removeObserver(serverUuidObserver);
        viewModel.devicesLiveData.removeObserver(libraryObserver);
    }

    public void registerObservers() {
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        appSettings.serverVersion.observe(this, serverVersionObserver);
        appSettings.currentServerUUID.observe(this, serverUuidObserver);
        viewModel.devicesLiveData.observe(this, libraryObserver);
    }

    public void initViewModel() {
        viewModel = new ViewModelProvider(this).get(ServerListViewModel.class);
    }
}
