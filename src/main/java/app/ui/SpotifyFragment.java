/*
 * Shows two text buttons that send the user to Spotify Connect or the Spotify store through the
 * activity's BrowseViewModel. It keeps an isActive flag that follows the same toggle and lifecycle
 * pattern as the browse lists. The flag is set on onOff, or at creation when the activity is
 * already resumed. It is cleared on onOn and when the view is destroyed.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import app.resources.LayoutRes;
import app.resources.ViewIds;

import app.data.ToggleListener;

import app.browse3.BrowseViewModel;

import app.log.Logger;

public class SpotifyFragment extends Fragment implements ToggleListener {
    public static final String TAG = SpotifyFragment.class.getName();
    /**
     * Changed only by setActive and setInactive. Each call is a no-op when the flag already has
     * the target value.
     */
    public boolean isActive;

    public BrowseViewModel viewModel;
    public TextView moreText;
    public TextView getText;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutRes.fragment_spotify, container, false);
        bindViews(root);
        initViewModel();
        setupListeners(savedInstanceState);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setInactive();
    }

    public final void bindViews(View root) {
        moreText = root.findViewById(ViewIds.tv_more);
        getText = root.findViewById(ViewIds.tv_get);
    }

    public final void initViewModel() {
        ComponentActivity fragmentActivity = getActivity();

        if (fragmentActivity != null) {
            viewModel = new ViewModelProvider(fragmentActivity).get(BrowseViewModel.class);

            // The fragment starts active at once when it is created under a resumed activity.
            if (fragmentActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                setActive();
            }
        }
    }

    /**
     * The saved state is not used; only the click handlers are set.
     */
    public final void setupListeners(Bundle savedInstanceState) {
        moreText.setOnClickListener(this::onMoreClicked);
        getText.setOnClickListener(this::onGetClicked);
    }

    private void onMoreClicked(View view) {
        viewModel.openSpotifyConnect();
    }

    private void onGetClicked(View view) {
        viewModel.openSpotifyStore();
    }

    @Override
    public void onOn() {
        setInactive();
    }

    @Override
    public void onOff() {
        // Any IllegalStateException is logged instead of thrown, matching onOff in
        // BrowseListFragment.
        try {
            setActive();
        } catch (IllegalStateException ex) {
            Logger.warn(TAG, ex.toString());
        }
    }

    public final void setActive() {
        if (!isActive) {
            isActive = true;
        }
    }

    public final void setInactive() {
        if (isActive) {
            isActive = false;
        }
    }
}
