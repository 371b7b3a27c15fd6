/*
 * Renders a settings list for a renderer's digital audio outputs, where each choice row reads and
 * writes its value through view model getters and setters. onCreateView binds the views, gets the
 * view model, then initView refreshes the outputs, builds the rows and attaches an adapter.
 * Between resume and pause, observers on the app settings keep the view model's renderer id
 * current. Changes to any output flag, or to the USB/SPDIF mode, only redraw the list, since each
 * row re-reads its value. A renderer-changed event also redraws and is then cleared.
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
import app.settings3.Setting;
import app.settings4.RendererOutputViewModel;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;
import com.drataro.upnpcontroller.widget.MultiTypeAdapter;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 */
public class DigitalAudioFragment extends Fragment {
    public static final String TAG = DigitalAudioFragment.class.getName();
    public final ArrayList<Object> items = new ArrayList<>();
    public RendererOutputViewModel viewModel;

    public TextView titleView;
    public ImageView backButton;
    public RecyclerView listView;

    /**
     * Passes each current renderer UUID from the app settings to the view model.
     */
    public Observer<String> outputUuidObserver = new Observer<String>() {
        @Override
        public void onChanged(String value) {
            viewModel.setRendererId(value);
        }
    };

    /**
     * One instance observes five live values. A change only calls notifyListChanged and does not
     * rebuild items, so the set of rows stays as buildItems left it.
     */
    public Observer<Boolean> outputObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean value) {
            if (value != null) notifyListChanged();
        }
    };
    /**
     * Refreshes the list and clears the renderer-changed event.
     */
    public Observer<Boolean> outputModeObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean value) {
            if (value != null) {
                notifyListChanged();
                // Posting null makes this observer skip the value, so a renderer-changed event
                // delivered again on re-observe does not refresh twice.
                viewModel.rendererChangedLiveData.postValue(null);
            }
        }
    };
    // Mandatory constructor for instantiating the fragment.
    public DigitalAudioFragment() {
    }

    private void setUsbSpdifMode(Boolean value) {
        viewModel.setUsbSpdifMode(value);
    }

    private Boolean getUsbSpdifMode() {
        return viewModel.isUsbSpdifEnabled();
    }

    /**
     * Backs the single "auto" choice row. The selection goes to onVersionChanged, and the current
     * value is read from getMinVersion.
     */
    private void setAutoMode(Integer option) {
        viewModel.onVersionChanged(option);
    }

    private Integer getAutoMode() {
        return viewModel.getMinVersion();
    }

    /**
     * Returns false only in auto mode with USB mode exactly TRUE. For example, auto mode with USB
     * FALSE or null gives true, and non-auto mode gives true whatever the USB mode is.
     */
    private Boolean isOutputEnabled(boolean autoMode) {
        return !autoMode || viewModel.isUsbSpdifEnabled() != Boolean.TRUE;
    }

    private Boolean getOpticalOutput() {
        return viewModel.isOpticalEnabled();
    }

    private void setOpticalOutput(Boolean value) {
        viewModel.setOpticalEnabled(value);
    }

    private Boolean getCoaxialBncOutput() {
        return viewModel.isBncEnabled();
    }

    private void setCoaxialBncOutput(Boolean value) {
        viewModel.setBncEnabled(value);
    }

    private Boolean getCoaxialRcaOutput() {
        return viewModel.isCoaxialEnabled();
    }

    private void setCoaxialRcaOutput(Boolean value) {
        viewModel.setCoaxialEnabled(value);
    }

    private Boolean getAesOutput() {
        return viewModel.isAesEnabled();
    }

    private void setAesOutput(Boolean value) {
        viewModel.setAesEnabled(value);
    }

    public final void initView(Bundle savedInstanceState) {
        // Outputs are refreshed before buildItems, which reads availability from the view model.
        viewModel.refreshOutputs();
        buildItems();
        setupAdapter();

        titleView.setText(StringResources.digital_audio_output_setting);
        backButton.setOnClickListener(this::onBackClick);
    }

    public final void bindViews(View rootView) {
        titleView = rootView.findViewById(ViewIds.tv_title);
        backButton = rootView.findViewById(ViewIds.iv_back);
        listView = rootView.findViewById(ViewIds.rv_list);
    }

    private void onBackClick(View view) {
        viewModel.openOutputSettings();
    }

    /**
     * Up to three sections: the USB/SPDIF selector when isMagicAudioSupported is true, four output
     * toggles when USB output is available, and the auto row when it is not. autoMode is read once
     * here. A change in support therefore needs another buildItems call, while notifyListChanged
     * alone keeps the old sections.
     */
    public final void buildItems() {
        items.clear();
        boolean autoMode = viewModel.isMagicAudioSupported();
        if (autoMode) {
            items.add(new Setting(StringResources.usb__or__spdif_mode));
            // Labels pair with values by position: USB selects TRUE and SPDIF selects FALSE.
            items.add(new ChoicePreference<>(
                    new int[]{StringResources.usb, StringResources.spdif},
                    new Boolean[]{Boolean.TRUE, Boolean.FALSE},
                    this::getUsbSpdifMode, this::setUsbSpdifMode));
        }
        if (viewModel.isUsbOutputAvailable()) {
            // Output items are disabled while USB mode is selected.
            Builder<Boolean> outputEnabled = () -> isOutputEnabled(autoMode);

            items.add(new Setting(StringResources.coaxial_bnc_output).setEnabledSupplier(outputEnabled));
            items.add(new ChoicePreference<>(new int[]{StringResources.off, StringResources.on}, this::getCoaxialBncOutput, this::setCoaxialBncOutput).setEnabledSupplier(outputEnabled));

            items.add(new Setting(StringResources.coaxial_rca_output).setEnabledSupplier(outputEnabled));
            items.add(new ChoicePreference<>(new int[]{StringResources.off, StringResources.on}, this::getCoaxialRcaOutput, this::setCoaxialRcaOutput).setEnabledSupplier(outputEnabled));

            items.add(new Setting(StringResources.aes_output).setEnabledSupplier(outputEnabled));
            items.add(new ChoicePreference<>(new int[]{StringResources.off, StringResources.on}, this::getAesOutput, this::setAesOutput).setEnabledSupplier(outputEnabled));

            items.add(new Setting(StringResources.optical_output).setEnabledSupplier(outputEnabled));
            items.add(new ChoicePreference<>(new int[]{StringResources.off, StringResources.on}, this::getOpticalOutput, this::setOpticalOutput).setEnabledSupplier(outputEnabled));
        }
        if (!autoMode) {
            items.add(new Setting(StringResources.usb_audio_output));
            items.add(new ChoicePreference<>(new int[]{StringResources.auto}, this::getAutoMode, this::setAutoMode));
        }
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
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void notifyListChanged() {
        if (listView != null) {
            RecyclerView.Adapter<?> adapter = listView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    public final void stopObserving() {
        // Uses the AppSettings held by the ConfigManager singleton. startObserving uses the same
        // source, so each removal matches an earlier registration.
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        appSettings.currentRendererUUID.removeObserver(outputUuidObserver);
        appSettings.rendererOutputEnableAes.removeObserver(outputObserver);
        appSettings.rendererOutputEnableCoaxial.removeObserver(outputObserver);
        appSettings.rendererOutputEnableBnc.removeObserver(outputObserver);
        appSettings.rendererOutputEnableOptical.removeObserver(outputObserver);
        appSettings.rendererUSBSPDIFModeLive.removeObserver(outputObserver);

        viewModel.rendererChangedLiveData.removeObserver(outputModeObserver);
    }

    public final void startObserving() {
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        appSettings.currentRendererUUID.observe(this, outputUuidObserver);
        appSettings.rendererOutputEnableAes.observe(this, outputObserver);
        appSettings.rendererOutputEnableCoaxial.observe(this, outputObserver);
        appSettings.rendererOutputEnableBnc.observe(this, outputObserver);
        appSettings.rendererOutputEnableOptical.observe(this, outputObserver);
        appSettings.rendererUSBSPDIFModeLive.observe(this, outputObserver);

        // Registered with the fragment as lifecycle owner, and removed in stopObserving on pause.
        viewModel.rendererChangedLiveData.observe(this, outputModeObserver);
    }

    public final void initViewModel() {
        ViewModelProvider provider = new ViewModelProvider(this);
        viewModel = provider.get(RendererOutputViewModel.class);
    }

    /**
     * Reuses a movable-item adapter by giving it the items list. Otherwise it attaches a new
     * multi-type adapter and a vertical layout, which needs a context.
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
