/*
 * Shows the devices held by a SongCastViewModel as a list that starts with one Indicator row.
 * onCreateView inflates the layout, binds the title, back button and RecyclerView, gets a
 * fragment-scoped view model, asks it to load devices and wires the back button to
 * openSongCastSettings. The observer on devicesLiveData is attached in onResume and removed in
 * onPause, so list updates reach the screen only while the fragment is resumed. Each update
 * rebuilds the item list and either hands it to the current adapter or creates one.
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

import app.log.UiUtils;
import app.resources.LayoutRes;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.remote.DeviceInfo;
import app.settings3.Indicator;
import app.settings4.SongCastViewModel;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;
import com.drataro.upnpcontroller.widget.MultiTypeAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import ui.holder.DeviceItemViewHolder;

public class SenderFragment extends Fragment {
  public final static String TAG = SenderFragment.class.getName();
  public TextView titleView;
  public ImageView backButton;
  
  public RecyclerView recyclerView;
  public SongCastViewModel viewModel;
  public ArrayList<Object> items = new ArrayList<>();
  
  private void onBackClicked(final View view) {
    viewModel.openSongCastSettings();
  }
  
  /**
   * A null list is ignored, and so is an update that arrives with no context. Otherwise the new
   * list is an Indicator(10) followed by every device, so three devices give four rows.
   */
  public final Observer<ArrayList<DeviceInfo>> observer = new Observer<ArrayList<DeviceInfo>>() {
    @Override
    public void onChanged( final ArrayList<app.remote.DeviceInfo> remotes ) {
      Context context = getContext();
      if(remotes != null && context != null) {
        RecyclerView.Adapter<?> currentAdapter = recyclerView.getAdapter();
        items = new ArrayList<>();
        items.add(new Indicator(10));
        items.addAll(remotes);
  
        // The first update finds no MovableItemAdapter and takes the else branch, which builds the
        // adapter and layout manager once. Later updates only replace the items.
        if (recyclerView.getAdapter() instanceof MovableItemAdapter) {
          ((MovableItemAdapter) currentAdapter).setItems(items);
        } else {
          //noinspection unchecked
          LinkedHashMap<Class<?>,MovableItemAdapter.ViewHolderFactory<?>> map = UiUtils.createAdapterMap(context);
          // Adds the DeviceInfo row factory, bound to the view model, to the shared map from
          // UiUtils.createAdapterMap.
          map.put(DeviceInfo.class, new DeviceItemViewHolder.DeviceItemFactory(context, viewModel));
          currentAdapter = new MultiTypeAdapter<>(items, map);
          recyclerView.setAdapter(currentAdapter);
          recyclerView.setLayoutManager(new LinearLayoutManager(context));
        }
      }
    }
  };
  
  /**
   * Runs before observeViewModel, so devices loaded here reach the list through devicesLiveData
   * once onResume attaches the observer.
   */
  public final void setupContent(Bundle savedInstanceState) {
    viewModel.loadDevices();
    titleView.setText(StringResources.sender);
    backButton.setOnClickListener(this::onBackClicked);
  }
  
  public final void bindViews(View rootView) {
    titleView = rootView.findViewById(ViewIds.tv_title);
    backButton = rootView.findViewById(ViewIds.iv_back);
    recyclerView = rootView.findViewById(ViewIds.rv_list);
  }
  
  public final void unobserveViewModel() {
    viewModel.devicesLiveData.removeObserver(observer);
  }
  
  public final void observeViewModel() {
    viewModel.devicesLiveData.observe(this, observer);
  }
  
  public final void createViewModel() {
    ViewModelProvider provider = new ViewModelProvider(this);
    viewModel = provider.get(SongCastViewModel.class);
  }
  
  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // bindViews and createViewModel must run before setupContent, which uses both the views and
    // the view model.
    View view = inflater.inflate(LayoutRes.fragment_setting, container, false);
    bindViews(view);
    createViewModel();
    setupContent(savedInstanceState);
    return view;
  }
  
  @Override
  public void onPause() {
    super.onPause();
    unobserveViewModel();
  }
  
  @Override
  public void onResume() {
    super.onResume();
    observeViewModel();
  }
  
  
}
