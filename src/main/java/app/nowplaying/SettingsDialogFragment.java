/*
 * Inflates the time-control layout, binds its views, takes the activity-scoped PlayerViewModel and
 * wires the controls to it. onCreateView runs these steps in that order because setupViews uses
 * both the views and the view model. While resumed, the dialog observes the view model's position
 * and mirrors it onto the slider unless the user is dragging. Releasing a drag sends the slider's
 * progress and max back to the view model. Tapping the root area, or dismissing the dialog outside
 * saved state, turns the playing state off.
 */
package app.nowplaying;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.playback.PlayerViewModel;
import app.resources.LayoutRes;
import app.resources.ViewIds;

/**
 * Seek popup that the time bar opens while the player view model's playing state is on: restart,
 * step back, step forward and a position slider over the track's duration.
 */
public class SettingsDialogFragment extends DialogFragment {

    public static final String TAG = SettingsDialogFragment.class.getName();

    public View rootLayout;
    public SeekBar timeSeekBar;
    public ImageView restartButton;
    public ImageView backwardButton;
    public ImageView forwardButton;
    public PlayerViewModel viewModel;
    /**
     * True while the user drags the slider; position reports then leave the thumb alone.
     */
    public boolean tracking;
    /**
     * One shared instance lets onPause remove exactly the observer that onResume added.
     */
    public final Observer<Long> positionObserver = position -> updatePosition(position);

    public void initViewModel() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Scoping to the activity gives this dialog the same view model instance as the
            // screens of that activity.
            viewModel = new ViewModelProvider(activity).get(PlayerViewModel.class);
        }
    }

    public final void bindViews(View rootView) {
        rootLayout = rootView.findViewById(ViewIds.fl_root);
        timeSeekBar = rootView.findViewById(ViewIds.sb_time_bar);
        restartButton = rootView.findViewById(ViewIds.iv_reset);
        backwardButton = rootView.findViewById(ViewIds.iv_backward);
        forwardButton = rootView.findViewById(ViewIds.iv_forward);
    }

    public final void setupViews() {
        restartButton.setOnClickListener(v -> viewModel.restartTrack());
        backwardButton.setOnClickListener(v -> viewModel.rewind());
        forwardButton.setOnClickListener(v -> viewModel.fastForward());
        // A tap on the root area, outside the controls, switches the view model's playing state
        // off.
        rootLayout.setOnClickListener(v -> viewModel.setPlayingState(false));
        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tracking = false;
                // Both progress and max are passed, so the view model receives the position
                // together with the slider's scale.
                viewModel.onSeekProgress(seekBar.getProgress(), seekBar.getMax());
            }
        });
    }

    private void updatePosition(Long position) {
        // While dragging, reports are ignored so the thumb does not jump away from the finger.
        if (position == null || tracking) return;
        long duration = viewModel.duration;
        // The maximum follows the duration on each report, and a negative duration becomes 0.
        timeSeekBar.setMax((int) Math.max(duration, 0));
        // The position is capped at the duration; with duration 200000 and position 205000 the
        // progress is 200000, and an unknown duration of 0 or less gives 0.
        timeSeekBar.setProgress(duration > 0 ? (int) Math.min(position, duration) : 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme and only drops the title.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutRes.dialog_time_control, container, false);
        bindViews(rootView);
        initViewModel();
        setupViews();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Window window = dialog != null ? dialog.getWindow() : null;
        if (window != null) {
            // Full width and content height, with no window background and no dimming, so the
            // screen behind stays fully visible.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(null);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Position updates flow only between onResume and onPause, while the dialog is in front.
        viewModel.position.observe(this, positionObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        viewModel.position.removeObserver(positionObserver);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // After the fragment's state has been saved, a dismissal leaves the playing state
        // unchanged.
        if (!isStateSaved()) {
            viewModel.setPlayingState(false);
        }
    }
}
