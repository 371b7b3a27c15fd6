/*
 * Shows details and actions for one renderer: rows parsed from a name list held by
 * RendererViewModel, an optional public DNS choice and an optional factory-reset item. newInstance
 * packs an id and a text into the arguments. onCreateView binds views, creates the view model and
 * runs setupView, which copies those arguments into the view model, builds the rows and installs
 * the adapter. While the fragment is resumed, three observers rebuild or redraw the list and show
 * or dismiss a reset confirmation dialog; onPause removes them again. The items list and
 * resetDialog are the state these callbacks share.
 */
package app.settings2;

import android.annotation.SuppressLint;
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

import app.log.UiUtils;

import app.player.PlayerController;

import app.remote.DeviceInfo;
import app.remote.VendorChecks;

import app.resources.AttributeIds;
import app.resources.ConfigIds;
import app.resources.LayoutRes;
import app.resources.StringResources;
import app.resources.ViewIds;

import app.settings.ConfigManager;

import app.settings3.ChoicePreference;
import app.settings3.Indicator;
import app.settings3.MenuItem;
import app.settings3.Message;
import app.settings3.Setting;

import app.settings4.RendererViewModel;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;
import com.drataro.upnpcontroller.widget.MultiTypeAdapter;

import java.util.ArrayList;

public class DeviceSettingsFragment extends Fragment {
    public static final String TAG = DeviceSettingsFragment.class.getName();

    public RecyclerView recyclerView;
    public TextView titleText;
    public ImageView backButton;

    public final ArrayList<Object> items = new ArrayList<>();
    public AlertDialog resetDialog;

    public RendererViewModel viewModel;

    /**
     * Stores the values under ID_KEY and ABOUT_KEY, the keys readArguments reads back. The view
     * model receives them only when onCreateView runs setupView.
     */
    public static DeviceSettingsFragment newInstance(String id, String about) {
        DeviceSettingsFragment instance = new DeviceSettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ID_KEY", id);
        bundle.putString("ABOUT_KEY", about);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Returns true only when the resource flag is set and PlayerController's current server is
     * non-null and passes VendorChecks.isAllowedForPlayback. A detached fragment yields false.
     */
    public boolean isFactoryResetSupported() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        boolean isSupported = context.getResources().getBoolean(ConfigIds.setting_support_factory_reset);
        if (isSupported) {
            DeviceInfo currentServer = PlayerController.getInstance().getCurrentServer();
            return currentServer != null && VendorChecks.isAllowedForPlayback(currentServer);
        }
        return false;
    }

    /**
     * Same pattern as isFactoryResetSupported, but uses the release-note resource flag and
     * VendorChecks.isAllowedForUpsampling.
     */
    public boolean isReleaseNoteSupported() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        boolean isSupported = context.getResources().getBoolean(ConfigIds.setting_support_show_release_note);
        if (isSupported) {
            DeviceInfo currentServer = PlayerController.getInstance().getCurrentServer();
            return currentServer != null && VendorChecks.isAllowedForUpsampling(currentServer);
        }
        return false;
    }

    public void initViewModel() {
        viewModel = new ViewModelProvider(this).get(RendererViewModel.class);
    }

    private void onBackClick(View view) {
        viewModel.openRendererSettings();
    }

    /**
     * Does nothing when views are not bound yet or no adapter is set. Every row is redrawn, but
     * items is not rebuilt.
     */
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
     * Same adapter logic as the about screen: replace items on a MovableItemAdapter, otherwise
     * create a MultiTypeAdapter and layout manager when a context exists.
     */
    public final void updateAdapter() {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter instanceof MovableItemAdapter) {
            MovableItemAdapter itemAdapter = (MovableItemAdapter) adapter;
            itemAdapter.setItems(items);
        } else {
            Context context = getContext();
            if (context != null) {
                recyclerView.setAdapter(new MultiTypeAdapter<>(items, UiUtils.createAdapterMap(context)));
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            }
        }
    }

    /**
     * Called through publicDnsObserver. A null emission is ignored; any non-null value triggers a
     * full redraw.
     */
    private void onPublicDnsChanged(Boolean status) {
        if (status != null) {
            notifyAdapterChanged();
        }
    }

    /**
     * This setter and the getter below are handed to the DNS ChoicePreference in buildItems and
     * pass straight through to the view model.
     */
    private void setPublicDnsValue(Boolean value) {
        viewModel.setRendererPublicDns(value);
    }

    private Boolean getPublicDnsValue() {
        return viewModel.getRendererPublicDns();
    }

    /**
     * Secondary action of the factory-reset item. No dialog is opened here; resetObserver opens
     * one when renderersChangedLiveData emits TRUE.
     */
    private void resetRenderer() {
        viewModel.notifyRendererChanged();
    }

    public void setupView(Bundle savedInstanceState) {
        // Runs before buildItems so the view model already holds the uuid and names from the
        // arguments when the rows are built.
        readArguments();
        buildItems();
        updateAdapter();

        titleText.setText(StringResources.about);

        backButton.setOnClickListener(this::onBackClick);
    }

    public void bindViews(View view) {
        titleText = view.findViewById(ViewIds.tv_title);
        backButton = view.findViewById(ViewIds.iv_back);
        recyclerView = view.findViewById(ViewIds.rv_list);
    }

    private void onReleaseNoteClick() {
        viewModel.openReleaseNotes();
    }

    /**
     * Builds a Setting header, then one row per entry of getRendererNameList, then the optional
     * DNS and reset sections. A null list leaves only the header plus those optional sections.
     * refreshMagicAudio runs before the isMagicAudioV18 and isMagicAudioV12 checks below read the
     * view model.
     */
    public void buildItems() {
        viewModel.refreshMagicAudio();

        items.clear();
        items.add(new Setting(""));
        ArrayList<String> list = viewModel.getRendererNameList();
        if (list != null) {
            for (String device: list) {
                // Only the first tab splits. For an entry made of name, tab, 1.0, tab, b, the
                // label is name and the value is 1.0, tab, b. An entry with no tab becomes a plain
                // MenuItem labelled with the whole string.
                int index = device.indexOf("\t");
                if (index >= 0) {
                    String name = device.substring(0, index);
                    String version = device.substring(index + 1);
                    items.add(new Message(name, version));
                    // The release-note item goes directly after the row whose label is exactly
                    // Release date, and only when isReleaseNoteSupported is true.
                    if (name.equals("Release date") && isReleaseNoteSupported()) {
                        items.add(new MenuItem(StringResources.setting_release_note, this::onReleaseNoteClick).keepOpen());
                    }
                } else {
                    items.add(new MenuItem(device));
                }
            }
        }

        // The DNS section (an Indicator, a Setting title and an off/on ChoicePreference) is added
        // only when isMagicAudioV18 is true.
        if (viewModel.isMagicAudioV18()) {
            items.add(new Indicator(15));
            items.add(new Setting(StringResources.use_google_dns));

            items.add(new ChoicePreference<>(new int[] {StringResources.off, StringResources.on},
                    this::getPublicDnsValue,
                    this::setPublicDnsValue));
        }

        // Needs both the resource and server check and isMagicAudioV12. resetRenderer is attached
        // as the item's secondary action, not its primary click.
        if (isFactoryResetSupported() && viewModel.isMagicAudioV12()) {
            items.add(new Indicator(15));
            items.add(new MenuItem(StringResources.press_and_hold_to_factory_reset).setSecondaryAction(this::resetRenderer));
        }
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
    public final Observer<Boolean> statusObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean enabled) {
            // On a non-null status, rebuilds and reinstalls the rows, then posts null back. That
            // null reaches this observer again and is skipped, so the status is not processed a
            // second time when LiveData replays its value on the next observe in onResume.
            if (enabled != null) {
                buildItems();
                updateAdapter();
                viewModel.statusLiveData.postValue(null);
            }
        }
    };

    /**
     * Keeps at most one confirmation dialog, tracked in resetDialog. TRUE opens one if none is
     * showing; FALSE or null dismisses an open one.
     */
    public final Observer<Boolean> resetObserver = new Observer<Boolean>() {
        // Runs on cancel, No, Yes or any dismiss. Clearing resetDialog lets a later TRUE open a
        // new dialog. Posting null stops the old TRUE from reopening it when the observer is
        // registered again.
        private void onDismissed(DialogInterface dialog) {
            resetDialog = null;
            viewModel.renderersChangedLiveData.postValue(null);
        }

        // Yes button. The dialog dismisses itself afterwards, so onDismissed also runs after
        // confirmFactoryReset.
        private void onAgreed(DialogInterface dialog, int which) {
            viewModel.confirmFactoryReset();
        }

        @Override
        public void onChanged(Boolean enabled) {
            Context context = getContext();
            if (context != null) {
                if (enabled == Boolean.TRUE) {
                    if (resetDialog == null) {
                        // The dialog theme is resolved from an attribute of the current context's
                        // theme.
                        int theme = UiUtils.resolveResourceId(context, AttributeIds.dialog_theme);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, theme);
                        builder.setTitle(StringResources.warning);
                        builder.setMessage(StringResources.reset_instruction);
                        builder.setCancelable(true);
                        builder.setNegativeButton(StringResources.no, null);
                        builder.setPositiveButton(StringResources.yes, this::onAgreed);
                        resetDialog = builder.create();
                        resetDialog.setOnDismissListener(this::onDismissed);
                        resetDialog.show();
                    }
                } else {
                    if (resetDialog != null) {
                        resetDialog.dismiss();
                    }
                }
            }
        }
    };

    /**
     * Kept in a field so the same instance is passed to both observe and removeObserver.
     */
    public final Observer<Boolean> publicDnsObserver = this::onPublicDnsChanged;

    /**
     * Must mirror observeLiveData; each removal needs the exact observer instance that was
     * registered.
     */
    public void removeObservers() {
        viewModel.statusLiveData.removeObserver(statusObserver);
        viewModel.renderersChangedLiveData.removeObserver(resetObserver);
        ConfigManager.getInstance().getAppSettings().currentPublicDNSLive.removeObserver(publicDnsObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        removeObservers();
    }

    /**
     * Without arguments, the view model keeps the uuid and names it already had. A missing key
     * yields null from getString, and that null is passed on.
     */
    public void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            String id = bundle.getString("ID_KEY");
            String about = bundle.getString("ABOUT_KEY");

            viewModel.setRendererUuid(id);
            viewModel.setRendererNames(about);
        }
    }

    /**
     * Observed with the fragment as lifecycle owner. LiveData delivers its latest value on
     * registration, which the null resets above keep from being processed twice.
     */
    public void observeLiveData() {
        viewModel.statusLiveData.observe(this, statusObserver);
        viewModel.renderersChangedLiveData.observe(this, resetObserver);
        ConfigManager.getInstance().getAppSettings().currentPublicDNSLive.observe(this, publicDnsObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        observeLiveData();
    }
}
