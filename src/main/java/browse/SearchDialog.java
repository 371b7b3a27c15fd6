/*
 * Shows a one-line search field. The keyboard's search action runs BrowseViewModel.applySearch
 * with the typed text on the sort last shown, then closes the dialog. Any dismissal posts null to
 * AppStateViewModel's showSearch, which clears the request that opened it.
 */
package browse;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import app.browse3.BrowseViewModel;
import app.resources.StringResources;
import app.settings.AppStateViewModel;

/**
 * Asks for a search text and searches the shown sort of the browse page with it
 * (BrowseViewModel.showSearch opens it through AppStateViewModel.showSearch).
 */
public class SearchDialog extends DialogFragment {
    public static final String TAG = SearchDialog.class.getName();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EditText input = new EditText(inflater.getContext());
        input.setHint(StringResources.search);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnEditorActionListener((view, actionId, event) -> {
            // The view model is scoped to the activity, so the search reaches the browse page that
            // shares it.
            BrowseViewModel viewModel = new ViewModelProvider(requireActivity()).get(BrowseViewModel.class);
            viewModel.applySearch(viewModel.lastSort, input.getText().toString());
            dismiss();
            // Returning true consumes whatever action arrived, so the keyboard does nothing
            // further with it.
            return true;
        });
        return input;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        AppStateViewModel.getInstance().showSearch.postValue(null);
    }
}
