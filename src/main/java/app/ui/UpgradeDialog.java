/*
 * Shows a non-cancelable dialog that follows a device firmware upgrade. While the dialog is
 * resumed, it observes AppSettings.upgradeDisplay. Each SourceStatus is pushed into the
 * fragment-scoped DeviceViewModel, and updateUiForState then draws one of four screens: ask to
 * start, downloading, upgrading or cancelling. Each screen sets the header and title, wires its
 * buttons to view model actions and hands UiUtils.showOnlyGone the subset of controlViews it wants
 * shown. A dismissal that is not caused by saving state posts false to
 * AppStateViewModel.isVisible.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.browse3.DeviceViewModel;
import app.log.UiUtils;
import app.player.PlayerController;
import app.remote.DeviceInfo;
import app.remote.SourceStatus;
import app.remote.VendorChecks;
import app.resources.ConfigIds;
import app.resources.LayoutRes;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UpgradeDialog extends DialogFragment{
    public static final String TAG = UpgradeDialog.class.getName();
    public DeviceViewModel viewModel;
    /**
     * Set in onSaveInstanceState and cleared in onCreateView and onResume; it tells onDismiss
     * whether to report the dialog as hidden.
     */
    public boolean stateSaved;

    public TextView headerText;
    public TextView titleText;
    public TextView messageText;
    public View loadingView;
    public ProgressBar progressBar;
    public TextView yesButton;
    public TextView noButton;
    public TextView infoText;
    /**
     * The full set of toggled views, passed to UiUtils.showOnlyGone by each state method together
     * with the views that state shows.
     */
    public List<View> controlViews;

    @NonNull
    public final Observer<SourceStatus> stateObserver = this::onUpgradeStateChanged;
    private void onUpgradeStateChanged(final SourceStatus upgradeState) {
        // The device is stored before the redraw so that updateUiForState reads the new state.
        viewModel.setDevice(upgradeState);
        updateUiForState();
    }

    private void onCancelUpgradeClick(final View view) {
        viewModel.clearAlert();
    }

    private void onYesClick(final View view) {
        viewModel.acceptUpgrade();
    }

    private void onNoClick(final View view) {
        viewModel.declineUpgrade();
    }

    private void onInfoClick(final View view) {
        viewModel.openReleaseNotes();
    }

    private void onCancelDownloadClick(final View view) {
        viewModel.cancelUpgradeDownload();
    }

    public final void bindViews(final View parent) {
        headerText = parent.findViewById(ViewIds.tv_header);
        titleText = parent.findViewById(ViewIds.tv_title);
        messageText = parent.findViewById(ViewIds.tv_msg);

        loadingView = parent.findViewById(ViewIds.pb_loading);
        progressBar = parent.findViewById(ViewIds.pb_progress);
        yesButton = parent.findViewById(ViewIds.tv_yes);
        noButton = parent.findViewById(ViewIds.tv_no);
        infoText = parent.findViewById(ViewIds.tv_info);

        // headerText and titleText are not in this list; updateHeader and the state methods manage
        // them directly.
        controlViews = Arrays.asList(messageText, loadingView, progressBar, yesButton, noButton, infoText);
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            // Requested before the content view is attached, which the window requires.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(LayoutRes.dialog_upgrade,
                container, false);

        // Not cancelable, so the back key and outside taps do not close the dialog.
        this.setCancelable(false);
        stateSaved = false;

        bindViews(view);
        initViewModel();
        setupDialog(savedInstanceState);

        return view;
    }

    @Override
    public void onDismiss(@NonNull final DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only a dismissal made while state is not being saved reports the dialog as no longer
        // visible.
        if (!stateSaved) {
            AppStateViewModel.getInstance().isVisible.postValue(Boolean.FALSE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopObserving();
    }

    @Override
    public void onResume() {
        super.onResume();
        stateSaved = false;
        startObserving();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    public final void stopObserving() {
        ConfigManager.getInstance().getAppSettings().upgradeDisplay.removeObserver(stateObserver);
    }

    public final void startObserving() {
        // Uses the fragment as owner; removal in onPause keeps the observer active only while
        // resumed.
        ConfigManager.getInstance().getAppSettings().upgradeDisplay.observe(this, stateObserver);
    }

    /**
     * For a media server, the info button needs the config flag and a connected server. For other
     * roles, it needs the flag and a current server that passes VendorChecks.isAllowedForMqa.
     * Without a context it is always hidden.
     */
    public boolean shouldShowInfoButton() {
        if ( viewModel.getDeviceType() == SourceStatus.DeviceRole.MEDIA_SERVER) {
            final Context context = getContext();
            return context != null
                    && (context.getResources().getBoolean(ConfigIds.setting_support_show_update_info_btn))
                    && PlayerController.getInstance().isServerConnected();
        }
        else {
            final Context context = getContext();
            if (context != null
                    && context.getResources().getBoolean(ConfigIds.setting_support_show_update_info_btn)) {
                final DeviceInfo device = PlayerController.getInstance().getCurrentServer();
                //noinspection RedundantIfStatement
                if (device != null && VendorChecks.isAllowedForMqa(device)) {
                    return true;
                }
            }
            return false;
        }
    }

    public final void initViewModel() {
        // Scoped to this fragment, so the device state is not shared with the activity.
        viewModel = new ViewModelProvider(this).get(DeviceViewModel.class);
    }

    public final void setupDialog(Bundle savedInstanceState) {
        //no action required
    }

    /**
     * Shows only the no button, relabelled Cancel and wired to clearAlert, with the title aligned
     * to the end.
     */
    public final void showCancellingState(@NonNull final Context context) {
        updateHeader();
        final ArrayList<View> views = new ArrayList<>();
        views.add(noButton);
        noButton.setText(StringResources.cancel);
        noButton.setOnClickListener(this::onCancelUpgradeClick);
        titleText.setText(StringResources.cancelling_upgrade);
        titleText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        UiUtils.showOnlyGone(controlViews, views);
    }

    /**
     * Shows yes and no, the info button when shouldShowInfoButton allows it, and a message chosen
     * by device role.
     */
    public final void showAskForStartState(@NonNull final Context context) {
        updateHeader();

        final ArrayList<View> views = new ArrayList<>();

        views.add(yesButton);
        yesButton.setText(StringResources.yes);
        yesButton.setOnClickListener(this::onYesClick);
        views.add(noButton);
        noButton.setText(StringResources.no);
        noButton.setOnClickListener(this::onNoClick);

        if (shouldShowInfoButton()) {
            views.add(infoText);
            infoText.setOnClickListener(this::onInfoClick);
        }

        views.add(messageText);
        if (viewModel.getDeviceType() == SourceStatus.DeviceRole.MEDIA_SERVER) {
            messageText.setText(StringResources.new_server_firmware);
        }
        else {
            messageText.setText(StringResources.new_renderer_firmware);
        }

        // Vendor and model names fill the format string's placeholders in that order.
        final String titleMessage = String.format(context.getString(StringResources.upgrade_from_s_to_s_q), viewModel.getVendorName(), viewModel.getModelName());
        titleText.setText(titleMessage);
        titleText.setGravity(Gravity.CENTER);
        UiUtils.showOnlyGone(controlViews, views);
    }

    @SuppressLint("SetTextI18n")
    public final void showDownloadingState(@NonNull final Context context) {
        updateHeader();

        final ArrayList<View> views = new ArrayList<>();
        views.add(noButton);
        noButton.setText(StringResources.cancel);
        noButton.setOnClickListener(this::onCancelDownloadClick);
        views.add(progressBar);
        views.add(messageText);

        // The same number drives the bar and the label, e.g. level 37 sets the bar to 37 and the
        // text to "37%".
        final int level = viewModel.getLevel();
        progressBar.setProgress(level);
        messageText.setText(level + "%");

        titleText.setText(StringResources.downloading);

        titleText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        UiUtils.showOnlyGone(controlViews, views);
    }

    public final void updateHeader() {
        final String header = viewModel.getDeviceName();
        // A null or empty device name hides the header instead of showing blank text.
        if (TextUtils.isEmpty(header)) {
            headerText.setVisibility(View.GONE);
        }
        else {
            headerText.setText(header);
            headerText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows only the loading indicator, with no button to act on.
     */
    public final void showUpgradingState(@NonNull final Context context) {
        updateHeader();

        final ArrayList<View> views = new ArrayList<>();
        views.add(loadingView);

        titleText.setText(StringResources.upgrading);
        titleText.setGravity(Gravity.CENTER);
        UiUtils.showOnlyGone(controlViews, views);
    }

    public final void updateUiForState() {
        // Without a context (detached fragment) nothing is redrawn; states other than the four
        // handled here leave the screen as it is.
        final Context context = getContext();
        if (context != null) {
            switch (viewModel.getState()) {
                case ASK_FOR_START:
                    showAskForStartState(context);
                    break;
                case DOWNLOADING:
                    showDownloadingState(context);
                    break;
                case UPGRADING:
                    showUpgradingState(context);
                    break;
                case CANCELING:
                    showCancellingState(context);
                    break;
            }
        }
    }
}
