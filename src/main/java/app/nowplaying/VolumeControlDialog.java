/*
 * A volume popup (seek bar, mute, up and down buttons) that shows and drives renderer volume
 * through a PlayerViewModel shared with the host activity. onCreateView runs bindViews,
 * initViewModel and setupViews in that order, because setup needs both the views and the view
 * model. While resumed it observes mute state and volume-control mode from AppSettings and the
 * view model's volume, refreshing the views, and sends user actions back to the view model.
 * Placement follows the tablet and panel-at-bottom settings: from API 25 it moves the bar inside a
 * full-width window, and below that it sizes and places the window itself.
 */
package app.nowplaying;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.history.AppSettings;
import app.log.UiUtils;
import app.playback.PlayerViewModel;
import app.remote.ToggleMode;
import app.resources.AttributeIds;
import app.resources.Dimens;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.settings.ConfigManager;

public class VolumeControlDialog extends DialogFragment {

    public static final String TAG = VolumeControlDialog.class.getName();

    public View rootLayout;
    public View volumeBar;
    public SeekBar volumeSeekBar;
    public ImageView muteButton;
    public ImageView volumeUpButton;
    public ImageView volumeDownButton;
    public View triangleTop;
    public View triangleBottom;
    public View triangleTablet;
    public PlayerViewModel viewModel;
    /**
     * True while the user drags the seek bar; it gates forwarding of progress, keeps incoming
     * volume updates from moving the thumb, and blocks the buttons.
     */
    public boolean tracking;

    /**
     * Set once state is saved and cleared in onCreateView and onResume; while it is set, onDismiss
     * leaves the panel-visible flag unchanged.
     */
    public boolean stateSaved;
    /**
     * Kept as fields so that removeObservers passes the same instances that addObservers
     * registered.
     */
    public final Observer<Boolean> muteObserver = mute -> updateMuteIcon(mute);
    public final Observer<ToggleMode> modeObserver = mode -> updateEnabled(mode);
    public final Observer<Integer> volumeObserver = volume -> updateVolume(volume);

    /**
     * Initialize ViewModel.
     */
    public void initViewModel() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Scoped to the activity, so other users of PlayerViewModel in that activity share
            // this instance; with no activity attached, viewModel stays as it was.
            viewModel = new ViewModelProvider(activity).get(PlayerViewModel.class);
        }
    }

    private void onMuteClick(View v) {
        muteToggle();
    }

    private void onVolumeDownClick(View v) {
        volumeDown();
    }

    private void onVolumeUpClick(View v) {
        volumeUp();
    }

    private void onRootClick(View v) {
        // A tap on the area around the bar clears the panel-visible flag.
        viewModel.setPanelVisible(false);
    }

    /**
     * Does nothing, but giving the bar a listener makes it clickable, so taps on it stop there
     * instead of reaching rootLayout's hide handler.
     */
    public static void onEmptyClick(View v) {
    }

    /**
     * Sets up views after bindViews().
     */
    @SuppressLint("RtlHardcoded")
    public final void setupViews(Bundle savedInstanceState) {
        // Needs bindViews and initViewModel first; the flag set here is cleared again by a root
        // tap or by onDismiss.
        viewModel.setPanelVisible(true);
        muteButton.setOnClickListener(this::onMuteClick);
        volumeDownButton.setOnClickListener(this::onVolumeDownClick);
        volumeUpButton.setOnClickListener(this::onVolumeUpClick);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags are forwarded, so the setProgress calls in updateVolume do not echo
                // back as volume changes.
                if (tracking) {
                    viewModel.adjustVolume(progress, volumeSeekBar.getMax());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tracking = false;
            }
        });
        // From API 25 the window is full width, as onStart sets, so the bar is placed by its own
        // layout params.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            if (rootLayout != null) rootLayout.setOnClickListener(this::onRootClick);
            if (volumeBar != null) volumeBar.setOnClickListener(VolumeControlDialog::onEmptyClick);
            Context context = getContext();
            if (context != null) {
                AppSettings settings = ConfigManager.getInstance().getAppSettings();
                boolean tablet = settings.showTabletUI();
                int width = tablet ? (int) context.getResources().getDimension(Dimens.tablet_bar_dialog_width) : WindowManager.LayoutParams.MATCH_PARENT;
                // Example: a phone with the panel at the bottom gets full width, bottom gravity
                // and only triangleBottom; a tablet is never treated as bottom.
                boolean bottom = settings.getMusicPanelAtBottom() && !tablet;
                // Exactly one of the three triangles is shown: top on a phone with top panel,
                // bottom on a phone with bottom panel, tablet on a tablet.
                if (triangleTop != null) triangleTop.setVisibility(tablet || bottom ? View.GONE : View.VISIBLE);
                if (triangleBottom != null) triangleBottom.setVisibility(tablet || !bottom ? View.GONE : View.VISIBLE);
                if (triangleTablet != null) triangleTablet.setVisibility(tablet ? View.VISIBLE : View.GONE);
                ViewGroup.LayoutParams llParams = volumeBar.getLayoutParams();
                if (llParams instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams flLayoutParams = (FrameLayout.LayoutParams) llParams;
                    flLayoutParams.gravity = (bottom ? Gravity.BOTTOM : Gravity.TOP) | Gravity.RIGHT;
                    // Both margins get the same padding, so whichever edge the gravity picks is
                    // offset by it.
                    flLayoutParams.bottomMargin = flLayoutParams.topMargin = (int) getResources().getDimension(tablet ? Dimens.dialog_popup_padding_top_table : Dimens.dialog_popup_padding_top);
                    llParams.width = width;
                    volumeBar.setLayoutParams(llParams);
                }
            }
        }
    }

    /**
     * Bind views.
     */
    public final void bindViews(View rootView) {
        rootLayout = rootView.findViewById(ViewIds.fl_root);
        volumeBar = rootView.findViewById(ViewIds.cl_vol_bar);
        volumeSeekBar = rootView.findViewById(ViewIds.sb_vol_bar);
        muteButton = rootView.findViewById(ViewIds.iv_mute);
        volumeDownButton = rootView.findViewById(ViewIds.iv_vol_down);
        volumeUpButton = rootView.findViewById(ViewIds.iv_vol_up);
        triangleTop = rootView.findViewById(ViewIds.v_triangle);
        triangleBottom = rootView.findViewById(ViewIds.v_triangle_bottom);
        triangleTablet = rootView.findViewById(ViewIds.v_triangle_tablet);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            // Asked for before the DialogFragment sets the content view, since a window feature
            // cannot be requested after that.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resets stateSaved so a recreated dialog starts unsaved.
        View rootView = inflater.inflate(LayoutRes.dialog_volume_control, container, false);
        stateSaved = false;
        bindViews(rootView);
        initViewModel();
        setupViews(savedInstanceState);
        return rootView;
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public void onStart() {
        super.onStart();
        Context context = getContext();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null && context != null) {
                // Window is full width and transparent with no dimming, leaving placement to
                // setupViews.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    window.setBackgroundDrawable(null);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                } else {
                    // Below API 25 the window is sized and placed to match the same tablet and
                    // bottom rules that setupViews uses.
                    AppSettings settings = ConfigManager.getInstance().getAppSettings();
                    boolean tablet = settings.showTabletUI();
                    int width = tablet ? (int) context.getResources().getDimension(Dimens.tablet_bar_dialog_width) : WindowManager.LayoutParams.MATCH_PARENT;
                    window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
                    boolean bottom = settings.getMusicPanelAtBottom() && !tablet;
                    window.setGravity((bottom ? Gravity.BOTTOM : Gravity.TOP) | Gravity.RIGHT);
                    WindowManager.LayoutParams attr = window.getAttributes();
                    // With right and top or bottom gravity, x and y offset the window from those
                    // edges.
                    attr.x = (int) getResources().getDimension(Dimens.dialog_popup_padding_right);
                    attr.y = (int) getResources().getDimension(tablet ? Dimens.dialog_popup_padding_top_table : Dimens.dialog_popup_padding_top);
                    window.setAttributes(attr);
                    window.setBackgroundDrawable(null);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        stateSaved = false;
        // Added on each resume and removed on each pause, so updates run only while resumed;
        // LiveData delivers the latest values on resume.
        addObservers();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume so observers do not pile up across resumes.
        removeObservers();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Unless state was saved first, a dismiss clears the panel-visible flag.
        if (!stateSaved) {
            viewModel.setPanelVisible(false);
        }
    }

    public final void addObservers() {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        // The fragment is the lifecycle owner, so LiveData also drops these observers on destroy.
        settings.rendererMuteState.observe(this, muteObserver);
        settings.rendererVolumeControlMode.observe(this, modeObserver);
        viewModel.volume.observe(this, volumeObserver);
    }

    public final void removeObservers() {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.rendererMuteState.removeObserver(muteObserver);
        settings.rendererVolumeControlMode.removeObserver(modeObserver);
        viewModel.volume.removeObserver(volumeObserver);
    }

    private void updateVolume(Integer volume) {
        if (volume == null) return;
        // Ignored during a drag so the thumb stays under the user's finger.
        if (tracking) return;
        // Max is set before progress because setProgress clamps to the current max; with old max
        // 100, new max 200 and volume 150, the other order would give 100.
        if (viewModel.maxVolume > 0) {
            volumeSeekBar.setMax(viewModel.maxVolume);
            volumeSeekBar.setProgress(volume);
        } else {
            // With no known maximum the bar is emptied.
            volumeSeekBar.setProgress(0);
            volumeSeekBar.setMax(0);
        }
    }

    private void updateEnabled(ToggleMode mode) {
        // Only OFF disables the seek bar and step buttons and dims the bar to half opacity; any
        // other value, null included, enables them, and mute stays usable.
        boolean enabled = mode != ToggleMode.OFF;
        volumeSeekBar.setEnabled(enabled);
        volumeSeekBar.setAlpha(enabled ? 1f : 0.5f);
        volumeUpButton.setEnabled(enabled);
        volumeDownButton.setEnabled(enabled);
    }

    private void updateMuteIcon(Boolean mute) {
        Context context = getContext();
        // Skipped while detached, since the icon is resolved from a theme attribute through the
        // context.
        if (mute == null || context == null) return;
        if (mute) {
            muteButton.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.button_icon_mute_cancel));
        } else {
            muteButton.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.button_icon_mute));
        }
    }

    public void muteToggle() {
        // Ignored during a drag, like volumeDown and volumeUp.
        if (tracking) return;
        viewModel.toggleMute();
    }

    public void volumeDown() {
        if (tracking) return;
        viewModel.volumeDown();
    }

    public void volumeUp() {
        if (tracking) return;
        viewModel.volumeUp();
    }

    public static SeekBar getVolumeSeekBar(VolumeControlDialog v) {
        return v.volumeSeekBar;
    }
}
