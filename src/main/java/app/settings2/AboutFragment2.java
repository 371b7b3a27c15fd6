/*
 * Shows an "about" settings screen: a list of server details read from a view model, with an
 * optional release-note entry and an optional reset entry. newInstance stores a server id and
 * release notes in the fragment arguments. onCreateView binds the views, gets the view model, then
 * calls initView, which copies the arguments into the view model, builds the rows and attaches an
 * adapter. Between resume and pause two observers run: a status change rebuilds the list, and a
 * current-server value of TRUE opens a confirmation dialog whose yes button schedules a refresh.
 * initViewModel must run before initView, because both readArguments and buildItems use viewModel.
 */
package app.settings2;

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

import app.player.PlayerController;
import app.remote.DeviceInfo;
import app.remote.VendorChecks;
import app.resources.AttributeIds;
import app.resources.ConfigIds;
import app.resources.LayoutRes;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.log.UiUtils;
import app.settings3.Indicator;
import app.settings3.Message;
import app.settings3.MenuItem;
import app.settings3.Setting;
import app.settings4.ServerInfoViewModel;

import java.util.ArrayList;

public class AboutFragment2 extends Fragment {
    public static final String TAG = AboutFragment2.class.getName();
    private static final String ARG_ID = "ID_KEY";
    private static final String ARG_ABOUT = "ABOUT_KEY";
    /**
     * Row models shown by the list. buildItems clears and refills this same list in place, and
     * setupAdapter hands it to the adapter.
     */
    public final ArrayList<Object> items = new ArrayList<>();
    public ServerInfoViewModel viewModel;
    /**
     * The confirmation dialog while it is showing, and null otherwise. resetObserver checks it so
     * that only one dialog exists at a time, and onDismiss sets it back to null.
     */
    public AlertDialog mAlertDialog;
    public TextView titleView;
    public ImageView backButton;
    public RecyclerView listView;

    public AboutFragment2() {
    }

    /**
     * The values go into the arguments bundle rather than fields, so they survive re-creation of
     * the fragment. readArguments reads them back under the same two keys.
     */
    public static AboutFragment2 newInstance(String id, String releaseNote) {
        AboutFragment2 fragment = new AboutFragment2();
        Bundle args = new Bundle();
        args.putString(ARG_ID, id);
        args.putString(ARG_ABOUT, releaseNote);
        fragment.setArguments(args);
        return fragment;
    }

    private void onBackClick(View view) {
        viewModel.openAbout();
    }

    private void onReleaseNoteClick() {
        viewModel.openReleaseNotes();
    }

    private void onResetClick() {
        viewModel.checkCurrentServer();
    }

    /**
     * Needs bindViews and initViewModel to have run first. readArguments comes before buildItems
     * so that the view model holds the server id and release notes before it is asked for lines.
     */
    public final void initView(Bundle savedInstanceState) {
        readArguments();
        buildItems();
        setupAdapter();

        titleView.setText(StringResources.about);
        backButton.setOnClickListener(this::onBackClick);
    }

    public final void bindViews(View rootView) {
        titleView = rootView.findViewById(ViewIds.tv_title);
        backButton = rootView.findViewById(ViewIds.iv_back);
        listView = rootView.findViewById(ViewIds.rv_list);
    }

    /**
     * Starts with a Setting that has an empty title. If the view model returns null lines, that
     * header is the only row and the reset check is skipped. Each line that has a tab becomes a
     * Message; for example "Firmware\t2.1" gives Message("Firmware", "2.1") and sets the version
     * to "2.1". A line with no tab becomes a plain MenuItem.
     */
    public final void buildItems() {
        items.clear();
        items.add(new Setting(""));
        ArrayList<String> lines = viewModel.getReleaseNoteLines();
        if (lines != null) {
            for (String line : lines) {
                // Splits at the first tab only, so "Model\tX\tY" gives the key "Model" and the
                // value "X\tY".
                int p = line.indexOf("\t");
                if (p >= 0) {
                    String A = line.substring(0, p);
                    String B = line.substring(p + 1);
                    items.add(new Message(A, B));
                    if (A.equals("Release date") && isReleaseNoteSupported()) {
                        // The release-note entry goes directly under the "Release date" row, and
                        // only when isReleaseNoteSupported allows it.
                        items.add(new MenuItem(StringResources.setting_release_note, this::onReleaseNoteClick).keepOpen());
                    }
                    if (A.equals("Firmware")) {
                        String version = B;
                        // The version is set inside the loop, before the reset check below calls
                        // isVersion4OrLater.
                        viewModel.setVersion(version);
                    }
                } else {
                    items.add(new MenuItem(line));
                }
            }
            ResetSupport resetSupport = getResetSupport();
            // With SOME_VER_SUPPORT, a version that isVersion4OrLater rejects gives no reset rows.
            // NOT_SUPPORT gives none in any case.
            if (resetSupport == ResetSupport.TOTALLY_SUPPORT || (resetSupport == ResetSupport.SOME_VER_SUPPORT && viewModel.isVersion4OrLater())) {
                items.add(new Indicator(15));
                // The secondary action calls onResetClick, which asks the view model to check the
                // current server. resetObserver reacts to currentServerLiveData.
                items.add(new MenuItem(StringResources.press_and_hold_to_reset_database).setSecondaryAction(this::onResetClick));
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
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

    /**
     * Removes the same observer instances that startObserving registered, so the observers are
     * active only between resume and pause.
     */
    public final void stopObserving() {
        viewModel.statusLiveData.removeObserver(infoObserver);
        viewModel.currentServerLiveData.removeObserver(resetObserver);
    }

    public final void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            String id = bundle.getString(ARG_ID);
            String releaseNotes = bundle.getString(ARG_ABOUT);
            viewModel.setServerUuid(id);
            viewModel.setReleaseNotes(releaseNotes);
        }
    }

    public final void startObserving() {
        viewModel.statusLiveData.observe(this, infoObserver);
        viewModel.currentServerLiveData.observe(this, resetObserver);
    }

    /**
     * A non-null status rebuilds the rows and re-hands them to the adapter. It then posts null,
     * which this check ignores, so a value delivered again after a later resume is not processed
     * twice.
     */
    public final Observer<Boolean> infoObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean status) {
            if (status != null) {
                buildItems();
                setupAdapter();
                viewModel.statusLiveData.postValue(null);
            }
        }
    };
    /**
     * TRUE shows the dialog if none is open. Any other value, including null, dismisses the dialog
     * that is open.
     */
    public final Observer<Boolean> resetObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean b) {
            Context mContext = getContext();
            // With no context (fragment detached), no dialog is created or dismissed.
            if (mContext == null) return;
            if (b == Boolean.TRUE) {
                if (mAlertDialog == null) {
                    //Popup confirmation
                    int dialogTheme = UiUtils.resolveResourceId(mContext, AttributeIds.dialog_theme);
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext, dialogTheme);
                    builder.setTitle(StringResources.warning);
                    builder.setMessage(StringResources.server_factory_reset);
                    builder.setCancelable(true);
                    builder.setNegativeButton(StringResources.no, null);
                    builder.setPositiveButton(StringResources.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            viewModel.scheduleRefresh();
                        }
                    });

                    mAlertDialog = builder.create();
                    // The dismiss listener runs for yes, no, cancel and an explicit dismiss(). Its
                    // null post then reaches this observer's else branch, which finds no dialog
                    // and does nothing.
                    mAlertDialog.setOnDismissListener(this::onDismiss);
                    mAlertDialog.show();
                }
            } else {
                if (mAlertDialog != null) {
                    mAlertDialog.dismiss();
                }
            }
        }

        private void onDismiss(DialogInterface dialog) {
            mAlertDialog = null;
            viewModel.currentServerLiveData.postValue(null);
        }
    };

    /**
     * Returns TOTALLY_SUPPORT or SOME_VER_SUPPORT only when the config flag is set and the current
     * renderer passes isServerModelOneOrTwo. A model-one renderer gives the version-limited value.
     * No context, no renderer or a cleared flag gives NOT_SUPPORT.
     */
    public ResetSupport getResetSupport() {
        Context context = getContext();
        if (context != null && context.getResources().getBoolean(ConfigIds.setting_support_factory_reset)) {
            PlayerController controller = PlayerController.getInstance();
            DeviceInfo currentRenderer = controller.getCurrentRenderer();
            if (currentRenderer != null && VendorChecks.isServerModelOneOrTwo(currentRenderer)) {
                boolean versionLimited = VendorChecks.isServerModelOne(currentRenderer);
                return versionLimited ? ResetSupport.SOME_VER_SUPPORT : ResetSupport.TOTALLY_SUPPORT;
            }
        }
        return ResetSupport.NOT_SUPPORT;
    }

    /**
     * True only when the config flag is set and the current renderer passes
     * isAllowedForUpsampling. No context or no renderer gives false.
     */
    public boolean isReleaseNoteSupported() {
        Context context = getContext();
        if (context != null && context.getResources().getBoolean(ConfigIds.setting_support_show_release_note)) {
            PlayerController controller = PlayerController.getInstance();
            DeviceInfo currentRenderer = controller.getCurrentRenderer();
            if (currentRenderer != null && VendorChecks.isAllowedForUpsampling(currentRenderer)) {
                return true;
            }
        }
        return false;
    }

    public final void initViewModel() {
        // The provider is scoped to this fragment, so the view model lasts as long as the
        // fragment's owner scope.
        ViewModelProvider provider = new ViewModelProvider(this);
        viewModel = provider.get(ServerInfoViewModel.class);
    }

    /**
     * If the list already has a movable-item adapter, it gets the refilled items list. Otherwise,
     * including the first call when the adapter is null, a multi-type adapter and a vertical
     * linear layout are attached. Without a context nothing is attached.
     */
    public final void setupAdapter() {
        RecyclerView.Adapter<?> adapter = listView.getAdapter();
        if (adapter instanceof com.drataro.upnpcontroller.widget.MovableItemAdapter) {
            com.drataro.upnpcontroller.widget.MovableItemAdapter movableItemAdapter = (com.drataro.upnpcontroller.widget.MovableItemAdapter) adapter;
            movableItemAdapter.setItems(items);
        } else {
            Context context = getContext();
            if (context != null) {
                adapter = new com.drataro.upnpcontroller.widget.MultiTypeAdapter<>(items, UiUtils.createAdapterMap(context));
                listView.setAdapter(adapter);
                listView.setLayoutManager(new LinearLayoutManager(context));
            }
        }
    }

    /**
     * Reset availability levels that getResetSupport returns and buildItems tests.
     */
    public enum ResetSupport {
        NOT_SUPPORT, SOME_VER_SUPPORT, TOTALLY_SUPPORT
    }
}
