/*
 * Shows saved playlist names in a filterable list and swaps to a child PlaylistEditFragment when a
 * playlist is selected, sharing a SavedPlaylistsViewModel scoped to the hosting activity.
 * onCreateView binds views, obtains the view model and wires listeners, in that order, because
 * later steps read the fields the earlier ones set. LiveData observers are attached in onResume
 * and removed in onPause. They drive the list contents, the input text color, which container is
 * visible, the delete and replace confirmation dialogs, keyboard hiding and window height. The
 * stateSaved flag stops onDismiss from resetting shared state when dismissal follows
 * onSaveInstanceState.
 */
package app.playlist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.log.LayoutCompat;
import app.log.Logger;
import app.log.UiUtils;

import app.resources.AttributeIds;
import app.resources.Dimens;
import app.resources.LayoutRes;
import app.resources.StringResources;
import app.resources.ViewIds;

import app.settings.AppStateViewModel;
import app.settings.ConfigManager;

import app.playlist.ui.StringItemViewHolder;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;

import java.util.ArrayList;

import app.history.AppSettings;

import app.playlist2.SavedPlaylistsViewModel;

import app.fragment.DummyFragment;

public class PlaylistEditDialog extends DialogFragment {

    public static final String TAG = PlaylistEditDialog.class.getName();

    public TextView titleView;
    public ImageView backButton;
    public ImageView searchButton;
    public EditText searchInput;
    public RecyclerView listView;
    public View subContainer;
    public View mainContainer;
    public View rootView;

    /**
     * Each of these is non-null only while its confirmation dialog is open; the dismiss listeners
     * clear them, and the null check keeps a repeated LiveData value from stacking a second
     * dialog.
     */
    public Dialog replaceDialog;
    public Dialog deleteDialog;
    /**
     * Set true in onSaveInstanceState and reset to false in onCreateView and onResume; onDismiss
     * reads it.
     */
    public boolean stateSaved;
    /**
     * Holds the elapsedRealtime of the previous layout change; 0 means no change has been seen
     * yet, which onLayoutChange uses to skip its time-based reset.
     */
    public long lastLayoutChangeTime;

    public SavedPlaylistsViewModel viewModel;

    public PlaylistEditDialog() {
    }

    /**
     * The observers are kept as final fields so unobserveViewModel can pass the same instances to
     * removeObserver; a new lambda there would not match the registered one.
     */
    public final Observer<ArrayList<String>> listObserver = list -> updateList(list);
    public final Observer<Boolean> focusObserver = b -> updateInputColor(b);
    public final Observer<Integer> subFragmentObserver = integer -> updateSubFragment(integer);
    public final Observer<Integer> deleteObserver = this::showDeleteConfirm;
    public final Observer<String> replaceObserver = s -> confirmReplace(s);
    public final Observer<AppSettings.RootViewInfo> rootViewInfoObserver = e -> onRootViewInfo(e);
    public final Observer<Boolean> hideKeyboardObserver = b -> onHideKeyboard(b);

    /**
     * Only ever set to true in this class, so once the dialog has been stretched, any later
     * measurement that fits switches the height back to WRAP_CONTENT.
     */
    public  boolean needsFullWidth;

    /**
     * Compares this dialog's measured height with the reported root bottom: measured 1200 against
     * bottom 1000 stretches the window to MATCH_PARENT height, and a later 800 against 1000
     * restores WRAP_CONTENT. Nothing happens until the view has a nonzero measured size.
     */
    private void onRootViewInfo(AppSettings.RootViewInfo ri) {
        if(ri != null) {
            final int height = rootView.getMeasuredHeight();
            final int width = rootView.getMeasuredWidth();
            Logger.debug(TAG, "root:" + ri.right + "x" + ri.bottom + " this:" + width +
                    "x" + height);
            if(height > 0 && width > 0) {
                Dialog d = getDialog();
                if(d != null) {
                    Window window = d.getWindow();
                    if(window != null) {
                        if(height > ri.bottom ) {
                            needsFullWidth = true;
                            window.setLayout(getDialogWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
                        } else {
                            if(needsFullWidth) {
                                window.setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on true. When hideSoftInputFromWindow reports that the keyboard was actually
     * hidden, it posts null back to loading, and that null then reaches this observer and is
     * ignored by the null check.
     */
    private void onHideKeyboard(Boolean hide) {
        if(hide != null) {
            Activity activity = getActivity();
            if(hide && activity != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if(imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0)) {
                    AppStateViewModel.getInstance().loading.postValue(null);
                }
            }
        }
    }

    /**
     * A null list is shown as empty. An existing MovableItemAdapter just gets the new items;
     * otherwise the adapter and layout manager are created once. With no adapter yet and no
     * context, the list is dropped.
     */
    private void updateList(ArrayList<String> list) {

        if(list == null) {
            list = new ArrayList<>();
        }

        RecyclerView.Adapter<?> adapter;
        Context context = getContext();
        if((adapter = listView.getAdapter()) instanceof MovableItemAdapter) {
            ((MovableItemAdapter)adapter).setItems(list);
        } else if(context != null) {
            adapter = new MovableItemAdapter<>(
                    list, new StringItemViewHolder.StringItemFactory(context, viewModel));
            listView.setAdapter(adapter);
            listView.setLayoutManager(
                    new LinearLayoutManager(context));
        }
    }

    /**
     * Focuses the input only when no view in the activity holds focus, so it never takes focus
     * from another field.
     */
    private void requestInputFocus() {
        if(!searchInput.isFocused()) {
            Activity activity = getActivity();
            if (activity != null && activity.getCurrentFocus() == null) {
                searchInput.requestFocus();
            }
        }
    }

    /**
     * TRUE gives red; false or null gives the theme's edit text color, or gray when detached.
     * Focus is requested at once and again after 1000 ms in case something cleared it meanwhile.
     */
    private void updateInputColor(Boolean errorColor) {

        Context context = getContext();
        final int color;
        if(errorColor == Boolean.TRUE) {
            color = Color.RED;
        } else {
            color = context != null ?
                    UiUtils.resolveColorAttr(context,
                            AttributeIds.generalEdittextTextColor) :
                    Color.GRAY;
        }

        searchInput.setTextColor(color);
        searchInput.requestFocus();
        searchInput.postDelayed(() -> requestInputFocus(), 1000);
    }

    /**
     * A null index hides the sub container and replaces its fragment with DummyFragment; a
     * non-null index shows a new PlaylistEditFragment. The visibility checks make a repeat a
     * no-op: index 3 then 5 while the sub container is visible does not replace the fragment.
     */
    private void updateSubFragment(Integer index) {
        if(index == null) {
            // No sub fragment
            if(subContainer.getVisibility() == View.VISIBLE) {
                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction transaction =
                        fragmentManager.beginTransaction();
                transaction.replace(ViewIds.fl_sub, new DummyFragment());
                transaction.commit();
                subContainer.setVisibility(View.GONE);
                mainContainer.setVisibility(View.VISIBLE);
            }
        } else if(subContainer.getVisibility() != View.VISIBLE) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction =
                    fragmentManager.beginTransaction();
            transaction.replace(ViewIds.fl_sub, PlaylistEditFragment.newInstance(true));
            transaction.commit();
            subContainer.setVisibility(View.VISIBLE);
            mainContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Posting null to confirmPrompt lets confirmReplace receive null while replaceDialog is
     * already null, so it does nothing, and no later observer re-opens the prompt for the old
     * name.
     */
    private void onReplaceDismissed(DialogInterface dialog) {
        replaceDialog = null;
        viewModel.confirmPrompt.postValue(null);
    }

    /**
     * A non-null name opens the prompt if none is open, and OK loads that playlist; null closes an
     * open prompt. The dismiss listener runs for OK, Cancel and outside cancel alike.
     */
    private void confirmReplace(String pn) {
        if(pn != null) {
            Context context = getContext();
            if (replaceDialog == null && context != null) {
                final int theme = UiUtils.resolveResourceId(context, AttributeIds.dialog_theme);
                AlertDialog.Builder builder = new AlertDialog.Builder(context, theme);
                builder.setMessage(String.format(getString(
                        StringResources.are_you_sure_you_want_to_replace_the_current_playlist_with_s_q),
                        pn));
                builder.setCancelable(true);
                builder.setPositiveButton(StringResources.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        viewModel.loadPlaylist(pn);
                    }
                });
                builder.setNegativeButton(StringResources.cancel, null);
                replaceDialog = builder.create();
                replaceDialog.setOnDismissListener(d -> onReplaceDismissed(d));
                replaceDialog.show();
            }
        } else if(replaceDialog != null) {
            replaceDialog.dismiss();
        }
    }

    /**
     * Posting null to contextIndex makes showDeleteConfirm see null with deleteDialog already
     * cleared, so nothing else happens.
     */
    private void onDeleteDismissed(DialogInterface dialog) {
        deleteDialog = null;
        viewModel.contextIndex.postValue(null);
    }

    /**
     * The index captured when the dialog was built is passed on, not the current contextIndex
     * value.
     */
    private void onDeleteConfirmed(Integer index, DialogInterface dialog, int which) {
        viewModel.requestDeletePlaylist(index);
    }

    /**
     * Mirrors confirmReplace: a non-null index opens a prompt naming the playlist at that index,
     * Yes requests deletion, and null closes an open prompt.
     */
    public void showDeleteConfirm(Integer index) {

        if(index != null) {

            Context context = getContext();
            if(deleteDialog == null && context != null) {
                final int theme = UiUtils.resolveResourceId(context, AttributeIds.dialog_theme);
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        context,
                        theme);
                builder.setMessage(String.format(
                        getString(StringResources.are_you_sure_you_want_to_permenantly_delete_s_q),
                        viewModel.getPlaylistName(index)));
                builder.setPositiveButton(StringResources.yes,
                        (dialog, w) -> onDeleteConfirmed(index, dialog, w));
                builder.setNegativeButton(StringResources.cancel, null);
                deleteDialog = builder.create();
                deleteDialog.setOnDismissListener(d -> onDeleteDismissed(d));
                deleteDialog.show();
            }
        } else if(deleteDialog != null){
            deleteDialog.dismiss();
        }
    }

    /**
     * Used by the anonymous TextWatcher in setupViews to reach the input field.
     */
    public static EditText getSearchInput(PlaylistEditDialog pl) {
        return pl.searchInput;
    }

    /**
     * Back is first offered to tryBackPress, which consumes it whenever the view model exists, so
     * the default dismissal runs only when no view model was obtained.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog =  new Dialog(requireContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                if(!tryBackPress()) {
                    super.onBackPressed();
                }
            }
        };

        Window window = dialog.getWindow();
        if (window != null) {
            // Window features must be requested before content is set, so this is done here before
            // the dialog shows.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            LayoutCompat.configureWindow(window);
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(LayoutRes.dialog_playlist_edit, container, false);
        stateSaved = false;
        bindViews(view);
        initViewModel();
        setupViews(savedInstanceState);

        return view;
    }

    private void onBackClicked(View view) {
        viewModel.cancelSelection();
    }

    private void onSearchClicked(View view) {
        viewModel.clearSelection();
    }

    /**
     * Any exception from the input method service is logged and swallowed, so a failed keyboard
     * request cannot crash dialog setup.
     */
    private void showKeyboard() {
        try {
            Context context = getContext();
            if(context != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.toString());
        }
    }

    /**
     * Posts refreshing true, which onDismiss posts back to false, starts the view model, then
     * wires the listeners. The keyboard is shown 100 ms after the focus request.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void setupViews(Bundle savedInstanceState) {

        AppStateViewModel.getInstance().refreshing.postValue(true);
        viewModel.start();
        addLayoutListener();

        backButton.setOnClickListener(v -> onBackClicked(v));
        searchButton.setOnClickListener(v -> onSearchClicked(v));

        searchInput.addTextChangedListener(new TextWatcher() {

            private void refocusInput() {
                Activity activity = getActivity();
                if (!getSearchInput(PlaylistEditDialog.this).isFocused()) {
                    if (activity != null && activity.getCurrentFocus() == null) {
                        getSearchInput(PlaylistEditDialog.this).requestFocus();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // The refocus is posted after 100 ms and only takes effect if the activity has no
            // focused view by then.
            @Override
            public void afterTextChanged(Editable s) {
                // Refocus after a short delay instead of right away.
                getSearchInput(PlaylistEditDialog.this).postDelayed(() ->refocusInput(), 100);
            }

            // Each edit pushes the whole current text to the view model as the filter.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                viewModel.setFilter(s.toString());
                getSearchInput(PlaylistEditDialog.this).requestFocus();
            }
        });

        searchInput.requestFocus();
        searchInput.postDelayed(() -> showKeyboard(), 100);
    }

    public void bindViews(View view) {

        titleView = view.findViewById(ViewIds.tv_title);
        backButton = view.findViewById(ViewIds.iv_back);
        searchButton = view.findViewById(ViewIds.iv_search);
        searchInput = view.findViewById(ViewIds.et_input);
        listView = view.findViewById(ViewIds.rv_list);
        subContainer = view.findViewById(ViewIds.fl_sub);
        mainContainer = view.findViewById(ViewIds.cl_main);
        rootView = view;
    }

    /**
     * When the root view grows, or keeps its height more than 1000 ms after the previous change,
     * the visible container is toggled GONE then VISIBLE to force a relayout. Old height 600 and
     * new 900 toggles; 600 to 600 after 1.5 s toggles; 600 to 600 after 0.5 s does not. An old
     * height of 0, as on the first layout, never toggles.
     */
    private void onLayoutChange(View v, int l, int t, int r, int b,
            int ol, int ot, int or, int ob) {

        long time = SystemClock.elapsedRealtime();
        int h = b - t;
        int oh = ob - ot;
        boolean needsReset = h == oh && (time - lastLayoutChangeTime) > 1000 &&
                lastLayoutChangeTime != 0;
        if ((h > oh || needsReset) && oh != 0 ) {
            if (mainContainer.getVisibility() == View.VISIBLE) {
                mainContainer.setVisibility(View.GONE);
                mainContainer.setVisibility(View.VISIBLE);
            } else if (subContainer.getVisibility() == View.VISIBLE) {
                subContainer.setVisibility(View.GONE);
                subContainer.setVisibility(View.VISIBLE);
            }
        }
        // Updated on every call, so the 1000 ms window is measured from the most recent layout
        // change, not the last toggle.
        lastLayoutChangeTime = time;
    }

    /**
     * Skipped after onSaveInstanceState; otherwise it undoes the refreshing flag set in setupViews
     * and switches the soft input mode to pan.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if(!stateSaved) {
            AppStateViewModel.getInstance().refreshing.postValue(false);
            Dialog d = getDialog();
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
        // Observers are removed while paused, so confirmation dialogs and list updates are only
        // driven while the fragment is resumed.
        unobserveViewModel();
    }

    @Override
    public void onResume() {
        super.onResume();
        stateSaved = false;
        observeViewModel();
    }

    /**
     * Must remove exactly the set that observeViewModel adds, or a pause and resume cycle would
     * leave duplicate registrations on the shared singletons.
     */
    public final void unobserveViewModel() {
        viewModel.playlists.removeObserver(listObserver);
        viewModel.usingFallbackLive.removeObserver(focusObserver);
        viewModel.selectedIndex.removeObserver(subFragmentObserver);
        viewModel.contextIndex.removeObserver(deleteObserver);
        viewModel.confirmPrompt.removeObserver(replaceObserver);
        AppStateViewModel.getInstance().loading.removeObserver(hideKeyboardObserver);
        ConfigManager.getInstance().getAppSettings().rootViewInfo.removeObserver(rootViewInfoObserver);
    }

    /**
     * Observing with this fragment as owner also removes the observers automatically when it is
     * destroyed.
     */
    public final void observeViewModel() {
        viewModel.playlists.observe(this, listObserver);
        viewModel.usingFallbackLive.observe(this, focusObserver);
        viewModel.selectedIndex.observe(this, subFragmentObserver);
        viewModel.contextIndex.observe(this, deleteObserver);
        viewModel.confirmPrompt.observe(this, replaceObserver);
        AppStateViewModel.getInstance().loading.observe(this, hideKeyboardObserver);
        ConfigManager.getInstance().getAppSettings().rootViewInfo.observe(this, rootViewInfoObserver);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    /**
     * Scoped to the activity, so every ViewModelProvider lookup with the same activity gets this
     * same instance. With no activity, viewModel stays null.
     */
    public final void initViewModel() {
        FragmentActivity activity = getActivity();
        if(activity != null) {
            viewModel = new ViewModelProvider(activity).
                    get(SavedPlaylistsViewModel.class);
        }
    }

    public final void addLayoutListener() {
        rootView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) ->
                onLayoutChange(v, l, t, r, b, ol, ot, or, ob));
    }

    /**
     * Width comes from getDialogWidth. The window sits at the top when the music panel is at the
     * bottom and the tablet UI is off, and at the bottom otherwise. It is always pinned left.
     */
    @SuppressLint("RtlHardcoded")
    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if(d != null) {
            Window window = d.getWindow();
            if(window != null) {
                window.setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                ConfigManager cm = ConfigManager.getInstance();
                AppSettings appSettings = cm.getAppSettings();
                final boolean tabletUI = appSettings.showTabletUI();
                final boolean midJustify = appSettings.getMusicPanelAtBottom() &&
                        !tabletUI;
                int gravity;
                if(midJustify) {
                    // Top justify
                    gravity = Gravity.TOP;
                } else {
                    // Bottom justify
                    gravity = Gravity.BOTTOM;
                }

                window.setGravity(gravity | Gravity.LEFT);
            }
        }
    }

    /**
     * Tablet UI uses the dimension resource, truncated to whole pixels; otherwise, or when
     * detached, the window spans the full width.
     */
    public int getDialogWidth() {
        ConfigManager cm = ConfigManager.getInstance();
        AppSettings appSettings = cm.getAppSettings();
        Context context = getContext();
        if(appSettings.showTabletUI() && context != null) {
            return (int)context.getResources().
                    getDimension(Dimens.tablet_playlist_dialog_width);
        } else {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    /**
     * Returns true, meaning the back press was handled, whenever a view model exists, after asking
     * it to cancel the selection.
     */
    public boolean tryBackPress() {
        if(viewModel != null) {
            viewModel.cancelSelection();
            return true;
        }
        return false;
    }
}
