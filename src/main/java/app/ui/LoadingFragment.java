/*
 * Shows database loading progress by watching three LiveData values held in the shared AppSettings
 * and redrawing a message, a counter and a progress bar. onCreateView binds the views, fetches the
 * activity-scoped BrowseViewModel and wires the exit button. Observation is switched on and off
 * through startObserving and stopObserving, which the observing flag makes safe to call
 * repeatedly. Each of the three observers funnels into updateProgressUi and reads the other two
 * values straight from AppSettings, so every redraw combines the latest of all three. In pager
 * sub-page mode, onPause and onResume leave observation alone and the ToggleListener callbacks
 * drive it instead.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.browse3.BrowseViewModel;
import app.data.ToggleListener;
import app.history.AppSettings;
import app.log.Logger;
import app.resources.LayoutRes;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.settings.ConfigManager;

public class LoadingFragment extends Fragment implements ToggleListener {
    public static final String TAG = LoadingFragment.class.getName();

    /**
     * Read from the PAGER_SUB_PAGE_MODE argument; when true, onPause and onResume no longer start
     * or stop observation.
     */
    public boolean pagerSubPageMode;
    /**
     * True while the three observers are registered; it prevents double registration and makes a
     * repeated stop harmless.
     */
    public boolean observing;

    public TextView msgText;
    public TextView progressText;
    public ProgressBar progressBar;
    public ImageView exitButton;

    public BrowseViewModel viewModel;

    /**
     * The observers are kept in final fields so that removeObserver receives the same instances
     * that observe was given; a fresh method reference would not match.
     */
    @NonNull
    public final Observer<AppSettings.ServerDBProgress> stateObserver = this::onDbProgress;

    @NonNull
    public final Observer<Integer> doubleCheckObserver = this::onDoubleCheckProgress;

    @NonNull
    public final Observer<Float> plistProgressObserver = this::onPlistProgress;

    private void onExitClick(View view) {
        viewModel.closeLoading();
    }

    /**
     * Combines the new DB state with the current double-check counters held in AppSettings.
     */
    private void onDbProgress(@Nullable final AppSettings.ServerDBProgress states) {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        updateProgressUi(states, settings.doubleCheckDBProcess, settings.doubleCheckDBMaxProcess);
    }
    /**
     * Null values are ignored; otherwise the UI is redrawn with the current DB state and the new
     * double-check count.
     */
    private void onDoubleCheckProgress(@Nullable final Integer progress) {
        if (progress != null) {
            AppSettings settings = ConfigManager.getInstance().getAppSettings();
            updateProgressUi(settings.currentServerDBProgressLive.getValue(), progress, settings.doubleCheckDBMaxProcess);
        }
    }
    /**
     * The float only triggers a redraw; the values drawn are the DB state and double-check
     * counters read from AppSettings.
     */
    private void onPlistProgress(@Nullable final Float progress) {
        if (progress != null) {
            AppSettings settings = ConfigManager.getInstance().getAppSettings();
            updateProgressUi(settings.currentServerDBProgressLive.getValue(), settings.doubleCheckDBProcess, settings.doubleCheckDBMaxProcess);
        }
    }

    @Override
    public void onOn() {
        stopObserving();
    }

    @Override
    public void onOff() {
        // startObserving calls getViewLifecycleOwner, which throws IllegalStateException when the
        // fragment has no view; the exception is logged instead of propagated.
        try {
            startObserving();
        }
        catch (IllegalStateException e) {
            Logger.warn(TAG, e.toString());
        }
    }

    public LoadingFragment() {
        super();
    }

    /**
     * Must run after bindViews, because it attaches the click handler to exitButton.
     */
    public final void setupListeners(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("PAGER_SUB_PAGE_MODE")) {
                pagerSubPageMode = args.getBoolean("PAGER_SUB_PAGE_MODE");
            }
        }
        exitButton.setOnClickListener(this::onExitClick);
    }

    public final void bindViews(final View view) {
        msgText = view.findViewById(ViewIds.tv_msg);
        progressText = view.findViewById(ViewIds.tv_progress);
        progressBar = view.findViewById(ViewIds.pb_progress);
        exitButton = view.findViewById(ViewIds.iv_exit);
    }

    public final void stopObserving() {
        if (observing) {
            AppSettings settings = ConfigManager.getInstance().getAppSettings();
            settings.currentServerDBProgressLive.removeObserver(stateObserver);
            settings.doubleCheckDBProcessLive.removeObserver(doubleCheckObserver);
            settings.dbPlistProgress.removeObserver(plistProgressObserver);
            observing = false;
        }
    }
    public final void startObserving() {
        if (!observing) {
            // The view lifecycle owner ties the subscriptions to the view, so LiveData drops them
            // when the view is destroyed.
            LifecycleOwner owner = this.getViewLifecycleOwner();
            AppSettings settings = ConfigManager.getInstance().getAppSettings();
            settings.currentServerDBProgressLive.observe(owner, stateObserver);
            settings.doubleCheckDBProcessLive.observe(owner, doubleCheckObserver);
            settings.dbPlistProgress.observe(owner, plistProgressObserver);
            observing = true;
        }
    }

    public final void initViewModel() {
        final ComponentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Scoped to the activity, so the same BrowseViewModel instance is shared with everything
        // else obtaining it from that activity.
        viewModel = new ViewModelProvider(activity).get(BrowseViewModel.class);
        // If the activity is already resumed, observation begins at once; the observing flag keeps
        // a later onResume from registering twice.
        if (activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            startObserving();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(LayoutRes.fragment_db_loading, container, false);

        // Views are bound first because setupListeners and any redraw use them.
        bindViews(view);
        initViewModel();
        setupListeners(savedInstanceState);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the flag here lets a recreated view register its observers again.
        stopObserving();
    }

    @Override
    public void onPause() {
        super.onPause();
        // In pager sub-page mode, observation is controlled by onOn and onOff instead.
        if ( !pagerSubPageMode ){
            stopObserving();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if ( !pagerSubPageMode ){
            startObserving();
        }
    }

    @SuppressLint("SetTextI18n")
    public final void updateProgressUi(@Nullable final AppSettings.ServerDBProgress progress,
                                  final int doubleCheckProgress,
                                  final int doubleCheckProcessMax) {
        // A null state leaves the whole UI unchanged, visibility included.
        if (progress == null) {
            return;
        }
        boolean visible = false;
        boolean progressVisible = false;
        if (progress.state != null) {
            int max = progress.maxProgress;
            switch (progress.state) {
                case STATE_ANALYZING:
                    msgText.setText(getString(StringResources.analysing)+"...");
                    break;
                case STATE_DELETING:
                    msgText.setText(getString(StringResources.deleting_database) + "...");
                    break;
                case STATE_EXTRACTING:
                    msgText.setText(getString(StringResources.extracting_database)+"...");
                    break;
                case STATE_DOWNLOADING:
                    msgText.setText(getString(StringResources.downloading_database)+"...");
                    break;
                case STATE_LOADING:
                    // The counter appears only for a valid range: progress 3 with max 10 shows the
                    // album label with "3 / 10" and a bar at 3 of 10; max 0 or progress 11 shows
                    // only the message.
                    if (max > 0 && progress.progress >=0 && progress.progress <=max){
                        progressText.setText(getString(StringResources.album)+" "+progress.progress + " / "+progress.maxProgress);
                        progressBar.setMax(progress.maxProgress);
                        progressBar.setProgress(progress.progress);
                        progressVisible = true;
                        visible = true;
                    }
                    // Passes the resource id itself, so TextView resolves the string.
                    msgText.setText(StringResources.loading);
                    break;
                case STATE_LOADINGALBUMS:
                    msgText.setText(getString(StringResources.load_album) + "...");
                    break;
                case STATE_IDLE:
                    msgText.setText(getString(StringResources.indexing_database)+"...");

                    // A grid scale in 0..1 takes priority and is mapped onto a 0..100 bar, e.g.
                    // 0.42 gives 42; outside that range, the double-check counters are used if
                    // both are valid.
                    float progressScale = viewModel.getGridScale();
                    if (progressScale >= 0 && progressScale <=1){

                        progressBar.setMax(100);
                        progressBar.setProgress((int)(100 * progressScale));
                        progressVisible = true;
                    }
                    else if (doubleCheckProgress >= 0 && doubleCheckProcessMax > 0) { // progress is displayed as a double check process
                        progressBar.setMax(doubleCheckProcessMax);
                        progressBar.setProgress(doubleCheckProgress);
                        progressVisible = true;
                    }
                    break;
                case STATE_FAIL:
                case STATE_COMPLETE:
                    msgText.setText(getString(StringResources.indexing_database)+"...");
                    break;
                case STATE_LOAD_SERVER:
                    msgText.setText(getString(StringResources.load_server)+"...");
                    // Both the bar and the counter are made visible without setting their values,
                    // so they keep whatever was last drawn.
                    progressVisible = true;
                    visible = true;
                    break;
            }
        }
        else {
            msgText.setText(getString(StringResources.indexing_database)+"...");
            float progressScale = viewModel.getGridScale();
            if (progressScale >= 0 && progressScale <=1){

                progressBar.setMax(100);
                progressBar.setProgress((int)(100 * progressScale));
                progressVisible = true;
            }
            else if (doubleCheckProgress >= 0 && doubleCheckProcessMax > 0) { // progress is displayed as a double check process
                progressBar.setMax(doubleCheckProcessMax);
                progressBar.setProgress(doubleCheckProgress);
                progressVisible = true;
            }
        }
        // The message is always shown; both flags start false, so the bar and counter are hidden
        // unless a branch set them.
        msgText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(progressVisible?View.VISIBLE:View.GONE);
        progressText.setVisibility(visible?View.VISIBLE:View.GONE);
    }
}
