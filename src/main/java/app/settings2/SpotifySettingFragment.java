/*
 * Renders a settings screen with on/off choices for connect playback and audio normalization, each
 * backed by view model getters and setters. buildItems always adds six entries, an indicator, a
 * header and a choice for each section, with null in place of each entry of an unsupported
 * section. On resume it starts observing the two app-settings live values and gives the view model
 * the result of a package lookup. Either value changing only redraws the list, because the choice
 * rows read their values through the getters.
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

import app.history.AppSettings;
import app.log.PackageUtils;
import app.log.UiUtils;
import app.resources.LayoutRes;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.settings.ConfigManager;
import app.settings3.ChoicePreference;
import app.settings3.Indicator;
import app.settings3.Setting;
import app.settings4.SpotifySettingsViewModel;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;
import com.drataro.upnpcontroller.widget.MultiTypeAdapter;

import java.util.ArrayList;

public class SpotifySettingFragment extends Fragment {
    public static final String TAG = SpotifySettingFragment.class.getName();
    public final ArrayList<Object> items = new ArrayList<>();
    public SpotifySettingsViewModel viewModel;
    public TextView titleView;
    public ImageView backButton;
    public RecyclerView listView;

    private void onBackClick(View view) {
        viewModel.openSpotifySettings();
    }

    private Boolean getSpotifyEnabled() {
        return viewModel.getSpotifyEnabled();
    }

    private void setSpotifyEnabled(Boolean value) {
        viewModel.setSpotifyEnabled(value);
    }

    private Boolean getNormalizationEnabled() {
        return viewModel.getSpotifyNormalization();
    }

    private void setNormalizationEnabled(Boolean value) {
        viewModel.setSpotifyNormalization(value);
    }

    public final void initView(Bundle savedInstanceState) {
        buildItems();
        setupAdapter();

        titleView.setText(StringResources.spotify_setting);
        backButton.setOnClickListener(this::onBackClick);
    }

    public final void bindViews(View rootView) {
        titleView = rootView.findViewById(ViewIds.tv_title);
        backButton = rootView.findViewById(ViewIds.iv_back);
        listView = rootView.findViewById(ViewIds.rv_list);
    }

    /**
     * Entry count and positions do not depend on support. For example, connect supported and
     * normalization unsupported gives [Indicator, Setting, ChoicePreference, null, null, null].
     */
    public final void buildItems() {
        items.clear();
        boolean supportSpotifyConnect = viewModel.isSpotifyAvailable();
        items.add(supportSpotifyConnect ? new Indicator(15) : null);
        items.add(supportSpotifyConnect ? new Setting(StringResources.spotify_connect) : null);
        items.add(!supportSpotifyConnect ? null : new ChoicePreference<>(new int[]{StringResources.off, StringResources.on}, this::getSpotifyEnabled, this::setSpotifyEnabled));

        // Normalization support comes from supportsMagicAudio, separately from the connect check
        // above.
        boolean supportMagicAudio = viewModel.supportsMagicAudio();
        items.add(!supportMagicAudio ? null : new Indicator(15));
        items.add(!supportMagicAudio ? null : new Setting(StringResources.audio_normalization));
        items.add(!supportMagicAudio ? null : new ChoicePreference<>(new int[]{StringResources.off, StringResources.on}, this::getNormalizationEnabled, this::setNormalizationEnabled));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutRes.fragment_setting, container, false);
        bindViews(rootView);
        initViewModel();
        initView(savedInstanceState);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        stopObserving();
    }

    @Override
    public void onResume() {
        super.onResume();
        startObserving();

        Context context = getContext();
        if (context != null) {
            // The package is looked up again on every resume and the result is passed to
            // setSpotifyRenderer.
            viewModel.setSpotifyRenderer(PackageUtils.findPackage(context, "com.spotify.music"));
        }
    }

    /**
     * Removes the same two observer instances that startObserving added, so updates stop while
     * paused.
     */
    public final void stopObserving() {
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        appSettings.rendererSpotifyEnableLive.removeObserver(spotifyEnableObserver);
        appSettings.rendererSpotifyNormalizationLive.removeObserver(normalizationObserver);
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void refreshList() {
        if (listView != null) {
            RecyclerView.Adapter<?> adapter = listView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public final void startObserving() {
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        appSettings.rendererSpotifyEnableLive.observe(this, spotifyEnableObserver);
        appSettings.rendererSpotifyNormalizationLive.observe(this, normalizationObserver);
    }

    /**
     * Held in final fields so the same instances go to observe and removeObserver. A new lambda at
     * each call would not be removed.
     */
    public final Observer<Boolean> spotifyEnableObserver = b -> onSpotifyEnableChanged(b);
    public final Observer<Boolean> normalizationObserver = b -> onNormalizationChanged(b);

    /**
     * The new value is ignored, since the redraw makes the choice row read the current value
     * through its getter.
     */
    private void onSpotifyEnableChanged(Boolean value) {
        refreshList();
    }

    private void onNormalizationChanged(Boolean value) {
        refreshList();
    }

    public final void initViewModel() {
        ViewModelProvider provider = new ViewModelProvider(this);
        viewModel = provider.get(SpotifySettingsViewModel.class);
    }

    /**
     * Gives an existing movable-item adapter the items list. Otherwise, when a context exists, it
     * attaches a new multi-type adapter and a vertical linear layout.
     */
    public final void setupAdapter() {
        RecyclerView.Adapter<?> adapter = listView.getAdapter();
        if (adapter instanceof MovableItemAdapter) {
            MovableItemAdapter movableItemAdapter = (MovableItemAdapter) adapter;
            movableItemAdapter.setItems(items);
        } else {
            Context context = getContext();
            if (context != null) {
                adapter = new MultiTypeAdapter<>(items, UiUtils.createAdapterMap(context));
                listView.setAdapter(adapter);
                listView.setLayoutManager(new LinearLayoutManager(context));
            }
        }
    }
}
