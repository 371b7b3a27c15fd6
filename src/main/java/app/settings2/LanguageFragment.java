/*
 * Shows a selectable list of app languages and writes the picked one to a LanguageViewModel.
 * onCreateView inflates the shared settings layout, finds the title, back button and list, and
 * gets the view model. It then fills the row list and attaches it to the RecyclerView. The view
 * model must exist before the rows are built, because building reads the current language from it.
 * Tapping a row or the back button only calls into the view model.
 */
package app.settings2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.log.LocaleUtils;
import app.log.UiUtils;
import app.resources.ArrayIds;
import app.resources.LayoutRes;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.settings3.MenuItem;
import app.settings3.Setting;
import app.settings4.LanguageViewModel;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;
import com.drataro.upnpcontroller.widget.MultiTypeAdapter;

import java.util.ArrayList;

public class LanguageFragment extends Fragment {
    public static final String TAG = LanguageFragment.class.getName();
    public TextView titleView;
    public ImageView backButton;
    public RecyclerView recyclerView;

    public LanguageViewModel viewModel;
    /**
     * Row list shared with the adapter; buildItems refills this same instance instead of replacing
     * it.
     */
    public final ArrayList<Object> items = new ArrayList<>();

    @Override
    @Nullable
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View root = inflater.inflate(LayoutRes.fragment_setting, container, false);
        bindViews(root);
        initViewModel();
        setupListeners(savedInstanceState);
        return root;
    }

    public final void bindViews(@NonNull View root) {
        titleView = root.findViewById(ViewIds.tv_title);
        backButton = root.findViewById(ViewIds.iv_back);
        recyclerView = root.findViewById(ViewIds.rv_list);
    }

    public final void initViewModel() {
        viewModel = new ViewModelProvider(this).get(LanguageViewModel.class);
    }

    /**
     * Rows are a header Setting followed by one MenuItem per language name, paired by index with
     * the supported locale tags. The loop stops at the shorter array: five names and four tags
     * give four language rows. A row is checked when its tag equals the view model's current
     * language, and its tap action captures that iteration's tag.
     */
    public final void buildItems() {
        items.clear();
        items.add(new Setting(""));
        String current = viewModel.getLanguage();
        String[] languages = getResources().getStringArray(ArrayIds.languages);
        String[] tags = LocaleUtils.getSupportedLocaleTags();
        if (languages != null) {
            for (int i = 0; i < languages.length; ++i) {
                if (i >= tags.length)
                    break;
                String tag = tags[i];
                items.add(new MenuItem(languages[i], current.equals(tag), () -> selectLanguage(tag)));
            }
        }
    }

    public final void setupListeners(@Nullable Bundle savedInstanceState) {
        buildItems();
        updateAdapter();
        titleView.setText(StringResources.language);
        backButton.setOnClickListener(v -> onBackClicked(v));
    }

    /**
     * Reuses an existing MovableItemAdapter by handing it the row list. Otherwise it attaches a
     * new MultiTypeAdapter and a vertical LinearLayoutManager, and it attaches nothing while the
     * fragment has no Context.
     */
    public final void updateAdapter() {
        RecyclerView.Adapter current = recyclerView.getAdapter();
        if (current instanceof MovableItemAdapter)
            ((MovableItemAdapter)current).setItems(items);
        else {
            Context context = getContext();
            if (context != null) {
                MultiTypeAdapter<Object, ?> adapter = new MultiTypeAdapter<>(items, UiUtils.createAdapterMap(context));
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            }
        }
    }

    private void selectLanguage(String tag) {
        viewModel.setLanguage(tag);
    }

    private void onBackClicked(View v) {
        viewModel.openLanguageSettings();
    }

}
