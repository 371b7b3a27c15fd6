/*
 * Shows the Veltabex account and on/off screen as rows whose label and enabled or visible state
 * come from suppliers that query VeltabexSettingsViewModel. onCreateView binds the title, back
 * button and RecyclerView, creates the fragment-scoped view model, and then builds the rows and
 * the adapter. One observer listens to both the logged-in and the enabled LiveData while the
 * fragment is resumed; every non-null value rebuilds the rows and redraws the whole list. Each
 * row's click handler calls the view model, and the back button calls openVeltabexSettings.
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
import app.log.UiUtils;
import app.resources.LayoutRes;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.settings3.Indicator;
import app.settings3.MenuItem;
import app.settings3.Setting;
import app.settings4.VeltabexSettingsViewModel;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;
import com.drataro.upnpcontroller.widget.MultiTypeAdapter;

import java.util.ArrayList;

public class VeltabexSettingFragment extends Fragment {
  public final static String TAG = VeltabexSettingFragment.class.getName();
  public TextView titleView;
  public ImageView backButton;
  public RecyclerView recyclerView;
  public VeltabexSettingsViewModel viewModel;
  public final ArrayList<Object> items = new ArrayList<>();
  
  private void onBackClicked(final View view) {
    viewModel.openVeltabexSettings();
  }
  
  /**
   * The two login suppliers negate the same view-model call, so rows given them get opposite
   * answers for the same login state.
   */
  private Boolean isLoggedIn() {
    return viewModel.isVeltabexLoggedIn();
  }
  
  private Boolean isLoggedOut() {
    return !viewModel.isVeltabexLoggedIn();
  }
  
  /**
   * Returns the veltabex_email text when logged in and the login text otherwise; getString needs
   * the fragment to be attached.
   */
  private String getLoginButtonText() {
    return viewModel.isVeltabexLoggedIn() ? getString(StringResources.veltabex_email) : getString(StringResources.login);
  }
  
  private void onLoginClicked() {
    viewModel.onVeltabexLoginStarted();
  }
  
  private void onLogoutClicked() {
    viewModel.onVeltabexLogout();
  }
  
  private Boolean isVeltabexEnabled() {
    return viewModel.isVeltabexEnabled();
  }
  
  private Boolean isVeltabexDisabled() {
    return !viewModel.isVeltabexEnabled();
  }
  
  private void onEnableVeltabexClicked() {
    viewModel.enableVeltabex();
  }
  
  private void onDisableVeltabexClicked() {
    viewModel.disableVeltabex();
  }
  
  /**
   * Rows hold suppliers rather than snapshot values. The LiveData observer calls this again
   * before notifying the adapter, and enabled and visible states also come from these
   * suppliers. The list is cleared first so a second call does not duplicate rows.
   */
  public final void buildItems() {
    items.clear();
    Builder<Boolean> showRemove = this::isLoggedIn;
    Builder<Boolean> hideRemove = this::isLoggedOut;
    
    items.add(new Setting(this::getLoginButtonText));
    // The user id is read once here rather than through a supplier. It changes on screen only when
    // buildItems runs again, as the observer makes it do.
    items.add(new MenuItem(viewModel.getVeltabexUserId()).setEnabledSupplier(showRemove));
    items.add(new Indicator(15).setVisibleSupplier(showRemove));
    
    items.add(new MenuItem(StringResources.login, this::onLoginClicked).setEnabledSupplier(hideRemove).keepOpen());
    items.add(new MenuItem(StringResources.logout, this::onLogoutClicked).setEnabledSupplier(showRemove));
    items.add(new Indicator(15));
    
    // Reassigning the local does not change rows already added, because they received the
    // isLoggedIn reference at add time. From here on it means Veltabex is enabled.
    showRemove = this::isVeltabexEnabled;
    Builder<Boolean> hideEnable = this::isVeltabexDisabled;
    
    // The enable and disable rows use complementary enabled-state suppliers, so for a given state
    // only one of them gets true.
    items.add(new MenuItem(StringResources.enable_veltabex, this::onEnableVeltabexClicked).setEnabledSupplier(hideEnable));
    items.add(new MenuItem(StringResources.disable_veltabex, this::onDisableVeltabexClicked).setEnabledSupplier(showRemove));
  }
  
  /**
   * Reuses an existing MovableItemAdapter by passing it the list. Otherwise it builds a
   * MultiTypeAdapter from the shared type map with a vertical LinearLayoutManager, and it does
   * nothing when there is no context.
   */
  public final void setupAdapter() {
    RecyclerView.Adapter<?> currentAdapter = recyclerView.getAdapter();
    if (currentAdapter instanceof MovableItemAdapter) {
      ((MovableItemAdapter) currentAdapter).setItems(items);
    } else {
      Context context = getContext();
      if (context != null) {
        currentAdapter = new MultiTypeAdapter<>(items, UiUtils.createAdapterMap(context));
        recyclerView.setAdapter(currentAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
      }
    }
  }
  
  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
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
  
  /**
   * One instance serves both LiveData, and removeObserver in unobserveViewModel needs this same
   * instance. Null values are ignored.
   */
  public Observer<Boolean> observer = new Observer<Boolean>() {
    @Override
    public void onChanged( final Boolean value ) {
      if(value != null) {
        refreshFromObserver(VeltabexSettingFragment.this);
      }
    }
  };
  
  public final void observeViewModel() {
    viewModel.veltabexLoggedInLiveData.observe(this, observer);
    viewModel.veltabexEnabledLiveData.observe(this, observer);
  }
  
  public final void unobserveViewModel() {
    viewModel.veltabexLoggedInLiveData.removeObserver(observer);
    viewModel.veltabexEnabledLiveData.removeObserver(observer);
  }
  
  public final void setupContent(Bundle savedInstanceState) {
    // buildItems runs before setupAdapter, so the adapter is created over a filled list.
    buildItems();
    setupAdapter();
    titleView.setText(StringResources.veltabex_setting);
    backButton.setOnClickListener(this::onBackClicked);
  }
  
  public final void bindViews(View rootView) {
    titleView = rootView.findViewById(ViewIds.tv_title);
    backButton = rootView.findViewById(ViewIds.iv_back);
    recyclerView = rootView.findViewById(ViewIds.rv_list);
  }
  
  public final void createViewModel() {
    ViewModelProvider provider = new ViewModelProvider(this);
    viewModel = provider.get(VeltabexSettingsViewModel.class);
  }
  
  @SuppressLint("NotifyDataSetChanged")
  public final void notifyAdapterChanged() {
    if (recyclerView != null) {
      RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * Rebuilds the rows into the same list instance that setupAdapter handed to the adapter, and
   * then asks for a full redraw. buildItems always produces the same eight rows, so only their
   * content changes, not their positions.
   */
  public static void refreshFromObserver(VeltabexSettingFragment fragment) {
    fragment.buildItems();
    fragment.notifyAdapterChanged();
  }
}
