/*
 * Lets the user type a playlist name, either to rename the selected saved playlist (edit mode) or
 * to name a playlist being saved (save mode). The boolean fragment argument fixes the mode once,
 * in onCreateView, and decides which of the two activity-scoped view models is fetched. In save
 * mode the fragment observes PlaylistSaveViewModel between onResume and onPause, so list updates,
 * text-colour flags, name prefills and keyboard-hide signals flow into the views. Typing in save
 * mode feeds the view model's filter. Pressing Next/Done on the keyboard or the action button
 * routes the text through submit to the view model call for the current mode.
 */
package app.playlist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.log.Logger;
import app.log.UiUtils;

import app.playlist.ui.StringItemHolder;

import app.playlist2.PlaylistSaveViewModel;
import app.playlist2.SavedPlaylistsViewModel;

import app.resources.AttributeIds;
import app.resources.LayoutRes;
import app.resources.StringResources;
import app.resources.ViewIds;

import app.settings.AppStateViewModel;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;

import java.util.ArrayList;

public class PlaylistEditFragment extends Fragment {
    /**
     * Used as the log tag when showing the keyboard fails.
     */
    public static final String TAG = PlaylistEditFragment.class.getName();
    public PlaylistSaveViewModel playlistViewModel;
    public SavedPlaylistsViewModel editViewModel;
    public ImageView backButton;
    public ImageView searchButton;
    public TextView titleView;
    public View rootLayout;
    public View dividerView;
    public EditText inputField;
    public RecyclerView listView;
    public View mainLayout;
    /**
     * Set only from the fragment arguments; without arguments it keeps its default of false, which
     * is save mode.
     */
    public boolean editMode;
    /**
     * Elapsed-realtime millis of the previous root layout change; 0 means no change has been seen
     * yet, which onLayoutChange uses to skip its timing test.
     */
    public long lastLayoutChangeTime;
    /**
     * Each observer is built once in the constructor and kept, so observeViewModels and
     * unobserveViewModels pass the same instance; a fresh method reference in removeObserver would
     * not match the registered one.
     */
    public final Observer<ArrayList<String>> playlistsObserver;
    public final Observer<Boolean> inputColorObserver;
    public final Observer<String> inputTextObserver;
    public final Observer<Boolean> keyboardHideObserver;

    public PlaylistEditFragment() {
        playlistsObserver = this::updatePlaylists;
        inputColorObserver = this::setInputTextColor;
        inputTextObserver = this::setInputText;
        keyboardHideObserver = this::onKeyboardHideRequested;
    }

    /**
     * Paints the input red when the view model reports it is using a fallback, otherwise the
     * theme's edit-text colour, or gray if the fragment is detached and no context can resolve the
     * attribute.
     */
    private void setInputTextColor(Boolean usingFallback) {
        Context context = getContext();
        inputField.setTextColor(usingFallback == Boolean.TRUE ? Color.RED :
            (context != null ?
                UiUtils.resolveColorAttr(context,AttributeIds.generalEdittextTextColor) :
                Color.GRAY));
        inputField.requestFocus();
        // Second focus attempt one second later, made only if nothing in the activity holds focus
        // by then.
        inputField.postDelayed(this::requestFocusIfNone, 1000L);
    }

    /**
     * Handles a one-shot name prefill: sets the text, focuses the field and puts the cursor after
     * the last character.
     */
    private void setInputText(String text) {
        if (text != null) {
            inputField.setText(text);
            inputField.requestFocus();
            inputField.setSelection(text.length());
            // Posting null consumes the request; that null then arrives back here and is ignored
            // by the null check, so the same name is not applied again.
            playlistViewModel.newNameRequest.postValue(null);
        }
    }

    /**
     * Driven by AppStateViewModel.loading; null and false do nothing, and true hides the soft
     * keyboard for the input's window.
     */
    private void onKeyboardHideRequested(Boolean hide) {
        if (hide != null) {
            FragmentActivity activity = getActivity();
            if (hide && activity != null) {
                InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0)) {
                    // Only when the keyboard was actually open and is now hidden does it clear the
                    // loading flag. The null it posts comes back into this method and is ignored.
                    AppStateViewModel.getInstance().loading.postValue(null);
                }
            }
        }
    }

    /**
     * Stores the mode under the key that readArguments reads back, so the key strings in both
     * places must match.
     */
    public static PlaylistEditFragment newInstance(boolean editMode) {
        PlaylistEditFragment fragment = new PlaylistEditFragment();
        Bundle args = new Bundle();
        args.putBoolean("EDIT_LOAD_DATA__MODE", editMode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * In save mode it asks the view model to leave the current mode after a delay; in edit mode it
     * clears the selection. Each view model is null-checked because only the one for the active
     * mode is ever fetched.
     */
    private void onBackClicked(View view) {
        if (playlistViewModel != null) {
            playlistViewModel.resetModeDelayed();
        }
        if (editViewModel != null) {
            editViewModel.clearSelection();
        }
    }

    /**
     * Run from a 100 ms post in setupListeners; any exception from the input method manager is
     * logged rather than thrown.
     */
    private void showKeyboard() {
        try {
            Context context = getContext();
            if (context != null) {
                InputMethodManager imm = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
    }

    /**
     * Consumes only the Next and Done actions by submitting the text; returning false for other
     * actions leaves them to the default handling.
     */
    private boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
        if (action == EditorInfo.IME_ACTION_NEXT ||
            action == EditorInfo.IME_ACTION_DONE) {
            submit();
            return true;
        }
        return false;
    }

    private void onSearchClicked(View view) {
        submit();
    }

    /**
     * Deliberately empty. Setting a click listener on the root makes it clickable, so taps on the
     * backdrop are absorbed here instead of reaching views underneath.
     */
    public static void onRootClicked(View view) {
    }

    /**
     * Listens to size changes of the root, for example when the soft keyboard opens or closes.
     */
    private void onLayoutChange(View view, int left, int top, int right, int bottom,
                                int oldLeft, int oldTop, int oldRight, int oldBottom) {
        long now = SystemClock.elapsedRealtime();
        int height = bottom - top;
        int oldHeight = oldBottom - oldTop;
        boolean sameSize = height == oldHeight;
        // Example: the height grows from 800 to 1200 px with oldHeight non-zero and the main
        // layout visible, so it is hidden and shown again. With both heights at 1200, it does the
        // same only when the previous change was over 1000 ms ago and was not the first one. A
        // shrink, or a first layout with oldHeight 0, does nothing.
        boolean significant = (now - this.lastLayoutChangeTime) > 1000L &&
            this.lastLayoutChangeTime != 0L;
        // Toggling visibility forces the main layout to be laid out again
        if (((height > oldHeight) || (sameSize && significant)) && oldHeight != 0 &&
            this.mainLayout.getVisibility() == View.VISIBLE) {
            this.mainLayout.setVisibility(View.GONE);
            this.mainLayout.setVisibility(View.VISIBLE);
        }
        // Updated on every call, so the 1000 ms window is measured from the most recent layout
        // change, whether or not it caused a toggle.
        this.lastLayoutChangeTime = now;
    }

    /**
     * A null list is shown as empty. The existing adapter is reused when there is one; otherwise a
     * new adapter and vertical layout manager are created, which needs a context, so while
     * detached and without an adapter nothing is shown.
     */
    private void updatePlaylists(ArrayList<String> playlists) {
        if (playlists == null) {
            playlists = new ArrayList<>();
        }
        Context context = getContext();
        RecyclerView.Adapter adapter = this.listView.getAdapter();
        if (adapter instanceof MovableItemAdapter) {
            MovableItemAdapter itemAdapter = (MovableItemAdapter) adapter;
            itemAdapter.setItems(playlists);
        } else if (context != null) {
            this.listView.setAdapter(new MovableItemAdapter<>(playlists,
                new StringItemHolder.StringItemHolderFactory(context,
                    this.playlistViewModel)));
            this.listView.setLayoutManager(new LinearLayoutManager(context));
        }
    }

    /**
     * Grabs focus only if the input lacks it and no other view in the activity is focused, so it
     * never takes focus away from another field.
     */
    private void requestFocusIfNone() {
        Activity activity = getActivity();
        if (!this.inputField.isFocused() && activity != null &&
            activity.getCurrentFocus() == null) {
            this.inputField.requestFocus();
        }
    }

    /**
     * Must run before initViewModels, because editMode decides which view model is fetched.
     */
    public final void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.editMode = bundle.getBoolean("EDIT_LOAD_DATA__MODE",false);
        }
    }

    /**
     * Mirrors observeViewModels; in edit mode nothing was registered, so nothing is removed.
     */
    public final void unobserveViewModels() {
        if (!this.editMode) {
            this.playlistViewModel.playlists.removeObserver(this.playlistsObserver);
            this.playlistViewModel.usingFallbackLive.removeObserver(this.inputColorObserver);
            this.playlistViewModel.newNameRequest.removeObserver(this.inputTextObserver);
            AppStateViewModel stateViewModel = AppStateViewModel.getInstance();
            stateViewModel.loading.removeObserver(this.keyboardHideObserver);
        }
    }

    /**
     * Edit mode passes the current text, or null if the field has no Editable, to renameSelected.
     */
    public final void submit() {
        if (this.editMode) {
            Editable editable = this.inputField.getText();
            String newName = editable != null ? editable.toString() : null;
            this.editViewModel.renameSelected(newName);
        } else {
            // In save mode the current mode chooses the call; with no mode set, submit does
            // nothing, and OverwritePlaylist has no branch that acts on the text.
            PlaylistSaveViewModel.PlaylistMode mode = this.playlistViewModel.mode.getValue();
            if (mode != null) {
                Editable editable = this.inputField.getText();
                String text = editable != null ? editable.toString() : null;
                switch (mode) {
                    case NewPlaylist:
                        this.playlistViewModel.saveOrConfirmName(text);
                        break;
                    case TidalPlaylist:
                        this.playlistViewModel.saveToTidal(text);
                        break;
                    case VeltabexPlaylist:
                        this.playlistViewModel.saveToVeltabex(text);
                        break;
                    case OverwritePlaylist:
                        break;
                }
            }
        }
    }

    /**
     * Registers only in save mode, with this fragment as lifecycle owner. Because it runs from
     * onResume, each LiveData that already holds a value delivers it right away, for example a
     * pending name request.
     */
    public final void observeViewModels() {
        if (!this.editMode) {
            this.playlistViewModel.playlists.observe(this, this.playlistsObserver);
            this.playlistViewModel.usingFallbackLive.observe(this, this.inputColorObserver);
            this.playlistViewModel.newNameRequest.observe(this, this.inputTextObserver);
            AppStateViewModel stateViewModel = AppStateViewModel.getInstance();
            stateViewModel.loading.observe(this, this.keyboardHideObserver);
        }
    }

    /**
     * Both view models are scoped to the activity, so this fragment shares instances with the
     * dialog that hosts it. Only the one for the active mode is set and the other stays null;
     * without an activity, neither is set.
     */
    public final void initViewModels() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (editMode) {
                this.editViewModel = new ViewModelProvider(activity).get(SavedPlaylistsViewModel.class);
            } else {
                this.playlistViewModel = new ViewModelProvider(activity).get(PlaylistSaveViewModel.class);
            }
        }
    }

    /**
     * Sets the icon, title and list visibility for the current mode. It runs from setupListeners
     * and again from each onResume, so it picks up a mode that changed while paused.
     */
    public final void updateUi() {
        Context context = getContext();
        if (context != null) {
            PlaylistSaveViewModel.PlaylistMode mode;
            if (editMode) {
                this.searchButton.setImageResource(UiUtils.resolveResourceId(context,
                    AttributeIds.button_icon_edit));
                this.titleView.setText(StringResources.rename_playlist);
                this.dividerView.setVisibility(View.GONE);
                this.listView.setVisibility(View.GONE);
            } else if ((mode = this.playlistViewModel.mode.getValue()) == null) {
                this.titleView.setText("");
                this.dividerView.setVisibility(View.GONE);
                this.listView.setVisibility(View.GONE);
            } else {
                switch (mode) {
                    case NewPlaylist:
                        this.searchButton.setImageResource(UiUtils.resolveResourceId(context,
                            AttributeIds.button_icon_save));
                        this.titleView.setText(StringResources.create_new_playlist);
                        this.dividerView.setVisibility(View.VISIBLE);
                        this.listView.setVisibility(View.VISIBLE);
                        // The filter flag is set before start(), so that call sees the value for
                        // this mode: off for creating a new name, on when picking an existing
                        // playlist to overwrite.
                        this.playlistViewModel.filterEnabled = false;
                        this.playlistViewModel.start();
                        break;
                    case OverwritePlaylist:
                        this.searchButton.setImageResource(UiUtils.resolveResourceId(context,
                            AttributeIds.button_icon_search_rev));
                        this.titleView.setText(StringResources.overwrite_existing_playlist);
                        this.dividerView.setVisibility(View.VISIBLE);
                        this.listView.setVisibility(View.VISIBLE);
                        this.playlistViewModel.filterEnabled = true;
                        this.playlistViewModel.start();
                        break;
                    case TidalPlaylist:
                        this.searchButton.setImageResource(UiUtils.resolveResourceId(context,
                            AttributeIds.button_icon_save));
                        this.titleView.setText(StringResources.save_tidal_item_to_tidal_playlist);
                        // The two remote-save modes show no local playlist list.
                        this.dividerView.setVisibility(View.GONE);
                        this.listView.setVisibility(View.GONE);
                        break;
                    case VeltabexPlaylist:
                        this.searchButton.setImageResource(UiUtils.resolveResourceId(context,
                            AttributeIds.button_icon_save));
                        this.titleView.setText(StringResources.save_veltabex_item_to_veltabex_playlist);
                        this.dividerView.setVisibility(View.GONE);
                        this.listView.setVisibility(View.GONE);
                        break;
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutRes.dialog_playlist_edit,
            container, false);
        // Order matters: arguments before view models because editMode picks the view model, and
        // views plus view models before listeners because setupListeners uses both.
        readArguments();
        bindViews(root);
        initViewModels();
        setupListeners(savedInstanceState);
        return root;
    }

    /**
     * Observers are removed while paused and added again in onResume, so view updates only arrive
     * while the fragment is in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        unobserveViewModels();
    }

    @Override
    public void onResume() {
        super.onResume();
        observeViewModels();
        updateUi();
    }

    /**
     * Wires the views after the first updateUi. In edit mode it pre-fills the name of the selected
     * playlist; in save mode it makes typing drive the list filter.
     */
    public final void setupListeners(Bundle savedInstanceState) {
        updateUi();
        setupLayoutListener();
        rootLayout.setOnClickListener(PlaylistEditFragment::onRootClicked);
        backButton.setOnClickListener(this::onBackClicked);
        String overwritePlaylistName = null;
        if (this.editMode) {
            Integer index = this.editViewModel.selectedIndex.getValue();
            ArrayList<String> playlists = this.editViewModel.playlists.getValue();
            // The selected index is checked against the list. Example: index 3 with three
            // playlists, or a null list, clears the selection and leaves the field empty instead
            // of reading out of range.
            if (playlists == null || index == null || index < 0 || index >= playlists.size()) {
                this.editViewModel.selectedIndex.postValue(null);
            } else {
                overwritePlaylistName = playlists.get(index);
            }
        } else {
            this.inputField.addTextChangedListener(new TextWatcher () {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every keystroke becomes the view model's filter string, and focus is kept on
                    // the field.
                    getPlaylistViewModel(PlaylistEditFragment.this).setFilter(s.toString());
                    getInputField(PlaylistEditFragment.this).requestFocus();
                }
                @Override
                public void afterTextChanged(Editable s) {
                    TextWatcher watcher = this;
                    // After each edit, a refocus 100 ms later, in case the list update took focus
                    // away.
                    getInputField(PlaylistEditFragment.this).postDelayed(() -> refocusInput(), 100L);
                }
                private void refocusInput() {
                    Activity activity = getActivity();
                    if (!getInputField(PlaylistEditFragment.this).isFocused() &&
                        activity != null && activity.getCurrentFocus() == null) {
                        getInputField(PlaylistEditFragment.this).requestFocus();
                    }
                }
            });
        }
        // Non-empty names go into the field with the cursor after the last character; otherwise
        // the field is just focused.
        if (!TextUtils.isEmpty(overwritePlaylistName)) {
            this.inputField.setText(overwritePlaylistName);
            this.inputField.requestFocus();
            this.inputField.setSelection(overwritePlaylistName.length());
        } else {
            this.inputField.requestFocus();
        }
        // Delayed by 100 ms so the keyboard is requested after the view has been attached and
        // focused.
        this.inputField.postDelayed(this::showKeyboard, 100);
        this.inputField.setOnEditorActionListener(this::onEditorAction);
        this.searchButton.setOnClickListener(this::onSearchClicked);
    }

    /**
     * Looks up every view used by this fragment in the inflated root; it must run before updateUi,
     * setupListeners and the observers touch these fields.
     */
    public final void bindViews(View root) {
        this.rootLayout = root.findViewById(ViewIds.fl_root);
        this.mainLayout = root.findViewById(ViewIds.cl_main);
        this.titleView = root.findViewById(ViewIds.tv_title);
        this.backButton = root.findViewById(ViewIds.iv_back);
        this.searchButton = root.findViewById(ViewIds.iv_search);
        this.inputField = root.findViewById(ViewIds.et_input);
        this.dividerView = root.findViewById(ViewIds.v_divider);
        this.listView = root.findViewById(ViewIds.rv_list);
    }

    public final void setupLayoutListener() {
        this.rootLayout.addOnLayoutChangeListener(this::onLayoutChange);
    }

    /**
     * Static accessors that let the anonymous TextWatcher read the current field and view model
     * from the enclosing instance.
     */
    public static EditText getInputField(PlaylistEditFragment self) {
        return self.inputField;
    }

    public static PlaylistSaveViewModel getPlaylistViewModel(PlaylistEditFragment self) {
        return self.playlistViewModel;
    }
}
