package app.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * A dialog that fills the screen and lets its content take the back key first.
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * Called with the dialog's content view once it is inflated.
     */
    public void fitViewToScreen(View view) {
    }

    /**
     * Gives the shown dialog's window the full screen; set any earlier, the window's own set-up
     * puts it back to wrap-content.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Window window = dialog != null ? dialog.getWindow() : null;
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Returns true when the dialog handled the back key itself, so it stays open.
     */
    public boolean interceptBackPress() {
        return false;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener((d, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP && interceptBackPress());
        return dialog;
    }
}
