/*
 * Shows a non-cancelable loading dialog without a title bar. stateSaved records whether
 * onSaveInstanceState has run since the last onCreateView or onResume. onDismiss posts null to
 * AppStateViewModel's isFocused only when stateSaved is false, so a dismissal after state was
 * saved does not emit it.
 */
package app.settings2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.resources.LayoutRes;
import app.settings.AppStateViewModel;

public class LoadingDialogFragment extends DialogFragment {
    public static final String TAG = LoadingDialogFragment.class.getName();

    public boolean stateSaved;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        if (window != null) {
            // A window feature must be requested before content is set, so it is done here before
            // the dialog's view is attached.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        stateSaved = false;
        View rootView = inflater.inflate(LayoutRes.dialog_general_loading, container, false);
        setCancelable(false);
        return rootView;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        if (!stateSaved) {
            AppStateViewModel.getInstance().isFocused.postValue(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        stateSaved = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }
}
