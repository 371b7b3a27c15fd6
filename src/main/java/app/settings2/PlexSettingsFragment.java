/*
 * Plex account settings screen: sign in, show username and email, show a waiting notice, and sign
 * out with confirmation. The rows are built once, and each row's visible or enabled state comes
 * from a supplier that queries PlexViewModel. When AppSettings LiveData values change, the
 * observers update row titles and call scheduleRefresh, which merges bursts of changes into one
 * delayed notifyDataSetChanged. Signing out is a round trip: the menu asks the view model, the
 * view model signals through codeError, a confirmation dialog appears, and its OK button disables
 * Plex. Observers are active only between onResume and onPause.
 */
package app.settings2;

import android.annotation.SuppressLint;
import android.app.Dialog;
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

import app.data.Builder;
import app.history.AppSettings;
import app.log.UiUtils;
import app.resources.AttributeIds;
import app.resources.LayoutRes;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.settings.ConfigManager;
import app.settings3.MenuItem;
import app.settings3.Indicator;
import app.settings3.Setting;
import app.settings4.PlexViewModel;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;
import com.drataro.upnpcontroller.widget.MultiTypeAdapter;

import java.util.ArrayList;

public class PlexSettingsFragment extends Fragment {
    public static final String TAG = PlexSettingsFragment.class.getName();

    public final ArrayList<Object> items = new ArrayList<>();

    public PlexViewModel viewModel;

    public ImageView backButton;
    public TextView titleView;

    public RecyclerView listView;


    public MenuItem usernameRow;
    public MenuItem friendlyNameRow;
    public MenuItem emailRow;

    /**
     * True while a refresh is posted but has not yet run. It keeps scheduleRefresh to at most one
     * pending post.
     */
    public boolean refreshScheduled = false;
    public final Runnable refreshRunnable =()->onRefreshTimeout();



    public final Observer<String> usernameObserver = value->onUsernameChanged(value);
    public final Observer<String> friendlyNameObserver = value->onFriendlyNameChanged(value);
    public final Observer<String> emailObserver = value->onEmailChanged(value);
    public final Observer<String> codeObserver = value->onCodeChanged(value);
    public final Observer<Boolean> enableObserver = enable->onEnableChanged(enable);

    public final Observer<String> codeSyncObserver = value->setPlexCode(value);
    public final Observer<Boolean> signOutObserver = enable->onSignOutStateChanged(enable);
    public Dialog signOutDialog;


    @SuppressLint("NotifyDataSetChanged")
    public final void refreshList() {
        // The null checks make this a no-op before bindViews or before an adapter is installed.
        if (listView != null) {
            RecyclerView.Adapter adapter = listView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Debounce: the first change posts refreshRunnable with a 200 ms delay, and further changes
     * before it runs are absorbed. For example, username, email and enable changes arriving
     * together cause one refresh, 200 ms after the first.
     */
    public final void scheduleRefresh() {
        if (refreshScheduled == false) {
            refreshScheduled = true;
            listView.postDelayed(refreshRunnable, 200L);
        }
    }

    private void onRefreshTimeout() {
        // The flag is cleared before refreshing, so a change that arrives after this point
        // schedules a new refresh instead of being lost.
        refreshScheduled = false;
        refreshList();
    }

    /**
     * Same install-or-update rule as the other settings screens: a MovableItemAdapter gets the
     * list, otherwise a new MultiTypeAdapter is created, but only when a context is available.
     */
    public final void setupAdapter() {
        RecyclerView.Adapter adapter = listView.getAdapter();
        if (adapter instanceof MovableItemAdapter) {
            ((MovableItemAdapter) adapter).setItems(items);
        } else {
            Context context = getContext();
            if (context != null) {
                listView.setAdapter(new MultiTypeAdapter<>(items, UiUtils.createAdapterMap(context)));
                listView.setLayoutManager(new LinearLayoutManager(context));
            }
        }
    }

    private void signIn() {
        viewModel.enablePlex();
    }

    private void onBackClicked(View v) {
        viewModel.openPlex();
    }


    private Boolean canSignIn() {
        return viewModel.isPlexDisabled();
    }

    private Boolean isUsernameEnabled() {
        return viewModel.isPlexConnected();
    }
    private Boolean canSignOut() {
        return viewModel.isPlexEnabled();
    }
    /**
     * isWaiting and isNotWaiting are exact opposites, so the waiting notice and its replacement
     * spacer are never shown together.
     */
    private Boolean isWaiting() {
        return viewModel.isPlexEnabledWithError();
    }
    private Boolean isNotWaiting() {
        return !viewModel.isPlexEnabledWithError();
    }

    /**
     * The observed value is ignored and the title is read back from the view model. Nothing
     * happens until buildItems has created the row.
     */
    private void onUsernameChanged(String value) {
        if (usernameRow != null) {
            usernameRow.setTitle(viewModel.getPlexUsername());
            scheduleRefresh();
        }
    }
    private void onFriendlyNameChanged(String value) {
        if (friendlyNameRow != null) {
            friendlyNameRow.setTitle(viewModel.getPlexFriendlyName());
            scheduleRefresh();
        }
    }

    private void onEmailChanged(String value) {
        if (emailRow != null) {
            emailRow.setTitle(viewModel.getPlexEmail());
            scheduleRefresh();
        }
    }

    /**
     * Null code or enable values are treated as no change and schedule nothing.
     */
    private void onCodeChanged(String value) {
        if (value != null) {
            scheduleRefresh();
        }
    }

    private void onEnableChanged(Boolean value) {
        if (value != null) {
            scheduleRefresh();
        }
    }


    /**
     * Paired with codeObserver on the same LiveData: that one schedules a redraw, while this one
     * passes every code value, null included, to validation.
     */
    private void setPlexCode(String value) {
        viewModel.validatePlexCode(value);
    }

    /**
     * Does not show the dialog itself. The view model is expected to signal codeError, which
     * signOutObserver turns into the confirmation dialog.
     */
    private void requestSignOut() {
        viewModel.showPlexCodeError();
    }

    private void confirmSignOut(DialogInterface dialogInterface, int which) {
        viewModel.disablePlex();
    }

    /**
     * Clearing the field allows a later request to open a new dialog. Posting null resets
     * codeError, so the dialog is not shown again when observers are re-added on resume.
     */
    private void onSignOutDialogDismissed(DialogInterface content) {
        signOutDialog = null;
        viewModel.codeError.postValue(null);
    }

    private void onSignOutStateChanged(Boolean value) {
        // When the value is Boolean.TRUE, a dialog opens only if none is open and a context
        // exists, so repeated signals never stack dialogs. Any other value closes an open dialog,
        // which runs the dismiss listener.
        if (value == Boolean.TRUE) {
            Context context = getContext();
            if (signOutDialog == null && context != null) {
                int dialogTheme = UiUtils.resolveResourceId(context, AttributeIds.dialog_theme);
                AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
                builder.setMessage(StringResources.plex_confirm_sign_out);
                // Not cancelable, so the dialog can be closed only by its buttons or by the else
                // branch below. Cancel has no listener and only dismisses.
                builder.setCancelable(false);
                builder.setPositiveButton(StringResources.ok, (dialog, which) -> confirmSignOut(dialog, which));
                builder.setNegativeButton(StringResources.cancel, null);
                signOutDialog = builder.create();
                signOutDialog.setOnDismissListener(content -> onSignOutDialogDismissed(content));
                signOutDialog.show();
            }
        } else {
            if (signOutDialog != null) {
                signOutDialog.dismiss();
            }
        }
    }

    /**
     * Builds 10 rows in a fixed order. Row state is computed live by the suppliers, so later state
     * changes only need a notifyDataSetChanged, never a rebuild. usernameRow and emailRow are kept
     * so observers can update their titles in place.
     */
    public final void buildItems() {
        items.clear();
        Builder disableObserver = ()->canSignIn();

        items.add(new Indicator(15).setVisibleSupplier(disableObserver));
        items.add(new MenuItem(StringResources.plex_sign_in, () -> signIn()).setEnabledSupplier(disableObserver).keepOpen());

        // One supplier, true while connected, shows the username and email headers and enables
        // their value rows.
        Builder usernameObserver = ()->isUsernameEnabled();
        items.add(new Setting(StringResources.plex_username).setVisibleSupplier(usernameObserver));
        usernameRow = new MenuItem(viewModel.getPlexUsername()).setEnabledSupplier(usernameObserver);
        items.add(usernameRow);

        items.add(new Setting(StringResources.plex_email).setVisibleSupplier(usernameObserver));
        emailRow = new MenuItem(viewModel.getPlexEmail()).setEnabledSupplier(usernameObserver);
        items.add(emailRow);


        Builder waitingObserver = ()->isWaiting();
        Builder waitedObserver = ()->isNotWaiting();

        items.add(new Setting(StringResources.plex_waiting).setVisibleSupplier(waitingObserver));
        items.add(new Indicator(15).setVisibleSupplier(waitedObserver));

        Builder disableObserver2 = ()->canSignOut();

        // Enabled while Plex is enabled. It starts the confirmation round trip rather than signing
        // out directly.
        items.add(new MenuItem(StringResources.plex_sign_out, () -> requestSignOut()).setEnabledSupplier(disableObserver2).keepOpen());

    }







    /**
     * buildItems must run before setupAdapter so the adapter receives the filled list.
     */
    public final void initUi(Bundle savedInstanceState) {
        buildItems();
        setupAdapter();
        titleView.setText(StringResources.plex_setting);
        backButton.setOnClickListener(v-> onBackClicked(v));
    }


    public final void bindViews(View rootView) {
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
        removeObservers();
    }

    @Override
    public void onResume() {
        super.onResume();
        addObservers();
    }

    public final void removeObservers() {
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        appSettings.currentPlexCodeLive.removeObserver(codeObserver);
        appSettings.currentPlexUsernameLive.removeObserver(usernameObserver);
        appSettings.currentPlexFriendlyNameLive.removeObserver(friendlyNameObserver);
        appSettings.currentPlexEmailLive.removeObserver(emailObserver);
        appSettings.currentPlexEnableLive.removeObserver(enableObserver);
        // enableObserver is attached to two LiveData, so it must be removed from both to mirror
        // addObservers.
        appSettings.currentRendererSupportPlex.removeObserver(enableObserver);
        appSettings.currentPlexCodeLive.removeObserver(codeSyncObserver);
        viewModel.codeError.removeObserver(signOutObserver);
    }

    public final void addObservers() {
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        appSettings.currentPlexCodeLive.observe(this, codeObserver);
        appSettings.currentPlexUsernameLive.observe(this, usernameObserver);
        appSettings.currentPlexFriendlyNameLive.observe(this, friendlyNameObserver);
        appSettings.currentPlexEmailLive.observe(this, emailObserver);
        appSettings.currentPlexEnableLive.observe(this, enableObserver);
        appSettings.currentRendererSupportPlex.observe(this, enableObserver);
        // The code LiveData has two observers: codeObserver redraws and codeSyncObserver
        // validates.
        appSettings.currentPlexCodeLive.observe(this, codeSyncObserver);
        // While registered, a codeError value of true held by the LiveData would reopen the dialog
        // on resume, hence the reset to null when the dialog is dismissed.
        viewModel.codeError.observe(this, signOutObserver);
    }

    public final void initViewModel() {
        viewModel = new ViewModelProvider(this).get(PlexViewModel.class);
    }
}
