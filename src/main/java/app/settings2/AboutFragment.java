/*
 * Builds an about screen as a list of rows in a RecyclerView and forwards its clicks to an
 * AboutViewModel. onCreateView binds the three views, obtains the view model and then calls
 * setupView, which fills the items list and hands it to the adapter. This order matters because
 * setupView writes to the bound views and the click handlers call the view model. The items list
 * is the one shared state: buildItems clears and refills it, and updateAdapter passes it to
 * whichever adapter is in use.
 */
package app.settings2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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

import app.log.Logger;
import app.log.UiUtils;

import app.resources.LayoutRes;
import app.resources.StringResources;
import app.resources.ViewIds;

import app.settings3.Message;
import app.settings3.MenuItem;
import app.settings3.Setting;

import app.settings4.AboutViewModel;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;
import com.drataro.upnpcontroller.widget.MultiTypeAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AboutFragment extends Fragment {
    public static final String TAG = AboutFragment.class.getName();

    public RecyclerView recyclerView;
    public TextView titleText;
    public ImageView backButton;

    /**
     * Final and cleared in place rather than replaced, so both adapter paths in updateAdapter
     * always receive the same list object.
     */
    public final ArrayList<Object> items = new ArrayList<>();

    public AboutViewModel viewModel;

    public final void initViewModel() {
        viewModel = new ViewModelProvider(this).get(AboutViewModel.class);
    }

    /**
     * Wired to the back button in setupView; the View parameter lets it serve as a
     * View.OnClickListener method reference and is not read.
     */
    private void onAboutButtonClick(View view) {
        viewModel.openAbout();
    }

    private void onHelpClick() {
        viewModel.openAboutUrl();
    }

    private void onLanguageClick() {
        viewModel.openLanguage();
    }

    /**
     * If the RecyclerView already holds a MovableItemAdapter, only its items are replaced.
     * Otherwise a new MultiTypeAdapter and a vertical LinearLayoutManager are installed. With no
     * attached context nothing is installed, so the list stays blank until a later call.
     */
    public final void updateAdapter() {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter instanceof MovableItemAdapter) {
            MovableItemAdapter itemAdapter = (MovableItemAdapter) adapter;
            itemAdapter.setItems(items);
        } else {
            Context context = getContext();
            if (context != null) {
                recyclerView.setAdapter(new MultiTypeAdapter<>(items, UiUtils.createAdapterMap(context)));
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            }
        }
    }

    public final void setupView(Bundle savedInstanceState) {
        buildItems();
        updateAdapter();

        titleText.setText(StringResources.about);

        backButton.setOnClickListener(this::onAboutButtonClick);
    }

    public final void bindViews(View view) {
        titleText = view.findViewById(ViewIds.tv_title);
        backButton = view.findViewById(ViewIds.iv_back);
        recyclerView = view.findViewById(ViewIds.rv_list);
    }

    /**
     * Reads the installed versionName from PackageManager. If the fragment has no context or the
     * package lookup throws, the error is logged and versionName keeps its initial value instead
     * of failing the screen.
     */
    public final void buildItems() {
        Context context = getContext();
        String versionName = "";
        if (context != null) {
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error(TAG, e.toString());
            }
        }
        // Build time of the app, shown as its release date
        Date date = new Date(1720595724655L);
        // Formatted as yyyy-MM-dd in GMT with a US locale, so the shown date does not shift with
        // the device's time zone or language settings.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateStr = dateFormat.format(date);

        // Cleared first so repeated calls replace the rows instead of appending duplicates.
        items.clear();

        // Row order: a Setting header, version, date, the help item marked keepOpen, then the
        // language row whose click calls onLanguageClick.
        items.add(new Setting(""));
        items.add(new Message(StringResources.version, versionName));
        items.add(new Message(StringResources.date, dateStr));
        items.add(new MenuItem(StringResources.help, this::onHelpClick).keepOpen());
        items.add(new Message(StringResources.language, StringResources.cur_lang, this::onLanguageClick));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment manager attaches the returned view
        // itself.
        View view = inflater.inflate(LayoutRes.fragment_setting, container, false);

        bindViews(view);
        initViewModel();
        setupView(savedInstanceState);

        return view;
    }
}
