/*
 * Lets the user type a name or pick one from a list, on behalf of a fragment-scoped
 * BrowseViewModel2. onCreateView binds the views, obtains the view model, and initViews seeds it
 * from AppStateViewModel's selected item, sets the title from the sort and fills the list.
 * Submitting text through the keyboard action or the search button calls loadSelection. When the
 * loading LiveData turns true, the list is refreshed and loading is reset. While resumed, the
 * dialog also watches AppSettings.rootViewInfo to switch the window between full and wrap-content
 * height, and a layout listener forces the main layout to be laid out again. A dismissal that is
 * not caused by saving state clears the selected item.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.browse3.BrowseViewModel2;
import app.history.AppSettings;
import app.log.LayoutCompat;
import app.log.Logger;
import app.log.UiUtils;
import app.playlist.ui.StringItemHolder;
import app.resources.AttributeIds;
import app.resources.Dimens;
import app.resources.LayoutRes;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;

import com.drataro.upnpcontroller.data.EBrowseSort;
import com.drataro.upnpcontroller.widget.MovableItemAdapter;

import java.util.ArrayList;

public class PlaylistEditDialog extends DialogFragment {
    public static final String TAG = PlaylistEditDialog.class.getName();
    public View rootLayout;
    public View mainLayout;
    public TextView titleText;
    public ImageView backButton;
    public ImageView searchButton;
    public EditText inputEdit;
    public View dividerView;
    public RecyclerView listView;
    public final ArrayList<Object> items = new ArrayList<>();

    public BrowseViewModel2 viewModel;

    /**
     * elapsedRealtime of the previous layout change; 0 means none yet, which prevents a forced
     * refresh on the first pass.
     */
    public long lastResizeTime;

    /**
     * Set in onSaveInstanceState and cleared in onCreateView and onResume, so onDismiss can tell
     * whether the dismissal happened while state was being saved.
     */
    public boolean stateSaved;

    public PlaylistEditDialog() {
        super();
    }

    @NonNull
    public final Observer<Boolean> showListObserver = this::onShowListChanged;

    private void onBackClick(final View view) {
        viewModel.hideLoading();
    }

    /**
     * Gives the root a click listener that does nothing; this makes the root clickable, so it
     * consumes taps instead of passing them through.
     */
    public static void noOpClick(final View view) {
    }

    /**
     * Both Next and Done submit, and returning true marks the action as handled so the keyboard's
     * default behaviour does not run.
     */
    private boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_DONE) {
            submitInput();
            return true;
        }
        return false;
    }

    private void onSearchClick(final View view) {
        submitInput();
    }

    private void onLayoutChange(final View v, final int left, final int top, final int right,
                                final int bottom, final int oldLeft, final int oldTop,
                                final int oldRight, final int oldBottom) {
        // Example: a height going from 800 to 1200 triggers the refresh; an unchanged height 1.5 s
        // after the previous pass also triggers it; an old height of 0 (first layout) never does.
        long now = SystemClock.elapsedRealtime();

        int h1 = bottom - top;
        int h2 = oldBottom - oldTop;
        boolean forceUpdate = false;

        // Same height as before, but more than a second since the last layout pass
        if ((h1 == h2) && (now - lastResizeTime) > 1000 && lastResizeTime != 0) {
                forceUpdate = true;
        }

        if ((h1 > h2 || forceUpdate)
                && h2 != 0
                && mainLayout.getVisibility() == View.VISIBLE) {
            // Switching to GONE and back to VISIBLE makes mainLayout be measured and laid out
            // again.
            mainLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
        }

        lastResizeTime = now;
    }

    private void onShowListChanged(final Boolean show) {
        // Only true refreshes the list; false and null return early without resetting loading.
        if (show != Boolean.TRUE) {
            return;
        }
        final Context context = getContext();
        if (context != null) {
            ArrayList<String> names = viewModel.getNames();
            if (names == null || names.isEmpty()) {
                listView.setVisibility(View.GONE);
            }
            else {
                // An existing MovableItemAdapter is reused via setItems; otherwise the adapter and
                // layout manager are created on this first fill.
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter instanceof MovableItemAdapter) {
                    ((MovableItemAdapter) adapter).setItems(names);
                }
                else {
                    listView.setAdapter(new MovableItemAdapter<>(names, new StringItemHolder.StringItemHolderFactory(context, viewModel)));
                    listView.setLayoutManager(new LinearLayoutManager(context));
                }
                listView.setVisibility(View.VISIBLE);
            }
        }
        // Resets loading after each refresh. postValue applies the change on the main thread
        // later, not immediately.
        viewModel.loading.postValue(null);
    }

    @NonNull
    public final Observer<AppSettings.RootViewInfo> rootInfoObserver = this::onRootInfoChanged;

    /**
     * Records that the window was stretched to full height, so it is shrunk back to wrap-content
     * only after that has happened.
     */
    public boolean wideLayoutApplied = false;
    private void onRootInfoChanged(final AppSettings.RootViewInfo info) {
        if (info == null) {
            return;
        }
        // Measured sizes are 0 before the first measure pass; in that case nothing changes.
        final int h = rootLayout.getMeasuredHeight();
        final int w = rootLayout.getMeasuredWidth();

        Logger.debug(TAG, "root:" + info.right + "x" + info.bottom + " this:" + w + "x" + h);

        if (h > 0 && w > 0) {
            final Dialog dialog = getDialog();
            if (dialog != null) {
                final Window window = dialog.getWindow();
                if (window != null) {
                    // When the content is taller than the root bottom, e.g. 1500 against 1200, the
                    // window switches to full height.
                    if (h > info.bottom) {
                        wideLayoutApplied = true;
                        window.setLayout(getDialogWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
                    }
                    else if (wideLayoutApplied) {
                        window.setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                }
            }
        }
    }

    public final void initViews(Bundle savedInstanceState) {
        final Context context = getContext();
        // The selection is cleared and the source is set from the app-wide selected item before
        // the list is filled from getNames.
        viewModel.clearSelection();

        viewModel.setSource(AppStateViewModel.getInstance().selectedItem.getValue());

        setupLayoutListener();
        rootLayout.setOnClickListener(PlaylistEditDialog::noOpClick);

        backButton.setOnClickListener(this::onBackClick);
        if (context != null) {
            searchButton.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.add_circle_outline));
        }

        // Only the TIDAL and VELTABEX sorts have a title; any other sort leaves it blank.
        if (viewModel.getSort() == EBrowseSort.TIDAL) {
            titleText.setText(StringResources.add_to_tidal_playlist);
        }
        else if (viewModel.getSort() == EBrowseSort.VELTABEX) {
            titleText.setText(StringResources.add_to_veltabex_playlist);
        }
        else {
            titleText.setText("");
        }
        dividerView.setVisibility(View.GONE);

        // Same fill logic as onShowListChanged, except that a new adapter is always created here.
        if (context != null) {
            ArrayList<String> names = viewModel.getNames();
            if (names == null || names.isEmpty()) {
                listView.setVisibility(View.GONE);
            }
            else {
                listView.setAdapter(new MovableItemAdapter<>(names, new StringItemHolder.StringItemHolderFactory(context, viewModel)));
                listView.setLayoutManager(new LinearLayoutManager(context));
                listView.setVisibility(View.VISIBLE);
            }
        }

        inputEdit.requestFocus();
        inputEdit.setOnEditorActionListener(this::onEditorAction);
        searchButton.setOnClickListener(this::onSearchClick);
    }

    public void bindViews(final View parent) {
        rootLayout = parent.findViewById(ViewIds.fl_root);
        mainLayout = parent.findViewById(ViewIds.cl_main);
        titleText = parent.findViewById(ViewIds.tv_title);
        backButton = parent.findViewById(ViewIds.iv_back);
        searchButton = parent.findViewById(ViewIds.iv_search);
        inputEdit = parent.findViewById(ViewIds.et_input);
        dividerView = parent.findViewById(ViewIds.v_divider);
        listView = parent.findViewById(ViewIds.rv_list);
    }

    public final void setupLayoutListener() {
        rootLayout.addOnLayoutChangeListener(this::onLayoutChange);
    }

    public int getDialogWidth() {
        final AppSettings settings = ConfigManager.getInstance().getAppSettings();
        final Context context = getContext();
        // The tablet UI uses a fixed dimension; otherwise, or without a context, the window takes
        // the full width.
        if (settings.showTabletUI() && context != null) {
            return (int) context.getResources().getDimension(Dimens.tablet_playlist_dialog_width);
        }
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        // A back press goes to handleBackPressed first; the default dismissal runs only when that
        // returns false.
        final Dialog dialog = new Dialog(requireContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (!handleBackPressed()) {
                    super.onBackPressed();
                }
            }
        };

        Window window = dialog.getWindow();
        if (window != null) {
            // Window features have to be requested before content is set, which happens after
            // onCreateDialog returns.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            LayoutCompat.configureWindow(window);
        }


        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(LayoutRes.dialog_playlist_edit,
                container, false);

        stateSaved = false;

        bindViews(view);
        initViewModel();
        initViews(savedInstanceState);

        return view;
    }

    @Override
    public void onDismiss(@NonNull final DialogInterface dialog) {
        super.onDismiss(dialog);

        // Skipped while state is being saved, so a recreated dialog keeps the selection. Otherwise
        // the selected item is cleared and the soft input mode is set back to pan.
        if (!stateSaved) {
            AppStateViewModel.getInstance().selectedItem.postValue(null);
            final Dialog d = this.getDialog();
            if (d != null) {
                Window window = d.getWindow();
                if (window != null) {
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with startObserving in onResume, so both observers are active only while the
        // dialog is resumed.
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

    @Override
    @SuppressLint("RtlHardcoded")
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            final Window window = dialog.getWindow();
            if (window != null) {
                // Width comes from getDialogWidth; the height may later be switched by
                // onRootInfoChanged.
                window.setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);

                AppSettings settings = ConfigManager.getInstance().getAppSettings();
                final boolean tabletMode = settings.showTabletUI();

                // The dialog sits at the top when the music panel is at the bottom and the tablet
                // UI is off, and at the bottom otherwise; it is always pinned to LEFT, not START.
                final boolean musicPanelAtBottom = (settings.getMusicPanelAtBottom() && !tabletMode);
                window.setGravity((musicPanelAtBottom ? Gravity.TOP : Gravity.BOTTOM) | Gravity.LEFT);
            }
        }
    }

    /**
     * Consumes the back press whenever the view model exists, calling hideLoading instead of
     * dismissing.
     */
    public boolean handleBackPressed() {
        if (viewModel != null) {
            viewModel.hideLoading();
            return true;
        }
        return false;
    }

    public final void stopObserving() {
        //noinspection ConstantConditions
        ConfigManager.getInstance().getAppSettings().rootViewInfo.removeObserver(rootInfoObserver);
        viewModel.loading.removeObserver(showListObserver);
    }
    public final void submitInput() {
        final Editable editable = inputEdit.getText();
        // A null Editable passes null text to loadSelection.
        final String text = editable == null ? null : editable.toString();
        viewModel.loadSelection(text);
    }

    public final void startObserving() {
        //noinspection ConstantConditions
        ConfigManager.getInstance().getAppSettings().rootViewInfo.observe(this, rootInfoObserver);
        viewModel.loading.observe(this, showListObserver);
    }

    public final void initViewModel() {
        // Scoped to this dialog fragment, so the view model is not shared with the activity.
        viewModel = new ViewModelProvider(this).get(BrowseViewModel2.class);
    }

}
